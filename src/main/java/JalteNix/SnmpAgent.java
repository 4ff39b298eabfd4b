package JalteNix;

import java.util.Vector;

/**
 * Agent state lives in engines. Index 0 is the local entry and index 1 the remote entry for the
 * current target; later indexes hold other engines and addresses. Most accessors read indexes 0
 * and 1 directly, so both must always exist.
 */
public class SnmpAgent extends SnmpBase {
    public int trapPort = 162;
    public int timeWindow = 150;
    private long timeOffset;
    public boolean autoRetry = true;
    public int state = 2;
    private Vector pendingRequests = new Vector();
    public Vector engines;
    public SnmpPacket packet;
    public int busyAction = 0;
    public int role = 0;
    public boolean connected = false;
    /**
     * engineCapacity caps the user records inside each entry, while maxEngines caps the number of
     * entries in engines.
     */
    public int engineCapacity = 100;
    public int maxEngines = 100;
    public int totalSent;
    public int maxPacketSize;
    public int pduCount;
    public int errorCount;
    public int retransmitCount;
    public int decryptionErrors, unknownUserNames, unsupportedSecLevels, wrongDigests, unknownEngineIds;
    public SnmpPacket currentMessage;
    /**
     * Built when the field initializes. Its config is set in the constructor.
     */
    public SecurityProvider license = SecurityProvider.create(SnmpMessageBase.defaultContext);

    /**
     * initEngines must run before setDelay, which writes into entries 0 and 1. The packet must
     * exist before setRetries, which sets its version. setTimeBase(0) starts getTimeTicks at zero.
     */
    public SnmpAgent(Object runtimeArg, Object sdpArg) {
        super(runtimeArg, sdpArg);
        license.config = this;
        initEngines();
        packet = new SnmpPacket(this);
        setTimeBase(0);
        try {
            // Asks for packet version 3. A BerException here is ignored.
            setRetries(3);
        } catch (BerException e) {}
        setDelay(1);
    }

    /**
     * A new Vector replaces the list, so resetEngines drops every engine, user and address entry
     * before rebuilding the two defaults.
     */
    private void initEngines() {
        engines = new Vector();
        try {
            // Order matters here: this call creates index 0, which the setter below writes to, and
            // addRequest then creates index 1 for a new request with no id. Many accessors read
            // both indexes directly.
            addUserRequest(new SecurityParams());
        } catch (BerException f) {}
        setContextEngineIdRaw(ByteStrings.toBytes("default teltetix engine"));
        // addRequest with an empty contextName always creates a new entry, because findEngine
        // never matches an empty id. This is how index 1 comes into being.
        addRequest(new SecurityParams());
    }

    public void addEngine(byte[] engineId, int time, int boots) throws BerException {
        addEngine(engineId, time, boots, 2);
    }

    public void addEngine(byte[] engineId, int time, int boots, int profile) throws BerException {
        synchronized (lock) {
            // The id is copied first, so a null engineId becomes empty and is rejected below.
            byte[] engineId2 = ByteStrings.copyBytes(engineId);
            if (engineId2.length == 0) {
                throw new SnmpProtocolException(333, "EngineId cannot be empty.");
            } else if (findEngine(engineId2) != -1) {
                throw new SnmpProtocolException(333, "Engine already exists.");
            } else {
                EngineEntry e = createEngine(engineId2);
                // the first value fills the bits above 31, the second the low 31 bits; stored relative to now in seconds
                e.timeStamp = (((long) time) << 31) | (((long) boots) & 0x7fffffffL);
                // The packed value is stored minus the current epoch second, so adding the clock
                // back later yields a value that keeps advancing by one per second.
                e.timeStamp -= System.currentTimeMillis() / 1000;
                // Zero is reserved to mean "never set", which the second-engine accessors test
                // for. A real offset that lands exactly on zero is nudged to 1, costing one second
                // of accuracy.
                if (e.timeStamp == 0) {
                    e.timeStamp++;
                }
                // profile is kept in engineCount.
                e.engineCount = profile;
                // Gives the entry one user record at index 0, which the first-user accessors read.
                e.engines.addElement(new EngineRecord());
            }
        }
    }

    public void removeEngine(byte[] engineId) throws BerException {
        removeEngine(engineId, 2);
    }

    /**
     * Only the combination of profile 2 and index 0 is refused. Any other profile can remove any
     * entry, index 0 included.
     */
    public void removeEngine(byte[] engineId, int profile) throws BerException {
        synchronized (lock) {
            int i = findEngine(engineId);
            if (i == -1) {
                throw new SnmpProtocolException(333, "Engine does not exist.");
            } else if (profile != 2 || i != 0) {
                this.engines.removeElementAt(i);
            } else {
                throw new SnmpProtocolException(333, "Local engine cannot be removed.");
            }
        }
    }

    public void addUser(String name, byte[] engineId, String password, String encryptPassword) throws BerException {
        synchronized (lock) {
            // The entry is found by its contextName. An empty id never matches and ends in the 333
            // error.
            EngineEntry e = getEngine(engineId);
            if (e == null) {
                throw new SnmpProtocolException(333, "Engine could not be found.");
            }
            // A null name is stored as an empty name. User names live in the record's engineId
            // field, and the passwords are kept as text bytes in authKey and privKey.
            byte[] name2 = ByteStrings.toBytes(ByteStrings.normalize(name));
            if (e.indexOfEngine(name2) != -1) {
                throw new SnmpProtocolException(325, "User already exists.");
            }
            EngineRecord u = new EngineRecord();
            u.engineId = name2;
            u.authKey = ByteStrings.toBytes(ByteStrings.normalize(password));
            u.privKey = ByteStrings.toBytes(ByteStrings.normalize(encryptPassword));
            e.updateEngine(u);
        }
    }

    public void removeUser(String name, byte[] engineId) throws BerException {
        synchronized (lock) {
            EngineEntry e = getEngine(engineId);
            if (e == null) {
                throw new SnmpProtocolException(333, "Engine does not exist.");
            }
            // Unlike addUser, the name is not normalized, but toBytes still turns null into an
            // empty name.
            int index = e.indexOfEngine(ByteStrings.toBytes(name));
            if (index == -1) {
                throw new SnmpProtocolException(325, "User does not exist.");
            }
            e.engines.removeElementAt(index);
        }
    }

