/*
 * Static helpers for parsing RFC 3339 timestamps into Date, checking whether wifi or mobile data
 * is connected, labelling link speed, measuring great-circle distance to a Store, and drawing a
 * one-dimensional barcode bitmap. The barcode path rests on lookup tables. charToBinary gives each
 * supported character a nine-module bar pattern, which encodeAsBitmap lays out as columns.
 * charToValue and valueToChar map the same characters to and from 0 to 46, for the two modulo-47
 * check characters from generateCheckSumC and generateCheckSumK.
 */
package com.dornevex;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dornevex.net.json.replies.Store;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Util
{
	/**
	 * A trailing Z is parsed as UTC. Anything else is split at its zone sign and the colon is
	 * dropped, so the Z pattern, which reads +hhmm, accepts it. Each branch first tries a
	 * whole-second pattern and, on ParseException, retries with a lenient fractional one. Example:
	 * a time ending :30.1234567Z is cut to :30.123Z, fails the first pattern at the dot, and
	 * parses with 123 ms.
	 */
	public static Date parseRFC3339Date(String datestring)
		throws ParseException, IndexOutOfBoundsException
	{
		Date d = new Date();
		// SimpleDateFormat reads every fraction digit as milliseconds: keep the first three
		datestring = datestring.replaceFirst("(\\.\\d{3})\\d+", "$1");

		if(datestring.endsWith("Z"))
		{
			try
			{
				SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
				// Z is UTC, not the device's zone
				s.setTimeZone(TimeZone.getTimeZone("UTC"));
				d = s.parse(datestring);
			}
			catch(java.text.ParseException pe)
			{
				SimpleDateFormat s =
					new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'");
				s.setTimeZone(TimeZone.getTimeZone("UTC"));
				s.setLenient(true);
				d = s.parse(datestring);
			}
		}
		else
		{
			// the zone starts at its sign, + or -, past the date's hyphens
			int zone = Math.max(datestring.lastIndexOf('-'), datestring.lastIndexOf('+'));
			// With zone +05:30, firstpart is everything before the sign and secondpart becomes
			// +0530. If no colon follows that sign, indexOf gives -1 and substring throws the
			// declared IndexOutOfBoundsException.
			String firstpart = datestring.substring(0, zone);
			String secondpart = datestring.substring(zone);
			secondpart = secondpart.substring(0, secondpart.indexOf(':')) + secondpart.substring(secondpart.indexOf(':') + 1);
			String combined = firstpart + secondpart;

			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

			try
			{
				d = s.parse(combined);
			}
			catch(ParseException e)
			{
				// Lenient SSSSSS reads the fraction digits as a millisecond count, which is
				// correct for the three digits the earlier trim keeps.
				SimpleDateFormat s2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
				s2.setLenient(true);
				d = s2.parse(combined);
			}

		}
		return d;
	}


	/**
	 * Returns true if either the wifi or the mobile network is connected; other network types are
	 * not checked.
	 */
	public static boolean checkInternet(final Context context) {
		ConnectivityManager connectivity;
		boolean hasNetwork = false;
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// a device may lack a wifi or mobile radio, in which case the info is null
		if((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()))
		{
			hasNetwork = true;
		}

		return hasNetwork;
	}
	/**
	 * Returns the nine-character bar pattern for a supported character, where 1 marks a dark
	 * module; * and lowercase a to d have patterns too. Any other character gives an empty string.
	 */
	public static String charToBinary(char character)
	{
		String binary = "";

		switch(character)
		{
			case '0':
				binary = "100010100";
				break;
			case '1':
				binary = "101001000";
				break;
			case '2':
				binary = "101000100";
				break;
			case '3':
				binary = "101000010";
				break;
			case '4':
				binary = "100101000";
				break;
			case '5':
				binary = "100100100";
				break;
			case '6':
				binary = "100100010";
				break;
			case '7':
				binary = "101010000";
				break;
			case '8':
				binary = "100010010";
				break;
			case '9':
				binary = "100001010";
				break;
			case 'A':
				binary = "110101000";
				break;
			case 'B':
				binary = "110100100";
				break;
			case 'C':
				binary = "110100010";
				break;
			case 'D':
				binary = "110010100";
				break;
			case 'E':
				binary = "110010010";
				break;
			case 'F':
				binary = "110001010";
				break;
			case 'G':
				binary = "101101000";
				break;
			case 'H':
				binary = "101100100";
				break;
			case 'I':
				binary = "101100010";
				break;
			case 'J':
				binary = "100110100";
				break;
			case 'K':
				binary = "100011010";
				break;
			case 'L':
				binary = "101011000";
				break;
			case 'M':
				binary = "101001100";
				break;
			case 'N':
				binary = "101000110";
				break;
			case 'O':
				binary = "100101100";
				break;
			case 'P':
				binary = "100010110";
				break;
			case 'Q':
				binary = "110110100";
				break;
			case 'R':
				binary = "110110010";
				break;
			case 'S':
				binary = "110101100";
				break;
			case 'T':
				binary = "110100110";
				break;
			case 'U':
				binary = "110010110";
				break;
			case 'V':
				binary = "110011010";
				break;
			case 'W':
				binary = "101101100";
				break;
			case 'X':
				binary = "101100110";
				break;
			case 'Y':
				binary = "100110110";
				break;
			case 'Z':
				binary = "100111010";
				break;
			case '-':
				binary = "100101110";
				break;
			case '.':
				binary = "111010100";
				break;
			case ' ':
				binary = "111010010";
				break;
			case '$':
				binary = "111001010";
				break;
			case '/':
				binary = "101101110";
				break;
			case '+':
				binary = "101110110";
				break;
			case '%':
				binary = "110101110";
				break;
			case '*':
				binary = "101011110";
				break;
			case 'a':
				binary = "100100110";
				break;
			case 'b':
				binary = "111011010";
				break;
			case 'c':
				binary = "111010110";
				break;
			case 'd':
				binary = "100110010";
				break;
			default:
				binary = "";
		}

		return binary;
	}

	/**
	 * Gives each barcode character its checksum value from 0 to 46. Unlisted characters, * among
	 * them, fall through to 0, the same as '0'.
	 */
	public static int charToValue(char character) {
		int value = 0;

		switch(character) {
			case '0':
				value = 0;
				break;
			case '1':
				value = 1;
				break;
			case '2':
				value = 2;
				break;
			case '3':
				value = 3;
				break;
			case '4':
				value = 4;
				break;
			case '5':
				value = 5;
				break;
			case '6':
				value = 6;
				break;
			case '7':
				value = 7;
				break;
			case '8':
				value = 8;
				break;
			case '9':
				value = 9;
				break;
			case 'A':
				value = 10;
				break;
			case 'B':
				value = 11;
				break;
			case 'C':
				value = 12;
				break;
			case 'D':
				value = 13;
				break;
			case 'E':
				value = 14;
				break;
			case 'F':
				value = 15;
				break;
			case 'G':
				value = 16;
				break;
			case 'H':
				value = 17;
				break;
			case 'I':
				value = 18;
				break;
			case 'J':
				value = 19;
				break;
			case 'K':
				value = 20;
				break;
			case 'L':
				value = 21;
				break;
			case 'M':
				value = 22;
				break;
			case 'N':
				value = 23;
				break;
			case 'O':
				value = 24;
				break;
			case 'P':
				value = 25;
				break;
			case 'Q':
				value = 26;
				break;
			case 'R':
				value = 27;
				break;
			case 'S':
				value = 28;
				break;
			case 'T':
				value = 29;
				break;
			case 'U':
				value = 30;
				break;
			case 'V':
				value = 31;
				break;
			case 'W':
				value = 32;
				break;
			case 'X':
				value = 33;
				break;
			case 'Y':
				value = 34;
				break;
			case 'Z':
				value = 35;
				break;
			case '-':
				value = 36;
				break;
			case '.':
				value = 37;
				break;
			case ' ':
				value = 38;
				break;
			case '$':
				value = 39;
				break;
			case '/':
				value = 40;
				break;
			case '+':
				value = 41;
				break;
			case '%':
				value = 42;
				break;
			case 'a':
				value = 43;
				break;
			case 'b':
				value = 44;
				break;
			case 'c':
				value = 45;
				break;
			case 'd':
				value = 46;
				break;
		}
		return value;
	}

	/**
	 * Inverse of charToValue; any value outside 0 to 46 returns the null character.
	 */
	public static char valueToChar(int value) {
		char character = 0;
		switch(value) {
			case 0:
				character = '0';
				break;
			case 1:
				character = '1';
				break;
			case 2:
				character = '2';
				break;
			case 3:
				character = '3';
				break;
			case 4:
				character = '4';
				break;
			case 5:
				character = '5';
				break;
			case 6:
				character = '6';
				break;
			case 7:
				character = '7';
				break;
			case 8:
				character = '8';
				break;
			case 9:
				character = '9';
				break;
			case 10:
				character = 'A';
				break;
			case 11:
				character = 'B';
				break;
			case 12:
				character = 'C';
				break;
			case 13:
				character = 'D';
				break;
			case 14:
				character = 'E';
				break;
			case 15:
				character = 'F';
				break;
			case 16:
				character = 'G';
				break;
			case 17:
				character = 'H';
				break;
			case 18:
				character = 'I';
				break;
			case 19:
				character = 'J';
				break;
			case 20:
				character = 'K';
				break;
			case 21:
				character = 'L';
				break;
			case 22:
				character = 'M';
				break;
			case 23:
				character = 'N';
				break;
			case 24:
				character = 'O';
				break;
			case 25:
				character = 'P';
				break;
			case 26:
				character = 'Q';
				break;
			case 27:
				character = 'R';
				break;
			case 28:
				character = 'S';
				break;
			case 29:
				character = 'T';
				break;
			case 30:
				character = 'U';
				break;
			case 31:
				character = 'V';
				break;
			case 32:
				character = 'W';
				break;
			case 33:
				character = 'X';
				break;
			case 34:
				character = 'Y';
				break;
			case 35:
				character = 'Z';
				break;
			case 36:
				character = '-';
				break;
			case 37:
				character = '.';
				break;
			case 38:
				character = ' ';
				break;
			case 39:
				character = '$';
				break;
			case 40:
				character = '/';
				break;
			case 41:
				character = '+';
				break;
			case 42:
				character = '%';
				break;
			case 43:
				character = 'a';
				break;
			case 44:
				character = 'b';
				break;
			case 45:
				character = 'c';
				break;
			case 46:
				character = 'd';
				break;
		}
		return character;
	}

	/**
	 * Haversine formula on a sphere of radius 6371 km, so the result is in kilometres. Example:
	 * two points one degree of latitude apart on the same meridian give about 111.2 km.
	 */
	public static double calculateMapDistance(Location currLocation, Store store)
	{
		double currLatitude = currLocation.getLatitude();
		double currLongitude = currLocation.getLongitude();
		double storeLatitude = store.getLatitude();
		double storeLongitude = store.getLongitude();

		double earthRadius = 6371; //km
		double latitudeDiffRads = Math.toRadians(currLatitude - storeLatitude);
		double longitudeDiffRads = Math.toRadians(currLongitude - storeLongitude);

		double a =
		Math.sin(latitudeDiffRads / 2) * Math.sin(latitudeDiffRads / 2) +
		Math.cos(Math.toRadians(currLatitude)) * Math.cos(Math.toRadians(storeLatitude)) *
		Math.sin(longitudeDiffRads / 2) * Math.sin(longitudeDiffRads / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		double distance = earthRadius * c;
		return distance;

	}
	/**************************************************
	Maps a connection type and subtype to an
	estimated connection speed
	**************************************************/

	public static String getConnectionSpeed(int connectionType, int connectionSubType)
	{
		// Wifi always gives "wifi" and unmatched mobile subtypes give "Unknown". Any other
		// connection type gets the 50-100kbps label.
		String connectionSpeed = "";

		if (connectionType == ConnectivityManager.TYPE_WIFI)
		{
			connectionSpeed = "wifi";
		}
		else if (connectionType == ConnectivityManager.TYPE_MOBILE)
		{
			switch (connectionSubType)
			{
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					connectionSpeed = "50-100kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					connectionSpeed = "14-64kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					connectionSpeed = "50-100kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					connectionSpeed = "400-1000kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					connectionSpeed = "600-1400kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					connectionSpeed = "100kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					connectionSpeed = "2-14Mbps";
				break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					connectionSpeed = "700-1700kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					connectionSpeed = "1-23kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					connectionSpeed = "400-7000kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					connectionSpeed = "1-2Mbps";
				break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					connectionSpeed = "5Mbps";
				break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					connectionSpeed = "10-20Mbps";
				break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					connectionSpeed = "25kbps";
				break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					connectionSpeed = "10+Mbps";
				break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					connectionSpeed = "Unknown";
				break;
			}
		}
		else
		{
			connectionSpeed = "50-100kbps";
		}
		return connectionSpeed;
	}

	/**
	 * The matrix is nine columns per character plus one, and 75 rows high. Each 1 in a pattern
	 * blackens a full-height column, and the last column is always set as a closing bar. Example:
	 * AB gives a 19-wide matrix with A in columns 0 to 8, B in 9 to 17 and the bar at 18. Apart
	 * from that final column, only the characters in the string are drawn.
	 */
	public static Bitmap encodeAsBitmap(String valueToEncode) throws WriterException {

		BitMatrix bitMatrix = null;

		char[] charArray = valueToEncode.toCharArray();
		bitMatrix = new BitMatrix(valueToEncode.length() * 9 + 1, 75);
		int bitCount = 0;
		int width = bitMatrix.getWidth();
		int height = bitMatrix.getHeight();


        for (int i = 0; i < valueToEncode.length(); i++) {
        	// An unsupported character yields an empty pattern, so bitCount does not advance and
        	// the unused blank columns gather at the right, before the closing bar.
        	String binaryConvert = charToBinary(charArray[i]);
        	char[] binaryArray = binaryConvert.toCharArray();
        	for (int j = 0; j < binaryArray.length; j++) {
        		if (binaryArray[j] == '1') {
        			bitMatrix.setRegion(bitCount, 0, 1, height);
        		}
        		bitCount++;
        	}

        }
        bitMatrix.setRegion(width - 1, 0, 1, height);

		final int BLACK = 0xFF000000;
    	final int WHITE = 0xFFFFFFFF;

    	width = bitMatrix.getWidth();
    	height = bitMatrix.getHeight();
    	// Row-major ARGB pixels at index y*width+x: black for set modules, white otherwise.
    	int[] pixels = new int[width * height];
    	for (int y = 0; y < height; y++) {
    		int offset = y * width;
    		for (int x = 0; x < width; x++) {
    			pixels[offset + x] = bitMatrix.get(x, y) ? BLACK : WHITE;
    		}
    	}

    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
	}


	/**
	 * Returns UTF-8 as soon as any character is above 0xFF, the Latin-1 range, and null when all
	 * of them fit.
	 */
	private static String guessAppropriateEncoding(CharSequence contents) {
		for (int i = 0; i < contents.length(); i++) {
			if (contents.charAt(i) > 0xFF) {
		return "UTF-8";
			}
		}
		return null;
  }

	/**
	 * The first character gets weight ((length-1) mod 20)+1 and the last gets 1, so weights cycle
	 * 1 to 20 counting from the right. The weighted sum mod 47 maps back through valueToChar.
	 * Example: AB gives 10·2 + 11·1 = 31, which is V.
	 */
	public static char generateCheckSumC(String valueToEncode) {
        int total = 0;
        int charNumber, i = 0;
        char returnChar = 0;
        int charValue;
        // x counts down while i counts up, so x is the distance of character i from the right end.
        for (int x = valueToEncode.length() - 1; x >= 0; x--) {
            charNumber = x % 20 + 1;
        	char[] charArray = valueToEncode.toCharArray();
        	charValue = charToValue(charArray[i]);
        	i++;
            charValue = charValue * charNumber;
            total = total + charValue;
        }
        total = total % 47;
        returnChar = valueToChar(total);
        return returnChar;

    }
	/**
	 * Same as generateCheckSumC but weights cycle 1 to 15. In a 16-character string, the first
	 * character's weight wraps back to 1.
	 */
	public static char generateCheckSumK(String valueToEncode) {
        int total = 0;
        int charNumber, i = 0;
        char returnChar = 0;
        int charValue;
        for (int x = valueToEncode.length() - 1; x >= 0; x--) {
            charNumber = x % 15 + 1;
        	char[] charArray = valueToEncode.toCharArray();
        	charValue = charToValue(charArray[i]);
        	i++;
            charValue = charValue * charNumber;
            total = total + charValue;
        }
        total = total % 47;
        returnChar = valueToChar(total);
        return returnChar;

    }
}
