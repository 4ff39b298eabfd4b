package hds.hitrack.dfmon;

final class ReportBuilder {
	private static final int LOG_BASE = 90000;

	boolean truncated = false;
	int criticalCount = 0;
	int warningCount = 0;
	StringBuffer report = new StringBuffer();

	/**
	 * Add a warning to the report
	 *
	 * @param text WARNING TEXT
	 */
	void addWarning( final String text)
	{
		//  ONLY KEEP WARNINGS AS LONG AS THERE ARE NO CRITICALS
		if (criticalCount < 1)
		{
			if (warningCount < 1)
			{
				report.append( "Warning: ");
			}
			else
			{
				report.append( ", ");
			}
			report.append( text);
		}

		//  INCREMENT WARNING COUNT
		warningCount++;
	}

	/**
	 * Remove all warnings from report, append critical to report
	 *
	 * @param text CRITICAL TEXT
	 */
	void addCritical( final String text)
	{
		//  REMOVE PREVIOUS WARNINGS (IF ANY)
		if (warningCount > 0 && criticalCount == 0)
		{
			report.setLength( 0);
		}

		//  ADD THIS CRITICAL ERROR
		if (report.length() > 0)
			report.append( ", ");
		report.append( text);
		criticalCount++;
	}

	/**
	 * Cut the report at a comma near the given limit when it is longer.
	 *
	 * @param value MAXIMUM LENGTH OF A FIELD
	 */
	void trimTo( int value)
	{
		String text;
		if (report.length() > value)
		{
			text = report.toString();
			// The report is cut at the first comma at or after value - 10. For example, with value
			// 80 and a 120-character report the search starts at index 70. With no such comma the
			// report is left longer than value.
			int xx = text.indexOf( ',', value - 10);
			if (xx >= 0)
			{
				report.setLength( xx);
				report.append( " (more...)");
				LogWriter.addEntry( LOG_BASE + 101,
						"(CompareReturn)Reduce report trigger from " +
						text + " to " + report.toString());
			}
		}
	}
}
