package it.medieval.castle.link;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

/**
 * A list of {@link ExtraDataBlock} instances that have been parsed from a Shell Link file.
 * 
 */
public final class ExtraDataList extends ArrayList {
	/**
	 * Parses a Shell Link ExtraDataList section returning the corresponding
	 * collection of {@link ExtraDataBlock} instances.
	 * 
	 * @param src						The input buffer the binary data is to be read from.
	 * @return							A <i>ExtraDataList</i> instance that contains the data
	 * 									read from the input buffer in a way which is compliant
	 * 									with the Shell Link Binary File Format specification.
	 * @throws UnsupportedEncodingException
	 * 									If reading a string from a data block raises the very
	 * 									same exception.
	 * @throws DataFormatException		If some data being read in a position which assumed to
	 * 									start a valid data block hints otherwise.
	 */
	public static final ExtraDataList parse( ByteBuffer src ) throws UnsupportedEncodingException, DataFormatException {
		final ExtraDataList edList = new ExtraDataList();

		// First parse the header of following ExtraDataBlock (if any), and then create the
		// corresponding item and parse its contents, until a TerminalBlock is found:
		while( src.remaining() > 0 ) {
			// A size below 4 ends the list; any bytes after the TerminalBlock are left unread.
			while( src.remaining() > 0 ) {
				// The declared size counts from blPos, so the next block begins at blPos + bLen.
				final int	blPos		= src.position();
				final long	bLen		= ByteBufferUtils.readUnsignedInt( src );

				// A size lower than 4 bytes marks the TerminalBlock:
				if( bLen < 4L ) return edList;

				// The declared size must fit within the data available from the block start:
				if( bLen > (long) ( src.limit() - blPos ) ) throw new DataFormatException( "ExtraDataList::parse> "
						+ "Block size (" + Long.toString( bLen ) + ") exceeds the available data." );

				// Blocks of at least 8 bytes carry a signature followed by their contents:
				if( bLen >= 8L ) {
					// Obtain Block signature, create instance and parse contents:
					final long			bSig	= ByteBufferUtils.readUnsignedInt( src );
					final ExtraDataBlock	edb;
					// The TrackerDataBlock constructor throws DataFormatException unless bLen is
					// 96. Blocks of 4 to 7 bytes have no signature and are skipped without adding
					// an entry.
					if( bSig == 0xA0000003L ) {
						edb = new TrackerDataBlock( bLen );
					} else {
						edb = new UnknownExtraBlock( bLen, bSig );
					}
					// Whatever readFrom consumes, the position is then set to blPos + bLen, so a
					// block that reads less or more than its size does not shift the next one.
					edb.readFrom( src );
					edList.add( edb );
				}

				// And skip to the next block (or to the end of the Shell Link Binary File):
				( (Buffer) src ).position( (int) bLen + blPos );
			}
		}

		// Returns the ExtraDataList loaded from the bottom sections of the Shell Link Binary File:
		return edList;
	}
}
