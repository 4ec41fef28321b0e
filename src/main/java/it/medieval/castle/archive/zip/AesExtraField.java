/*
 * Describes the AES extra data of a ZIP entry: the version, the real compression method and the
 * key strength code. The key size in bits and the salt size in bytes are derived from the strength
 * code, and writeTo serializes the fields for a header.
 */
package it.medieval.castle.archive.zip;

import java.io.IOException;

final class AesExtraField
{
	protected final static int AES_VERSION_AE1           = 0x0001;
	protected final static int AES_VERSION_AE2           = 0x0002;
	
	protected final static int COMP_AES                  = 99;

	protected final static int AES_STRENGTH_128          = 0x0001;
	protected final static int AES_STRENGTH_192          = 0x0002;
	protected final static int AES_STRENGTH_256          = 0x0003;
	
	protected final int version;
	protected final int compressionMethod;
	protected final int strength;
	protected final int keySize;
	protected final int saltSize;
	
	public AesExtraField(int _version, int _compressionMethod, int _strength)
	{
		version           = _version;
		compressionMethod = _compressionMethod;
		strength          = _strength;
		
		int k;
		switch (strength)
		{
		case AES_STRENGTH_128:
			k = 128;
			break;
		case AES_STRENGTH_192:
			k = 192;
			break;
		case AES_STRENGTH_256:
			k = 256;
			break;
		default:
			// An unknown strength code gives key and salt sizes of 0, which both isValid and the
			// reader's salt-size check reject.
			k = 0;
		}
		
		keySize           = k;
		saltSize          = keySize >>> 4;  // Salt is half the key length, in bytes
	}
	
	public final void writeTo(LittleEndianWriter littleEndianWriter) throws IOException
	{
		// 2 bytes: integer (version number - AE1 or AE2)
		// 2 bytes: ASCII "AE"
		// 1 byte: int (key strength - 1, 2 or 3)
		// 2 bytes: le compression
		
		littleEndianWriter.writeShort((short) version);
		// Seven bytes are written in all (2 + 2 + 1 + 2); this constant is the "AE" marker from
		// the layout above.
		littleEndianWriter.writeShort((short) 0x4541);
		littleEndianWriter.writeByte((byte) strength);
		littleEndianWriter.writeShort((short) compressionMethod);
	}

	public final boolean isValid()
	{
		// Accepts versions 1 to 2 and strengths 1 to 3.
		return (version > 0) && (version <= AES_VERSION_AE2) && (strength > 0) && (strength <= AES_STRENGTH_256);
	}
}
