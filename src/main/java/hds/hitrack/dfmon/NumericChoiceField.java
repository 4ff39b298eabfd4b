package hds.hitrack.dfmon;

/**
 * An enumeration field whose entries map
 * to numeric values.<br>
 */
final class NumericChoiceField 
	extends EnumField
{
	/**
	 * Not read by any code in this class.
	 */
	private static final int timeoutMillis = 90000;

	/**
	 * Must be at least as long as labels, because appendExtra indexes both with the same i.
	 */
	private int[] numericValues;

	/**
	 *  Create an enumeration from a list of text values.
	 *  @param name As superclass.
	 *  @param values As superclass.
	 *  @param nvalues Values, one to one with the labels
	 */
	NumericChoiceField( String name, String[] values, int[] nvalues )
	{
		super( name, values );
		this.numericValues = nvalues;
	}

	/**
	 *  Create an enumeration from a list of text values.
	 *  @param name As superclass.
	 *  @param values As superclass.
	 *  @param prop As superclass.
	 *  @param nvalues Values, one to one with the labels
	 */
	NumericChoiceField( String name, String[] values, int[] prop, int[] nvalues )
	{
		super( name, values, prop );
		this.numericValues = nvalues;
	}

	/**
	 *  As superclass.
	 */
	DataField.TypeField getType()
	{
		return DataField.TypeField.typeEnumIndex;
	}
	
	/**
	 *  Add the list of enumeration values and their decodes to
	 *  the About panel info.
	 */
	boolean appendExtra( StringBuffer out )
	{
		out.append( "<h3> Field '" + getName() + "'</h3>\n" );
		out.append( "<p><table>" +
			" <tr> <th>Value</th> <th>Description</th> </tr>\n" );

		for ( int i = 0; i < labels.length; i++ )
		{
			// A one-character label at position 0 is skipped as a placeholder.
			if ( labels[i] != null &&
				! ( i == 0 && labels[i].length() < 2 ) )
			{
				out.append( "<tr><td>" );
				out.append( numericValues[i] );
				out.append( "</td>" );

				// With no status table, every row takes the default, unstyled cell.
				switch ( statuses == null ? 4 : statuses[i] )
				{
					case 1:
						out.append("<td class=statusGood>");
						break;

					case 2:
						out.append("<td class=statusWarn>");
						break;

					case 3:
						out.append("<td class=statusError>");
						break;

					default:
						out.append("<td>");
						break;
				}

				out.append( labels[i] );
				out.append( "</td></tr>" );
			}
		}

		out.append( "</table></p>\n" );
		return true;
	}

	/**
	 *  As superclass except that we provide extra processing
	 *  for when the value provided is numeric.
	 *  @param value Text of selection.
	 */
	void setValue( String value )
	{
		try
		{
			// Numeric input is matched against numericValues, not against label positions. For
			// example, "3" selects the label whose numeric value is 3.
			this.value = (short) Integer.parseInt( value );
			for ( int i = 0; i < this.numericValues.length; i++ )
				if ( this.numericValues[i] == this.value )
				{
					super.setValue( i );
					return;
				}
		}
		catch ( NumberFormatException e )
		{ /* */ }

		// Non-numeric or unmatched text falls back to a case-insensitive label search from the
		// end. With no match, value ends at -1.
		this.value = (short) ( labels.length - 1 );
		while ( this.value >= 0 && ! value.equalsIgnoreCase( labels[this.value] ) )
			this.value -= 1;
	}

	/**
	 *  Select the entry whose numeric value equals the
	 *  given value.
	 *  @param value Numeric value of the entry to select.
	 */
	void setValue( int value )
	{
		// Compares against the parameter, not this.value.
		for ( int i = 0; i < this.numericValues.length; i++ )
			if ( this.numericValues[i] == value )
			{
				super.setValue( i );
				return;
			}
	}

	/**
	 *  Return the number associated with the enumeration.
	 *  A -1 indicates that the entry is missing or invalid.
	 */
	long getMaxLength()
	{
		// Maps the current selection back to its numeric value, or -1 when it is out of range.
		return ( value < 0 || value >= numericValues.length ?
			-1 : numericValues[value] );
	}
}