    /**
     * Walks every user of every entry and localizes its auth and priv keys, using the entry's
     * contextName as the engine id.
     */
    public void sendEntries() throws BerException {
        synchronized (lock) {
            this.license.busy = true;
            int i2 = 0;
            while (i2 < this.engines.size()) {
                EngineEntry e = (EngineEntry) this.engines.elementAt(i2);
                for (int i = 0; i < e.engines.size(); i++) {
                    SecurityParams cr = new SecurityParams();
                    cr.contextName = e.contextName;
                    cr.setEngine((EngineRecord) e.engines.elementAt(i));
                    this.license.setRequest(cr);
                    // The second pass finds both keys in the provider's cache, since algorithm,
                    // password and engine id are unchanged between passes.
                    this.license.passes = 2;
                    // Each user is processed in two passes, and the auth and priv steps run only
                    // when the matching key is not empty.
                    while (this.license.passes > 0) {
                        if (cr.authKey.length != 0) {
                            this.license.processAuth();
                        }
                        if (cr.privKey.length != 0) {
                            this.license.processPriv();
                        }
                        SecurityProvider license3Node = this.license;
                        license3Node.passes--;
                    }
                }
                i2++;
            }
            this.license.busy = false;
        }
    }

    /**
     * Reports every user of every entry through onUserListed. The user name is given in hex, and
     * the privacy flag is 1 when a privKey is set.
     */
    public void sendNotifications() throws BerException {
        synchronized (lock) {
            for (int i2 = 0; i2 < this.engines.size(); i2++) {
                EngineEntry e = (EngineEntry) this.engines.elementAt(i2);
                // Undoes the offset stored by addEngine. The upper bits beyond 31 come back as the
                // first value and the low 31 bits as the second, the second having grown by the
                // seconds elapsed since it was stored.
                long seconds = e.timeStamp + (System.currentTimeMillis() / 1000);
                // An entry whose offset is still 0 reports the current clock split this way
                // instead of zeros.
                int time = (int) (seconds >> 31);
                int boots = (int) (seconds & Integer.MAX_VALUE);
                for (int i3 = 0; i3 < e.engines.size(); i3++) {
                    EngineRecord u = (EngineRecord) e.engines.elementAt(i3);
                    onUserListed(e.contextName, time, boots, ByteStrings.toHex(u.engineId), u.engineBoots, u.authKey, u.privKey.length > 0 ? 1 : 0, u.privKey);
                }
            }
        }
    }

    public void resetEngines() throws BerException {
        synchronized (lock) {
            initEngines();
        }
    }

    public void addRequest(SecurityParams request) {
        // A new engine id gets an entry with engineCount 2. Its user fields and matching record
        // are then overwritten from the request.
        EngineEntry e = getEngine(request.contextName);
        if (e == null) {
            e = createEngine(request.contextName);
            e.engineCount = 2;
        }
        e.updateFromResponse(request);
    }

    public void addUserRequest(SecurityParams request) throws SnmpProtocolException {
        EngineEntry e;
        EngineEntry ue = null;
        // With no engines yet, the first entry becomes the local engine, marked by type 1 and
        // scope 1. After that, users can only be added to an existing engine.
        if (this.engines.size() == 0) {
            e = createEngine(request.contextName);
            request.engineBoots = 1;
            e.engineCount = 1;
        } else {
            e = getEngine(request.contextName);
            if (e == null) {
                throw new SnmpProtocolException(333, "Could not add user to the localEngine");
            }
        }
        e.updateFromResponse(request);
    }

    /**
     * When flag is false, the option is set and "" is returned. When it is true, the current value
     * is returned and nothing changes. Unmatched names go to the base class.
     */
    public String getOption(LorvaNia.ConfigEntry f) throws BerException {
        String value = "";
        if (f.nameMatches("TimeWindow")) {
            if (!f.flag) {
                this.timeWindow = f.asInt();
            } else {
                value = String.valueOf(value) + this.timeWindow;
            }
        } else if (f.nameMatches("ContextEngineId")) {
            if (!f.flag) {
                // The value is set from the text's bytes but read back as hex, so a read does not
                // return the text written. Example: "ab" reads back as "6162".
                setContextEngineId(ByteStrings.toBytes(f.value));
            } else {
                value = String.valueOf(value) + ByteStrings.toHex(getContextEngineId());
            }
        } else if (f.nameMatches("ContextName")) {
            if (!f.flag) {
                setContextName(ByteStrings.toBytes(f.value));
            } else {
                value = String.valueOf(value) + ByteStrings.toHex(getContextName());
            }
        } else if (f.nameMatches("MaxPacketSize") || f.nameMatches("MsgMaxSize")) {
            if (!f.flag) {
                // Both names write the same setting. The read comes from the base class's
                // packetSize.
                setMaxPacketSize(f.asInt());
            } else {
                value = String.valueOf(value) + getMaxPacketSizeFromSuper();
            }
        } else {
            value = super.getOption(f);
        }
        return value;
    }

    /**
     * Same as reset.
     */
    public void abort() throws BerException {
        doAction(0);
    }

    /**
     * delay goes to packet.nonRepeaters and retries to packet.maxRepetitions (negatives clamped to
     * 0) before action 6 runs.
     */
    public void setRequestLimits(int delay, int retries) throws BerException {
        setRetryCount(delay);
        setRetryLimit(retries);
        doAction(6);
    }

    public void get() throws BerException {
        doAction(1);
    }

    public void getNext() throws BerException {
        doAction(2);
    }

    public void getBulk() throws BerException {
        doAction(4);
    }

    public void walk() throws BerException {
        doAction(7);
    }

    public void sendTrap() throws BerException {
        doAction(3);
    }

