/*
 * Feeds a made-up camera frame holding a QR code to SimpleScannerActivity and checks that the
 * decoded text comes back as the activity's result. The test registers camera 0 with orientation
 * 90 and waits for the scanner to open it. It then shows the preview by hand to learn the preview
 * size, draws the code into an NV21 buffer of that size and hands the buffer to the camera's
 * preview callback.
 */
package com.mivadex.ScanScore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.core.CameraWrapper;

@RunWith(RobolectricTestRunner.class)
public class SimpleScannerActivityTest {
    @Test
    public void aCameraFrameWithACodeIsDecodedAndReturned() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        SimpleScannerActivity activity = Robolectric.setupActivity(SimpleScannerActivity.class);
        // The camera opens on the scanner's own thread, which hands the preview to the UI thread.
        CameraWrapper camera = null;
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so the
        // preview hand-off posted from the scanner's thread can run.
        for (int i = 0; i < 500 && camera == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            camera = ReflectionHelpers.getField(activity.scannerView, "mCameraWrapper");
        }
        // What a ready surface does: show the preview, which sets the preview size and callback.
        ((CameraPreview) activity.scannerView.getChildAt(0)).showCameraPreview();
        Camera.Size size = camera.mCamera.getParameters().getPreviewSize();

        // An NV21 frame: white luminance with a QR code in the middle, inside the view finder's
        // framing rect whichever way the portrait screen turns it.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Chroma bytes at 128 are neutral. The first width*height bytes, the luminance plane,
        // become 255 (white), and the 3/2 factor leaves room for the half-size chroma data.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        BitMatrix code = new QRCodeWriter().encode("SHEET-42", BarcodeFormat.QR_CODE, 100, 100);
        // Centers the 100x100 code; for a 640x480 preview, left is 270 and top is 190.
        int left = (size.width - 100) / 2, top = (size.height - 100) / 2;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                if (code.get(x, y)) {
                    // Dark modules become luminance 0; BitMatrix.get takes x then y, and each row
                    // is size.width bytes long.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        // Delivers the frame as the camera would; the idle after it runs anything the scanner
        // posted to the main thread before the result is checked.
        shadowOf(camera.mCamera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();

        // Finishing shows the activity ended itself after setting its result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("SHEET-42", shadowOf(activity).getResultIntent().getStringExtra("QRCode"));
    }
}
