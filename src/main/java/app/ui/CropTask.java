/*
 * Finds a document's corners on a background thread and hands them to the MainIdentity screen on
 * the main thread. doInBackground opens an SdkFactory.Routine in try-with-resources, so the
 * routine is closed on every exit. onPostExecute reaches MainIdentity through IdentityTaskHost,
 * then either reports the error or stores the corners and moves the crop stage on.
 */
package app.ui;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.mivadex.ScanScore.MainIdentity;
import com.mivadex.ScanScore.SdkFactory;
import com.alvizo.imagesdk.Corners;
import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.MetaImage;

import java.util.Objects;

public class CropTask extends AsyncTask<MetaImage, Void, CropTask.CropResult> {
    public interface TaskHost {}
    /**
     * Holds either a bare failure status, or an image with its corners and whether the smart-crop
     * path applies.
     */
    public static class CropResult extends StatusResult {

        @NonNull public MetaImage image;
        public Corners corners;
        public boolean smartCropMode;

        public CropResult(int status) {
            super(status);
        }

        public CropResult(@NonNull MetaImage image) {
            this.image = image;
        }
    }

    @NonNull public final SdkFactory factory;
    @NonNull public final TaskHost host;

    public CropTask(@NonNull SdkFactory sdkFactory, @NonNull TaskHost host) {
        this.factory = sdkFactory;
        this.host = host;
    }

    @Override
    public CropResult doInBackground(MetaImage... params) {
        // Only the first argument is used; any further images are ignored.
        MetaImage image = params[0];
        try (SdkFactory.Routine routine = this.factory.createRoutine()) {
            CropResult result = new CropResult(image);
            ImageProcessing processing = routine.sdk;
            if (processing == null) {
                // No SDK instance: only expand the corners
                result.smartCropMode = true;
                result.corners = routine.expandCorners(image);
            } else {
                // Detect document corners with the SDK
                result.corners = processing.detectDocumentCorners(image, routine.params);
                if (result.corners == null) {
                    // Status 4: no corners detected
                    return new CropResult(4);
                }

                result.smartCropMode = routine.isSmartCropMode();
                // The message reads four corner points, so the detected corners must hold at least
                // four; if getBitmap returns null here, the exception lands in the generic catch
                // and yields status 3.
                Log.d("CropDemo", String.format(
                        "Document (%d %d) [%d] corners (%d %d) (%d %d) (%d %d) (%d %d)",
                        image.getBitmap().getWidth(), image.getBitmap().getHeight(),
                        image.getExifOrientation(),
                        result.corners.points[0].x,
                        result.corners.points[0].y,
                        result.corners.points[1].x,
                        result.corners.points[1].y,
                        result.corners.points[2].x,
                        result.corners.points[2].y,
                        result.corners.points[3].x,
                        result.corners.points[3].y));
            }
            return result;
        } catch (OutOfMemoryError noMemory) {
            noMemory.printStackTrace();
            // Status 1: out of memory
            return new CropResult(1);
        } catch (Exception|Error other) {
            other.printStackTrace();
            // Status 3: any other failure
            return new CropResult(3);
        }
    }

    @Override
    public void onPostExecute(CropResult result) {
        // The cast throws ClassCastException if the task was built with any other TaskHost.
        MainIdentity identity = ((IdentityTaskHost) host).identity;
        Objects.requireNonNull(identity);
        if (result.hasError()) {
            identity.showProgress(false);
            identity.errorResult.setValue(result);
            return;
        }
        if (result.smartCropMode) {
            identity.cropModel.setCorners(result.corners);
            // Unless manual cropping is on, processing starts at once with the stored params;
            // otherwise only the crop stage moves to 1.
            if (!identity.manualCrop) {
                identity.startProcessing(identity.processParams);
            } else {
                identity.cropStage = 1;
            }
        } else {
            identity.cropModel.setCorners(result.corners);
            identity.cropStage = 1;
        }
        // Runs on both success branches, including after startProcessing has been called.
        identity.showProgress(false);
    }
}
