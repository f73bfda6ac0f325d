/*
 * A dialog button handler that calls the gallery's returnResult, whichever button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

import com.mivadex.ScanScore.ImagesGallery;

public class GalleryReloadListener implements DialogInterface.OnClickListener {

    public final ImagesGallery gallery;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        gallery.returnResult();
    }

    public GalleryReloadListener(ImagesGallery gallery) {
        this.gallery = gallery;
    }
}
