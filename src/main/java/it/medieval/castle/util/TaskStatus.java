package it.medieval.castle.util;

/**
 * Reports the status of a running task to the client
 */
public interface TaskStatus {

	/**
	 * @return {@code true} if the task has terminated
	 */
	boolean isDone();
	
	/**
	 * @return the duration
	 */
	long getDuration();
}
