package it.medieval.castle.obex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ObexClient implements an OBEX client communicating over the given InputStream and OutputStream.<br>
 * <br>
 * Use one instance from one thread at a time (or synchronize the accesses externally).
 **/
public final class ObexClient
{
  /**
   * -1 means no connection id. initRequest adds the CONNECTIONID header only when this differs
   * from -1.
   */
  private          int           connectionId;
  /**
   * Starts at 255 and goes back to 255 on disconnect. connect narrows the server's value to the
   * range 255..8192.
   */
  private          int           maxPacketSize;
  /**
   * backup and create hold the SETPATH flags that initRequest writes, so they must be set before
   * initRequest(OBEX_SETPATH, ..) runs.
   */
  private          boolean       connected,
                                 aborted, operationInProgress,
                                 backup, create;

  private          String        name, description;
  /**
   * length is -1 when unknown after resetState. bytesTransferred counts body bytes sent or
   * received since the last reset.
   */
  private          int           length, bytesTransferred;
  private          byte[]        timeBytes, typeBytes;
  private          HeaderList    appParams;

  private          InputStream   input;
  private          OutputStream  output;

  /** reading and writing packets... **/
  private          ObexPacket    responsePacket;
  /**
   * Rebuilt with the current size on connect and disconnect. Its free space is what put returns to
   * the caller.
   */
  private          PacketBuffer  requestPacket;

  /**
   * Initialize a "default" ObexClient with desired InputStream and OutputStream for communicating.<br>
   **/
  public ObexClient(InputStream i, OutputStream o)
  {
    // obex client init
    input         = i;
    output        = o;
    connectionId  = -1;
    maxPacketSize = 255;

    // init obex packets
    responsePacket = new ObexPacket();
    requestPacket  = new PacketBuffer(maxPacketSize);
  }

  // throws when the response code is not SUCCESS
  private void checkSuccess()
  {
    String msg;

    // Only SUCCESS (0xA0) passes, so other success codes such as CREATED (0xA1) still throw here.
    if (responsePacket.getResponseCode() != ObexResponseCodes.OBEX_SUCCESS)
    {
      msg = "Negative \"response\" code from server: " + ObexResponseCodes.describeCode(responsePacket.getResponseCode());
      // sneakyThrow lets a checked Exception leave a method that has no throws clause.
      throw sneakyThrow(new Exception(msg));
    }
  }

  // throws when the response code is neither CONTINUE (more data to exchange)
  // nor SUCCESS (end of data exchange)
  private void checkContinueOrSuccess()
  {
    String msg;

    if ((responsePacket.getResponseCode() != ObexResponseCodes.OBEX_SUCCESS) &&
        (responsePacket.getResponseCode() != ObexResponseCodes.OBEX_CONTINUE))
    {
      msg = "Negative \"response\" code from server: " + ObexResponseCodes.describeCode(responsePacket.getResponseCode());
      throw sneakyThrow(new Exception(msg));
    }
  }

  /**
   * Starts the fixed part of a request. Follow-up packets of a PUT or GET pass false, and then
   * carry no connection id.
   */
  private void initRequest(int responseCode, boolean isFinalPacket)
  {
    String msg;

    try
    {
      // 1) prepare packet initialization
      requestPacket.startPacket(responseCode);

      // 2) check special conditions (CONNECT, SET_PATH, ..)
      // 2.1) connect packet
      if (responseCode == ObexPacket.OBEX_CONNECT)
      {
        // CONNECT fields come right after the opcode and length, so they are written before any
        // header.
        requestPacket.writeConnectPacket();
      }
      // 2.2) setpath packet
      if (responseCode == ObexPacket.OBEX_SETPATH)
      {
        // Uses the fields saved by setPath, not parameters. Without setting them first, values
        // from an earlier call would be written.
        requestPacket.writeFlags(backup,create);
      }

      // 3) add the connectionId header when necessary..
      if ((isFinalPacket == true) && (connectionId != -1))
      {
        requestPacket.writeIntHeader(ObexHeader.OBEX_HDR_CONNECTIONID, connectionId);
      }
    }
    catch (Exception e)
    {
        // anyway re-throw the exception
        msg = "Can't initialize \"request\" packet.\n\nReason:\n" + e.getMessage();
        // Only the cause's message is kept; its type and stack trace are lost.
        throw sneakyThrow(new Exception(msg));
    }
  }

