/*
 * A Runnable that applies processing with the identity's stored params only while processing is
 * pending; otherwise it does nothing.
 */
package app.ui;

import com.mivadex.ScanScore.MainIdentity;

public final class IdentityRunnable implements Runnable {
    public final MainIdentity identity;

    public IdentityRunnable(MainIdentity identity) {
        this.identity = identity;
    }

    @Override
    public final void run() {
        if (identity.processPending) {
            identity.applyProcessing(identity.processParams);
        }
    }
}
