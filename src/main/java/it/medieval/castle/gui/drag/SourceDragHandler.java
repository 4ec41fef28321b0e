/*
 * Intermediate base that fixes the drop destination to the page given at construction, whichever
 * view receives the drop.
 */
package it.medieval.castle.gui.drag;

import android.view.View;

import it.medieval.castle.gui.ambient.Page;

abstract class SourceDragHandler extends DragHandler {
	
	
	
	
	// Vars
	private final Page source;
	
	//
	public SourceDragHandler(final Page source) {
		// This constructor leaves continuous false through DragHandler's default constructor.
		this.source = source;
	}
	public SourceDragHandler(final Page source, final boolean continuous) {
		super(continuous);
		this.source = source;
	}


	/*======================================================================================*/
	
	// ===================================== OVERRIDE ======================================
	
	@Override
	protected final Page getTarget(final View dragView) {
		return source;
	}


	/*======================================================================================*/
}
