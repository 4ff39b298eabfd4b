/*
 * Security control that holds only a name field and applies no protection. A record read from a
 * file does not load the name, writeTo stores nothing and setValue only logs, so the name is set
 * only on objects built from a string. Index 0 is the only valid field index in every accessor.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class SecurityNone implements Field
{
    static final int SECURITY_NONE_TYPE = 0;

    static final int SECURITY_FIELD_COUNT = 1;

    private DataField[] fields;

    SecurityNone(String name)
    {
        initFields();
        fields[0].setValue(name);
    }

    /**
     * The file argument is not read, so the name field keeps whatever value InputField starts
     * with.
     */
    SecurityNone(RandomAccessFile raf) throws IOException
    {
        initFields();
    }

    private void initFields()
    {
        fields = new DataField[1];

        fields[0] = new InputField("Name", 40);
    }

    static String nullHtml()
    {
        return("<p>Null Security Contro.</p>");
    }

    public String toHtml()
    {
        StringBuffer html = new StringBuffer();

        html.append("<p><table border>");
        html.append(fields[0].getHtmlPrefix());
        html.append("</table></p>\n");
        return(html.toString());
    }

    public String getLabel(int ix)
    {
        // An index other than 0 yields an error text instead of throwing.
        if(ix<0 || ix>=1)
            return("Invalid Field Select: "+ix);
        return(fields[ix].toString());
    }

    public int[] getFieldIndexes()
    {
        int[] indexes=new int[1];
        int field_index=0;
        for(int fix=0; fix<1; fix++)
            indexes[field_index++]=fix;
        return(indexes);
    }

    public String[] getFieldNames()
    {
        String[] names=new String[1];
        for(int ix=0; ix<names.length; ix++)
            names[ix]=fields[ix].getName();
        return(names);
    }

    public long getLongValue(int ix)
    {
        // An out-of-range index gives -1; otherwise the name field's value as returned by
        // getMaxLength.
        if(ix<0 || ix>=1)
            return(-1L);
        return(fields[ix].getMaxLength());
    }

    public DataField getField(int ix)
    {
        if(ix<0 || ix>=fields.length) return(null);
        return(fields[ix]);
    }

    /**
     * Returns true when the name field applies to the request, but no value is taken from it.
     */
    public boolean updateFrom(HTTPService http)
    {
        boolean modified=false;
        for(int ix=0; ix<1; ix++)
            if(fields[ix]!=null)
            {
                if(!fields[ix].appliesTo(http))
                    continue;
                modified=true;
            }
        return(modified);
    }

    public void writeTo(RandomAccessFile raf)
      throws IOException
    {
    }

    public void setValue(int ix, String value)
    {
        // Assignments are only logged; the field keeps its value.
        LogWriter.addEntry(600, "(SecurityNone) storeField Not Supported");
    }

    public String toString()
    {
        return("SecurityNone: "+fields[0].toString());
    }

  public int getFieldType()
  {
    return(3);
  }
}
