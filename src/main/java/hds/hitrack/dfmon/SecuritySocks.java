package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Proxy settings used by FTP or HTTPs Data Transport Agents.
 */
final class SecuritySocks implements Field
{
  static final int SECURITY_NAME   = 0; // Text identifier for SecuritySocks instance.
  static final int USER_NAME       = 1;
  static final int PASSWORD        = 2;
  static final int PROXY_HOST      = 3; // name or ip address
  static final int PROXY_TYPE      = 4; // null || Tunnel || SOCKS4 || SOCKS5
  static final int PROXY_PORT      = 5; // TCP/UDP port
  static final int FIELD_COUNT     = 6;

  private DataField[]  fields;  // embedded

  /**
   * @param secName       Security name of this instance.
   * @param host          Proxy host address.
   */
  SecuritySocks( final String secName, final String host )
  {
    super();
    initFields();    
    fields[ SECURITY_NAME ].setValue( secName );
    fields[ PROXY_HOST ].setValue( host );
  }

  /**
   * @param secName       Security name of this instance.
   * @param host          Proxy host address.
   * @param port          Proxy port.
   */
  SecuritySocks(
    final String secName,
    final String host,
    final int    port )
  {
    super();
    initFields();    
    fields[ SECURITY_NAME ].setValue( secName );
    fields[ PROXY_HOST ].setValue( host );
    ((IntField)fields[ PROXY_PORT ]).setValue( port );
  }
 

  /**
   * @param secName       Security name of this instance.
   */
  SecuritySocks( final String secName )
  {
    super();
    initFields();    
    fields[ SECURITY_NAME ].setValue( secName );
    // Without a host argument the host holds the literal text "NOT_SET" rather than staying empty.
    fields[ PROXY_HOST ].setValue( "NOT_SET" );
  }  


  SecuritySocks( final RandomAccessFile raf )
    throws IOException
  {
    super();
    initFields();
    // Every slot is filled by initFields, so the null check only matters if a slot is later left
    // empty.
    for ( int i = 0; i < FIELD_COUNT; ++i ) {
      if ( fields[ i ] == null ) {
        continue;
      }
      // Fields are read in index order, so the file layout must match the order writeTo writes
      // them in; a slot left null is skipped without reading any bytes.
      fields[ i ].read( raf );
    }
  }

  
  
  private void initFields()
  {
    // The first entry is null, so an unset proxy type has a position of its own ahead of the three
    // named types.
    final String enums[] = {
       null,
      "Tunnel",
      "SOCKS4",
      "SOCKS5"
    };
    
    // Array slots must line up with the index constants above, since every accessor indexes fields
    // directly by those constants.
    fields = new DataField[ FIELD_COUNT ];
    fields[ SECURITY_NAME ] = new InputField( "Security Name", 40 );
    fields[ USER_NAME ]     = new InputField( "User Name"    , 40 ); 
    fields[ PASSWORD ]      = new PasswordField( "Password"     , 40 );
    fields[ PROXY_HOST ]    = new InputField( "Proxy Host"   , 40 );
    fields[ PROXY_TYPE ]    = new EnumField( "Proxy Type", enums );
    // The port starts at -1 until the three-argument constructor or a file read sets it.
    fields[ PROXY_PORT ]    = new IntField( "Proxy Port", -1 );
  }
  
  
  /**
   *
   * @return String Some HTML documentation for this class.
   */
  static String getHelpText()
  {
    final StringBuffer  sb = new StringBuffer();

    sb.append( "<p>Proxy control.<br>" );
    sb.append( "Specify an example of this group in the Security ID. field when " );
    sb.append( "adding an FTP or HTTPs Data Transport Agent, if a proxy is required.<br>" );
    sb.append( "If FTPs transfer is required, then see SSL." );
    sb.append( "</p>" );
    return( sb.toString() );
  }


