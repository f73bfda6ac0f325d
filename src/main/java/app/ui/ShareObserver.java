package app.ui;

import android.app.Activity;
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

/**
 * Turns each new list of shared items into a share chooser started from the activity.
 */
public final class ShareObserver implements Observer {
    public final MainActivity activity;

    @Override
    public final void onChanged(Object o) {
        Activity activity2 = this.activity;
        List list = (List) o;
        Objects.requireNonNull(activity2);
        Intent intent = null;
        // An empty list builds no intent, so nothing is started.
        if (list.size() == 1) {
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws IllegalArgumentException.
            String authority = activity2.getPackageName() + ".fileprovider";
            SharedItem item = (SharedItem) list.get(0);
            Objects.requireNonNull(item);
            Uri fileUri = FileProvider.getUriForFile(activity2, authority, new File(item.path));
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType(item.mimeType);
        } else if (list.size() > 1) {
            // One Uri an item; the items share the first one's type.
            ArrayList arrayList = new ArrayList();
            Iterator it = list.iterator();
            String authority = activity2.getPackageName() + ".fileprovider";
            while (it.hasNext()) {
                SharedItem item = (SharedItem) it.next();
                Objects.requireNonNull(item);
                arrayList.add(FileProvider.getUriForFile(activity2, authority, new File(item.path)));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayList);
            intent.setType(((SharedItem) list.get(0)).mimeType);
        }
        if (intent != null) {
            Intent intent2 = Intent.createChooser(intent, activity2.getString(R.string.share_output_title));
            // setFlags replaces the chooser's existing flags. The read grant lets the receiving
            // app open the content Uri.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity2.startActivity(intent2);
        }
    }

    public ShareObserver(MainActivity activity) {
        this.activity = activity;
    }
}
