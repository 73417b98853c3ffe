// Stand-in for Google Play services' ImageManager: decodes the image at the URI and answers on the main thread.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

public final class ImageManager {
    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    /**
     * Decodes on the caller's thread and keeps no cache, while the library's ImageManager loads
     * images in the background and caches them.
     */
    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        Drawable drawable = null;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            drawable = null;
        }
        final Drawable result = drawable;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onImageLoaded(uri, result, result != null);
            }
        });
    }
}
