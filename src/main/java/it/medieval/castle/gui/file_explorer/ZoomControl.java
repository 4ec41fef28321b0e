package it.medieval.castle.gui.file_explorer;

/**
 * A view whose zoom the ZoomController edits: the range is getScrollOffset() to getItemWidth(),
 * getTextWidth() is the default and getItemHeight() the current value.
 */
public interface ZoomControl
	{
	ValueType getValueType();

	/** minimum zoom */
	float getScrollOffset();

	/** maximum zoom */
	float getItemWidth();

	/** default zoom */
	float getTextWidth();

	/** current zoom */
	float getItemHeight();

	/** sets the zoom, true when it changed */
	boolean setItemSpacing( float zoomLevel );
	}