  /**
   * @return  HTML documentation about this class instance.
   */
  public String toHtml()
  {
    final StringBuffer sb = new StringBuffer();
    final String hdr1 = "<p>The <strong>Security Name</strong> is used to display this object in all";
    final String hdr2 = "<br>The remaining parameters control communication through the proxy.</p>";

    sb.append( hdr1 ); sb.append( " selection lists." );
    sb.append( hdr2 );
    sb.append( "<p><table border>" );
    sb.append( fields[ SECURITY_NAME ].getHtmlPrefix() );
    sb.append( fields[ USER_NAME ].getHtmlPrefix() );
    sb.append( fields[ PASSWORD ].getHtmlPrefix() );
    sb.append( fields[ PROXY_HOST ].getHtmlPrefix() );
    sb.append( fields[ PROXY_TYPE ].getHtmlPrefix() );
    sb.append( fields[ PROXY_PORT ].getHtmlPrefix() );
    sb.append( "</table></p>\n" );
    return sb.toString();
  }


  /**
   * Returns a label suitable for formatting a table.
   *
   * @param   inx     Index to array
   * @return          Corresponding label.
   */
  public String getLabel( final int inx )
  {
    // An index outside 0..5 returns an error text instead of throwing, so table code can show it
    // inline.
    if ( inx < 0 || inx >= FIELD_COUNT ) {
      return( "Invalid Field Select: " + inx );
    }
    return fields[ inx ].toString();
  }


  public String[]  getFieldValues()
  {
    final String values[] = new String[ FIELD_COUNT ];
    for ( int inx = 0; inx < values.length; ++inx ) {
      // Each slot holds the field's name, not its current value.
      values[ inx ] = fields[ inx ].getName();
    }
    return values;
  }


  public long getLongValue( final int inx )
  {
    // An index out of range yields -1; the message built on the next line is never used or logged.
    if ( inx < 0 || inx >= FIELD_COUNT ) {
      final String error = "Invalid Field Select: " + inx;
      return -1;
    }
    return fields[ inx ].getMaxLength();
  }


  /**
   *  @param service  Service instance with change
   *  @return  <b>true</b> if any field applies to the service
   */
  public boolean updateFrom( final HTTPService service )
  {
    boolean   magic = false;

    for ( int inx = 0; inx < FIELD_COUNT; ++inx ) {
      if ( fields[ inx ] == null ) {
        continue;
      }
      // The loop keeps going after a match, so every field's appliesTo is called even once the
      // result is known to be true.
      if ( fields[ inx ].appliesTo( service ) ) {
        magic = true;
      }
    }
    return( magic );
  }


  /**
   * Writes all fields to a RandomAccessFile.
   * Ensure that the order of the reads matches the order of the writes
   * in the RandomAccessFile format.
   *
   * @param raf  Formatted file to receive the data.
   */
  public void writeTo( final RandomAccessFile raf )
    throws IOException
  {
    for ( int inx = 0; inx < FIELD_COUNT; ++inx ) {
      if ( fields[ inx ] == null ) {
        continue;
      }
      // This method writes rather than reads, going through the same index order the reading
      // constructor uses, so a record it writes can be read back by that constructor.
      fields[ inx ].write( raf );
    }
  }

  /**
   * Sets requested field to the specified value.
   *
   * @param   inx          Index to array.  Use SecuritySocks.USER_NAME, e.g.
   * @param   value
   *
   */
  public void setValue(
    final int     inx
  , final String  value )
  {
    // Any failure, including an index out of range, is logged at level 600 and swallowed, so the
    // caller is never told the value was not set.
    try {
      fields[ inx ].setValue( value );
    }
    catch ( Exception error ) {
      final String mesg = "(SecuritySocks) Unable to set " + inx + " to " + value;
      LogWriter.addEntry( 600, mesg );
    }
  }


  public String toString()
  {
    return "SecuritySocks: " + fields[ SECURITY_NAME ].toString();
  }


  /**
   * @return The type id of this security field.
   */
  public int getFieldType() { return 5; }

}
