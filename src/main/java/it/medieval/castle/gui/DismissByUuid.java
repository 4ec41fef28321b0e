/*
 * Handles an activity result by finding the page with the stored UUID in the context's ambient
 * and, when found, calling isAnyTaskActive on its state; the result code and data are ignored.
 */
package it.medieval.castle.gui;

import android.content.Intent;

import it.medieval.castle.gui.ambient.Page;

import java.util.UUID;

public final class DismissByUuid extends ActivityResultRouter
{
	private final UUID	uuid;

	// Constructor with UUID value
	//
	public DismissByUuid(final UUID uuid)
	{
		super();

		this.uuid = uuid;
	}

	@Override
	public final void onActivityResult(final A_Ambient context, final int resultCode, final Intent data)
	{
		if (context != null)
		{
			final Page page;
			
			if ((page = context.getAmbient().findPage(this.uuid)) != null)
			{
				page.getState()
					.isAnyTaskActive();
			}
		}
	}
}
