package com.mivadex.ScanScore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startOpensTheCodeScreenWithTheStoredCode() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("QRCode", "SHEET-7").commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SHEET-7", next.getStringExtra("QRCode"));
        assertEquals(MainActivity.mIdentity.SdkFactory, next.<com.mivadex.ScanScore.util.ParcelableHolder>getParcelableExtra("sdk-factory").get());
    }
}
