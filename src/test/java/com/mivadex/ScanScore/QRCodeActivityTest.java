/*
 * Drives QRCodeActivity directly from its newIntent under Robolectric. A given code is shown in
 * green, stored under 'QRCode' in default preferences and drawn as a QR image, yet Continue still
 * opens SimpleScannerActivity. A scanned code replaces the shown one, and a second Continue
 * finishes with it. Back finishes the activity even when no code was given.
 */
package com.mivadex.ScanScore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {
    @Test
    public void showsAndStoresTheCodeScansAnotherAndReturnsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // No MainActivity runs here, so the static identity is set directly and its factory is
        // passed to newIntent.
        MainActivity.mIdentity = new MainIdentity(new SdkFactory(app));
        Intent intent = QRCodeActivity.newIntent(app, MainActivity.mIdentity.sdkFactory,
                app.getCacheDir().getAbsolutePath(), null, false, "SHEET-1");
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        assertEquals("SHEET-1", activity.codeValueView.getText().toString());
        // A given code is shown in the green colour resource and is written to preferences as soon
        // as the activity is set up.
        assertEquals(app.getColor(R.color.holo_green_dark), activity.codeValueView.getCurrentTextColor());
        assertEquals("SHEET-1", PreferenceManager.getDefaultSharedPreferences(app).getString("QRCode", null));
        assertNotNull(activity.qrImageView.getDrawable());

        // A given code is only shown: Continue still opens the scanner.
        activity.continueButton.performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SimpleScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("QRCode", "SHEET-2"));
        assertEquals("SHEET-2", activity.codeValueView.getText().toString());

        // Once a scanned code is showing, Continue finishes and returns that code instead of
        // opening the scanner again.
        activity.continueButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals("SHEET-2", shadowOf(activity).getResultIntent().getStringExtra("QRCode"));
    }

    @Test
    public void backClosesTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = QRCodeActivity.newIntent(app, new SdkFactory(app), app.getCacheDir().getAbsolutePath(), null, false, null);
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
