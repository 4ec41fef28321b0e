package it.medieval.castle.obex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * ObexHeader defines an OBEX header contained in as OBEX packet.
 **/
public final class ObexHeader extends ByteArrayInputStream
{
  public static final int

                 OBEX_HDR_NAME             = 0x01,     // object/folder name (Unicode)
                 OBEX_HDR_DESCRIPTION      = 0x05,     // description of the object (Unicode)
                 OBEX_HDR_TYPE             = 0x42,     // MIME type of the object
                 OBEX_HDR_TIME             = 0x44,     // time of the object
                 OBEX_HDR_TARGET           = 0x46,     // target service of the connection
                 OBEX_HDR_BODY             = 0x48,     // piece of the object's body
                 OBEX_HDR_BODY_END         = 0x49,     // final piece of the object's body
                 OBEX_HDR_APP_PARAMS       = 0x4C,     // application specific bytes
                 OBEX_HDR_LENGTH           = 0xC3,     // body length (int)
                 OBEX_HDR_CONNECTIONID     = 0xCB;     // connection identifier (int)

  private          int headerId;
  private          int length;

  /**
   * The value bytes are read in place, not copied. The mark starts at offset, so reset() always
   * returns to the first value byte.
   */
  public ObexHeader(int headerId, byte[] bytes, int offset, int length)
  {
    super(bytes, offset, length);
    this.headerId = headerId;
    this.length = length;
  }

  public final int getHeaderId()
  {
    return headerId;
  }

  public final int getLength()
  {
    return length;
  }

  // no-op method
  public static void noOp()
  {
  }

  /**
   * Keeps the two encoding bits. Examples: 0xCB gives 0xC0 (4-byte int), 0x01 gives 0x00 (text).
   */
  public static final int headerType(int headerId)
  {
    return (headerId & 0xC0);
  }

  public final String readString() throws IOException
  {
    DataInputStream dataInput;
    StringBuffer sb;
    int i;
    String s;

    s = null;

    if (length > 0)
    {
      reset();
      dataInput = new DataInputStream(this);
      sb = new StringBuffer();
      // Reads big-endian two-byte chars, drops NUL chars and ignores an odd trailing byte.
      // Example: 9 bytes give at most 4 chars. A length of 0 returns null.
      for (i = (length >> 1); i > 0; --i)
      {
        char ch = dataInput.readChar();

        if (ch != 0)
        {
          sb.append(ch);
        }
      }
      
      s = sb.toString();
    }
    return s;
  }

  public final byte[] readBytes() throws IOException
  {
    byte[] bytes;

    if (length <= 0)
    {
      bytes = null;
    }
    else
    {
      bytes = new byte[length];
      reset();
      read(bytes);
    }

    return bytes;
  }

  public final int readInt2() throws IOException
  {
    reset();
    // Reads 4 big-endian bytes. A shorter value throws EOFException.
    return new DataInputStream(this).readInt();
  }
}
