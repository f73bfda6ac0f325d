package com.alvizo.imagesdk;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A picture held in native code through the _picture handle, with a lazily created Java Bitmap
 * cached in _bitmap. Each instance destroys its own handle when finalized.
 */
public class MetaImage extends Anchor {

    /** Undefined color model */
    public static final int COLOR_UNDEFINED = 0;
    /** 1-bit color model */
    public static final int COLOR_1BIT = 1;
    /** Grayscale color model */
    public static final int COLOR_MONO = 2;
    /** Full color model */
    public static final int COLOR_RGBA = 3;

    /** No EXIF data information about Image orientation */
    public static final int ExifUndefined = 0;
    /** Invalid EXIF orientation code */
    public static final int ExifInvalid = -1;
    /** Image is neither mirrored nor rotated */
    public static final int ExifNormal = 1;
    /** Image is mirrored horizontally */
    public static final int ExifFlipHorizontal = 2;
    /** Image is mirrored vertically */
    public static final int ExifFlipVertical = 4;
    /** Image is rotated by 180 degrees */
    public static final int ExifRotate180 = 3;
    /** Image is rotated by 90 degrees */
    public static final int ExifRotate90 = 6;
    /** Image is rotated by 270 degrees */
    public static final int ExifRotate270 = 8;
    /** Image is mirrored across the anti-diagonal */
    public static final int ExifTransverse = 7;
    /** Image is mirrored across the main diagonal */
    public static final int ExifTranspose = 5;

    /**
     * Native handle owned by this instance. It is set once in the constructor and passed to
     * destroy in finalize.
     */
    @Keep public final long _picture;
    /**
     * Filled by getBitmap. setBitmap and recycleBitmap clear it, so the next getBitmap calls
     * createBitmap again.
     */
    @Keep public Bitmap _bitmap;

    /**
     * Wraps an existing handle without duplicating it. finalize destroys that handle, so two
     * wrappers around one handle would both pass it to destroy.
     */
    @Keep
    public MetaImage(long picture) {
        super(ImageSdkLibrary.getAnchor());
        this._picture = picture;
    }

    /**
     * Create an instance of the MetaImage using a specified bitmap
     * @param bitmap Source bitmap
     */
    public MetaImage(Bitmap bitmap) {
        super(ImageSdkLibrary.getAnchor());
        // Same as the metadata constructors, but with an empty metadata Bundle.
        this._picture = this.create(bitmap, new Bundle());
    }

