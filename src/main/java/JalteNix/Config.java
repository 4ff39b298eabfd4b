package JalteNix;

import java.util.Vector;

public class Config extends SnmpBase {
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
    public int engineCapacity = 100;
    public int maxEngines = 100;
    public int totalSent;
    public int maxPacketSize;
    public int pduCount;
    public int errorCount;
    public int retransmitCount;
    public License3Node license = License3Node.create(ConfigException.defaultContext);

    public Config(Object runtimeArg, Object sdpArg) {
        super(runtimeArg, sdpArg);
        license.config = this;
        initEngines();
        packet = new SnmpPacket(this);
        setTimeBase(0);
        try {
            setRetries(3);
        } catch (Field e) {}
        setDelay(1);
    }

    private void initEngines() {
        engines = new Vector();
        try {
            // Order matters here: this call creates index 0, which the setter below writes to, and
            // addRequest then creates index 1 for a new request with no id. Many accessors read
            // both indexes directly.
            addUserRequest(new ContextRequest());
        } catch (Field f) {}
        setContextEngineIdRaw(Codec.toBytes("default teltetix engine"));
        addRequest(new ContextRequest());
    }

    public void addEngine(byte[] engineId, int time, int boots) throws Field {
        addEngine(engineId, time, boots, 2);
    }

    public void addEngine(byte[] engineId, int time, int boots, int profile) throws Field {
        synchronized (lock) {
            byte[] engineId2 = Codec.copy(engineId);
            if (engineId2.length == 0) {
                throw new SnmpErrorException(333, "EngineId cannot be empty.");
            } else if (findEngine(engineId2) != -1) {
                throw new SnmpErrorException(333, "Engine already exists.");
            } else {
                EngineEntry e = createEngine(engineId2);
                // the first value fills the bits above 31, the second the low 31 bits; stored relative to now in seconds
                e.timeOffset = (((long) time) << 31) | (((long) boots) & 0x7fffffffL);
                // The packed value is stored minus the current epoch second, so adding the clock
                // back later yields a value that keeps advancing by one per second.
                e.timeOffset -= System.currentTimeMillis() / 1000;
                // Zero is reserved to mean "never set", which the second-engine accessors test
                // for. A real offset that lands exactly on zero is nudged to 1, costing one second
                // of accuracy.
                if (e.timeOffset == 0) {
                    e.timeOffset++;
                }
                e.type = profile;
                e.users.addElement(new PageBase());
            }
        }
    }

    public void removeEngine(byte[] engineId) throws Field {
        removeEngine(engineId, 2);
    }

    public void removeEngine(byte[] engineId, int profile) throws Field {
        synchronized (lock) {
            int i = findEngine(engineId);
            if (i == -1) {
                throw new SnmpErrorException(333, "Engine does not exist.");
            } else if (profile != 2 || i != 0) {
                this.engines.removeElementAt(i);
            } else {
                throw new SnmpErrorException(333, "Local engine cannot be removed.");
            }
        }
    }

    public void addUser(String name, byte[] engineId, String password, String encryptPassword) throws Field {
        synchronized (lock) {
            EngineEntry e = getEngine(engineId);
            if (e == null) {
                throw new SnmpErrorException(333, "Engine could not be found.");
            }
            byte[] name2 = Codec.toBytes(Codec.normalize(name));
            if (e.indexOfUser(name2) != -1) {
                throw new SnmpErrorException(325, "User already exists.");
            }
            PageBase u = new PageBase();
            u.userName = name2;
            u.authPassword = Codec.toBytes(Codec.normalize(password));
            u.privPassword = Codec.toBytes(Codec.normalize(encryptPassword));
            e.add(u);
        }
    }

