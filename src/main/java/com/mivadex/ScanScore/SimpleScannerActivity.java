/*
 * Full-screen camera scanner that returns the text of the first barcode it decodes. The camera
 * runs only between onResume and onPause, and handleResult sends the text back under "QRCode" with
 * RESULT_OK, then finishes.
 */
package com.mivadex.ScanScore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivadex.ScanScore.util.ParcelableHolder;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class SimpleScannerActivity extends Activity implements ZXingScannerView.ResultHandler{
    public static final String PREFERENCES_NAME = "Preferences name";
    public static final String FORCE_SINGLE_SHOT = "force-single-shot";
    /**
     * Created in onCreate and used as the activity's entire content view.
     */
    public ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);


    }
    @Override
    public void onPause() {
        super.onPause();
        // Stopping here frees the camera whenever the activity leaves the foreground; onResume
        // restarts it.
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered before the camera starts, so every decoded frame reaches
        // handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void handleResult(Result result) {
        Log.v("RESULTTTTTTTTTTTTT", result.getText()); // Prints scan results
        Log.v("", result.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)
        scannerView.resumeCameraPreview(this);
        String dataReturn = result.getText();
        // "QRCode" is the key that QRCodeActivity.onActivityResult reads.
        Intent dataToPass = new Intent().putExtra("QRCode", dataReturn);
        setResult(RESULT_OK, dataToPass);
        finish();
    }

    /**
     * Writes the same extras as QRCodeActivity.newIntent apart from the value, though nothing in
     * this class reads them.
     */
    public static Intent newIntent(@NonNull Context packageContext, @NonNull SdkFactory sdkFactory, @NonNull String pictureSink, @Nullable String preferencesName, boolean forceSingleShot) {
        Intent intent = new Intent(packageContext, SimpleScannerActivity.class);
        intent.putExtra("sdk-factory", new ParcelableHolder(sdkFactory));
        intent.putExtra("picture-sink", pictureSink);
        intent.putExtra(PREFERENCES_NAME, preferencesName);
        intent.putExtra(FORCE_SINGLE_SHOT, forceSingleShot);
        return intent;
    }
}
