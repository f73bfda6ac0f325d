/*
 * runWithPermission runs the callback at once when the permission is already held. Otherwise it
 * stores the callback under a new request code and asks the system. onRequestPermissionsResult
 * looks up the code, then removes and runs the stored callback. The shared INSTANCE holds both the
 * counter and the pending callbacks, so every asking activity has to go through it.
 */
package com.mivadex.ScanScore.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runs a callback once a permission is granted or denied. An activity that asks through this
 * class forwards onRequestPermissionsResult to it.
 */
public class RuntimePermissions {
    public interface Callback {
        void permissionRun(String requestedPermission, boolean permissionGranted);
    }

    public static final RuntimePermissions INSTANCE = new RuntimePermissions();

    /**
     * Request codes start above QRCodeActivity's own request (4), so the two never meet.
     */
    public int nextRequestCode = 100;
    /**
     * The callbacks waiting for the system's answer, by request code.
     */
    public final SparseArray<Callback> pending = new SparseArray<>();

    public static RuntimePermissions instance() {
        return INSTANCE;
    }

    public void runWithPermission(@NonNull Activity activity, @NonNull String permission,
                                  @StringRes int rationale, @NonNull Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.permissionRun(permission, true);
            return;
        }
        // The user refused before: say why before the system asks again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        // Codes count up from 100, one per request, so two pending requests never share an entry.
        int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Callback callback = pending.get(requestCode);
        // Codes that this class did not hand out are ignored.
        if (callback == null) {
            return;
        }
        // Removed before the callback runs, so each request is answered only once.
        pending.remove(requestCode);
        // An interrupted request comes back with no results, which counts as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Only the first permission counts, since each request asks for exactly one; an empty
        // answer passes null and false.
        callback.permissionRun(permissions.length > 0 ? permissions[0] : null, granted);
    }
}
