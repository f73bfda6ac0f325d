/*
 * Runs perspective correction of one page on a background thread, using a snapshot of its corners,
 * then applies the filter named in the params. It reports on the UI thread to the MainIdentity
 * held by its callback. A Routine opened for each run supplies the SDK instance and is closed
 * whatever the outcome. On success the page becomes the identity's result and the callback's
 * runnable runs next; on failure the status goes to errorResult and the runnable is skipped.
 */
package app.ui;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.alvizo.imagesdk.Corners;
import com.alvizo.imagesdk.ImageProcessing;
import com.alvizo.imagesdk.MetaImage;
import com.mivadex.ScanScore.AppParamsFragment;
import com.mivadex.ScanScore.MainIdentity;
import com.mivadex.ScanScore.SdkFactory;

/**
 * Corrects the page by its corners and applies the filter that the params name, off the UI
 * thread. Status codes are those of CropTask: 1 for out of memory, 3 for any other failure.
 */
public class ResultTask extends AsyncTask<MetaImage, Void, ResultTask.ProcessResult> {
    public interface ResultCallback {}
    public static class ProcessResult extends StatusResult {
        public MetaImage image;

        public ProcessResult(int status) {
            super(status);
        }

        /**
         * This constructor takes the implicit no-arg super constructor, so status stays 0 and
         * hasError is false.
         */
        public ProcessResult(@NonNull MetaImage image) {
            this.image = image;
        }
    }

    @NonNull public final SdkFactory factory;
    @NonNull public final Corners corners;
    @NonNull public final Bundle params;
    @NonNull public final ResultCallback callback;

    public ResultTask(@NonNull SdkFactory factory, @NonNull Corners corners, @NonNull Bundle params,
                      @NonNull ResultCallback callback) {
        this.factory = factory;
        this.corners = corners;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public ProcessResult doInBackground(MetaImage... pages) {
        // Only the first argument is used; MainIdentity.applyProcessing passes exactly one page.
        MetaImage page = pages[0];
        // Closing the routine destroys its SDK instance, both on the normal returns and in the
        // catches.
        try (SdkFactory.Routine routine = factory.createRoutine()) {
            ImageProcessing processing = routine.sdk;
            if (processing == null) {
                // No SDK instance: the page stays as it is
                return new ProcessResult(page);
            }
            MetaImage corrected = processing.correctDocument(page, corners);
            String filter = params.getString(AppParamsFragment.KEY_FILTER);
            MetaImage filtered = corrected;
            // A null filter means the original page, so only correction applies; an unknown filter
            // name also falls through the switch and leaves the corrected page. For example,
            // params holding "gray" give imageGrayBinarization(corrected).
            if (corrected != null && filter != null) {
                switch (filter) {
                    case AppParamsFragment.FILTER_BW:
                        filtered = processing.imageBWBinarization(corrected);
                        break;
                    case AppParamsFragment.FILTER_GRAY:
                        filtered = processing.imageGrayBinarization(corrected);
                        break;
                    case AppParamsFragment.FILTER_COLOR:
                        filtered = processing.imageColorBinarization(corrected);
                        break;
                }
            }
            // The SDK answers null on failure: status 3
            return filtered != null ? new ProcessResult(filtered) : new ProcessResult(3);
        } catch (OutOfMemoryError noMemory) {
            noMemory.printStackTrace();
            return new ProcessResult(1);
        } catch (Exception | Error other) {
            other.printStackTrace();
            return new ProcessResult(3);
        }
    }

    @Override
    public void onPostExecute(ProcessResult result) {
        // Any callback other than IdentityRunnableCallback throws ClassCastException.
        IdentityRunnableCallback callback = (IdentityRunnableCallback) this.callback;
        MainIdentity identity = callback.identity;
        // The error branch returns before the callback's runnable, so nothing queued while this
        // task ran is applied from here.
        if (result.hasError()) {
            identity.showProgress(false);
            identity.errorResult.setValue(result);
            return;
        }
        identity.result.setValue(result.image);
        identity.showProgress(false);
        // Applies a request made while this task ran.
        callback.callback.run();
    }
}