    public void sendTrapWithValues(String address, String enterprisOid, String community, String authKey, String privKey) throws BerException {
        synchronized (lock) {
                // The temporary user, auth and priv texts are cleared in finally, so they never
                // stay set after the trap, whether it succeeded or failed.
                setRetries(3);
                // By parameter name the values cross over: community becomes the user name,
                // authKey the auth password and privKey the privacy password.
                setUserNameText(community);
                setCommunityText(authKey);
                setPrivacyText(privKey);
                try {
                    sendTrapOid(address, enterprisOid);
                } finally {
                    setUserNameText("");
                    setCommunityText("");
                    setPrivacyText("");
                }
        }
    }

    /**
     * Known trap names match without regard to case. Any other text is used as an OID as it
     * stands.
     */
    public void sendTrapOid(String address, String trapOid) throws BerException {
        if (trapOid.equalsIgnoreCase("coldStart")) {
            trapOid = "1.3.6.1.6.3.1.1.5.1";
        } else if (trapOid.equalsIgnoreCase("warmStart")) {
            trapOid = "1.3.6.1.6.3.1.1.5.2";
        } else if (trapOid.equalsIgnoreCase("linkDown")) {
            trapOid = "1.3.6.1.6.3.1.1.5.3";
        } else if (trapOid.equalsIgnoreCase("linkUp")) {
            trapOid = "1.3.6.1.6.3.1.1.5.4";
        } else if (trapOid.equalsIgnoreCase("authenticationFailure")) {
            trapOid = "1.3.6.1.6.3.1.1.5.5";
        } else if (trapOid.equalsIgnoreCase("egpNeighborLoss")) {
            trapOid = "1.3.6.1.6.3.1.1.5.6";
        } else if (trapOid.equalsIgnoreCase("enterpriseSpecific")) {
            trapOid = "1.3.6.1.6.3.1.1.5.7";
        }
        // currentRole is the packet's SNMP version, not the role field.
        if (currentRole() == 1) {
            if (trapOid.startsWith("1.3.6.1.6.3.1.1.5")) {
                setTrapPrefix("1.3.6.1.6.3.1.1.5");
                int start = "1.3.6.1.6.3.1.1.5".length() + 1;
                int end = trapOid.indexOf('.', start);
                // In role 1, a standard trap OID is turned into a generic trap number one less
                // than its last arc. Example: "1.3.6.1.6.3.1.1.5.3" gives 2.
                setGenericTrap(Integer.parseInt(end == -1 ? trapOid.substring(start) : trapOid.substring(start, end)) - 1);
                setSpecificTrap(0);
            } else {
                // Any other OID is read as "generic.specific", and more than one dot makes
                // parseInt fail.
                int p = trapOid.indexOf(".");
                setGenericTrap(Integer.parseInt(p >= 0 ? trapOid.substring(0, p) : trapOid));
                setSpecificTrap(p >= 0 ? Integer.parseInt(trapOid.substring(p + 1)) : 0);
            }
            setTrapTime(getTimeTicks());
        } else if (getVarBindCount() == 0) {
            setVarBindCountRaw(2);
            setVarBind(1, 67);
            setVarBind(1, "1.3.6.1.2.1.1.3.0");
            // Time ticks are sent as decimal text, the form ByteStrings.decodeUnsigned reads.
            setVarBindValue(1, ByteStrings.toBytes("" + getTimeTicks()));
            setVarBind(2, 6);
            setVarBind(2, "1.3.6.1.6.3.1.1.4.1.0");
            setVarBindValue(2, ByteStrings.toBytes(trapOid));
        }
        setAddress(address);
        // The trap port is written as the securityModel of entries 0 and 1, which doAction and
        // sendPacket use as the destination port.
        setTimeWindowValue(this.trapPort);
        try {
            doAction(5);
        } finally {
            // Varbinds are cleared even when the send fails, so the next trap builds its defaults
            // afresh.
            setVarBindCountRaw(0);
        }
    }

    public String getVarBindText(String oid) throws BerException {
        // Varbind indexes start at 1. Only an exact OID text match counts, and none gives error
        // 301.
        for (int i = 1; i <= getVarBindCount(); i++) {
            if (getVarBindName(i).equals(oid)) {
                return ByteStrings.toText(getVarBindRaw(i));
            }
        }
        throw new SnmpProtocolException(301);
    }

    public void sendAndCheck() throws BerException {
        // Action 9 (discovery, then time sync) is used when an auth password is set, and action 8 otherwise.
        doAction(getAuthPassword().length() > 0 ? 9 : 8);
    }

    public void reset() throws BerException {
        doAction(0);
    }

    /**
     * Also copied into packet.timeout, which decides whether execute waits for a response.
     */
    public void setPortOrVersion(int i) {
        super.setPortOrVersion(i);
        this.packet.timeout = i;
    }

    public void setAutoRetry(boolean a) throws BerException {
        try {
            super.setAutoRetry(a);
        } catch (BerException e) {
            // When the base setter refuses to enable auto retry and it was off here, the retry
            // mode is reset to 0 and the call is tried once more. Any other failure is rethrown.
            if (a && !this.autoRetry) {
                setRetryMode(0);
                super.setAutoRetry(true);
            } else {
                throw e;
            }
        }
    }

    public int currentRole() {
        return this.packet.getSnmpVersion();
    }

    public void setRetries(int i) throws BerException {
        this.packet.setVersion(i);
    }

    /**
     * Writes entry 0's contextName from a copy, so later changes by the caller do not reach it.
     */
    public void setContextEngineIdRaw(byte[] value) {
        ((EngineEntry) this.engines.elementAt(0)).contextName = ByteStrings.copyBytes(value);
    }

    /**
     * start and count must lie within value, or copyRange throws.
     */
    public void setEngineRange(byte[] value, int start, int count) {
        ((EngineEntry) this.engines.elementAt(0)).contextName = ByteStrings.copyRange(value, start, count);
    }

    /**
     * Returns a copy, so changing it does not alter the stored id.
     */
    public byte[] getEngineIdRaw() {
        return ByteStrings.copyBytes(((EngineEntry) this.engines.elementAt(0)).contextName);
    }

