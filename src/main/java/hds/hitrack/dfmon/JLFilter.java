package hds.hitrack.dfmon;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
  JLFilter is the base object for handling JL escape sequences found in
  HTML (or XML).
**/
class JLFilter {
    private static final int baseLogId= 90000;

    /**
     *  Filter is waiting for input start character '<'
     **/
    static final int STATE_IDLE= 0;

    /**
     *  In HTML comment. Waiting for first '-' of closing '-->'
     **/
    static final int STATE_COMMENT_START= 1;

    /**
     *  In HTML comment. Got first '-' of '-->', waiting for the second.
     **/
    static final int STATE_COMMENT= 2;

    /**
     *  In HTML comment. Got '--' of '-->', waiting for '>'.
     **/
    static final int STATE_COMMENT_END= 3;

    /**
     *  Buffering tag name.
     **/
    static final int STATE_TAG_NAME= 4;

    /**
     *  Buffering tag body.
     **/
    static final int STATE_TAG_BODY= 5;

    /**
     *  skipping characters until '>' reached.
     **/
    static final int STATE_SKIP= 6;

    /**
     *  NOT CURRENTLY USED
     */
    static final int STATE_ESCAPE= 7;

    /**
     *  Normal output
     **/
    static final int TAG_NONE= 0;

    /**
     *  The <JLselect> tag.
     **/
    static final int TAG_SELECT= 1;

    /**
     *  The <JLif> tag; conditional block.
     **/
    static final int TAG_IF= 2;

    /**
     *  The <JLelse> tag.
     **/
    static final int TAG_ELSE= 3;

    /**
     *  The end tag of the current block.
     **/
    static final int TAG_END= 4;

    /**
     *  The <JLtimezone> tag.
     **/
    static final int TAG_TIMEZONE= 5;

    /**
     *  true only if loopback addresses should be included.
     **/
    private static boolean includeLoopback= false;

    /**
     *  we only check the configuration item once
     **/
    private static boolean initialized= false;

    /**
     *  formats a value as a two-digit string
     **/
    private static final DecimalFormat twoDigitFormat= new DecimalFormat("00");

    /**
     * Current filter state.
     **/
    protected int state= STATE_IDLE;

    // the tag-type of the just-found tag
    protected int tagType= TAG_NONE;

    boolean inIf= false;
    JLFilter parent;

    /**
     *  Current tag handler, if any;
     **/
    JLFilter current;
    // downstream device; null if we don't have one.
    Device device;

    /**
     *  the parameters referenced by param.N keys.
     **/
    String[] parameters;

    String endTag;

    Hashtable properties;

    /**
     *  Buffer for tag name.
     **/
    private StringBuffer tagNameBuffer;

    /**
     *  Buffer for tag body.
     **/
    private StringBuffer tagBodyBuffer;

    /**
     *  whether current character should be output.
    **/
    protected boolean emitting;

    /**
     * Set when a tag has just been closed.
     **/
    private boolean justClosed;

    /**
     *  while set, only else and end tags are recognized.
     **/
    boolean inBlock= false;

    /**
     *  the current call home agent. If it's null, we don't have one.
     **/
    protected CallHomeAgent agent;

    /**
     *  the index of the current agent.
     **/
    protected int agentIndex;

    private LinkedList pending;

    JLFilter() {
	emitting= true;
	parent= null;
	current= null;
	device= null;
	endTag= null;
	tagNameBuffer= new StringBuffer(20);
	tagBodyBuffer= new StringBuffer(100);
        if (Config.hasFlag(256)) {
            LogWriter.addEntry(baseLogId + 401,
              "baseJLfilter created");
        }
    }

    /**
     *  Gets the IncludeLoopback flag as a true/false value.
    **/
    private static void initLoopback() {
	// The flag is read from configuration only on the first call; later configuration changes are
	// not seen.
	if (initialized) { return; }
	String flag= Config.getStringValueOrDefault("IncludeLoopback",
	  "no");
	includeLoopback= flag.equalsIgnoreCase("yes");
	initialized= true;
    }

