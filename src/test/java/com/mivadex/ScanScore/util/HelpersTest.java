/*
 * Checks small helpers one by one: StringHelper's arithmetic and string building, DrawSector's
 * arc, LiveSignal's once-only delivery, ParcelableHolder's parceling and ProgressRequestBody's
 * progress reports. Each test builds its input, calls the helper and compares exact values, pixels
 * or identities.
 */
package com.mivadex.ScanScore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Parcel;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.mivadex.ScanScore.DrawSector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.text.StringHelper;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void stringHelper() {
        assertEquals(11f, StringHelper.scaleAndOffset(15, 10, 2, 1), 0f);
        // The sum wraps around, then rotates left: 0x80000000 by one is 1.
        assertEquals(1, StringHelper.hashInRange(0x40000000, 0x40000000, 0, 1));
        assertEquals(0x30, StringHelper.hashInRange(1, 0, 2, 4));
        StringBuilder builder = new StringBuilder("page ");
        // appendIntAndString returns the built text and also leaves it in the builder it was
        // given, as the next check confirms.
        assertEquals("page 3 of", StringHelper.appendIntAndString(builder, 3, " of"));
        assertEquals("page 3 of", builder.toString());
        String label = StringHelper.appendExceptionLabel(new RecyclerView(RuntimeEnvironment.getApplication()), new StringBuilder("x"));
        // The expected label is the builder's text, a space, then the view's description with its
        // adapter, layout and context; the label doubles as the failure message so a mismatch
        // prints it.
        assertTrue(label, label.startsWith("x androidx.recyclerview.widget.RecyclerView{") && label.contains(", adapter:null, layout:null, context:"));
    }

    @Test
    public void drawSectorTakesItsSweepAsTheEndAngle() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // From 300 to 30 degrees: the 90 degrees around the right-hand side.
        new DrawSector(new PointF(50, 50), 40, 300, 30, paint).draw(new Canvas(bitmap));
        // (80, 48) is 30 px right of and 2 px above the center, at about 356 degrees and well
        // inside radius 40, so it falls in the sweep from 300 to 390 degrees.
        assertEquals(Color.RED, bitmap.getPixel(80, 48));
        // (20, 50) lies straight left at 180 degrees and (50, 80) straight down at 90 degrees,
        // both outside the sweep, so they stay transparent (0).
        assertEquals(0, bitmap.getPixel(20, 50));
        assertEquals(0, bitmap.getPixel(50, 80));
    }

    @Test
    public void liveSignalDeliversEachValueOnceAndNoEarlierOne() {
        // A value set before anyone observes must not reach an observer that joins later.
        LiveSignal<String> signal = new LiveSignal<>();
        signal.setValue("before");
        LifecycleRegistry[] lifecycle = new LifecycleRegistry[1];
        // The owner lambda reads the array slot, which lets the registry refer to itself before
        // the assignment has finished.
        lifecycle[0] = new LifecycleRegistry(() -> lifecycle[0]);
        // Moving straight to RESUMED makes the observer active as soon as it is attached.
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        List<String> seen = new ArrayList<>();
        Observer<String> observer = seen::add;
        signal.observe(() -> lifecycle[0], observer);
        signal.setValue("now");
        // Becoming active again redelivers nothing.
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        lifecycle[0].handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        assertEquals(List.of("now"), seen);
        signal.removeObserver(observer);
        signal.setValue("after");
        assertEquals(List.of("now"), seen);
        // The observers collection is checked directly to show removeObserver also drops the
        // internal entry.
        assertTrue(signal.observers.isEmpty());
    }

    @Test
    public void parcelableHolderComesBackInTheSameProcess() {
        Object value = new Object();
        ParcelableHolder holder = new ParcelableHolder(value);
        Parcel parcel = Parcel.obtain();
        holder.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before reading, or createFromParcel would start past the
        // written data.
        parcel.setDataPosition(0);
        // assertSame demands the very instance that was written, not an equal copy.
        assertSame(value, ParcelableHolder.CREATOR.createFromParcel(parcel).get());
        parcel.recycle();
    }

    @Test
    public void progressRequestBodyReportsPercentages() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // With 20000 bytes, more than one report is expected: the first below 100 and the last
        // exactly 100.
        RequestBody body = RequestBody.create(MediaType.parse("application/pdf"), new byte[20000]);
        // An in-memory Buffer takes the bytes, and the callback records each percentage in the
        // order it is reported.
        new ProgressRequestBody(body, progress::add).writeTo(new Buffer());
        assertTrue(progress.toString(), progress.size() > 1 && progress.get(0) < 100);
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }
}
