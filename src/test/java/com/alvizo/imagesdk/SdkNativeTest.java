/*
 * Exercises the image SDK's public API under Robolectric: MetaImage and its EXIF reading,
 * ImageProcessing's detect, correct and filter calls, corner validation and clamping, corner
 * averaging and auto-shot detection, the five writer types, the deprecated DocImageProc/Metaimage
 * wrapper, and licence refusal. Pictures come from CaptureTest.sheet, so every expected corner and
 * pixel follows from the rectangle it paints on its 100 x 80 ground. SHEET holds the corners of a
 * 70 x 60 sheet and is reused by the processing, cutout, auto-shot and wrapper tests. Files go to
 * the application cache directory through file(), where the EXIF and writer tests write and then
 * read back.
 */
package com.alvizo.imagesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;

import androidx.exifinterface.media.ExifInterface;

import com.alvizo.docimageproc.DocImageProc;
import com.alvizo.docimageproc.Metaimage;
import com.alvizo.docimageproc.PxDocCorners;
import com.mivadex.ScanScore.CaptureTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** The SDK's API over the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkNativeTest {
    /**
     * Corners of sheet(70, 60): drawRect fills x from 10 up to but not including 80 and y from 5
     * up to 65, so the last painted pixel is (79, 64). The order is upper-left, upper-right,
     * bottom-right, bottom-left, which the crossed case below relies on.
     */
    public static final Corners SHEET = new Corners(new Point(10, 5), new Point(79, 5), new Point(79, 64), new Point(10, 64));

    /**
     * Resolves a name inside the cache directory of the Robolectric test application, so names can
     * be reused across tests.
     */
    public static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    @Test
    public void metaImageKeepsPixelsAndMetadata() throws Exception {
        Bitmap bitmap = CaptureTest.sheet(30, 20);
        MetaImage image = new MetaImage(bitmap);
        assertTrue(image.getBitmap().sameAs(bitmap));
        // The copy is made before recycling, so the assertions below show it still displays the
        // same pixels after the source image's bitmap is recycled and cleared.
        MetaImage copy = new MetaImage(image);
        image.recycleBitmap();
        assertFalse(image.hasBitmap());
        assertNull(image.getBitmap());
        assertTrue(copy.displayBitmap().sameAs(bitmap));

        File jpeg = file("meta.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The EXIF tags are written into the saved JPEG so the two-argument constructor, given
        // that path, must read them back: orientation 8 as ExifRotate270, flash 16 as FM_NotFired
        // and sensitivity 400 as the ISO.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
        exif.setAttribute(ExifInterface.TAG_FLASH, "16");
        exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "400");
        exif.saveAttributes();
        MetaImage fromFile = new MetaImage(bitmap, jpeg.getPath());
        assertEquals(MetaImage.ExifRotate270, fromFile.getExifOrientation());
        assertEquals(MetaImage.FlashMode.FM_NotFired, fromFile.getFlashMode());
        assertEquals(400, fromFile.getIso());
        assertEquals(Uri.fromFile(jpeg), fromFile.getMetadataUri());
        // The deprecated Metaimage wrapper maps the same EXIF rotation to its own enum value
        // IO_Left.
        assertEquals(Metaimage.ImageOrientation.IO_Left, new Metaimage(fromFile).getOrientation());
    }

    @Test
    public void processingDetectsCorrectsAndFilters() {
        ImageProcessing processing = new ImageSdkLibrary().newProcessingInstance();
        MetaImage image = new MetaImage(CaptureTest.sheet(70, 60));
        Bundle params = new Bundle();
        // With the geometry check requested, detection writes its outcome back into the same
        // Bundle, so the flags below are read from params after the call.
        params.putBoolean(ImageSdkLibrary.SDK_CHECK_DOCUMENT_GEOMETRY, true);
        assertEquals(SHEET, processing.detectDocumentCorners(image, params));
        assertTrue(params.getBoolean(ImageSdkLibrary.SDK_IS_SMART_CROP));
        assertTrue(params.getBoolean(ImageSdkLibrary.SDK_DOCUMENT_FULLNESS_CHECKED));
        assertTrue(params.getBoolean(ImageSdkLibrary.SDK_DOCUMENT_DISTORTION_CHECKED));

        // Cutting along SHEET yields exactly the sheet: width 79 - 10 + 1 = 70 and height 64 - 5 +
        // 1 = 60.
        MetaImage page = processing.correctDocument(image, SHEET);
        assertEquals(new Point(70, 60), page.getBitmapBounds());
        // The black line painted at x 12..13 lands at page x 2..3 once the 10-pixel margin is cut,
        // so (3, 30) is black, while (30, 30), source (40, 35), is the white sheet.
        assertEquals(Color.BLACK, processing.imageBWBinarization(page).getBitmap().getPixel(3, 30));
        assertEquals(Color.WHITE, processing.imageBWBinarization(page).getBitmap().getPixel(30, 30));
        // 0xff3366cc has unequal channels, so equal red, green and blue afterwards shows that the
        // gray filter dropped the colour.
        int gray = processing.imageGrayBinarization(new MetaImage(Bitmap.createBitmap(new int[]{0xff3366cc}, 1, 1, Bitmap.Config.ARGB_8888))).getBitmap().getPixel(0, 0);
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));
        // A saturated red passes the colour filter unchanged, while the light gray 0xffeeeeee is
        // pushed to pure white.
        Bitmap colour = processing.imageColorBinarization(new MetaImage(Bitmap.createBitmap(new int[]{0xffcc0000, 0xffeeeeee}, 2, 1, Bitmap.Config.ARGB_8888))).getBitmap();
        assertEquals(0xffcc0000, colour.getPixel(0, 0));
        assertEquals(Color.WHITE, colour.getPixel(1, 0));
        assertEquals(new Point(70, 60), processing.imageOriginal(page).getBitmapBounds());
        // A uniform picture holds no sheet; corners outside the picture give no page.
        assertNull(processing.detectDocumentCorners(new MetaImage(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)), new Bundle()));
        assertNull(processing.correctDocument(image, new Corners(new Point(200, 200), new Point(300, 200), new Point(300, 300), new Point(200, 300))));
    }

    @Test
    public void documentCutoutValidatesRegulatesAndChecksGeometry() {
        // Every case uses a 100 x 80 frame, the size of every sheet() picture, so valid x runs
        // 0..99 and y runs 0..79.
        Point size = new Point(100, 80);
        assertTrue(DocumentCutout.validateCorners(SHEET, size));
        // outside breaks the frame on three sides: x -5 and 120, and y 90.
        Corners outside = new Corners(new Point(-5, 5), new Point(120, 5), new Point(79, 64), new Point(10, 90));
        assertFalse(DocumentCutout.validateCorners(outside, size));
        // Crossed: upper-right and bottom-right swapped.
        assertFalse(DocumentCutout.validateCorners(new Corners(new Point(10, 5), new Point(79, 64), new Point(79, 5), new Point(10, 64)), size));
        // regulateCorners edits the Corners in place and reports true; each coordinate is clamped
        // into the frame, so -5 becomes 0, 120 becomes 99 and 90 becomes 79, while in-range points
        // keep their values.
        assertTrue(DocumentCutout.regulateCorners(outside, size));
        assertEquals(new Corners(new Point(0, 5), new Point(99, 5), new Point(79, 64), new Point(10, 79)), outside);

        DocumentCutout cutout = new DocumentCutout();
        // A 21 x 16 rectangle covers only a small part of the frame, so it fails the fullness
        // check; being square-cornered, it passes the distortion check.
        cutout.checkGeometry(new Corners(new Point(10, 5), new Point(30, 5), new Point(30, 20), new Point(10, 20)), size);
        assertFalse(cutout.isFullnessChecked());
        assertTrue(cutout.isDistortionChecked());
        // A trapezoid whose top spans the full 99-pixel width but whose bottom spans only x 40..60
        // fails the distortion check. The same instance is reused, so the flag follows the latest
        // call.
        cutout.checkGeometry(new Corners(new Point(0, 0), new Point(99, 0), new Point(60, 79), new Point(40, 79)), size);
        assertFalse(cutout.isDistortionChecked());
    }

    @Test
    public void cutoutAverageAndAutoShotFollowTheirHistory() {
        CutoutAverage average = new ImageSdkLibrary().newCutoutAverageInstance(4);
        average.append(new PointF[]{new PointF(0, 0), new PointF(10, 20)});
        average.append(new PointF[]{new PointF(2, 4), new PointF(20, 40)});
        average.remove();
        // The average is taken point by point over the frames: (1, 2) is ((0 + 2) / 2, (0 + 4) /
        // 2) and (15, 30) is ((10 + 20) / 2, (20 + 40) / 2).
        assertArrayEquals(new PointF[]{new PointF(1, 2), new PointF(15, 30)}, average.average());
        assertEquals(50, average.fullness(0));
        average.duplicate();
        assertEquals(50, average.fullness(0));
        // After reset(true) the history is empty, and average() gives null rather than an empty
        // array.
        average.reset(true);
        assertNull(average.average());

        AutoShotDetector detector = new ImageSdkLibrary().newAutoShotDetectorInstance();
        Bundle params = new Bundle();
        params.putInt("shot-frames", 2);
        params.putInt("shot-tolerance", 3);
        detector.setParams(params);
        // A single frame cannot fire, since two agreeing frames are asked for.
        assertFalse(detector.addDetectedCorners(SHEET.points));
        // Two coordinates moved by 2 (x 10 to 12, y 5 to 7), within the tolerance of 3, so this
        // second frame completes the run and returns true.
        assertTrue(detector.addDetectedCorners(new Corners(new Point(12, 5), new Point(79, 7), new Point(79, 64), new Point(10, 64)).points));
        // The upper-left x jumps from 12 to 20, 8 pixels and beyond the tolerance, so the run
        // breaks; a null frame also returns false rather than throwing.
        assertFalse(detector.addDetectedCorners(new Corners(new Point(20, 5), new Point(79, 7), new Point(79, 64), new Point(10, 64)).points));
        assertFalse(detector.addDetectedCorners(null));
    }

    @Test
    public void writersWriteJpegPngPdfAndTiff() throws Exception {
        ImageSdkLibrary library = new ImageSdkLibrary();
        MetaImage image = new MetaImage(CaptureTest.sheet(30, 20));
        for (int type : new int[]{ImageSdkLibrary.IMAGE_WRITER_JPEG, ImageSdkLibrary.IMAGE_WRITER_PNG, ImageSdkLibrary.IMAGE_WRITER_PNG_EXT}) {
            String path = file("page" + type).getPath();
            // try-with-resources closes each writer, so the file is decoded only after the writer
            // is done with it.
            try (ImageWriter writer = library.newImageWriterInstance(type)) {
                writer.open(path);
                writer.write(image);
            }
            Bitmap read;
            try (FileInputStream in = new FileInputStream(path)) {
                read = BitmapFactory.decodeStream(in);
            }
            // Every writer stores the whole 100 x 80 picture; only the lossless PNG outputs can be
            // compared pixel for pixel, so JPEG is excused from sameAs.
            assertEquals(100, read.getWidth());
            assertTrue(type == ImageSdkLibrary.IMAGE_WRITER_JPEG || read.sameAs(image.getBitmap()));
        }
        String path = file("pages.pdf").getPath();
        try (ImageWriter writer = library.newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_PDF)) {
            writer.open(path);
            writer.configure(new Bundle());
            writer.write(image);
            assertEquals(path, writer.writeFile(file("page1").getPath(), 0, 1));
        }
        // ISO-8859-1 maps each byte to one char, so string offsets equal the byte offsets that the
        // xref table uses.
        String pdf = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.endsWith("%%EOF\n"));
        // Two '/Type /Page ' matches split the text into three parts; the trailing space keeps the
        // '/Type /Pages' tree node from counting.
        assertEquals(3, pdf.split("/Type /Page ").length);
        // 'startxref\n' is 10 characters, so the number starts right after it and ends before the
        // final '\n%%EOF'. That byte offset must land on the 'xref' keyword for a reader to find
        // the cross-reference table.
        int xref = Integer.parseInt(pdf.substring(pdf.lastIndexOf("startxref\n") + 10, pdf.lastIndexOf("\n%%EOF")));
        assertTrue(pdf.startsWith("xref\n", xref));

        String tiff = file("pages.tif").getPath();
        try (ImageWriter writer = library.newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_TIFF)) {
            writer.open(tiff);
            writer.write(image);
            // The second page has a different size, 7 x 5, so the TIFF is shown to hold separate
            // images rather than one repeated frame.
            writer.write(new MetaImage(Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888)));
        }
        // The JVM's own ImageIO TIFF reader checks the output independently of Android's decoders.
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(tiff))) {
            reader.setInput(in);
            assertEquals(2, reader.getNumImages(true));
            // (30, 20) lies inside the white sheet (x 10..39, y 5..24), and getRGB returns ARGB in
            // the same form as Color.WHITE.
            assertEquals(Color.WHITE, reader.read(0).getRGB(30, 20));
            assertEquals(7, reader.read(1).getWidth());
        }
        ImageWriter jpeg = library.newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_JPEG);
        jpeg.open(tiff);
        // A JPEG writer rejects writeFile, and a PDF opened under a directory that does not exist
        // fails at open; both fail with ImageWriterException.
        assertThrows(ImageWriterException.class, () -> jpeg.writeFile(tiff, 0, 1));
        assertThrows(ImageWriterException.class, () -> library.newImageWriterInstance(ImageSdkLibrary.IMAGE_WRITER_PDF).open("/nowhere/x.pdf"));
    }

    @Test
    public void deprecatedWrapperDetectsCorrectsAndMapsOrientation() {
        DocImageProc proc = new DocImageProc();
        Metaimage image = new Metaimage(CaptureTest.sheet(70, 60));
        PxDocCorners corners = new PxDocCorners();
        // The old API returns success as a boolean and fills the PxDocCorners passed in, including
        // the smart-crop flag; ptBR matches SHEET's bottom-right.
        assertTrue(proc.detectDocumentCorners(image, false, corners));
        assertTrue(corners.isSmartCropMode);
        assertEquals(new Point(79, 64), corners.ptBR);
        // The wrapper's Corners is built from the SDK's Corners, so both APIs cut the same 70 x 60
        // page.
        assertEquals(new Point(70, 60), proc.correctDocument(image, new com.alvizo.docimageproc.Corners(SHEET)).getBitmapBounds());
        for (Metaimage.ImageOrientation orientation : Metaimage.ImageOrientation.values()) {
            image.setOrientation(orientation);
            assertEquals(orientation, image.getOrientation());
        }
        // 9 lies outside the EXIF orientation range 1..8, so getOrientation has no enum value to
        // give and throws IllegalStateException.
        image.setExifOrientation(9);
        assertThrows(IllegalStateException.class, image::getOrientation);
    }

    @Test
    public void theLicenceIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // Any key is refused as ImageSdkException, through both the new loader and the old
        // DocImageProc constructor.
        assertThrows(ImageSdkException.class, () -> ImageSdkLibrary.load(app, "any key"));
        assertThrows(ImageSdkException.class, () -> new DocImageProc(app));
        // The default anchor stays: pictures still work.
        assertNotNull(new MetaImage(CaptureTest.sheet(1, 1)).getBitmap());
    }
}
