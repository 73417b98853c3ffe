package com.hg.interstitials;

import android.util.Log;

import com.hg.framework.FrameworkWrapper;
import com.hg.coreframework.Platform;
import com.hg.coreframework.ads.AbstractInterstitials;
import com.hg.coreframework.ads.InterstitialManager;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;

import java.util.HashMap;

/**
 * Unity Ads interstitial implementation.
 */
public class UnityAds extends AbstractInterstitials implements IUnityAdsInitializationListener, IUnityAdsLoadListener, IUnityAdsShowListener {

  /**
   * Debug output in this class is gated by mEnableDebugLogs, but the constructor, click and error
   * logs below are always written.
   */
  public static final String LOG_TAG = "UnityAds";

  /**
   * The Android Game ID used to init the plugin.
   * If this is null the constructor throws.
   */
  private final String mUnityGameID;
  /**
   * The Ad unit id used to init the plugin.
   * If this is null the constructor throws.
   */
  private final String mAdUnitId;

  /**
   * Whether the plugin should print debugging logs.
   */
  private final boolean mEnableDebugLogs;
  /**
   * In test mode only test ads will be returned.
   */
  private boolean testMode = false;

  /**
   * Initialize a new interstitial impl with the given initialization options
   *
   * @param pInitOptions a map of init parameters
   */
  public UnityAds(HashMap<String, String> pInitOptions) {
    super(pInitOptions);

    Log.d(LOG_TAG, "UnityInterstitials()");
    // Debug logging follows the library build type, not an init option.
    mEnableDebugLogs = BuildConfig.DEBUG;

    // init params set by the Game Developer
    mUnityGameID = FrameworkWrapper.getStringProperty("interstitialmanager.game.id", pInitOptions, null);
    // Both ids fall back to null when their key is absent, and the check below turns that into a
    // constructor failure.
    mAdUnitId = FrameworkWrapper.getStringProperty("interstitialmanager.item.id", pInitOptions, null);

    // check if the supplied ids are valid values and fail otherwise
    if (mUnityGameID != null && mAdUnitId != null) {

      // init the Unity Ads SDK
      init();
    } else {
      StringBuilder errorBuilder = new StringBuilder(LOG_TAG + "(" +  "): ctor()\n");
      errorBuilder.append("    ERROR creating the plugin");
      if (mUnityGameID == null) {
        errorBuilder.append("\n    Missing Unity Ads Android Game ID, use ").
            append("interstitialmanager.game.id").
            append("to set a valid id");
      }
      if (mAdUnitId == null) {
        errorBuilder.append("\n    Missing Unity Ads Ad Unit ID, use ").
            append("interstitialmanager.item.id").
            append("to set a valid id");
      }
      Log.d(LOG_TAG, errorBuilder.toString());

      // Throwing here means init() only ever runs with both ids set.
      throw new IllegalArgumentException("Failed to create UnityAds backend.");
    }
  }

  /**
   * @see AbstractInterstitials#init()
   */
  @Override
  public void init() {
    // Initialization completes asynchronously; mIsInitialized stays false until
    // onInitializationComplete.
    com.unity3d.ads.UnityAds.initialize(Platform.getMainActivity().getApplicationContext(), mUnityGameID, testMode, this);
    if (mEnableDebugLogs) {
      Log.d(LOG_TAG, LOG_TAG + "(): "
          + "init()\n"
          + "    Android Game ID: " + mUnityGameID + "\n"
          + "    Ad Unit ID: " + mAdUnitId + "\n"
      );
    }
  }

  /**
   * @see AbstractInterstitials#requestInterstitial()
   */
  @Override
  public void requestInterstitial() {
    // A request made before init completes is dropped, not queued, so the caller must request
    // again after the init-complete event.
    if (mIsInitialized) {
      com.unity3d.ads.UnityAds.load(mAdUnitId, this);
    } else {
      if (mEnableDebugLogs) {
        Log.d(LOG_TAG, LOG_TAG + "." + "requestInterstitial" + "("
            + ")" + ":\n"
            + "    the plugin is not initialized. Make sure the init() function is called properly."
        );
      }
    }
  }

