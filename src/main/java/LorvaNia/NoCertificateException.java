/*
 * Certificate-selection exception whose getMessage gives fixed text for NO_CERTIFICATE_SELECTED
 * when no text was supplied; the no-argument constructor uses code 0 and null text.
 */
package LorvaNia;

public class NoCertificateException extends Field
{

	public static final int ERROR_CODE_10143 = 10143;
	public static final int NO_CERTIFICATE_SELECTED = 10144;

	public NoCertificateException()
	{
		this(0, null);
	}

	public NoCertificateException(int i)
	{
		this(i, null);
	}

	public NoCertificateException(int i, String s)
	{
		super(i, s);
	}

	public String getMessage()
	{
		if(message == null)
			switch(code)
			{
			case NO_CERTIFICATE_SELECTED:
				message = "No certificate selected.  Please select a certificate first.";
				break;

			default:
				super.getMessage();
				break;
			}
		return message;
	}
}
