/*
 * Shows the static bitmap list as a grid of tiles, three to a row, and ends with a result for the
 * caller. Each tile gets open and delete listeners that carry its list index. Camera and back
 * return the scanned QR code, upload shows a progress dialog and starts an UploadThread, trash
 * asks before clearing, and plus opens a document picker once the storage permission is handled.
 * The picked file's Uri comes back through onActivityResult and is returned as the result. The QR
 * code comes in as an intent extra and goes back out under the same key.
 */
package com.mivadex.ScanScore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivadex.ScanScore.util.ParcelableHolder;
import com.mivadex.ScanScore.util.RuntimePermissions;

import app.ui.ClearGalleryListener;
import app.ui.GalleryReloadListener;
import app.ui.OpenImageListener;
import app.ui.RemoveImageListener;
import app.ui.UploadThread;

import java.util.ArrayList;

public class ImagesGallery extends Activity {

    public static final String PREFERENCES_NAME = "Preferences name";

    public static final String FORCE_SINGLE_SHOT = "force-single-shot";
    public Activity activity;
    /**
     * Ties the picker launched in selectPictures to the check in onActivityResult, whose parameter
     * of the same name shadows this field.
     */
    public int requestCode = 1;
    public LinearLayout imageContainer;
    public String qrCode;
    public ProgressDialog progressDialog;
    /**
     * Static and shared with ImageActivity, which shows the bitmap at selectedIndex, so both
     * survive across activities.
     */
    public static ArrayList<Bitmap> imagesGallery = new ArrayList<>();
    public static int selectedIndex = 0;
    /**
     * Rebuilds the grid from scratch. A row is a horizontal layout with three columns of equal
     * weight, and image i goes into column col of the current row. After the third image lin is
     * cleared, so the next image opens a new row. For example, 7 images give rows of 3, 3 and 1.
     * An empty list leaves the container empty.
     */
    public final void populateGrid() {
        // Clearing first keeps repeated calls from stacking duplicate tiles.
        imageContainer.removeAllViews();
        LinearLayout lin = null;
        int col = 0;
        for (int i = 0; i < imagesGallery.size(); i++) {
            if (lin == null) {
                lin = new LinearLayout(this);
                lin.setOrientation(LinearLayout.HORIZONTAL);
                lin.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // make the row of three columns
                for (int j = 0; j < 3; j++) {
                    LinearLayout lCol = new LinearLayout(this);
                    lCol.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    colLp.weight = 0.33f;
                    lCol.setLayoutParams(colLp);
                    lin.addView(lCol);
                }
                imageContainer.addView(lin);
                col = 0;
            }

            LinearLayout colView = (LinearLayout) lin.getChildAt(col);
            Bitmap bmp = imagesGallery.get(i);

            ImageView imageView = new ImageView(this);
            // RelativeLayout params because the image's parent is the tile built below. Each tile
            // is 200 by 400 pixels.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(200, 400);
            params.setMargins(10, 10, 10, 10);
            imageView.setLayoutParams(params);
            imageView.setImageBitmap(bmp);

            ImageView  imgDelete = new ImageView(this);
            imgDelete.setImageResource(R.drawable.close_img);
            RelativeLayout.LayoutParams imgDeleteparams = new RelativeLayout.LayoutParams(100, 100);
            // Pins the delete button to the tile's right edge.
            imgDeleteparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
            imgDelete.setLayoutParams(imgDeleteparams);
            // Index i is captured now, so it matches imagesGallery only as the list stood when
            // this grid was built.
            imgDelete.setOnClickListener(new RemoveImageListener(this,i));
            imageView.setOnClickListener(new OpenImageListener(this,i));
            // The tile stacks the image and its delete button, so the button sits over the image's
            // corner.
            RelativeLayout imageTile = new RelativeLayout(this);
            imageTile.setLayoutParams( new RelativeLayout.LayoutParams(200, 400));
            imageTile.addView(imageView);
            imageTile.addView(imgDelete);
            colView.addView(imageTile);



            col++;
            if (col == 3) {
                // we're done with this row
                lin = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        activity = this;
        Intent intent = getIntent();
        // getStringExtra gives null when the caller set no QR code, and that null is passed on in
        // the result.
        qrCode = intent.getStringExtra("QRCode");
         imageContainer = findViewById(R.id.lyImages);

        imageContainer.setBackgroundColor(getResources().getColor(R.color.black));

        ImageView imCamera = findViewById(R.id.imgCamera);
        imCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnResult();
            }
        });
        ImageView imUpload = findViewById(R.id.img_upload);
        imUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // progressDialog is created at the end of onCreate, and clicks arrive only after
                // onCreate returns, so it exists here.
                progressDialog.show();
                new UploadThread(ImagesGallery.this).start();
            }
        });

        ImageView imgTrash = findViewById(R.id.img_trash);
        imgTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes hands off to ClearGalleryListener and No to GalleryReloadListener.
                // Cancelling the dialog runs neither.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ImagesGallery.this);
                alertBuilder.setMessage(R.string.SureDelete);
                alertBuilder.setCancelable(true);

                alertBuilder.setPositiveButton(
                        R.string.Yes,
                        new ClearGalleryListener(ImagesGallery.this));

                alertBuilder.setNegativeButton(
                        R.string.No,
                        new GalleryReloadListener(ImagesGallery.this));

                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
        });
        ImageView imgPlus = findViewById(R.id.img_plus);
        imgPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one picture is requested here, which matches onActivityResult reading a
                // single Uri from data.getData().
                final boolean isMultiplePictures = false;
                selectPictures(R.string.select_picture_title, isMultiplePictures);
            }
        });
        populateGrid();
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage(this.getString(R.string.Uploading));
    }

    /**
     * qrCode is stored under "QRCode", the key onCreate reads into qrCode. preferencesName
     * may be null.
     */
    public static Intent newIntent(@NonNull Context context, @NonNull SdkFactory sdkFactory,
                                   @NonNull String pictureSink, @Nullable String preferencesName,
                                   boolean forceSingleShot, String qrCode) {

        // Of these extras, onCreate in this class reads only "QRCode". The constants
        // PREFERENCES_NAME and FORCE_SINGLE_SHOT serve as the keys for their two values.
        Intent intent = new Intent(context, ImagesGallery.class);
        intent.putExtra("sdk-factory", new ParcelableHolder(sdkFactory));
        intent.putExtra("picture-sink", pictureSink);
        intent.putExtra(PREFERENCES_NAME, preferencesName);
        intent.putExtra(FORCE_SINGLE_SHOT, forceSingleShot);
        intent.putExtra("QRCode", qrCode);
        return intent;
    }

    /**
     * Used by both the camera button and the back button. It always reports RESULT_OK with the QR
     * code under "QRCode" and then closes.
     */
    public final void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("QRCode", qrCode);
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or another request code falls through, and the gallery stays open.
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            if (data == null) {
                return;
            }

            Uri fileUri = data.getData();
            Intent returnIntent = new Intent();
            // This result carries the picked Uri under "Uri" and, unlike returnResult, no "QRCode"
            // extra.
            returnIntent.putExtra("Uri", fileUri);
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // Overriding back makes it report RESULT_OK with the QR code instead of the default
        // cancelled result.
        returnResult();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The answer goes to the callback that selectPictures handed RuntimePermissions.
        RuntimePermissions.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * Resolves the title resource, then delegates to the String overload.
     */
    public void selectPictures(int titleResID, boolean multiple) {
        selectPictures(getString(titleResID), multiple);
    }
    public String uploadResponse;
    public void selectPictures(final String title, final boolean multiple) {

        // The picker opens only inside the callback and only if the permission is granted. A
        // refusal leaves the screen unchanged.
        RuntimePermissions.instance().runWithPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.permission_query_read_storage,
                new RuntimePermissions.Callback() {
                    @Override
                    public void permissionRun(String requestedPermission, boolean permissionGranted) {
                        if (permissionGranted) {
                            Intent selectImageIntent = new Intent();
                            selectImageIntent.setType("image/*");
                            selectImageIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                            if (multiple) {
                                selectImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }
                            // Launched with the requestCode field, which is 1, the same value
                            // onActivityResult checks before taking the Uri.
                            startActivityForResult(Intent.createChooser(selectImageIntent, title), requestCode);
                        }
                    }
                });
    }
}
