/*
 * A one-method contract for writing a page from a File at a position, with a File returned.
 */
package sdk.image.writer;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * A writer that can add a page from an image file, as the native writer can.
 */
public interface FileImageWriter {
    File writeFile(@NonNull File file, int position, int volume);
}
