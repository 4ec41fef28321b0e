package it.medieval.castle.archive;

import java.security.MessageDigest;
import java.security.Security;

/* Fast CRC32 engine */
public final class Crc32Digest extends MessageDigest implements Cloneable
{	
	/* CRC table */
	private static final int[] crcTable;
	
	/* CRC value */
	private int initialCrc = 0;
	private int crc = 0;
		
	/* Static constructor */
	static {
		int b, n, c;		
		crcTable = new int[256];
		
		for (n = 0; n < 256; n++)
		{
			for (c = n, b = 8; --b >= 0; )
				c = (c & 0x1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
			
			crcTable[n] = c;
		}
	};
	
	/* Creates a CRC32 digest */
	public Crc32Digest()
	{
		this((byte)0);
	}
		
	private Crc32Digest(final byte ignored_)
	{
		super("CRC32");
	}
	
	/* Update crc value */
	public static final int updateCrc(final int crc, final byte b)
	{
		// Works on the raw register without the inversions update() applies, so callers handle the
		// pre- and post-inversion.
		return (crcTable[(crc ^ b) & 0xFF] ^ (crc >>> 8));
	}

	/* Register the CRC32 provider */	
	public static final synchronized void registerProvider()
	{
		// Removing first lets repeated calls replace an earlier "CASTLE" provider rather than
		// leaving the old one installed.
		Security.removeProvider("CASTLE");
		Security.addProvider(new Crc32Provider());
	}
	
	// MessageDigest overrides
	
	/* returns the digest as unsigned 32-bit value */
	public final long getValue()
	{
		// Masked so a negative int comes back as its unsigned value.
		return (long)crc & 0xFFFFFFFFL;
	}
	
	/* returns the digest as byte array */
	protected final byte[] engineDigest()
	{
		// Big-endian: most significant byte first.
		final byte[] result = new byte[] {
			(byte)(crc >>> 24), (byte)(crc >>> 16), 
			(byte)(crc >>> 8),  (byte)crc 
		};
		reset();
		return result;
	}
	
	/* returns CRC length */
	protected final int engineGetDigestLength()
	{
		return 4;
	}
	
	/* reset the CRC value */
	protected final void engineReset()
	{
		reset();
	}
	
	/* update the internal state with one byte */
	protected final void engineUpdate(final byte input)
	{
		update(input);
	}
	
	/* update the internal state with the input */
	protected final void engineUpdate(byte input[], final int offset, final int len)
	{
		update(input, offset, len);
	}
	    
	/* reset crc to the initial value */
	public final void reset()
	{
		crc = initialCrc;
	}
	
	/* update crc value */
	public final void update(final byte b)
	{
		// The stored crc is kept already inverted, so getValue and engineDigest read it without a
		// final step.
		int crc_ = ~crc;
		crc = ~((crc_ >>> 8) ^ crcTable[(crc_ ^ b) & 0xFF]);
	}
	
	/* update crc value */
	public final void update(byte[] b)
	{
    	update(b, 0, b.length);
	}
	
	/* update crc value */
	public final void update(final byte[] b, int off, int len)
	{
		int crc_ = ~crc;
		
		// len of zero or less leaves crc unchanged.
		while (--len >= 0)
			crc_ = (crc_ >>> 8) ^ crcTable[(crc_ ^ b[off++]) & 0xFF];

		crc = ~crc_;
	}
}
