/*
 * startCrop records the page and runs CropTask. startProcessing either runs a ResultTask at once
 * or, while one is still unfinished, stores the params and marks them pending. Each run resets
 * cropStage and raises progress, and the tasks later lower progress and publish to result,
 * errorResult or sharedItems. Since progress changes go through setValue, these methods must be
 * called on the UI thread, where the tasks' onPostExecute also runs.
 */
package com.mivadex.ScanScore;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.alvizo.imagesdk.Corners;
import com.alvizo.imagesdk.MetaImage;
import com.mivadex.ScanScore.util.LiveSignal;

import java.util.List;

import app.ui.CropTask;
import app.ui.IdentityRunnable;
import app.ui.IdentityRunnableCallback;
import app.ui.IdentityTaskHost;
import app.ui.ResultTask;
import app.ui.SharedItem;
import app.ui.StatusResult;

/**
 * The state behind MainActivity: the page being cropped, its corners, the processing and its
 * result. The tasks report here on the UI thread, and the activity observes the LiveData.
 */
public class MainIdentity {
    public final SdkFactory sdkFactory;
    /**
     * The corners of the page, in Corners order; CropTask sets them.
     */
    public final Corners cropModel = new Corners();
    public boolean manualCrop;
    /**
     * 1 while the corners wait for the user to start processing.
     */
    public int cropStage;
    public Bundle processParams = new Bundle();
    /**
     * Set when processing is asked for while a ResultTask runs; that task applies
     * processParams when it ends.
     */
    public boolean processPending;
    public MetaImage page;
    public ResultTask resultTask;

    public final MutableLiveData<Boolean> progress = new MutableLiveData<>(false);
    public final MutableLiveData<MetaImage> result = new MutableLiveData<>();
    public final LiveSignal<StatusResult> errorResult = new LiveSignal<>();
    public final LiveSignal<List<SharedItem>> sharedItems = new LiveSignal<>();

    public MainIdentity(@NonNull SdkFactory sdkFactory) {
        this.sdkFactory = sdkFactory;
    }

    public void showProgress(boolean show) {
        progress.setValue(show);
    }

    /**
     * Finds the corners of a new page.
     */
    public void startCrop(@NonNull MetaImage image) {
        page = image;
        // Stage 0 keeps Process disabled until the stage is set to 1 again.
        cropStage = 0;
        showProgress(true);
        new CropTask(sdkFactory, new IdentityTaskHost(this)).execute(image);
    }

    public void startProcessing(Bundle params) {
        // A task that is PENDING or RUNNING counts as busy; a finished task, or no task at all,
        // lets processing start at once.
        if (resultTask != null && resultTask.getStatus() != AsyncTask.Status.FINISHED) {
            processParams = params;
            processPending = true;
        } else {
            applyProcessing(params);
        }
    }

    public void applyProcessing(Bundle params) {
        processPending = false;
        cropStage = 0;
        showProgress(true);
        // The corners are copied so the task keeps its own points. A new AsyncTask is built every
        // time because an AsyncTask can execute only once.
        resultTask = new ResultTask(sdkFactory, new Corners(cropModel), params,
                new IdentityRunnableCallback(this, new IdentityRunnable(this)));
        resultTask.execute(page);
    }
}
