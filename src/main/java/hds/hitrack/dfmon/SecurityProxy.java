package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The container for a security profile and its proxy configuration.
 */
final class SecurityProxy implements Field
{
	/**
	 * These indexes fix both the array slots and the order fields are read from and written to the
	 * file.
	 */
	static final int FIELD_SECURITY_NAME = 0;
	static final int FIELD_USER_NAME = 1;
	static final int FIELD_PASSWORD = 2;
	static final int FIELD_PROXY_HOST = 3;
	static final int FIELD_SSL = 4;
	static final int FIELD_PROXY_PORT = 5;
	static final int FIELD_AUTH_TEXT = 6;
	static final int FIELD_COUNT = 7;

	private DataField[] fields;

	/**
	 * Create a new instance with the specified name.
	 * 
	 * @param name
	 *           the name for the security profile
	 * @param proxyHst
	 *           the proxy host
	 */
	SecurityProxy( String name, String proxyHst )
	{
		initFields();
		fields[FIELD_SECURITY_NAME].setValue( name );
		fields[FIELD_PROXY_HOST].setValue( proxyHst );
	}

	/**
	 * Create a new instance with the specified name and port.
	 * 
	 * @param name
	 *           the name for the security profile
	 * @param proxyHst
	 *           the proxy host
	 * @param port
	 *           the proxy port
	 */
	SecurityProxy( String name, String proxyHst, int port )
	{
		initFields();
		fields[FIELD_SECURITY_NAME].setValue( name );
		fields[FIELD_PROXY_HOST].setValue( proxyHst );
		((IntField)fields[FIELD_PROXY_PORT]).setValue( port );
	}

	/**
	 * Create a new instance with the specified name and empty values.
	 * 
	 * @param name
	 *           the name for the security profile
	 */
	SecurityProxy( String name )
	{
		initFields();
		fields[FIELD_SECURITY_NAME].setValue( name );
		fields[FIELD_PROXY_HOST].setValue( "NOT_SET" );
	}

	/**
	 * Create a new instance from the file.
	 * 
	 * @param f
	 *           the current configuration file
	 */
	SecurityProxy( RandomAccessFile f ) throws IOException
	{
		initFields();
		// Fields are read in index order, which must match the write order in writeTo.
		for( int fi = 0; fi < SecurityProxy.FIELD_COUNT; ++fi )
		{
			if( fields[fi] != null )
			{
				fields[fi].read( f );
			}
		}
	}

	private void initFields()
	{
		final String[] tunnelOpts = new String[]
		{ "Automatic", "Always", "Never", "Tunnel" };
		fields = new DataField[FIELD_COUNT];
		fields[FIELD_SECURITY_NAME] = new InputField( "Security Name", 40 );
		fields[FIELD_USER_NAME] = new InputField( "User Name", 40 );
		fields[FIELD_PASSWORD] = new PasswordField( "Password", 40 );
		fields[FIELD_PROXY_HOST] = new InputField( "Proxy Host", 40 );
		// A port of -1 is the initial value when no port is given.
		fields[FIELD_PROXY_PORT] = new IntField( "Proxy Port", -1 );
		fields[FIELD_SSL] = new EnumField( "SSL Enabled", tunnelOpts );
		fields[FIELD_AUTH_TEXT] = new InputField( "Authorization Text", 40 );
	}

	/**
	 * Provide a description of this 'virtual device'.
	 */
	static String getDescription()
	{
		return "<p>Caching Proxy control.<br>This control should be "
				+ "handled only from the 'Configuration->Transport Agents' page.</p>";
	}

	/**
	 * Render an HTML page
	 */
	public String toHtml()
	{ // collect all HTML lines
		StringBuffer sb = new StringBuffer();
		sb.append( "<p>The <strong>Security Name</strong> is used to display this object in all" );
		sb.append( " selection lists." );
		sb.append( "<br>The remaining parameters control communication through the proxy.</p>" );
		sb.append( "<p><table border>" );
		sb.append( fields[FIELD_SECURITY_NAME].getHtmlPrefix() );
		sb.append( fields[FIELD_USER_NAME].getHtmlPrefix() );
		sb.append( fields[SecurityProxy.FIELD_PASSWORD].getHtmlPrefix() );
		sb.append( fields[SecurityProxy.FIELD_PROXY_HOST].getHtmlPrefix() );
		sb.append( fields[SecurityProxy.FIELD_PROXY_PORT].getHtmlPrefix() );
		sb.append( fields[SecurityProxy.FIELD_SSL].getHtmlPrefix() );
		sb.append( fields[SecurityProxy.FIELD_AUTH_TEXT].getHtmlPrefix() );
		sb.append( "</table></p>\n" );
		return sb.toString();
	}

	/**
	 * Get the value in string form.
	 * 
	 * @param sel
	 *           the field selection
	 */
	public String getLabel( int sel )
	{
		// Out-of-range selectors return a message instead of throwing.
		if( sel < 0 || sel >= SecurityProxy.FIELD_COUNT )
		{
			return "Invalid Field Select: " + sel;
		}
		else
		{
			return fields[sel].toString();
		}
	}

	/**
	 * Describe the fields used in this access pathway.
	 */
	public String[] getValues()
	{
		String[] them = new String[FIELD_COUNT];
		for( int ki = 0; ki < them.length; ++ki )
		{
			them[ki] = fields[ki].getName();
		}
		return them;
	}

	/**
	 * Access the long value of the selected field.
	 * 
	 * @param sel
	 *           the field selection
	 */
	public long getLongValue( int sel )
	{
		if( sel < 0 || sel >= SecurityProxy.FIELD_COUNT )
		{
			new StringBuffer().append( "Invalid Field Select: " ).append( sel ).toString();
			return -1;
		}
		else
		{
			return fields[sel].getMaxLength();
		}
	}

	/**
	 * Update all fields from the service request.
	 * 
	 * @return true if any modifications were made
	 */
	public boolean updateFrom( HTTPService svc )
	{
		boolean change = false;
		// update all fields
		for( int fi = 0; fi < SecurityProxy.FIELD_COUNT; ++fi )
		{
			if( fields[fi] != null && fields[fi].appliesTo( svc ) )
			{
				change = true;
			}
		}
		return change;
	}

	/**
	 * Write this entry's fields to storage.
	 */
	public void writeTo( RandomAccessFile objFile ) throws IOException
	{
		for( int fi = 0; fi < SecurityProxy.FIELD_COUNT; ++fi )
		{
			if( fields[fi] != null )
			{
				fields[fi].write( objFile );
			}
		}
	}

	/**
	 * Update the specified field with the supplied value.
	 * 
	 * @param sel
	 *           the field to update
	 * @param v
	 *           the value to update with
	 */
	public void setValue( int sel, String v )
	{
		// A failed assignment, including a bad selector, is logged and the field is left
		// unchanged.
		try
		{
			fields[sel].setValue( v );
		}
		catch( Exception bdsx )
		{
			LogWriter.addEntry( 600,
					"(SecurityProxy) Unable to set " + sel + " to " + v );
		}
	}

	public String toString()
	{
		return "SecurityProxy: " + fields[FIELD_SECURITY_NAME].toString();
	}

	public int getFieldType()
	{ return 8; }
	}
