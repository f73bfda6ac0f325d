/*
 * Callback interface that runs one operation against a given activity instance.
 */
package com.mivadex.ScanScore.util;

import android.app.Activity;

public interface Action<A extends Activity> {
    void run(A activity);
}
