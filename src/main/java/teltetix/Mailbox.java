package teltetix;

import TalvoLio.StringTriple;

/**
 * Read-only wrapper around a shared StringTriple object. It exposes only flags, name and separator.
 */
public class Mailbox implements Cloneable {
	public StringTriple nativeMailbox;

	public Mailbox() {
		nativeMailbox = new StringTriple();
	};

	public Mailbox(StringTriple caller) {
		nativeMailbox = caller;
	};

	public String getFlags() {
		return nativeMailbox.third;
	};

	public String getName() {
		return nativeMailbox.first;
	};

	public String getSeparator() {
		return nativeMailbox.second;
	};

	public Object clone() {
		try {
			// Returns null if the native clone fails.
			return new Mailbox((StringTriple) nativeMailbox.clone());
		} catch (Exception e) {
			return null;
		}
	};
};
