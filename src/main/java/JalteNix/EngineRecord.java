package JalteNix;

/**
 * <p>Engine structure.</p>
 * <p>Holds the engine id, boots counter and keys related to an engine.</p>
 *
 */

public class EngineRecord
{
    public byte[] engineId;
    public int engineBoots;
    public byte[] authKey;
    public byte[] privKey;

    /**
     * <p>Construct an empty engine structure.</p>
     */

    public EngineRecord()
    {
        // Fields start as empty arrays, never null.
        engineId = new byte[0];
        engineBoots = 0;
        authKey = new byte[0];
        privKey = new byte[0];
    }

    /**
     * <p>Uses the updated data from an engine record.</p>
     */

    public void copyFrom(EngineRecord engineRecord)
    {
        // References are taken, not copied, so both records share the same arrays afterwards.
        engineId    = engineRecord.engineId;
        engineBoots = engineRecord.engineBoots;
        authKey     = engineRecord.authKey;
        privKey     = engineRecord.privKey;
    }

    /**
     * <p>Uses the updated data from a security parameters object.</p>
     */

    public void copyFrom(SecurityParams securityParams)
    {
        engineId    = securityParams.engineId;
        engineBoots = securityParams.engineBoots;
        authKey     = securityParams.authKey;
        privKey     = securityParams.privKey;
    }
}