    public void setSecondEngineId(byte[] value) {
        // An empty value finds nothing, so no entry is removed.
        int i = findEngine(value);
        // Only entries beyond index 1 holding the same id are removed, so index 1 can take the id
        // without duplicating a later entry. A match at index 0 is left in place.
        if (i > 1) {
            this.engines.removeElementAt(i);
        }
        ((EngineEntry) this.engines.elementAt(1)).contextName = ByteStrings.copyBytes(value);
    }

    public void setSecondEngineRange(byte[] value, int start, int count) {
        ((EngineEntry) this.engines.elementAt(1)).contextName = ByteStrings.copyRange(value, start, count);
    }

    public byte[] getSecondEngineId() {
        return ByteStrings.copyBytes(((EngineEntry) this.engines.elementAt(1)).contextName);
    }

    /**
     * Boots live in the bits above 31 of the running value and time in the low 31 bits. The
     * getters add the clock back before splitting.
     */
    public void setSecondBoots(int boots) throws BerException {
        EngineEntry e = (EngineEntry) this.engines.elementAt(1);
        // While the offset is still the unset zero, setting zero leaves it unset so the getters
        // keep reporting 0.
        if (e.timeStamp == 0 && boots == 0) {
            return;
        }
        // Replaces only the bits above 31 with boots and keeps the low 31 bits of the running
        // value. Example: boots 3 and a running low part of 100 give (3 << 31) + 100 = 6442451044
        // before the clock is subtracted again.
        e.timeStamp = (((long) boots) << 31) + ((e.timeStamp + (System.currentTimeMillis() / 1000)) & 0x7fffffffL);
        e.timeStamp -= System.currentTimeMillis() / 1000;
        if (e.timeStamp == 0) {
            e.timeStamp++;
        }
    }

    public int getSecondBoots() {
        EngineEntry e = (EngineEntry) this.engines.elementAt(1);
        // A zero offset is the unset marker, so both 0 is returned here instead of the bits of the
        // current epoch time.
        if (e.timeStamp == 0) {
            return 0;
        }
        return (int) ((e.timeStamp + (System.currentTimeMillis() / 1000)) >> 31);
    }

    public void setSecondTime(int time) throws BerException {
        EngineEntry e = (EngineEntry) this.engines.elementAt(1);
        if (e.timeStamp == 0 && time == 0) {
            return;
        }
        // Masks off the low 31 bits, keeping only the upper part of the running value, and then
        // adds the new time into those low bits. A time that is negative or needs more than 31
        // bits will carry into or borrow from the upper part.
        e.timeStamp = (e.timeStamp + (System.currentTimeMillis() / 1000)) & ((long) (-2147483648));
        // Example: a running value of (3 << 31) + 100 and time 50 give (3 << 31) + 50 before the
        // clock is subtracted.
        e.timeStamp += (long) time;
        e.timeStamp -= System.currentTimeMillis() / 1000;
        if (e.timeStamp == 0) {
            e.timeStamp++;
        }
    }

    /**
     * The low 31 bits grow by one each second after they are set.
     */
    public int getSecondTime() {
        EngineEntry e = (EngineEntry) this.engines.elementAt(1);
        if (e.timeStamp == 0) {
            return 0;
        }
        return (int) ((e.timeStamp + (System.currentTimeMillis() / 1000)) & Integer.MAX_VALUE);
    }

    public void setUserName(byte[] userName) {
        // One copy is shared by the first records of entries 0 and 1.
        byte[] userName2 = ByteStrings.copyBytes(userName);
        EngineEntry e0 = (EngineEntry) this.engines.elementAt(0);
        int i0 = e0.indexOfEngine(userName2);
        // Duplicates at index 0 are not removed because that slot is the one being renamed. The
        // same happens for the remote entry below.
        if (i0 > 0) {
            e0.engines.removeElementAt(i0);
        }
        ((EngineRecord) e0.engines.elementAt(0)).engineId = userName2;
        EngineEntry e1 = (EngineEntry) this.engines.elementAt(1);
        int i1 = e1.indexOfEngine(userName2);
        if (i1 > 0) {
            e1.engines.removeElementAt(i1);
        }
        ((EngineRecord) e1.engines.elementAt(0)).engineId = userName2;
    }

    public void setUserNameText(String userName) {
        setUserName(ByteStrings.toBytes(userName));
    }

    public String getUserNameText() {
        return ByteStrings.toText(((EngineRecord) ((EngineEntry) this.engines.elementAt(0)).engines.elementAt(0)).engineId);
    }

    /**
     * Writes both first records, while getDelay reads only entry 0.
     */
    public void setDelay(int delay) {
        ((EngineRecord) ((EngineEntry) this.engines.elementAt(0)).engines.elementAt(0)).engineBoots = delay;
        ((EngineRecord) ((EngineEntry) this.engines.elementAt(1)).engines.elementAt(0)).engineBoots = delay;
    }

    public int getDelay() {
        return ((EngineRecord) ((EngineEntry) this.engines.elementAt(0)).engines.elementAt(0)).engineBoots;
    }

    public void setCommunityBytes(byte[] value) {
        // Entries 0 and 1 share this single copy, so they hold the same array.
        byte[] value2 = ByteStrings.copyBytes(value);
        ((EngineRecord) ((EngineEntry) this.engines.elementAt(0)).engines.elementAt(0)).authKey = value2;
        ((EngineRecord) ((EngineEntry) this.engines.elementAt(1)).engines.elementAt(0)).authKey = value2;
    }

    public void setCommunityText(String community) {
        setCommunityBytes(ByteStrings.toBytes(community));
    }

    /**
     * Reads entry 0 only. sendAndCheck uses its length to choose action 9 or 8.
     */
    public String getAuthPassword() {
        return ByteStrings.toText(((EngineRecord) ((EngineEntry) this.engines.elementAt(0)).engines.elementAt(0)).authKey);
    }

    public void setPrivacyBytes(byte[] value) {
        byte[] value2 = ByteStrings.copyBytes(value);
        ((EngineRecord) ((EngineEntry) this.engines.elementAt(0)).engines.elementAt(0)).privKey = value2;
        ((EngineRecord) ((EngineEntry) this.engines.elementAt(1)).engines.elementAt(0)).privKey = value2;
    }