  private void sendRequest()
  {
    String msg;

    try
    {
      requestPacket.writeTo(output);
    }
    catch (Exception e)
    {
        // anyway re-throw the exception
        msg = "Can't send \"request\" packet to server.\n\nReason:\n" + e.getMessage();
        throw sneakyThrow(new Exception(msg));
    }
  }

  private void receiveResponse()
  {
    String msg;

    try
    {
      responsePacket.readFrom(input);
    }
    catch (Exception e)
    {
        // anyway re-throw the exception
        msg = "Can't receive \"response\" packet from server.\n\nReason:\n" + e.getMessage();
        throw sneakyThrow(new Exception(msg));
    }
  }

  private void parseResponse()
  {
    String msg;

    try
    {
      responsePacket.parseHeader();
    }
    catch (Exception e)
    {
        // anyway re-throw the exception
        msg = "Can't parse \"response\" packet.\n\nReason:\n" + e.getMessage();
        throw sneakyThrow(new Exception(msg));
    }
  }

  // writes the next body chunk from the stream into the "request" packet
  // and returns the number of bytes written
  private int readBodyChunk(boolean force, InputStream bodyStream)
  {
    String msg;
    int    r;

    r = 0;

    try
    {
      // A null stream or a full packet writes nothing, and 0 is returned.
      if ((bodyStream != null) && (requestPacket.remaining() > 0))
      {
        r = requestPacket.readBody(bodyStream);

        // With force set, an exhausted stream makes this the final packet with an end-of-body
        // header. Without force the body stays open, which later putBody calls rely on.
        if (force == true)
        {
          if (r <= 0)
          {
            // no more body data: close the body with an end-of-body header
            requestPacket.markFinal();
            requestPacket.writeHeaderPlaceholder(ObexHeader.OBEX_HDR_BODY_END);
          }
        }
      }
    }
    catch (Exception e)
    {
      // anyway re-throw the exception
      msg = "Can't write body header to \"request\" packet.\n\nReason:\n" + e.getMessage();
      throw sneakyThrow(new Exception(msg));
    }

    return r;
  }

  // read the response body header
  // from the "response" packet received
  private int readBodyLength()
  {
    ObexHeader h;
    String     msg;
    int        r;

    r = 0;

    try
    {
      // Consumes headers up to and including the first BODY or BODY_END. The result is its value
      // length, or 0 if there is none.
      while (responsePacket.hasMoreHeaders() == true)
      {
        h = responsePacket.readHeader();
        if ((h.getHeaderId() == ObexHeader.OBEX_HDR_BODY) || (h.getHeaderId() == ObexHeader.OBEX_HDR_BODY_END))
        {
          ObexHeader.noOp();
          r = h.getLength();
          break;
        }
      }
    }
    catch (Exception e)
    {
      // anyway re-throw the exception
      msg = "Can't read body header from \"response\" packet.\n\nReason:\n" + e.getMessage();
      throw sneakyThrow(new Exception(msg));
    }

    return r;
  }

  // read the response body header
  // from the "response" packet received
  private byte[] readBodyBytes()
  {
    ObexHeader h;
    String     msg;
    byte[]     r;

    r = null;

    try
    {
      // Gives null when there is no body header or when its value is empty, since readBytes
      // returns null for length 0.
      while (responsePacket.hasMoreHeaders() == true)
      {
        h = responsePacket.readHeader();
        if ((h.getHeaderId() == ObexHeader.OBEX_HDR_BODY) || (h.getHeaderId() == ObexHeader.OBEX_HDR_BODY_END))
        {
          r = h.readBytes();
          break;
        }
      }
    }
    catch (Exception e)
    {
      // anyway re-throw the exception
      msg = "Can't read body header from \"response\" packet.\n\nReason:\n" + e.getMessage();
      throw sneakyThrow(new Exception(msg));
    }

    return r;
  }

