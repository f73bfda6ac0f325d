/*
 * Pairs a MainIdentity with a follow-up Runnable so both travel together as a ResultTask callback.
 */
package app.ui;

import com.mivadex.ScanScore.MainIdentity;

public final class IdentityRunnableCallback implements ResultTask.ResultCallback {
    public final MainIdentity identity;
    public final Runnable callback;

    public IdentityRunnableCallback(MainIdentity identity, Runnable callback) {
        this.identity = identity;
        this.callback = callback;
    }
}
