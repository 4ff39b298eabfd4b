package TalvoLio;

/**
 * The Message-Id of a message. value "*" means an id generated when asked (unique part, "@" and
 * the sender's domain), returned with a leading "*"; any other value is used as it is.
 */
public class MessageIdGenerator {
  public String value = "*";
  private static long counter = 0;

  public String generate(String sender) {
    // null, empty and "*" all mean "generate".
    if(value != null && !value.equals("*") && value.length() > 0) return value;
    String domain = sender == null ? "" : sender;
    int at = domain.lastIndexOf('@');
    domain = at == -1 ? "localhost" : domain.substring(at + 1).replace(">", "").trim();
    // counter is static and shared by every instance, so the class is the lock; two ids made in
    // the same millisecond still differ.
    synchronized(MessageIdGenerator.class) {
      // Once set, value no longer equals "*", so later calls return this same id.
      value = "*" + Long.toString(System.currentTimeMillis(), 36) + "." + (++counter) + "@" + domain;
    }
    return value;
  }
}
