package app.ui;

import android.content.DialogInterface;

import com.mivadex.ScanScore.MainActivity;
import com.mivadex.ScanScore.MainIdentity;

public final class DismissListener implements DialogInterface.OnClickListener {
    /**
     * The listener holds no state, so one shared instance serves every dialog.
     */
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainIdentity identity = MainActivity.mIdentity;
        dialogInterface.dismiss();
    }
}
