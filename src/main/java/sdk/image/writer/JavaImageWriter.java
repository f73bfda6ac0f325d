/*
 * The constructor maps the SDK's writer type to a Bitmap compression format and refuses any other
 * type at once. write reads the quality from the current options and compresses the image's bitmap
 * into the file.
 */
package sdk.image.writer;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvizo.imagesdk.ImageSdkException;
import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.imagesdk.ImageWriter;
import com.alvizo.imagesdk.MetaImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes JPEG, PNG or WEBP with Bitmap.compress; each write replaces the file with one picture.
 */
public class JavaImageWriter extends ImageWriterBase {
    public final Bitmap.CompressFormat format;
    public Bundle options;

    public JavaImageWriter(int type, @NonNull File file, @Nullable Bundle options) {
        super(file);
        switch (type) {
            case ImageSdkLibrary.IMAGE_WRITER_JPEG:
                format = Bitmap.CompressFormat.JPEG;
                break;
            case ImageSdkLibrary.IMAGE_WRITER_PNG:
                format = Bitmap.CompressFormat.PNG;
                break;
            case ImageSdkLibrary.IMAGE_WRITER_WEBP:
                format = Bitmap.CompressFormat.WEBP;
                break;
            default:
                throw new ImageSdkException("Invalid Java ImageWriter type %d", type);
        }
        // A null options bundle becomes an empty one, so write can read the quality without a null
        // check.
        this.options = options != null ? options : new Bundle();
    }

    @Override
    public void configure(@NonNull Bundle options) {
        // Replaces the whole bundle rather than merging keys.
        this.options = options;
    }

    @Override
    public File write(@NonNull MetaImage image) {
        Bitmap bitmap = image.getBitmap();
        if (bitmap == null) {
            throw new ImageSdkException("The image has no bitmap");
        }
        // PNG ignores the quality.
        int quality = options.getInt(ImageWriter.CONFIG_COMPRESSION, 90);
        // FileOutputStream truncates the file, and try-with-resources closes it on every path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, quality, out)) {
                // This exception is unchecked, so the IOException catch below lets it pass through
                // unchanged.
                throw new ImageSdkException("Cannot compress the image");
            }
        } catch (IOException e) {
            throw new ImageSdkException(e, "Cannot write %s", file);
        }
        return file;
    }

    @Override
    public void close() {
        // Every write closes its stream.
    }
}
