package hds.hitrack.dfmon;

// The Enum Field class
// A type of data field which can have one of a fixed set of string values,
// though the location limit may decree that only the first 256 or 64K of them
// can be used.
// ======================================================================================

class EnumField extends DataField {

  // members
  private static final int ERROR_BASE = 90000;
  /**
   * Sentinel for a previous value that has never been read; it lies outside any label index, so
   * getDisplayValue reports it as "Unknown Value--119".
   */
  private static final short UNSET_VALUE = -119;
  protected String[] labels;
  protected short value;
  protected short previousValue;
  protected int[] statuses;
  /**
   * True only when a statuses array was given; it decides whether a second value is read, written
   * and counted in getLength.
   */
  boolean hasPrevious;
  /**
   * Selects one byte per stored value when true, a big-endian short when false.
   */
  boolean isByte;

  // constructors
  EnumField(String name, String[] labels)
   { // Call Base class constructor
    super(name);

    // Save the label array
    this.labels=labels;
    hasPrevious=false;
    isByte=true;
    previousValue=UNSET_VALUE;
    } // Enum constructor (no status)

    /**
     * Same as the first constructor, but the caller chooses byte or short storage.
     */
    EnumField(String name,String[] labels,boolean isByte)
    { // Call Base class constructor
    super(name);

    // Save the label array
    this.labels=labels;
    hasPrevious=false;
    this.isByte=isByte;
    previousValue=UNSET_VALUE;
    } // Enum constructor (no status)

  /**
   * Giving statuses turns on the previous value, so the field takes two slots on disk.
   */
  EnumField(String name, String[] labels, int[] statuses)
    { // Call Base class constructor
      super(name);

      // Save the label array
      this.labels=labels;
      this.statuses=statuses;
      hasPrevious=true;
      isByte=true;
      previousValue=UNSET_VALUE;

      } // Enum constructor (with status)

  EnumField(String name, String[] labels, int[] statuses, boolean isByte)
  { // Call Base class constructor
    super(name);

    // Save the label array
    this.labels=labels;
    this.statuses=statuses;
    hasPrevious=true;
    this.isByte=isByte;
    previousValue=UNSET_VALUE;

    } //  Enum constructor (with status)

  /**
   * Pads statuses with G_WARNING up to the label count so that statuses[value] cannot run past the
   * array for any valid label index. It also zeroes value and previousValue as a side effect.
   */
  private void ensureStatuses()
    {
    // Clear the return data
       value=0; previousValue=0;

    // if we have statuses, and we do not have enough status for our label set
    if (hasPrevious && (statuses.length< labels.length))
      { // Create an array with the correct number of entries
        // Example: with 3 statuses and 5 labels, entries 3 and 4 become G_WARNING.
        int[] statuses2=new int[labels.length];
        // and log this
        LogWriter.addEntry(90501,
                           "(FieldEnum) Extending ("+name+") Report values from "+
                            statuses.length+" to "+statuses2.length);
        for(int i=0;i<statuses2.length;i++)
        {if (i<statuses.length)
            statuses2[i]=(statuses[i]);
          else
            statuses2[i]=HTTPService.G_WARNING;}

        statuses=statuses2;
        } // we have status and more label than we have status

    } // ensureStatuses()

  // Interface methods

  // return true if this field is set by this service
  boolean appliesTo(HTTPService service)
    {
      // Clear the returned flag
      boolean retVal=false;

      // get the string which is our value
      String s=service.pget(name);
      // A non-numeric or null parameter leaves value unchanged and returns false.
      try
        {
          // Get a short value from it, set the value and succesful completion is back
          short b=(short)Integer.parseInt(s);
          // The parsed int is cast to short, so label indexes up to 32767 are kept.
          value=b;
          retVal=true;
          } // try
       catch(NumberFormatException e)
       { // log an error
          LogWriter.addEntry(90502,"(FieldEnum) Failed to set Field: "+name+" to new value "+s);
          } // catch

      // return the value read
      return retVal;
      } // appliesTo(HTTPService)

  // return true if the field is flagged as representing an error
  boolean isFlagged()
    {//In this implementation, false is returned if we have no previous value
    // Without a previous value there is no statuses array to index, so nothing is ever flagged.
    if (!hasPrevious)
      return false;

    // if current enum is different from the previous
    boolean retVal=false;
    // Only a change of value raises a flag; a value that stays in an error state is flagged once.
    if (value!=previousValue)
       { // we are in error if the current value has an error flag
         // Out-of-range values are never flagged, because they cannot index statuses.
         if ((value>=0) && (value<statuses.length))
           retVal=statuses[value]==HTTPService.G_ERROR;
         else
           retVal=false;
           }

    // Recording the value here means a second call with no new read returns false, so each change
    // is reported once.
    previousValue=value;
    return retVal;

    } //isFlagged()