    public void setPrivacyText(String value) {
        setPrivacyBytes(ByteStrings.toBytes(value));
    }

    public String getPrivacy() {
        return ByteStrings.toText(((EngineRecord) ((EngineEntry) this.engines.elementAt(0)).engines.elementAt(0)).privKey);
    }

    /**
     * Alias of getAuthPassword.
     */
    public String getCommunityAlias() {
        return getAuthPassword();
    }

    /**
     * Writes the auth password of both first records, the same as setCommunityText.
     */
    public void setEngineText(String text) throws BerException {
        setCommunityText(text);
    }

    /**
     * Example: setTimeBase(500) and, two seconds later, getTimeTicks returns 700.
     */
    public void setTimeBase(int value) {
        // Stores the base relative to the clock in hundredths of a second, so getTimeTicks counts
        // up by 100 per second from the given value. The int cast in getTimeTicks wraps after
        // about 248 days.
        this.timeOffset = ((long) value) - (System.currentTimeMillis() / 10);
    }

    public int getTimeTicks() {
        return (int) (this.timeOffset + (System.currentTimeMillis() / 10));
    }

    public void setContextEngineId(byte[] value) {
        this.packet.contextEngineId = ByteStrings.copyBytes(value);
    }

    public byte[] getContextEngineId() {
        return this.packet.contextEngineId;
    }

    public void setContextName(byte[] value) {
        this.packet.contextName = ByteStrings.copyBytes(value);
    }

    public byte[] getContextName() {
        return this.packet.contextName;
    }

    public void setPacketFlag(boolean enabled) {
        this.packet.privacyEnabled = enabled;
    }

    public boolean getPacketFlag() {
        return this.packet.privacyEnabled;
    }

    /**
     * Reads packet.maxRepetitions, the value setRetryLimit writes.
     */
    public int getMaxPacketSizeValue() {
        return this.packet.maxRepetitions;
    }

    public void setRetryLimit(int limit) {
        // Negative limits are clamped to 0.
        this.packet.maxRepetitions = limit > 0 ? limit : 0;
    }

    public int getRetryCount() {
        return this.packet.nonRepeaters;
    }

    public void setRetryCount(int count) throws BerException {
        this.packet.nonRepeaters = count;
    }

    /**
     * A null community is stored as "".
     */
    public void setCommunityString(String community) {
        this.packet.community = ByteStrings.normalize(community);
    }

    public String getCommunityString() {
        return this.packet.community;
    }

    public void setRequestId(int requestId) throws BerException {
        this.packet.requestId = requestId;
    }

    public int getRequestId() {
        return this.packet.requestId;
    }

    public void setErrorStatus(int status) {
        this.packet.errorStatus = status;
    }

    public int getErrorStatus() {
        return this.packet.errorStatus;
    }

    public String getErrorName() {
        return errorName(this.packet.errorStatus);
    }

    /**
     * Codes outside 0 to 18 fall back to the placeholder name.
     */
    public static String errorName(int code) {
        switch (code) {
            case 0:
                return "noError";
            case 1:
                return "tooBig";
            case 2:
                return "noSuchName";
            case 3:
                return "badValue";
            case 4:
                return "readOnly";
            case 5:
                return "genError";
            case 6:
                return "noAccess";
            case 7:
                return "wrongType";
            case 8:
                return "wrongLength";
            case 9:
                return "wrongEncoding";
            case 10:
                return "wrongValue";
            case 11:
                return "noCreation";
            case 12:
                return "inconsistentValue";
            case 13:
                return "resourceUnavailable";
            case 14:
                return "commitFailed";
            case 15:
                return "undoFailed";
            case 16:
                return "authorizationError";
            case 17:
                return "notWritable";
            case 18:
                return "inconsistentName";
            default:
                return "<unknown error>";
        }
    }

    public void setErrorIndex(int index) {
        this.packet.errorIndex = index;
    }

    public int getErrorIndex() {
        return this.packet.errorIndex;
    }

    public void setLength(int i) {
        this.packet.messageId = i;
    }

    public String getAuthName() {
        return this.packet.agentAddress;
    }

    public void setAuthName(String v) {
        this.packet.agentAddress = ByteStrings.normalize(v);
    }

    public String getEngineName() {
        return this.packet.enterpriseOid;
    }

    public void setTrapPrefix(String v) {
        this.packet.enterpriseOid = v != null ? v : "";
    }

    public int getTrapGeneric() {
        return this.packet.outGenericTrap;
    }

    public void setGenericTrap(int v) {
        this.packet.outGenericTrap = v;
    }

    public int getTrapSpecific() {
        return this.packet.outSpecificTrap;
    }

    public void setSpecificTrap(int v) {
        this.packet.outSpecificTrap = v;
    }

    public int getTrapTimeValue() {
        return this.packet.outTimeStamp;
    }

    public void setTrapTime(int v) {
        this.packet.outTimeStamp = v;
    }

    /**
     * The base setter runs first, so if it throws, packet.maxSize keeps its old value.
     */
    public void setMaxPacketSize(int m) throws BerException {
        setPacketSize(m);
        this.packet.maxSize = m;
    }

    public int getMaxPacketSizeFromSuper() {
        return super.packetSize;
    }

    public void setVarBindCountRaw(int m) throws BerException {
        this.packet.setObjectCount(m);
    }

    public int getVarBindCount() {
        return this.packet.varBindCount;
    }

    public void setVarBind(int index, String name) throws BerException {
        this.packet.setOidName(index, name);
    }

    public String getVarBindName(int index) {
        return this.packet.getOidName(index);
    }

    public void setVarBind(int index, int type) throws BerException {
        this.packet.setIntValue(index, type);
    }

    public int getVarBindType(int index) {
        return this.packet.getIntValue(index);
    }

    public void setVarBindValue(int index, byte[] value) throws BerException {
        this.packet.setBytesValue(index, value);
    }

    public void setVarBindValueRange(int index, byte[] value, int start, int count) throws BerException {
        this.packet.setBytesRangeValue(index, value, start, count);
    }

    public byte[] getVarBindRaw(int index) {
        return this.packet.getBytesValue(index);
    }

