/*
 * Registers an activity contract with a callback as a suspending call that takes a Kotlin
 * continuation; the nested helper supplies a no-op callback when the caller leaves it out.
 */
package app.activityresult;

import java.io.Serializable;

public interface ResultLauncher {
    Object registerForActivityResult(ActivityContract contract,
                                     ResultCallback callback,
                                     kotlin.coroutines.Continuation continuation);

    /**
     * Static helpers that apply default arguments and then delegate to the launcher's own
     * registerForActivityResult.
     */
    abstract class DefaultImpls {
        // Fills in the default callback when bit 2 of the mask is set.
        public static Object registerForActivityResultWithDefaults(ResultLauncher launcher, ActivityContract contract, ResultCallback callback, kotlin.coroutines.Continuation continuation, int defaultsMask, Object superCall) {
            // A non-null superCall marks a super call with defaults, which this helper rejects
            // before any defaults are applied.
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: registerForActivityResult");
            } else {
                if ((defaultsMask & 2) != 0) {
                    callback = (input, output) -> ignoreResult(input, output);
                }

                return launcher.registerForActivityResult(contract, callback, continuation);
            }
        }

        // Default callback: does nothing with the result.
        private static void ignoreResult(Serializable input, Object output) {
        }
    }
}
