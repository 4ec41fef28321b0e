package it.medieval.castle.link;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.zip.DataFormatException;

/**
 * This class models the header section of the Shell Link Binary File Format.
 * <p>
 * Headers are loaded from a {@link ByteBuffer} filled with binary data conformant to the
 * Binary File Format of Shell Link files through the {@link #load(ByteBuffer)} method.
 *
 */
public final class ShellLinkHeader {
	// -------- Constants --------

	/** The correct identifier for the Shell Link class. */
	private static final UUID	LINK_CLSID	= UUID.fromString("00021401-0000-0000-C000-000000000046");

	// -------- Common instance fields --------

	/**
	 * UInt64 value that specifies the creation time of the target referenced by the Link.
	 * <p>
	 * <b>Important:</b> the value of this field has already been translated to be directly
	 * compatible with the 64 bit <i>epoch</i> recorded as a long value by the {@link java.util.Date}
	 * class, so that it can be used directly as a timestamp in milliseconds.
	 */
	public long creationTime;
	/**
	 * UInt64 value that specifies the access time of the target referenced by the Link.
	 * <p>
	 * <b>Important:</b> the value of this field has already been translated to be directly
	 * compatible with the 64 bit <i>epoch</i> recorded as a long value by the {@link java.util.Date}
	 * class, so that it can be used directly as a timestamp in milliseconds.
	 */
	public long accessTime;
	/**
	 * UInt64 value that specifies the write time of the target referenced by the Link.
	 * <p>
	 * <b>Important:</b> the value of this field has already been translated to be directly
	 * compatible with the 64 bit <i>epoch</i> recorded as a long value by the {@link java.util.Date}
	 * class, so that it can be used directly as a timestamp in milliseconds.
	 */
	public long writeTime;

	/**
	 * UInt32 value that specifies the size, in bytes, of the target referenced by the Link.
	 */
	public long fileSize;
	/** This value is used to indicate an icon number for the Link. */
	public int iconIndex;
	/**
	 * UInt32 value that indicates how the target window should be initially shown when the
	 * shell link is executed.
	 */
	public long showCommand;

	/**
	 * This UInt16 value contains the <i>hotkey</i> that has been associated with the Link:
	 * the virtual code of the requested key (lowest byte), and the modifier-key flags (high byte).
	 */
	public short hotKey;
	/** UInt16 field reserved and to be ignored. */
	private short reserved1;
	/** UInt32 fields reserved and to be ignored. */
	private int reserved2, reserved3;

	/** Flags indicating elements that are present in the Shell Link Binary File. */
	public final LinkFlags linkFlags;
	/** Flags that indicate properties of the file or directory associated by the Link. */
	public final FileAttributeFlags fileAttributes;

	/**
	 * Only empty {@link ShellLinkHeader}s can be created externally, because the constructor
	 * invoked from the {@link #load(ByteBuffer)} method is <i>private</i>.
	 */
	public ShellLinkHeader() {
		// Just initialize internal fields:
		linkFlags = new LinkFlags();
		// Both constructors must assign linkFlags and fileAttributes, since those fields are
		// final.
		fileAttributes = new FileAttributeFlags();
	}

	/**
	 * (Private) instances can be created and initialized after having been detected as &quot;good&quot;
	 * header records of Shell Link files, only through the {@link #load(ByteBuffer)} method.
	 * 
	 * @param lflags	{@code int} value read as the {@link LinkFlags} UInt32.
	 * @param fattrs	{@code int} value read as the {@link FileAttributeFlags} UInt32.
	 */
	private ShellLinkHeader( int lflags, int fattrs ) {
		// Just initialize internal fields:
		linkFlags = new LinkFlags( lflags );
		fileAttributes = new FileAttributeFlags( fattrs );
	}

	/**
	 * Loads a {@link ShellLinkHeader} from a {@link ByteBuffer} (of which its current position
	 * is moved forward and readable length of bytes diminished as it is consumed) in a way
	 * that is compliant with the Shell Link Binary File Format.
	 * 
	 * @param src			The input buffer the header data is to be loaded from. Its
	 * 						current position will move forward of the exact number of
	 * 						bytes that are effectively read from it.
	 * @return				A {@link ShellLinkHeader} with all its properties loaded
	 * 						from the input {@link ByteBuffer}.
	 * @throws DataFormatException	If the header size or the link class identifier read
	 * 						from the source are not valid.
	 */
	public static final ShellLinkHeader load( ByteBuffer src ) throws DataFormatException {
		// Read internal fields as found inside the header record:
		final int		headerSize	= src.getInt();
		// The size is read in the buffer's own byte order, so the caller must set little-endian;
		// otherwise a valid size of 76 reads as 0x4C000000 and is rejected. Both reads happen
		// before either check. A rejected header has still consumed 20 bytes, and fewer than 20
		// remaining throws BufferUnderflowException rather than DataFormatException.
		final UUID		linkCLSID	= ByteBufferUtils.readUUID( src );

		// Verify that the content looks like a "good" header record:
		if( headerSize != 76 ) throw new DataFormatException( "ShellLinkHeader::load> "
				+ "HeaderSize is not valid: found " + Integer.toString( headerSize ) );
		// UUID.equals compares both 64-bit halves, so all 16 bytes of the identifier must match.
		if( !linkCLSID.equals( LINK_CLSID ) ) throw new DataFormatException( "ShellLinkHeader::load> "
				+ "LinkCLSID is not valid: found " + linkCLSID.toString() );

		// Prepare an instance of the header to be read from the stream:
		final ShellLinkHeader header = new ShellLinkHeader( src.getInt(), src.getInt() );
		// Java evaluates the two getInt() arguments above left to right, so the link flags are
		// read before the file attributes. The reads below must keep this order: 20 + 4 + 4 + 3×8
		// + 4 + 4 + 4 + 2 + 2 + 4 + 4 = 76 bytes, which equals the checked header size.
		header.creationTime = ByteBufferUtils.readFileTime( src );
		header.accessTime = ByteBufferUtils.readFileTime( src );
		header.writeTime = ByteBufferUtils.readFileTime( src );
		// Masked to unsigned, so sizes up to 0xFFFFFFFF stay non-negative.
		header.fileSize = ByteBufferUtils.readUnsignedInt( src );
		// Read as a signed int, so a stored 0xFFFFFFFF yields -1.
		header.iconIndex = src.getInt();
		header.showCommand = ByteBufferUtils.readUnsignedInt( src );
		header.hotKey = src.getShort();
		// The reserved fields are read only to move the position to the end of the 76-byte header.
		header.reserved1 = src.getShort();
		header.reserved2 = src.getInt();
		header.reserved3 = src.getInt();

		// Return the loaded content wrapped in a ShellLinkHeader instance:
		return header;
	}
}