    /**
     * Create an instance of the MetaImage using a specific bitmap and metadata
     * from a specific Uri
     * @param bitmap Source bitmap
     * @param resolver Not used
     * @param metadata file Uri to obtain metadata
     * @deprecated Use {@link #MetaImage(Bitmap, Context, Uri)} instead
     */
    @Deprecated
    public MetaImage(Bitmap bitmap, ContentResolver resolver, Uri metadata) {
        super(ImageSdkLibrary.getAnchor());
        try {
            // The resolver argument is ignored. Metadata is read through
            // ImageSdkLibrary.getContext() instead.
            this._picture = this.create(bitmap, ImageSdkLibrary.readMetadata(ImageSdkLibrary.getContext(), metadata));
        } catch (ImageSdkException e) {
            // A constructor must assign the final _picture or throw. SDK failures are rethrown
            // unchecked, with the original exception kept as the cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Create an instance of the MetaImage using a specific bitmap and metadata
     * from a specific Uri
     * @param bitmap Source bitmap
     * @param context Context to obtain metadata
     * @param metadata file Uri to obtain metadata
     */
    public MetaImage(Bitmap bitmap, Context context, Uri metadata) {
        super(ImageSdkLibrary.getAnchor());
        try {
            this._picture = this.create(bitmap, ImageSdkLibrary.readMetadata(context, metadata));
        } catch (ImageSdkException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Create an instance of the MetaImage using a specific bitmap and metadata
     * from a specific File path
     * @param bitmap Source bitmap
     * @param metadata Image Path to obtain metadata
     */
    public MetaImage(Bitmap bitmap, String metadata) {
        super(ImageSdkLibrary.getAnchor());
        try {
            // A null path makes the File constructor throw NullPointerException before the SDK is
            // reached.
            this._picture = this.create(bitmap, ImageSdkLibrary.readFileMetadata(new File(metadata)));
        } catch (ImageSdkException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Create an instance of the MetaImage which is a duplicate of another image */
    @SuppressWarnings("ConstantConditions")
    public MetaImage(@NonNull MetaImage image) {
        // Anchor state comes from the source image. The native picture is duplicated, so each
        // instance owns and destroys a separate handle.
        super(image);
        try {
            this._picture = this.duplicate(image._picture);
        } catch (ImageSdkException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public final native long create(@NonNull Bitmap source, @NonNull Bundle meta);
    public static native long duplicate(long other);
    public static native void destroy(long picture);

    @Override
    @SuppressWarnings("deprecation")
    public void finalize() throws Throwable {
        // super.finalize still runs if destroy throws.
        try {
            destroy(this._picture);
        } finally {
            super.finalize();
        }
    }

    public native Bitmap createBitmap();

    /**
     * Only the cached _bitmap is swapped for a mutable copy. replaceBitmap is not called.
     */
    @Deprecated
    public void ensureBitmapMutable() {
        Bitmap bitmap = this.getBitmap();
        if (bitmap != null && !bitmap.isMutable()) {
            this._bitmap = bitmap.copy(bitmap.getConfig(), true);
        }
    }

    @Deprecated
    public boolean isBitmapRecycled() {
        // Deprecated. Just return the opposite
        return !this.hasBitmap();
    }

    public final native boolean hasBitmap();

    @Deprecated
    public void recycleBitmap() {
        this.replaceBitmap(null);
        this._bitmap = null;
    }

    /**
     * Obtain the picture bitmap, creating it on first use.
     * @return Cached bitmap, or null if it could not be created
     * @see #createBitmap()
     */
    public Bitmap getBitmap() {
        // The first successful call caches the bitmap. After an ImageSdkException the cache stays
        // null, so every later call retries.
        try {
            if (this._bitmap == null) {
                this._bitmap = this.createBitmap();
            }
        } catch (ImageSdkException e) {
            this._bitmap = null;
        }
        return this._bitmap;
    }

    /**
     * Set new bitmap for this picture and drop the cached one
     * @param bitmap Source bitmap
     */
    public void setBitmap(@NonNull Bitmap bitmap) {
        // The cache is cleared before replacing, so the next getBitmap builds from the new content
        // instead of returning the old bitmap.
        this._bitmap = null;
        this.replaceBitmap(bitmap);
    }

    // NB: setting Bitmap == null == same as recycle
    public final native void replaceBitmap(Bitmap bitmap);

    /**
     * Get the bitmap size.
     * @return Bitmap size, or null if there is no bitmap
     * @deprecated Try to use {@link #getBitmap()} instead and valid Bitmap object
     */
    @Deprecated
    public Point getBitmapBounds() {
        // This goes through getBitmap, so it may create and cache the bitmap as a side effect.
        Bitmap bitmap = this.getBitmap();
        return bitmap == null ? null : new Point(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Source-retained marker for the COLOR_* values. No runtime check is made.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ColorHint {}

    /**
     * Get suggested color model.
     * @return One of the {@link #COLOR_UNDEFINED}, {@link #COLOR_1BIT}, {@link #COLOR_MONO} or {@link #COLOR_RGBA}
     */
    @ColorHint
    public native int getColorHint();

    /**
     * Set recommended picture color model
     * @param colorHint One of the {@link #COLOR_1BIT}, {@link #COLOR_MONO} or {@link #COLOR_RGBA}
     * @see #getColorHint()
     */
    public native void setColorHint(@ColorHint int colorHint);

    /**
     * Source-retained marker for the Exif* values. No runtime check is made.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExifOrientation {}

    /**
     * Get recommended picture orientation for display
     * @return {@link #ExifUndefined} if not set, otherwise one of the {@link #ExifNormal},
     * {@link #ExifFlipHorizontal}, {@link #ExifFlipVertical}
     * {@link #ExifRotate180}, {@link #ExifTransverse}, {@link #ExifRotate90}
     * {@link #ExifTranspose}, {@link #ExifRotate270} or {@link #ExifInvalid}.
     */
    @ExifOrientation
    public native int getExifOrientation();

    /**
     * Set recommended picture orientation for display
     * @param orientation One of the {@link #ExifNormal},
     * {@link #ExifFlipHorizontal}, {@link #ExifFlipVertical}
     * {@link #ExifRotate180}, {@link #ExifTransverse}, {@link #ExifRotate90}
     * {@link #ExifTranspose}, {@link #ExifRotate270}.
     * @see #getExifOrientation()
     */
    public native void setExifOrientation(@ExifOrientation int orientation);

    /**
     * Get Page number
     * @return Page number
     * @see #setPageNumber(int)
     */
    public native int getPageNumber();

    /**
     * Set Page number
     * @param pageNum Page number
     * @see #getPageNumber()
     */
    public native void setPageNumber(int pageNum);

    /**
     * The native int is used as an ordinal. Reordering or inserting constants changes the mapping.
     */
    public enum DevicePlatform {
        DevicePlatformUnknown,
        DevicePlatformPhone4,
        DevicePlatformPhone4S,
        DevicePlatformPhone5,
        DevicePlatformPad,
        DevicePlatformAndroid
    }

    public DevicePlatform getDevicePlatform() {
        // A native value outside 0..5 throws ArrayIndexOutOfBoundsException.
        return DevicePlatform.values()[this.getDevice()];
    }

    public void setDevicePlatform(DevicePlatform device) {
        // A null device throws NullPointerException.
        this.setDevice(device.ordinal());
    }

    public final native int getDevice();
    public final native void setDevice(int device);

    /**
     * Also mapped by ordinal, so the native value must be 0..2 and the constant order must stay
     * fixed.
     */
    public enum FlashMode {
        FM_Undefined,
        FM_NotFired,
        FM_Fired
    }

    public FlashMode getFlashMode() {
        return FlashMode.values()[this.getFlash()];
    }

    public void setFlashMode(FlashMode flash) {
        this.setFlash(flash.ordinal());
    }

    public final native int getFlash();
    public final native void setFlash(int flag);

    public native int getIso();
    public native void setIso(int iso);

    public native boolean getStrongShadows();
    public native void setStrongShadows(boolean strongShadows);

    public native Uri getMetadataUri();

    /**
     * Returns null when no metadata Uri is set or the Uri maps to no file.
     */
    public String getMetadataPath(@NonNull Context context) {
        Uri imgUri = this.getMetadataUri();
        if (imgUri == null) {
            return null;
        }

        File imgFile = ImageSdkLibrary.getImageFile(context, imgUri);
        return imgFile == null ? null : imgFile.getPath();
    }

    public native void setMetadataUri(Uri metadata);

    public static Bitmap safeGetBitmap(@Nullable MetaImage image) {
        return image != null ? image.getBitmap() : null;
    }

    @Deprecated
    public static MetaImage safeRecycleBitmap(@Nullable MetaImage oldOne, @Nullable MetaImage newOne) {
        // The old bitmap is recycled only when oldOne is a different object. Passing the same
        // image twice keeps it. Returns newOne so the call can be assigned, as in img =
        // safeRecycleBitmap(img, next).
        if (oldOne != null && oldOne != newOne) {
            oldOne.recycleBitmap();
        }
        return newOne;
    }

    /**
     * The resolver argument is unused. Lookup goes through the library's global context, and the
     * result is null when the Uri maps to no file.
     */
    public static String getRealPathFromURI(@NonNull ContentResolver resolver, @NonNull Uri uri) {
        File file = ImageSdkLibrary.getImageFile(ImageSdkLibrary.getContext(), uri);
        return file != null ? file.getPath() : null;
    }

    /**
     * Create a Bitmap for displaying the picture.
     * @return Displayable Bitmap
     */
    public native Bitmap displayBitmap();
}
