/*
 * A single-method source that hands out one FileItem on request.
 */
package it.medieval.castle.cache;

public interface ItemProvider {
	FileItem getItem();
}
