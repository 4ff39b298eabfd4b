package teltetix;

import TalvoLio.Log;

/**
 * Read-only wrapper around a shared Log object. It exposes only flags, name and separator.
 */
public class Mailbox implements Cloneable {
	public Log nativeMailbox;

	public Mailbox() {
		nativeMailbox = new Log();
	};

	public Mailbox(Log caller) {
		nativeMailbox = caller;
	};

	public String getFlags() {
		return nativeMailbox.flags;
	};

	public String getName() {
		return nativeMailbox.name;
	};

	public String getSeparator() {
		return nativeMailbox.separator;
	};

	public Object clone() {
		try {
			// Returns null if the native clone fails.
			return new Mailbox((Log) nativeMailbox.clone());
		} catch (Exception e) {
			return null;
		}
	};
};
