/*
 * A dialog button handler that calls the gallery's returnResult for any button; UploadThread
 * attaches it to its result message.
 */
package app.ui;

import android.content.DialogInterface;

import com.mivadex.ScanScore.ImagesGallery;

public class OkListener implements DialogInterface.OnClickListener {

    public final ImagesGallery gallery;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        gallery.returnResult();
    }

    public OkListener(ImagesGallery gallery) {
        this.gallery = gallery;
    }
}
