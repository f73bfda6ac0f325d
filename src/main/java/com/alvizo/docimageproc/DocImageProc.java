package com.alvizo.docimageproc;

import android.app.Application;
import android.graphics.Point;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.ImageSdkLibrary;

/**
 * <h1>DocumentScanner SDK</h1>
 * <p>
 * Обертка над {@link ImageProcessing}.
 * </p>
 *
 * @see Metaimage
 * @see Corners
 * @see PxDocCorners
 */
@Deprecated
public class DocImageProc {
    /**
     * Created once in the constructor. Every wrapper method delegates to it, and close() only
     * forwards to its destroy().
     */
    public final ImageProcessing processing;

    /**
     * Подключение нативной библиотеки DocScanning SDK.
     *
     * @param app Экземпляр Application.
     * @return <b>true</b>, в случае успеха.
     */
    public static boolean load(Application app) {
        // Rejects null here so the library loader never receives it.
        if (app == null) {
            throw new IllegalArgumentException("app can't be null");
        }
        return ImageSdkLibrary.load(app);
    }

    /**
     * Проверка работоспособности библиотеки.
     *
     * @return результат {@link ImageProcessing#validate()}.
     */
    public boolean validate() {
        return this.processing.validate();
    }

    /**
     * Освобождает внутренние ресурсы через {@link ImageProcessing#destroy()}.
     */
    public void close() {
        this.processing.destroy();
    }

    /**
     * Конструктор без {@link Application}.
     */
    public DocImageProc() {
        // Unlike the Application constructor, this path does not select an SDK level with
        // usingSdk.
        this.processing = new ImageSdkLibrary().newProcessingInstance();
    }

    /**
     * Основной конструктор.
     *
     * @param context Экземпляр Application.
     */
    public DocImageProc(Application context) {
        // A null Application is reported here as IllegalStateException, while load() throws
        // IllegalArgumentException for the same input.
        if (context == null) {
            throw new IllegalStateException("We must specified Application object." +
                    "May be DocScanningSDK.load() was not called.");
        }
        this.processing = new ImageSdkLibrary(context)
                .usingSdk(1)
                .newProcessingInstance();
    }

    /**
     * Возвращает скорректированную картинку.<br/>
     *
     * @param image Исходная картинка.
     * @param src   Координаты углов физического листа на изображении.
     * @return Скорректированная картинка или <b>null</b> при ошибке.
     * @see Metaimage
     */
    public Metaimage correctDocument(@NonNull final Metaimage image, @NonNull final Corners src) {
        // wrap() turns a null processing result into null, so failures show up as a null return,
        // not an exception.
        return Metaimage.wrap(this.processing.correctDocument(image, src));
    }

    /**
     * Передает {@link Metaimage} и получает углы обрезки.
     *
     * @param img      Изображение.
     * @param preview  Всегда должен быть <b>false</b>.
     * @param corners Это результирующий параметр.
     * @return <b>true</b> в случае успеха.
     * @see #correctDocument(Metaimage, Corners)
     */
    public boolean detectDocumentCorners(@NonNull final Metaimage img, final boolean preview,
                                         @NonNull final PxDocCorners corners) {
        // Only the non-preview path exists; true is rejected before any native work.
        if (preview) {
            throw new IllegalArgumentException("preview is not supported yet");
        }
        // The thresholds reach the detector through this Bundle under the keys "lowT" and "hiT".
        // The detector may write values back into the same Bundle.
        final Bundle bundle = new Bundle();
        bundle.putInt("lowT", corners.lowT);
        bundle.putInt("hiT", corners.hiT);
        final com.alvizo.imagesdk.Corners intCorners = this.processing.detectDocumentCorners(img, bundle);
        // Read even when detection fails. getBoolean yields false if the key was never written.
        corners.isSmartCropMode = bundle.getBoolean(ImageSdkLibrary.SDK_IS_SMART_CROP);
        final boolean result;
        // On failure the four corner fields keep their previous values, so only the return value
        // shows that nothing was detected.
        if (intCorners != null) {
            // Corners hold upper-left, upper-right, bottom-right and bottom-left at indices 0 to 3.
            corners.ptUL = new Point(intCorners.points[0].x, intCorners.points[0].y);
            corners.ptUR = new Point(intCorners.points[1].x, intCorners.points[1].y);
            corners.ptBL = new Point(intCorners.points[3].x, intCorners.points[3].y);
            corners.ptBR = new Point(intCorners.points[2].x, intCorners.points[2].y);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * <p>
     * Валидация принадлежности 4 точек к размерам картинки.
     * </p>
     *
     * @param corners прямоугольник с 4 точками.
     * @param size    размер изображения.
     * @return <b>true</b> в случае успеха.
     */
    public boolean validateDocumentCorners(@NonNull Corners corners, @NonNull Point size) {
        // Static check; it does not use this instance's processing object.
        return ImageProcessing.validateDocumentCorners(corners, size);
    }

    /**
     * @param image Изображение.
     * @return Обработанное изображение или <b>null</b> при ошибке.
     * @see #correctDocument(Metaimage, Corners)
     */
    public Metaimage imageOriginal(@NonNull Metaimage image) {
        return Metaimage.wrap(this.processing.imageOriginal(image));
    }

    /**
     * Бинаризация изображения.
     *
     * @param image Изображение.
     * @return Черно-белый документ или <b>null</b> при ошибке.
     * @see #correctDocument(Metaimage, Corners)
     */
    public Metaimage imageBWBinarization(@NonNull final Metaimage image) {
        return Metaimage.wrap(this.processing.imageBWBinarization(image));
    }

    /**
     * Бинаризация изображения.
     *
     * @param image Изображение.
     * @return Серый документ или <b>null</b> при ошибке.
     * @see #correctDocument(Metaimage, Corners)
     */
    public Metaimage imageGrayBinarization(@NonNull final Metaimage image) {
        return Metaimage.wrap(this.processing.imageGrayBinarization(image));
    }

    /**
     * Бинаризация изображения.
     *
     * @param image Изображение.
     * @return Цветной документ или <b>null</b> при ошибке.
     * @see #correctDocument(Metaimage, Corners)
     */
    public Metaimage imageColorBinarization(@NonNull final Metaimage image) {
        return Metaimage.wrap(this.processing.imageColorBinarization(image));
    }

    /**
     * @param image Изображение.
     * @return Обработанное изображение или <b>null</b> при ошибке.
     * @see #correctDocument(Metaimage, Corners)
     */
    public Metaimage imageWithoutRotation(@NonNull final Metaimage image) {
        return Metaimage.wrap(this.processing.imageWithoutRotation(image));
    }

    /**
     * @param maxSize максимальный размер.
     * @return Результат {@link ImageProcessing#supportImageSize(Point)}.
     */
    public Point supportImageSize(@NonNull final Point maxSize) {
        // ImageProcessing returns the argument itself, so the result is the same Point object as
        // maxSize.
        return this.processing.supportImageSize(maxSize);
    }
}
