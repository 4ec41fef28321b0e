/*
 * Declares what a worker host exposes: its TaskFragmentType settings, a factory building a
 * BaseFragment for a page, three boolean flags, and a check for a named option.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.ambient.Page;

/******************************************************************************
**
**	Worker host context
**
******************************************************************************/
public interface WorkerContext
{	//--------------------------
	public TaskFragmentType getSettings();
	public BaseFragment createFragment(Page ambient);
	public boolean isCancelable();
	public boolean isReusable();

	public boolean isSilent();
	public boolean hasOption(String option);
}