    /**
     *  Builds a table with all NICs to select from.
    **/
    String buildNicTable() {
	StringBuffer buf= new StringBuffer();
        String defaultIFace= Config.getStringValueOrDefault(
          "defaultIFace", "");
	initLoopback();
	try {
	    Enumeration nics= NetworkInterface.getNetworkInterfaces();
	    buf.append("<p><table border> <tr> <th>Interface Name</th> ");
	    buf.append("<th>Display Name</th> ");
	    buf.append("<th>IP Address</th> <th>Default</th> </tr>");
	    // first entry is always this
	    buf.append("<tr> <td>-any-</td> <td>Use Any Interface</td> ");
	    buf.append("<td>(any)</td> <td>");
	    buf.append("<input type=\"radio\" ");
	    buf.append("name=\"cfg_defaultiface\" value=\"-any-");
	    if ("-any-".equals(defaultIFace)) {
		buf.append("\" checked>");
	    } else {
		buf.append("\">");
	    }
	    buf.append("</td></tr>\n");
	    while (nics.hasMoreElements()) {
		NetworkInterface cur=(NetworkInterface) nics.nextElement();
		String name= cur.getName();
		Vector addrs= new Vector(5);
		Enumeration addrEnum= cur.getInetAddresses();
		while (addrEnum.hasMoreElements()) {
		    InetAddress addr= (InetAddress) addrEnum.nextElement();
		    if (includeLoopback || (!addr.isLoopbackAddress())) {
			addrs.add(addr.getHostAddress());
		    }
		}
		if (addrs.size() < 1) {
		    addrs.add("(none defined)");
		}
		// Because an empty list was filled with a placeholder above, addrs is never empty here and
		// the rowspan branch is always taken; with 2 addresses the name cells span 3 rows.
		String firstCell= (addrs.size() < 1) ? "<td>" :
		  ("<td rowspan=" + (addrs.size() +1) + ">");
		// Row -1 is the interface-wide "(any)" row; each later row joins its own address to the
		// interface name, so radio values become "eth0:addr1", then "eth0:addr2".
		String baseName= name;
		for (int ix= -1; ix < addrs.size(); ix++) {
		    buf.append("<tr> ");
		    if (ix < 0) {
			buf.append(firstCell);
			buf.append(name);
			buf.append("</td> ");
			buf.append(firstCell);
			buf.append(cur.getDisplayName());
			buf.append("</td> ");
		    }
		    buf.append("<td>");
		    if (ix < 0) {
			buf.append("(any)");
		    } else {
			buf.append((String) addrs.elementAt(ix));
			name= baseName + ":" + (String) addrs.elementAt(ix);
		    }
		    buf.append("</td><td>");
		    buf.append("<input type=\"radio\" ");
		    buf.append("name=\"cfg_defaultiface\" value=\"");
		    buf.append(name);
		    if (name.equals(defaultIFace)) {
			buf.append("\" checked>");
		    } else {
			buf.append("\">");
		    }
		    buf.append("</td></tr>\n");
		}
	    }
	} catch (SocketException se) {
	    buf.append("Error In creating table!");
	}
	buf.append("</table></p>\n");
	return buf.toString();
    }

    /**
     *  returns a string designed to describe the specified network
     *  interface with the current selection highlighted.
     *  @param which the NIC number:
     *    -1 for the EMail interface
     *       0 for the default interface;
     *       positive values for the device's interfaces.
    **/
    String getInterfaceName(int which) {
        // Which 0 and other values without a device keep the configured default interface.
        String current=
          Config.getStringValueOrDefault(
          "DefaultIFace", "");
	String prompt= null;

	initLoopback();
	if (which > 0 && device != null) {
	    LocalAddressEntry addr= device.getAddress(which);
            // A device with no entry for this interface number falls back to the default
            // interface.
            if(addr != null)
                current= addr.getInterfaceName();
	} else if (which== -1) {
	    current= Config.getStringValueOrDefault(
	      "MailUser_LocalIface", "NOT_SET");
	    // The e-mail interface falls back to the default only when its own item is unset.
	    if(current.equalsIgnoreCase("NOT_SET")) {
		current= Config.getStringValueOrDefault(
		  "DefaultIFace", "");
	    }
	}
	return InterfaceOptions.getInterfaceOptions(current);
    }

