/*
 * Buffers the text inside a jlselect block and, when the block ends, replays it one or more times
 * with #name# tags replaced by field values. The mode string chosen at construction decides how
 * the text is replayed: once per device, once for each device whose reference number matches the
 * REF property, once for form variables or config, once per call-home agent, or once for a single
 * agent's detail. While the block is being read, dispatchChar only appends to buffer. endBlock
 * sets generating so that expanded output passes to the inherited dispatchChar, then clears it and
 * asks the parent to reset its tag handler.
 */
package hds.hitrack.dfmon;

import java.util.Enumeration;

final class CallHomeReport extends JLFilter {
    private StringBuffer buffer;
    private boolean generating;
    private long refId;
    private int mode;
    private static final int MODE_UNKNOWN = -1;
    private static final int MODE_REFERENCE = 1;
    private static final int MODE_ALL = 2;
    private static final int MODE_CONFIG = 3;
    private static final int MODE_FORMVAR = 4;
    private static final int MODE_AGENTS = 5;
    private static final int MODE_AGENT_DETAIL = 6;
    private static final int MODE_NIC_SELECT = 7;

    /**
     * modeNames and modeCodes are parallel arrays, and the match ignores case. A string that
     * matches none leaves MODE_UNKNOWN, and a null modeString throws NullPointerException.
     */
    CallHomeReport(JLFilter parent, String modeString) {
        final String[] modeNames = new String[]{"reference",
                                                "all",
                                                "config",
                                                "formvar",
                                                "callhomeagents",
                                                "callhomedetail",
                                                "nicselect"};
        final int[] modeCodes = new int[]{MODE_REFERENCE,
                                        MODE_ALL,
                                        MODE_CONFIG,
                                        MODE_FORMVAR,
                                        MODE_AGENTS,
                                        MODE_AGENT_DETAIL,
                                        MODE_NIC_SELECT};

        buffer = new StringBuffer(1000);
        this.parent = parent;
        current = null;                        // no current handler yet
        endTag = "</jlselect";

        generating = false;
        inBlock = true;
        mode = MODE_UNKNOWN;

        // Locate mode value
        for (int i = 0; i < modeNames.length; i++) {
            if (modeString.equalsIgnoreCase(modeNames[i])) {
                mode = modeCodes[i];
                break;
            }
        }

        if (mode == MODE_CONFIG) {
            // Config mode reloads the configuration file at construction, before any block text is
            // expanded.
            Config.loadConfigFile(null);
        }

        if (mode == MODE_REFERENCE) {
            JLFilter root = getRoot();
            try {
                // A missing or non-numeric REF property gives refId 0 instead of an exception.
                refId = Long.parseLong((String) root.properties.get("REF"));
            }
            catch (Exception nfe) {
                refId = 0;
            }
        }
    }

    void dispatchChar(char c) {
        // While generating, characters go on to the inherited handler; otherwise they are held in
        // buffer for endBlock to replay.
        if (generating) {
            super.dispatchChar(c);
        }
        else {
            buffer.append(c);
        }
    }

    void expandTags() {
        // The local state shadows the inherited field: 0 means plain text and 1 means inside a
        // tag. The inherited this.state is only read, to stop '#' from starting a tag when it
        // equals 5.
        int state = 0;
        StringBuffer tagBuffer = new StringBuffer(30);                        // tag buffer

        // Expand #name# tags in the buffered text
        for (int i = 0; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            switch (state) {
                case 1:
                    if (c == '#') {
                        String s = fetchField(tagBuffer.toString());
                        // In all-devices mode an empty or blank value becomes "<br>"; in other
                        // modes the value is sent as is. Example: "#Name#" with an empty name in
                        // MODE_ALL outputs "<br>".
                        if ((s.trim().length() < 1) && (mode == MODE_ALL)) {
                            dispatchString("<br>");
                        }
                        else {
                            dispatchString(s);
                        }
                        state = 0;
                        break;
                    } else if (Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == ' ') {
                        // Only letters, digits, '.', '_' and space can form a tag name.
                        tagBuffer.append(c);
                        break;
                    } else {
                        // Any other character ends the would-be tag. The '#' and the collected
                        // characters are sent out as literal text, and the terminating character
                        // falls through to be handled as plain text.
                        state = 0;
                        dispatchChar('#');
                        if (tagBuffer.length() > 0) {
                            dispatchBuffer(tagBuffer);
                        }
                    }
                // The case above falls through to here with a character that is not '#', so that
                // character is handled as plain text.
                default:
                    if ((c == '#') && (this.state != 5)) {
                        // Start tag name
                        tagBuffer.setLength(0);
                        state = 1;
                        break;
                    } else {
                        // Plain text goes to the current subhandler if one is set, and otherwise
                        // to processChar.
                        if (current != null) {
                            current.feedChar(c);
                        } else {
                            processChar(c);
                        }
                        break;
                    }
            }
        }
    }

    // Pass to appropriate subhandler for this block type
    void endBlock() {
        int i = 0;

        inBlock = false;
        generating = true;
        state = 0;
        tagType = 0;
        // Both device modes walk the whole device list. Reference mode expands only for matching
        // devices, so several matches produce several copies and no match produces nothing.
        if ((mode == MODE_ALL) || (mode == MODE_REFERENCE)) {
            device = Device.getFirstDevice();
            while (device != null) {
                if (mode == MODE_REFERENCE) {
                    if (device.getReferenceNumber() == refId) {
                        i = 1;
                        expandTags();
                    }
                }
                else {
                    expandTags();
                }
                device = device.getNextDevice();
            }
        }
        else if (mode == MODE_FORMVAR) {
            // Form-variable, agent and agent-detail modes take parameters from the root filter
            // before expanding.
            parameters = getRoot().parameters;
            expandTags();
        }
        else if (mode == MODE_CONFIG) {
            expandTags();
        }
        else if (mode == MODE_AGENTS) {
            parameters = getRoot().parameters;
            Enumeration e = CallHomeAgent.getAgentsEnumerator();
            agentIndex = 0;
            // agentIndex is incremented before each expansion, so the first agent sees 1.
            while (CallHomeAgent.checkForEnd(e)) {
                agentIndex++;
                agent = CallHomeAgent.getNextAgent(e);
                expandTags();
            }
        }
        else if (mode == MODE_AGENT_DETAIL) {
            parameters = getRoot().parameters;
            // Agent detail uses agent 1 unless parameters exist, in which case parameters[1] picks
            // the index. A null agent leaves the block unexpanded.
            i = 1;
            if (parameters != null) {
                i = CallHomeAgent.getDetailIndex(parameters[1]);
            }
            agent = CallHomeAgent.getAgent(i);
            if (agent != null) {
                // getDetailConfig is given the same buffer that expandTags then replays.
                agent.getDetailConfig(buffer);
                expandTags();
            }

        }

        // Any other mode, including MODE_NIC_SELECT and MODE_UNKNOWN, expands nothing, but
        // generating is still cleared and the parent's handler is still reset.
        generating = false;
        parent.resetTagHandler();
    }
}
