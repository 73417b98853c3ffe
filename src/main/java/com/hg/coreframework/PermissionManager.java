package com.hg.coreframework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions for activities that do not forward their permission results: the request is
 * made by a fragment without a view, which receives the result itself.
 */
public final class PermissionManager
{
    private static final String FRAGMENT_TAG = "com.hg.coreframework.PermissionManager";

    private PermissionManager()
    {
    }

    public static boolean checkPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(Platform.getMainActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the permissions. If the user refused them before, the explanation is shown first.
     * The callback gets the request code as given.
     */
    public static void requestPermissionsWithExplanation(final Activity activity, final int requestCode,
            final IPermissionCallback callback, final String[] permissions, int explanationStringId)
    {
        boolean explain = false;
        for (String permission : permissions)
        {
            // One permission with a rationale is enough to show the explanation; an empty array
            // requests without it.
            explain |= activity.shouldShowRequestPermissionRationale(permission);
        }

        if (explain)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(explanationStringId);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    request(activity, requestCode, callback, permissions);
                }
            });
            // Not cancelable: OK is the only way out, so the request is always made.
            builder.setCancelable(false);
            builder.show();
        }
        else
        {
            request(activity, requestCode, callback, permissions);
        }
    }

    private static void request(Activity activity, int requestCode, IPermissionCallback callback, String[] permissions)
    {
        RequestFragment fragment = new RequestFragment();
        fragment.requestCode = requestCode;
        fragment.callback = callback;
        // commitNow attaches the fragment at once; requestPermissions fails on a fragment that is
        // not attached.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        // The system needs a request code that is not negative; the callback gets the caller's.
        fragment.requestPermissions(permissions, 1);
    }

    /**
     * Makes one request and removes itself once the result arrived.
     */
    public static final class RequestFragment extends Fragment
    {
        /**
         * A fragment the system recreates has request code 0 and no callback; its result reaches
         * no one.
         */
        private int requestCode;
        private IPermissionCallback callback;

        @Override
        public void onRequestPermissionsResult(int systemRequestCode, String[] permissions, int[] grantResults)
        {
            // An interrupted request gives empty arrays, so the callback gets empty ones too.
            boolean[] granted = new boolean[grantResults.length];
            for (int i = 0; i < grantResults.length; i++)
            {
                granted[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            // Removal is scheduled before the callback runs, so an exception in the callback does
            // not leave the fragment attached.
            getFragmentManager().beginTransaction().remove(this).commit();
            if (callback != null)
            {
                callback.handle(requestCode, permissions, granted);
            }
        }
    }
}
