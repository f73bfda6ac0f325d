/*
 * Checks the SDK's pure Java parts under Robolectric. It covers Corners copying, parcelling,
 * equality and cloning; the swap of the last two corners; metadata read from EXIF or given by the
 * caller; and refusal of an unknown writer type on open. Each test builds its own inputs, and the
 * four fixed points are distinct so that order mistakes show.
 */
package com.alvizo.imagesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** The parts of the SDK that need no native code. */
@RunWith(RobolectricTestRunner.class)
public class SdkJavaTest {
    public static final Point A = new Point(1, 2), B = new Point(3, 4), C = new Point(5, 6), D = new Point(7, 8);

    @Test
    public void cornersCopyTakeFourAndKeepTheirOrder() {
        Point[] points = {A, B, C, D};
        Corners corners = new Corners(points);
        // Changing the array after construction must not reach the corners, so the constructor
        // must not keep the caller's array.
        points[0] = new Point(9, 9);
        Parcel parcel = Parcel.obtain();
        corners.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(new Corners(A, B, C, D), Corners.CREATOR.createFromParcel(parcel));
        // Equality follows order: the same points with the first two swapped are not equal.
        assertNotEquals(new Corners(B, A, C, D), corners);
        assertThrows(IllegalArgumentException.class, () -> corners.setCorners(new Point[]{A, B, C}));

        Corners clone = corners.clone();
        // Moving a point of the clone must leave the original alone, so clone copies the points,
        // not only the array.
        clone.points[0].set(9, 9);
        assertEquals(new Corners(A, B, C, D), corners);
    }

    @Test
    public void swapCornersSwapsTheLastTwoInANewArray() {
        Point[] points = {A, B, C, D};
        assertArrayEquals(new Point[]{A, B, D, C}, ImageSdkLibrary.swapCorners(points));
        // The input array still holds C at index 2, so the swap works on a new array.
        assertSame(C, points[2]);
        assertThrows(IllegalArgumentException.class, () -> ImageSdkLibrary.swapCorners(new Point[]{A, B, C}));
        assertThrows(IllegalArgumentException.class, () -> ImageSdkLibrary.swapCorners(null));
    }

    @Test
    public void metadataComesFromExifUnlessAnOrientationIsGiven() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exif.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_FLASH, "1");
        exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "200");
        exif.saveAttributes();

        Bundle metadata = ImageSdkLibrary.readFileMetadata(file);
        assertEquals(6, metadata.getInt("ORIENTATION"));
        // The bundle must hold 2 where the tag holds 1, so FLASH is mapped rather than copied,
        // while ORIENTATION and ISO come through as written.
        assertEquals(2, metadata.getInt("FLASH"));
        assertEquals(200, metadata.getInt("ISO"));
        assertEquals(Uri.fromFile(file), metadata.getParcelable("SOURCE"));

        Bundle given = new Bundle();
        given.putInt("ORIENTATION", 3);
        try (FileInputStream in = new FileInputStream(file)) {
            ImageSdkLibrary.populateMetadata(given, in);
        }
        // The caller's ORIENTATION wins over the file's 6.
        assertEquals(3, given.getInt("ORIENTATION"));
        assertThrows(ImageSdkException.class, () -> ImageSdkLibrary.readFileMetadata(new File(file.getParent(), "none.jpg")));
    }

    @Test
    public void anUnknownWriterTypeIsRefusedOnOpen() {
        ImageWriter writer = new ImageSdkLibrary().newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_UNKNOWN);
        // Creating a writer for an unknown type succeeds; the failure surfaces only at open, as
        // the checked ImageWriterException.
        assertThrows(ImageWriterException.class, () -> writer.open("/tmp/x"));
    }
}
