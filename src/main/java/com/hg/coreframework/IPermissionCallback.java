package com.hg.coreframework;

/**
 * Receives the result of {@link PermissionManager#requestPermissionsWithExplanation}.
 */
public interface IPermissionCallback
{
    /**
     * @param requestCode the request code the request was made with
     * @param permissions the requested permissions
     * @param grantResults true for each permission that was granted
     */
    void handle(int requestCode, String[] permissions, boolean[] grantResults);
}
