/*
 * Reads a length-prefixed list of byte items, each with its own 16-bit size, up to a zero-size
 * terminal entry, and keeps the item payloads in order.
 */
package it.medieval.castle.link;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

public final class IdList extends ArrayList<byte[]>
{
	public static final IdList load(final ByteBuffer buffer) throws DataFormatException
	{
		// The count leaves out these two bytes but includes the terminal entry, so 2 is the
		// smallest list accepted.
		int listSize = 0xFFFF & buffer.getShort();

		if (listSize < 2)
		{
			throw new DataFormatException("LinkTargetIDList::load> IDListSize is lower than " + Long.toString(2L) + " (minimum structure size) found: " + Long.toString(listSize));
		}

		final IdList idList = new IdList();
		int itemSize;

		// Items are read until the zero-sized terminal entry
		while (true)
		{
			itemSize = 0xFFFF & buffer.getShort();
			// Every size field counts against the list size, the terminal one included: a list
			// size of 8 holding one item of size 6 goes 6, then 2, then 0.
			listSize -= 2;

			if (itemSize == 0)
			{
				break;
			}
			else if (itemSize < 2 || itemSize - 2 > listSize)
			{
				throw new DataFormatException("LinkTargetIDList::load> ItemIDSize is greater than current IDListSize: IDListSize (remaining bytes) " + Integer.toString(listSize) + ", ItemIDSize (+2) " + Integer.toString(itemSize));
			}

			itemSize -= 2;
			final byte[] data = new byte[itemSize];

			buffer.get(data);
			idList.add(data);
			listSize -= itemSize;
		}

		if (listSize > 0)
		{
			throw new DataFormatException("LinkTargetIDList::load> TerminalID found while the IDListSize still not reached 0: IDListSize (remaining bytes) " + Integer.toString(listSize));
		}

		return idList;
	}
}
