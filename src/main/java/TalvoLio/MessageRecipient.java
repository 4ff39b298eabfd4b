package TalvoLio;

/**
 * One recipient of a message: display name, address, RCPT options, and type (0 To, 1 Cc, 2 Bcc).
 */
public class MessageRecipient implements Cloneable {
  public String name = "";
  public String address = "";
  public String options = "";
  public int type = 0;

  public MessageRecipient() {
  }

  public MessageRecipient(String address) {
    // Name and options are empty, and type is 0 (To).
    this("", address, "", 0);
  }

  public MessageRecipient(String address, int type) {
    this("", address, "", type);
  }

  public MessageRecipient(String name, String address, String options, int type) {
    // null arguments become "", so fields set here are never null.
    this.name = StringUtil.normalize(name);
    this.address = StringUtil.normalize(address);
    this.options = StringUtil.normalize(options);
    this.type = type;
  }

  public Object clone() {
    // Strings are immutable, so the copy can share them.
    return new MessageRecipient(name, address, options, type);
  }
}
