/*
 * Wraps a native auto-shot detector handle that is created in the constructor and destroyed in
 * finalize. Parameters and each frame's detected corners are passed to native calls on that
 * handle.
 */
package com.alvizo.imagesdk;

import android.graphics.Point;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AutoShotDetector {
    public static native long create();
    public static native void destroy(final long handle);
    public static native void setParams(final long handle, @NonNull final Bundle parameters);
    public static native boolean addDetectedCorners(final long handle, final Point[] corners);

    public final long handle;

    public AutoShotDetector() {
       this.handle = create();
    }

    public void setParams(@NonNull final Bundle parameters)
    {
        try {
            // An ImageSdkException from native code is rethrown as IllegalStateException carrying
            // only its message, so the original cause and stack trace are not kept.
            setParams(this.handle, parameters);
        } catch (final ImageSdkException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * points may be null; it is forwarded unchanged.
     */
    public boolean addDetectedCorners(@Nullable final Point points[])
    {
        try {
            return addDetectedCorners(this.handle, points);
        } catch (final ImageSdkException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            destroy(this.handle);
        } finally {
           super.finalize();
       }
    }
}
