package com.alvizo.imagesdk;

import sdk.image.writer.FileImageWriter;
import sdk.image.writer.JavaImageWriter;
import sdk.image.writer.ImageWriterBase;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Writes images to files
 */
public class ImageWriter implements Closeable, ImageFileWriter {
    /**
     * Selects how CONFIG_PAGE_WIDTH and CONFIG_PAGE_HEIGHT are interpreted.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false, value = {Millimeters, Inches})
    public @interface Units {
    }

    // Page metrics helpers
    public static final float Extensible = -1.0f; // to set page height to extensible
    public static final int Millimeters = 0; // Help constant to set page metrics units
    public static final int Inches = 1; // Help constant to set page metrics units

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false, value = {PAPER_A4, PAPER_A5, PAPER_A6, PAPER_HALF_LETTER, PAPER_LETTER, PAPER_LEGAL, PAPER_JUNIOR_LEGAL, PAPER_LEGER, PAPER_BUSINESS_CARD, PAPER_BUSINESS_CARD2, PAPER_RECEIPT_MOBILE, PAPER_RECEIPT_STATION, PAPER_RECEIPT_KITCHEN})
    public @interface Paper {
    }

    /**
     * Paper codes start at 1, so 0 is not one of the allowed values.
     */
    public static final int PAPER_A4 = 1;
    public static final int PAPER_A5 = 2;
    public static final int PAPER_A6 = 3;
    public static final int PAPER_HALF_LETTER = 4;
    public static final int PAPER_LETTER = 5;
    public static final int PAPER_LEGAL = 6;
    public static final int PAPER_JUNIOR_LEGAL = 7;
    public static final int PAPER_LEGER = 8;
    public static final int PAPER_BUSINESS_CARD = 9;
    public static final int PAPER_BUSINESS_CARD2 = 10;
    public static final int PAPER_RECEIPT_MOBILE = 11;
    public static final int PAPER_RECEIPT_STATION = 12;
    public static final int PAPER_RECEIPT_KITCHEN = 13;

    /**
     * Key for setting image compression.
     */
    public static final String CONFIG_COMPRESSION = "config-compression";
    /**
     * Key for width of output pages.
     */
    public static final String CONFIG_PAGE_WIDTH = "page-width";
    /**
     * Key for height of output pages. May be set to {@link #Extensible}.
     */
    public static final String CONFIG_PAGE_HEIGHT = "page-height";
    /**
     * Key for {@link Units} used for {@link #CONFIG_PAGE_WIDTH} and {@link #CONFIG_PAGE_HEIGHT}.
     */
    public static final String CONFIG_PAGE_UNITS = "page-units";
    /**
     * Key for {@link Paper} sizes.
     */
    public static final String CONFIG_PAGE_PAPER = "page-paper";

    public final int type;
    /**
     * Null until open() succeeds. Calling configure, write or close before that hits a null
     * writer, which is reported as ImageWriterException.
     */
    public ImageWriterBase writer;

    @Deprecated
    public void destroy() {
    }

    /**
     * Constructs ImageWriter
     *
     * @param type special ImageWriter constant
     */
    public ImageWriter(@ImageSdkLibrary.ImageWriterType int type) {
        // Only stores the type; no file or writer exists until open().
        this.type = type;
    }

    /**
     * Sets configuration options
     *
     * @param options configuration options
     * @throws ImageWriterException when configuration fails
     */
    @SuppressLint("UnknownNullness")
    public void configure(@NonNull Bundle options) throws ImageWriterException {
        try {
            // Must follow open(), since the options go to the writer that open() creates.
            writer.configure(options);
        } catch (ImageSdkException | NullPointerException e) {
            throw new ImageWriterException(e.getMessage(), e);
        }
    }

    /**
     * Opens specified potentially not existing file for sequential image write. File will be created if necessary.
     *
     * @param path pathname string
     * @throws ImageWriterException when specified file cannot be opened for writing or created
     */
    @SuppressLint("UnknownNullness")
    public void open(@NonNull String path) throws ImageWriterException {
        try {
            // Picks the backend by type and replaces writer on each call. JPEG, PNG and WEBP use
            // JavaImageWriter; TIFF, PDF and PNG_EXT use the native writer; any other type,
            // including IMAGE_WRITER_UNKNOWN, fails.
            switch (type) {
                case ImageSdkLibrary.IMAGE_WRITER_PNG:
                case ImageSdkLibrary.IMAGE_WRITER_JPEG:
                case ImageSdkLibrary.IMAGE_WRITER_WEBP:
                    // Use Java image writer
                    writer = new JavaImageWriter(type, new File(path), null);
                    break;
                case ImageSdkLibrary.IMAGE_WRITER_TIFF:
                case ImageSdkLibrary.IMAGE_WRITER_PDF:
                case ImageSdkLibrary.IMAGE_WRITER_PNG_EXT:
                    // Use native image writer instance
                    writer = new ImageWriterNative(type, new File(path));
                    break;
                default:
                    throw new ImageSdkException("Invalid ImageWriter type %d", type);
            }
        } catch (ImageSdkException e) {
            throw new ImageWriterException(e.getMessage(), e);
        }
    }

    /**
     * Writes single image to the currently opened file
     *
     * @param image an instance of {@link MetaImage} container to be written
     * @return path of the written file
     * @throws ImageWriterException when it's impossible to write into file
     */
    @SuppressLint("UnknownNullness")
    public String write(@NonNull MetaImage image) throws ImageWriterException {
        try {
            return writer.write(image).getPath();
        } catch (ImageSdkException | NullPointerException e) {
            throw new ImageWriterException(e.getMessage(), e);
        }
    }

    /**
     * Closes currently opened file
     */
    @Override
    public void close() throws ImageWriterException {
        try {
            writer.close();
        } catch (ImageSdkException | NullPointerException e) {
            throw new ImageWriterException(e.getMessage(), e);
        }
    }

    /**
     * Write image file to the currently opened file
     *
     * @param path pathname of image file
     * @param position of image to write
     * @param volume of images in file
     * @return path of the written file
     * @throws ImageWriterException when it's impossible to write into file
     */
    @Override
    public String writeFile(@NonNull String path, int position, int volume) throws ImageWriterException {
        try {
            // Only writers implementing FileImageWriter can write whole files, as
            // ImageWriterNative does. Others raise ClassCastException, which is reported as
            // ImageWriterException.
            return ((FileImageWriter)writer).writeFile(new File(path), position, volume).getPath();
        } catch (ImageSdkException | NullPointerException | ClassCastException e) {
            throw new ImageWriterException(e.getMessage(), e);
        }
    }

}
