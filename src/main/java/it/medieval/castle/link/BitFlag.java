/*
 * Gives each flag constant the bit mask it matches in a packed integer.
 */
package it.medieval.castle.link;

public interface BitFlag
{
	int getMask();
}
