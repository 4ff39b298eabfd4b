/*
 * Defines the shared base for fixed-size record fields: subclasses supply the length, the type,
 * file read/write, byte packing and value setting, and the base class gives neutral defaults for
 * the optional hooks. Static helpers act on arrays of fields. They read or write every non-null
 * field to a RandomAccessFile in array order and log then rethrow any failure. They pack the
 * fields named by a print order into a byte record that starts with a header and ends with CR LF.
 * They render HTML layout tables whose running offsets follow the same byte layout. They also turn
 * each field's kind code into warning or critical lines on a ReportBuilder.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;

abstract class DataField
{
  /**
   * Added to 601 in readAll and 602 in writeAll, giving the log codes 90601 and 90602 for read and
   * write failures.
   */
  private static final int codeBase = 90000;

  /**
   * Compared with getTypeCode in addFieldLines: only kindTwo adds a warning and only kindThree
   * adds a critical line. The base getTypeCode returns kindFour, so a field that keeps the default
   * adds no line.
   */
  static final int kindOne   = 1;
  static final int kindTwo   = 2;
  static final int kindThree = 3;
  static final int kindFour  = 4;

  private static DecimalFormat indexFormat = new DecimalFormat("####0");

  /**
   * Used as the label in report lines and layout tables, returned by getName, and named in
   * read/write failure log entries.
   */
  protected String name;
  protected int position;



  DataField(String name)
  {

    this.name = name;

  }  /* DataField() */


  /**
   * Does the datafield apply to the given service?
   **/
  boolean appliesTo(HTTPService service)
  {

    // The base answer is false, so a field applies to a service only if its subclass overrides
    // this.
    return(false);

  }  /* appliesTo() */



  /**
   * Has the DataField encountered a flag condition?
   **/
  boolean isFlagged()
  {

    return(false);

  }  /* isFlagged() */


  /**
   * Add warning and critical errors for all fields in an array.
   **/
  static void addFieldLines(ReportBuilder rb, DataField[] field, String lineName)
  {
    int index;


    // Null entries are skipped. Each line reads lineName, a space, then the field name, so a line
    // name "Disk" and a field named "Temp" give "Disk Temp".
    for (index = 0; index < field.length; index++)
    {
      if (field[index] == null)
      {
        continue;
      }

      // This check is separate from the kind switch, so a flagged field marks the report truncated
      // even when it adds no line. Nothing here sets truncated back to false.
      if (field[index].isFlagged())
      {
        rb.truncated = true;
      }

      switch (field[index].getTypeCode())
      {
        case kindTwo:
          rb.addWarning(lineName + ' ' + field[index].name);
          break;
        case kindThree:
          rb.addCritical(lineName + ' ' + field[index].name);
          break;
        default:
          break;
      }
    }

  }  /* addFieldLines() */



  /**
   * Get a prefix string to be used in HTML reports.
   **/
  String getHtmlPrefix()
  {

    return("");

  }  /* getHtmlPrefix() */


  /**
   * Get the kind code that decides whether this field adds
   * a warning or a critical line.
   **/
  int getTypeCode()
  {

    return(kindFour);

  }  /* getTypeCode() */


  /**
   * Drives the switch in layoutXmlReport, which decides which extra cell a field gets.
   */
  abstract TypeField getType();


  /**
   * Does the data field appear twice in its parent list?
   **/
  boolean isDoubled()
  {

    // When true, layoutHtmlDataStore counts the field's length twice and layoutHtmlReport marks
    // its name cell with the statusError class.
    return (false);

  }  /* isDoubled() */


  /**
   * Builds a table of byte offsets for the stored form of the fields. Row one is the 2-byte type
   * prefix at offset 0, so the first field starts at offset 2. With fields of length 4 and a
   * doubled 8, the rows sit at 0x0000 (2), 0x0002 (4) and 0x0006 (16).
   */
  static String layoutHtmlDataStore(DataField[] field, char typeCode,
                                    String title)
  {
    boolean doubled;
    int index;
    int recordLength;
    int totalLength;
    StringBuffer html;
    final int firstStuff = 2;


    totalLength = 0;

    html = new StringBuffer();

    html.append("<h2> DataStore Layout: " + title + "</h2>\n");
    html.append("<p><table>\n");

    html.append("<tr> <th colspan=2>Offset</th> <th>Length</th> <th>Field</th> \n");

    // Each offset is shown twice, as four hex digits and in decimal.
    html.append("<tr> <td> 0x")
        .append(NetUtil.toHex(totalLength, 4))
        .append("</td><td align=\"right\">")
        .append(totalLength)
        .append("</td><td align=\"right\">")
        .append(firstStuff)
        .append("</td><td>")
        .append("DataStore Type [0x" + NetUtil.toHex(typeCode,2) + "] ")
        .append("</td></tr>");

    totalLength += firstStuff;

    for (index=0;index < field.length;index++)
    {
      if (field[index] == null) continue;

      // Passing false asks for the stored length, while the report helpers pass true for the
      // printed length.
      recordLength = field[index].getLength(false);
      doubled = field[index].isDoubled();
      if (doubled)
      {
        recordLength *= 2;
      }
        
      html.append("<tr> <td> 0x")
          .append(NetUtil.toHex(totalLength, 4))
          .append("</td><td align=\"right\">")
          .append(totalLength)
          .append("</td><td align=\"right\">")
          .append(recordLength)
          .append("</td><td>")
          .append(field[index].getName());

      if (doubled) html.append(" (*2)");

      html.append("</td></tr>");

      totalLength += recordLength;


    } /* for each field in array */

    html.append("</table></p>\n");

    return(html.toString());

  }  /* layoutHtmlDataStore() */


  /**
   * Append extra data to the buffer being used to generate an HTML
   * report.
   **/
  boolean appendExtra(StringBuffer html)
  {

    return(false);

  }  /* appendExtra() */


  /**
   * Generate an HTML table layout of the fields in a report.
   **/
  static String layoutHtmlReport(DataField[] field, short[] printOrder,
                                 String header, String title)
  {
    int index;
    short nextRecord;
    int recordLength;
    int totalLength;
    StringBuffer html;
    boolean doubled;
    boolean foundExtra;


    totalLength = 0;
    foundExtra = false;

    html = new StringBuffer();

    html.append("<h2> Report Layout: " + title + "</h2>\n");
    html.append("<p><table>\n");

    html.append("<tr> <th colspan=2>Offset</th> <th>Length</th> <th>Description</th> \n");

    html.append("<tr> <td> 0x")
        .append(NetUtil.toHex(totalLength, 4))
        .append("</td><td align=\"right\">")
        .append(totalLength)
        .append("</td><td align=\"right\">")
        .append(header.length())
        .append("</td><td>")
        .append("Report header \"")
        .append(header)
        .append('"')
        .append("</td></tr>");

    totalLength += header.length();

    for (index=0;index < printOrder.length;index++)
    {
      nextRecord = printOrder[index];
      // Each printOrder value is an index into field, and null entries are passed over here.
      // totalLength and fillRecord call every listed entry directly, so they need each listed
      // field to be non-null.
      if (field[nextRecord] == null)
      {
        continue;
      }

      recordLength = field[nextRecord].getLength(true);
      // Here doubling does not change the length; it only changes how the name cell is styled.
      doubled = field[nextRecord].isDoubled();

      html.append("<tr> <td> 0x")
          .append(NetUtil.toHex(totalLength, 4))
          .append("</td><td align=\"right\">")
          .append(totalLength)
          .append("</td><td align=\"right\">");

      html.append(recordLength);

      html.append("</td>");

      if (doubled)
      {
        html.append("<td class=statusError>");
      }
      else
      {
        html.append("<td>");
      }

      html.append(field[nextRecord].getName());

      html.append("</td></tr>");

      totalLength += recordLength;

    } /* for each field in array */

    recordLength = 2;
    html.append("<tr> <td> 0x")
        .append(NetUtil.toHex(totalLength, 4))
        .append("</td><td align=\"right\">")
        .append(totalLength)
        .append("</td><td align=\"right\">")
        .append(recordLength)
        .append("</td><td>")
        .append("CR LF")
        .append("</td></tr>");

    totalLength += recordLength;

    html.append("</table>\n");

    html.append("<br>Total Record Length: " + totalLength + " bytes");

    foundExtra = false;
    // A second pass in print order lets each non-null field append its own extra HTML below the
    // totals.
    for (index = 0; index < printOrder.length; index++)
    {
      nextRecord = printOrder[index];
      if (field[nextRecord] == null)
      {
        continue;
      }
      if (field[nextRecord].appendExtra(html))
      {
        foundExtra = true;
      }
    }

    return(html.toString());

  }  /* layoutHtmlReport() */


  /**
   * Lists one row per field, named by fieldIndex. A null fieldIndex means every entry of
   * nestedField in array order. Enum and Snum fields that cannot summarise inline are queued, and
   * their appendExtra output follows the table in the same order. String fields show their maximum
   * length, and other types get only a name cell.
   */
  static String layoutXmlReport(DataField[] nestedField, int[] fieldIndex,
                                String title, String parent)
  {
    DataField nextField;
    boolean foundExtra;
    int index;
    Vector list;


    list = new Vector();
    foundExtra = false;

    if (fieldIndex == null)
    {
      fieldIndex = new int [nestedField.length];
      for (index = 0; index < nestedField.length; index++)
      {
        fieldIndex[index] = index;
      }
    }

    StringBuffer html = new StringBuffer();

    html.append("<h2> XML Report Layout: " + title + "</h2>\n");
    html.append("<p>" + title + " is a subsection of " + parent);
    html.append("\n<br>There is one element each of the following types: </p> \n");
    html.append("<p><table>\n");

    for (index=0;index < fieldIndex.length;index++)
    {
      nextField = nestedField[fieldIndex[index]];
      html.append("<tr><th>" + nextField.getName() + "<th>");

      switch (nextField.getType())
      {
        case typeEnum:
          // The cast assumes that any field reporting typeEnum is an EnumField, and the same holds
          // for typeSnum and EnumField2 below.
          if (!((EnumField) nextField).appendSummaryHtml(html))
          {
            list.add(nextField);
            html.append("<td>See following table: "
                        + nextField.getName() + "</td>");
          }
          break;
        case typeString:
          html.append("<td>max. length=" + nextField.getMaxLength() + "</td>");
          break;
        case typeSnum:
          if (!((EnumField2) nextField).appendCells(html))
          {
            list.add(nextField);
            html.append("<td>See following table</td>");
          }
          break;
        default:
          break;
      }
      html.append("</tr>\n");

    } /* for each field in array */

    html.append("</table></p>\n");

    Iterator iterator = list.iterator();
    while (iterator.hasNext())
    {
      nextField = (DataField) iterator.next();
      nextField.appendExtra(html);
    }

    return(html.toString());

  }  /* layoutXmlReport() */


  abstract int getLength(boolean primary);


  abstract void read(RandomAccessFile in) throws IOException;


  /**
   * A null stream reads nothing. Fields are read in array order, skipping nulls. On failure the
   * field name and the file pointer, as eight hex digits, are logged under code 90601, and the
   * same exception is rethrown to the caller.
   */
  static void readAll(DataField[] fields, RandomAccessFile in) throws IOException
  {
    int index = 0;


    if (in == null)
    {
      return;
    }

    try
    {
      for (index = 0; index < fields.length; index++)
      {
        if (fields[index] != null)
        {
          fields[index].read(in);
        }
      }
    }
    catch (IOException ioe)
    {
      LogWriter.addEntry(codeBase + 601, "FAILED TO READ FIELD: " + fields[index].name +
                                    " AT 0x" + NetUtil.toHex(in.getFilePointer(), 8) + " - " + ioe);
      throw ioe;
    }

  }  /* readAll() */


  /**
   * Returns the number of bytes written, which fillRecord adds to its offset to place the next
   * field.
   */
  abstract int putBytes(byte[] buffer, int offset);


  /**
   * Calculate total length of a list of records.
   **/
  static int totalLength(DataField[] field, short[] printOrder)
  {
    int length;
    int index;


    length = 0;

    for (index = 0; index < printOrder.length; index++)
    {
      length += field[printOrder[index]].getLength(true);
    }

    return (length);

  }  /* totalLength() */


  /**
   * Build a contiguous record from a list of records.
   **/
  static byte[] buildRecord(String header, DataField[] field, short[] printOrder)
  {
    byte[] buffer;
    int offset;


    buffer = new byte[totalLength(field, printOrder) + header.length() + 2];

    NetUtil.copyStringPadded(header, buffer, 0, header.length());

    offset = header.length();

    fillRecord(buffer, offset, field, printOrder);

    return (buffer);

  }  /* buildRecord() */


  /**
   * Build a contiguous record from a list of records beginning at the offset
   *  specified then append the CR-LF to the record.
   **/
  static int fillRecord(byte[] buffer, int offset, DataField[] field, short[] printOrder)
  {
    int index;


    for (index = 0; index < printOrder.length; index++)
    {
      offset += field[printOrder[index]].putBytes(buffer, offset);
    }

    buffer[offset++] = '\r';
    buffer[offset++] = '\n';

    return (offset);

  }  /* fillRecord() */


  abstract void setValue(String value);


  /**
   * The default of 0 is what layoutXmlReport prints for a string field that does not override
   * this.
   */
  long getMaxLength()
  {

    return(0);

  }  /* getMaxLength() */



  String getName()
  {

    return(name);

  }  /* getName() */

 
  abstract void write(RandomAccessFile out) throws IOException;


  boolean isValid()
  {

    return(true);

  }  /* isValid() */


  /**
   * Mirrors readAll, with writes in array order, nulls skipped, failures logged under 90602, and
   * the exception rethrown.
   */
  static void writeAll(DataField[] fields, RandomAccessFile out) throws IOException
  {
    int index = 0;


    if (out == null)
    {
      return;
    }

    try
    {
      for (index = 0; index < fields.length; index++)
      {
        if (fields[index] != null)
        {
          fields[index].write(out);
        }
      }
    }
    catch (IOException ioe)
    {
      LogWriter.addEntry(codeBase + 602, "FAILED TO WRITE FIELD: " + fields[index].name +
                                    " AT 0x" + NetUtil.toHex(out.getFilePointer(), 8) + " - " + ioe);
      throw ioe;
    }

  }  /* writeAll() */


  // Enumeration of all field types defined:
  enum TypeField
  {
    /**
     * Of these values, only typeEnum, typeString and typeSnum produce a detail cell in
     * layoutXmlReport.
     */
    typeBitField,
    typeByte,
    typeDate,
    typeEnum,
    typeInt,
    typeLong,
    typePassword,
    typeShort,
    typeSnum,
    typeString,
    typeWWN,
    typeEnumIndex;

  } /* enum TypeField */

} /* class DataField */
