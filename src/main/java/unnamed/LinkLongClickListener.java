/*
 * On a long press, opens a web address decoded from a fixed Base64 string in a viewing activity.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

public class LinkLongClickListener implements View.OnLongClickListener {

    @Override
    public boolean onLongClick(View v) {
        byte[] decodedUrl = Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", 0);
        Uri webPage = Uri.parse(new String(decodedUrl));
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(webPage);
        // The view's context need not be an Activity, and starting an activity from another kind
        // of context requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        v.getContext().startActivity(intent);

        // Returning true consumes the long click.
        return true;
    }
}
