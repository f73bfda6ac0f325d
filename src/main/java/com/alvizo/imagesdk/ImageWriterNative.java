/*
 * Wraps a native image writer behind the ImageWriterBase and FileImageWriter interfaces. The
 * constructor calls the native open with the writer type and the file path, and keeps the returned
 * handle in _writer. configure, write, writeFile and close go straight to native code. finalize
 * hands the same handle to destroy_2. ImageWriter.open builds this class for the TIFF, PDF and
 * PNG_EXT types.
 */
package com.alvizo.imagesdk;

import sdk.image.writer.FileImageWriter;
import sdk.image.writer.ImageWriterBase;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.File;

public class ImageWriterNative extends ImageWriterBase implements FileImageWriter {
    // Writer types
    @Keep
    public static class Type {
        /**
         * These mirror the ImageSdkLibrary writer constants; UNKNOWN has the same value (-1) as
         * IMAGE_WRITER_UNKNOWN.
         */
        public static final int UNKNOWN = -1;
        public static final int JPEG = ImageSdkLibrary.IMAGE_WRITER_JPEG;
        public static final int PNG = ImageSdkLibrary.IMAGE_WRITER_PNG;
        public static final int WEBP = ImageSdkLibrary.IMAGE_WRITER_WEBP;
        public static final int TIFF = ImageSdkLibrary.IMAGE_WRITER_TIFF;
        public static final int PDF = ImageSdkLibrary.IMAGE_WRITER_PDF;
        public static final int PNG_EXT = ImageSdkLibrary.IMAGE_WRITER_PNG_EXT;
    }
    @SuppressWarnings("FieldCanBeLocal")
    public final @Keep long _writer;

    public ImageWriterNative(int type, @NonNull File file) {
        super(file);
        // Create native instance
        _writer = open(type, getFilePath());
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("Finalize")
    @Override
    public void finalize() throws Throwable {
        try {
            // Kept in the try so that super.finalize still runs if the native release throws.
            destroy_2(_writer);
        } finally {
            super.finalize();
        }
    }

    @Override
    public native void configure(@NonNull Bundle options);

    /**
     * Opens ImageWriter for file
     *
     * @param type helper type
     * @param path pathname of image file to write image
     */
    public final native long open(int type, String path);

    @Override
    public native File write(@NonNull MetaImage image);

    @Override
    public native void close();

    @Override
    public native File writeFile(@NonNull File path, int position, int volume);

    private native void destroy_2(long writer);
}
