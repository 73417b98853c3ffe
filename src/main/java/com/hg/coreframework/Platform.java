/*
 * Gives static access to the activity that is current when init runs, and builds on it to provide
 * the application, display metrics, a locale string, URL opening and resume notifications. init
 * must run first, because it captures that activity, creates the callback list and registers the
 * lifecycle listener that the other methods rely on. Whenever that same activity resumes, the
 * listener runs every registered callback in registration order. openURL tries an external viewer
 * on the UI thread and, when none qualifies or the launch fails, shows the page in a WebView
 * inside an alert dialog instead.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Platform
{
    /**
     * Created in init, so registering or unregistering before init throws a NullPointerException
     * because the list is still null.
     */
    private static List<IResumeCallback> onResumeCallbacks;

    /**
     * Captured once in init from the Unity player; every other method reads it, so it stays null
     * until init has run.
     */
    private static Activity mainActivity;

    public static void init()
    {
        mainActivity = UnityPlayer.currentActivity;

        onResumeCallbacks = new ArrayList<>();

        // Registered on the Application, so it sees lifecycle events for every activity in the
        // process, which is why onActivityResumed checks which activity resumed.
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Ignores resumes of any other activity, such as a dialog-style or bridge
                // activity, so the callbacks fire only for the main one.
                if (activity != Platform.getMainActivity()) {
                    return;
                }
                
                // Callbacks run on the main thread in the order they were registered, and an empty
                // list does nothing.
                for (IResumeCallback callback : onResumeCallbacks) {
                    callback.handle();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                
            }

            @Override
            public void onActivityStopped(Activity activity) {
                
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static Activity getMainActivity()
    {
        return mainActivity;
    }

    public static Application getApplication()
    {
        return mainActivity.getApplication();
    }

    public static void registerOnResumeCallback(IResumeCallback callback) {
        onResumeCallbacks.add(callback);
    }

    public static void unregisterOnResumeCallback(IResumeCallback callback) {
        onResumeCallbacks.remove(callback);
    }

    public static String getSystemLocale()
    {
        Locale defaultLocale = Locale.getDefault();
        String languageCode = defaultLocale.getLanguage();

        // Map legacy language codes to their current forms
        if ("in".equals(languageCode))
        {
            languageCode = "id";
        }
        else if ("ji".equals(languageCode))
        {
            languageCode = "yi";
        }
        else if ("iw".equals(languageCode))
        {
            languageCode = "he";
        }

        // Example: a default locale with language "iw" and country "IL" yields "he_IL"; an empty
        // country leaves a trailing underscore, as in "en_".
        return languageCode + "_" + defaultLocale.getCountry();
    }

    /**
     * Private because the class holds only static members and is never instantiated.
     */
    private Platform()
    {
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Use the real metrics where available to get the full device resolution
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics only exists from API 17, so older devices fall back to getMetrics, which
        // may leave system decoration areas out of the size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        else
            getMainActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
    
        return dm;
    }

    public static void openURL(final String url) {
        final Activity activity = getMainActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Stays false unless startActivity returns without throwing, so any failure falls
                // through to the in-app WebView.
                boolean canOpenBrowser = false;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    Activity unityContext = getMainActivity();
                    // resolveActivity returns null when no installed activity handles a view
                    // intent for this URI.
                    ComponentName resolved = intent.resolveActivity(unityContext.getApplication().getPackageManager());

                    // Amazon Fire TV devices (AFT models) always fall back to the web view
                    boolean amazonFireTv = Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT");
                    // Launches externally only when some activity resolves, its short component
                    // string does not contain "BrowserStub", and the device is not in the excluded
                    // model family.
                    if (resolved != null && resolved.toShortString().contains("BrowserStub") == false && !amazonFireTv)
                    {
                        activity.startActivity(intent);
                        canOpenBrowser = true;
                }
                }
                catch (Exception ex) {
                    Log.e("Framework.Platform", "Error while opening URL.");
                    Log.e("Framework.Platform", ex.getMessage());
                    ex.printStackTrace();
                }

                if (!canOpenBrowser) {
                    String closeButton;
                    try {
                        // Uses the platform's localized OK label for the close button, with a
                        // fixed English fallback if the resource cannot be found.
                        closeButton = activity.getResources().getString(android.R.string.ok);
                    } catch (Resources.NotFoundException e) {
                        closeButton = "Ok";
                    }
                    // Passing null as the title leaves the dialog without a title.
                    Platform.openWebViewForUrl(null, url.toString(), closeButton);
                }
            }
        });
    }

    private static void openWebViewForUrl(final String title, final String urlString, final String closeButtonTitle) {
        final Activity activity = getMainActivity();
        // Posts to the UI thread itself, so callers on any thread can use it; when called from
        // openURL it simply queues another UI task.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
                if (title != null) {
                    builder.setTitle(title);
                }

                WebView wv = new WebView(activity);

                wv.loadUrl(urlString);
                // Loading the URL in this view and returning true keeps links clicked inside the
                // page in the dialog instead of handing them to another app.
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);

                        return true;
                    }
                });

                builder.setView(wv);

                // The negative button only dismisses the dialog.
                builder.setNegativeButton(closeButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });
    }
}