  /**
   * @see AbstractInterstitials#showInterstitial()
   */
  @Override
  public void showInterstitial() {
    // When no ad is ready, the show call is skipped and the attempt is only logged.
    if (isInterstitialReady()) {
      com.unity3d.ads.UnityAds.show(Platform.getMainActivity(), mAdUnitId, this);
    } else {
      if (mEnableDebugLogs) {
        Log.d(LOG_TAG, LOG_TAG + "." + "showInterstitial" + "("
            + ")" + ":\n"
            + "    no interstitial is available to show. Have you requested an interstitial already?"
        );
      }
    }
  }

  /**
   * Is called when Unity Ads initializes successfully.
   */
  @Override
  public void onInitializationComplete() {
    // The flag is set before firing, so a listener that requests an ad from this callback passes
    // the check in requestInterstitial.
    mIsInitialized = true;
    InterstitialManager.fireOnInitComplete();
  }

  /**
   * Is called when Unity Ads initialization fails.
   */
  @Override
  public void onInitializationFailed(com.unity3d.ads.UnityAds.UnityAdsInitializationError error, String message) {
    InterstitialManager.InterstitialError initError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
    // Only two init errors have their own mapping; every other value is reported as unknown.
    switch (error) {
      case INVALID_ARGUMENT:
        initError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INVALID_REQUEST;
        break;
      case AD_BLOCKER_DETECTED:
        initError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_AD_BLOCKER_DETECTED;
        break;
      default:
        initError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
        break;
    }
    InterstitialManager.fireOnInitFailure(initError, message);
  }

  /**
   * Is called when an ad unit is loaded and ready to be shown to the user.
   */
  @Override
  public void onUnityAdsAdLoaded(String placementId) {
    // The ad is marked loaded before notifying, so a listener reacting to the event sees the
    // updated flag.
    mIsInterstitialLoaded = true;
    InterstitialManager.fireOnLoadSuccess(placementId);
  }

  /**
   * This method will be called if Unity Ads experiences a failure loading ads.
   */
  @Override
  public void onUnityAdsFailedToLoad(String placementId, com.unity3d.ads.UnityAds.UnityAdsLoadError error, String message) {
    // Clearing the flag means a failure after an earlier success leaves nothing marked as loaded.
    mIsInterstitialLoaded = false;

    InterstitialManager.InterstitialError loadError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
    switch (error) {
      case INVALID_ARGUMENT:
        loadError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INVALID_REQUEST;
        break;
      case NO_FILL:
        loadError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_NO_FILL;
        break;
      case INITIALIZE_FAILED:
        loadError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INITIALIZE_FAILED;
        break;
      default:
        loadError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
        break;
    }
    InterstitialManager.fireOnLoadFailure(placementId, loadError, message);
  }

  @Override
  public void onUnityAdsShowFailure(String placementId, com.unity3d.ads.UnityAds.UnityAdsShowError error, String message) {
    // A show failure also clears the loaded flag, so a new load is needed before the next show.
    mIsInterstitialLoaded = false;

    InterstitialManager.InterstitialError showError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
    switch (error) {
      case INVALID_ARGUMENT:
        showError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INVALID_REQUEST;
        break;
      case NO_CONNECTION:
        showError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_NETWORK;
        break;
      // Not-initialized and not-ready both map to the initialize-failed error.
      case NOT_INITIALIZED:
      case NOT_READY:
        showError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_INITIALIZE_FAILED;
        break;
      case ALREADY_SHOWING:
        showError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_ALREADY_SHOWING;
        break;
      default:
        showError = InterstitialManager.InterstitialError.INTERSTITIAL_ERROR_UNKNOWN;
        break;
    }
    InterstitialManager.fireOnLoadFailure(placementId, showError, message);
  }

  @Override
  public void onUnityAdsShowStart(String placementId) {
    // The ad counts as consumed as soon as it starts showing, not when it completes.
    mIsInterstitialLoaded = false;
    InterstitialManager.fireOnShowStart(placementId);
  }

  @Override
  public void onUnityAdsShowClick(String placementId){
    // Clicks are only logged; no event reaches the manager.
    Log.d(LOG_TAG, "onUnityAdsShowClick()");
  }

  @Override
  public void onUnityAdsShowComplete(String placementId, com.unity3d.ads.UnityAds.UnityAdsShowCompletionState state){
    // Fired for every completion state; the state argument is not passed on.
    InterstitialManager.fireOnShowComplete(placementId);
  }
}
