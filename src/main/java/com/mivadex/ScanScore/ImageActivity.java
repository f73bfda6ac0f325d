/*
 * Shows one bitmap from ImagesGallery's static list at full view, the one at
 * ImagesGallery.selectedIndex, and closes when the cancel button is tapped.
 */
package com.mivadex.ScanScore;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class ImageActivity extends Activity {
    public static final String PREFERENCES_NAME = "Preferences name";

    public static final String FORCE_SINGLE_SHOT = "force-single-shot";
    public Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        // Kept so the anonymous click listener below can finish this activity.
        activity = this;

        ImageView imgScore = findViewById(R.id.img_score);
        // selectedIndex must be set within imagesGallery before this starts, or get throws.
        Bitmap selectedBitmap = ImagesGallery.imagesGallery.get(ImagesGallery.selectedIndex);
        imgScore.setImageBitmap(selectedBitmap);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }
}
