/*
 * Declares five enums, named by value type, none of which has any constants.
 */
package com.dorririx.android.utils;

public class BasePreferences {
	public enum strings{
			;
	}
	
	public enum floats{
			;
	}
	
	public enum booleans{
			;
	}
	
	public enum longs{
			;
	}
	
	public enum IntEnum {;
	}
}
