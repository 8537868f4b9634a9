/*
 * A progress dialog with the loading message that back and outside taps cannot dismiss, so it
 * stays until code dismisses it.
 */
package beauty.anime.girls.comic.wallpapers;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog shown while the config is fetched.
 */
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
        setMessage(context.getString(R.string.loading));
        setCancelable(false);
    }
}
