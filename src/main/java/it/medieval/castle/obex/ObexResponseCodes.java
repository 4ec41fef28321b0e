/*
 * Holds the OBEX response code constants and turns a code into readable text. ObexClient compares
 * replies only with OBEX_CONTINUE and OBEX_SUCCESS and, for any other code, puts the result of
 * describeCode into the exception message it throws, so this text is what a caller sees when a
 * server refuses an operation. The constants are grouped by high nibble, 0x90 through 0xE0.
 */
package it.medieval.castle.obex;

/**
 * Defines all response codes for OBEX operations.
 * Complete list of OBEX response codes: 0x90,0xA0,0xA1,0xA2,0xA3,0xA4,0xA5,0xA6,
 *                                       0xB0,0xB1,0xB2,0xB3,0xB4,0xB5,
 *                                       0xC0,0xC1,0xC2,0xC3,0xC4,0xC5,0xC6,0xC7,0xC8,0xC9,0xCA,0xCB,0xCC,0xCD,0xCE,0xCF,
 *                                       0xD0,0xD1,0xD2,0xD3,0xD4,0xD5,
 *                                       0xE0,0xE1.
 **/
public final class ObexResponseCodes
{
          // Low 0x90.., 0xA0..

  public static final int
                 OBEX_CONTINUE             = 0x90,

                 OBEX_SUCCESS              = 0xA0,
                 OBEX_CREATED              = 0xA1,
                 OBEX_ACCEPTED             = 0xA2,
                 OBEX_OK_INFORMATION       = 0xA3,
                 OBEX_OK_NO_CONTENT        = 0xA4,
                 OBEX_OK_RESET_CONTENT     = 0xA5,
                 OBEX_OK_PARTIAL_CONTENT   = 0xA6;
                                    
          // Low 0xB0..
                                    
  public static final int           
                 OBEX_MULTIPLE_CHOICES     = 0xB0,
                 OBEX_MOVED_PERMANENTLY    = 0xB1,
                 OBEX_MOVED_TEMPORARILY    = 0xB2,
                 OBEX_SEE_OTHER            = 0xB3,
                 OBEX_NOT_MODIFIED         = 0xB4,
                 OBEX_USE_PROXY            = 0xB5;
                                    
          // Low 0xC0..
                                    
  public static final int           
                 OBEX_ERROR_BAD_REQUEST    = 0xC0,
                 OBEX_ERROR_UNAUTHORIZED   = 0xC1,
                 OBEX_PAYMENT_REQUIRED     = 0xC2,
                 OBEX_ERROR_FORBIDDEN      = 0xC3,
                 OBEX_ERROR_NOT_FOUND      = 0xC4,
                 OBEX_ERROR_METHOD_NOT_AL  = 0xC5,
                 OBEX_ERROR_NOT_ACCEPTABLE = 0xC6,
                 OBEX_PROXY_AUTH_REQUIRED  = 0xC7,
                 OBEX_REQUEST_TIMEOUT      = 0xC8,
                 OBEX_ERROR_CONFLICT       = 0xC9,
                 OBEX_ERROR_GONE           = 0xCA,
                 OBEX_LENGTH_REQUIRED      = 0xCB,
                 OBEX_PRECONDITION_FAILED  = 0xCC,
                 OBEX_ERROR_TOO_LARGE      = 0xCD,
                 OBEX_ERROR_URL_TOO_LARGE  = 0xCE,
                 OBEX_ERROR_UNSUPPORTED_MF = 0xCF;
                                
          // Low 0xD0..
                                    
  public static final int           
                 OBEX_INTERNAL_SERVER_ERROR = 0xD0,
                 OBEX_ERROR_NOT_IMPLEMENTED = 0xD1,
                 OBEX_ERROR_BAD_GATEWAY     = 0xD2,
                 OBEX_ERROR_UNAVAILABLE     = 0xD3,
                 OBEX_ERROR_GATEWAY_TIMEOUT = 0xD4,
                 OBEX_ERROR_VER_NOT_ALLOWED = 0xD5;
                                    
          // Low 0xE0..
                                    
  public static final int           
                 OBEX_ERROR_DATABASE_FULL   = 0xE0,
                 OBEX_ERROR_DATABASE_LOCKED = 0xE1;

