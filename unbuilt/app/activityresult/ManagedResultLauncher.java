/*
 * Implements the launcher by forwarding each registration, with its contract, callback and
 * continuation, to the ActivityResultsManager given at construction, and returns that result.
 */
package app.activityresult;

public final class ManagedResultLauncher implements ResultLauncher {
    private final ActivityResultsManager resultsManager;

    public ManagedResultLauncher(ActivityResultsManager activityResultsManager) {
        super();
        this.resultsManager = activityResultsManager;
    }

    @Override
    public Object registerForActivityResult(ActivityContract contract, ResultCallback callback, Fg.e_2 continuation) {
        return this.resultsManager.registerForActivityResult(contract, callback, continuation);
    }
}
