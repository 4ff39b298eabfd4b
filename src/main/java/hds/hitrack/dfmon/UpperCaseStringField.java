package hds.hitrack.dfmon;

/**
 *   A string field which is displayed in uppercase
 * when flag 0x2000 is set.
 */
final class UpperCaseStringField extends ReportField
{
	String value2;
	String originalValue;

	/**
	 * As superclass - except that the initial text
	 * is also kept as the original value.
	 */
	UpperCaseStringField( String name, String text )
	{
		super( name, 8 );
		this.value2 = text;
		this.originalValue = text;
	}

	String getDisplayValue()
	{
		// Only the display changes with flag 0x2000; value2 itself keeps its case.
		return ( ( flags & 0x2000 ) == 0 ?
			value2 : value2.toUpperCase() );
	}
	
	void setText( String value )
	{
		this.value2 = value;
		// Clears bit 0 and sets bit 1 of the flags after text is set.
		flags &= 0xfffe;
		flags |= 2;
	}
}
