/*
 * Receives the input a launch was started with, together with the output its contract produced.
 */
package app.activityresult;

import java.io.Serializable;

public interface ResultCallback {
    void onResult(Serializable input, Object output);
}
