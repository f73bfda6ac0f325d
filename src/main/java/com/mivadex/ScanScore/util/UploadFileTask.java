package com.mivadex.ScanScore.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.mivadex.ScanScore.ImagesGallery;
import com.mivadex.ScanScore.MainActivity;
import com.alvizo.imagesdk.ImageSdkLibrary;
import com.alvizo.imagesdk.ImageWriter;
import com.alvizo.imagesdk.ImageWriterException;
import com.alvizo.imagesdk.MetaImage;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds one PDF from all gallery images, posts it with the qr field, and returns the response
 * body or "{}".
 */
public class UploadFileTask extends AsyncTask<String, Void, String> {
    public String serverUrl = System.getProperty("scanscore.upload.url", "https://api.scan-service.example/scan/v1/");

    @Override
    public String doInBackground(String... strings) {

        File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "Alvizo");

        // The false result when the directory already exists is ignored.
        storageDir.mkdirs();
        // Every run uses the same path.
        final String pdfFileName = new File(storageDir, "ScannedSheetMusic.pdf").getAbsolutePath();
        try (ImageWriter imageWriter = MainActivity.mIdentity.sdkFactory.createImageWriter(ImageSdkLibrary.IMAGE_WRITER_PDF)) {

            imageWriter.open(pdfFileName); // Open pdf file for write
            // Additional parameters is not required
            Bundle params = new Bundle();
            // Configure PDF Writer
            imageWriter.configure(params);
            // Pages are written in gallery order.
            for (int i = 0; i < ImagesGallery.imagesGallery.size(); i++)
                imageWriter.write(new MetaImage(ImagesGallery.imagesGallery.get(i))); // Write all pages to PDF file
        } catch (ImageWriterException e) {
            // No upload after a writer error, or a stale or partial file at that path would go;
            // callers get the failure answer.
            Log.e("ImageSDK", "Error on save file", e);
            return "{}";
        }


        // This runs after try-with-resources has closed the writer, so the PDF is complete before
        // it is attached.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("qr",strings[0]);

        File pdfFile = new File(pdfFileName);

        multipartBuilder.addFormDataPart("image", "image.pdf",
                RequestBody.create(MediaType.parse("application/pdf"), pdfFile));

        // The listener discards progress values.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(multipartBuilder.build(), new ProgressRequestBody.Listener() {
            @Override
            public void onProgress(int progress) {
            }
        });

        Request request = new Request.Builder()
                .url(serverUrl)
                .post(progressRequestBody)
                .build();

        // execute the request
        try {
            Call call = new OkHttpClient().newCall(request);
            // The body is returned for any status code, not just success.
            return call.execute().body().string();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // On network failure, as on a writer error, callers get an empty JSON object.
        return "{}";
    }

}
