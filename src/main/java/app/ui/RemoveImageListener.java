/*
 * Deletes one image from the shared static gallery list and redraws the grid.
 */
package app.ui;

import android.view.View;

import com.mivadex.ScanScore.ImagesGallery;

public class RemoveImageListener implements View.OnClickListener {

    public final ImagesGallery gallery;
    public final int position;

    @Override
    public void onClick(View v) {
        // The position was fixed at construction, so it must still be a valid index when clicked;
        // an index out of range makes the removal throw.
        ImagesGallery.imagesGallery.remove(position);
        gallery.populateGrid();
    }

    public RemoveImageListener(ImagesGallery gallery, int position) {
        this.gallery = gallery;
        this.position = position;
    }
}
