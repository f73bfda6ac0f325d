/*
 * A raw Observer that ignores the new value and asks the activity to refresh its result on every
 * change.
 */
package app.ui;

import androidx.lifecycle.Observer;

import com.mivadex.ScanScore.MainActivity;

public final class ResultObserver implements Observer {
    public final MainActivity activity;

    @Override
    public final void onChanged(Object o) {
        this.activity.updateResult();
    }

    public ResultObserver(MainActivity activity) {
        this.activity = activity;
    }
}
