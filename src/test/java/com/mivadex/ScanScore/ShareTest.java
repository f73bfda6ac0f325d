/*
 * Drives MainActivity's share button under Robolectric with a chosen number of pages in the static
 * gallery list, then checks the chooser intent it starts. Before each test, open makes AsyncTask
 * work run inline and clears FileProvider's cached roots. It also empties
 * ImagesGallery.imagesGallery and drops the activity MainActivity started during its own setup.
 * share then adds the pages, clicks, drains the main looper and returns the next started intent,
 * which is null if nothing was started.
 */
package com.mivadex.ScanScore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** MainActivity's Share as the app joins it: the pages as files, through a chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    public MainActivity activity;

    @Before
    public void open() {
        // Any AsyncTask the share starts runs on the calling thread instead of an executor, so its
        // work is done by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps its roots for the process; each test has a cache folder of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // The gallery list is static, so pages left by an earlier test would otherwise be shared
        // as well.
        ImagesGallery.imagesGallery = new ArrayList<>();
        activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).getNextStartedActivity();
    }

    public Intent share(int pages) {
        for (int i = 0; i < pages; i++) {
            ImagesGallery.imagesGallery.add(CaptureTest.sheet(30, 20));
        }
        activity.findViewById(R.id.btnShare).performClick();
        // Runs the work posted to the main thread, so the chooser has been started before
        // getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void onePageGoesAsOneJpeg() throws Exception {
        Intent chooser = share(1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The read grant is checked on the chooser, the intent that is actually started.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.mivadex.ScanScore.fileprovider", uri.getAuthority());
        // One byte read through the content resolver shows the provider maps the URI to an
        // existing, non-empty file.
        assertTrue(activity.getContentResolver().openInputStream(uri).read() >= 0);
    }

    @Test
    public void twoPagesGoTogether() {
        Intent send = share(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Distinct URIs show each page was written to its own file rather than one file being
        // reused.
        assertTrue(!uris.get(0).equals(uris.get(1)));
    }

    @Test
    public void noPageStartsNothing() {
        // With an empty gallery no activity is started at all, so share returns null.
        assertNull(share(0));
    }
}
