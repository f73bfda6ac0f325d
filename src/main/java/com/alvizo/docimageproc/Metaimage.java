/*
 * Adapts the SDK's MetaImage to the older docimageproc API. wrap turns results from
 * ImageProcessing into Metaimage objects and passes null through. The orientation methods
 * translate between the EXIF orientation integer kept by MetaImage and the ImageOrientation enum.
 * Rotations and flips map one to one in both directions, except that EXIF UNDEFINED reads as
 * IO_Up, which is then written back as NORMAL.
 */
package com.alvizo.docimageproc;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvizo.imagesdk.MetaImage;

/**
 * <h1>Изображение для обработки.</h1>
 */
@Deprecated
public class Metaimage extends MetaImage {
    /**
     * @param image any MetaImage And derivatives
     * @return The object that wrap MetaImage object, or <b>null</b> for <b>null</b> input.
     */
    @Deprecated
    @Nullable
    public static Metaimage wrap(@Nullable MetaImage image) {
        // DocImageProc passes every ImageProcessing result through here, and those methods return
        // null on failure. A null input therefore yields null instead of an exception, and any
        // other input gets a new Metaimage built by the MetaImage(MetaImage) constructor.
        return image == null ? null : new Metaimage(image);
    }

    /**
     * @param metaImage исходное изображение.
     */
    @Deprecated
    public Metaimage(@NonNull MetaImage metaImage) {
        // Lets wrap accept any MetaImage subtype returned by the SDK.
        super(metaImage);
    }

    /**
     * @see MetaImage#MetaImage(Bitmap, ContentResolver, Uri)
     */
    @Deprecated
    public Metaimage(Bitmap bitmap, ContentResolver resolver, final Uri source) {
        super(bitmap, resolver, source);
    }

    /**
     * @see MetaImage#MetaImage(Bitmap)
     */
    @Deprecated
    public Metaimage(Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * @see MetaImage#MetaImage(Bitmap, String)
     */
    @Deprecated
    public Metaimage(final Bitmap bitmap, final String name) {
        super(bitmap, name);
    }

    /**
     * Перечисление угловых значений EXIF.
     *
     * @see ExifInterface
     */
    @Deprecated
    public enum ImageOrientation {
        /**
         * Rotations pair with EXIF as IO_Right to ROTATE_90, IO_Down to ROTATE_180 and IO_Left to
         * ROTATE_270. The mirrored values pair with FLIP_HORIZONTAL, FLIP_VERTICAL, TRANSPOSE and
         * TRANSVERSE in that order.
         */
        @SuppressWarnings("WeakerAccess")
        IO_Up,
        @SuppressWarnings("WeakerAccess")
        IO_Down,
        @SuppressWarnings("WeakerAccess")
        IO_Left,
        @SuppressWarnings("WeakerAccess")
        IO_Right,
        @SuppressWarnings("WeakerAccess")
        IO_UpMirrored,
        @SuppressWarnings("WeakerAccess")
        IO_DownMirrored,
        @SuppressWarnings("WeakerAccess")
        IO_LeftMirrored,
        @SuppressWarnings("WeakerAccess")
        IO_RightMirrored
    }

    /**
     * Преобразует значение EXIF в {@link ImageOrientation}.
     *
     * @return ориентация; неизвестное значение EXIF приводит к исключению.
     */
    @Deprecated
    public ImageOrientation getOrientation() {
        final int exif = this.getExifOrientation();
        switch (exif) {
            case ExifInterface.ORIENTATION_NORMAL:
            // An image whose orientation is UNDEFINED is treated as upright. After
            // setOrientation(IO_Up) the stored value becomes NORMAL, so a read-then-write round
            // trip does not keep UNDEFINED.
            case ExifInterface.ORIENTATION_UNDEFINED:
                return ImageOrientation.IO_Up;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return ImageOrientation.IO_Right;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return ImageOrientation.IO_Down;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return ImageOrientation.IO_Left;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return ImageOrientation.IO_UpMirrored;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return ImageOrientation.IO_DownMirrored;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return ImageOrientation.IO_LeftMirrored;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return ImageOrientation.IO_RightMirrored;
            default:
                // Any value outside the eight EXIF orientations and UNDEFINED, for example 9,
                // throws IllegalStateException instead of falling back to IO_Up, so callers
                // reading external images must expect it.
                throw new IllegalStateException("Unknown EXIF orientation " + exif);
        }
    }

    /**
     * Устанавливает значение EXIF для заданной ориентации.
     *
     * @param angle ориентация.
     */
    @Deprecated
    public void setOrientation(ImageOrientation angle) {
        // Checked first because a switch on a null enum throws NullPointerException; this gives an
        // IllegalArgumentException with a message instead.
        if (angle == null) {
            throw new IllegalArgumentException("image orientation is null");
        }
        int exifOrientation;
        switch (angle) {
            case IO_Up:
                exifOrientation = ExifInterface.ORIENTATION_NORMAL;
                break;
            case IO_Down:
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case IO_Left:
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            case IO_Right:
                exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case IO_UpMirrored:
                exifOrientation = ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
                break;
            case IO_DownMirrored:
                exifOrientation = ExifInterface.ORIENTATION_FLIP_VERTICAL;
                break;
            case IO_LeftMirrored:
                exifOrientation = ExifInterface.ORIENTATION_TRANSPOSE;
                break;
            case IO_RightMirrored:
                exifOrientation = ExifInterface.ORIENTATION_TRANSVERSE;
                break;
            default:
                exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;
        }
        // Each case mirrors getOrientation, so reading back after this call returns the same
        // angle.
        setExifOrientation(exifOrientation);
    }
}
