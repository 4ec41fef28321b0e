/*
 * Fixed attributes: never writable, FAT_WINDOWS format, compression level 9, and the label
 * "read-only".
 */
package it.medieval.castle.cache2;

import it.medieval.castle.cache.FatType;
import it.medieval.castle.cache.FileAttributes;

final class ReadOnlyPolicy extends 
	FileAttributes {
	
	@Override
	public final FatType getFatType () {
		return FatType.FAT_WINDOWS;
	}

	@Override
	public final int getCompressionLevel () {
		return 0x09;
	}

	@Override
	public final boolean isWritable () {
		return false;
	}

	@Override
	public final String toString () {
		return "read-only";
	}
}
