/*
 * Binds an activity to an analytics service and forwards tracking calls to it. onStart creates an
 * options object of the given class, starts a BugSense session when the options enable it, and
 * binds the service class through the application context. mConnection then stores the service,
 * registers the activity with it and calls onServiceBound. onPause ends the activity's tracking,
 * and onStop unbinds and clears the service. Every tracking overload funnels into one method that
 * drops the call while no service is connected.
 */
package com.dorririx.android.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.dorririx.android.activities.BaseActivity;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * T is handed to BaseActivity; U is the options type that onStart instantiates, and V is the
 * service class that gets bound.
 */
public abstract class BaseTrackableActivity<T, U extends AnalyticsOptions, V extends AnalyticsService<U>> extends BaseActivity<T>
{
	/**
	 * Used reflectively in onStart: newInstance needs a public no-argument constructor on U, and V
	 * names the service in an explicit Intent.
	 */
	private Class<U> analyticsOptionsClass;
	private Class<V> analyticsServiceClass;
	
	public BaseTrackableActivity(Class<U> aOptionsClass, Class<V> aServiceClass)
	{
		this.analyticsOptionsClass = aOptionsClass;
		this.analyticsServiceClass = aServiceClass;
	}
	
	/**
	 * Set only in onServiceConnected and cleared on disconnect and in onStop; while it is null,
	 * tracking calls are silently lost.
	 */
	public AnalyticsService<U> analyticsService;
	public boolean bound = false;
	
	/**
	 * Each shorter overload fills the slots it does not take with null, or -1 for ints, and ends
	 * in the ten-argument form.
	 */
	public void trackEvent(String _gCat, String _gAct, String _gLabel, int _gValue)
	{
		trackEvent(_gCat, _gAct, _gLabel, _gValue, null, null, null, -1, null, null);
	}
	
	public void trackEvent(String _gCat, String _gAct, String _gLabel)
	{
		trackEvent(_gCat, _gAct, _gLabel, -1);
	}
	
	public void trackEvent(AnalyticsOptions.OmniType oType, int oIndex, String oName, Hashtable<String, Object> oContextData)
	{
		trackEvent(null, null, null, -1, null, null, oType, oIndex, oName, oContextData);
	}
	
	public void trackEvent(String fEvent)
	{
		trackEvent(null, null, null, -1, fEvent, null, null, -1, null, null);
	}
	
	public void trackEvent(String fEvent, HashMap<String, String> fParams)
	{
		trackEvent(null, null, null, -1, fEvent, fParams, null, -1, null, null);
	}
	
	public void trackEvent(String fEvent, HashMap<String, String> fParams, AnalyticsOptions.OmniType oType, int oIndex, String oName, Hashtable<String, Object> oContextData)
	{
		trackEvent(null, null, null, -1, fEvent, fParams, oType, oIndex, oName, oContextData);
	}
	
	public void trackEvent(String _gCat, String _gAct, String _gLabel, int _gValue, String fEvent, HashMap<String, String> fParams)
	{
		trackEvent(_gCat, _gAct, _gLabel, _gValue, fEvent, fParams, null, -1, null, null);
	}
	
	public void trackEvent(String _gCat, String _gAct, String _gLabel, int _gValue, AnalyticsOptions.OmniType oType, int oIndex, String oName, Hashtable<String, Object> oContextData)
	{
		trackEvent(_gCat, _gAct, _gLabel, _gValue, null, null, oType, oIndex, oName, oContextData);
	}
	
	/**
	 * The one overload that reaches the service; events sent before the connection arrives or
	 * after onStop are not queued.
	 */
	public void trackEvent(String _gCat, String _gAct, String _gLabel, int _gValue, String fEvent, HashMap<String, String> fParams, AnalyticsOptions.OmniType oType, int oIndex, String oName, Hashtable<String, Object> oContextData)
	{
		if(analyticsService != null)
			analyticsService.trackEvent(_gCat, _gAct, _gLabel, _gValue, fEvent, fParams, oType, oIndex, oName, oContextData);
	}
	
	public void trackPageView(String pageName)
	{
		if(analyticsService != null)
			analyticsService.trackPageView(pageName);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		String bugsenseAPIKey = "";
		try {
			// If instantiation or the BugSense start throws, the catch logs it and bindService is
			// never reached, so bound stays false and onStop skips unbinding.
			U options = analyticsOptionsClass.newInstance();
			if(options.bugsenseEnabled()) {
				bugsenseAPIKey = options.getBugSenseAPIKey();
				BugSenseHandler.initAndStartSession(this, bugsenseAPIKey);
			}
			Intent i = new Intent(this, analyticsServiceClass);
			// The application context is used for both bind and unbind; unbinding through a
			// different context than the one that bound fails.
			getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			// A binding is held from here, connected or not, until onStop unbinds it.
			bound = true;
			
		} catch (Exception e) {
			Log.e("Analytics" , "Failed to start analytics", e);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if(analyticsService != null)
		{
			analyticsService.log("Activity stopped, unbinding from service");
		}
		// unbindService throws IllegalArgumentException for a connection that is not bound, so the
		// flag guards against unbinding twice or when onStart did not bind.
		if(bound) {
			getApplicationContext().unbindService(mConnection);
			bound = false;
			analyticsService = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause while connected, while omniTrackActivity is called only when a
		// connection is made.
		if(analyticsService != null)
		{
			analyticsService.omniEndActivity();
		}
		
	}
	
	/**
	 * The same instance must go to bindService and unbindService for the unbind to match the
	 * binding.
	 */
	public ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName className)
		{
			// The binding stays until onStop unbinds it; Android reconnects it if the service
			// comes back.
			analyticsService = null;
		}

		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Throws ClassCastException unless the bound service's binder is an
			// AnalyticsService.AnalyticsBinder; the generic part of the cast is unchecked.
			AnalyticsService<U>.AnalyticsBinder binder = (AnalyticsService<U>.AnalyticsBinder) service;
			analyticsService = binder.getService();
			analyticsService.log("Activity Started, Analytics Service connected");
			analyticsService.log("AnalyticsService is "+ (analyticsService == null ? "" : "not null"));
			analyticsService.omniTrackActivity(BaseTrackableActivity.this);
			// onServiceBound runs last so subclasses see a usable analyticsService.
			onServiceBound();
		}
	};
	
	/**
	 * Called from onServiceConnected after each connection, including a reconnect, so it may run
	 * more than once per binding.
	 */
	public abstract void onServiceBound();
	
}
