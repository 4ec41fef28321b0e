/*
 * Abstract base whose only member is release; ProtocolWorker and its subclasses build on it.
 */
package it.medieval.castle.gui.worker;

abstract class WorkerTask
{	public abstract void release();
}