  /**
   * Consumes every remaining header, so callers rewind before looking for the body. Header ids not
   * listed below are skipped.
   */
  private synchronized void readResponseHeaders(String defaultName, int defaultLength)
  {
    ObexHeader h;
    String     msg;

    try
    {
      while (responsePacket.hasMoreHeaders() == true)
      {
        h = responsePacket.readHeader();
        switch (h.getHeaderId())
        {
          case ObexHeader.OBEX_HDR_NAME:
            // read name
            name = h.readString();
            break;
          case ObexHeader.OBEX_HDR_TIME:
            // read time
            timeBytes = h.readBytes();
            break;
          case ObexHeader.OBEX_HDR_TYPE:
            // read mime type
            typeBytes = h.readBytes();
            break;
          case ObexHeader.OBEX_HDR_LENGTH:
            // read input streams length
            length = h.readInt2();
            break;
          case ObexHeader.OBEX_HDR_DESCRIPTION:
            // read description
            description = h.readString();
            break;
          case ObexHeader.OBEX_HDR_APP_PARAMS:
            // read and parse app. specific parameters
            appParams = HeaderList.parse(h.readBytes());
            break;
        }
      }

      // A missing or non-positive LENGTH falls back to defaultLength. get passes -1, so length
      // stays -1 there.
      if (length <= 0)
      {
        length = defaultLength;
      }
      if (name == null)
      {
        name = defaultName;
      }
    }
    catch (Exception e)
    {
      // anyway re-throw the exception
      msg = "Can't read transfer informations from \"response\" packet.\n\nReason:\n" + e.getMessage();
      throw sneakyThrow(new Exception(msg));
    }
  }

  private final synchronized void addBytesTransferred(int n)
  {
    // increment received&sent-in-session bytes counter
    bytesTransferred += n;
  }

  private final synchronized void setAborted(boolean a)
  {
    aborted = a;
  }

  private final synchronized void setConnected(boolean c)
  {
    connected = c;
  }

  private final synchronized void setOperationInProgress(boolean v)
  {
    operationInProgress = v;
  }

  private   final synchronized boolean isAborted()
  {
    return aborted;
  }

  private synchronized boolean isOperationInProgress()
  {
    return operationInProgress;
  }

  /**
   * @return true if an OBEX session is established
   */
  public final synchronized boolean isConnected()
  {
    return connected;
  }

  /**
   * Keeps the caller's values as given, including a negative length.
   */
  private void resetTransfer(String name, int length, byte[] timeBytes, byte[] typeBytes, String description)
  {
    synchronized (this)
    {
      // reset the transfer state
      this.description  = description;
      this.name         = name;
      this.length       = length;
      this.timeBytes    = timeBytes;
      this.typeBytes    = typeBytes;
      this.bytesTransferred = 0;
      this.appParams    = null;
    }
  }

  private void resetState()
  {
    synchronized (this)
    {
      // reset the transfer state
      this.description  = null;
      this.name         = null;
      this.length       = -1;
      this.timeBytes    = null;
      this.typeBytes    = null;
      this.bytesTransferred = 0;
      this.appParams    = null;
    }
  }

  /**
   * @return the length of the content currently transferred
   */
  public final int getLength()
  {
    synchronized (this)
    {
      return this.length;
    }
  }

  /**
   * @return the time of content in raw-format, can be null
   */
  public final byte[] getTimeBytes()
  {
    synchronized (this)
    {
      return this.timeBytes;
    }
  }

  /**
   * @return the application specific parameters readed during the last GET operation or "null" if
   * no specific parameter readed.
   */
  public final HeaderList getAppParams()
  {
    synchronized (this)
    {
      return this.appParams;
    }
  }

