package JalteNix;

import java.util.Vector;

/**
 * <p>User structure.</p>
 * <p>The entry holds the user's name, the context and security model,
 * and can hold multiple engine records.</p>
 *
 */

public class EngineEntry
{
    public String userName;
    public int securityModel;
    public byte[] contextName;
    public long timeStamp;
    public int engineCount;
    public Vector engines;
    private int maxEngines;

    /**
     * maxsize replaces the default of 100 and caps the engine list.
     */
    public EngineEntry(int maxsize)
    {
        userName = "";
        securityModel = 0;
        contextName = new byte[0];
        timeStamp = 0;
        engineCount = 0;
        engines = new Vector();
        maxEngines = 100;

        // Only maxsize takes effect. The 100 set above is overwritten straight away.
        maxEngines = maxsize;
    }

    /**
     * User fields are overwritten. The engine matching securityParams.engineId is refreshed, or
     * added if absent.
     */
    public void updateFromResponse(SecurityParams securityParams)
    {
        // contextName is taken by reference, so later changes to the params' array show here too.
        userName      = securityParams.userName;
        securityModel = securityParams.securityModel;
        contextName   = securityParams.contextName;
        timeStamp     = securityParams.timeStamp;
        EngineRecord engineRecord = getOrCreateEngine(securityParams.engineId);
        engineRecord.copyFrom(securityParams);
    }

    /**
     * Matches on the record's engineId. An existing record is overwritten in place and keeps its
     * position in the list.
     */
    public void updateEngine(EngineRecord engineRecord)
    {
        EngineRecord record = getOrCreateEngine(engineRecord.engineId);
        record.copyFrom(engineRecord);
    }

    /**
     * Ids are compared by content; -1 when absent.
     */
    public int indexOfEngine(byte[] engineId)
    {
        // The first matching record wins.
        for(int i = 0; i < engines.size(); i++)
            if(ByteBuilder.equalsBytes(((EngineRecord)engines.elementAt(i)).engineId, engineId))
                return i;

        return -1;
    }

    public EngineRecord findEngine(byte[] engineId)
    {
        int i = indexOfEngine(engineId);
        return i != -1 ? (EngineRecord)engines.elementAt(i) : null;
    }

    /**
     * A new record has an empty engineId until the caller copies data into it; both update methods
     * do so at once.
     */
    public EngineRecord getOrCreateEngine(byte[] engineId)
    {
        EngineRecord engineRecord = findEngine(engineId);
        if(engineRecord == null)
        {
            // when full, drop the second record to make room
            if(engines.size() + 1 > maxEngines)
                try
                {
                    // Removing index 1 keeps the first engine, which SecurityParams.setUser reads.
                    engines.removeElementAt(1);
                }
                catch(Exception exception) { }
            engineRecord = new EngineRecord();
            engines.addElement(engineRecord);
        }
        return engineRecord;
    }
}
