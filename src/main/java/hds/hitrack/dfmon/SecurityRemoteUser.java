package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**	Control structure for a login to a remote server.
//	FIELD SEQUENCE!
//	 These fields are accessed externally by index value and
//	 must be in this order.
*/
final class SecurityRemoteUser implements Field
{
//	Objects of this class have a sequence of fields,
//	 which are identified (sequenced) by these indices.

static final int SECURITY_NAME_INDEX	= 0;
static final int USER_NAME_INDEX	= 1;
static final int PASSWORD_INDEX	= 2;
static final int TYPE_INDEX		= 3;

static final int FIELD_COUNT		= 4;

private static final String [] passwordTypes =
	     {"Email User Password",
	      "Email CRAM MD5" };

private DataField [] fields;

SecurityRemoteUser (String securityName, String userName)
{
	initFields();

	fields [SECURITY_NAME_INDEX].setValue (securityName);
	fields [USER_NAME_INDEX].setValue (userName);
	// A new entry always starts with an empty password, whichever constructor is used.
	fields [PASSWORD_INDEX].setValue ("");
	}

SecurityRemoteUser (String securityName)
{
	initFields();

	fields [SECURITY_NAME_INDEX].setValue (securityName);
	fields [USER_NAME_INDEX].setValue (securityName);
	fields [PASSWORD_INDEX].setValue ("");
	}

SecurityRemoteUser (RandomAccessFile dbFile)
		throws IOException
{
	initFields();

	//	Hard code as number of fields here
	//	... instead of interrogating sub-objects.

	for (int i=0; i<FIELD_COUNT; i++)
		{
		if (fields [i] != null)
			fields [i].read (dbFile);
		}
}

/**	The fields are as follows:
 <UL><LI>	Security Name
 <LI> User Name
 <LI> Password
 <LI> Type
</UL>
*/
private void initFields ()
{
	fields = new DataField [FIELD_COUNT];

	fields [SECURITY_NAME_INDEX] = new InputField ("Security Name", 40);
	fields [USER_NAME_INDEX]   = new InputField ("User Name", 40);
	fields [PASSWORD_INDEX]   = new  PasswordField ("Password", 40);

	fields [TYPE_INDEX]  =
		new EnumField ("Type", passwordTypes);
}

/**	Indicates whether any of the fields
// applies to the given form handler.
*/
public boolean updateFrom (HTTPService formHandler)
{
	boolean status = false;

	for (int i=0; i<FIELD_COUNT; i++)
		{
		if (fields [i] != null &&
				fields [i].appliesTo (formHandler))
			status = true;
		}

	return status;
}

static String getDescription()
{
	return "<p>Remote User control.<br>"
		+ "Specify an example of this group in the Mail Server UserID field"
		+ " when adding an SMTP Data Transport Agent, so the monitor can logon to"
		+ " the specified mail server with this User ID."
		+ "</p>";
}

/**	Output fields with HTML tags.
*/
public String toHtml()
{
	StringBuffer text = new StringBuffer();

	text.append ("<p>The <strong>Security Name</strong> is used to display this object in all");
	text.append (" selection lists.");
	text.append ("<br>The remaining parameters control logon to the remote Mail Server.</p>");

	text.append ("<p><table border>");

	text.append (fields [SECURITY_NAME_INDEX].getHtmlPrefix());
	text.append (fields [USER_NAME_INDEX].getHtmlPrefix());
	text.append (fields [PASSWORD_INDEX].getHtmlPrefix());
	text.append (fields [TYPE_INDEX].getHtmlPrefix());

	text.append ("</table></p>\n");

	return text.toString();
}

//	Interface Methods
//------------------------------------------------------------------------------
public String getLabel (int which)
{
	// The password is never returned as a label; its index gives an empty string.
	if (which == PASSWORD_INDEX)
		return "";
	else if (which >= 0 && which < FIELD_COUNT)
		return fields [which].toString();
	else
		return "*Invalid*";
}

public long    getLongValue (int fieldOffset)
{
	// Any index outside 0 to 3 returns 0 rather than throwing.
	if (fieldOffset >= 0 && fieldOffset < FIELD_COUNT)
		return fields [fieldOffset].getMaxLength();
	else
		return 0;
}

public void writeTo (RandomAccessFile dbFile)
		throws IOException
{
	for (int i=0; i<FIELD_COUNT; i++)
		{
		if (fields [i] != null)
			fields [i].write (dbFile);
		}
}

public void setValue (int index, String value)
{
	// This object does not accept values by index; the call is only logged.
	LogWriter.addEntry (600,
			"(SecurityRemoteUser) storeField Not Supported");
}

public int getFieldType(){ return 6; }
}
