/*
 * Exception for SNMP control errors, each identified by a numeric code: settings changed while the
 * control is active, message length limits, an invalid local host, an unreachable destination and
 * a bad hop index. Text passed to the constructor is kept. Otherwise getMessage builds the text
 * from the code on the first call and caches it in the inherited message field.
 */
package JalteNix;

public class SnmpControlException extends BerException
{

    public static final int CONTROL_ALREADY_ACTIVE = 104;
    public static final int LOCAL_PORT_CHANGE_WHILE_ACTIVE = 106;
    public static final int LOCAL_HOST_CHANGE_WHILE_ACTIVE = 107;
    public static final int CONTROL_NOT_ACTIVE = 109;
    public static final int MAX_PACKET_SIZE_CHANGE_WHILE_ACTIVE = 112;
    public static final int SHARE_LOCAL_PORT_CHANGE_WHILE_ACTIVE = 113;
    public static final int REMOTE_HOST_CHANGE_WHILE_ACTIVE = 114;
    public static final int REMOTE_PORT_CHANGE_WHILE_ACTIVE = 115;
    public static final int PROPERTY_CHANGE_WHILE_ACTIVE = 117;
    public static final int MESSAGE_TOO_LONG = 118;
    public static final int MESSAGE_TOO_SHORT = 119;
    /**
     * This code falls outside the 104 to 159 range of the other codes, yet it still has its own
     * case in getMessage.
     */
    public static final int INVALID_LOCAL_HOST = 1118;
    public static final int DESTINATION_UNREACHABLE = 127;
    public static final int INVALID_HOP_INDEX = 159;

    public SnmpControlException(int i, String s)
    {
        super(i, s);
    }

    /**
     * Null text leaves getMessage to derive the message from the code.
     */
    public SnmpControlException(int i)
    {
        super(i, null);
    }

    public String getMessage()
    {
        // Runs only when no text is set, so a constructor message takes precedence and a derived
        // message is computed once.
        if(message == null)
            switch(code)
            {
            // The cases use literal numbers matching the constants above, so a constant and its
            // case must be changed together.
            case 104:
                message = "Control is already Active.";
                break;

            case 106:
                message = "Cannot change the LocalPort while control is Active.";
                break;

            case 107:
                message = "Cannot change the LocalHost while control is Active.";
                break;

            case 109:
                message = "Control must be Active for this operation.";
                break;

            case 112:
                message = "Cannot change the MaxPacketSize while control is Active.";
                break;

            case 113:
                message = "Cannot change ShareLocalPort option while the control is Active.";
                break;

            case 114:
                message = "Cannot change the RemoteHost when control is Active.";
                break;

            case 115:
                message = "You cannot change the RemotePort when control is Active.";
                break;

            case 117:
                message = "Cannot change the property while control is Active.";
                break;

            case 118:
                message = "Message can't be longer than MaxMessageSize.";
                break;

            case 119:
                message = "Message too short.";
                break;

            case 127:
                message = "Destination unreachable.";
                break;

            case 159:
                message = "Invalid hop index.";
                break;

            case 1118: 
                message = "Invalid local host.";
                break;

            default:
                super.getMessage();
                break;
            }
        return message;
    }
}