    public void setAddress(String value) throws BerException {
        // Re-setting the same normalized host does nothing, so the entry list is not rearranged.
        if (!ByteStrings.normalize(value).equals(super.remoteHost)) {
            super.setAddress(value);
            // Looks up the raw value, not the normalized one compared above.
            int ui = findUserIndex(value);
            // Any older entry beyond index 1 that has this address is dropped, so the address ends
            // up with only one entry near the front.
            if (ui > 1) {
                this.engines.removeElementAt(ui);
            }
            ((EngineEntry) this.engines.elementAt(0)).userName = value;
            EngineEntry e = (EngineEntry) this.engines.elementAt(1);
            // An empty address means the remote entry has not been used yet, so it is reused in
            // place and no new entry is inserted.
            if (e.userName.length() == 0) {
                e.userName = value;
                return;
            }
            // The current remote entry is pushed down to index 2 and a new entry for the address
            // goes in at index 1, sharing the first user of the old remote entry. The list is
            // trimmed only once it has grown past maxEngines, so it can hold maxEngines + 1
            // entries.
            EngineEntry e2 = new EngineEntry(this.engineCapacity);
            // The new entry takes the remote entry's port (securityModel) and, through
            // updateEngine, a fresh record filled from that entry's first user.
            e2.engineCount = 2;
            e2.userName = value;
            e2.securityModel = e.securityModel;
            e2.updateEngine((EngineRecord) e.engines.elementAt(0));
            // The size check runs before the insert and drops the last entry, not index 2 as
            // createEngine does.
            if (this.engines.size() > this.maxEngines) {
                this.engines.removeElementAt(this.engines.size() - 1);
            }
            this.engines.insertElementAt(e2, 1);
        }
    }

    /**
     * The base setter runs first, so if it throws, entries 0 and 1 keep their old values.
     */
    public void setTimeWindowValue(int value) throws BerException {
        super.setTimeWindowValue(value);
        ((EngineEntry) this.engines.elementAt(0)).securityModel = value;
        ((EngineEntry) this.engines.elementAt(1)).securityModel = value;
    }

    // role 0 allows every action; roles 1 and 2 each allow only their own set
    private void checkRole(int action, String detail) throws BerException {
        // Any other role rejects every action.
        if (this.role != 0) {
            if (this.role == 1) {
                boolean ok = false;
                switch (action) {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        ok = true;
                        break;
                }
                if (ok) {
                    return;
                }
            } else if (this.role == 2) {
                boolean ok = false;
                switch (action) {
                    case 4:
                    case 5:
                    case 7:
                    case 10:
                    case 11:
                        ok = true;
                        break;
                }
                if (ok) {
                    return;
                }
            }
            throw new SnmpProtocolException(319, "Operation not permited in curent role.");
        }
    }

