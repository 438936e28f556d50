/*
 * Supplies the on/off switches and settings that AnalyticsService reads for each analytics
 * backend. Every backend switch returns false here, and every setting getter throws
 * UnsupportedOperationException, so a subclass that turns a backend on must also override that
 * backend's getters. The service instantiates the subclass reflectively, so the subclass needs a
 * public no-argument constructor. Only logTracking defaults to true.
 */
package com.dorririx.android.analytics;

public abstract class AnalyticsOptions {
    /**
     * Message carried by the exception from any setting getter that a subclass has not overridden.
     */
    private final String UOEString = "Method not yet Implemented";

    /**
     * AnalyticsService sets an eVar for EVAR and a prop for PROP; with HIER, LISTVAR or null it
     * sets no variable but still calls track.
     */
    public enum OmniType { EVAR, PROP, HIER, LISTVAR }

    //BugsenseHandler
    public boolean bugsenseEnabled(){
        return false;
    }
    public String getBugSenseAPIKey() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }

    //Flurry
    public boolean flurryEnabled(){
        return false;
    }
    public String getFlurryKey() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString); }
    public String getFlurryProject() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }

    //Google Analytics
    public boolean googleEnabled(){
        return false;
    }
    public String getGoogleID() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    /**
     * Passed to GAServiceManager.setLocalDispatchPeriod when the Google tracker is set up in
     * initializeTrackers.
     */
    public int getGoogleDispatchInterval() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }

    //Omniture
    public boolean omnitureEnabled(){
        return false;
    }
    public boolean omniOfflineTrackingEnabled() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    public boolean omniDebugLogging() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    public boolean omniSSL() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    /**
     * This is checked on every omniTrackActivity and omniEndActivity call, while the other
     * Omniture settings are read once in initializeTrackers.
     */
    public boolean omniLifecycleTrackingEnabled() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    public String getOmnitureRSID() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    public String getOmnitureServer() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    public String getOSVersionLabel() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    public String getOSVersion()      throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    public String getAndroidLabel() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    public String getAppVersionLabel() throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    public String getAppVersion()      throws UnsupportedOperationException{
        throw new UnsupportedOperationException(UOEString);
    }
    /**
     * Returning true makes every AnalyticsService.log call write debug output; override it to
     * silence that output.
     */
    public boolean logTracking(){
        return true;
    }
}
