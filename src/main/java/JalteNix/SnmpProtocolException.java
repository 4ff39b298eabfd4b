/*
 * Extends the control exception with codes from 301 upward for SNMP protocol and SNMPv3 security
 * failures. These cover bad object indexes and values, unsupported versions, PDU types and
 * security models, authentication and decryption problems, bad packets, and engine id and time
 * window errors. getMessage fills in text for its own codes and hands any other code to
 * SnmpControlException; both levels store their text in the shared message field.
 */
package JalteNix;

public class SnmpProtocolException extends SnmpControlException
{

    /**
     * Values sit at 301 and above, clear of the parent's control codes, so the two switches never
     * overlap.
     */
    public static final int BAD_OBJECT_INDEX = 301;
    public static final int VALUE_TOO_LARGE = 302;
    public static final int INVALID_IP_FORMAT = 303;
    public static final int UNSUPPORTED_VERSION = 305;
    public static final int UNKNOWN_PDU_TYPE = 306;
    public static final int BUSY = 307;
    public static final int AUTH_FAILED = 308;
    public static final int AUTH_MISSING_PASSWORD = 309;
    public static final int AUTH_MISSING_SIGNATURE = 310;
    public static final int REMOTE_ENGINE_TIME_UNKNOWN = 311;
    public static final int TIMEOUT_NOT_POSITIVE = 312;
    public static final int DECRYPT_FAILED = 313;
    public static final int DECRYPT_MISSING_PASSWORD = 314;
    public static final int NOT_ENCRYPTED = 315;
    public static final int UNSUPPORTED_SECURITY_MODEL = 316;
    public static final int DEFECTIVE_PACKET = 317;
    public static final int NOT_FROM_PEER = 318;
    public static final int NOT_PERMITTED = 319;
    public static final int BAD_PACKET = 320;
    public static final int NOT_AUTHENTICATED = 321;
    /**
     * The constants are not in numeric order: 333 is listed before 324, and 323 comes last.
     */
    public static final int BAD_ENGINE_ID = 333;
    public static final int OUT_OF_TIME_WINDOW = 324;
    /**
     * ERROR_325 to ERROR_328 have no descriptive names. Codes 325 and 327 get an empty message,
     * and 326 and 328 have no case of their own here.
     */
    public static final int ERROR_325 = 325;
    public static final int ERROR_326 = 326;
    public static final int ERROR_327 = 327;
    public static final int ERROR_328 = 328;
    public static final int DECRYPT_MISSING_PRIVACY_PARAM = 323;

    public SnmpProtocolException(int i, String s)
    {
        super(i, s);
    }

    /**
     * Null text lets getMessage derive the message from the code.
     */
    public SnmpProtocolException(int i)
    {
        super(i, null);
    }

    public String getMessage()
    {
        // Computes text only when none was given, so later calls return the cached value without
        // switching again.
        if(message == null)
            switch(code)
            {
                case 301:
                    message = "Bad Object Index.";
                    break;

                case 302:
                    message = "Value exceeds maximum number of objects allowed.";
                    break;

                case 303:
                    message = "The value must be an IP address in dotted format.";
                    break;

                case 305:
                    message = "Unsupported SNMP version.";
                    break;

                case 306:
                    message = "Unknown PDU type.";
                    break;

                case 307:
                    message = "Busy performing current action.";
                    break;

                case 308:
                    message = "User authentication failed (signature of incoming packet could not be verified with the local user credentials).";
                    break;

                // Codes 308 to 310 separate three authentication failures: signature mismatch, no
                // local authentication password, and a missing signature.
                case 309:
                    message = "User authentication failed (incoming packet claims to be signed but local user credentials do not provide an authentication password).";
                    break;

                case 310:
                    message = "User authentication failed (incoming packet claims to be signed but it is missing the signature).";
                    break;

                case 311:
                    message = "RemoteEngineTime must be known in order to complete the requested operation. Perform a discover first.";
                    break;

                case 312:
                    message = "Timeout must be positive for the requested operation.";
                    break;

                // Codes 313, 314 and 323 likewise separate decryption failures: wrong credentials
                // or a malformed packet, no local privacy password, and a missing privacy
                // parameter.
                case 313:
                    message = "Decryption of incoming packet failed (local user credentials are not the right ones or the packet is malformed).";
                    break;

                case 314:
                    message = "Decryption of incoming packet failed (incoming packet is encrypted but local user credentials do not provide an encryption password).";
                    break;

                case 315:
                    message = "Message has not been encrypted as the flaigs claim it to be.";
                    break;

                case 316:
                    message = "Security model used in incoming packed is not supported.";
                    break;

                case 317:
                    message = "Defective packet was detected.";
                    break;

                case 318:
                    message = "Incoming packet is not from connected point.";
                    break;

                case 319:
                    message = "Operation not permited in curent role.";
                    break;

                case 320:
                    message = "Bad packet.";
                    break;

                case 321:
                    message = "An authenticated message was expected, but the received message is not signed.";
                    break;

                case 323:
                    message = "Decryption failed (incoming packet claims to be encrypted but it is missing the privacy parameter).";
                    break;

                case 324:
                    message = "Packet is out of time window or time is not known for that engineid.";
                    break;

                case 325:
                    message = "";
                    break;

                case 327:
                    message = "";
                    break;

                case 333:
                    message = "Packet contains a bad or unknown engineid.";
                    break;

                // Codes without a case here go to SnmpControlException.getMessage, which writes
                // any text it knows into the same message field that the next line returns; for
                // example, code 104 yields the control-already-active text.
                default:
                    super.getMessage();
                    break;
            }
        return message;
    }
}