    public void doAction(int action) throws BerException {
        synchronized (lock) {
            // Action 0 skips the busy check, the role check and the send.
            if (action == 0) {
                this.packet.setObjectCount(0);
                this.packet.errorStatus = 0;
                this.packet.errorIndex = 0;
                this.packet.agentAddress = "";
                this.packet.enterpriseOid = "";
                this.packet.outSpecificTrap = 0;
                this.packet.outGenericTrap = 0;
                this.packet.outTimeStamp = 0;
                // Action 0 clears the packet fields in every case. It reports an interruption only
                // when another action is still in progress, and it never throws the busy error.
                if (this.busyAction != 0) {
                    reportError(new BerException(301, "Interrupted."));
                }
                return;
            }
            // A second action while one runs fails with 307 before any packet field changes.
            if (this.busyAction != 0) {
                throw new SnmpProtocolException(307, "Busy performing current action.");
            }
            // Actions outside both groups keep whatever user data packet.engine already holds.
            switch (action) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                    // The actions in this group use the remote entry at index 1, while 4, 5, 10
                    // and 11 use the local entry at index 0. These match the sets that checkRole
                    // allows for roles 1 and 2.
                    this.packet.engine.setUser((EngineEntry) this.engines.elementAt(1));
                    break;
                case 4:
                case 5:
                case 10:
                case 11:
                    this.packet.engine.setUser((EngineEntry) this.engines.elementAt(0));
                    break;
            }
            // Remembers the configured port so that the 161/162 default below only applies to this
            // send, and the finally block restores the zero.
            int port = this.packet.engine.securityModel;
            // A securityModel of 0 means no port was set. Action 5 then defaults to 162 and every
            // other action to 161.
            if (this.packet.engine.securityModel == 0) {
                this.packet.engine.securityModel = action == 5 ? 162 : 161;
            }
                try {
                    // checkReady runs inside the try, so when it fails the port is still restored
                    // and both ids still advance.
                    checkReady();
                    execute(action, this.packet);
                } finally {
                    // The restore, together with the increments of both ids, runs even when the
                    // send fails, so each attempt uses a fresh request id and message id.
                    this.packet.engine.securityModel = port;
                    this.packet.requestId++;
                    this.packet.messageId++;
                }
        }
    }

    private void execute(int action, SnmpPacket packet) throws BerException {
        // an authenticated request to an unknown engine runs a discovery first
        if (action == 9 && packet.engine.authKey.length > 0 && packet.engine.contextName.length == 0) {
            // Discovery needs a reply, so a zero timeout is refused before anything is sent.
            if (((SnmpMessageBase) this).timeout == 0) {
                throw new SnmpProtocolException(312, "Timeout must be positive for the requested operation.");
            }
            // The nested discovery does its own busy and pending bookkeeping and clears both in
            // its finally before this request continues.
            execute(8, packet);
        }
        // Level 0 has no auth key, level 1 has auth only, and level 2 has auth plus priv. A
        // privacy key without an auth key still counts as 0.
        this.packet.securityLevel = this.packet.engine.authKey.length == 0 ? 0 : this.packet.engine.privKey.length == 0 ? 1 : 2;
        // The role is checked before busyAction is set, so a refused action leaves no state to
        // undo.
        checkRole(action, null);
        int pendingIndex = -1;
        try {
            packet.requestType = action;
            this.busyAction = action;
            // Only requests that have a timeout are registered for matching. Without one the
            // packet is sent and execute returns without waiting.
            if (((SnmpMessageBase) packet).timeout != 0) {
                // The slot index is the size before the add, so it points at this packet.
                pendingIndex = this.pendingRequests.size();
                this.pendingRequests.addElement(packet);
            }
            if (!isConnected()) {
                setAutoRetry(true);
            }
                packet.prepareRequest();
                sendPacket(packet);
                SnmpProtocolException err;
                if (pendingIndex != -1) {
                    // Loops until a response that was processed without error clears
                    // packet.requestType. Responses that carry an error are dropped and the wait goes
                    // on.
                    while (packet.requestType != 0) {
                        packet.waitForResponse();
                        // Matched packets reach this request through addChild in sendRaw. Child 0
                        // is taken and removed each round.
                        if (packet.children.size() != 0) {
                            SnmpPacket response = (SnmpPacket) packet.children.elementAt(0);
                            packet.children.removeElementAt(0);
                            response.processResponse();
                            // A response whose processing set an error is dropped, and the loop
                            // waits again.
                            if (((SnmpMessageBase) response).error == null) {
                                if (packet.version == 3) {
                                    err = null;
                                    switch (response.pduTag) {
                                        case 162:
                                            // For tag 162 the response must carry the request's
                                            // security level. A mismatch fails with 326.
                                            if (packet.securityLevel != response.securityLevel) {
                                                err = new SnmpProtocolException(326, new StringBuffer("Operation failed: response packet's security level [").append(response.securityLevel).append("] is different from request packet's security level [").append(packet.securityLevel).append("].").toString());
                                                break;
                                            }
                                            break;
                                        case 168:
                                            // Reports are expected during discovery (action 8),
                                            // and also for action 9 at level 0. Any other report
                                            // is turned into a specific failure depending on its
                                            // first OID.
                                            if (packet.requestType != 8 && (packet.requestType != 9 || response.securityLevel <= 0)) {
                                                String name = response.oidNames[0];
                                                if (!name.equals("1.3.6.1.6.3.15.1.1.1.0")) {
                                                    if (!name.equals("1.3.6.1.6.3.15.1.1.3.0")) {
                                                        if (!name.equals("1.3.6.1.6.3.15.1.1.4.0")) {
                                                            if (!name.equals("1.3.6.1.6.3.15.1.1.5.0")) {
                                                                if (!name.equals("1.3.6.1.6.3.15.1.1.6.0")) {
                                                                    err = new SnmpProtocolException(328, new StringBuffer("Operation failed: [").append(name).append("=").append(ByteStrings.toText(response.values[0])).append("].").toString());
                                                                    break;
                                                                } else {
                                                                    err = new SnmpProtocolException(313, "Operation failed: decryption error.");
                                                                    break;
                                                                }
                                                            } else {
                                                                err = new SnmpProtocolException(308, "Operation failed: bad digest (invalid password).");
                                                                break;
                                                            }
                                                        } else {
                                                            err = new SnmpProtocolException(333, "Operation failed: unknown Engine Id.");
                                                            break;
                                                        }
                                                    } else {
                                                        err = new SnmpProtocolException(325, "Operation failed: unknown user.");
                                                        break;
                                                    }
                                                }
                                                // An OID ending in .1.0 is not caught by any of the
                                                // nested checks, so it reaches this line. Every
                                                // other OID has already broken out with its own
                                                // error before getting here.
                                                err = new SnmpProtocolException(326, "Operation failed: unsupported security level.");
                                                break;
                                            }
                                            break;
                                    }
                                    if (err != null) {
                                        // Throwing leaves the wait loop, and the finally below
                                        // still clears busyAction and the pending slot.
                                        throw err;
                                    }
                                }
                                // Clearing requestType ends the loop. The response's arrays are
                                // taken over by reference, not copied.
                                packet.requestType = 0;
                                packet.varBindCount = response.varBindCount;
                                packet.oidNames = response.oidNames;
                                packet.valueTypes = response.valueTypes;
                                packet.values = response.values;
                                packet.errorIndex = response.errorIndex;
                                packet.errorStatus = response.errorStatus;
                            }
                        }
                    }
                }
            } finally {
                // Clears the busy marker and the pending slot even on failure. The index stays
                // valid only as long as entries after it are not removed while this request waits.
                this.busyAction = 0;
                if (pendingIndex != -1) {
                    this.pendingRequests.removeElementAt(pendingIndex);
                }
            }
    }

    public void sendPacket(SnmpPacket packet) throws BerException {
        synchronized (lock) {
            // The base class's remote host and port are switched to the request's target just for
            // encoding and sending, and then put back. Errors during the restore are swallowed so
            // the send's own exception is the one that propagates.
            String address = super.remoteHost;
            // remotePort is read directly here, while the restore goes through the base setter.
            int timeWindow = this.remotePort;
            try {
                super.setAddress(packet.engine.userName);
                super.setTimeWindowValue(packet.engine.securityModel);
                byte[] bytes = packet.encodeMessage();
                // Trace code 2 marks bytes sent here, and code 1 in sendRaw marks incoming bytes.
                onPacketTrace(bytes, 2, packet.engine.userName, packet.engine.securityModel);
                sendBytes(bytes);
            } finally {
                try {
                    super.setAddress(address);
                } catch (BerException err) {
                }

                try {
                    super.setTimeWindowValue(timeWindow);
                } catch (BerException err) {
                }

            }
        }
    }

    public EngineEntry createEngine(byte[] engineId) {
        // Once the list grows past maxEngines, index 2 is evicted. Indexes 0 and 1 are reserved
        // for the local and remote entries, and the catch tolerates the case where index 2 does
        // not exist.
        if (this.engines.size() > this.maxEngines) {
            try {
                this.engines.removeElementAt(2);
            } catch (Exception e) {
            }
        }
        EngineEntry e = new EngineEntry(this.engineCapacity);
        // The id is stored as given, not copied. addEngine passes its own copy, and addRequest
        // passes the request's array.
        e.contextName = engineId;
        this.engines.addElement(e);
        return e;
    }

    public int findEngine(byte[] engineId) {
        // An empty id never matches, even an entry whose own id is empty, so empty ids always fall
        // through to -1.
        if (engineId.length != 0) {
            for (int i = 0; i < this.engines.size(); i++) {
                if (ByteBuilder.equalsBytes(((EngineEntry) this.engines.elementAt(i)).contextName, engineId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public EngineEntry getEngine(byte[] engineId) {
        int i = findEngine(engineId);
        if (i != -1) {
            return (EngineEntry) this.engines.elementAt(i);
        }
        return null;
    }

    public int findUserIndex(String name) {
        // Starts at index 1, so the local entry at index 0 is never matched by address.
        for (int i = 1; i < this.engines.size(); i++) {
            if (((EngineEntry) this.engines.elementAt(i)).userName.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public EngineEntry getEngineByName(String userName) {
        int i = findUserIndex(userName);
        if (i != -1) {
            return (EngineEntry) this.engines.elementAt(i);
        }
        return null;
    }

    // picks the pending request that matches the incoming packet most closely
    public void matchRequest(SnmpPacket packet) {
        packet.parent = null;
        packet.matchLevel = 0;
        String address = packet.engine.userName;
        int timeWindow = packet.engine.securityModel;
        // Only versions 0, 1 and 3 can match. Any other version leaves parent null.
        int type = packet.version;
        int requestId = packet.requestId;
        int traps = packet.messageId;
        // In packet.engine, engineId holds the security name and contextName the engine id, as in
        // the user records.
        byte[] securityName = packet.engine.engineId;
        byte[] engineId = packet.engine.contextName;
        // Stops early once a level 3 match is found, the highest level. Otherwise the best
        // candidate seen so far is kept.
        for (int i = 0; i < this.pendingRequests.size() && packet.matchLevel != 3; i++) {
            SnmpPacket pend = (SnmpPacket) this.pendingRequests.elementAt(i);
            if (pend.version == type) {
                switch (type) {
                    case 0:
                    case 1:
                        // Versions 0 and 1 match on request id alone, and the first pending
                        // request that matches wins.
                        if (pend.requestId != requestId || packet.matchLevel != 0) {
                            break;
                        }
                        packet.parent = pend;
                        packet.matchLevel = 1;
                        break;
                    case 3:
                        // For version 3, the message id gives level 1, a matching engine id raises
                        // it to level 2, and a matching security name raises it to 3. A later
                        // candidate replaces the current one only when it reaches a higher level.
                        if (pend.messageId != traps) {
                            break;
                        }
                        if (packet.matchLevel == 0) {
                            packet.parent = pend;
                            packet.matchLevel = 1;
                        }
                        if (!ByteBuilder.equalsBytes(pend.engine.contextName, engineId)) {
                            break;
                        }
                        if (packet.matchLevel == 1) {
                            packet.parent = pend;
                            packet.matchLevel = 2;
                        }
                        if (!ByteBuilder.equalsBytes(pend.engine.engineId, securityName) || packet.matchLevel != 2) {
                            break;
                        }
                        packet.parent = pend;
                        packet.matchLevel = 3;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inverse of authType. Unknown codes give "".
     */
    public static String authName(int type) {
        if (type == 1) {
            return "md5";
        }
        if (type == 2) {
            return "sha1";
        }
        return "";
    }

    /**
     * Matching ignores case, and unknown names give 0.
     */
    public static int authType(String name) {
        name = ByteStrings.normalize(name).toLowerCase();
        if (name.equals("md5")) {
            return 1;
        }
        if (name.equals("sha1")) {
            return 2;
        }
        return 0;
    }

    /**
     * Only code 1 has a name.
     */
    public static String privName(int type) {
        if (type == 1) {
            return "des";
        }
        return "";
    }

    public void sendRaw(byte[] bs, String s, int i) {
        // While an error is set on the base, incoming bytes are dropped without even a trace.
        if (((SnmpMessageBase) this).error != null) {
            return;
        }
        onPacketTrace(bs, 1, s, i);
        // Once connected, packets are accepted only from the connected host and port, and all
        // others are reported and dropped.
        if (this.connected && !(s.equals(this.getAddress()) && i == this.remotePort)) {
            onError(318, "Discarding incoming packet as it is not from the connected point.");
            return;
        }
        SnmpPacket packet = new SnmpPacket(this, s, i, bs);
        packet.processIncoming();
        // A packet that matches a pending request is queued on it and the waiting threads are
        // woken. A packet with no match is handled on its own.
        if (packet.parent != null) {
            // Object.notifyAll requires the calling thread to hold lock's monitor, so sendRaw must
            // run while lock is held.
            packet.parent.addChild(packet);
            this.lock.notifyAll();
        } else {
            packet.processResponse();
        }
    }

    /**
     * The hooks from here on do nothing here. Subclasses override them to observe traffic, errors
     * and listings.
     */
    public void onUserListed(byte[] bs, int i, int j, String s, int k, byte[] bs1, int z, byte[] bs2) {
    }

    public void onPacketTrace(byte[] bs, int i, String s, int port) {
    }

    public void onEngineKeys(SecurityParams contextRequest, int[] is) {
    }

    public void onEngineKey(SecurityParams contextRequest, int i) {
    }

    public void onSecurityCheck(SnmpPacket snmpPacket, boolean z, boolean[] bs) {
    }

    public void onResponse(SnmpPacket snmpPacket) {
    }

    public void onTrap(SnmpPacket snmpPacket) {
    }

    public void onInform(SnmpPacket snmpPacket) {
    }

    public void onReport(SnmpPacket snmpPacket) {
    }

    public void onDiscoveryRequest(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onDiscoveryRequestEvent(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onDiscoveryResponse(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onDiscoveryResponseEvent(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onBadPacket(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onError(int code, String description) {
    }

    public void onReadyToSend(SnmpPacket snmpPacket) {
    }

    public void onGetRequest(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onGetNextRequest(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onGetBulkRequest(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onSetRequest(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onInformRequest(SnmpPacket snmpPacket) {
    }

    public void onResolve(String s, int i, String[] ss) {
    }
}
