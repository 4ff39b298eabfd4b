/*
 * Callbacks for reporting a task's progress as a percentage, or an error.
 */
package TalvoLio;

public interface ProgressListener {
    public void fireError(int errorCode, String description);
    public void fireProgress(int percentDone);
}
