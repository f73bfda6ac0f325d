/*
 * Starts processing the current page with the params that startCrop stored. It reads MainIdentity
 * from the activity's static field at click time, so it always uses the identity made by the
 * latest onCreate.
 */
package app.ui;

import android.view.View;

import com.mivadex.ScanScore.MainActivity;
import com.mivadex.ScanScore.MainIdentity;

/**
 * Process: the corners that wait for the user (cropStage 1) go to processing.
 */
public final class ProcessListener implements View.OnClickListener {
    /**
     * The listener holds no state, so one shared instance serves every button.
     */
    public static final ProcessListener INSTANCE = new ProcessListener();

    @Override
    public final void onClick(View view) {
        MainIdentity identity = MainActivity.mIdentity;
        identity.startProcessing(identity.processParams);
    }
}
