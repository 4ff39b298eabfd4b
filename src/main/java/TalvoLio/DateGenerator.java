package TalvoLio;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Date header of a message. value "*" means a date generated when asked, returned with a
 * leading "*"; any other value is used as it is.
 */
public class DateGenerator {
  public String value = "*";

  public String getDate() {
    // A null value also produces a generated date.
    if(value != null && !value.equals("*")) return value;
    // Locale.US keeps the day and month names in English whatever the default locale is.
    return "*" + new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
  }
}