    private String buildSecurityOptions(int type) {
	StringBuffer buf= new StringBuffer();
	String value= null;
	String srcValue= null;
	String[] names= null;
	switch (type) {
	  case 1: // snmp
	  names= SecurityStore.namesByTypes(SecurityStore.SNMP_TYPES);
	  if (device != null) {
	      srcValue= device.getField(15);
	  }
	  buf.append("<option value=\"none\">-select-</option>\n");
	  for (int ix= 0; ix < names.length; ix++) {
	      buf.append("<option value=\"");
	      buf.append(names[ix]);
	      if (names[ix].equals(srcValue)) {
		  buf.append("\" selected >");
	      } else {
		  buf.append("\">");
	      }
	      buf.append(names[ix] + "</option>\n");
	  }
	  break;
	  default:
	  LogWriter.addEntry(90607,
	    "baseJLfilter: FAILED TO GET SECURITY LIST #" + type);
	  return "";
	}
	return buf.toString();
    }

    /**
       Looks up the value for a field key.
       @return a string containing the value or a message describing
         why it could not be found.
    **/
    String fetchField(String key) {
        // Keys are matched case-insensitively; a key not handled below falls through to the device
        // lookup.
        key= key.toLowerCase();
        if (Config.hasFlag(256)) {
            LogWriter.addEntry(baseLogId + 402,
              "Fetch Field " + key);
        }

        if (key.startsWith("param.")) {
            if (parameters == null) {
                return "No Parameters defined!";
            }
            // A non-numeric suffix throws NumberFormatException. Index 0 is rejected, so numbering
            // starts at 1.
            int pnum= Integer.parseInt(key.substring("param.".length()));
            if ((pnum < 1) || (pnum >= parameters.length)) {
                return new String("Parameter Index " + pnum + " is Invalid");
            } else if (parameters[pnum] == null) {
                return "Requested parameter is Null";
            } else {
                return HTTPService.encode(parameters[pnum]);
            }
        } else if (key.startsWith("cfg")) {
            // Every "cfg" key must contain a dot; without one, indexOf returns -1 and substring
            // throws.
            int index= key.indexOf('.');
            String qual= key.substring(0, index).toLowerCase();
            String name= key.substring(index + 1);

            // the check value is not a configuration item.
            if (name.equalsIgnoreCase("CheckValue")) {
                return Config.getCheckId();
            }

            ReportField fld= null;
            String ret= "";
            try {
                fld= Config.getItem(name);
            } catch (Exception e) {
                return new String(name + " bad - " + e);
            }
            // An unknown qualifier yields an empty string.
            if (qual.equals("cfg")) {
                ret= fld.getValueOrEmpty();
            } else if (qual.equals("cfgnow")) {
                ret= fld.getDisplayText();
            } else if (qual.equals("cfgdef")) {
                ret= fld.getDefaultString();
            } else if (qual.equals("cfgdefbool")) {
                ret= fld.getCheckedAttr();
            } else if (qual.equals("cfgmin")) {
                ret= fld.getMinString();
            } else if (qual.equals("cfgmax")) {
                ret= fld.getMaxString();
            }

            if (name.equalsIgnoreCase("DailyCall")) {
                // get minutes and reformat!
                try {
                    // DailyCall is stored as minutes after midnight: 605 becomes "10:05". A
                    // non-numeric value shows as empty.
                    int minutes= Integer.parseInt(ret);
                    int hours= minutes / 60;
                    minutes= minutes % 60;
                    LogWriter.flushQueue();
                    ret= new String(
                      twoDigitFormat.format(hours) +
                      ':' +
                      twoDigitFormat.format(minutes));
                } catch (NumberFormatException nfe) {
                    ret= "";
                }
            }

            // Configuration values are HTML-encoded before being placed into the page.
            ret= HTTPService.encode(ret);
            return ret;
        }
        // cha. stuff
        else if (key.startsWith("cha.")) {
            if (agent == null) {
                return "(No Current Agent)";
            }
            int index= key.indexOf('.');
            String chaKey= key.substring(index + 1).toLowerCase();
            if (chaKey.equals("select")) {
                try {
                    String checkVal= " ";
                    if (parameters == null) {
                        // Without parameters, the first agent is preselected.
                        if (agentIndex == 1) {
                            checkVal= " checked ";
                        }
                    } else if (
                      CallHomeAgent.getDetailIndex(parameters[1]) ==
                      agentIndex) {
                        checkVal= " checked ";
                    }
                    return String.valueOf(agentIndex) +
                      "<input type=\"radio\" name=\"chaindex\" value=\"" +
                      agentIndex + '"' + checkVal + ">";
                } catch (Exception e) {
                    return "Exception " + e;
                }
            } else if (chaKey.equals("index")) {
                return String.valueOf(agentIndex);
            } else if (chaKey.equals("enabled")) {
                return agent.getEnabled();
            } else if (chaKey.equals("type")) {
                return agent.getType();
            } else if (chaKey.equals("dest")) {
                return agent.getDestination();
            } else {
                return "Name " + chaKey + " not known";
            }
        }
        // network IFaces
        else if (key.startsWith("nic.")) {
            if (key.equals("nic.list")) {
                return buildNicTable();
            } else if (key.equals("nic.email")) {
                return getInterfaceName(-1);
            } else if (key.equals("nic.def")) {
                return getInterfaceName(0);
            } else if (key.equals("nic.dev1")) {
                return getInterfaceName(1);
            } else if (key.equals("nic.dev2")) {
                return getInterfaceName(2);
            }
        }
        // list of snmp credentials
        else if (key.startsWith("security.")) {
            if (key.equals("security.snmp")) {
                return buildSecurityOptions(1);
            }
        }
        // Unmatched "nic." and "security." keys also end up here.
        if (device == null) {
            return "(No Current Device)";
        } else {
            return (device.getFieldValue(key));
        }
    }

