/*
 * A dialog button handler that empties the shared gallery list and redraws the grid, whichever
 * button was pressed.
 */
package app.ui;

import android.content.DialogInterface;

import com.mivadex.ScanScore.ImagesGallery;

import java.util.ArrayList;

public class ClearGalleryListener implements DialogInterface.OnClickListener {

    public final ImagesGallery gallery;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Replaces the static list with a new empty one rather than clearing it, so every later
        // reader of the static field sees the fresh list.
        ImagesGallery.imagesGallery = new ArrayList<>();
        gallery.populateGrid();
    }

    public ClearGalleryListener(ImagesGallery gallery) {
        this.gallery = gallery;
    }
}
