/*
 * Gives read access to one native ParsedRecord as message summary data, mapping each getter to a
 * differently named field: date from type, flags from label, sender from source, id from name,
 * size from count and subject from value.
 */
package teltetix;

import TalvoLio.ParsedRecord;

public class MessageInfo implements Cloneable {
	public ParsedRecord nativeInfo;

	public MessageInfo() {
		nativeInfo = new ParsedRecord();
	};

	public MessageInfo(ParsedRecord caller) {
		nativeInfo = caller;
	};

	public String getDate() {
		return nativeInfo.type;
	};

	public String getFlags() {
		return nativeInfo.label;
	};

	public String getFrom() {
		return nativeInfo.source;
	};

	public String getMessageId() {
		return nativeInfo.name;
	};

	public int getSize() {
		return nativeInfo.count;
	};

	public String getSubject() {
		return nativeInfo.value;
	};

	public Object clone() {
		try {
			return new MessageInfo((ParsedRecord) nativeInfo.clone());
		} catch (Exception e) {
			return null;
		}
	};
};
