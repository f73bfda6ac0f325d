/*
 * Drives the capture flow by chaining activities: the code screen answers under REQUEST_QR_CODE,
 * the camera under REQUEST_CAPTURE and the gallery under REQUEST_GALLERY. onActivityResult picks
 * the next step from that code. A captured or picked page goes through startCrop into the shared
 * MainIdentity, whose LiveData changes reach updateResult through ResultObserver. updateResult
 * reflects progress and crop stage in the views, shows each new error once and then captures
 * again, and sends each new processed page to the gallery screen.
 */
package com.mivadex.ScanScore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.alvizo.imagesdk.MetaImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.ui.DismissListener;
import app.ui.ProcessListener;
import app.ui.ResultObserver;
import app.ui.ShareListener;
import app.ui.ShareObserver;
import app.ui.StatusResult;

/**
 * The launcher: asks for the sheet's code, then captures pages, finds their corners, processes
 * them and hands them to the gallery.
 */
public class MainActivity extends AppCompatActivity {
    public static final int REQUEST_QR_CODE = 1;
    public static final int REQUEST_CAPTURE = 2;
    public static final int REQUEST_GALLERY = 3;

    /**
     * Static so that the listeners can reach the identity without holding a reference; onCreate
     * replaces it every time the activity is created.
     */
    public static MainIdentity mIdentity;

    public ImageView pageView;
    public ProgressBar progressBar;
    public Button processButton;
    public AppParamsFragment paramsFragment;
    public String qrCode;
    /**
     * The last error and page that updateResult handled, so each is shown once.
     */
    public StatusResult shownError;
    public MetaImage shownResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pageView = findViewById(R.id.page_view);
        progressBar = findViewById(R.id.progress);
        processButton = findViewById(R.id.btnProcess);
        processButton.setOnClickListener(ProcessListener.INSTANCE);
        findViewById(R.id.btnShare).setOnClickListener(new ShareListener(this));
        paramsFragment = (AppParamsFragment) getSupportFragmentManager().findFragmentById(R.id.params_fragment);

        // The identity exists before the observers attach. They use this activity as lifecycle
        // owner, so LiveData delivers only while the activity is started and drops them when it is
        // destroyed.
        mIdentity = new MainIdentity(new SdkFactory(getApplication()));
        ResultObserver resultObserver = new ResultObserver(this);
        mIdentity.progress.observe(this, resultObserver);
        mIdentity.result.observe(this, resultObserver);
        mIdentity.errorResult.observe(this, resultObserver);
        mIdentity.sharedItems.observe(this, new ShareObserver(this));

        // Null when no code was stored; it is handed to the code screen as it is.
        qrCode = PreferenceManager.getDefaultSharedPreferences(this).getString("QRCode", null);
        startActivityForResult(QRCodeActivity.newIntent(this, mIdentity.sdkFactory, pictureSink(), null, false, qrCode), REQUEST_QR_CODE);
    }

    public String pictureSink() {
        // Null while external storage is unavailable; the app's own cache serves then.
        File sink = getExternalCacheDir();
        return (sink != null ? sink : getCacheDir()).getAbsolutePath();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty answer ends the chain here, and no new activity starts.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CAPTURE) {
            // The camera app hands back a small picture under "data".
            startCrop(new MetaImage((Bitmap) data.getParcelableExtra("data")));
        } else if (requestCode == REQUEST_GALLERY && data.hasExtra("Uri")) {
            Uri uri = data.getParcelableExtra("Uri");
            // try-with-resources closes the stream after decoding; a Uri that cannot be opened is
            // logged and no crop starts.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                startCrop(new MetaImage(BitmapFactory.decodeStream(in), this, uri));
            } catch (IOException e) {
                Log.e("ScanScore", "Cannot read " + uri, e);
            }
        } else if (requestCode == REQUEST_QR_CODE || requestCode == REQUEST_GALLERY) {
            // A code, from the code screen or back from the gallery: capture a page.
            qrCode = data.getStringExtra("QRCode");
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
        }
    }

    /**
     * The params as the fragment shows them apply to this page.
     */
    public void startCrop(MetaImage image) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        paramsFragment.save(preferences.edit());
        mIdentity.manualCrop = preferences.getBoolean(AppParamsFragment.KEY_MANUAL_CROP, false);
        // A fresh bundle for each page keeps an earlier page's filter from carrying over.
        mIdentity.processParams = new Bundle();
        // KEY_ORIGINAL defaults to true, so only an unchecked Original adds a filter. For example,
        // Gray selected gives a bundle with params-filter set to gray, which ResultTask turns into
        // gray binarization.
        if (!preferences.getBoolean(AppParamsFragment.KEY_ORIGINAL, true)) {
            mIdentity.processParams.putString(AppParamsFragment.KEY_FILTER, preferences.getString(AppParamsFragment.KEY_FILTER, null));
        }
        mIdentity.startCrop(image);
    }

    public void updateResult() {
        MainIdentity identity = mIdentity;
        progressBar.setVisibility(Boolean.TRUE.equals(identity.progress.getValue()) ? View.VISIBLE : View.GONE);
        // Process is enabled only while the corners wait for the user; applyProcessing sets the
        // stage back to 0, which disables it again.
        processButton.setEnabled(identity.cropStage == 1);
        if (identity.cropStage == 1) {
            pageView.setImageBitmap(identity.page.getBitmap());
        }
        StatusResult error = identity.errorResult.getValue();
        // Compared by reference, because updateResult runs on every change of any of the three
        // observed values; an error object already handled is skipped.
        if (error != null && error != shownError) {
            shownError = error;
            // Status 1 maps to the memory message, 4 to the no-corners message, and every other
            // status, 3 included, to the general failure.
            int message = error.status == 1 ? R.string.error_memory
                    : error.status == 4 ? R.string.error_no_corners : R.string.error_failed;
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, DismissListener.INSTANCE)
                    .show();
            // The page that failed is dropped; the code stays and the next page is captured.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
        }
        MetaImage page = identity.result.getValue();
        // Each new page is shown, appended to the static gallery, and the gallery screen is
        // opened; its answer comes back under REQUEST_GALLERY.
        if (page != null && page != shownResult) {
            shownResult = page;
            pageView.setImageBitmap(page.getBitmap());
            ImagesGallery.imagesGallery.add(page.getBitmap());
            startActivityForResult(ImagesGallery.newIntent(this, identity.sdkFactory, pictureSink(), null, false, qrCode), REQUEST_GALLERY);
        }
    }
}
