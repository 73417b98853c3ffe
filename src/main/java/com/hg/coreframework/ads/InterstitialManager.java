package com.hg.coreframework.ads;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * The game's entry to interstitial ads: creates the backend by class name and forwards the game's
 * calls to it. The backend's events reach the game through the native methods.
 */
public final class InterstitialManager {
    public static final String LOG_TAG = "InterstitialManager";

    /**
     * Errors reported with a failed init, load or show. The value is what the game receives.
     */
    public enum InterstitialError {
        INTERSTITIAL_ERROR_UNKNOWN(0),
        INTERSTITIAL_ERROR_INVALID_REQUEST(1),
        INTERSTITIAL_ERROR_NETWORK(2),
        INTERSTITIAL_ERROR_NO_FILL(3),
        INTERSTITIAL_ERROR_INITIALIZE_FAILED(4),
        INTERSTITIAL_ERROR_ALREADY_SHOWING(5),
        INTERSTITIAL_ERROR_AD_BLOCKER_DETECTED(6);

        private final int value;

        InterstitialError(final int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static AbstractInterstitials sBackend;

    private InterstitialManager() {}

    /**
     * Creates the interstitial backend, which starts its initialization.
     *
     * @param backendClassName the backend's class, e.g. com.hg.interstitials.UnityAds
     * @param settings the backend's settings
     * @return true if the backend was created
     */
    public static boolean create(String backendClassName, HashMap<String, String> settings) {
        try {
            // The backend needs a public constructor with a single HashMap parameter; any other
            // signature fails here.
            sBackend = (AbstractInterstitials) Class.forName(backendClassName)
                    .getConstructor(HashMap.class).newInstance(settings);
            return true;
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "InterstitialManager::create failed: " + e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(LOG_TAG, "InterstitialManager::create no backend " + backendClassName + ": " + e);
        }
        // A failed create also drops the previous backend, so later calls do nothing.
        sBackend = null;
        return false;
    }

    public static void requestInterstitial() {
        // Without a backend the game's calls are ignored and no event is fired.
        if (sBackend != null) {
            sBackend.requestInterstitial();
        }
    }

    public static void showInterstitial() {
        if (sBackend != null) {
            sBackend.showInterstitial();
        }
    }

    public static boolean isInterstitialReady() {
        return sBackend != null && sBackend.isInterstitialReady();
    }

    public static void dispose() {
        // Only drops the reference; the backend gets no call to release anything.
        sBackend = null;
    }

    //region native calls to the game

    public static native void fireOnInitComplete();

    /**
     * The game receives the error's number, not the enum.
     */
    public static void fireOnInitFailure(InterstitialError error, String message) {
        fireOnInitFailure(error.getValue(), message);
    }

    private static native void fireOnInitFailure(int errorCode, String message);

    public static native void fireOnLoadSuccess(String placementId);

    public static void fireOnLoadFailure(String placementId, InterstitialError error, String message) {
        fireOnLoadFailure(placementId, error.getValue(), message);
    }

    private static native void fireOnLoadFailure(String placementId, int errorCode, String message);

    public static native void fireOnShowStart(String placementId);

    public static native void fireOnShowComplete(String placementId);
}
