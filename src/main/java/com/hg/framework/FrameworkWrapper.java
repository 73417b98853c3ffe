package com.hg.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.hg.android.cocos2dx.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides convenience access methods to the Android API and some additional utility-functions.
 */
public class FrameworkWrapper {

    /**
     * Key used for storing last viewed Timestamp into preferences.
     */
    private static final String PREFERENCES_KEY_NEWS_TIMESTAMP = "framework.news.lastviewed";

    /**
     * Key used for storing the game version string for which the news items were last viewed into preferences.
     */
    private static final String PREFERENCES_KEY_NEWS_VERSION = "framework.news.lastviewed.version";

    /**
     * Name of extra field that identifies local notifications in intents.
     */
    public static final String EXTRA_NOTIFICATION_ID = "com.hg.framework.NOTIFICATION_IDENTIFIER";

    /**
     * Name of extra field used to pass notification data object.
     */
    public static final String EXTRA_NOTIFICATION = "com.hg.framework.NOTIFICATION_DATA";

    /**
     * Extra field to determine if the app was started from a notification
     */
    public static final String INTENT_DATA_STARTED_FROM_NOTIFICATION = "com.hg.framework.STARTED_FROM_NOTIFICATION";

    /**
     * Extra field to pass the notification payload data to the intent.
     * This payload data is the same as the data associated with the notification when it was created.
     */
    public static final String INTENT_DATA_NOTIFICATION_PAYLOAD = "com.hg.framework.NOTIFICATION_PAYLOAD";

    private static String sPackageName = null;

    private static String versionName = null;

    private static boolean isVibraSupported = false;
    private static boolean hasCheckedVibraSupport = false;

    private static SparseArray<IPermissionCallback> sPermissionData = new SparseArray<IPermissionCallback>();
    private static int sPermissionRequestId = 0;

    // ==================== Public Methods ====================

    public static void addView(final View v) {
        Application app = Application.getInstance();

        app.getLayout().addView(v);
    }

