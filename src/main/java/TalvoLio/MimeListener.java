package TalvoLio;

/**
 * Events of MimeMessage: a header parsed, and decode or encode progress.
 */
public interface MimeListener {
  void fireHeader(int partIndex, String field, byte[] value);

  void fireProgress(int percentDone);
}
