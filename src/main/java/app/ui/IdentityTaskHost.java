/*
 * The TaskHost that CropTask.onPostExecute casts to in order to reach MainIdentity.
 */
package app.ui;

import com.mivadex.ScanScore.MainIdentity;

public final class IdentityTaskHost implements CropTask.TaskHost {
    public final MainIdentity identity;

    public IdentityTaskHost(MainIdentity identity) {
        this.identity = identity;
    }
}
