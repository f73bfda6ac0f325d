/*
 * Shows a code value as green text and as a 300 by 300 QR image, and hands that value back to the
 * caller. The value arrives either as the "QRCode" extra from newIntent, which is rendered at
 * once, or from SimpleScannerActivity, launched with request code 1 by the continue button.
 * onActivityResult renders the scanned text and sets hasResult, so the next press of the same
 * button returns the value with RESULT_OK instead of scanning again. Each render also saves the
 * value in the default shared preferences under "QRCode".
 */
package com.mivadex.ScanScore;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.mivadex.ScanScore.util.ParcelableHolder;
import com.mivadex.ScanScore.util.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.util.Hashtable;

public class QRCodeActivity extends AppCompatActivity {

    /**
     * Extra keys, spelled the same as in SimpleScannerActivity, under which newIntent stores the
     * preferences name and the single-shot flag.
     */
    public static final String PREFERENCES_NAME = "Preferences name";
    public static final String FORCE_SINGLE_SHOT = "force-single-shot";
    public File pictureSink;
    public boolean forceSingleShot;
    public Button continueButton;
    public TextView codeValueView;
    public ImageView qrImageView;
    public String qrCodeValue;
    /**
     * Set only in onActivityResult, so a value passed in through the intent alone still leaves the
     * continue button starting a new scan.
     */
    public boolean hasResult = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_layout);
        Intent intent = getIntent();
        ParcelableHolder holder = intent.getParcelableExtra("sdk-factory");

        SdkFactory sdkFactory = holder.get();
        // The picture-sink extra must name an existing directory, otherwise the activity is
        // finished.
        pictureSink = new File(intent.getStringExtra("picture-sink"));
        if (!pictureSink.exists() || !pictureSink.isDirectory()) {
            Log.w("ImageSDK", "Invalid picture sink specified: " + Utils.toDebugString(pictureSink));
            finish();
        }

        // When the extra is absent, the field's own default, false, is kept.
        forceSingleShot = intent.getBooleanExtra(FORCE_SINGLE_SHOT, forceSingleShot);

        //initialize button
        continueButton = findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasResult) {
                    Intent data = new Intent();
                    data.putExtra("QRCode", qrCodeValue);
                    setResult(RESULT_OK, data);
                    finish();

                }
                else {
                    File pictureSink = getExternalCacheDir();
                    // Null while external storage is unavailable; the app's own cache serves then.
                    if (pictureSink == null) pictureSink = getCacheDir();
                    // Request code 1 is the one onActivityResult checks before taking the scanned
                    // text.
                    startActivityForResult(SimpleScannerActivity.newIntent(QRCodeActivity.this, MainActivity.mIdentity.sdkFactory, pictureSink.getAbsolutePath(), "camera-prefs", true), 1);

                }

            }

        });

        qrImageView = findViewById(R.id.imageQR);
        codeValueView = findViewById(R.id.text_view_code_value);
        qrCodeValue = intent.getStringExtra("QRCode");
        // Without an initial value, the text and image views keep their layout contents until a
        // scan completes.
        if(qrCodeValue != null) {
            refreshCodeDisplay();
        }
        //request camera and file storage permission
        ActivityCompat.requestPermissions(QRCodeActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);

    }
    @Override
    public void onBackPressed(){
        // finishAffinity finishes this activity and the ones below it in the task with the same
        // affinity, so back leaves the app's screens instead of returning to the caller.
        finishAffinity();
    }

    /**
     * Packs the extras that onCreate reads; value may be null, in which case nothing is rendered
     * until a scan.
     */
    public static Intent newIntent(@NonNull Context packageContext, @NonNull SdkFactory sdkFactory, @NonNull String pictureSink, @Nullable String preferencesName, boolean forceSingleShot, String value) {
        Intent intent = new Intent(packageContext, QRCodeActivity.class);
        intent.putExtra("sdk-factory", new ParcelableHolder(sdkFactory));
        intent.putExtra("picture-sink", pictureSink);
        intent.putExtra(PREFERENCES_NAME, preferencesName);
        intent.putExtra(FORCE_SINGLE_SHOT, forceSingleShot);
        intent.putExtra("QRCode", value);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the scanner was left without a result
        if (requestCode == 1 && data != null) {

            qrCodeValue = data.getStringExtra("QRCode");
            refreshCodeDisplay();
            hasResult = true;
        }
    }
    /**
     * Saves with commit, which writes synchronously, so the value is stored before the text,
     * button label and image change.
     */
    public final void refreshCodeDisplay() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("QRCode", qrCodeValue);
        editor.commit();

        codeValueView.setText(qrCodeValue);
        codeValueView.setTextColor(getResources().getColor(R.color.holo_green_dark));

        continueButton.setText(R.string.StartScanning);


        // createBarCode returns null when encoding fails, and a null bitmap leaves the image view
        // empty.
        Bitmap bitmap = createBarCode(qrCodeValue, BarcodeFormat.QR_CODE, 300, 300);
        qrImageView.setImageBitmap(bitmap);
    }

    /**
     * Note the parameter order is height then width, while encode takes width first; with the 300
     * by 300 used here the order makes no difference. Formats other than QR_CODE and CODE_128
     * throw an unchecked RuntimeException that is not caught here.
     */
    public static Bitmap createBarCode(String code, BarcodeFormat format, int height, int width){

        try{
            Writer codeWriter;
            Hashtable hints = new Hashtable();//we use hints to specify ErroCorrectLeve, so no decode Error happen even QRCode Image has some damage
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);//ErrorCorrectLevel L,M,Q,H  (7% - 30%)
            if(format==BarcodeFormat.QR_CODE){
                codeWriter = new QRCodeWriter();

            }else if(format==BarcodeFormat.CODE_128){
                codeWriter = new Code128Writer();

            }else{
                throw new RuntimeException("Format Not supported.");
            }
            BitMatrix bitMatrix = codeWriter.encode(code, format, width, height, hints);

            // The bitmap takes the matrix's own size, which can differ from the requested one, so
            // the pixel loops never index outside it.
            width = bitMatrix.getWidth();
            height = bitMatrix.getHeight();
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // One setPixel per pixel, 90,000 calls for a 300 by 300 matrix: set bits
                    // become black, clear bits white.
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK :Color.WHITE);
                }
            }

            return bmp;

        }catch(WriterException e){
            e.printStackTrace();
            return null;
        }

    }
}
