package it.medieval.castle.link;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * This class implements a number of utility methods used internally by the Library to read data from
 * {@link ByteBuffer} instances, converting them into values that respect the specifications of the
 * file format.
 *
 */
final class ByteBufferUtils {
	/**
	 * Reads a {@code unsigned int} to be stored into a {@code long} value and returns it.
	 * <p>
	 * <b>Note:</b> due to the assumptions generally made about the behavior of ByteBuffer objects
	 * the method relies on, this implementation is <b>not</b> thread safe.
	 * <p>
	 * @param src	The {@link ByteBuffer} to be advanced while data is deserialized from it.
	 * @return		A {@code long} value containing the 32 bit value read from the buffer.
	 */
	public static final long readUnsignedInt( ByteBuffer src ) {
		// Return the unsigned 32 bit integer value read from the given source:
		return (long) src.getInt() & 0xFFFFFFFFL;
	}

	/**
	 * Reads a {@code string value} to be returned as a {@link String} instance.
	 * <p>
	 * <b>Note:</b> due to the assumptions generally made about the behavior of ByteBuffer objects
	 * the method relies on, this implementation is <b>not</b> thread safe.
	 * <p>
	 * @param src		The {@link ByteBuffer} to be advanced while data is deserialized from it.
	 * @param unicode	{@code true} if the string that has to be read includes characters
	 * 					encoded in UTF-16LE (single-byte characters otherwise).
	 * @return			A {@link String} instance containing the string value read from
	 * 					the buffer.
	 */
	public static final String readString( ByteBuffer src, boolean unicode ) throws UnsupportedEncodingException {
		// Read the number of characters from input source and return the string:
		return readString( src, unicode, (int) src.getShort() & 0x00FFFF );
	}

	/**
	 * Reads a {@code string value} to be returned as a {@link String} instance.
	 * <p>
	 * <b>Note:</b> due to the assumptions generally made about the behavior of ByteBuffer objects
	 * the method relies on, this implementation is <b>not</b> thread safe.
	 * <p>
	 * @param src		The {@link ByteBuffer} to be advanced while data is deserialized from it.
	 * @param unicode	{@code true} if the string that has to be read includes characters
	 * 					encoded in UTF-16LE (single-byte characters otherwise).
	 * @param charCnt	The number of characters to be read.
	 * @return			A {@link String} instance containing the string value read from
	 * 					the buffer.
	 */
	public static final String readString( ByteBuffer src, boolean unicode, int charCnt ) throws UnsupportedEncodingException {
		final String str;

		// Return empty string immediately if that was the case:
		if( charCnt <= 0 ) return "";

		// Consume as many bytes as they are required according to character count, the encoding
		// method and bytes per character (which is 1 for single-byte or 2 for Unicode):
		final long byteCnt = unicode ? ( (long) charCnt ) << 1 : (long) charCnt;
		// byteCnt is a long so doubling a large count cannot wrap: a charCnt of 0x7FFFFFFF gives
		// 0xFFFFFFFE bytes, which would be negative as an int. The check runs before allocation,
		// so an oversized count throws without creating the array or moving the position.
		if( byteCnt > (long) src.remaining() ) throw new BufferUnderflowException();
		// byteCnt is at most remaining() here, so the int cast keeps its value.
		final byte[] buf = new byte[ (int) byteCnt ];
		// The whole field is consumed, trailing zeros included. Then only trailing zero bytes
		// (single-byte) or zero pairs (Unicode) are dropped, and zeros in the middle stay. For
		// Unicode, bytes 41 00 00 00 give "A", and an all-zero field gives an empty string.
		// Single-byte text is decoded with the platform default charset.
		src.get( buf );

		// Scan backward over any "null character" at the end of the string, to determine the actual
		// length of the valid string value, and then create a string from the valid characters:
		if( unicode ) {
			// Scan bytes as they are stored into 16 bit integer, treating the string as Unicode:
			int cIdx = ( buf.length & ~0x00000001 ) - 2;
			while( ( cIdx >= 0 ) && ( buf[cIdx] == 0 ) && ( buf[cIdx + 1] == 0 ) ) cIdx -= 2;

			// Create the string value instance:
			str = new String( buf, 0, cIdx + 2, "UTF-16LE" );
		} else {
			// Scan bytes in serial mode, treating the string as single-byte characters:
			int cIdx = buf.length - 1;
			while( ( cIdx >= 0 ) && ( buf[cIdx] == 0 ) ) cIdx--;

			// Create the string value instance:
			str = new String( buf, 0, cIdx + 1 );
		}

		// Return the string value that has been read and eventually converted from Unicode:
		return str;
	}

