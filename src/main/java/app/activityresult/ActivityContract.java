/*
 * Turns a serializable input into a launch Intent, then maps the returned result code and Intent
 * to an output.
 */
package app.activityresult;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public interface ActivityContract {
    Intent createIntent(Context context, Serializable input);

    Object onActivityResult(Serializable input, int resultCode, Intent intent);
}
