package it.medieval.castle.bluetooth;

/**
 * Allows the caller to monitor the progress of a (possibly long) running task
 */
public interface ProgressListener {
	
	/**
	 * The {@code onProgress} event is fired to report any kind of progress toward the 
	 * accomplishment of a (possibly long) running task.
	 * 
	 * @param max the maximum progress value
	 * @param current the current progress that must be reported
	 */
	void onProgress(int max, int current);

	/**
	 * The {@code onDone} event is fired to report a task has finished
	 */
	void onDone();
}
