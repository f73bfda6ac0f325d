package app.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.mivadex.ScanScore.ImagesGallery;

import java.util.ArrayList;

/**
 * After the upload dialog, returns the gallery result. The button index is ignored.
 */
public class OkListener implements DialogInterface.OnClickListener {

    public final ImagesGallery gallery;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<Bitmap> images = ImagesGallery.imagesGallery;
        gallery.returnResult();
    }

    public OkListener(ImagesGallery gallery) {
        this.gallery = gallery;
    }
}