    /**
       Builds the correct handler for the tag.
    **/
    void createTagHandler(String tagBody) {
        if (Config.hasFlag(256)) {
            LogWriter.addEntry(baseLogId + 403,
              "Decode TagType " + tagType);
        }

        switch (tagType) {
          case TAG_SELECT:
            // Handlers that are created take over every following character through dispatchChar
            // until endBlock resets current.
            current= new CallHomeReport(this, tagBody);
            break;
          case TAG_IF:
            current= new IfCommand(this, device, tagBody);
            break;
          case TAG_ELSE:
            startElse();
            break;
          case TAG_END:
            endBlock();
            break;
          case TAG_TIMEZONE:
            current= new TimeZoneConfig(this, device, tagBody);
            break;
          case TAG_NONE:
            break;
          default:
            break;
        }
    }

    /**
       Updates our state from current tag-name.
       @return true if tag was found (and state updated).
    **/
    private boolean matchTag(String tagName) {
        tagName= tagName.toLowerCase();
        // While inside a block, new opening tags are not recognized, so nested JL tags of the same
        // kind cannot start inside it.
        if (!inBlock) {
            if (tagName.equals("<jlselect")) {
                tagType= TAG_SELECT;
            } else if (tagName.equals("<jlif")) {
                tagType= TAG_IF;
            } else if (tagName.equals("<jltimezone")) {
                tagType= TAG_TIMEZONE;
            } else {
                tagType= TAG_NONE;
                // not a tag we recognize
                // let the code below deal with it.
            }
        }
        if (tagType == TAG_NONE) {
            // The else tag counts only inside an if, and the end tag only when an end tag has been
            // set.
            if (inIf && tagName.equals("<jlelse")) {
                tagType= TAG_ELSE;
            } else if ((endTag != null) && tagName.equals(endTag)) {
                tagType= TAG_END;
            } else {
                if (Config.hasFlag(256)) {
                    LogWriter.addEntry(baseLogId + 404,
                      "Tag " + tagName + "; EndTag = " + endTag);
                }
                return false;
            }
        }
        if (Config.hasFlag(256)) {
            LogWriter.addEntry(baseLogId + 405,
              "Found Tag: " + tagName + '(' + tagType + ')');
        }
        return true;
    }

    /**
       Resets the tag handler. I.e. causes characters to be echoed.
    **/
    protected void resetTagHandler() {
        current= null;
    }

    /**
       Switch to the alternate ELSE block.
    **/
    void startElse() { }

    /**
       Retrieves the root handler for the escape sequence.
    **/
    JLFilter getRoot() {
        if (parent != null) {
            return parent.getRoot();
        } else {
            return this;
        }
    }

    /**
       Filters a character.
    **/
    void dispatchChar(char ch) {
        // Characters go to the active child handler first; only without one do they move up toward
        // the root.
        if (current != null) {
            current.feedChar(ch);
        } else if (parent != null) {
            parent.emitToParent(ch);
        } else {
            emitToParent(ch);
        }
    }

