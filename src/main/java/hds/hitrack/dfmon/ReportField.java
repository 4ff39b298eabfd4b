package hds.hitrack.dfmon;

/**
 * One field of a report, holding its name, its value and its processing flags
 */
class ReportField
{ // Class constants
    // Base for the codes of the log entries written here
    static final int DEFAULT_CODE = 11000;
    // Define the flags that can be in a report field
    // Set by the constructor
    static final int FLAG_BIT0 = 0x0001;
    /**
     * Unnamed bits are kept so the mask positions stay fixed; only BIT0 is set by the constructor.
     */
    static final int FLAG_BIT1 = 0x0002;
    static final int FLAG_BIT2 = 0x0004;
    // Enumerated Text Value
    static final int FLAG_ENUM = 0x0008;
    // Numeric Value
    static final int FLAG_VALUE = 0x0010;
    // Numeric value with a range
    static final int FLAG_RANGE = 0x0020;
    static final int FLAG_BIT6 = 0x0040;
    static final int FLAG_BIT7 = 0x0080;
    static final int FLAG_BIT8 = 0x0100;
    static final int FLAG_BIT9 = 0x0200;
    // Field holds its default state
    static final int FLAG_CHECKED = 0x0400;
    // Value has been modified by the user
    static final int FLAG_DIRTY = 0x0800;

    // Value was set by setDefault() or setFromText()
    static final int FLAG_PRESET = 0x1000;
    static final int FLAG_BIT13 = 0x2000;
    // flag for all
    static final int FLAG_ALL = 0xffff;


  // data
    // Name of the Field
    String name;
    // Current value of Field
    String value;
    // Processing flags for this field
    int flags;

  // constructor
    ReportField(String name,int flags)
    {
        // Uses addition, so a caller passing FLAG_BIT0 or FLAG_CHECKED already carries into the
        // next bit; callers should leave these two unset.
        this.name = name;
        // Set up flags
        this.flags = flags+FLAG_BIT0+FLAG_CHECKED;
        // Set up the default value for the field
        this.value=null;
    } // constructor

  // package private methods

  // Return a non-null version of the value
  String getValueOrEmpty()
  { // return something based on whether we have a valid value or no
    // An empty string replaces null so callers can concatenate or measure it directly.
    if (value==null)
    { // return an empty string
        return "";
    } else
    { // return value
        return value;
    } //else

  } // getValueOrEmpty

  // Return the flags
  int getFlags()
  {
      return flags;
  } // getFlags()

  // Return the default value as a string
  String getDefaultString()
  { // if we are defined as a value field
    // These accessors cast this to a subclass based on the flags. A FLAG_VALUE field must be an
    // ConfigItem and any other must be an UpperCaseStringField, or a ClassCastException is thrown.
    if ((flags&FLAG_VALUE)!= 0)
    { // Treat the default value as an integer
      return new Integer(((ConfigItem)this).defaultValue).toString();
    }

    // Otherwise return the original value
    return ((UpperCaseStringField)this).originalValue;

  } // getDefaultString()

  String getSecondaryString()
  { // If we are one of the value fields
    if ((flags&FLAG_VALUE)!= 0)
    {
        return Integer.toString(((ConfigItem)this).value3);
    }

    // We are a string field
    return ((UpperCaseStringField)this).value2;

  } // getSecondaryString()

  String getName()
  {
      return name;
  } // getName()

  // Return the text to display in the edit box for this field
  String getDisplayText()
  { // base this on whether this is value method
      if ((flags&FLAG_VALUE)!=0)
    {// call the ToString Method of this field
         return new Integer(((ConfigItem)this).getValue()).toString();
    }  else
    {  // Call the more sophisticated getDisplayValue() method
         return ((UpperCaseStringField)this).getDisplayValue();
    } //else

  } // getDisplayText()

  // Return the checked attribute for this field
  String getCheckedAttr()
  { // base if on whether bit is set
      if (( flags &FLAG_CHECKED)!=0)
        return "checked";
      else
        return "";

  } // getCheckedAttr()

  // Return the maximum value for the value in string form
  String getMaxString()
  { // base this on whether this is a value field
    // Either FLAG_RANGE or FLAG_VALUE allows the ConfigItem cast.
    if ((flags&(FLAG_RANGE|FLAG_VALUE))==0)
    { // return an empty
      return "";
    } else
    { // call the ToString Method of this field
      return new Integer(((ConfigItem)this).getMaxValue()).toString();
    } //else

  } // getMaxString()

  // Return the minimum value for the value in string form
  String getMinString()
  { // base this on whether this is a value field
    if ((flags&(FLAG_RANGE|FLAG_VALUE))==0)
    { // return an empty
        return "";
    } else
    { // call the ToString Method of this field
      return new Integer(((ConfigItem)this).getMinValue()).toString();

    } //else

  } // getMinString()

  // Restore this field to its default state
  void setDefault()
  {  // clear the value and set the default bits
    // Clear the value
      value="";
    // Set the default flag
      flags|=FLAG_CHECKED;
    // and the preset one
      flags|=FLAG_PRESET;

    // Log the action
      LogWriter.addEntry(DEFAULT_CODE+401,"Set Default: "+name);

  } // setDefault()

