/*
 * A one-method contract for adding a page from a file given by path, with the result returned as a
 * String.
 */
package com.alvizo.imagesdk;

import androidx.annotation.NonNull;

/**
 * Writes a whole image file as one page of the opened file.
 */
public interface ImageFileWriter {
    String writeFile(@NonNull String path, int position, int volume) throws ImageWriterException;
}
