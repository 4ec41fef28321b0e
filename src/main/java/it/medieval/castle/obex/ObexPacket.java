/*
 * Reads one OBEX response packet from a stream into a fixed buffer and lets ObexClient walk it.
 * Calls must follow a set order: readFrom fills the buffer, parseHeader checks the 3-byte prefix
 * and creates the shared DataInputStream, readConnectMaxLength (CONNECT replies only) consumes the
 * 4 extra CONNECT bytes, and readHeader then steps through headers while hasMoreHeaders holds.
 * headerEnd marks where headers begin, so rewind lets a caller scan the same headers twice. Each
 * ObexHeader returned is a view over this packet's buffer, so the next readFrom overwrites it.
 */
package it.medieval.castle.obex;

import it.medieval.castle.bluetooth.StringTemplates;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ObexPacket defines an OBEX packet containing a response packet.
 **/
public final class ObexPacket extends ByteArrayInputStream
{
  /**
   * Both the staging array and the stream's own buffer have this size, and readFrom rejects any
   * packet that would overflow it.
   */
  public static final int  MAX_OBEX_PACKET_SIZE = 8256;

  // operation codes
  public static final int  OBEX_CONNECT         = 0x80;
  public static final int  OBEX_DISCONNECT      = 0x81;
  /**
   * Differs from OBEX_PUT_FINAL only in the 0x80 bit; ObexClient uses this code for PUT packets
   * that are not the last of the request.
   */
  public static final int  OBEX_PUT             = 0x02;
  public static final int  OBEX_PUT_FINAL       = 0x82;
  public static final int  OBEX_GET_FINAL       = 0x83;
  public static final int  OBEX_SETPATH         = 0x85;
  public static final int  OBEX_ABORT           = 0xFF;

  // header value encodings (high two bits of the header id)
  public static final int  OBEX_BYTE            = 0x80;
  /**
   * readHeader matches the top two bits of a header id against these values to pick a 1-byte or
   * 4-byte value.
   */
  public static final int  OBEX_DWORD           = 0xC0;


  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // Attributes                                                                                    //
  ///////////////////////////////////////////////////////////////////////////////////////////////////
  
  private          int          declaredLength,
                                packetLength,
                                responseCode, headerEnd;

  /**
   * Created by parseHeader and reused by readConnectMaxLength and readHeader, so those two need
   * parseHeader to have run first.
   */
  private          DataInputStream dataIn;

  /**
   * Staging array for each InputStream.read call; its bytes are appended to buf.
   */
  private final    byte[]       buffer = new byte[MAX_OBEX_PACKET_SIZE];

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // Constructor                                                                                   //
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  public ObexPacket()
  {
    super(new byte[MAX_OBEX_PACKET_SIZE]);
  }

  private final int remaining()
  {
    // Measured against the bytes actually received, not the full buffer.
    return (packetLength - pos);
  }

  public final int getResponseCode()
  {
    return responseCode;
  }
    
  public final void readFrom(InputStream packetIn) throws IOException
  {
    int n,maxLength;

    if (packetIn != null)
    {
      // Sets pos back to the mark at 0 so a new packet starts at the front.
      reset();
      // Stays at MAX_VALUE until the 2-byte length field has arrived, so the loop keeps reading.
      maxLength = Integer.MAX_VALUE;
      packetLength = 0x0000;
      do
      {
        n = packetIn.read(buffer);
        if (n <= 0)
        {
          // End of stream or an empty read stops early; parseHeader then rejects the short packet.
          break;
        }
        if (n > (buf.length - packetLength))
        {
          throw new IOException("Packet length exceeds the maximum of " + buf.length + " bytes.");
        }
        System.arraycopy(buffer,0,buf,packetLength,n);
        packetLength += n;
        // the packet length is known once the first 3 bytes are read
        if ((maxLength == Integer.MAX_VALUE) && (packetLength >= 3))
        {
          // Masking undoes sign extension of the byte; for bytes 0x00 and 0x10 at offsets 1 and 2
          // the packet length is 16.
          maxLength = (0x0000FF00 & ((buf[1] << 8))) |
                      (0x000000FF & buf[2]);
        }
      } while (packetLength < maxLength);
    }
  }

