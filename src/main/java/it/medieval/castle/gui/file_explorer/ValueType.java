package it.medieval.castle.gui.file_explorer;

/**
 * Kind of value a zoom control works with: whole steps (grid columns) or a free scale.
 */
public enum ValueType
	{
	ZT_INTEGER,
	ZT_SCALAR
	}