  // return a html snippet to put into a form to allow the user to manually set the field
  String getHtmlPrefix()
    { // Build a string buffer to hold the text generated.
      // The option list is closed after the loop; options carry no closing tags.
      StringBuffer sb=new StringBuffer();
      // Append the HTML specifier for one row of table data
      sb.append("<tr>");
      // Append the heading
      sb.append("<th>");
      sb.append(name);
      sb.append(": ");
      sb.append("</th>");
      // Append the result cell
      sb.append("<td>");
      // append the HTML Specifier for a picklist and the name attribute
      sb.append("<select name=\"");
      sb.append(name);
      sb.append("\">");

      // Loop through all possible values
      for (int i=0;i<labels.length;i++)
        {
          // Make sure this label makes sense
          if (labels[i]!=null && labels[i].length()>=1)
            {
              // And start a selection value
              sb.append("<option value=\"");
              // The option value is the index, which setValue(String) parses back into value.
              sb.append(i);
              // If we are a currrent value mark us
              if (i==value)
                {
                  sb.append("\" selected>");
                  }
              else
                {
                  sb.append("\">");
                  } //else

              // Append the current label
              sb.append(labels[i]);
              } //valid label
            } // for (i<labels.length)

    sb.append("</SELECT>");
    sb.append("</td>");
    sb.append("</tr>");
    sb.append('\n');
    // Return the string generated
    return sb.toString();
    } // getHtmlPrefix()

  // Get an integer value
  int getTypeCode()
    { // For enums the type is really set by the status
    // If we do not have any status, we are unknown
    if (statuses==null)
      return HTTPService.G_UNKNOWN;
    // If our current value is valid, and has status, use the status
    if ((value>=0) && (value<labels.length) && (value<statuses.length))
        return statuses[value];
      else
        return HTTPService.G_UNKNOWN;

      } //getTypeCode()

  // Get the type of field
  TypeField getType()
    { // Simply return our type code
      return TypeField.typeEnum;
      }

  // Return true if our field is doubled
  boolean isDoubled()
    { // The answer depends on whether or not we have a previous value
      return hasPrevious;
      }

  // Append any additional HTML text to a stringbuffer which forms the full report text
  boolean appendExtra(StringBuffer text)
   { // First make sure we actually append something
     text.append("<h3> Field '"+this.getName()+"'</h3>\n");
    // Set up a table
     String theSection="<p><table> <tr> <th>Value</th> <th>Description</th> </tr>\n";
     text.append(theSection);

     // Now append all the details of the enum
     for (int i=0; i<labels.length;i++)
       { // only include this field if it was meaningful
         // Index 0 is skipped when its label is a single character, treating it as a placeholder
         // entry; other indexes need only a non-null label.
         if ((labels[i]!=null) && ((i!=0) ||(labels[i].length()>=2)))
           { // Append a new row
             text.append("<tr><td>");
             text.append(i);
             text.append("</td>");
             // Append a td as a status style if we know the status
             switch ((statuses==null || i>=statuses.length)?HTTPService.G_UNKNOWN:statuses[i])
               {case HTTPService.G_GOOD:
                  text.append("<td class=statusGood>");
                  break;

                case HTTPService.G_WARNING:
                  text.append("<td class=statusWarn>");
                  break;

                case HTTPService.G_ERROR:
                  text.append("<td class=statusError>");
                  break;

                default:
                  text.append("<td>");
                  break;
                } // switch(statuses[i])

           // Append the text element
           text.append(labels[i]);
           text.append("</td></tr>");
           } // means something
         } // foreach possible value

     // Add the closing table tag and we are done
     text.append("</table></p>\n");
     // return the result
      return true;

    }// appendExtra()

