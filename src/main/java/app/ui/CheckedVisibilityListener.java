/*
 * Hides the details view of AppParamsFragment while the button is checked and shows it again when
 * unchecked.
 */
package app.ui;

import android.view.View;
import android.widget.CompoundButton;

import com.mivadex.ScanScore.AppParamsFragment;

public final class CheckedVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    public final AppParamsFragment paramsFragment;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // INVISIBLE rather than GONE, so the hidden view keeps its layout space.
        this.paramsFragment.detailsView.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
    }

    public CheckedVisibilityListener(AppParamsFragment appParamsFragment) {
        this.paramsFragment = appParamsFragment;
    }
}
