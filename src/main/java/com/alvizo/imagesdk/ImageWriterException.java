/*
 * Passes a message and its cause unchanged to IOException and adds no state of its own.
 */
package com.alvizo.imagesdk;

import java.io.IOException;

/**
 * Checked, so that callers of {@link ImageWriter} handle write failures; an IOException, since
 * ImageWriter is Closeable and its close() throws it.
 */
public class ImageWriterException extends IOException {
    public ImageWriterException(String message, Throwable cause) {
        super(message, cause);
    }
}
