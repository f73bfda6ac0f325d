/*
 * Opens ImageActivity for one grid image, passing the choice through the static selectedIndex
 * field rather than through the Intent.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.mivadex.ScanScore.ImageActivity;
import com.mivadex.ScanScore.ImagesGallery;

import java.util.Objects;

public class OpenImageListener implements View.OnClickListener {

    public final ImagesGallery gallery;
    public final int position;

    @Override
    public void onClick(View v) {
        Objects.requireNonNull(this.gallery);
        // Set before startActivity, so the static index already holds this position when the new
        // activity is launched.
        ImagesGallery.selectedIndex = position;
        gallery.startActivity(new Intent(gallery, ImageActivity.class));
    }

    public OpenImageListener(ImagesGallery gallery, int position) {
        this.gallery = gallery;
        this.position = position;
    }
}
