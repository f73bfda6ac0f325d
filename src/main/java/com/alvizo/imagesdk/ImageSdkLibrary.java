package com.alvizo.imagesdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to load Scanning SDK library and to create instances of other SDK classes
 */
public class ImageSdkLibrary {
    /**
     * Keys for parameters of SDK functions
     */
    public static final String SDK_DOCUMENT_DISTORTION_CHECKED = "distortion-checked";
    /**
     * Deprecated; SDK_DOCUMENT_FULLNESS_RATE is the threshold key still in current use alongside
     * it.
     */
    @Deprecated
    public static final String SDK_DOCUMENT_DISTORTION_RATE = "distortion-threshold";
    public static final String SDK_DOCUMENT_FULLNESS_CHECKED = "fullness-checked";
    public static final String SDK_DOCUMENT_FULLNESS_RATE = "fullness-threshold";
    public static final String SDK_CHECK_DOCUMENT_GEOMETRY = "check-geometry";
    public static final String SDK_IS_SMART_CROP = "isSmartCropMode";
    public static final String TAG = "ScanningSDK";
    // Library version
    public static final String version = "2.3.6";
    // Flag to indicate native code was successfully loaded
    public static boolean nativeLoaded;
    // Load native library
    static {
        // A missing or incompatible native library is logged rather than thrown, so this class
        // still loads; load() then returns false and getAnchor() throws.
        try {
            System.loadLibrary("scanning");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "Cannot load native library", e);
            nativeLoaded = false;
        }
    }
    /**
     * Process-wide holder for the current Anchor and application; every load() call replaces both.
     */
    public enum LibraryState {
        INSTANCE;
        /**
         * Starts as a default Anchor; load() replaces it with one built from the application and
         * key.
         */
        public Anchor anchor = new Anchor();
        /**
         * Held weakly so this singleton does not keep the Application alive.
         */
        @Deprecated
        public WeakReference<Application> application = new WeakReference<>(null);
    }

    /**
     * Creates a factory only; nothing is loaded or licensed until a static load() overload runs.
     */
    public ImageSdkLibrary() {}

    /**
     * Reads the license key from assets, see load(Application).
     */
    public ImageSdkLibrary(@NonNull Application application) {
        load(application);
    }

    @Deprecated
    public ImageSdkLibrary(@NonNull Application application, @StringRes int keyId) {
        load(application, keyId);
    }

    public ImageSdkLibrary(@NonNull Application application, @Nullable String key) {
        load(application, key);
    }

    /**
     * Populate MetaImage.Metadata from Exif information
     * @param bundle to be populated with Metadata (see {@link MetaImage.Metadata})
     * @param inputStream to read Exif data from
     * @throws IOException if Exif data cannot be read from stream
     */
    public static void populateMetadata(@NonNull Bundle bundle, @NonNull InputStream inputStream) throws IOException {
        final ExifInterface exif = new ExifInterface(inputStream);
        // Read orientation if not set
        int orient = bundle.getInt("ORIENTATION", 0);
        // An ORIENTATION already in the bundle wins over Exif. readMetadata stores
        // ORIENTATION_UNDEFINED (0) when MediaStore gives no usable angle, so Exif is consulted
        // only then.
        if (orient == 0) {
            orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        }
        // Zero means neither source knew, so the key is left as it was.
        if (orient != 0) {
            bundle.putInt("ORIENTATION", orient);
        }
        // Exif SensitivityType 0 (unknown, also the default when the tag is absent) or 3 (ISO
        // speed only) means PhotographicSensitivity is an ISO speed. Other types leave ISO unset.
        int type = exif.getAttributeInt(ExifInterface.TAG_SENSITIVITY_TYPE, 0);
        if (type == 0 || type == 3) {
            int iso = exif.getAttributeInt(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, 0);
            if (iso != 0) {
                bundle.putInt("ISO", iso);
            }
        }
        MetaImage.FlashMode flashMode = MetaImage.FlashMode.FM_Undefined;
        int flashValue = 0;
        // A missing flash tag reads as 0 and is therefore treated as not fired.
        final int flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, 0);
        if (flash != -1) {
            // Exif flash values grouped by whether the flash fired
            switch (flash) {
                // Every odd code has the fired bit set; these are stored as FLASH 2.
                case 1:
                case 5:
                case 7:
                case 9:
                case 13:
                case 15:
                case 25:
                case 29:
                case 31:
                case 65:
                case 69:
                case 71:
                case 73:
                case 77:
                case 79:
                case 89:
                case 93:
                case 95:
                    flashMode = MetaImage.FlashMode.FM_Fired;
                    flashValue = 2;
                    break;
                // The even codes listed here mean the flash did not fire and are stored as FLASH
                // 1; any other code keeps FLASH 0.
                case 0:
                case 8:
                case 16:
                case 20:
                case 24:
                case 32:
                case 48:
                case 80:
                case 88:
                    flashMode = MetaImage.FlashMode.FM_NotFired;
                    flashValue = 1;
                    break;
            }
        }
        // FLASH is always written, even when the tag is missing, so readers can rely on the key
        // being present.
        bundle.putInt("FLASH", flashValue);
    }

    /**
     * Query image information from content resolver
     * @param context Application's context that provides access to resolver
     * @param contentUri corresponding to image
     * @param projection query columns
     * @return {@link Cursor} will information about image or {@code null}
     */
    public static Cursor queryImage(@NonNull Context context, @NonNull Uri contentUri, @NonNull String[] projection) {
        // Plain content URIs are queried as they are; the result may be null.
        if (!DocumentsContract.isDocumentUri(context, contentUri)) {
            // return regular query result
            return context.getContentResolver().query(contentUri, projection, null, null, null);
        }
        // execute additional resolution for provider
        final String docid = DocumentsContract.getDocumentId(contentUri);
        final Matcher matcher = documentIdPattern.matcher(docid);
        // A document id such as "image:42" is redirected to the MediaStore external images table
        // with _id 42. Document ids of any other shape fall through to querying the document URI
        // directly.
        if ( matcher.matches() && matcher.groupCount() == 1) {
            // extract single identifier
            final String imageid = matcher.group(1);
            return context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,"_id=?", new String[]{imageid},null);
        }
        // fallback query
        return context.getContentResolver().query(contentUri, projection, null, null, null);
    }
    /**
     * Matches document ids of the form "image:<id>" where the id has no whitespace.
     */
    public static Pattern documentIdPattern = Pattern.compile("^image:(\\S+)$");

    /**
     * Read information about given image
     * @param context object
     * @param contentUri an image {@link Uri}
     * @return a {@link Bundle} with image information (see {@link MetaImage.Metadata}) or throws an {@link ImageSdkException}
     */
    @SuppressLint("Recycle")
    public static @NonNull Bundle readMetadata(@NonNull Context context, @NonNull Uri contentUri) {
        // SOURCE holds the URI as a String here, while readFileMetadata stores a Uri parcelable
        // under the same key; readers must accept both.
        final Bundle metadata = new Bundle();
        metadata.putString("SOURCE", contentUri.toString());
        int orient = ExifInterface.ORIENTATION_UNDEFINED;
        // Query orientation information
        try (Cursor cursor = queryImage(context, contentUri, new String[] {MediaStore.MediaColumns.ORIENTATION})) {
            // Only a single non-null row is used. MediaStore degrees 0, 90, 180 and 270 map to
            // Exif orientation codes, e.g. 90 becomes ORIENTATION_ROTATE_90. Any other angle
            // leaves ORIENTATION_UNDEFINED so that Exif decides.
            if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst() && !cursor.isNull(0)) {
                switch (cursor.getInt(0)) {
                    // A 0-degree row maps to ORIENTATION_NORMAL, not UNDEFINED, so it blocks the
                    // Exif fallback in populateMetadata.
                    case 0:
                        orient = ExifInterface.ORIENTATION_NORMAL;
                        break;
                    case 90:
                        orient = ExifInterface.ORIENTATION_ROTATE_90;
                        break;
                    case 180:
                        orient = ExifInterface.ORIENTATION_ROTATE_180;
                        break;
                    case 270:
                        orient = ExifInterface.ORIENTATION_ROTATE_270;
                        break;
                }
            }
        }
        metadata.putInt("ORIENTATION", orient);

        // Populate other metadata from exif if exists
        try {
            // NullPointerException is caught too, so any failure to open or parse the stream
            // reaches the caller as ImageSdkException rather than as a checked exception.
            try (InputStream inputStream = context.getContentResolver().openInputStream(contentUri)) {
                populateMetadata(metadata, inputStream);
            }
        } catch (NullPointerException | IOException | SecurityException e) {
            throw new ImageSdkException(e, "Cannot open image stream %s", contentUri);
        }

        return metadata;
    }

    /**
     * Read information about given image file
     * @param file object
     * @return a {@link Bundle} with image information (see {@link MetaImage.Metadata}) or throws an {@link ImageSdkException}
     */
    public static @NonNull Bundle readFileMetadata(@NonNull File file) {
        final Bundle metadata = new Bundle();
        // No ORIENTATION is preset here, so it comes from Exif only.
        metadata.putParcelable("SOURCE", Uri.fromFile(file));

        // Populate other metadata from exif if exists
        try {
            try (InputStream inputStream = new FileInputStream(file)) {
                populateMetadata(metadata, inputStream);
            }
        } catch (IOException | SecurityException e) {
            throw new ImageSdkException(e, "Cannot open image file %s", file);
        }

        return metadata;
    }

    /**
     * @return previously loaded {@link Anchor} instance or throws an {@link ImageSdkException}
     */
    public static @NonNull Anchor getAnchor(){
        // Needs both a loaded native library and an anchor; each failure throws ImageSdkException
        // with its own message.
        if (nativeLoaded){
            final Anchor anchor = LibraryState.INSTANCE.anchor;
            if (anchor != null){
                return anchor;
            }
            throw new ImageSdkException("ScanningSdkLibrary.load() must be called before");
        }
        throw new ImageSdkException("Scanning SDK library wasn't loaded");
    }

    /**
     * Swap the last two of four corners
     * @param corners exactly four corner points
     * @return a new array with the third and fourth corners swapped
     */
    public static Point[] swapCorners(Point[] corners) {
        // Rejects null and any count other than four.
        if (corners == null || corners.length != 4) {
            throw new IllegalArgumentException("Invalid corners");
        }
        // Copies into a new list so the caller's array is not reordered; the Point objects
        // themselves are shared. Example: [a, b, c, d] becomes [a, b, d, c].
        ArrayList<Point> list = new ArrayList<>(corners.length);
        list.addAll(Arrays.asList(corners));
        Collections.swap(list, 2, 3);
        return list.toArray(new Point[0]);
    }

    /**
     * Create {@link AutoShotDetector} instance
     * @return a new {@link AutoShotDetector} instance
     */
    @SuppressLint("UnknownNullness")
    public AutoShotDetector newAutoShotDetectorInstance(){
        return new AutoShotDetector();
    }

    /**
     * Create {@link DocumentCutout} instance
     * @return a new {@link DocumentCutout} instance
     */
    @SuppressLint("UnknownNullness")
    public DocumentCutout newDocumentCutoutInstance(){
        return new DocumentCutout();
    }

    public CutoutAverage newCutoutAverageInstance(int maxVertexes){
        return new CutoutAverage(1, maxVertexes);
    }

    /**
     * Create {@link ImageProcessing} instance
     * @return a new {@link ImageProcessing} instance
     */
    @SuppressLint("UnknownNullness")
    public ImageProcessing newProcessingInstance(){
        return new ImageProcessing();
    }

    /**
     * Create {@link ImageWriter} instance
     * @return a new {@link ImageWriter} instance
     */
    @SuppressLint("UnknownNullness")
    public ImageWriter newImageWriterInstance(@ImageWriterType int type){
        // The type is only checked in ImageWriter.open(), where unknown values fail.
        return new ImageWriter(type);
    }

    /**
     * Load Scanning SDK library.
     * This method reads license key from assets by following rules:<br>
     * 1. trying to read asset with name {@code <package name>.key}<br>
     * 2. trying to read asset with name {@code <package name>}<br>
     * 3. trying to read asset with name {@code license.key}<br>
     * 4. trying to read asset with name {@code license}<br>
     * 5. trying to read asset with name {@code key}<br>
     * All assets must be placed in the SDK's scanning directory under assets dir.
     * @param application to initialize SDK
     * @return {@code true} if library was successfully loaded
     */

    public static boolean load(@NonNull Application application){
        // Candidates are tried in order under alvizo/scanning/ in assets. The first one that
        // opens wins, even if it is empty.
        AssetManager assetManager = application.getAssets();
        String[] candidates = {
                application.getPackageName() + ".key",
                application.getPackageName(),
                "license.key", "license", "key"};
        // Load license key
        String key = null;
        boolean found = false;
        for (String candidate : candidates) {
            try (InputStream inputStream = assetManager.open("alvizo/scanning/" + candidate)) {
                // Only the first line is the key, read as ASCII; an empty asset gives null.
                key = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.US_ASCII)).readLine();
                found = true;
                break;
            } catch(IOException ignored){
                // Reset so a failed candidate leaves no partial state for the next one.
                key = null;
                found = false;
            }
        }
        if (!found) {
            Log.e(TAG, "Cannot read license file from assets");
        }
        // A missing or empty key is only logged; loading continues with it.
        if (TextUtils.isEmpty(key)){
            Log.e(TAG, "Licence key file wasn't read");
        }
        return load(application, key);
    }

    /**
     * Load Scanning SDK library.
     * This method reads license key from specified resources.
     * @param application to initialize SDK
     * @param keyId resource where license key is stored
     * @return {@code true} if library was successfully loaded
     */
    public static boolean load(@NonNull Application application, @StringRes int keyId){
        // An unknown resource id throws Resources.NotFoundException from getString before anything
        // is loaded.
        return load(application, application.getString(keyId));
    }

    /**
     * Load Scanning SDK library.
     * This method does preliminary SDK loading.
     * @param application to initialize SDK
     * @param key license key
     * @return {@code true} if library was successfully loaded
     */
    public static boolean load(@NonNull Application application, @Nullable String key){
        // Each call replaces the anchor and the application reference, so the last load() wins.
        final LibraryState libState = LibraryState.INSTANCE;
        libState.anchor = new Anchor(application, key);
        libState.application = new WeakReference<>(application);
        // Reports only whether native code loaded, not whether the key is valid.
        return nativeLoaded;
    }

    /**
     * Use SDK with specified version id
     * This method does nothing.
     * @param version SDK version to use for operation
     * @return an instance of {@link ImageSdkLibrary} used to create other objects
     */
    @Deprecated
    public ImageSdkLibrary usingSdk(int version){
        // do nothing
        return this;
    }

    /**
     * Used internally to get {@link Context}.<br>
     * This method throws error if library wasn't loaded. Note that it indeed returns {@link Application} object
     * @return Application context
     */
    @Deprecated
    public static Context getContext(){
        // Throws before load() and once the Application has been collected.
        Application application = LibraryState.INSTANCE.application.get();
        if (application != null) {
            return application;
        }
        throw new IllegalStateException("ScanningSdkLibrary.load() was not called!");
    }

    /**
     * Get image file pointed by specified {@code contentUri}
     * @param context Application's context
     * @param contentUri an image {@link Uri}
     * @return {@link File} or {@code null} if specified {@code contentUri} does not point to image
     */
    public static @Nullable File getImageFile(@NonNull Context context, @NonNull Uri contentUri) {
        // query image
        try (Cursor cursor = queryImage(context, contentUri, new String[]{MediaStore.Images.Media.DATA})) {
            // Returns null when there is no cursor or it does not hold exactly one row.
            if (cursor != null) {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    return new File(cursor.getString(0));
                }
            }
        }
        return null;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageWriterType {}
    /**
     * Values 0 to 2 are written by the Java writer and 257 to 259 by the native writer; see
     * ImageWriter.open().
     */
    public static final int IMAGE_WRITER_UNKNOWN = -1;
    public static final int IMAGE_WRITER_JPEG = 0;
    public static final int IMAGE_WRITER_PNG = 1;
    public static final int IMAGE_WRITER_WEBP = 2;
    public static final int IMAGE_WRITER_TIFF = 257;
    public static final int IMAGE_WRITER_PDF = 258;
    public static final int IMAGE_WRITER_PNG_EXT = 259;
}
