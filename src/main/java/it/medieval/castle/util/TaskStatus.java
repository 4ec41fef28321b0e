package it.medieval.castle.util;

/**
 * Reports the status of a running task to the client
 */
public interface TaskStatus {

	/**
	 * @return {@code true} if the task has terminated
	 */
	boolean isFinished();
	
	/**
	 * @return the duration
	 */
	long getExpectedSize();
}
