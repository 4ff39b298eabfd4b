/*
 * Parses one line of the form name, name=value or name[index]=value into a name, an unquoted
 * value, an optional index and a flag that marks a bare name. It then converts the value to a
 * boolean, int or long on request, reporting bad values as Field code 202.
 */
package LorvaNia;

public class ConfigEntry
{

  private String name;
  public String value;
  public boolean flag;
  public int index;

  public ConfigEntry(String s)
  {
    index = -1;
    // Null or empty input leaves name and value null, flag false and index -1.
    if(s == null || s.length() == 0)
      return;
    int i = s.indexOf("=");
    flag = i == -1;
    if(flag)
      name = s.trim();
    else
    {
      name = s.substring(0, i).trim();
      value = i < s.length() - 1 ? s.substring(i + 1).trim() : "";
      // Keeps the text between the first and last double quote, or everything after a lone opening
      // quote. For example, a quoted a b yields a b, and a single quote before abc yields abc.
      int j = value.indexOf("\"") + 1;
      int k = value.lastIndexOf("\"");
      if(j > 0 && k < j)
        k = value.length();
      if(j < 0)
        j = 0;
      if(k < 0)
        k = value.length();
      value = value.substring(j, k);
    }
    // A bracketed number is removed from the name and stored in index: port[3] gives name port and
    // index 3, and item[2]x gives itemx.
    int openBracket = name.indexOf("[");
    if(openBracket != -1)
    {
      int closeBracket = name.indexOf("]", openBracket);
      if(closeBracket < 0)
        closeBracket = name.length();
      if(closeBracket != openBracket)
        index = Integer.parseInt(name.substring(openBracket + 1, closeBracket));
      name = String.valueOf(String.valueOf(name.substring(0, openBracket))).concat(String.valueOf(String.valueOf(closeBracket == name.length() ? "" : name.substring(closeBracket + 1))));
    }
  }

  public boolean nameMatches(String s)
  {
    return name.equalsIgnoreCase(s);
  }

  public boolean asBoolean()
    throws Field
  {
    if(value.equals("1") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"))
      return true;
    if(value.equals("0") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false"))
      return false;
    throw new Field(202, String.valueOf(String.valueOf((new StringBuffer("Error parsing boolean value [")).append(value).append("]"))));
  }

  public int asInt()
    throws Field
  {
    String s = value.trim();
    try
    {
      // Parses as a long and then casts, so hex values beyond the int range wrap; for example,
      // 0xFFFFFFFF gives -1.
      return !s.startsWith("0x") && !s.startsWith("0X") ? (int)Long.parseLong(s) : (int)Long.parseLong(s.substring(2), 16);
    }
    catch(Exception exception)
    {
      throw new Field(202, String.valueOf(String.valueOf((new StringBuffer("Error parsing integer value [")).append(s).append("]"))));
    }
  }

  public long asLong()
    throws Field
  {
    try
    {
      return Long.parseLong(value.trim());
    }
    catch(Exception exception)
    {
      throw new Field(202, String.valueOf(String.valueOf((new StringBuffer("Error parsing long value [")).append(value).append("]"))));
    }
  }
}
