/*
 * Three constants naming file reference forms; no behavior attached.
 */
package it.medieval.castle.cache;

public enum FileUriType {
	FUT_URL,
	FUT_UNC,
	FUT_URI
}
