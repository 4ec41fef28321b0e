/*
 * Fixed attributes for phone book items, returned per call by PbapFileItem.getInfo: Bluetooth FAT
 * type, compression level 9, never writable, shown as "read-only".
 */
package it.medieval.castle.bluetooth.pbap;

import it.medieval.castle.cache.FatType;
import it.medieval.castle.cache.FileAttributes;

final class ReadOnlyFileMode extends
	FileAttributes
{
	@Override
	public final FatType getFatType()
	{
		return FatType.FAT_BLUETOOTH;
	}
	
	@Override
	public final int getCompressionLevel()
	{
		return 9;
	}
	
	@Override
	public final boolean isWritable()
	{
		return false;
	}
	
	@Override
	public final String toString()
	{
		return "read-only";
	}
}
