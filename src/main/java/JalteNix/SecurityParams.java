package JalteNix;

/**
 * <p>Struct that holds security-related
 * parameters of an SNMPv3 packet.
 *
 */

public class SecurityParams
{
    public String userName;
    public int securityModel;
    public byte[] engineId;
    public int engineBoots;
    public byte[] authKey;
    public byte[] privKey;
    public byte[] contextName;
    public long   timeStamp;

    /**
     * <p>Construct an empty security parms structure.</p>
     */

    public SecurityParams()
    {
        // Every field starts as an empty string or array, never null.
        userName = "";
        securityModel = 0;
        engineId = new byte[0];
        engineBoots = 0;
        authKey = new byte[0];
        privKey = new byte[0];
        contextName = new byte[0];
        timeStamp = 0;
    }

    /**
     * <p>Supply a text representation of the engine id.</p>
     */

    public String engineIdText()
    {
        return ByteStrings.toHex(engineId);
    }

    /**
     * <p>The required engine information is set here.</p>
     */

    public void setEngine(EngineRecord engineRecord)
    {
        // The arrays are shared with engineRecord by reference, not copied.
        engineId    = engineRecord.engineId;
        engineBoots = engineRecord.engineBoots;
        authKey     = engineRecord.authKey;
        privKey     = engineRecord.privKey;
    }

    /**
     * <p>Copy the data from a full security user, using its first engine.</p>
     */

    public void setUser(EngineEntry securityUser)
    {
        userName      = securityUser.userName;
        securityModel = securityUser.securityModel;

        contextName   = securityUser.contextName;
        timeStamp     = securityUser.timeStamp;
        // Only the first engine is used. A user with no engines makes elementAt throw.
        setEngine((EngineRecord)securityUser.engines.elementAt(0));
    }
}