    public static void checkNewsItems(final int callbackObject, final int callbackMethod, final String urlPlatform,
            final String urlBase) {
        final Activity activity = FrameworkWrapper.getActivity();

        // The request is started from the UI thread because AsyncTask must be created and executed
        // there on older Android versions.
        activity.runOnUiThread(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                String urlBuilder = FrameworkWrapper.getNewsPageUrl(urlBase, urlPlatform);
                // Appended after the query string that getNewsPageUrl has already built, so '&' is
                // the right separator.
                urlBuilder += "&itemCount";

                FrameworkWrapper.httpGetRequest(new HttpRequestCallback() {

                    @Override
                    public void onRequestFinished(int responseCode, byte[] result) {
                        // result is a json-encoded object containing the "news" and "updates" counts
                        int newsCount = 0;
                        int updateCount = 0;
                        // Responses of 255 bytes or more, non-200 codes and failed requests all
                        // report counts of 0. The counts are expected as quoted digit strings, for
                        // example "news":"3".
                        if (responseCode == HttpURLConnection.HTTP_OK && result != null && result.length < 255) {
                            String content = new String(result);

                            try {
                                // extract news item count
                                Pattern pattern = Pattern.compile(".*\"news\"\\s*:\\s*\"(\\d+)\".*", Pattern.DOTALL);
                                Matcher matcher = pattern.matcher(content);

                                if (matcher.matches() && matcher.groupCount() > 0) {
                                    String newsCountString = matcher.group(1);
                                    // A digit run too large for an int throws here. It is caught,
                                    // and only this count is reset to 0.
                                    newsCount = Integer.parseInt(newsCountString);
                                }
                            } catch (Exception ex) {
                                FrameworkWrapper.logError("Failed to extract news items from http response: "
                                        + ex.getMessage());
                                newsCount = 0;
                            }

                            try {
                                // extract update item count
                                Pattern pattern = Pattern.compile(".*\"updates\"\\s*:\\s*\"(\\d+)\".*", Pattern.DOTALL);
                                Matcher matcher = pattern.matcher(content);

                                if (matcher.matches() && matcher.groupCount() > 0) {
                                    String updateCountString = matcher.group(1);
                                    updateCount = Integer.parseInt(updateCountString);
                                }
                            } catch (Exception ex) {
                                FrameworkWrapper.logError("Failed to extract update items from http response: "
                                        + ex.getMessage());
                                updateCount = 0;
                            }
                        }

                        // The callback always fires, even on failure, with the two counts as
                        // strings, news first.
                        NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "", new String[] {
                                String.valueOf(newsCount), String.valueOf(updateCount) });
                    }
                }, urlBuilder);

            }
        });
    }

    /**
     * Checks if the given permission has been granted.
     * 
     * @param permission
     *            String identifying the requested permission
     * @return boolean true if the execution is permitted
     */
    public static boolean checkPermission(String permission) {
        Activity activity = getActivity();
        int permissionResult = ContextCompat.checkSelfPermission(activity, permission);
        return permissionResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Copy a file from one location to another.
     * 
     * @param src
     *            the source file
     * @param dst
     *            the target file
     * @return {@code true} if copying succeeded
     */
    private static boolean copyFile(File src, File dst) {
        // A tiny buffer, so large files take many read and write calls. A zero-length read ends
        // the loop as well as end of file.
        final int BUFFER_SIZE = 63;

        boolean success = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst, false);

            byte[] buffer = new byte[BUFFER_SIZE];
            int readCount;
            // The target is truncated first, not appended to. On failure, a partially written
            // target can remain and the method returns false.
            while ((readCount = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, readCount);
            }
            success = true;
        } catch (final IOException e) {
            // Ignore
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException e) {
                    // Ignore
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (final IOException e) {
                    // Ignore
                }
            }
        }
        return success;
    }

    /**
     * Display a system dialog to get input from the user.
     * 
     * @param callbackObject
     *            the native object used as callback target
     * @param callbackIdentifier
     *            the method identifier for the callback
     * @param title
     *            the dialog's title
     * @param message
     *            the dialog's message
     * @param defaultValue
     *            the text of the dialog's default button
     * @param backValue
     *            the text of the dialog's cancel button, or null for none
     */
    public static void displaySystemDialog(final int callbackObject, final int callbackIdentifier,
            final String title, final String message, final String defaultValue, final String backValue) {
        Activity activity = getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Application application = Application.getInstance();
                AlertDialog.Builder builder = new AlertDialog.Builder(application);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(defaultValue, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A callback object of 0 means the caller wants no result, so no native
                        // callback is fired.
                        if (callbackObject != 0) {
                            NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "",
                                    new String[] { "1" });
                        }
                    }
                });

                if (backValue != null) {
                    builder.setNegativeButton(backValue, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callbackObject != 0) {
                                NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "",
                                        new String[] { "0" });
                            }
                        }
                    });
                }

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling reports "1", the positive result, when the dialog has no back
                        // button. With a back button, cancelling counts as "0", the same as
                        // pressing it.
                        String value = ((backValue == null) ? "1" : "0");
                        if (callbackObject != 0) {
                            NativeMessageHandler.fireNativeCallback(callbackObject, callbackIdentifier, "",
                                    new String[] { value });
                        }
                    }
                });

                // Show the alert dialog
                builder.create();
                builder.show();
            }
        });
    }

    /**
     * Displays a toast message via the Android API.
     * 
     * @param message
     *            The text of the message to be displayed.
     * @param duration
     *            Toast.LENGTH_SHORT, Toast.LENGTH_LONG or a duration in milliseconds
     */
    public static void displayToast(final String message, final int duration) {
        Activity activity = getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                int controlledDuration = duration;

                if (controlledDuration != Toast.LENGTH_SHORT && controlledDuration != Toast.LENGTH_LONG) {

                    // Millisecond durations are reduced to the two toast lengths Android supports.
                    // 2000 or less becomes short, and anything above becomes long.
                    // Toast.LENGTH_SHORT and LENGTH_LONG are 0 and 1, so they pass through
                    // unchanged.
                    if (controlledDuration > 2000) {
                        controlledDuration = Toast.LENGTH_LONG;
                    } else {
                        controlledDuration = Toast.LENGTH_SHORT;
                    }
                }

                Toast toast = Toast.makeText(getActivity(), message, controlledDuration);
                toast.show();
            }
        });
    }

    /**
     * Formats the timestamp into a localized date string with short style.
     * 
     * @param milliseconds
     *            Unix timestamp in milliseconds
     * @return Formatted date string
     */
    public static String formatTimestampToLocalizedDate(long milliseconds) {

        Date date = new Date(milliseconds);

        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
        String text = df.format(date);

        return text;
    }

    /**
     * Formats the timestamp into a localized date (long style) and time (short style) string.
     * 
     * @param milliseconds
     *            Unix timestamp in milliseconds
     * @return Formatted date and time string
     */
    public static String formatTimestampToLocalizedDateLong(long milliseconds) {

        Date date = new Date(milliseconds);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        String text = df.format(date);
        return text;
    }

    /**
     * Generates a new permission request with unoque ID and returns the id.
     * The permission is added to the global sPermissionData array, so that it can be reused when the request result is
     * received.
     * 
     * @param data
     *            The permision callback, which will be notified with the request result.
     * @return A unoque ID for the given permission callback.
     */
    private static int generatePermissionData(IPermissionCallback data) {
        // Ids start at 1 and only grow. The value is passed as the request code to
        // ActivityCompat.requestPermissions and looked up again in onRequestPermissionsResult.
        sPermissionRequestId++;
        int id = sPermissionRequestId;
        sPermissionData.append(id, data);
        return id;
    }

    /**
     * Returns the activity object associated with this application. We simply use the Application, because our
     * application runs only a single activity.
     * 
     * @return the activity object
     */
    public static Activity getActivity() {
        return Application.getInstance();
    }

    /**
     * Returns the activity's asset manager.
     * 
     * @return the asset manager for this activity
     */
    public static AssetManager getAssetManager() {
        Activity activity = getActivity();
        return activity.getAssets();
    }

    /**
     * Retrieves a boolean value from a property map.
     * 
     * @param key
     *            the name of the property
     * @param extras
     *            the map containing the option's values
     * @param defaultValue
     *            a default value of the option
     * @return the given property as a boolean value.
     */
    public static boolean getBooleanProperty(String key, HashMap<String, String> extras, boolean defaultValue) {
        boolean retVal = defaultValue;

        String value = getStringProperty(key, extras, null);

        if (value != null) {
            try {
                // Boolean.parseBoolean never throws. Any text other than "true" (case-insensitive)
                // yields false, not the default.
                retVal = Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
                // Keep default value
            }
        }

        return retVal;
    }

    /**
     * Returns a string representation of the current locale in the form lc_CC where lc is the ISO-639-1 language code
     * and CC is the IS-3166-1 country code.
     * 
     * @return the current locale
     */
    public static String getCurrentLocale() {
        Locale locale = Locale.getDefault();

        String language = locale.getLanguage();
        // Java's Locale still reports the legacy codes "in", "ji" and "iw" for Indonesian, Yiddish
        // and Hebrew. They are mapped to the current ISO-639-1 codes.
        if ("in".equals(language)) {
            language = "id";
        } else if ("ji".equals(language)) {
            language = "yi";
        } else if ("iw".equals(language)) {
            language = "he";
        }

        // For example, Hebrew in Israel gives "he_IL". An empty country gives a trailing
        // underscore, as in "he_".
        return language + '_' + locale.getCountry();
    }

    /**
     * @return The name of the physical device currently used
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * @return Current screen density so we can select the optimal texture set.
     */
    public static int getDisplayDensity() {
        DisplayMetrics metrics = getDisplayMetrics();
        return metrics.densityDpi;
    }

    /**
     * Returns the activity's display metrics.
     * 
     * @return the display metrics
     */
    @SuppressLint("NewApi")
    public static DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Below API 17 getRealMetrics is unavailable. getMetrics there may exclude system
        // decoration areas, so sizes can be smaller than the real panel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Activity activity = getActivity();
            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);
        } else {
            Activity activity = getActivity();
            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            display.getRealMetrics(metrics);
        }
        return metrics;
    }

    /**
     * @return the external storage directory.
     */
    public static String getExternalStorageDirectory() {
        File file = Environment.getExternalStorageDirectory();
        return file.getPath();
    }

    /**
     * Retrieves a float value from a property map.
     * 
     * @param key
     *            the name of the property
     * @param extras
     *            the map containing the option's values
     * @param defaultValue
     *            a default value of the option
     * @return the given property as a float value.
     */
    public static float getFloatProperty(String key, HashMap<String, String> extras, float defaultValue) {
        float retVal = defaultValue;

        String value = getStringProperty(key, extras, null);

        if (value != null) {
            try {
                retVal = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                // Keep default value
            }
        }

        return retVal;
    }

    /**
     * Retrieves an integer value from a property map.
     * 
     * @param key
     *            the name of the property
     * @param extras
     *            the map containing the option's values
     * @param defaultValue
     *            a default value of the option
     * @return the given property as an integer value.
     */
    public static int getIntegerProperty(String key, HashMap<String, String> extras, int defaultValue) {
        int retVal = defaultValue;

        String value = getStringProperty(key, extras, null);

        if (value != null) {
            try {
                retVal = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Keep default value
            }
        }

        return retVal;
    }

    /**
     * Retrieves a long value from a property map.
     * 
     * @param key
     *            the name of the property
     * @param extras
     *            the map containing the option's values
     * @param defaultValue
     *            a default value of the option
     * @return the given property as a long value.
     */
    public static long getLongProperty(String key, HashMap<String, String> extras, long defaultValue) {
        long retVal = defaultValue;

        String value = getStringProperty(key, extras, null);

        if (value != null) {
            try {
                retVal = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // Keep default value
            }
        }

        return retVal;
    }

    /**
     * Returns the system memory size in bytes.
     * On devices with SDK Version < 16 the value is parsed from the file /proc/meminfo and may be slightly lower than
     * the total memory size of the device.
     * 
     * @return the total memory size of the system.
     */
    @SuppressLint("NewApi")
    public static long getMemorySize() {
        long totalMem = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager activityManager = (ActivityManager) FrameworkWrapper.getActivity().getSystemService(
                    Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            totalMem = memoryInfo.totalMem;
        } else {
            RandomAccessFile reader = null;
            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                String load = reader.readLine();
                // Reads only the first line of /proc/meminfo, expected to look like "MemTotal:
                // 1024000 kB". The value is the token between the last two spaces.
                int lastPos = load.lastIndexOf(" ");
                int firstPos = load.lastIndexOf(" ", lastPos - 1);
                String totalMemString = load.substring(firstPos + 1, lastPos);
                totalMem = Long.parseLong(totalMemString);
                // kB to bytes. For example, 1024000 kB becomes 1048576000 bytes.
                totalMem *= 1024;
            } catch (Exception e) {
                // On any parse or read failure the method returns 0.
                FrameworkWrapper.logError("Failed to read memory size");
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        // Ignore
                    }
                }
            }
        }
        return totalMem;
    }

    /**
     * Constructs the url used by the news page.
     * 
     * @param urlBase
     *            the url pointing to the page displaying the news articles
     * @param urlPlatform
     *            the name of the platform identifier used on the server side
     * @return the url for the news page
     */
    public static String getNewsPageUrl(final String urlBase, final String urlPlatform) {
        Activity activity = FrameworkWrapper.getActivity();

        SharedPreferences settings = activity.getSharedPreferences("frameworkData", 0);
        // A missing timestamp sends since=0, and a missing version sends the current app version.
        // startup() normally seeds both keys.
        String timestamp = settings.getString(FrameworkWrapper.PREFERENCES_KEY_NEWS_TIMESTAMP, "0");
        String version = settings.getString(FrameworkWrapper.PREFERENCES_KEY_NEWS_VERSION,
                FrameworkWrapper.getVersionNumber());

        // An empty or null base or platform falls back to the built-in default.
        String urlBuilder = (((urlBase == null) || (urlBase.length() == 0)) ? "http://news.example/newsletter/"
                : urlBase);
        urlBuilder += "?webview";

        String platform = ((urlPlatform == null) || (urlPlatform.length() == 0)) ? "android" : urlPlatform;
        urlBuilder += "&platform=" + platform;
        urlBuilder += "&lang=" + FrameworkWrapper.getCurrentLocale();
        urlBuilder += "&app=" + FrameworkWrapper.getPackageName();
        urlBuilder += "&version=" + version;
        // The timestamp is stored in seconds, as written by startup() and showNewsPage().
        urlBuilder += "&since=" + timestamp;

        return urlBuilder;
    }

    /**
     * Return the notification payload data associated with the current start intent, if it was launched via
     * notification.
     * 
     * @return notification payload data or null, if not running as result of a notification.
     */
    public static String getNotificationData() {
        // The payload is returned only when the start intent carries the started-from-notification
        // flag that scheduleNotification sets.
        Intent intent = Application.getInstance().getApplicationIntent();

        if (intent != null && intent.getBooleanExtra(FrameworkWrapper.INTENT_DATA_STARTED_FROM_NOTIFICATION, false)) {
            return intent.getStringExtra(FrameworkWrapper.INTENT_DATA_NOTIFICATION_PAYLOAD);
        }
        return null;
    }

    /**
     * @return The package name of the application.
     */
    public static String getPackageName() {
        // Cached after the first call. The package name cannot change while the process runs.
        if (sPackageName == null) {
            Context context = FrameworkWrapper.getActivity();
            sPackageName = context.getPackageName();
        }
        return sPackageName;
    }

    /**
     * @return A random UUID.
     */
    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the runtime version of the Android SDK.
     * 
     * @return runtime version of the Android SDK
     */
    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Acquire a string value from a properties map.
     * If the key can not be found, the method returns the default value.
     * 
     * @param key
     *            the key of the string
     * @param extras
     *            the map of properties
     * @param defaultValue
     *            the default value
     * @return the property's value as a string.
     */
    public static String getStringProperty(String key, HashMap<String, String> extras, String defaultValue) {
        // A null map throws NullPointerException. A key present with a null value also yields the
        // default.
        String retVal = extras.get(key);

        if (retVal == null) {
            retVal = defaultValue;
        }

        return retVal;
    }

    /**
     * Obtain information about the current thread and process.
     * 
     * @return a string description of the current thread
     */
    public static String getThreadInfo() {
        return isRunningOnMainThread() ? "UI Thread" : Thread.currentThread().getName() + '/'
                + Thread.currentThread().getId();
    }

    /**
     * @return A unique ID for this installation.
     */
    public static String getUniqueInstallationID() {
        Activity activity = getActivity();

        SharedPreferences prefs = activity.getSharedPreferences("options", 0);
        String ident = prefs.getString("UniqueIdent", null);

        // The id is generated once and kept in the "options" preferences. It changes only if app
        // data is cleared.
        if (ident == null) {
            ident = getRandomUUID();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("UniqueIdent", ident);
            editor.commit();
        }

        return ident;
    }

    /**
     * @return The vendor name of the physical device currently used
     */
    public static String getVendorName() {
        return Build.MANUFACTURER;
    }

    /**
     * Tries to access the PackageManager and retrieve the package version Information.
     * 
     * @return the package version
     */
    public static String getVersionNumber() {
        // Cached. If the package info cannot be found, "1.0.0" is used for the rest of the
        // process.
        if (versionName == null) {
            try {
                Activity activity = FrameworkWrapper.getActivity();
                PackageManager manager = activity.getPackageManager();
                PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                versionName = info.versionName;
            } catch (NameNotFoundException e) {
                versionName = "1.0.0";
            }
        }
        return versionName;
    }

    /**
     * @return True if app was started from a notification.
     */
    public static boolean hasPendingNotification() {
        Intent intent = Application.getInstance().getApplicationIntent();
        if (intent != null) {
            return intent.getBooleanExtra(FrameworkWrapper.INTENT_DATA_STARTED_FROM_NOTIFICATION, false);
        }
        return false;
    }

    /**
     * Throws a RuntimeException with the given message if the condition is false.
     */
    public static void hgAssert(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException(message);
        }
    }

    /**
     * Sends an http get request to the specified url and fires the callback on the provided native object upon
     * completion.
     * 
     * @param callbackObject
     *            the object to call the callback method on when the request has finished
     * @param callbackMethod
     *            identifies the callback method to be used on the specified callback object
     * @param url
     *            the url to perform the request on
     */
    public static void httpGetRequest(final int callbackObject, final int callbackMethod, final String url) {

        httpGetRequest(new HttpRequestCallback() {

            @Override
            public void onRequestFinished(int responseCode, byte[] result) {

                // The response code goes as the single string argument, and the body goes as raw
                // bytes, possibly null.
                NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "", new String[] { String.valueOf(responseCode) }, result);
            }
        }, url);
    }

    /**
     * Calls the specified urlString with a GET request.
     * When the request has finished, the provided callback is notified with either the result as byte array of the
     * request, or {@code null} if an error occured.
     * 
     * @param callback
     *            the callback that will be invoked once the request has finished
     * @param urlString
     *            the url to get
     */
    private static void httpGetRequest(final HttpRequestCallback callback, final String urlString) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                InputStream is = null;
                final int READ_BUFFER_SIZE = 63;
                ByteArrayOutputStream bos = null;

                try {
                    URL url;
                    String stringBuilder = urlString;

                    // prepend http:// if no scheme is given
                    if (!stringBuilder.contains("://")) {
                        stringBuilder = "http://" + stringBuilder;
                    }

                    url = new URL(stringBuilder);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                    // Only read data from connection
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setInstanceFollowRedirects(true);

                    // Start the query
                    conn.connect();
                    int response = conn.getResponseCode();

                    byte[] result = null;

                    // read the response
                    is = conn.getInputStream();
                    if (is != null) {
                        bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[READ_BUFFER_SIZE];
                        int bytesRead = 0;

                        // The callback runs on the background thread, so callers must switch
                        // threads themselves before touching the UI.
                        while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }
                        bos.flush();
                        result = bos.toByteArray();
                    }

                    callback.onRequestFinished(response, result);

                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                    callback.onRequestFinished(0, null);
                } catch (java.io.IOException ex) {
                    ex.printStackTrace();
                    callback.onRequestFinished(0, null);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // ignore
                        }
                        try {
                            bos.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * Returns true if this method is called on the main/UI thread of the application, otherwise false.
     * 
     * @return true if this method is called on the main/UI thread of the application
     */
    public static boolean isRunningOnMainThread() {
        // Comparing loopers identifies the main thread without needing a view or handler.
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * This method tells if the device has a vibrator function.
     * Keep in mind, that the device model might not support vibration.
     * 
     * @return whether the device has vibration support
     */
    @SuppressLint("NewApi")
    public static boolean isVibraSupported() {
        if (!hasCheckedVibraSupport) {
            // The flag is set before checking, so the result is computed once per process.
            // Granting VIBRATE later does not change it.
            hasCheckedVibraSupport = true;
            if (FrameworkWrapper.checkPermission(android.Manifest.permission.VIBRATE)) {
                // hasVibrator exists only from Honeycomb. Older devices holding the permission are
                // assumed to vibrate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Activity activity = FrameworkWrapper.getActivity();
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    isVibraSupported = vibrator != null && vibrator.hasVibrator();
                } else {
                    FrameworkWrapper.isVibraSupported = true;
                }
            }
        }
        return isVibraSupported;
    }

    /**
     * Logs a debug message.
     * 
     * @param message
     *            the message that will be logged
     */
    public static void logDebug(String message) {
        FrameworkWrapperPlatform.nativeLog(1, message);
    }

    /**
     * Logs an error message.
     * 
     * @param message
     *            the message that will be logged.
     */
    public static void logError(String message) {
        FrameworkWrapperPlatform.nativeLog(4, message);
    }

    /**
     * Logs an info message.
     * 
     * @param message
     *            the message that will be logged
     */
    public static void logInfo(String message) {
        FrameworkWrapperPlatform.nativeLog(2, message);
    }

    /**
     * Logs a verbose message.
     * 
     * @param message
     *            the message that will be logged
     */
    public static void logVerbose(String message) {
        FrameworkWrapperPlatform.nativeLog(0, message);
    }

    /**
     * Logs a warning message.
     * 
     * @param message
     *            the message that will be logged
     */
    public static void logWarning(String message) {
        FrameworkWrapperPlatform.nativeLog(3, message);
    }

    /**
     * If permission was denied, show an explanation to the user and inform the callback afterwards, if permission was
     * cancelled be the user or not.
     * 
     * @param requestCode
     *            Id of the permission to identify the corresponding permission request data.
     * @param permissions
     *            List of permissions, that where requested.
     * @param grantResults
     *            List of permission check results.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        IPermissionCallback callback = sPermissionData.get(requestCode);
        if (callback != null) { // Checks if the id is known by the app? If not don't process!
            // When the result arrays are empty, the callback stays registered under this id and no
            // callback fires.
            if (permissions.length == 0 || grantResults.length == 0) {
                // Permission list is empty
                return;
            }

            // remove id from the data map. The id shouldn't appear a 2nd time
            sPermissionData.remove(requestCode);
            // Only the first permission is examined, because requestPermission always asks for
            // exactly one.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted. Send callback.
                callback.OnPermissionGranted(permissions[0]);
            } else {
                // permission was denied. Check if we can ask again
                if (!ActivityCompat.shouldShowRequestPermissionRationale(FrameworkWrapper.getActivity(),
                        permissions[0])) {
                    // can't ask again. Send callback.
                    callback.OnPermissionDenied(permissions[0]);
                } else {
                    // can ask again. get the explanation from the callback
                    final String expl = callback.getExplanation();
                    if (expl == null || expl.length() == 0) {
                        // explanation is missing. Send callback.
                        callback.OnPermissionDenied(permissions[0]);
                    } else {
                        // explanation was found. show it to the player
                        final Activity activity = getActivity();
                        Application application = Application.getInstance();
                        AlertDialog.Builder builder = new AlertDialog.Builder(application);
                        builder.setTitle(activity.getString(R.string.T_ANDROIDM_PERMISSION_HEADLINE));
                        builder.setMessage(expl);
                        builder.setPositiveButton(
                                activity.getString(R.string.T_ANDROIDM_PERMISSION_BUTTON_RETRY),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // user wants to try again. Send request again.
                                        requestPermission(permissions[0], callback);
                                    }
                                });
                        builder.setNegativeButton(
                                activity.getString(R.string.T_ANDROIDM_PERMISSION_BUTTON_SURE),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // user aborted the request. Send callback
                                        callback.OnPermissionDenied(permissions[0]);
                                    }
                                });

                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // user aborted the request. Send callback
                                callback.OnPermissionDenied(permissions[0]);
                            }
                        });

                        // Show the alert dialog
                        builder.create();
                        builder.show();

                    }
                }
            }

        } else {
            // id not known. Nothing to do here.
            return;
        }
    }

    /**
     * Helper function to access an asset file inside the APK package.
     * 
     * @param asset
     *            the path to the asset
     * @return the asset file descriptor
     */
    public static AssetFileDescriptor openAssetFileDescriptor(String asset) {
        AssetFileDescriptor assetFileDescriptor = null;

        try {
            Activity activity = getActivity();
            AssetManager assetManager = activity.getAssets();

            // Returns null when the asset is missing or cannot be opened by descriptor, for
            // example when it is stored compressed.
            assetFileDescriptor = assetManager.openFd(asset);
        } catch (IOException e) {
            // Leave the file descriptor null
        }

        return assetFileDescriptor;
    }

    /**
     * Opens the rate me page.
     * 
     * @param url
     *            the URL for app rating page; if null or empty then market://details?id=${applicationID} is used
     */
    public static void openRateMe(String url) {
        // Empty or null falls back to the store page for this package.
        if (url == null || url.isEmpty()) {
            url = "market://details?id=" + getPackageName();
        }

        Activity activity = getActivity();
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(marketIntent);
    }

    /**
     * Open the required URL in a browser, or in a web view if no suitable browser is available.
     * 
     * @param url
     *            the URL of the page to visit
     */
    public static void openURL(final String url) {
        final Activity activity = FrameworkWrapper.getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ComponentName componentName = intent.resolveActivity(Application.getInstance().getPackageManager());

                    boolean isAmazonFireTV = (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("AFT"));

                    // The external browser is used only when force_webview is off, an activity
                    // resolves the URL, that activity is not a "BrowserStub" component, and the
                    // device check above is false. Otherwise the in-app web view is shown.
                    if (!activity.getResources().getBoolean(R.bool.force_webview) && componentName != null
                            && !componentName.toShortString().contains("BrowserStub") && !isAmazonFireTV) {

                        activity.startActivity(intent);

                    } else {
                        String closeButton = "Ok";
                        try {
                            closeButton = activity.getResources().getString(android.R.string.ok);
                        } catch (Resources.NotFoundException ex) {
                            // We already have a default value for closeButton, so just ignore silently
                        }
                        openWebViewForUrl(null, url.toString(), closeButton);
                    }
                } catch (Exception ex) {
                    String closeButton = "Ok";
                    try {
                        closeButton = activity.getResources().getString(android.R.string.ok);
                    } catch (Resources.NotFoundException ex2) {
                        // We already have a default value for closeButton, so just ignore silently
                    }
                    openWebViewForUrl(null, url.toString(), closeButton);
                }

            }
        });
    }

    /**
     * Opens the webView with the given url.
     * This method is not to be confused with #openUrl.
     * It is only called from there, if no native web browser is available.
     * 
     * @param title
     *            the dialog title, or null for none
     * @param url
     *            the URL to load
     * @param closeButton
     *            the text of the close button
     */
    private static void openWebViewForUrl(String title, final String url, final String closeButton) {

        final Activity activity = getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                if (title != null) {
                    builder.setTitle(title);
                }

                WebView webView = new WebView(activity);
                // The URL is loaded before the client is set. Redirects during the first load may
                // still be handled by the default client.
                webView.loadUrl(url);

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links are loaded inside the same WebView, so navigation stays in the
                        // dialog instead of opening another app.
                        view.loadUrl(url);
                        return true;
                    }
                });

                builder.setView(webView);

                builder.setNegativeButton(closeButton, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });
    }

    /**
     * Cancels all scheduled local notifications.
     */
    public static void removeAllNotifications() {

        final Activity activity = FrameworkWrapper.getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Context context = Application.getInstance();

                // cancel the notification for the main activity
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // This clears notifications already shown. Pending alarms are cancelled separately
                // below using the stored ids.
                notificationManager.cancelAll();

                // cancel the alarms
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                final String PREFERENCES_ALARM_ID = "alarm";
                SharedPreferences settings = Application.getInstance().getPreferences(Context.MODE_PRIVATE);
                String alarms = settings.getString(PREFERENCES_ALARM_ID, "");
                String[] alarmsId = alarms.split(";");

                // Splitting "" or a string with a trailing ';' yields empty entries. Those are
                // skipped. Entries that fail to parse are logged and skipped, so one bad entry
                // does not stop the rest from being cancelled.
                for (int i = 0; i < alarmsId.length; i++) {
                    try {
                        if (alarmsId[i].length() != 0) {

                            int notificationId = Integer.parseInt(alarmsId[i]);
                            Intent notificationIntent = new Intent(activity.getApplicationContext(),
                                    NotificationReceiver.class);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId,
                                    notificationIntent, 0);

                            pendingIntent.cancel();
                            alarmManager.cancel(pendingIntent);
                        }

                    } catch (NumberFormatException e) {
                        FrameworkWrapper.logError("Error Unscheduling alarm: " + alarmsId[i]);
                    }
                }

                // The list is cleared even when some entries failed to parse, so those ids are
                // forgotten.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(PREFERENCES_ALARM_ID, "");
                editor.commit();
            }
        });
    }

    /**
     * Removes the view from view hierarchy.
     * 
     * @param v
     *            The view to remove.
     */
    public static void removeView(final View v) {
        Application app = Application.getInstance();

        app.getLayout().removeView(v);
    }

    /**
     * Wrapper to add a new permission request. First, checks, if the permission was already granted. If yes, send a
     * callback immediately. Otherwise call the Android method to request a permission from the user.
     * 
     * @param callbackObject
     *            the native object used as callback target
     * @param callbackMethod
     *            the method identifier for the callback
     * @param permission
     *            Name of the requested permission.
     * @param explanation
     *            Explanation why the user should allow the app to use the requested permission.
     */
    public static void requestPermission(int callbackObject, int callbackMethod, String permission,
            String explanation) {
        requestPermission(permission, new PermissionData(callbackObject, callbackMethod, explanation));
    }

    /**
     * Wrapper to add a new permission request. First, checks, if the permission was already granted. If yes, send a
     * callback immediately. Otherwise call the Android method to request a permission from the user.
     * 
     * @param permission
     *            Name of the requested permission.
     * @param data
     *            Callback method for the permission request.
     */
    public static void requestPermission(String permission, IPermissionCallback data) {
        // An already granted permission reports success synchronously and registers nothing.
        if (checkPermission(permission)) {
            data.OnPermissionGranted(permission);
        } else {
            // Add the request data and let Android make the callback
            Activity activity = getActivity();
            ActivityCompat.requestPermissions(activity, new String[] { permission }, generatePermissionData(data));
        }

    }

    /**
     * Schedule a notification.
     * 
     * @param title
     *            the notification title
     * @param message
     *            the notification text
     * @param sound
     *            the name of the raw sound resource, or null for the default sound
     * @param icon
     *            the name of the drawable icon resource, or null for the application icon
     * @param badge
     *            unused
     * @param delay
     *            the delay in seconds
     * @param payload
     *            additional data passed to the app when started from the notification
     */
    public static void scheduleNotification(final String title, final String message, final String sound,
            final String icon, boolean badge, final int delay, final String payload) {

        final Activity activity = FrameworkWrapper.getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // This is the wall-clock fire time, used both for the id and as the notification's
                // displayed time.
                long delayInMillis = System.currentTimeMillis() + delay * 1000L;
                // build notification id from the message and the scheduled time
                int notificationId = 0;
                if (message != null) {

                    // The id is the hash of the message text joined with the absolute fire time in
                    // milliseconds. Two calls with the same message and delay in different
                    // milliseconds therefore get different ids. A null message always gets id 0.
                    String stringId = message + delayInMillis;

                    // generate the Id
                    notificationId = stringId.hashCode();
                }
                Context context = Application.getInstance();

                String componentName = Application.getInstance().getComponentName().flattenToString();
                Intent contentIntent;
                PendingIntent pendingIntent;
                Notification notification;
                int iconResource = 0;

                // An unknown icon name resolves to 0, which falls back to the application icon.
                if (icon != null) {
                    iconResource = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                }

                if (iconResource == 0) {
                    iconResource = context.getApplicationInfo().icon;
                }

                contentIntent = new Intent("android.intent.action.MAIN");
                contentIntent.setComponent(ComponentName.unflattenFromString(componentName));
                contentIntent.addCategory("android.intent.category.LAUNCHER");
                contentIntent.putExtra(FrameworkWrapper.INTENT_DATA_STARTED_FROM_NOTIFICATION, true);

                if (payload != null) {
                    contentIntent.putExtra(FrameworkWrapper.INTENT_DATA_NOTIFICATION_PAYLOAD, payload);
                }

                pendingIntent = PendingIntent.getActivity(context, notificationId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(iconResource)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

                // A custom sound replaces the default sound, so only default lights are kept.
                if ((sound != null) && (!sound.equals(""))) {
                    Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
                    builder.setSound(alarmSound);
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                } else {
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                }

                builder.setWhen(delayInMillis);

                notification = builder.build();

                Intent notificationIntent = new Intent(context.getApplicationContext(), NotificationReceiver.class);
                notificationIntent.putExtra(FrameworkWrapper.EXTRA_NOTIFICATION_ID, notificationId);
                notificationIntent.putExtra(FrameworkWrapper.EXTRA_NOTIFICATION, notification);
                // The broadcast request code is the notification id. removeAllNotifications must
                // rebuild an equivalent PendingIntent with the same id and a receiver intent of
                // the same class to cancel this alarm. Extras do not take part in that match.
                PendingIntent broadcast = PendingIntent.getBroadcast(context, notificationId, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // The alarm is set on the elapsed-realtime clock, so changing the wall clock does
                // not shift it. The notification's displayed time (setWhen) uses wall-clock time
                // instead. For a delay of 60, the alarm fires 60000 ms after now.
                long futureInMillis = SystemClock.elapsedRealtime() + delay * 1000L;
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, broadcast);

                // now store the schedule in the Preferences
                String alarmId = notificationId + ";";

                final String PREFERENCES_ALARM_ID = "alarm";
                SharedPreferences settings = Application.getInstance().getPreferences(Context.MODE_PRIVATE);
                String alarms = settings.getString(PREFERENCES_ALARM_ID, "");
                // The stored list is a run of ids, each followed by ';', for example "12;-905;".
                // The check, on whole ids, stops the same id from being appended twice.
                // removeAllNotifications splits this string on ';' to cancel each alarm.
                if (!(";" + alarms).contains(";" + alarmId)) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PREFERENCES_ALARM_ID, alarms + alarmId);
                    editor.commit();
                }
            }
        });
    }

    /**
     * Sets the screen to be kept on or turned off by the device.
     * 
     * @param on
     *            {@code true} if the screen should be kept on; {@code false} if the screen should be turn off
     */
    public static void setKeepScreenOn(final boolean on) {

        final Activity activity = FrameworkWrapper.getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Application application = Application.getInstance();
                application.getLayout().setKeepScreenOn(on);
            }
        });
    }

    /**
     * Shares an image / text via the sharing-functionality of Android.
     * 
     * @param callbackObject
     *            the native object used to send the result to
     * @param callbackMethod
     *            the method used to send the result to
     * @param subject
     *            the subject to share
     * @param text
     *            the text to share
     * @param image
     *            the image to share
     */
    public static void share(final int callbackObject, final int callbackMethod, final String subject,
            final String text, String image) {
        // When subject, text and image are all null, nothing is started and no callback fires.
        if (((subject != null) || (text != null)) || (image != null)) {
            // Create a new Intent with the action Send
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            // Create the intent with or without the image URI
            File tmpFile = null;
            if (image != null) {
                Activity activity = FrameworkWrapper.getActivity();

                final String imagePath = image.replace("\\", "/");

                Uri uri;
                final String EXTERNAL_STORAGE_PATH = FrameworkWrapper.getExternalStorageDirectory();
                // Files under external storage are shared by plain file URI. Other files, such as
                // app-private ones, are copied to the cache directory and exposed through the
                // FileProvider with a read grant.
                if ((EXTERNAL_STORAGE_PATH == null) || imagePath.startsWith(EXTERNAL_STORAGE_PATH)) {
                    uri = Uri.fromFile(new File(imagePath));
                } else {
                    final File SHARE_PATH = new File(activity.getCacheDir(), "hgutil_shared");
                    if (!SHARE_PATH.exists()) {
                        SHARE_PATH.mkdirs();
                    }

                    // The copy keeps only the file name, so two images with the same name
                    // overwrite each other in the share folder.
                    String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                    File internalFile = new File(imagePath);
                    tmpFile = new File(SHARE_PATH, fileName);

                    // The result of the copy is not checked. The URI is built even when copying
                    // failed.
                    copyFile(internalFile, tmpFile);
                    uri = FileProvider.getUriForFile(activity,
                            activity.getResources().getString(R.string.contentprovider_authority), tmpFile);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                shareIntent.setType("image/*");
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            } else {
                shareIntent.setType("text/plain");
            }

            if (subject != null) {
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }

            if (text != null) {
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            }

            // tmpFile stays null for text and external-storage shares. It is handed to the
            // callback object along with the chooser intent.
            new ShareActivityCallback(callbackObject, callbackMethod, tmpFile).startActivity(
                    Intent.createChooser(shareIntent, null));
        }
    }

    /**
     * Shows the page with the news items.
     * 
     * @param callbackObject
     *            the object to call the callback method on when the news page was shown
     * @param callbackMethod
     *            identifies the callback method to be used for callback
     * @param urlPlatform
     *            the platform identifier to be used on the server side
     * @param urlBase
     *            the url with the page displaying the news articles.
     */
    public static void showNewsPage(final int callbackObject, final int callbackMethod, final String urlPlatform,
            final String urlBase) {
        final Activity activity = FrameworkWrapper.getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Intent intent = new Intent(FrameworkWrapper.getActivity(), NewsPageActivity.class);
                intent.putExtra("com.hg.news.extra.callbackObject", callbackObject);
                intent.putExtra("com.hg.news.extra.callbackMethod", callbackMethod);
                intent.putExtra("com.hg.news.extra.platform", urlPlatform);
                intent.putExtra("com.hg.news.extra.url", urlBase);

                FrameworkWrapper.getActivity().startActivity(intent);

                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

                SharedPreferences settings = FrameworkWrapper.getActivity().getSharedPreferences(
                        "frameworkData", 0);

                SharedPreferences.Editor editor = settings.edit();
                // Viewing the page resets the "since" point and version that checkNewsItems sends.
                // The activity is started first, so the stored values change only after the launch
                // call.
                editor.putString(FrameworkWrapper.PREFERENCES_KEY_NEWS_TIMESTAMP, timestamp);
                editor.putString(FrameworkWrapper.PREFERENCES_KEY_NEWS_VERSION,
                        FrameworkWrapper.getVersionNumber());
                editor.commit();
            }
        });
    }

    /**
     * Routine to be called on game start
     */
    public static void startup() {
        Activity activity = FrameworkWrapper.getActivity();

        SharedPreferences settings = activity.getSharedPreferences("frameworkData", 0);

        // "-1" marks "never stored". The first run records the current time in seconds, so news
        // older than the first start is not counted as new.
        String lastTimestamp = settings.getString(FrameworkWrapper.PREFERENCES_KEY_NEWS_TIMESTAMP, "-1");
        if (lastTimestamp.equals("-1")) {
            lastTimestamp = String.valueOf(System.currentTimeMillis() / 1000);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(FrameworkWrapper.PREFERENCES_KEY_NEWS_TIMESTAMP, lastTimestamp);
            editor.commit();
        }

        String version = settings.getString(FrameworkWrapper.PREFERENCES_KEY_NEWS_VERSION, null);
        if (version == null) {
            String versionString = FrameworkWrapper.getVersionNumber();

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(FrameworkWrapper.PREFERENCES_KEY_NEWS_VERSION, versionString);
            editor.commit();
        }
    }

    /**
     * Updates device gallery
     * 
     * @param imagePath
     *            the path of the image to be added in the device gallery
     */
    public static void updateDeviceGallery(final String imagePath) {
        File file = new File(imagePath);
        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Instructs the device to vibrate.
     * 
     * @param seconds
     *            the duration of the vibration
     */
    public static void vibrate(float seconds) {
        // This lazily runs the one-time support check, so the field read below is initialised.
        if (!FrameworkWrapper.hasCheckedVibraSupport) {
            FrameworkWrapper.isVibraSupported();
        }

        if (FrameworkWrapper.isVibraSupported) {
            Activity activity = FrameworkWrapper.getActivity();

            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Seconds are converted to milliseconds and truncated. For example, 0.25 becomes 250
            // ms.
            vibrator.vibrate((long) (seconds * 1000));
        }
    }

    // ==================== Inner Classes ====================

    /**
     *
     * Data object for a permission request.
     */
    public static class PermissionData implements IPermissionCallback {
        /**
         * Holds the native callback target and the explanation text shown when a request is
         * refused but may be asked again.
         */
        private int mCallbackObject;
        private int mCallbackMethod;
        private String mExplanation;

        public PermissionData(int callbackObject, int callbackMethod, String explanation) {
            super();
            mCallbackObject = callbackObject;
            mCallbackMethod = callbackMethod;
            mExplanation = explanation;
        }

        @Override
        public void OnPermissionDenied(String permission) {
            // The callback receives the permission name and "0" for denied or "1" for granted.
            NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "", new String[] { permission, "0" });
        }

        @Override
        public void OnPermissionGranted(String permission) {
            NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "", new String[] { permission, "1" });
        }

        @Override
        public String getExplanation() {
            return mExplanation;
        }
    }
}
