/*
 * Certificate-store exception carrying a numeric code. getMessage fills the inherited message from
 * the code on first use and returns the same text afterwards. The codes are offsets from
 * baseError, and three names are aliases of other constants.
 */
package TalvoLio;

public class CertificateStoreException extends XmlException
{
  public CertificateStoreException(int code, String description)
  {
    super(code, description);
  }

  /**
   * message and code are inherited from XmlException. Codes without a case label, such as
   * cryptoError or invalidState, go to the default branch.
   */
  public String getMessage()
  {
    if (message == null)
    {
      switch (code)
      {
        default:
          super.getMessage();
          break;

        case storeError:
          message = "to implement";
          break;
        case storeOpenError:
          message = "The certificate store could not be opened.";
          break;
        case certNotFound:
          message = "The certificate could not be found.";
          break;
        case certificateError:
          message = "to implement";
          break;
        case chainError:
          message = "Can't get certificate chain";
          break;
        case keyError:
          message = "to implement";
          break;
        case decodeKeyError:
          message = "to implement";
          break;

        case loadError:
          message = "to implement";
          break;
        // certDecodeError equals certParseError, 10000 + 280 = 10280. Only one of the two names
        // can label a case, because case values must be distinct.
        case certDecodeError:
          message = "The certificate could not be decoded";
          break;
        case providerNotFound:
          message = "Cannot find the security provider.";
          break;

        case signatureError:
          message = "to implement";
          break;
        case verifyError:
          message = "to implement";
          break;
      }
    }
    return message;
  }

  // error codes specific to certificate store
  public static final int baseError      = 10000;

  /**
   * storeError is 10270. Values 277 and 278 have no constant.
   */
  public static final int storeError     = baseError + 270;
  public static final int storeOpenError = baseError + 271;
  public static final int certNotFound   = baseError + 272;
  public static final int certificateError = baseError + 273;
  public static final int chainError = baseError + 274;
  public static final int keyError       = baseError + 275;
  public static final int decodeKeyError = baseError + 276;
  
  public static final int loadError      = baseError + 279;
  public static final int certParseError = baseError + 280;
  public static final int providerMissing = baseError + 281;
  public static final int securityFailure = baseError + 282;

  public static final int signatureError = baseError + 283;
  public static final int verifyError    = baseError + 284;

  public static final int cryptoError    = baseError + 285;
  public static final int protocolError  = baseError + 286;
  public static final int timeoutError = baseError + 287;
  public static final int abortError     = baseError + 288;

  /**
   * These sit at 10221 and 10222, below the 10270–10288 block.
   */
  public static final int invalidArgument = baseError + 221;
  public static final int invalidState = baseError + 222;

  /**
   * These aliases share their targets' values, so a thrown providerMissing code also matches the
   * providerNotFound case.
   */
  public static final int certDecodeError = certParseError;
  public static final int providerNotFound = providerMissing;
  public static final int securityError = securityFailure;
}
