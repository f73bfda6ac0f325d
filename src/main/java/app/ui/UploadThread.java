package app.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.mivadex.ScanScore.ImagesGallery;
import com.mivadex.ScanScore.R;
import com.mivadex.ScanScore.util.UploadFileTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads on its own thread, waits for the reply and shows it in a dialog on the UI thread.
 */
public class UploadThread extends Thread {
    public final ImagesGallery gallery;

    @Override
    public void run() {
        //Upload The Images To The Server/
        try {
            UploadFileTask asyncTask = new UploadFileTask();
            asyncTask.execute(gallery.qrCode);
            // get() blocks until the task finishes, which is why this runs on a separate Thread.
            String result = asyncTask.get();
            JSONObject reader = new JSONObject(result);
            // A reply without a "result" key throws JSONException; a failure is shown like a reply,
            // so the spinner never stays.
            gallery.uploadResponse = reader.getString("result");//Parsing of the Server's Response
            // Only this exact text counts as success. It is then replaced by a localized message
            // and the shared list by a new empty one. Any other reply is shown as-is.
            if (gallery.uploadResponse.equals("Image uploaded!")) {//Checking the Server's Responce
                gallery.uploadResponse = gallery.activity.getString(R.string.FileSuccess);
                ImagesGallery.imagesGallery = new ArrayList<Bitmap>();//clear the array List
            }
        } catch (ExecutionException | InterruptedException | JSONException e) {
            e.printStackTrace();
            gallery.uploadResponse = gallery.activity.getString(R.string.UploadFailed);
        }
        //Insert the Response Messages int the UI Thread
        gallery.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Hide the Dialog
                gallery.progressDialog.dismiss();
                //Generate The Message
                String resultString = gallery.uploadResponse;
                //Show the Message
                AlertDialog.Builder builder = new AlertDialog.Builder(gallery);
                builder.setMessage(resultString);
                builder.setCancelable(true);
                builder.setPositiveButton("Ok", new OkListener(gallery));
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public UploadThread(ImagesGallery imagesGallery) {
        gallery = imagesGallery;
    }
}
