/*
 * Opens ImagesGallery on seven blank pages of widths 10 to 16, placed in the static list before
 * the activity is built from newIntent with the code SHEET-3. Pages sit in a grid of rows of
 * three, reached through tile(), and each test clicks a view and checks the list, the grid or the
 * result the gallery finishes with. Every way back to capture (the camera button, back, and trash)
 * finishes with RESULT_OK and the code. The plus button instead goes through the storage
 * permission and a document picker, and returns the picked Uri.
 */
package com.mivadex.ScanScore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImagesGalleryTest {
    public ImagesGallery gallery;

    @Before
    public void openGalleryOfSevenPages() {
        // The list is static and the gallery builds its grid from it, so it is filled before the
        // activity is built.
        ImagesGallery.imagesGallery = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            ImagesGallery.imagesGallery.add(Bitmap.createBitmap(10 + i, 10, Bitmap.Config.ARGB_8888));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = ImagesGallery.newIntent(app, new SdkFactory(app), app.getCacheDir().getPath(), null, false, "SHEET-3");
        gallery = Robolectric.buildActivity(ImagesGallery.class, intent).setup().get();
    }

    /** The tile of a page: its RelativeLayout, holding the page and its delete button. */
    public ViewGroup tile(int index) {
        // Rows hold three slots each, so index / 3 picks the row and index % 3 picks the slot;
        // tile(4) is row 1, slot 1, and the slot's first child is the tile.
        ViewGroup row = (ViewGroup) gallery.imageContainer.getChildAt(index / 3);
        return (ViewGroup) ((ViewGroup) row.getChildAt(index % 3)).getChildAt(0);
    }

    public void assertReturnsTheCode() {
        // Finishing with RESULT_OK and the code extra is how the gallery hands control back to
        // MainActivity.
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals("SHEET-3", shadowOf(gallery).getResultIntent().getStringExtra("QRCode"));
    }

    @Test
    public void sevenPagesMakeThreeRowsAndATileOpensItsPage() {
        // Seven pages need ceil(7 / 3) = 3 rows; the last row holds page 6 in slot 0 and leaves
        // slot 1 empty.
        assertEquals(3, gallery.imageContainer.getChildCount());
        assertEquals(0, ((ViewGroup) ((ViewGroup) gallery.imageContainer.getChildAt(2)).getChildAt(1)).getChildCount());
        // Child 0 of a tile is the page view; clicking it opens ImageActivity, which shows the
        // very bitmap from the list at that index.
        tile(4).getChildAt(0).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), open.getComponent().getClassName());

        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        ImageView view = image.findViewById(R.id.img_score);
        assertSame(ImagesGallery.imagesGallery.get(4), ((BitmapDrawable) view.getDrawable()).getBitmap());
        image.findViewById(R.id.btnCancel).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void removeTakesThatPageAndRedrawsTheGrid() {
        Bitmap third = ImagesGallery.imagesGallery.get(3);
        // Child 1 of tile 2 is its delete button: page 2 leaves the list, the page that was at
        // index 3 shifts to 2, and six pages fit in two rows.
        tile(2).getChildAt(1).performClick();
        assertEquals(6, ImagesGallery.imagesGallery.size());
        assertSame(third, ImagesGallery.imagesGallery.get(2));
        assertEquals(2, gallery.imageContainer.getChildCount());
    }

    @Test
    public void trashClearsAfterYesAndKeepsThePagesAfterNo() {
        gallery.findViewById(R.id.img_trash).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // No keeps all seven pages, yet the gallery still finishes with the code.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, ImagesGallery.imagesGallery.size());
        assertReturnsTheCode();

        gallery.findViewById(R.id.img_trash).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ImagesGallery.imagesGallery.size());
        assertEquals(0, gallery.imageContainer.getChildCount());
    }

    @Test
    public void cameraButtonAndBackReturnTheCode() {
        gallery.findViewById(R.id.imgCamera).performClick();
        assertReturnsTheCode();
        // The finishing flag is reset so that the back-press check cannot pass on the camera
        // button's earlier finish.
        shadowOf(gallery).resetIsFinishing();
        gallery.onBackPressed();
        assertReturnsTheCode();
    }

    @Test
    public void plusOpensThePickerOnceGrantedAndReturnsThePickedUri() {
        // With the permission granted up front, the plus button goes straight to a chooser that
        // wraps an ACTION_OPEN_DOCUMENT request for images.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.findViewById(R.id.img_plus).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Uri picked = Uri.parse("content://media/external/images/media/5");
        // The picked Uri comes back as the 'Uri' extra of the gallery's own result, which
        // CaptureTest feeds to MainActivity.
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(gallery.isFinishing());
        assertEquals(picked, shadowOf(gallery).getResultIntent().getParcelableExtra("Uri"));
    }

    @Test
    public void plusOpensNothingWhenThePermissionIsDenied() {
        gallery.findViewById(R.id.img_plus).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with the platform's
        // REQUEST_PERMISSIONS action, so it is consumed here before the check that a denial starts
        // nothing else.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(gallery).getNextStartedActivity().getAction());
        gallery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }
}
