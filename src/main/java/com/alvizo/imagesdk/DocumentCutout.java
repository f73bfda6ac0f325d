package com.alvizo.imagesdk;

import android.graphics.Point;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holds at most one native geometry handle at a time. It is freed before being replaced and again
 * in finalize.
 */
public class DocumentCutout {
    public static native long nCheckGeometry(@NonNull final Point[] corners,
                               @NonNull Point imageSize, @Nullable Bundle attribs);

    public static native boolean nIsFullnessChecked(final long geometry);
    public static native boolean nIsDistortionChecked(final long geometry);

    public static native void nFreeGeometry(final long geometry);

    /**
     * Корректирует {@link Corners} относительно заданного размера.
     *
     * @param borders     начальные {@link Corners}; при успехе заменяются результатом.
     * @param biggestSize максимальный размер.
     * @return <b>true</b> в случае успеха, <b>false</b> при ошибке.
     */
    public static boolean regulateCorners(@NonNull final Corners borders,
                           @NonNull final Point biggestSize) {
        try {
            // Corners are converted to native order before the call. The second swapCorners
            // maps the result back into Corners order.
            final Point pointsNative[] = ImageSdkLibrary.swapCorners(borders.points);
            // The adjusted result is read back from pointsNative, so nRegulate writes into the
            // array it is given.
            final boolean success = nRegulate(pointsNative, biggestSize);
            // On failure borders is left unchanged.
            if (success) {
                borders.setCorners(ImageSdkLibrary.swapCorners(pointsNative));
            }
            return success;
        } catch (final ImageSdkException ignored) {
            return false;
        }
    }

    public static native boolean nValidate(@NonNull final Point[] corners,
                                            @NonNull final Point imageSize);

    /** Checks the corners against the image size; returns <b>false</b> on failure. */
    public static boolean validateCorners(@NonNull final Corners borders, @NonNull final Point imageSize) {
        final boolean result;
        try {
            final Point pointsNative[] = ImageSdkLibrary.swapCorners(borders.points);
            result = nValidate(pointsNative, imageSize);
        } catch (final ImageSdkException ignored) {
            return false;
        }
        return result;
    }

    public static native boolean nRegulate(@NonNull final Point[] corners, @NonNull final Point maxBound);

    /**
     * Zero means no geometry; both is-checked queries then return false.
     */
    public long geometry = 0;

    /** Checks the corners with an empty parameters bundle. */
    public void checkGeometry(@NonNull final Corners corners, @NonNull final Point imageSize) {
        // An empty Bundle is passed as the attributes, and its contents are not read afterwards.
        final Bundle result = new Bundle();
        this.updateGeometry(corners, imageSize, result);
    }

    /**
     * Frees the previous geometry and checks the given corners.
     *
     * @param corners New corners to check.
     * @param imageSize Max image bounds to check coordinates.
     * @param result Parameters passed to the native check.
     */
    public void updateGeometry(@NonNull final Corners corners, @NonNull final Point imageSize,
                               Bundle result) {
        try {
            // The field is cleared before the native free, so an exception never leaves an already
            // freed handle stored here.
            final long previous = this.geometry;
            this.geometry = 0;
            nFreeGeometry(previous);

            this.geometry = nCheckGeometry(ImageSdkLibrary.swapCorners(corners.points),
                    imageSize, result);
        } catch (final ImageSdkException exc) {
            // After any native error there is no geometry, so both checks report false.
            this.geometry = 0;
        }
    }

    public boolean isDistortionChecked() {
        // Short-circuiting keeps a zero handle from reaching native code.
        return this.geometry != 0 && nIsDistortionChecked(this.geometry);
    }

    public boolean isFullnessChecked() {
        return this.geometry != 0 && nIsFullnessChecked(this.geometry);
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // Same clear-then-free order as updateGeometry. nFreeGeometry also receives 0 when no
            // geometry was ever made.
            final long previous = this.geometry;
            this.geometry = 0;
            nFreeGeometry(previous);
        } finally {
           super.finalize();
       }
    }
}
