/*
 * Carries the MainIdentity reference for use as an ActionTask callback.
 */
package app.ui;

import com.mivadex.ScanScore.MainIdentity;

public final class IdentityCallback implements ActionTask.ActionCallback {
    public final MainIdentity identity;

    public IdentityCallback(MainIdentity identity) {
        this.identity = identity;
    }
}
