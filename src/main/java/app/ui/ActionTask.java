/*
 * Turns the gallery's bitmaps into numbered JPEG files in a given folder on a background thread.
 * Back on the UI thread, it posts either the list of written files or the failure status to the
 * MainIdentity reached through its callback. doInBackground builds one fresh writer per page and
 * collects a SharedItem from each write. onPostExecute uses hasError to choose between the
 * errorResult and sharedItems signals.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.imagesdk.ImageWriter;
import com.alvizo.imagesdk.MetaImage;
import com.mivadex.ScanScore.MainIdentity;
import com.mivadex.ScanScore.SdkFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the pages to share as JPEG files, one a page, off the UI thread, and publishes them on
 * the identity's share signal. Status codes are those of CropTask.
 */
public class ActionTask extends AsyncTask<Bitmap, Void, ActionTask.ActionResult> {
    public interface ActionCallback {}
    public static class ActionResult extends StatusResult {
        public final List<SharedItem> items = new ArrayList<>();

        public ActionResult(int status) {
            super(status);
        }
    }

    @NonNull public final SdkFactory factory;
    /**
     * Must lie under the FileProvider's paths, or the share cannot hand the files on.
     */
    @NonNull public final File folder;
    @NonNull public final ActionCallback callback;

    public ActionTask(@NonNull SdkFactory factory, @NonNull File folder, @NonNull ActionCallback callback) {
        this.factory = factory;
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    public ActionResult doInBackground(Bitmap... pages) {
        // Status 0 means success, and items fill in as pages are written. Any failure below
        // returns a new, empty result instead, so a partial list never reaches the share.
        ActionResult result = new ActionResult(0);
        try {
            // Creates the folder and any missing parents; when the folder already exists, nothing
            // changes.
            folder.mkdirs();
            for (int i = 0; i < pages.length; i++) {
                // Names follow each page's position counted from one: three pages give page1.jpg,
                // page2.jpg and page3.jpg, and every share reuses the same names.
                String path = new File(folder, "page" + (i + 1) + ".jpg").getPath();
                // try-with-resources closes each writer before the next page starts, even when the
                // write throws.
                try (ImageWriter writer = factory.createImageWriter(ImageSdkLibrary.IMAGE_WRITER_JPEG)) {
                    writer.open(path);
                    result.items.add(new SharedItem(writer.write(new MetaImage(pages[i])), "image/jpeg"));
                }
            }
            return result;
        } catch (OutOfMemoryError noMemory) {
            noMemory.printStackTrace();
            return new ActionResult(1);
        } catch (Exception | Error other) {
            other.printStackTrace();
            return new ActionResult(3);
        }
    }

    @Override
    public void onPostExecute(ActionResult result) {
        // Any callback other than IdentityCallback throws ClassCastException.
        MainIdentity identity = ((IdentityCallback) callback).identity;
        if (result.hasError()) {
            identity.errorResult.setValue(result);
        } else {
            identity.sharedItems.setValue(result.items);
        }
    }
}