  public final void parseHeader()
  {
    String msg;

    try
    {
      // at least header length must be readed from stream
      if (packetLength >= 3)
      {
        // read response code
        reset();
        // Reads from this stream, so every later read advances the inherited pos.
        dataIn = new DataInputStream(this);
        responseCode = dataIn.readUnsignedByte();
        declaredLength = dataIn.readUnsignedShort();
        // declared length must match the bytes read
        if (declaredLength != packetLength)
        {
          msg = StringTemplates.substitutePlaceholders(
                "Readen packet length (%1 bytes) different from declared packet length (%2 bytes)."
              , packetLength
              , declaredLength);
          throw new Exception(msg);
        }
        // remember where the headers start
        headerEnd = pos;
      }
      else
      {
        msg = StringTemplates.substitutePlaceholder(
              "Readen packet length (%1 bytes) is too small."
            , packetLength);
        throw new Exception(msg);
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  public final int readConnectMaxLength()
  {
    String msg;
    int    v,r;

    r = 0;

    try
    {
      // Version, flags and the 2-byte maximum length need 4 bytes.
      if (remaining() >= 4)
      {
        // read OBEX version
        v = dataIn.readUnsignedByte();
        // skip flags
        dataIn.skipBytes(1);
        // read max length
        r = dataIn.readUnsignedShort();
        if (v < 0x10)
        {
          msg = "Invalid OBEX version parsed - 0x" + Integer.toHexString(v);
          throw new Exception(msg);
        }
        // Moves the header start past the CONNECT fields so rewind skips them.
        headerEnd = pos;
      }
      else
      {
        msg = StringTemplates.substitutePlaceholder(
              "Packet length for CONNECT command (%1 bytes) is too small."
            , packetLength);
        throw new Exception(msg);
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
    
    return r;
  }

  public final void rewind()
  {
    // Lets ObexClient read the metadata headers first and then search again from the start for the
    // body header.
    pos = headerEnd;
  }

  public final boolean hasMoreHeaders()
  {
    // A header needs at least an id and one value or length byte.
    return (remaining() >= 2) ? true : false;
  }

  public final ObexHeader readHeader()
  {
    String msg;
    int    c,t,largeLen;

    try
    {
      c = dataIn.readUnsignedByte();

      switch (c & 0xC0)
      {
        case OBEX_BYTE:
          largeLen = 1;
          break;
        case OBEX_DWORD:
          largeLen = 4;
          break;
        // The 2-byte length counts the id and length bytes, so a field of 8 leaves a 5-byte value.
        default:
          // text and byte sequences: 2-byte length including the 3-byte header prefix
          largeLen = (dataIn.readUnsignedShort() - 3);
      }

      if (largeLen > remaining())
      {
          msg = StringTemplates.substitutePlaceholders(
                "Header value length (%1 bytes) is greater than available data (%2 bytes)."
              , largeLen
              , remaining());
          throw new Exception(msg);
      }
      // A length field below 3 yields a negative value.
      if (largeLen < 0)
      {
          msg = StringTemplates.substitutePlaceholder(
                "Header value length (%1 bytes) is wrong."
              , largeLen);
          throw new Exception(msg);
      }

      // save absolute position value from current stream
      t = pos;

      // skip the header value
      dataIn.skipBytes(largeLen);
    }
    catch (Throwable e)
    {
      throw sneakyThrow(e);
    }

    return new ObexHeader(c,buf,t,largeLen);
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    // Generic erasure turns the cast into a no-op, so checked exceptions leave methods that
    // declare none; the return type lets callers write throw.
    throw (T) t;
  }
}
