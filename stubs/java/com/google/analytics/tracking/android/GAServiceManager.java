// Stand-in for Google Analytics v3's GAServiceManager: keeps the dispatch period and counts
// dispatches; dispatches nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static GAServiceManager instance;

    private int localDispatchPeriod;
    private int dispatchCount;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (instance == null) {
            instance = new GAServiceManager();
        }
        return instance;
    }

    public synchronized void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        localDispatchPeriod = dispatchPeriodInSeconds;
    }

    public synchronized void dispatchLocalHits() {
        dispatchCount++;
    }

    public synchronized int getLocalDispatchPeriod() {
        return localDispatchPeriod;
    }

    /**
     * How many times dispatchLocalHits has been called.
     */
    public synchronized int getDispatchCount() {
        return dispatchCount;
    }
}
