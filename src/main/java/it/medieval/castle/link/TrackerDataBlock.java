package it.medieval.castle.link;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.zip.DataFormatException;

/**
 * An implementation of {@link ExtraDataBlock} used to read data from Tracker
 * Data Blocks of the Shell Link Binary File Format.
 * 
 */
public final class TrackerDataBlock extends ExtraDataBlock {
	// -------- Instance fields --------

	/** UInt32 that specifies the length of the remaining TrackerDataBlock structure.*/
	public long		length;
	/** UInt32 that specifies the version of the TrackerDataBlock structure. */
	public long		version;
	/** A {@link String} that specifies the name of the machine where the file was last known to reside.*/
	public String	machineId;
	/** An {@code array of {@link UUID}s} that specifies the <i>droid volume identifier</i> and the
	 * <i>droid birth volume identifier</i>.
	 * <p>
	 * The first item in the array is {@code droidVolumeIds[0]}, whereas the second is {@code droidVolumeIds[1]}.
	 */
	public UUID[]	droidVolumeIds;
	/** An {@code array of {@link UUID}s} that specifies the <i>object identifier</i> and the
	 * <i>birth object identifier</i>.
	 * <p>
	 * The first item in the array is {@code droidFileIds[0]}, whereas the second is {@code droidFileIds[1]}.
	 */
	public UUID[]	droidFileIds;

	public TrackerDataBlock( long bSize ) throws DataFormatException {
		// super must run first, so the size is checked afterwards; a wrong size throws before
		// readFrom can run.
		super( bSize );

		// Verify the declared fixed block size for this ExtraDataBlock:
		if( bSize != 96L ) throw new DataFormatException( "Xtra_TrackerDataBlock> "
				+ "Given block size (" + Long.toString( bSize ) + ") is not valid for this extra data block." );
	}

	@Override
	public final void readFrom( ByteBuffer src ) throws UnsupportedEncodingException {
		// Read all fields that concur to define a valid TrackerDataBlock entity:
		length = ByteBufferUtils.readUnsignedInt( src );
		version = ByteBufferUtils.readUnsignedInt( src );
		// The machine field takes length - 72 bytes. A length of 88 (96 minus size and signature)
		// gives 16, leaving 64 bytes for the four GUIDs. The read follows the declared length, so
		// any other value shifts where the GUIDs are read, and 72 or less reads an empty string
		// and consumes nothing.
		machineId = ByteBufferUtils.readString( src, false, (int) ( length - 72L ) );

		// Read droidVolumeIds[] and droidFileIds[] arrays:
		droidVolumeIds = new UUID[ 2 ];
		// readUUID restores the buffer's byte order after each call.
		droidVolumeIds[0] = ByteBufferUtils.readUUID( src );
		droidVolumeIds[1] = ByteBufferUtils.readUUID( src );
		droidFileIds = new UUID[ 2 ];
		droidFileIds[0] = ByteBufferUtils.readUUID( src );
		droidFileIds[1] = ByteBufferUtils.readUUID( src );
	}
}