  // Enums add a cell to a summary table listing the current value for this field
  // and return true  if they have few enough states for this action to be viable
  boolean appendSummaryHtml(StringBuffer text)
    {  // If we have too many values for tabular information, we simply bomb out at this point
      // More than five labels makes the cells too wide, so no cell is written and false tells the
      // caller to skip it.
      if (labels.length>5)
        return false;

      // Useful enums are shown as a simple list of legal values
      for(int i=0;i<labels.length;i++)
        { // If this enum has a real string at this point
          // Same filter as appendExtra, so both views list the same entries.
          if ((labels[i]!=null) && ((i!=0) || (labels[i].length()>=2)))
            {// append a table cell for the data
              switch ((statuses==null || i>=statuses.length)?HTTPService.G_UNKNOWN:statuses[i])
                {case HTTPService.G_GOOD:
                  text.append("<td class=statusGood>");
                  break;

                case HTTPService.G_WARNING:
                  text.append("<td class=statusWarn>");
                  break;

                case HTTPService.G_ERROR:
                  text.append("<td class=statusError>");
                  break;

                default:
                  text.append("<td>");
                   break;
                } // switch(statuses[i])

            // Add the state string
            text.append(labels[i]);
            text.append("</td>");
            } // if enum is valid at this point
          }  // foeach string in the enum array

     return true;
     } // appendSummaryHtml(StringBuffer)

  // Returns the length of the field in bytes
  int getLength(boolean isPrevious)
    {// we assume a single byte value.
    int retVal=1;

    // if we have a previous value that is not excluded, double it; likewise for a two byte value
    if (hasPrevious&&!isPrevious)
      retVal*=2;
    if (! isByte)
      retVal*=2;

    // return the result
    return retVal;

    } // getLength(boolean isPrevious)

  String getDisplayValue()
    { // if we have no labels, we are broken.
      if (labels==null)
        return "Not Set";
      // Without a previous value there is nothing to show
      if (!hasPrevious)
        return "No Previous Value Defined!";

      // we have a previous value, if this value is legal, we show it
      if ((previousValue>=0) && (previousValue <labels.length))
             if (labels[previousValue]==null)
               return "Unknown Value-"+previousValue;
             else
               return labels[previousValue];

       else // this value is not valid
         return "Unknown Value-"+previousValue;

         } // getDisplayValue()

  void read(java.io.RandomAccessFile file)
  throws java.io.IOException
    {
      // The read order must match write: the current value first, then the previous value.
      value=isByte?file.readByte():file.readShort();
      // the previous value depends on whether this field is represented by one or two bytes
      if (hasPrevious)
        previousValue=isByte?file.readByte():file.readShort();
      } // read(RandomAccessFile)

  int putBytes(byte[] bytes,int offset)
    {// Add our value to the message and skip its length
      if (this.isByte)
        {
          // Only the low byte is sent; values outside -128..127 are truncated.
          bytes[offset]=(byte)value;
          return 1;
          }
        else
          { // copy the two bytes of the short into the message
            byte []b2=NetUtil.shortToBytes(value);
            NetUtil.copyPadded(b2,bytes,offset,2);
            return 2;
            }

    } // putBytes(byte[])

  void setValue(String value)
    {// Try to parse string as a nuber
      try
        {this.value=(short)Integer.parseInt(value);}
       catch (NumberFormatException nfe)
         { // We have an unparseable string, look it up among the labels
         // A non-numeric string is matched against the labels from the highest index down,
         // ignoring case. If nothing matches the loop ends at -1, which isValid rejects. A null
         // label at any index visited causes a false comparison and the search moves on.
         this.value=(short)(labels.length-1);
         while (this.value>=0)
           {if (value.equalsIgnoreCase(labels[this.value]))
              break;
            else
              this.value--; //look next lower name
            } //while value not found
         } // catch bad parsw

    } // setValue(String)

  void setValue(int value)
    {
      this.value=(short)value;
      } // setValue(int)

  void setLabels(String[] labels)
    {
      this.labels=labels;
      } // setLabels(String[])

  /**
   * For enums the "max length" is just the current index value.
   */
  long getMaxLength()
    {
      return value;
      } // getMaxLength()

  public String toString()
    {// if we have no value set
      if (labels==null)
        return "Not Set";
      // If we do not have a legal value set
      if (!isValid())
         return "Unknown Value-"+value;

    // it is valid so look it up and return it
    return labels[ value];

    } // toString()

  /**
   * Also rejects indexes whose label is null, so toString never returns null for a valid value.
   */
  boolean isValid()
    {
      if ((value<0) || (value>=labels.length))
        return false;
      else
        return labels[value]!=null;

      } // isValid()

  void write(java.io.RandomAccessFile client)
  throws java.io.IOException
    { // Check for a single byte field
      // Writes in the same order read() expects; writeByte keeps only the low 8 bits.
      if (isByte)
        client.writeByte(this.value);
       else
         client.writeShort(this.value);

      if (hasPrevious)
        {
          if (isByte)
            client.writeByte(this.previousValue);
         else
            client.writeShort(this.previousValue);
      } // We have a previous value

    } // write(RandomAccessFile)

} // class EnumField