  // Set the value of this field from the supplied string
  void setValueFromText(String text)
  { // If this is a value field
    // Empty text skips parsing and is stored, which clears a numeric field.
    if (((flags&FLAG_VALUE)!=0)&&(text.length()>0))
    { // Wrap an error handler around the operation to catch format errors
        try
        { // If the string has a colon in it, this is an hh:mm value
            // "h:mm" is turned into minutes. Example: "1:30" gives 90, and 90 is stored as the
            // text. Negative or large minute parts are not checked, so "1:75" gives 135.
            int colonIndex=text.indexOf(':');
          // Value to replace text
            int replacement;
          // If we found a colon
            if (colonIndex >=0)
            { // parse the hours and minutes around the colon
                // get the string for the hours
                replacement =Integer.parseInt(text.substring(0,colonIndex) );
                // Convert the hours to minutes
                replacement*=60;
                replacement+=Integer.parseInt(text.substring(colonIndex+1));
                // Convert this back to a string
                text=String.valueOf(replacement);
            } else // simply parse the text
            {
                replacement = Integer.parseInt(text);
            }

        // If this is a range field
          if ((flags&FLAG_RANGE)!= 0)
          { // If this is not a valid value
              ConfigItem field=(ConfigItem)this;
            // Bounds are inclusive; an out-of-range value is logged and the field is left
            // unchanged, flags included.
            if ((replacement<field.getMinValue())  || (replacement>field.getMaxValue()))
            { // log the fact
                LogWriter.addEntry(DEFAULT_CODE+502,"Value outside limits: "+field.getMinValue()+" < "+replacement+" > "+field.getMaxValue());
                return;
            } //bad value

          } // is a range field

        } catch(NumberFormatException nfe)
        { // add a log entry
            // Any parse failure leaves value and flags untouched.
            LogWriter.addEntry(DEFAULT_CODE+603,"Number Format Error - "+text);
            return;
        } // catch NFE

    } // value field

    // It passed all validation so, store/update its value
      this.value=text;
    // Reset the default bit as appropriate
      flags&=0xffff-FLAG_CHECKED;
    // Set the dirty bit as appropriate
      flags|=FLAG_DIRTY;

    // Log a suitable entry
      LogWriter.addEntry(DEFAULT_CODE+104,"Set Name: "+this.name+"  to Value: "+text);
      // Non-numeric fields reach this point with no checks at all.
      return;

  } // setValueFromText(String)

  // Set the current value from text: a string field takes the text, a value field the number
  void setValue(String text)
  {
      setValueFromText(text);
      if ((flags&FLAG_VALUE)!=0)
      {
          try
          {
              String t=text.trim();
              int colonIndex=t.indexOf(':');
              int intValue;
              if (colonIndex>=0)
              { // hh:mm is stored as minutes, as in setValueFromText
                  intValue=Integer.parseInt(t.substring(0,colonIndex))*60+Integer.parseInt(t.substring(colonIndex+1));
              } else
              {
                  intValue=Integer.parseInt(t);
              }
              ((ConfigItem)this).setValue(intValue);
          } catch (Exception e)
          {
              LogWriter.addEntry(DEFAULT_CODE+604,"Cannot set "+name+" to "+text+" - "+e);
          }
      } else
      {
          ((UpperCaseStringField)this).setText(text);
      }
  } // setValue(String)

  // Set/clear a a sub-set of the attribute bits
  void setFlags(int setBits,int clearBits)
  {  // Set the bits as indicated
      // Clearing is done after setting, so a bit present in both masks ends up cleared. The 0xffff
      // mask also drops any bits above bit 15.
      flags|=setBits;
    // Clear the bits as indicated
      flags&=0xffff^clearBits;

    // Beyond that there is no logic

  } // setFlags(int,int)

    // Update the default value of this field from the supplied string
    void setFromText(String text)
    {  // If we are an enumerated string field
      // Enum fields pass the text to UpperCaseStringField.setValue; the other fields are parsed as
      // integers, allowing "h:mm" for minutes.
      if ((flags&FLAG_ENUM)!=0)
      { // Make it so
          ((UpperCaseStringField)this).setValue(text);
      } else
      { // This should be an integer quantity
          ConfigItem intField=((ConfigItem)this);
        // try to parse it and catch parse errors
          int intValue;
          try
          {
              int colonIndex=text.indexOf(':');
              // Same "h:mm" to minutes conversion as in setValueFromText. Example: "2:05" gives
              // 125.
              if (colonIndex>=0)
              { // parse the hours and minutes around the colon
                  int hours=Integer.parseInt(text.substring(0,colonIndex) );
                  int minutes=Integer.parseInt(text.substring(colonIndex+1));
                  // Return this as minutes
                  intValue=hours*60+minutes;
              } else
              {
                  intValue = Integer.parseInt(text);
              }
              // Set the value for this field
              intField.setValue(intValue);
          } catch (Exception e)
          { // Do not change anything
              // Any failure, including a ClassCastException, returns before the flags change, so
              // CHECKED and PRESET stay as they were.
              return;

          } //catch

      } //else integer value

      // clear the default flag
      flags&=0xffff-FLAG_CHECKED;
      // set the preset flag
      flags|=FLAG_PRESET;

    } //setFromText(String)

} // ReportField Class
