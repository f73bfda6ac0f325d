/*
 * Checks MainActivity's startup and its parameters fragment under Robolectric. On start, the
 * activity reads the stored code from default preferences and opens QRCodeActivity with it and
 * with its SdkFactory. The fragment shows its filter details only while the original option is
 * off, and save() writes all three choices.
 */
package com.mivadex.ScanScore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startOpensTheCodeScreenWithTheStoredCode() {
        // commit() rather than apply(), so the code is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("QRCode", "SHEET-7").commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SHEET-7", next.getStringExtra("QRCode"));
        // The factory travels in a ParcelableHolder, and get() must give back a factory equal to
        // the one the static identity holds.
        assertEquals(MainActivity.mIdentity.sdkFactory, next.<com.mivadex.ScanScore.util.ParcelableHolder>getParcelableExtra("sdk-factory").get());
    }

    @Test
    public void paramsHideTheFilterForTheOriginalAndSaveTheChoice() {
        AppParamsFragment params = Robolectric.setupActivity(MainActivity.class).paramsFragment;
        // The details start hidden because the original option starts checked.
        assertEquals(View.INVISIBLE, params.detailsView.getVisibility());
        params.originalCheck.setChecked(false);
        assertEquals(View.VISIBLE, params.detailsView.getVisibility());
        params.filterGroup.check(R.id.filter_gray);
        params.manualCropCheck.setChecked(true);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // save() reports true, and the values can be read back at once from the same preferences.
        assertTrue(params.save(preferences.edit()));
        assertFalse(preferences.getBoolean(AppParamsFragment.KEY_ORIGINAL, true));
        assertEquals(AppParamsFragment.FILTER_GRAY, preferences.getString(AppParamsFragment.KEY_FILTER, null));
        assertTrue(preferences.getBoolean(AppParamsFragment.KEY_MANUAL_CROP, false));
        params.originalCheck.setChecked(true);
        assertEquals(View.INVISIBLE, params.detailsView.getVisibility());
    }
}
