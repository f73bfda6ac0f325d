/*
 * Drives MainActivity end to end under Robolectric. Setup sends AsyncTask work into the tasks list
 * and answers the first for-result request with the code SHEET-9; each test then answers the
 * camera request with a picture and runs the queued work. Results are read from static state,
 * ImagesGallery.imagesGallery and MainActivity.mIdentity, and the gallery list is reset before
 * each test. Licensed tests put a new ImageSdkLibrary into mIdentity.sdkFactory.library so that
 * detection and cutting run; without it the picture passes through whole. sheet() is shared with
 * SdkNativeTest, whose expected corners and pixels derive from it.
 */
package com.mivadex.ScanScore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.alvizo.imagesdk.Corners;
import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.imagesdk.MetaImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Pages through MainActivity as the app joins it, with the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    public MainActivity activity;
    /** The tasks, run when the test says: the test's own thread stands in for AsyncTask's. */
    public final List<Runnable> tasks = new ArrayList<>();

    @Before
    public void openWithACode() {
        // Every AsyncTask is queued here instead of running, so a test decides when work happens
        // and can observe in-between states such as cropStage or processPending.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The gallery list is static, so it is replaced with a fresh one; otherwise pages from
        // earlier tests would add to the counts.
        ImagesGallery.imagesGallery = new ArrayList<>();
        activity = Robolectric.setupActivity(MainActivity.class);
        // Starting MainActivity asks for a code first; answering it with SHEET-9 lets the activity
        // move on to the camera request that capture() answers.
        answer(Activity.RESULT_OK, new Intent().putExtra("QRCode", "SHEET-9"));
    }

    public ShadowActivity.IntentForResult answer(int result, Intent data) {
        // Takes the next request the activity started for a result and delivers the answer to it;
        // the returned request lets callers check which screen was asked for.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, result, data);
        return asked;
    }

    public void runTasks() {
        // Loops until the list is empty because finishing one task can queue another, as a pending
        // processing request does. Idling the main looper after each task runs its result handling
        // and follow-up posts before the next task starts.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A white sheet of width x height with a black line, on a dark 100 x 80 ground. */
    public static Bitmap sheet(int width, int height) {
        // The picture is always 100 x 80; width and height size only the white rectangle, which
        // fills x 10 up to 10 + width and y 5 up to 5 + height, right and bottom excluded. For
        // example, sheet(30, 20) is white over x 10..39 and y 5..24.
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(10, 5, 10 + width, 5 + height, paint);
        paint.setColor(Color.BLACK);
        // The 2-pixel black line runs at x 12..13 from y 7 and stops 2 rows short of the sheet's
        // bottom, giving the binarization checks a dark feature inside the sheet.
        canvas.drawRect(12, 7, 14, 5 + height - 2, paint);
        return bitmap;
    }

    public void capture(Bitmap picture) {
        // The pending request must be the camera intent. The picture goes back in the 'data'
        // extra, where ACTION_IMAGE_CAPTURE returns its bitmap when no output file is given, and
        // the queued work then runs.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(Activity.RESULT_OK, new Intent().putExtra("data", picture)).intent.getAction());
        runTasks();
    }

    public void assertGalleryOpensWithTheCode() {
        // After a page joins, the activity opens the gallery for a result and forwards the code
        // received at setup.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImagesGallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals("SHEET-9", gallery.getStringExtra("QRCode"));
    }

    @Test
    public void unlicensedTheWholePictureJoinsTheGallery() {
        Bitmap picture = sheet(30, 20);
        capture(picture);
        assertEquals(1, ImagesGallery.imagesGallery.size());
        assertTrue(ImagesGallery.imagesGallery.get(0).sameAs(picture));
        assertGalleryOpensWithTheCode();
    }

    @Test
    public void aPickedPictureJoinsWithItsExifMetadata() throws Exception {
        capture(sheet(30, 20));
        File file = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            sheet(60, 40).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // A picked file comes back as a 'Uri' extra, the form ImagesGallery's plus button returns.
        // Its EXIF orientation 6 and the Uri stay on the resulting image, and the count of 2
        // includes the first capture.
        answer(Activity.RESULT_OK, new Intent().putExtra("Uri", Uri.fromFile(file)));
        runTasks();
        assertEquals(2, ImagesGallery.imagesGallery.size());
        assertEquals(6, MainActivity.mIdentity.result.getValue().getExifOrientation());
        assertEquals(Uri.fromFile(file), MainActivity.mIdentity.result.getValue().getMetadataUri());
    }

    @Test
    public void manualCropWaitsForProcess() {
        // With manual crop on, the picture stops at crop stage 1 with the process button enabled
        // and the page shown; nothing joins until Process is pressed and its task runs.
        activity.paramsFragment.manualCropCheck.setChecked(true);
        capture(sheet(30, 20));
        assertEquals(1, MainActivity.mIdentity.cropStage);
        assertTrue(activity.processButton.isEnabled());
        assertTrue(activity.pageView.getDrawable() != null);
        assertTrue(ImagesGallery.imagesGallery.isEmpty());
        activity.processButton.performClick();
        runTasks();
        assertEquals(1, ImagesGallery.imagesGallery.size());
        assertGalleryOpensWithTheCode();
    }

    @Test
    public void licensedTheSheetIsFoundCutAndFiltered() {
        MainActivity.mIdentity.sdkFactory.library = new ImageSdkLibrary();
        // With the original option off and no filter chosen, the result comes out black and white,
        // with colour hint COLOR_1BIT.
        activity.paramsFragment.originalCheck.setChecked(false);
        capture(sheet(70, 60));
        Bitmap page = ImagesGallery.imagesGallery.get(0);
        // The 70 x 60 sheet is cut out of the 100 x 80 picture, so SHEET's corners trim away the
        // dark ground.
        assertEquals(70, page.getWidth());
        assertEquals(60, page.getHeight());
        // Black and white: the sheet white, its line black.
        assertEquals(Color.WHITE, page.getPixel(30, 30));
        // The line at source x 13 sits at page x 3 once the 10-pixel margin is gone.
        assertEquals(Color.BLACK, page.getPixel(3, 30));
        assertEquals(MetaImage.COLOR_1BIT, MainActivity.mIdentity.result.getValue().getColorHint());
    }

    @Test
    public void licensedASmallSheetWaitsForProcess() {
        MainActivity.mIdentity.sdkFactory.library = new ImageSdkLibrary();
        // Detection finds the 30 x 20 sheet, corners (10, 5) to (39, 24), but the page is not cut
        // automatically; it waits at crop stage 1 with those corners loaded into cropModel.
        capture(sheet(30, 20));
        assertEquals(1, MainActivity.mIdentity.cropStage);
        assertEquals(new Corners(new Point(10, 5), new Point(39, 5), new Point(39, 24), new Point(10, 24)),
                MainActivity.mIdentity.cropModel);
    }

    @Test
    public void licensedAPictureWithNoSheetIsStatus4() {
        MainActivity.mIdentity.sdkFactory.library = new ImageSdkLibrary();
        // A uniform transparent picture holds no sheet, which the activity reports as status 4
        // with the no-corners message.
        capture(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertEquals(4, MainActivity.mIdentity.errorResult.getValue().status);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_no_corners), shadowOf(dialog).getMessage().toString());
        // After the dialog is confirmed, the next capture goes through normally, so a failed page
        // does not block the flow.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(ImagesGallery.imagesGallery.isEmpty());
        capture(sheet(70, 60));
        assertEquals(1, ImagesGallery.imagesGallery.size());
        assertGalleryOpensWithTheCode();
    }

    @Test
    public void processingAskedForWhileBusyIsAppliedWhenTheTaskEnds() {
        MainIdentity identity = MainActivity.mIdentity;
        identity.sdkFactory.library = new ImageSdkLibrary();
        // The page and corners are set directly, and startProcessing is called twice without
        // running tasks: the second call, for the gray filter, finds the first still queued, so it
        // only marks processPending instead of queuing a task.
        identity.page = new MetaImage(sheet(70, 60));
        identity.cropModel.setCorners(new Corners(new Point(10, 5), new Point(79, 5), new Point(79, 64), new Point(10, 64)));
        identity.startProcessing(new Bundle());
        Bundle gray = new Bundle();
        gray.putString(AppParamsFragment.KEY_FILTER, AppParamsFragment.FILTER_GRAY);
        identity.startProcessing(gray);
        assertTrue(identity.processPending);
        assertEquals(1, tasks.size());
        // runTasks runs the first task, whose end starts the pending gray request; the loop picks
        // up that new task, so the final result is COLOR_MONO and the flag is cleared.
        runTasks();
        assertFalse(identity.processPending);
        assertEquals(MetaImage.COLOR_MONO, identity.result.getValue().getColorHint());
    }
}
