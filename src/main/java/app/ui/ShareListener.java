/*
 * On a click, starts an ActionTask that writes the gallery's bitmaps into a "shared" folder under
 * the activity's cache. The task reports to the current MainIdentity through an IdentityCallback,
 * the type that ActionTask.onPostExecute casts to.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.mivadex.ScanScore.ImagesGallery;
import com.mivadex.ScanScore.MainActivity;
import com.mivadex.ScanScore.MainIdentity;

import java.io.File;

/**
 * Share: writes the gallery's pages into the cache folder that the FileProvider serves; the
 * ShareObserver then opens the chooser.
 */
public final class ShareListener implements View.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        MainIdentity identity = MainActivity.mIdentity;
        // The gallery is copied into an array at the click, so pages added later wait for the next
        // share.
        new ActionTask(identity.sdkFactory, new File(activity.getCacheDir(), "shared"), new IdentityCallback(identity))
                .execute(ImagesGallery.imagesGallery.toArray(new Bitmap[0]));
    }

    public ShareListener(MainActivity activity) {
        this.activity = activity;
    }
}
