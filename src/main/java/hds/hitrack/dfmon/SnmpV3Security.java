package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Configuration parameters for access to
 * a group of SNMP devices through the SNMP v3 protocol.<br>    
 * <p>
 * User and password is required for accessing the device(s).
 * </p>
 */
final class SnmpV3Security implements Field
{
	static final int securityNameIndex = 0;
	static final int authUserIndex = 1;
	static final int authPasswordIndex = 2;		

	/**
	 * Count of fields, which is one past the last index.
	 */
	static final int fieldCountIndex = authPasswordIndex + 1;
	
	private static boolean debugLogging = false;
	
	private DataField[] fields;
	
	/**
	 *  Initialise fields and variables.
	 */
	private void initFields()
	{
		fields = new DataField[fieldCountIndex];

		fields[securityNameIndex] = new InputField( 
			"Security Name", 40 );

		fields[authUserIndex] = new InputField( 
			"Authorisation User", 40 );

		fields[authPasswordIndex] = new PasswordField( 
			"Authorisation Password", 40 );
	}

	/**
	 *  Create with initial values.
	 *  @param secName Security name.
	 *  @param userName Authorisation user.
	 */
	SnmpV3Security( String secName, String userName )
	{
		this.initFields();

		this.fields[securityNameIndex].setValue( secName );
		this.fields[authUserIndex].setValue( userName);
	}

	/**
	 *  Create with initial value used for both the
	 *  security name and the authorisation user.
	 *  @param name
	 */
	SnmpV3Security( String name )
	{
		this.initFields();

		this.fields[securityNameIndex].setValue( name );
		this.fields[authUserIndex].setValue( name );
	}

	/**
	 *  Read params from store.
	 *  @param fp Store is left seeked to next record.
	 */
	SnmpV3Security( RandomAccessFile fp )
		throws IOException
	{
		this.initFields();

		// Fields are read in index order, and the password comes last, so the store layout depends
		// on this order.
		for ( int i = 0; i < fieldCountIndex; i++ )
		{
			if ( fields[i] != null )
				fields[i].read( fp );
		}

		// The password is masked in the log.
		if ( debugLogging )
			LogWriter.addEntry( 172,
				"" + fields[0] + "=" + fields[1] + '/' + "****" );
	}

	/**
	 * Help text for this Object.
	 * @return String of HTML
	 */
	static String getHelpText()
	{
		return "<p>Authorization for SNMP v3 devices" +
			"<br>Specify an example of this group in the SNMP Access ID field when adding a Fibre-Channel device if the device uses SNMP v3.<br>If the device uses SNMP v1 or v2, then see the SNMP Community group.</p>";
	}

	public String toHtml()
	{
		StringBuffer out = new StringBuffer();

		out.append( "<p>The <strong>Security Name</strong> is used to display this object in all" );
		out.append( " selection lists." );
		out.append( "<br>The <strong>Authorisation</strong> parameters will be used during communication" );
		out.append( " with the device." );
		out.append( "<br>By default, Security Name will be equal to Authorisation User.</p>" );
		out.append( "<p><table border>" );

		out.append( fields[securityNameIndex].getHtmlPrefix() );
		out.append( fields[authUserIndex].getHtmlPrefix() );
		out.append( fields[authPasswordIndex].getHtmlPrefix() );

		out.append( "</table></p>\n" );

		return out.toString();
	}

	public String getLabel( int select )
	{
		return ( ( select >= 0 ) && ( select < fieldCountIndex ) ) ?
			fields[select].toString() :
			( "Invalid Field Select: " + select );
	}

	public String[] getFieldValues()
	{	
		// Returns the field names, not their values.
		String[] values = new String[fieldCountIndex];

		for ( int i = 0; i < values.length; i++ )
			values[i] = fields[i].getName();

		return values;
	}

	public long getLongValue( int select )
	{
		if ( ( select >= 0 ) && ( select < fieldCountIndex ) )
			return fields[select].getMaxLength();

		// The message is built and then thrown away; invalid selectors just return -1.
		new StringBuffer().append( "Invalid Field Select: " ).append( select ).toString();

		return -1;
	}

	/**
	 *  Update the fields from the submitted form.
	 *  @return true if any field reported a match.
	 */
	public boolean updateFrom( HTTPService form )
	{
		boolean success = false;
		for ( int i = 0; i < fieldCountIndex; i++ )
		{
			// Every field is offered the form, even after an earlier match.
			if ( fields[i] != null && fields[i].appliesTo( form ) )
				success = true;
		}
		return success;
	}
	
	/**
	 *  Set-value for one field.
	 */
	void setField( int selector, String value )
	{
		if ( ( selector < 0 ) || ( selector >= fieldCountIndex ) )
			return;

		if ( fields[selector] == null )
			return;

		fields[selector].setValue( value );
	}
	
	/**
	 *  Switch debug logging on or off.
	 */
	static void setDebug( boolean flag )
	{
		SnmpV3Security.debugLogging = flag;
	}

	/**
	 *  Write the fields to the store.
	 */
	public void writeTo( RandomAccessFile ds )
		throws IOException
	{
		for ( int i = 0; i < fieldCountIndex; i++ )
		{
			if ( fields[i] != null )
				fields[i].write( ds );
		}
	}

	public void setValue( int fieldNumber, String value )
	{
		// Setting a value by number only logs; use setField instead.
		LogWriter.addEntry( 600, "(SecuritySnmpV3) storeField Not Supported" );
	}

	public String toString()
	{
		return "SecuritySNMPv3: " + fields[securityNameIndex].toString();
	}

	public int getFieldType()
	{
		return 4;
	}
}