    /**
       Sends a string through the filter, decoding as we go.
    **/
    void dispatchString(String str) {
        for (int jx= 0; jx < str.length(); jx++) {
            dispatchChar(str.charAt(jx));
        }
    }

    /**
       Sends whatever's in a string buffer through the filter.
    **/
    void dispatchBuffer(StringBuffer buf) {
        for (int jx= 0; jx < buf.length(); jx++) {
            dispatchChar(buf.charAt(jx));
        }
    }

    /**
     *  Runs a character through the tag state machine.
     *  Tags within HTML comments are not processed.
     **/
    void processChar(char newch) {
        switch (state) {
          case STATE_IDLE:
            // waiting for a tag start.
            if (newch == '<') {
                state= STATE_TAG_NAME;
                // Output is suppressed from '<' on, so a tag that is recognized never reaches the
                // output.
                emitting= false;
                tagType= TAG_NONE;
                tagNameBuffer.setLength(0);
                tagBodyBuffer.setLength(0);
                tagNameBuffer.append(newch);
            }
            break;

          case STATE_COMMENT_START:
            // In HTML comment. Waiting for first '-' of closing '-->'
            if (newch == '-') {
                state= STATE_COMMENT;
            }
            break;

          case STATE_COMMENT:
            // In HTML comment. Waiting for second '-' of closing '-->'
            state= (newch == '-') ? STATE_COMMENT_END : STATE_COMMENT_START;
            break;

          case STATE_COMMENT_END:
            // In HTML comment. Waiting for '>' of closing '-->'
            state= (newch == '>') ? STATE_IDLE : STATE_COMMENT_START;
            break;

          case STATE_TAG_NAME:
            // Buffering tag name
            if (Character.isWhitespace(newch) || (newch == '>')) {
                // A comment opener is recognized only when "<!--" is followed by whitespace or
                // '>'; its text is sent out again as-is, and tags inside the comment are ignored
                // until "-->".
                if (tagNameBuffer.toString().equals("<!--")) {
                    // we will not process tag. Re-send what we accumulated
                    // in tag name buffer.
                    state= STATE_COMMENT_START;
                    emitting= true;
                    dispatchBuffer(tagNameBuffer);
                } else if (matchTag(tagNameBuffer.toString())) {
                    // we have a tag, we have body chars ahead.
                    state= STATE_TAG_BODY;
                } else {
                    // tag we don't recognize
                    state= STATE_SKIP;
                    // An unrecognized tag is replayed in full, and emitting resumes so that the
                    // rest of the tag up to '>' is passed through too.
                    dispatchBuffer(tagNameBuffer);
                    emitting= true;
                }

                // A tag closed right after its name gets a handler with an empty body.
                if (newch == '>') {
                    createTagHandler("");
                    state= STATE_IDLE;
                    justClosed= true;
                }
            } else {
                tagNameBuffer.append(newch);
            }
            break;

          case STATE_TAG_BODY:
            // Buffering tag body
            if (newch == '>') {
                // End of tag reached
                createTagHandler(tagBodyBuffer.toString());
                state= STATE_IDLE;
                justClosed= true;
            } else {
                tagBodyBuffer.append(newch);
            }
            break;

          case STATE_SKIP:
            // skipping to end of tag
            if (newch == '>') {
                state= STATE_IDLE;
            }
            break;
        }

        // newch is dispatched after the state update, so a closing '>' that set justClosed is
        // still withheld and emitting resumes only from the next character.
        if (emitting) {
            dispatchChar(newch);
        }
        if (justClosed) {
            emitting= true;
            justClosed= false;
        }
    }

    /**
       Accepts a single character for filtering.
    **/
    void feedChar(char ch) {
        processChar(ch);
    }

    /**
       Emits a character received from a child filter to our parent(s).
    **/
    void emitToParent(char ch) {
        if (parent != null) {
            parent.emitToParent(ch);
        }
    }

    /**
     *  Ends the current block by resetting the parent's tag handler.
     **/
    void endBlock() {
        // Requires a parent. A root filter that reaches an end tag throws NullPointerException.
        parent.resetTagHandler();
    }
}
