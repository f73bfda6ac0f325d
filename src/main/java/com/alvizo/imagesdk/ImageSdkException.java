package com.alvizo.imagesdk;

import android.util.Log;

import androidx.annotation.Keep;

/**
 * Позволяет обработать ошибку, которая происходит при работе с SDK.
 */
@Keep
public class ImageSdkException extends RuntimeException {
    /**
     * Создает исключение без записи в лог.
     *
     * @param message Текстовое описание ошибки.
     */
    @Keep
    public ImageSdkException(final String message) {
        // A call with only a message binds here rather than to the varargs form, so the message is
        // neither formatted nor logged.
        super(message);
    }

    /**
     * Создает исключение и пишет сообщение в лог.
     *
     * @param message Формат сообщения об ошибке.
     * @param args    Набор параметров (если существуют) для полного форматирования
     *                сообщения об ошибке (параметр <i>message</i>)
     */
    public ImageSdkException(final String message, final Object... args) {
        // The message is a String.format pattern, so a literal '%' must be written as "%%" or
        // construction throws a format exception.
        super(String.format(message, args));
        // Logs at debug level under the "ScanningSDK" tag every time this form is constructed.
        Log.d(ImageSdkLibrary.TAG, "ImageSdkException " + this.getMessage());
    }

    /**
     * Создает исключение с причиной и пишет сообщение в лог.
     *
     * @param thrw    Исключение-причина.
     * @param message Формат сообщения об ошибке.
     * @param args    Набор параметров (если существуют) для полного форматирования
     *                сообщения об ошибке (параметр <i>message</i>)
     */
    public ImageSdkException(final Throwable thrw, final String message, final Object... args) {
        // Keeps thrw as the cause. The message is formatted as in the varargs form without a
        // cause.
        super(String.format(message, args), thrw);
        Log.d(ImageSdkLibrary.TAG, "ImageSdkException " + this.getMessage());
    }
}