    public void removeUser(String name, byte[] engineId) throws Field {
        synchronized (lock) {
            EngineEntry e = getEngine(engineId);
            if (e == null) {
                throw new SnmpErrorException(333, "Engine does not exist.");
            }
            int index = e.indexOfUser(Codec.toBytes(name));
            if (index == -1) {
                throw new SnmpErrorException(325, "User does not exist.");
            }
            e.users.removeElementAt(index);
        }
    }

    public void sendEntries() throws Field {
        synchronized (lock) {
            this.license.busy = true;
            int i2 = 0;
            while (i2 < this.engines.size()) {
                EngineEntry e = (EngineEntry) this.engines.elementAt(i2);
                for (int i = 0; i < e.users.size(); i++) {
                    ContextRequest cr = new ContextRequest();
                    cr.engineId = e.engineId;
                    cr.load((PageBase) e.users.elementAt(i));
                    this.license.setRequest(cr);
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
                        License3Node license3Node = this.license;
                        license3Node.passes--;
                    }
                }
                i2++;
            }
            this.license.busy = false;
        }
    }

    public void sendNotifications() throws Field {
        synchronized (lock) {
            for (int i2 = 0; i2 < this.engines.size(); i2++) {
                EngineEntry e = (EngineEntry) this.engines.elementAt(i2);
                // Undoes the offset stored by addEngine. The upper bits beyond 31 come back as the
                // first value and the low 31 bits as the second, the second having grown by the
                // seconds elapsed since it was stored.
                long seconds = e.timeOffset + (System.currentTimeMillis() / 1000);
                int time = (int) (seconds >> 31);
                int boots = (int) (seconds & Integer.MAX_VALUE);
                for (int i3 = 0; i3 < e.users.size(); i3++) {
                    PageBase u = (PageBase) e.users.elementAt(i3);
                    onUserListed(e.engineId, time, boots, Codec.toHex(u.userName), u.authProtocol, u.authPassword, u.privPassword.length > 0 ? 1 : 0, u.privPassword);
                }
            }
        }
    }

    public void resetEngines() throws Field {
        synchronized (lock) {
            initEngines();
        }
    }

    public void addRequest(ContextRequest request) {
        EngineEntry e = getEngine(request.engineId);
        if (e == null) {
            e = createEngine(request.engineId);
            e.type = 2;
        }
        e.add(request);
    }

    public void addUserRequest(ContextRequest request) throws SnmpErrorException {
        EngineEntry e;
        EngineEntry ue = null;
        // With no engines yet, the first entry becomes the local engine, marked by type 1 and
        // scope 1. After that, users can only be added to an existing engine.
        if (this.engines.size() == 0) {
            e = createEngine(request.engineId);
            request.scope = 1;
            e.type = 1;
        } else {
            e = getEngine(request.engineId);
            if (e == null) {
                throw new SnmpErrorException(333, "Could not add user to the localEngine");
            }
        }
        e.add(request);
    }

    public String getOption(FlagsField f) throws Field {
        String value = "";
        if (f.is("TimeWindow")) {
            if (!f.query) {
                this.timeWindow = Codec.toInt(f.value);
            } else {
                value = String.valueOf(value) + this.timeWindow;
            }
        } else if (f.is("ContextEngineId")) {
            if (!f.query) {
                setContextEngineId(Codec.toBytes(f.value));
            } else {
                value = String.valueOf(value) + Codec.toHex(getContextEngineId());
            }
        } else if (f.is("ContextName")) {
            if (!f.query) {
                setContextName(Codec.toBytes(f.value));
            } else {
                value = String.valueOf(value) + Codec.toHex(getContextName());
            }
        } else if (f.is("MaxPacketSize") || f.is("MsgMaxSize")) {
            if (!f.query) {
                setMaxPacketSize(f.intValue());
            } else {
                value = String.valueOf(value) + getMaxPacketSizeFromSuper();
            }
        } else {
            value = super.getOption(f);
        }
        return value;
    }

    public void abort() throws Field {
        doAction(0);
    }

    public void setRequestLimits(int delay, int retries) throws Field {
        setRetryCount(delay);
        setRetryLimit(retries);
        doAction(6);
    }

    public void get() throws Field {
        doAction(2);
    }

    public void getNext() throws Field {
        doAction(1);
    }

    public void getBulk() throws Field {
        doAction(4);
    }

    public void walk() throws Field {
        doAction(7);
    }

    public void sendTrap() throws Field {
        doAction(3);
    }

    public void sendTrapWithValues(String address, String enterprisOid, String community, String authKey, String privKey) throws Field {
        synchronized (lock) {
                // The temporary user, auth and priv texts are cleared in finally, so they never
                // stay set after the trap, whether it succeeded or failed.
                setRetries(3);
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

    public void sendTrapOid(String address, String trapOid) throws Field {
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
            setVarBindValue(1, Codec.encodeValue("" + getTimeTicks()));
            setVarBind(2, 6);
            setVarBind(2, "1.3.6.1.6.3.1.1.4.1.0");
            setVarBindValue(2, Codec.encodeValue(trapOid));
        }
        setAddress(address);
        setTimeWindowValue(this.trapPort);
        try {
            doAction(5);
        } finally {
            setVarBindCountRaw(0);
        }
    }

    public String getVarBindText(String oid) throws Field {
        for (int i = 1; i <= getVarBindCount(); i++) {
            if (getVarBindName(i).equals(oid)) {
                return Codec.decodeText(getVarBindRaw(i));
            }
        }
        throw new SnmpErrorException(301);
    }

    public void sendAndCheck() throws Field {
        // Action 9 is used when a community is set, and action 8 otherwise.
        doAction(getCommunity().length() > 0 ? 9 : 8);
    }

    public void reset() throws Field {
        doAction(0);
    }

    public void setPortOrVersion(int i) {
        super.setPortOrVersion(i);
        this.packet.setPortOrVersion(i);
    }

    public void setAutoRetry(boolean a) throws Field {
        try {
            super.setAutoRetry(a);
        } catch (Field e) {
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
        return this.packet.currentRole();
    }

    public void setRetries(int i) throws Field {
        this.packet.setRetries(i);
    }

    public void setContextEngineIdRaw(byte[] value) {
        ((EngineEntry) this.engines.elementAt(0)).engineId = Codec.copy(value);
    }

    public void setEngineRange(byte[] value, int start, int count) {
        ((EngineEntry) this.engines.elementAt(0)).engineId = Codec.copyRange(value, start, count);
    }

    public byte[] getEngineIdRaw() {
        return Codec.copy(((EngineEntry) this.engines.elementAt(0)).engineId);
    }

    public void setSecondEngineId(byte[] value) {
        int i = findEngine(value);
        // Only entries beyond index 1 holding the same id are removed, so index 1 can take the id
        // without duplicating a later entry. A match at index 0 is left in place.
        if (i > 1) {
            this.engines.removeElementAt(i);
        }
        ((EngineEntry) this.engines.elementAt(1)).engineId = Codec.copy(value);
    }

    public void setSecondEngineRange(byte[] value, int start, int count) {
        ((EngineEntry) this.engines.elementAt(1)).engineId = Codec.copyRange(value, start, count);
    }

    public byte[] getSecondEngineId() {
        return Codec.copy(((EngineEntry) this.engines.elementAt(1)).engineId);
    }

    public void setSecondBoots(int boots) throws Field {
        EngineEntry e = (EngineEntry) this.engines.elementAt(1);
        // While the offset is still the unset zero, setting zero leaves it unset so the getters
        // keep reporting 0.
        if (e.timeOffset == 0 && boots == 0) {
            return;
        }
        // Replaces only the bits above 31 with boots and keeps the low 31 bits of the running
        // value. Example: boots 3 and a running low part of 100 give (3 << 31) + 100 = 6442451044
        // before the clock is subtracted again.
        e.timeOffset = (((long) boots) << 31) + ((e.timeOffset + (System.currentTimeMillis() / 1000)) & 0x7fffffffL);
        e.timeOffset -= System.currentTimeMillis() / 1000;
        if (e.timeOffset == 0) {
            e.timeOffset++;
        }
    }

    public int getSecondBoots() {
        EngineEntry e = (EngineEntry) this.engines.elementAt(1);
        // A zero offset is the unset marker, so both 0 is returned here instead of the bits of the
        // current epoch time.
        if (e.timeOffset == 0) {
            return 0;
        }
        return (int) ((e.timeOffset + (System.currentTimeMillis() / 1000)) >> 31);
    }

    public void setSecondTime(int time) throws Field {
        EngineEntry e = (EngineEntry) this.engines.elementAt(1);
        if (e.timeOffset == 0 && time == 0) {
            return;
        }
        // Masks off the low 31 bits, keeping only the upper part of the running value, and then
        // adds the new time into those low bits. A time that is negative or needs more than 31
        // bits will carry into or borrow from the upper part.
        e.timeOffset = (e.timeOffset + (System.currentTimeMillis() / 1000)) & ((long) (-2147483648));
        e.timeOffset += (long) time;
        e.timeOffset -= System.currentTimeMillis() / 1000;
        if (e.timeOffset == 0) {
            e.timeOffset++;
        }
    }

    public int getSecondTime() {
        EngineEntry e = (EngineEntry) this.engines.elementAt(1);
        if (e.timeOffset == 0) {
            return 0;
        }
        return (int) ((e.timeOffset + (System.currentTimeMillis() / 1000)) & Integer.MAX_VALUE);
    }

    public void setUserName(byte[] userName) {
        byte[] userName2 = Codec.copy(userName);
        EngineEntry e0 = (EngineEntry) this.engines.elementAt(0);
        int i0 = e0.indexOfUser(userName2);
        // Duplicates at index 0 are not removed because that slot is the one being renamed. The
        // same happens for the remote entry below.
        if (i0 > 0) {
            e0.users.removeElementAt(i0);
        }
        ((PageBase) e0.users.elementAt(0)).userName = userName2;
        EngineEntry e1 = (EngineEntry) this.engines.elementAt(1);
        int i1 = e1.indexOfUser(userName2);
        if (i1 > 0) {
            e1.users.removeElementAt(i1);
        }
        ((PageBase) e1.users.elementAt(0)).userName = userName2;
    }

    public void setUserNameText(String userName) {
        setUserName(Codec.encodeText(userName));
    }

    public String getUserNameText() {
        return Codec.decodeText(((PageBase) ((EngineEntry) this.engines.elementAt(0)).users.elementAt(0)).userName);
    }

    public void setDelay(int delay) {
        ((PageBase) ((EngineEntry) this.engines.elementAt(0)).users.elementAt(0)).authProtocol = delay;
        ((PageBase) ((EngineEntry) this.engines.elementAt(1)).users.elementAt(0)).authProtocol = delay;
    }

    public int getDelay() {
        return ((PageBase) ((EngineEntry) this.engines.elementAt(0)).users.elementAt(0)).authProtocol;
    }

    public void setCommunityBytes(byte[] value) {
        byte[] value2 = Codec.copy(value);
        ((PageBase) ((EngineEntry) this.engines.elementAt(0)).users.elementAt(0)).authPassword = value2;
        ((PageBase) ((EngineEntry) this.engines.elementAt(1)).users.elementAt(0)).authPassword = value2;
    }

    public void setCommunityText(String community) {
        setCommunityBytes(Codec.encodeText(community));
    }

    public String getCommunity() {
        return Codec.decodeText(((PageBase) ((EngineEntry) this.engines.elementAt(0)).users.elementAt(0)).authPassword);
    }

    public void setPrivacyBytes(byte[] value) {
        byte[] value2 = Codec.copy(value);
        ((PageBase) ((EngineEntry) this.engines.elementAt(0)).users.elementAt(0)).privPassword = value2;
        ((PageBase) ((EngineEntry) this.engines.elementAt(1)).users.elementAt(0)).privPassword = value2;
    }

    public void setPrivacyText(String value) {
        setPrivacyBytes(Codec.encodeText(value));
    }

    public String getPrivacy() {
        return Codec.decodeText(((PageBase) ((EngineEntry) this.engines.elementAt(0)).users.elementAt(0)).privPassword);
    }

    public String getCommunityAlias() {
        return getCommunity();
    }

    public void setEngineText(String text) throws Field {
        setCommunityText(text);
    }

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
        this.packet.contextEngineId = Codec.copy(value);
    }

    public byte[] getContextEngineId() {
        return this.packet.contextEngineId;
    }

    public void setContextName(byte[] value) {
        this.packet.contextName = Codec.copy(value);
    }

    public byte[] getContextName() {
        return this.packet.contextName;
    }

    public void setPacketFlag(boolean enabled) {
        this.packet.packetFlag = enabled;
    }

    public boolean getPacketFlag() {
        return this.packet.packetFlag;
    }

    public int getMaxPacketSizeValue() {
        return this.packet.retryLimit;
    }

    public void setRetryLimit(int limit) {
        // Negative limits are clamped to 0.
        this.packet.retryLimit = limit > 0 ? limit : 0;
    }

    public int getRetryCount() {
        return this.packet.retryCount;
    }

    public void setRetryCount(int count) throws Field {
        this.packet.retryCount = count;
    }

    public void setCommunityString(String community) {
        this.packet.communityString = Codec.normalize(community);
    }

    public String getCommunityString() {
        return this.packet.communityString;
    }

    public void setRequestId(int requestId) {
        this.packet.errorIndex = requestId;
    }

    public int getRequestId() {
        return this.packet.errorIndex;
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
        this.packet.requestId = index;
    }

    public int getErrorIndex() {
        return this.packet.requestId;
    }

    public void setLength(int i) {
        this.packet.messageId = i;
    }

    public String getAuthName() {
        return this.packet.agentAddress;
    }

    public void setAuthName(String v) {
        this.packet.agentAddress = Codec.normalize(v);
    }

    public String getEngineName() {
        return this.packet.enterprise;
    }

    public void setTrapPrefix(String v) {
        this.packet.enterprise = v != null ? v : "";
    }

    public int getTrapGeneric() {
        return this.packet.genericTrap;
    }

    public void setGenericTrap(int v) {
        this.packet.genericTrap = v;
    }

    public int getTrapSpecific() {
        return this.packet.specificTrap;
    }

    public void setSpecificTrap(int v) {
        this.packet.specificTrap = v;
    }

    public int getTrapTimeValue() {
        return this.packet.timeStamp;
    }

    public void setTrapTime(int v) {
        this.packet.timeStamp = v;
    }

    public void setMaxPacketSize(int m) throws Field {
        setPacketSize(m);
        this.packet.maxMessageSize = m;
    }

    public int getMaxPacketSizeFromSuper() {
        return super.packetSize;
    }

    public void setVarBindCountRaw(int m) throws Field {
        this.packet.setVarBindCount(m);
    }

    public int getVarBindCount() {
        return this.packet.varBindCount;
    }

    public void setVarBind(int index, String name) throws Field {
        this.packet.setVarBind(index, name);
    }

    public String getVarBindName(int index) {
        return this.packet.getVarBindName(index);
    }

    public void setVarBind(int index, int type) throws Field {
        this.packet.setVarBind(index, type);
    }

    public int getVarBindType(int index) {
        return this.packet.getVarBindType(index);
    }

    public void setVarBindValue(int index, byte[] value) throws Field {
        this.packet.setVarBindValue(index, value);
    }

    public void setVarBindValueRange(int index, byte[] value, int start, int count) throws Field {
        this.packet.setVarBindValueRange(index, value, start, count);
    }

    public byte[] getVarBindRaw(int index) {
        return this.packet.getVarBindRaw(index);
    }

    public void setAddress(String value) throws Field {
        // Re-setting the same normalized host does nothing, so the entry list is not rearranged.
        if (!Codec.normalize(value).equals(super.remoteHost)) {
            super.setAddress(value);
            int ui = findUserIndex(value);
            // Any older entry beyond index 1 that has this address is dropped, so the address ends
            // up with only one entry near the front.
            if (ui > 1) {
                this.engines.removeElementAt(ui);
            }
            ((EngineEntry) this.engines.elementAt(0)).address = value;
            EngineEntry e = (EngineEntry) this.engines.elementAt(1);
            // An empty address means the remote entry has not been used yet, so it is reused in
            // place and no new entry is inserted.
            if (e.address.length() == 0) {
                e.address = value;
                return;
            }
            // The current remote entry is pushed down to index 2 and a new entry for the address
            // goes in at index 1, sharing the first user of the old remote entry. The list is
            // trimmed only once it has grown past maxEngines, so it can hold maxEngines + 1
            // entries.
            EngineEntry e2 = new EngineEntry(this.engineCapacity);
            e2.type = 2;
            e2.address = value;
            e2.port = e.port;
            e2.add((PageBase) e.users.elementAt(0));
            if (this.engines.size() > this.maxEngines) {
                this.engines.removeElementAt(this.engines.size() - 1);
            }
            this.engines.insertElementAt(e2, 1);
        }
    }

    public void setTimeWindowValue(int value) throws Field {
        super.setTimeWindowValue(value);
        ((EngineEntry) this.engines.elementAt(0)).port = value;
        ((EngineEntry) this.engines.elementAt(1)).port = value;
    }

    // role 0 allows every action; roles 1 and 2 each allow only their own set
    private void checkRole(int action, String detail) throws Field {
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
            throw new SnmpErrorException(319, "Operation not permited in curent role.");
        }
    }

    public void doAction(int action) throws Field {
        synchronized (lock) {
            if (action == 0) {
                this.packet.setVarBindCount(0);
                this.packet.errorStatus = 0;
                this.packet.errorIndex = 0;
                this.packet.agentAddress = "";
                this.packet.enterprise = "";
                this.packet.specificTrap = 0;
                this.packet.genericTrap = 0;
                this.packet.timeStamp = 0;
                // Action 0 clears the packet fields in every case. It reports an interruption only
                // when another action is still in progress, and it never throws the busy error.
                if (this.busyAction != 0) {
                    reportError(new Field(301, "Interrupted."));
                }
                return;
            }
            if (this.busyAction != 0) {
                throw new SnmpErrorException(307, "Busy performing current action.");
            }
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
                    this.packet.request.load((EngineEntry) this.engines.elementAt(1));
                    break;
                case 4:
                case 5:
                case 10:
                case 11:
                    this.packet.request.load((EngineEntry) this.engines.elementAt(0));
                    break;
            }
            // Remembers the configured port so that the 161/162 default below only applies to this
            // send, and the finally block restores the zero.
            int port = this.packet.request.port;
            if (this.packet.request.port == 0) {
                this.packet.request.port = action == 5 ? 162 : 161;
            }
                try {
                    checkReady();
                    execute(action, this.packet);
                } finally {
                    // The restore, together with the increments of both ids, runs even when the
                    // send fails, so each attempt uses a fresh request id and message id.
                    this.packet.request.port = port;
                    this.packet.requestId++;
                    this.packet.messageId++;
                }
        }
    }

    private void execute(int action, SnmpPacket packet) throws Field {
        // an authenticated request to an unknown engine runs a discovery first
        if (action == 9 && packet.request.authKey.length > 0 && packet.request.engineId.length == 0) {
            if (((ConfigException) this).timeout == 0) {
                throw new SnmpErrorException(312, "Timeout must be positive for the requested operation.");
            }
            execute(8, packet);
        }
        // Level 0 has no auth key, level 1 has auth only, and level 2 has auth plus priv. A
        // privacy key without an auth key still counts as 0.
        this.packet.securityLevel = this.packet.request.authKey.length == 0 ? 0 : this.packet.request.privKey.length == 0 ? 1 : 2;
        checkRole(action, null);
        int pendingIndex = -1;
        try {
            packet.action = action;
            this.busyAction = action;
            // Only requests that have a timeout are registered for matching. Without one the
            // packet is sent and execute returns without waiting.
            if (((ConfigException) packet).timeout != 0) {
                pendingIndex = this.pendingRequests.size();
                this.pendingRequests.addElement(packet);
            }
            if (!isConnected()) {
                setAutoRetry(true);
            }
                packet.prepareRequest();
                sendPacket(packet);
                SnmpErrorException err;
                if (pendingIndex != -1) {
                    // Loops until a response that was processed without error clears
                    // packet.action. Responses that carry an error are dropped and the wait goes
                    // on.
                    while (packet.action != 0) {
                        packet.waitForResponse();
                        if (packet.responses.size() != 0) {
                            SnmpPacket response = (SnmpPacket) packet.responses.elementAt(0);
                            packet.responses.removeElementAt(0);
                            response.process();
                            if (((ConfigException) response).error == null) {
                                if (packet.version == 3) {
                                    err = null;
                                    switch (response.pduType) {
                                        case 162:
                                            if (packet.securityLevel != response.securityLevel) {
                                                err = new SnmpErrorException(326, new StringBuffer("Operation failed: response packet's security level [").append(response.securityLevel).append("] is different from request packet's security level [").append(packet.securityLevel).append("].").toString());
                                                break;
                                            }
                                            break;
                                        case 168:
                                            // Reports are expected during discovery (action 8),
                                            // and also for action 9 at level 0. Any other report
                                            // is turned into a specific failure depending on its
                                            // first OID.
                                            if (packet.action != 8 && (packet.action != 9 || response.securityLevel <= 0)) {
                                                String name = response.oids[0];
                                                if (!name.equals("1.3.6.1.6.3.15.1.1.1.0")) {
                                                    if (!name.equals("1.3.6.1.6.3.15.1.1.3.0")) {
                                                        if (!name.equals("1.3.6.1.6.3.15.1.1.4.0")) {
                                                            if (!name.equals("1.3.6.1.6.3.15.1.1.5.0")) {
                                                                if (!name.equals("1.3.6.1.6.3.15.1.1.6.0")) {
                                                                    err = new SnmpErrorException(328, new StringBuffer("Operation failed: [").append(name).append("=").append(Codec.formatValue(response.values[0])).append("].").toString());
                                                                    break;
                                                                } else {
                                                                    err = new SnmpErrorException(313, "Operation failed: decryption error.");
                                                                    break;
                                                                }
                                                            } else {
                                                                err = new SnmpErrorException(308, "Operation failed: bad digest (invalid password).");
                                                                break;
                                                            }
                                                        } else {
                                                            err = new SnmpErrorException(333, "Operation failed: unknown Engine Id.");
                                                            break;
                                                        }
                                                    } else {
                                                        err = new SnmpErrorException(325, "Operation failed: unknown user.");
                                                        break;
                                                    }
                                                }
                                                // An OID ending in .1.0 is not caught by any of the
                                                // nested checks, so it reaches this line. Every
                                                // other OID has already broken out with its own
                                                // error before getting here.
                                                err = new SnmpErrorException(326, "Operation failed: unsupported security level.");
                                                break;
                                            }
                                            break;
                                    }
                                    if (err != null) {
                                        throw err;
                                    }
                                }
                                packet.action = 0;
                                packet.varBindCount = response.varBindCount;
                                packet.oids = response.oids;
                                packet.types = response.types;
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

    public void sendPacket(SnmpPacket packet) throws Field {
        synchronized (lock) {
            // The base class's remote host and port are switched to the request's target just for
            // encoding and sending, and then put back. Errors during the restore are swallowed so
            // the send's own exception is the one that propagates.
            String address = super.remoteHost;
            int timeWindow = this.remotePort;
            try {
                super.setAddress(packet.request.address);
                super.setTimeWindowValue(packet.request.port);
                byte[] bytes = packet.encode();
                onPacketTrace(bytes, 2, packet.request.address, packet.request.port);
                sendBytes(bytes);
            } finally {
                try {
                    super.setAddress(address);
                } catch (Field err) {
                }

                try {
                    super.setTimeWindowValue(timeWindow);
                } catch (Field err) {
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
        e.engineId = engineId;
        this.engines.addElement(e);
        return e;
    }

    public int findEngine(byte[] engineId) {
        // An empty id never matches, even an entry whose own id is empty, so empty ids always fall
        // through to -1.
        if (engineId.length != 0) {
            for (int i = 0; i < this.engines.size(); i++) {
                if (ByteArrays.sameBytes(((EngineEntry) this.engines.elementAt(i)).engineId, engineId)) {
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
            if (((EngineEntry) this.engines.elementAt(i)).address.equals(name)) {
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
        packet.matched = null;
        packet.matchLevel = 0;
        String address = packet.request.address;
        int timeWindow = packet.request.port;
        int type = packet.version;
        int requestId = packet.requestId;
        int traps = packet.messageId;
        byte[] securityName = packet.request.securityName;
        byte[] engineId = packet.request.engineId;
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
                        packet.matched = pend;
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
                            packet.matched = pend;
                            packet.matchLevel = 1;
                        }
                        if (!ByteArrays.sameBytes(pend.request.engineId, engineId)) {
                            break;
                        }
                        if (packet.matchLevel == 1) {
                            packet.matched = pend;
                            packet.matchLevel = 2;
                        }
                        if (!ByteArrays.sameBytes(pend.request.securityName, securityName) || packet.matchLevel != 2) {
                            break;
                        }
                        packet.matched = pend;
                        packet.matchLevel = 3;
                        break;
                    default:
                        break;
                }
            }
        }
    }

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
        name = Codec.normalize(name).toLowerCase();
        if (name.equals("md5")) {
            return 1;
        }
        if (name.equals("sha1")) {
            return 2;
        }
        return 0;
    }

    public static String privName(int type) {
        if (type == 1) {
            return "des";
        }
        return "";
    }

    public void sendRaw(byte[] bs, String s, int i) {
        if (((ConfigException) this).error != null) {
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
        packet.decode();
        // A packet that matches a pending request is queued on it and the waiting threads are
        // woken. A packet with no match is handled on its own.
        if (packet.matched != null) {
            packet.matched.addResponse(packet);
            this.lock.notifyAll();
        } else {
            packet.process();
        }
    }

    public void onUserListed(byte[] bs, int i, int j, String s, int k, byte[] bs1, int z, byte[] bs2) {
    }

    public void onPacketTrace(byte[] bs, int i, String s, int port) {
    }

    public void onEngineKeys(ContextRequest contextRequest, int[] is) {
    }

    public void onEngineKey(ContextRequest contextRequest, int i) {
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

    public void onDiscoveryRequest(SnmpPacket snmpPacket) {
    }

    public void onDiscoveryResponse(SnmpPacket snmpPacket) {
    }

    public void onBadPacket(SnmpPacket snmpPacket) {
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

    public void onInformRequest(SnmpPacket snmpPacket, boolean[] bs) {
    }

    public void onResolve(String s, int i, String[] ss) {
    }
}