  ///////////////////////////////////////////////////////////////////////////////////////////////////
  // describeCode                                                                                  //
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Describe given response code integer in a user-friendly string.<br>
   * @param responseCode the desired response code to translate
   * @return the response name&code in string format
   **/
  public final static String describeCode(int responseCode)
  {
    // Every branch of the switch assigns this, so it is never null on return.
    String s;
    
    // Each case maps one named constant to its name plus its code in hex; codes without a constant
    // fall to the default.
    switch (responseCode)
    {
                 // Low 0x90..
      case OBEX_CONTINUE:
        // Can still appear in an error message, because checkSuccess rejects CONTINUE for
        // operations that need SUCCESS, such as CONNECT or SETPATH.
        s = "CONTINUE (0x90)";
        break;
                              // Low 0xA0..
      case OBEX_SUCCESS:
        // The only code checkSuccess accepts.
        s = "SUCCESS (0xA0)";
        break;
      case OBEX_CREATED:
        // checkSuccess compares with OBEX_SUCCESS alone, so a reply such as CREATED reaches the
        // caller as a negative-response exception carrying this text.
        s = "CREATED (0xA1)";
        break;
      case OBEX_ACCEPTED:
        s = "ACCEPTED (0xA2)";
        break;
      case OBEX_OK_INFORMATION:
        // The text spells out what the constant name shortens.
        s = "NON AUTHORITATIVE INFORMATION (0xA3)";
        break;
      case OBEX_OK_NO_CONTENT:
        s = "NO CONTENT (0xA4)";
        break;
      case OBEX_OK_RESET_CONTENT:
        s = "RESET CONTENT (0xA5)";
        break;
      case OBEX_OK_PARTIAL_CONTENT:
        s = "PARTIAL CONTENT (0xA6)";
        break;
                              // Low 0xB0..
      case OBEX_MULTIPLE_CHOICES:
        // Redirection-style codes; ObexClient follows none of them and reports them as errors.
        s = "MULTIPLE CHOICES (0xB0)";
        break;
      case OBEX_MOVED_PERMANENTLY:
        s = "MOVED PERMANENTLY (0xB1)";
        break;
      case OBEX_MOVED_TEMPORARILY:
        s = "MOVED TEMPORARILY (0xB2)";
        break;
      case OBEX_SEE_OTHER:
        s = "SEE OTHER (0xB3)";
        break;
      case OBEX_NOT_MODIFIED:
        s = "NOT MODIFIED (0xB4)";
        break;
      case OBEX_USE_PROXY:
        s = "USE PROXY (0xB5)";
        break;
                              // Low 0xC0..
      case OBEX_ERROR_BAD_REQUEST:
        // Codes from 0xC0 on report a refused request.
        s = "BAD REQUEST (0xC0)";
        break;
      case OBEX_ERROR_UNAUTHORIZED:
        s = "UNAUTHORIZED (0xC1)";
        break;
      case OBEX_PAYMENT_REQUIRED:
        s = "PAYMENT REQUIRED (0xC2)";
        break;
      case OBEX_ERROR_FORBIDDEN:
        s = "FORBIDDEN (0xC3)";
        break;
      case OBEX_ERROR_NOT_FOUND:
        // For example, describeCode(0xC4) returns this string unchanged.
        s = "NOT FOUND (0xC4)";
        break;
      case OBEX_ERROR_METHOD_NOT_AL:
        // The constant name is shortened but the text gives the full phrase.
        s = "METHOD NOT ALLOWED (0xC5)";
        break;
      case OBEX_ERROR_NOT_ACCEPTABLE:
        s = "NOT ACCEPTABLE (0xC6)";
        break;
      case OBEX_PROXY_AUTH_REQUIRED:
        s = "PROXY AUTHENTICATION REQUIRED (0xC7)";
        break;
      case OBEX_REQUEST_TIMEOUT:
        s = "REQUEST TIMEOUT (0xC8)";
        break;
      case OBEX_ERROR_CONFLICT:
        s = "CONFLICT (0xC9)";
        break;
      case OBEX_ERROR_GONE:
        s = "GONE (0xCA)";
        break;
      case OBEX_LENGTH_REQUIRED:
        s = "LENGTH REQUIRED (0xCB)";
        break;
      case OBEX_PRECONDITION_FAILED:
        s = "PRECONDITION FAILED (0xCC)";
        break;
      case OBEX_ERROR_TOO_LARGE:
        s = "REQUESTED ENTITY TOO LARGE (0xCD)";
        break;
      case OBEX_ERROR_URL_TOO_LARGE:
        s = "REQUESTED URL TOO LARGE (0xCE)";
        break;
      case OBEX_ERROR_UNSUPPORTED_MF:
        // Text for the constant whose name ends in _MF.
        s = "UNSUPPORTED MEDIA FILE (0xCF)";
        break;
                              // Low 0xD0..
      case OBEX_INTERNAL_SERVER_ERROR:
        // Codes from 0xD0 on report a failure on the server side.
        s = "INTERNAL SERVER ERROR (0xD0)";
        break;
      case OBEX_ERROR_NOT_IMPLEMENTED:
        s = "NOT IMPLEMENTED (0xD1)";
        break;
      case OBEX_ERROR_BAD_GATEWAY:
        s = "BAD GATEWAY (0xD2)";
        break;
      case OBEX_ERROR_UNAVAILABLE:
        s = "SERVICE UNAVAILABLE (0xD3)";
        break;
      case OBEX_ERROR_GATEWAY_TIMEOUT:
        s = "GATEWAY TIMEOUT (0xD4)";
        break;
      case OBEX_ERROR_VER_NOT_ALLOWED:
        // The text names the HTTP version, unlike the constant's own name.
        s = "HTTP VERSION NOT SUPPORTED (0xD5)";
        break;
                              // Low 0xE0..
      case OBEX_ERROR_DATABASE_FULL:
        // The two 0xE0 codes close the list given in the class comment.
        s = "DATABASE FULL (0xE0)";
        break;
      case OBEX_ERROR_DATABASE_LOCKED:
        s = "DATABASE LOCKED (0xE1)";
        break;
                              // unknown code
      default:
        // toHexString writes lowercase digits with no padding, so 0x7F gives "UNKNOWN (0x7f)" and
        // 0x05 gives "UNKNOWN (0x5)", unlike the fixed two-digit uppercase text of the named
        // cases.
        s = "UNKNOWN (0x" + Integer.toHexString(responseCode) + ")";
    }
    
    // The result goes straight into exception messages, so changing a string changes what callers
    // display.
    return s;
  }
}
