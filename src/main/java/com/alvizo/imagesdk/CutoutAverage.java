package com.alvizo.imagesdk;

import android.graphics.PointF;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Owns a native corners cache. Its handle is created lazily on the first non-empty append.
 */
public class CutoutAverage {
    public static native long nCreate(final int optimalMs, final int cornersCount,
                                      final int appendPeriod);

    public static native void nDestroy(final long handle);

    public static native void nAppend(final long handle, final PointF corners[]);

    public static native int nFullness(final long handle, final int optimalMs);

    public static native void nReset(final long handle, final boolean resetSmoothing);

    public static native PointF[] nAverage(final long handle);

    public static native void nDuplicate(final long handle);

    public final int sampleSize;
    public final int historySize;
    /**
     * Zero means no native cache yet. Every method checks it and then does nothing.
     */
    public long handle = 0L;

    /**
     * Only stores the sizes; nothing native is allocated until append.
     */
    public CutoutAverage(final int sampleSize, final int historySize) {
        this.sampleSize = sampleSize;
        this.historySize = historySize;
    }

    /**
     * Save specified <i>corners</i> in a handled cache.
     * The native cache is created on the first non-empty <i>corners</i>.
     * @param corners Next corners to save in cache.
     */
    public void append(final PointF corners[]) {
        // ImageSdkException is swallowed here and in every method below, so callers see missing
        // results rather than errors.
        try {
            if (this.handle == 0 && corners != null && corners.length != 0) {
                // The cornersCount passed to nCreate is fixed by the first non-empty array; later
                // appends never recreate the cache.
                this.handle = nCreate(this.sampleSize, corners.length, this.historySize);
            }
            if (this.handle != 0) {
                // Once the cache exists, null or empty arrays are passed to nAppend as well.
                nAppend(this.handle, corners);
            }
        } catch (ImageSdkException e) {
            // NOP
        }
    }

    /**
     * Appends a <b>null</b> entry to the cache.
     */
    public void remove() {
        try {
            if (this.handle != 0) {
                // Appends a null entry instead of deleting stored data.
                nAppend(this.handle, null);
            }
        } catch (ImageSdkException e) {
            // NOP
        }
    }

    /**
     * SOURCE retention: the annotation serves source checks only and is absent at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface  Type { }

    /**
     * Calc fullness of the cache.
     *
     * @param type How to check for fullness period.
     * @return fullness value, or 0 when there is no cache or on failure.
     */
    public int fullness(final @Type int type) {
        try {
            if (this.handle != 0) {
                // The type value is passed as the native optimalMs argument.
                return nFullness(this.handle, type);
            }
        } catch (ImageSdkException e) {
            // NOP
        }
        return 0;
    }

    /**
     * Reset the corners cache.
     */
    public void reset(final boolean resetIndex) {
        try {
            if (this.handle != 0) {
                 // The flag is passed as the native resetSmoothing argument.
                 nReset(this.handle, resetIndex);
            }
        } catch (ImageSdkException e) {
            // NOP
        }
    }

    /**
     * Calculate average from all saved corners sets.
     *
     * @return array or <b>null</b> when fail.
     */
    public PointF[] average() {
        PointF[] result = null;
        try {
            if (this.handle != 0) {
                result = nAverage(this.handle);
            }
        } catch (ImageSdkException e) {
            // NOP
        }
        return result;
    }

    /**
     * Calls the native duplicate on the cache, if it exists.
     */
    public void duplicate() {
        try {
            if (this.handle != 0) {
                nDuplicate(this.handle);
            }
        } catch (ImageSdkException e) {
            // NOP
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            // Runs even when the cache was never created, passing handle 0.
            nDestroy(this.handle);
        } finally {
           super.finalize();
       }
    }
}
