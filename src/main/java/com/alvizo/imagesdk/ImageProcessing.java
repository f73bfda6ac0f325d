package com.alvizo.imagesdk;

import android.graphics.Point;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Обработка изображений документов.
 */
public class ImageProcessing extends Anchor {
    public boolean recycle = true;

    /** Delegates to {@link DocumentCutout#validateCorners(Corners, Point)}. */
    @Deprecated
    static public boolean validateDocumentCorners(@NonNull final Corners borders, @NonNull final Point imageSize) {
        return DocumentCutout.validateCorners(borders, imageSize);
    }

    /**
     * imageOriginal and correctDocument pass the same doRefine value, and the three binarization
     * methods pass the next three consecutive values. Only correctDocument passes non-null
     * corners.
     */
    public final native MetaImage nRefine(MetaImage source, int doRefine, Point[] corners);

    public final native Point nBounds(MetaImage image);

    public final native Point[] nDetect(MetaImage image, @NonNull Bundle parameters);

    /**
     * @param image Изображение.
     * @return Обработанное изображение или <b>null</b> при ошибке.
     * @see #correctDocument(MetaImage, Corners)
     */
    public MetaImage imageOriginal(MetaImage image) {
        // Native errors and NullPointerException both become a null result.
        try {
            return this.nRefine(image, 1073741824, null);
        } catch (ImageSdkException | NullPointerException ignore) {
            return null;
        }
    }

    /**
     * Бинаризация изображения.
     *
     * @param image Изображение.
     * @return Черно-белый документ или <b>null</b> при ошибке.
     * @see #correctDocument(MetaImage, Corners)
     */
    @Deprecated
    public MetaImage imageBWBinarization(MetaImage image) {
        try {
            return this.nRefine(image, 1073741825, null);
        } catch (ImageSdkException | NullPointerException ignore) {
            return null;
        }
    }

    /**
     * Бинаризация изображения.
     *
     * @param image Изображение.
     * @return Серый документ или <b>null</b> при ошибке.
     * @see #correctDocument(MetaImage, Corners)
     */
    @Deprecated
    public MetaImage imageGrayBinarization(MetaImage image) {
        try {
            return this.nRefine(image, 1073741826, null);
        } catch (ImageSdkException | NullPointerException ignore) {
            return null;
        }
    }

    /**
     * Бинаризация изображения.
     *
     * @param image Изображение.
     * @return Цветной документ или <b>null</b> при ошибке.
     * @see #correctDocument(MetaImage, Corners)
     */
    @Deprecated
    public MetaImage imageColorBinarization(MetaImage image) {
        try {
            return this.nRefine(image, 1073741827, null);
        } catch (ImageSdkException | NullPointerException ignore) {
            return null;
        }
    }

    /**
     * То же, что {@link #imageOriginal(MetaImage)}.
     *
     * @param image Изображение.
     * @return Обработанное изображение или <b>null</b> при ошибке.
     */
    @Deprecated
    public MetaImage imageWithoutRotation(MetaImage image) {
        // Identical to imageOriginal: same refine value and no corners.
        return this.imageOriginal(image);
    }

    /**
     * Detect crop rectangle image.
     * When <b>check-geometry</b> is set, the geometry check results are
     * written back into <i>parameters</i>.
     */
    public Corners detectDocumentCorners(MetaImage image, @NonNull Bundle parameters) {
        try {
            // nDetect receives the caller's Bundle, so detection settings and any values it writes
            // share that Bundle.
            Point[] points = this.nDetect(image, parameters);
            // swapCorners converts the native point order into Corners order.
            Corners corners = new Corners(ImageSdkLibrary.swapCorners(points));

            // Geometry checking is enabled through the "check-geometry" key; an absent key reads
            // as false.
            if (parameters.getBoolean(ImageSdkLibrary.SDK_CHECK_DOCUMENT_GEOMETRY)) {
                DocumentCutout geometry = new DocumentCutout();
                // The same Bundle goes to the native geometry check as its attributes.
                geometry.updateGeometry(corners, nBounds(image), parameters);

                // Results are written back under "fullness-checked" and "distortion-checked". If
                // the check fails, both are false.
                parameters.putBoolean(ImageSdkLibrary.SDK_DOCUMENT_FULLNESS_CHECKED, geometry.isFullnessChecked());
                parameters.putBoolean(ImageSdkLibrary.SDK_DOCUMENT_DISTORTION_CHECKED, geometry.isDistortionChecked());
            }
            return corners;
        } catch (ImageSdkException | NullPointerException ignore) {
        }
        return null;
    }

    /**
     * Возвращает скорректированную картинку или <b>null</b> при ошибке.
     */
    public MetaImage correctDocument(MetaImage image, Corners corners) {
        try {
            // A null corners throws NullPointerException on corners.points, which is caught and
            // gives null.
            return this.nRefine(image, 1073741824, ImageSdkLibrary.swapCorners(corners.points));
        } catch (ImageSdkException | NullPointerException ignore) {
        }
        return null;
    }

    /** Returns the given size unchanged. */
    @Deprecated
    public Point supportImageSize(final Point size) {
        // Returns the same Point object, not a copy.
        return size;
    }

    @Deprecated
    public void destroy() {
    }

    /** Always returns true. */
    @Deprecated
    public boolean validate() {
        // Performs no check.
        return true;
    }

    public ImageProcessing() {
        // Duplicates the library's shared anchor, so each instance holds and releases its own
        // native handle.
        super(ImageSdkLibrary.getAnchor());
    }
}
