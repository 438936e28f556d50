/*
 * Gives a dialog fragment the same trackEvent overloads as BaseTrackableActivity. Each overload
 * fills its unused slots with null or -1, and the ten-argument form hands the event to the hosting
 * activity.
 */
package com.dorririx.android.analytics;

import android.support.v4.app.DialogFragment;

import java.util.HashMap;
import java.util.Hashtable;

public class BaseTrackableDialogFragment extends DialogFragment {

	public void trackEvent(String _gCat, String _gAct, String _gLabel, int _gValue)
	{
		trackEvent(_gCat, _gAct, _gLabel, _gValue, null, null,
				null, -1, null, null);
	}

	public void trackEvent(String _gCat, String _gAct, String _gLabel)
	{
		// A missing value becomes -1, the same default the other overloads use for unset ints.
		trackEvent(_gCat, _gAct, _gLabel, -1);
	}

	public void trackEvent(
			AnalyticsOptions.OmniType oType,
			int oIndex,
			String oName,
			Hashtable<String, Object> oContextData)
	{
		trackEvent(null, null, null, -1, null, null, oType,
				oIndex, oName, oContextData);
	}

	public void trackEvent(String fEvent)
	{
		trackEvent(null, null, null, -1, fEvent, null, null,
				-1, null, null);
	}

	public void trackEvent(String fEvent,
			HashMap<String, String> fParams)
	{
		trackEvent(null, null, null, -1, fEvent, fParams, null,
				-1, null, null);
	}

	public void trackEvent(String fEvent, HashMap<String, String> fParams,
			AnalyticsOptions.OmniType oType, int oIndex,
			String oName, Hashtable<String, Object> oContextData)
	{
		trackEvent(null, null, null, -1, fEvent, fParams, oType,
				oIndex, oName, oContextData);
	}

	public void trackEvent(String _gCat, String _gAct, String _gLabel,
			int _gValue, String fEvent,
			HashMap<String, String> fParams)
	{
		trackEvent(_gCat, _gAct, _gLabel, _gValue, fEvent,
				fParams, null, -1, null, null);
	}

	public void trackEvent(String _gCat, String _gAct, String _gLabel,
			int _gValue, AnalyticsOptions.OmniType oType, int oIndex,
			String oName, Hashtable<String, Object> oContextData)
	{
		trackEvent(_gCat, _gAct, _gLabel, _gValue, null, null,
				oType, oIndex, oName, oContextData);
	}

	/**
	 * rawtypes is suppressed because the host is cast without its three type arguments, which the
	 * forwarded call does not need.
	 */
	@SuppressWarnings("rawtypes")
	public void trackEvent(String _gCat, String _gAct, String _gLabel, int _gValue,
			String fEvent, HashMap<String, String> fParams,
			AnalyticsOptions.OmniType oType, int oEvar, String oName,
			Hashtable<String, Object> oContextData)
	{
		// Events are dropped while the fragment is detached. The cast throws ClassCastException if
		// the host is not a BaseTrackableActivity, and oEvar arrives in the activity's oIndex
		// slot.
		if(getActivity() != null)
			((BaseTrackableActivity)getActivity()).trackEvent(
				_gCat,
				_gAct,
				_gLabel,
				_gValue,
				fEvent,
				fParams,
				oType,
				oEvar,
				oName,
				oContextData);
	}

}