	/**
	 * Measures the null-terminated string located at the current position of the specified
	 * {@link ByteBuffer}, reading <i>bytes</i> or <i>characters</i> until a zero value is
	 * found, and returns the number of items read including the terminator.
	 * <p>
	 * Whether the contents of the buffer have to be read in the <i>character</i> or <i>byte</i>
	 * way depends on the value of the boolean argument {@code unicode}, which must be {@code true}
	 * for the former and {@code false} for the latter.
	 * <p>
	 * When the method returns, the position of the input buffer is going to be the same it had
	 * before this method was invoked.
	 * 
	 * @param src		The {@link ByteBuffer} in input, whose position is restored after the
	 * 					execution of this subroutine, even when an exception is thrown.
	 * @param unicode	The {@code boolean} value which specifies whether the string to measure
	 * 					has the <i>UTF-16</i> format, and so that it has to be read from the
	 * 					source buffer using a {@code char} data type (16 bit integer).
	 * @return			The <i>number of consecutive characters</i>, including the terminator,
	 * 					that have to be read from the buffer to completely fetch the null
	 * 					terminated string located at its current position.
	 */
	private static final int measureStringLength( ByteBuffer src, boolean unicode ) {
		// Saved so the finally block can restore it, leaving the buffer position unchanged even
		// when the scan throws.
		final int n = src.position();

		// Scan forward up to the "null character" that terminates the string:
		try {
			// Starts at 1 so the terminator is counted: "AB" followed by a zero gives 3.
			int sLen = 1;
			// getChar follows the buffer's byte order, but a zero char reads as zero in either
			// order, so the count does not depend on it. Without a terminator the scan runs past
			// the limit and throws BufferUnderflowException.
			if( unicode ) {
				while( src.getChar() != 0 ) sLen++; // 16 bit integers (UTF-16)
			} else {
				while( src.get() != 0 ) sLen++; // 8 bit integers
			}
			return sLen;
		} finally {
			// Restore initial position:
			( (Buffer) src ).position( n );
		}
	}

	/**
	 * Reads a {@code FILETIME} value and returns it as milliseconds since the Java epoch. The
	 * method takes care to read the data in the proper order, to get the correct value.
	 * <p>
	 * <b>Note:</b> due to the assumptions generally made about the behavior of ByteBuffer objects
	 * the method relies on, this implementation is <b>not</b> thread safe.
	 * <p>
	 * @param src	The {@link ByteBuffer} to be advanced while data is read from it and parsed
	 * 				as a timestamp value.
	 * @return		A {@code long} timestamp in milliseconds, usable with {@link java.util.Date}.
	 */
	public static final long readFileTime( ByteBuffer src ) {
		// Load timestamp value as stored in the two 32 bit integers:
		return ( ( ( ( (long) src.getInt() ) & 0x00000000FFFFFFFFL ) | ( ( ( (long) src.getInt() ) & 0x00000000FFFFFFFFL ) << 32 ) ) / 10000L ) - 11644473600000L;
	}

	/**
	 * Reads a {@code string value} to be returned as a {@link String} instance.
	 * <p>
	 * <b>Note:</b> due to the assumptions generally made about the behavior of ByteBuffer objects
	 * the method relies on, this implementation is <b>not</b> thread safe.
	 * <p>
	 * @param src		The {@link ByteBuffer} to be advanced while data is deserialized from it.
	 * @param unicode	{@code true} if the string that has to be read includes characters encoded
	 * 					in UTF-16LE (single-byte characters otherwise).
	 * @param maxLen	The maximum allowed length of the string to be read, if the string is found
	 * 					to be longer than maxLen, this method will <b>not</b> read the string but
	 * 					will just return {@code null} instead.
	 * @return			A {@link String} instance containing the string value read from
	 * 					the buffer.
	 */
	public static final String readStringMax( ByteBuffer src, boolean unicode, int maxLen ) throws UnsupportedEncodingException {
		// Measure the length and return immediately, if that was the case:
		int sLen = ByteBufferUtils.measureStringLength( src, unicode );
		// sLen counts characters, so Unicode doubles it to bytes before comparing with maxLen.
		// With maxLen 260, 130 Unicode characters (260 bytes) pass and 131 return null. When null
		// is returned nothing has been consumed.
		if( ( unicode ? sLen << 1 : sLen ) > maxLen ) return null;

		// Read the number of characters from input source and return the string:
		return readString( src, unicode, sLen );
	}

	/**
	 * Reads a {@code GUID} to be returned as a {@link UUID} instance.
	 * <p>
	 * <b>Note:</b> due to the assumptions generally made about the behavior of ByteBuffer objects
	 * the method relies on, this implementation is <b>not</b> thread safe.
	 * <p>
	 * @param src	The {@link ByteBuffer} to be advanced while data is deserialized from it.
	 * @return		An {@code UUID} instance that contains the value read from the input
	 * 				byte source.
	 */
	public static final UUID readUUID( ByteBuffer src ) {
		// Obtain the current endianness settings for the input buffer, and correct them if needed:
		final ByteOrder	initOrder	= src.order();
		// The first three GUID fields are stored little-endian, for example bytes 01 14 02 00 give
		// 0x00021401. The caller's order was saved above so it can be restored.
		src.order( ByteOrder.LITTLE_ENDIAN );

		// Read from input source the bits of the Most Significant half (32, 16, 16 bit integers):
		long msHalf = ( (long) src.getInt() ) & 0x00000000FFFFFFFFL;
		msHalf <<= 32;
		// The (int) cast sign-extends the short, so the mask is required: 0xC000 shifted becomes
		// 0xFFFFFFFFC0000000 as a long and is masked to 0xC0000000.
		msHalf |= ( ( (int) src.getShort() ) << 16 ) & 0x00000000FFFF0000L;
		// The mask drops the sign extension, so 0xFFFF stays 0xFFFF instead of becoming -1.
		msHalf |= ( (int) src.getShort() ) & 0x000000000000FFFFL;

		// Change the ByteBuffer's byte order to prepare for BigEndian 64 bit integer reads:
		src.order( ByteOrder.BIG_ENDIAN );
		// The last 8 bytes form the UUID's low half in stored byte order, hence big-endian.
		final long lsHalf = src.getLong();

		// Restore the ByteOrder settings for the input buffer and return UUID value:
		src.order( initOrder );
		// The order is restored only on this path; an underflow partway through leaves the buffer
		// in whatever order was set at that point.
		return new UUID( msHalf, lsHalf );
	}
}
