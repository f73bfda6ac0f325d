/*
 * Base of the Java-side writers: it fixes the output file at construction and leaves
 * configuration, writing and closing to subclasses. getFilePath returns the path as it was given.
 */
package sdk.image.writer;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.alvizo.imagesdk.MetaImage;

import java.io.File;

/**
 * One opened output file. Failures are thrown unchecked (ImageSdkException), and ImageWriter
 * turns them into ImageWriterException.
 */
public abstract class ImageWriterBase {
    public final File file;

    public ImageWriterBase(@NonNull File file) {
        this.file = file;
    }

    public String getFilePath() {
        return file.getPath();
    }

    public abstract void configure(@NonNull Bundle options);

    /**
     * @return the file written
     */
    public abstract File write(@NonNull MetaImage image);

    public abstract void close();
}
