package app.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.mivadex.ScanScore.ImagesGallery;

import java.util.ArrayList;

/**
 * Returns the gallery result when any dialog button is pressed. The button index is ignored.
 */
public class GalleryReloadListener implements DialogInterface.OnClickListener {

    public final ImagesGallery gallery;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<Bitmap> images = ImagesGallery.imagesGallery;
        gallery.returnResult();
    }

    public GalleryReloadListener(ImagesGallery gallery) {
        this.gallery = gallery;
    }
}
