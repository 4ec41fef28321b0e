package it.medieval.castle.gui.worker;

/**
 * 
 * Tells how a task handles its progress fragment while running.
 *
 */
public enum TaskFragmentType
	{
	TFT_NORMAL,
	TFT_UNCLOSABLE,
	TFT_NOFRAGMENT;
	
	}
