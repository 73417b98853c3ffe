package com.hg.coreframework.ads;

import java.util.HashMap;

/**
 * Base of the interstitial backends that {@link InterstitialManager} creates by class name. A
 * backend reports its results through InterstitialManager's fire methods.
 */
public abstract class AbstractInterstitials {

    /** Set by the backend once its ad network is initialized. */
    protected boolean mIsInitialized = false;

    /** Set by the backend while an interstitial is loaded and not shown yet. */
    protected boolean mIsInterstitialLoaded = false;

    /**
     * InterstitialManager finds this constructor by reflection: subclasses need a public one
     * taking exactly a HashMap.
     */
    public AbstractInterstitials(HashMap<String, String> settings) {
    }

    public abstract void init();

    public abstract void requestInterstitial();

    public abstract void showInterstitial();

    /**
     * @return true if an interstitial is loaded and can be shown
     */
    public boolean isInterstitialReady() {
        // Both flags must be set; either one alone means not ready.
        return mIsInitialized && mIsInterstitialLoaded;
    }
}
