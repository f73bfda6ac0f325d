/*
 * Turns each new list of shared items into a share chooser. One item becomes an ACTION_SEND intent
 * and several become ACTION_SEND_MULTIPLE, while an empty list leaves the intent null so nothing
 * starts. Each path becomes a content Uri from FileProvider under the package name plus
 * ".fileprovider", so "com.example" gives "com.example.fileprovider".
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;

import com.mivadex.ScanScore.MainActivity;
import com.mivadex.ScanScore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class ShareObserver implements Observer<List<SharedItem>> {
    public final MainActivity activity;

    @Override
    public final void onChanged(List<SharedItem> list) {
        Objects.requireNonNull(activity);
        Intent intent = null;
        if (list.size() == 1) {
            String authority = activity.getPackageName() + ".fileprovider";
            SharedItem item = list.get(0);
            Objects.requireNonNull(item);
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for that authority.
            Uri fileUri = FileProvider.getUriForFile(activity, authority, new File(item.path));
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType(item.mimeType);
        } else if (list.size() > 1) {
            // One Uri an item; the items share the first one's type.
            ArrayList<Uri> uris = new ArrayList<>();
            Iterator<SharedItem> it = list.iterator();
            String authority = activity.getPackageName() + ".fileprovider";
            while (it.hasNext()) {
                SharedItem item = it.next();
                Objects.requireNonNull(item);
                uris.add(FileProvider.getUriForFile(activity, authority, new File(item.path)));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType(list.get(0).mimeType);
        }
        if (intent != null) {
            Intent chooser = Intent.createChooser(intent, activity.getString(R.string.share_output_title));
            // setFlags replaces any flags already on the chooser; the read grant lets the
            // receiving app open the content Uris.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooser);
        }
    }

    public ShareObserver(MainActivity activity) {
        this.activity = activity;
    }
}
