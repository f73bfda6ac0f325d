/*
 * createRoutine loads the licensed library once and wraps a fresh processing instance, or null, in
 * a Routine that the caller must close. createImageWriter builds writers separately. A Routine
 * also carries the detection Bundle and the whole-image fallback corners.
 */
package com.mivadex.ScanScore;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvizo.imagesdk.Corners;
import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.ImageSdkException;
import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.imagesdk.ImageWriter;
import com.alvizo.imagesdk.MetaImage;

/**
 * Makes the image SDK's objects for the screens and tasks. Nothing native is touched until the
 * first routine is asked for.
 */
public class SdkFactory {
    public final Application application;
    /**
     * The licensed library, or null: the licence is checked at the first createRoutine, and no
     * key ships with the app, so it stays null and the tasks run without the SDK.
     */
    public ImageSdkLibrary library;
    /**
     * Set before the attempt, so a failed licence check is never retried and every later routine
     * gets a null sdk.
     */
    public boolean loadTried;

    public SdkFactory(@NonNull Application application) {
        this.application = application;
    }

    public Routine createRoutine() {
        if (!loadTried) {
            loadTried = true;
            try {
                library = new ImageSdkLibrary(application);
            } catch (ImageSdkException e) {
                Log.w(ImageSdkLibrary.TAG, "The image SDK is not licensed", e);
            }
        }
        // Each routine gets its own processing instance, which that routine's close destroys.
        return new Routine(library != null ? library.newProcessingInstance() : null);
    }

    public ImageWriter createImageWriter(@ImageSdkLibrary.ImageWriterType int type) {
        // Writers come from a new ImageSdkLibrary rather than the library field, so they do not
        // depend on createRoutine's licence check.
        return new ImageSdkLibrary().newImageWriterInstance(type);
    }

    /**
     * One task's use of the SDK; closing it destroys the processing instance.
     */
    public static class Routine implements AutoCloseable {
        @Nullable public final ImageProcessing sdk;
        /**
         * Detection parameters; detection writes its findings back into them.
         */
        public final Bundle params = new Bundle();

        public Routine(@Nullable ImageProcessing sdk) {
            this.sdk = sdk;
            params.putBoolean(ImageSdkLibrary.SDK_CHECK_DOCUMENT_GEOMETRY, true);
        }

        /**
         * The whole bitmap, in Corners order (upper-left, upper-right, bottom-right, bottom-left).
         */
        public Corners expandCorners(@NonNull MetaImage image) {
            Bitmap bitmap = image.getBitmap();
            // Right and bottom are the last pixel indices: a 640×480 bitmap gives (0,0), (639,0),
            // (639,479) and (0,479).
            int right = bitmap.getWidth() - 1;
            int bottom = bitmap.getHeight() - 1;
            return new Corners(new Point(0, 0), new Point(right, 0), new Point(right, bottom), new Point(0, bottom));
        }

        public boolean isSmartCropMode() {
            // False when detection has not written the key, since Bundle.getBoolean defaults to
            // false.
            return params.getBoolean(ImageSdkLibrary.SDK_IS_SMART_CROP);
        }

        @Override
        public void close() {
            if (sdk != null) {
                sdk.destroy();
            }
        }
    }
}
