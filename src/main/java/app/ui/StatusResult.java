/*
 * Base of the task results; hasError treats every nonzero status as a failure.
 */
package app.ui;

/**
 * The outcome of a task. Status 0 is no error; the tasks use 1 for out of memory, 3 for any other
 * failure and 4 for no corners.
 */
public class StatusResult {
    public int status;

    /**
     * Leaves status at 0, so a result built this way counts as a success.
     */
    public StatusResult() {
    }

    public StatusResult(int status) {
        this.status = status;
    }

    public boolean hasError() {
        return status != 0;
    }
}
