/*
 * Exercises the gallery's upload button end to end against UploadServer on a free loopback port.
 * Before each test it starts the server writing into a fresh temporary folder and sets
 * scanscore.upload.url to the server's address. It also installs a MainIdentity and fills the
 * static gallery with three pages. After each test it stops the server and clears the property.
 * upload opens ImagesGallery with a given code, clicks upload and waits for the dialog that
 * replaces the progress dialog. Each test then checks that dialog's message, the gallery list and,
 * on success, the saved PDF.
 */
package com.mivadex.ScanScore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import server.UploadServer;

/** The gallery's upload button, against the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    public HttpServer server;
    public File received;
    public ImagesGallery gallery;

    @Before
    public void startServerWithThreePages() throws Exception {
        received = Files.createTempDirectory("uploads").toFile();
        // Port 0 lets the server pick a free port; the URL on the next line reads the port
        // actually bound.
        server = UploadServer.start(0, received);
        System.setProperty("scanscore.upload.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/scan/v1/");
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.mIdentity = new MainIdentity(new SdkFactory(app));
        ImagesGallery.imagesGallery = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ImagesGallery.imagesGallery.add(CaptureTest.sheet(30 + i, 20));
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the property keeps this URL from reaching other test classes run in the same
        // JVM.
        System.clearProperty("scanscore.upload.url");
    }

    public AlertDialog upload(String code) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        gallery = Robolectric.buildActivity(ImagesGallery.class,
                ImagesGallery.newIntent(app, MainActivity.mIdentity.sdkFactory, app.getCacheDir().getPath(), null, false, code)).setup().get();
        // The loop after this click polls up to 1000 times, 10 ms apart (about 10 s), idling the
        // main looper until the latest dialog is no longer the progress dialog. If no reply
        // arrives, the progress dialog itself is returned and the message check fails.
        gallery.findViewById(R.id.img_upload).performClick();
        // The upload's own thread waits for the reply, then hands the dialog to the UI thread.
        for (int i = 0; i < 1000 && ShadowAlertDialog.getLatestAlertDialog() == gallery.progressDialog; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void threePagesGoAsOnePdfWithTheCode() throws Exception {
        AlertDialog dialog = upload("SHEET-5");
        // A successful upload shows the FileSuccess string and removes the uploaded pages from the
        // gallery.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.FileSuccess), shadowOf(dialog).getMessage().toString());
        assertTrue(ImagesGallery.imagesGallery.isEmpty());
        // The server stores each upload under a folder named after the code, so exactly one PDF
        // means one upload.
        File[] pdfs = new File(received, "SHEET-5").listFiles();
        assertEquals(1, pdfs.length);
        String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1);
        // Splitting on "/Type /Page " yields one more piece than there are page objects, so 4
        // pieces means 3 pages; the trailing space keeps "/Type /Pages" from counting.
        assertEquals(4, pdf.split("/Type /Page ").length);

        // Confirming the dialog finishes the gallery and returns the code to its caller under the
        // QRCode extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gallery.isFinishing());
        assertEquals("SHEET-5", shadowOf(gallery).getResultIntent().getStringExtra("QRCode"));
    }

    @Test
    public void theServersComplaintIsShownAndThePagesStay() throws Exception {
        // An empty code still reaches the server, and the server's own result text becomes the
        // dialog message unchanged.
        AlertDialog dialog = upload("");
        assertEquals("No QR code was sent", shadowOf(dialog).getMessage().toString());
        assertEquals(3, ImagesGallery.imagesGallery.size());
    }

    @Test
    public void anUnreachableServerIsShownAsAFailureAndThePagesStay() throws Exception {
        // With the server stopped the connection fails, and the app shows its own UploadFailed
        // string instead of a server message.
        server.stop(0);
        AlertDialog dialog = upload("SHEET-5");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.UploadFailed), shadowOf(dialog).getMessage().toString());
        assertEquals(3, ImagesGallery.imagesGallery.size());
    }
}