  /**
   * Sends ABORT with the connection id and expects SUCCESS. It leaves operationInProgress and
   * aborted untouched, so callers clear them where needed.
   */
  private void sendAbort()
  {
    String msg;

    try
    {
      // 1) check connection
      if (isConnected() == false)
      {
        msg = "OBEX session closed.";
        throw new Exception(msg);
      }

      // 2) abort data read
      initRequest(ObexPacket.OBEX_ABORT, true);
      sendRequest();
      receiveResponse();
      parseResponse();
      // check response of abort command
      checkSuccess();
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Attempts to establish a OBEX connection to a remote server.<br>
   * <br>
   * @param uuidTarget        the UUID of service to connect to. If NULL, a pure connection will try
   * @throws Exception when an error occured while connecting
   **/
  public final void connect(byte[] uuidTarget)
  {
    ObexHeader h;
    String     msg;

    try
    {
      // 1) check connection
      if (isConnected() == true)
      {
        msg = "OBEX session already established.";
        throw new Exception(msg);
      }

      // 2) obex connect
      initRequest(ObexPacket.OBEX_CONNECT, true);
      // uuid target (added if supplied)
      if (uuidTarget != null)
      {
        requestPacket.writeBytesHeader(ObexHeader.OBEX_HDR_TARGET, uuidTarget);
      }
      // send&receive&parse
      sendRequest();
      receiveResponse();
      parseResponse();
      // check response
      checkSuccess();

      // read max packet len
      try
      {
        maxPacketSize = responsePacket.readConnectMaxLength();

        // Example: a server maximum of 65535 becomes 8192, and 100 becomes 255.
        if (maxPacketSize < 255)
        {
          // correct CONNECT response packet with the minimum packet size
          maxPacketSize = 255;
        }
        if (maxPacketSize > 8192)
        {
          // limit to the largest packet size used by this client
          maxPacketSize = 8192;
        }

      }
      catch (Exception e)
      {
        // anyway re-throw the exception
        msg = "Can't parse CONNECT specific parameters.\n\nReason:\n" + e.getMessage();
        throw new Exception(msg);
      }
      // Re-created only after clamping, so every later request fits the negotiated size.
      requestPacket = new PacketBuffer(maxPacketSize);

      // read connection id
      try
      {
        // Headers start after the CONNECT fields read above. Without a CONNECTIONID header,
        // connectionId keeps its previous value.
        while (responsePacket.hasMoreHeaders() == true)
        {
          h = responsePacket.readHeader();
          if (h.getHeaderId() == ObexHeader.OBEX_HDR_CONNECTIONID)
          {
            connectionId = h.readInt2();
            break;
          }
        }
      }
      catch (Exception e)
      {
        // anyway re-throw the exception
        msg = "Can't search for connectionID header in \"response\" packet.\n\nReason:\n" + e.getMessage();
        throw new Exception(msg);
      }

      // Set last, so a failure anywhere above leaves the client disconnected.
      setConnected(true);
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Disconnect the actual active connection if previously performed.
   * @throws Exception when an error occured while disconnecting
   **/
  public final void disconnect()
  {
    String msg;

    try
    {
      // check connection
      if (isConnected() == false)
      {
        msg = "OBEX session already closed.";
        throw new Exception(msg);
      }

      // disconnect
      initRequest(ObexPacket.OBEX_DISCONNECT, true);
      sendRequest();
      // The reply is read, but its code is never checked. The session is dropped locally only if
      // sending and receiving both succeed, so an I/O error leaves connected true.
      receiveResponse();

      // close OBEX session only
      setConnected(false);
      connectionId = -1;
      // Back to the pre-connect defaults, so a new connect negotiates the size again.
      maxPacketSize = 255;
      requestPacket = new PacketBuffer(maxPacketSize);
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Sends an ABORT command to the remote server if an operation is in progress, else do nothing.
   * @throws Exception when an error occurred during aborting
   */
  public final void abortIfActive()
  {
    // The finally block clears both flags even when sendAbort throws, so a failed abort never
    // leaves an operation marked as running.
    try
    {
      if (isOperationInProgress() == true)
      {
        sendAbort();
      }
    }
    finally
    {
      // completely reset the state..
      setAborted(false);
      setOperationInProgress(false);
    }
  }

  /**
   * Changes the current folder of the connected OBEX server.<br>
   * <br>
   * @param folder   the folder to change, or NULL to send no name header
   * @param backup   'true' if must return to parent folder
   * @param create   'true' if must create the last folder if not exists
   * @throws Exception when an error occured during setpath
   */
  public final void setPath(String folder, boolean backup, boolean create)
  {
    String msg;

    try
    {
      if (isConnected())
      {
        // save the SETPATH flags
        this.backup = backup;
        this.create = create;

        // send obex message (with headers)
        initRequest(ObexPacket.OBEX_SETPATH, true);
        if (folder != null)
        {
          // A null folder sends no NAME header. An empty folder still sends one, with null passed
          // as its value.
          requestPacket.writeStringHeader(ObexHeader.OBEX_HDR_NAME, (folder.toString().length() == 0) ? null : folder);
        }

        // read obex response
        sendRequest();
        receiveResponse();
        parseResponse();

        // success?
        checkSuccess();
      }
      else
      {
        // no open connection
        msg = "OBEX session closed.";
        throw new Exception(msg);
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Put objects to another OBEX device on non-streamed mode (see putStream(..) for streamed mode).
   * If multiple streamed pieces are needed, use first put(..) with length and then putBody(..) to fill the put data.
   * @param name        the name
   * @param length      length from stream
   * @param timeBytes   time bytes
   * @param typeBytes   type for mime
   * @param description description for object
   * @return the space available for body data if the server asks to continue, or -1 if not
   * @throws Exception when an error occured during put
   */
  public final int put(String name, int length, byte[] timeBytes, byte[] typeBytes, String description)
  {
    String msg;
    int    r;

    try
    {
      // 1) check connection
      if (isConnected() == false)
      {
        msg = "OBEX session closed.";
        throw new Exception(msg);
      }

      // 2) test for operationInProgress
      if (isOperationInProgress() == true)
      {
        msg = "GET/PUT operation already started.";
        throw new Exception(msg);
      }
      else
      {
        // obex is in processing... 
        setOperationInProgress(true);
      }

      // 3) fill state parameters
      resetTransfer(name,length,timeBytes,typeBytes,description);

      // From here on, any failure sends ABORT through abortIfActive and clears operationInProgress
      // before the error is rethrown.
      try
      {
        // 4) obex put
        initRequest(ObexPacket.OBEX_PUT, true);

        // 5) obex length header
        if (length >= 0)
        {
          // A negative length means unknown, and no LENGTH header is sent.
          requestPacket.writeIntHeader(ObexHeader.OBEX_HDR_LENGTH, length);
        }
        // 6) obex name header
        if (name != null)
        {
          requestPacket.writeStringHeader(ObexHeader.OBEX_HDR_NAME, name);
        }
        // 7) time
        if (timeBytes != null)
        {
          requestPacket.writeBytesHeader(ObexHeader.OBEX_HDR_TIME, timeBytes);
        }
        // 8) type for mime
        if (typeBytes != null)
        {
          requestPacket.writeBytesHeader(ObexHeader.OBEX_HDR_TYPE, typeBytes);
        }
        // 9) description
        if (description != null)
        {
          requestPacket.writeStringHeader(ObexHeader.OBEX_HDR_DESCRIPTION, description);
        }
        // 10) set the not-final request packet
        requestPacket.writeHeaderPlaceholder(ObexHeader.OBEX_HDR_BODY);

        // 11) send&receive
        sendRequest();
        receiveResponse();
        parseResponse();

        // 12) read response&status code
        checkContinueOrSuccess();
        // SUCCESS ends the operation at once: -1 is returned and no putBody call is needed.
        if (responsePacket.getResponseCode() != ObexResponseCodes.OBEX_CONTINUE)
        {
          setOperationInProgress(false);
          r = -1;
        }
        else
        {
          // Prepares the first follow-up packet, without connection id. Its free space is the most
          // body data the next packet can carry.
          initRequest(ObexPacket.OBEX_PUT, false);
          r = requestPacket.maxPayload();
        }

        // return length for the put
        return r;
      }
      catch (Exception exc)
      {
        try
        {
          abortIfActive();
        }
        catch (Exception e) { }

        throw exc;
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Put objects to another OBEX device on streamed mode (see put(String,int,byte[],byte[],String) for non-streamed mode).
   * @param bodyStream  the InputStream containing raw data to send to the other device, or null if
   *                    none (ex. sending an empty object)
   * @param name        the name
   * @param length      length from stream
   * @return true if the object was sent, or false if the operation was aborted
   * @throws Exception when an error occured during put
   */
  public final boolean putStream(InputStream bodyStream, String name, int length)
  {
    boolean        cont;
    String         msg;
    int            r;

    try
    {
      // 1) check connection
      if (isConnected() == false)
      {
        msg = "OBEX session closed.";
        throw new Exception(msg);
      }

      // 2) fill state parameters
      resetTransfer(name,length,null,null,null);
      // receiving from stream or empty object?
      // PUT or PUT_FINAL
      cont = (bodyStream != null);

      // putStream does not use operationInProgress. Only the aborted flag is reset when it ends.
      try
      {
        // 3) obex put
        initRequest(( cont ? ObexPacket.OBEX_PUT : ObexPacket.OBEX_PUT_FINAL ), true);

        // 4) obex length header
        if (length >= 0)
        {
          requestPacket.writeIntHeader(ObexHeader.OBEX_HDR_LENGTH, length);
        }
        // 5) obex name header
        if (name != null)
        {
          requestPacket.writeStringHeader(ObexHeader.OBEX_HDR_NAME, name);
        }
        
        // 6) add body header
        r = readBodyChunk(true,bodyStream);

        // 7) loop for sending object
        do
        {
          sendRequest();

          // count bytes that will be sent
          if (r > 0)
          {
              // Counted only after sendRequest returned, so a failed send is not counted.
              addBytesTransferred(r);
          }

          // get response
          receiveResponse();
          parseResponse();

          // 8) read response&status code
          checkContinueOrSuccess();
          // The loop ends once a packet with no body bytes has been sent, even if the server still
          // answers CONTINUE. That packet carried BODY_END and the final bit. Example: data
          // filling 3 packets is sent as 4, the last one empty.
          cont = (responsePacket.getResponseCode() == ObexResponseCodes.OBEX_CONTINUE) && (r > 0);
          if (cont == true)
          {
            // An abort is only checked between packets, and only while the server still continues.
            if (isAborted() == true)
            {
              sendAbort();
              return false;
            }

            // set the non-final packet for the next block
            initRequest(ObexPacket.OBEX_PUT, false);

            // write&send blocks of data
            r = readBodyChunk(true,bodyStream);
          }
        } while (cont == true);
      }
      finally
      {
        // Clears a pending abort request on success, abort and error alike.
        setAborted(false);
      }

      // all right, return true
      return true;
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Sends body data of a PUT operation started with put(String,int,byte[],byte[],String).
   * @param bodyBytes   raw bytes to send to the other device
   * @param bodyLength  length from raw bytes to send
   * @return true if further body data can be sent, or false if the operation ended or was aborted
   * @throws Exception when an error occured during put
   */
  public final boolean putBody(byte[] bodyBytes, int bodyLength)
  {
    ByteArrayInputStream bodyStream;
    String         msg;
    int            r;

    try
    {
      // 1) check operationInProgress
      if (isOperationInProgress() == true)
      {
        // 2) check connection
        if (isConnected() == false)
        {
          msg = "OBEX session closed.";
          throw new Exception(msg);
        }

        // 3) body bytes
        if ((bodyBytes != null) && (bodyLength > 0))
        {
          bodyStream = new ByteArrayInputStream(bodyBytes,0,bodyLength);
        }
        else
        {
          // A null array or a non-positive length sends nothing. The next packet is prepared and
          // true is returned.
          bodyStream = new ByteArrayInputStream(new byte[0],0,0);
        }

        try
        {
          // 4) loop for sending object
          do
          {
            // Reached before the first chunk and after each CONTINUE. It starts a fresh follow-up
            // packet for the next putBody call.
            if (bodyStream.available() <= 0)
            {
              // all given data sent: prepare the next PUT packet
              initRequest(ObexPacket.OBEX_PUT, false);
              return true;
            }

            // if this test below is true .. exit..
            if (isAborted() == true)
            {
              // abortIfActive sends ABORT and clears both flags.
              abortIfActive();
              return false;
            }

            // write&send blocks of data
            r = readBodyChunk(false,bodyStream);
            if (r <= 0)
            {
              return true;
            }

            // 5) send the packet
            sendRequest();

            // count bytes that will be sended
            addBytesTransferred(r);

            // 6) get response code
            receiveResponse();
            parseResponse();

            // 7) read response&status code
            checkContinueOrSuccess();
            if (responsePacket.getResponseCode() == ObexResponseCodes.OBEX_CONTINUE)
            {
              // start a fresh PUT packet for the remaining data
              initRequest(ObexPacket.OBEX_PUT, false);
            }
          } while (responsePacket.getResponseCode() == ObexResponseCodes.OBEX_CONTINUE);

          // the server ended the operation
          setOperationInProgress(false);
          // The server answered something other than CONTINUE (errors throw earlier). After this,
          // putBody returns false until a new put.
          return false;
        }
        catch (Exception exc)
        {
          try
          {
            abortIfActive();
          }
          catch (Exception e) { }

          throw exc;
        }
      }
      else
      {
        // Without a running PUT started by put, putBody does nothing.
        return false;
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Gets an object from another OBEX device, counting the received body bytes.
   * @param name        the name of the object to get
   * @param typeBytes   type for mime
   * @param appParams   application specific parameters to send, or null if none
   * @return true if the object was received, or false if the operation was aborted
   * @throws Exception when an error occured during get
   */
  public final boolean get(String name, byte[] typeBytes, HeaderList appParams)
  {
    boolean first, cont;
    String  msg;
    int     n;

    try
    {
      // 1) check connection
      if (isConnected() == false)
      {
        msg = "OBEX session closed.";
        throw new Exception(msg);
      }

      // 2) reset stream
      resetState();

      // Like putStream, get does not use operationInProgress. It discards body bytes and counts
      // only their length.
      try
      {
        // 3) obex get
        initRequest(ObexPacket.OBEX_GET_FINAL, true);

        // 4) obex name header
        if (name != null)
        {
          requestPacket.writeStringHeader(ObexHeader.OBEX_HDR_NAME, name);
        }

        // 5) type for mime
        if (typeBytes != null)
        {
          requestPacket.writeBytesHeader(ObexHeader.OBEX_HDR_TYPE, typeBytes);
        }

        // 6) application specific parameters
        if (appParams != null)
        {
          requestPacket.writeBytesHeader(ObexHeader.OBEX_HDR_APP_PARAMS, appParams.toBytes());
        }

        // 7) loop for receiving object
        first = true;
        do
        {
          sendRequest();
          receiveResponse();
          parseResponse();
          checkContinueOrSuccess();
          cont = (responsePacket.getResponseCode() == ObexResponseCodes.OBEX_CONTINUE);

          // transfer informations come with the first response
          if (first == true)
          {
            // Transfer information is read once, from the first reply. The rewind lets
            // readBodyLength find the body header that readResponseHeaders already passed.
            readResponseHeaders(name,-1);
            responsePacket.rewind();
          }

          // read body content size
          n = readBodyLength();
          if (n > 0)
          {
            // count bytes that will be received
            addBytesTransferred(n);
          }

          // the following requests carry no headers
          if ((first == true) && (cont == true))
          {
            // This header-less request is re-sent unchanged in every later round.
            initRequest(ObexPacket.OBEX_GET_FINAL, false);
            first = false;
          }

          // An abort is honored only while the server still continues. One requested at the final
          // reply is just cleared in finally.
          if ((cont == true) && (isAborted() == true))
          {
            sendAbort();
            return false;
          }
        } while (cont == true);
      }
      finally
      {
        setAborted(false);
      }

      return true;
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * Gets content from another OBEX device on non-streamed mode.
   * Further data must be retrieved calling readNextBytes() while the operation is in progress.
   * @param name        the name of the object to get
   * @param length      default length, used when the server sends none
   * @param typeBytes   type for mime
   * @param updParams   application specific parameters to send, or null if none
   * @return raw data bytes gets from the other device (null if none)
   * @throws Exception when an error occured during get
   */
  public final byte[] getBytes(String name, int length, byte[] typeBytes, HeaderList updParams)
  {
    byte[]     bodyBytes;
    String     msg;
    int        i;

    try
    {
      i = 0;

      // 1) check connection
      if (isConnected() == false)
      {
        msg = "OBEX session closed.";
        throw new Exception(msg);
      }

      // 2) test for operationInProgress
      if (isOperationInProgress() == true)
      {
        msg = "GET/PUT operation already started.";
        throw new Exception(msg);
      }
      else
      {
        // obex is in processing... 
        setOperationInProgress(true);
      }
      // Failures from here send ABORT, if the operation is still in progress, before rethrowing.
      try
      {
        // 3) reset stream
        resetState();

        // 4) obex get
        initRequest(ObexPacket.OBEX_GET_FINAL, true);

        // 5) obex name header
        if (name != null)
        {
          requestPacket.writeStringHeader(ObexHeader.OBEX_HDR_NAME, name);
        }

        // 6) type for mime
        if (typeBytes != null)
        {
          requestPacket.writeBytesHeader(ObexHeader.OBEX_HDR_TYPE, typeBytes);
        }

        // 7) update application specific parameters
        if (updParams != null)
        {
          requestPacket.writeBytesHeader(ObexHeader.OBEX_HDR_APP_PARAMS, updParams.toBytes());
        }

        // 8) send&receive&parse
        sendRequest();
        receiveResponse();
        parseResponse();

        // 9) checks success on response code
        checkContinueOrSuccess();

        // 10) read response headers
        readResponseHeaders(name,length);

        // 11) read transferred bytes
        responsePacket.rewind();
        // readResponseHeaders consumed all headers, and the rewind above lets this search start
        // from the first header again.
        bodyBytes = readBodyBytes();
        if (bodyBytes != null)
        {
          i = bodyBytes.length;
        }
        if (i > 0)
        {
          addBytesTransferred(i);
        }

        // 12) check another read bytes
        if (responsePacket.getResponseCode() == ObexResponseCodes.OBEX_CONTINUE)
        {
          // expects to read body on next "readBytes" call
          initRequest(ObexPacket.OBEX_GET_FINAL, false);

          // the first reply may carry no body data
          while ((bodyBytes == null) && (isOperationInProgress() == true))
          {
            // Keeps requesting until a reply carries body bytes or the operation stops. Example: a
            // CONTINUE reply without body, then a CONTINUE reply with 500 bytes, returns those 500
            // bytes with the operation still running.
            bodyBytes = readNextBytes();
          }
        }
        else
        {
          // The whole object came in one reply, so nothing is left for readNextBytes.
          setOperationInProgress(false);
        }

        // return readed obex data
        return bodyBytes;
      }
      catch (Exception e)
      {
        try
        {
          // if "operationInProgress" is still TRUE we needs to abort it
          abortIfActive();
        }
        catch (Exception ee) { }
        // propagate exception to caller
        throw e;
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }

  /**
   * After getBytes() is called, the readNextBytes() MUST be called to read other data,
   * while the operation is in progress.<br>
   * When all data are received, this method will automatically set the operation as no more
   * in progress. The connection is untouched and can be used now for other commands.<br>
   * @return the next body data, or NULL if no operation is in progress, it was aborted
   *         or the last response had no body
   * @throws Exception when an error occured during read
   */
  public final byte[] readNextBytes()
  {
    byte[] bodyBytes;
    String msg;
    int    i;

    bodyBytes = null;

    // Returns null at once when no operation is running.
    if (isOperationInProgress() == true)
    {
      // 1) check connection
      if (isConnected() == false)
      {
        msg = "OBEX session closed.";
        throw sneakyThrow(new Exception(msg));
      }

      try
      {
        // Re-sends the follow-up request prepared by getBytes. Each round yields at most one body
        // header.
        for (;;)
        {
          // abort requested by the caller
          if (isAborted() == true)
          {
            // An abort returns null. bodyBytes is always null here, because the loop only repeats
            // after a reply without body.
            abortIfActive();
            break;
          }

          // 2) write&send headers
          sendRequest();

          // 3) read response&status code
          receiveResponse();
          parseResponse();
          checkContinueOrSuccess();

          // 4) read body
          bodyBytes = readBodyBytes();
          i = ((bodyBytes != null) ? bodyBytes.length : 0);
          if (i > 0)
          {
            // count bytes that will be received
            addBytesTransferred(i);
          }

          // 5) read response
          if (responsePacket.getResponseCode() != ObexResponseCodes.OBEX_CONTINUE)
          {
            // The final reply's body, if any, is returned with the operation already ended.
            setOperationInProgress(false);
            break;
          }
          if (bodyBytes != null)
          {
            break;
          }
        }
      }
      catch (Exception e)
      {
        try
        {
          // if "operationInProgress" is still TRUE we needs to abort it
          abortIfActive();
        }
        catch (Exception ee) { }

        // propagate exception to caller
        throw e;
      }
    }

    return bodyBytes;
  }

  /**
   * Put empty body and aborts any streaming operation started.
   * @return TRUE if the server ended the operation
   * @throws Exception when an error occured during put&abort
   */
  public final boolean abortStream()
  {
    ByteArrayInputStream bodyStream;
    String msg;
    boolean finished;

    // default return
    finished = false;

    // Does nothing and returns false when no operation is running.
    if (isOperationInProgress() == true)
    {
      // 1) check connection
      if (isConnected() == false)
      {
        msg = "OBEX session closed.";
        throw sneakyThrow(new Exception(msg));
      }

      try
      {
        // 2) write&send empty body
        bodyStream = new ByteArrayInputStream(new byte[0],0,0);
        // With force set, an empty stream makes this the final packet with an empty end-of-body
        // header whenever readBody takes no bytes.
        readBodyChunk(true,bodyStream);
        sendRequest();

        // 3) read response&status code
        receiveResponse();
        parseResponse();
        checkContinueOrSuccess();
        if (responsePacket.getResponseCode() != ObexResponseCodes.OBEX_CONTINUE)
        {
          setOperationInProgress(false);
          finished = true;
        }
      }
      finally
      {
        try
        {
          // If the server still answered CONTINUE, operationInProgress is still set and ABORT is
          // sent. Errors of that abort are dropped, but an error from the try block still
          // propagates.
          abortIfActive();
        }
        catch (Exception e) { }
      }
    }

    return finished;
  }

  /**
   * Requests the running GET/PUT operation to be aborted: the ABORT command is sent
   * at the next step of the operation.
   */
  public final void allowAborts()
  {
    // The flag is read under the object lock, so a call from another thread is seen at the next
    // check in the transfer loop.
    setAborted(true);
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    // T is inferred as RuntimeException at each call, so no throws clause is needed and the
    // original object is thrown unchanged. The return type only lets callers write "throw
    // sneakyThrow(..)" so that the branch ends there.
    throw (T) t;
  }
}
