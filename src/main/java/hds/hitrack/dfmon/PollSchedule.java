package hds.hitrack.dfmon;

import java.util.Date;

/**
 * The polling schedule for a device.
 */
final class PollSchedule
{
/**
 * Timing defaults; periodMillis can be replaced through setDefaultPollTime.
 */
private static final int DEFAULT_CYCLE_MS = 90000;
private static final int HISTORY_SIZE = 10;
private static boolean defaultsLoaded = false;
private static int defaultPollTime = 2000;
private static long periodMillis = 150000L;

private int offset;
private long nextStart;

// KPI computations
private int history[];
private int historyIndex;
private int average;
private long scanSum;
private int shortest;
private int longest;

/**
 * Default constructor.
 * 
 */
PollSchedule()
{
	// The configured default is read once per process and shared by all schedules.
	if( !(defaultsLoaded) )
	{
		defaultsLoaded = true;
		defaultPollTime = Config.getIntValueOrDefault( "DefaultPollTime",
				defaultPollTime );
	}
	scanSum = 0;
	nextStart = 0;
	// initialize the history buffer
	history = new int[HISTORY_SIZE];
	for( int hi = 0; hi < history.length; ++hi )
	{
		history[hi] = defaultPollTime;
		scanSum += defaultPollTime;
	}
	// set the KPI's
	average = defaultPollTime;
	longest = average;
	shortest = average;
	offset = 0;
}

long getAverage()
{ return average; }

long getOffset()
{ return offset; }

long getNextStart()
{ return nextStart; }

void setOffset( int milliseconds )
{ offset = milliseconds; }

/**
 * Polling cycle.
 * 
 * @param seconds
 *           time between starts in seconds
 */
static void setDefaultPollTime( int seconds )
{
	periodMillis = seconds * 1000L;
}

/**
 * Compute the average and update the ring buffer.
 * 
 * @param pt
 *           the poll time
 */
void recordPollTime( long pt )
{
	int previous;
	// Negative durations are replaced by the default so they cannot skew the statistics.
	if( pt < 0 )
	{
		pt = defaultPollTime;
		LogWriter.addEntry( 90101, "DeviceMetrics: "
				+ "Negative PollTime! - Using " + pt + " mSec" );
	}
	else
	{
		LogWriter.addEntry( 90102, "DeviceMetrics: "
				+ "Poll Completed in " + pt + " mSec." );
	}
	previous = (int)pt;
	// Equality with the default marks the extreme as not yet set, so the first real sample always
	// replaces it.
	if( longest == defaultPollTime || previous > longest )
	{
		longest = previous;
	}
	if( shortest == defaultPollTime || previous < shortest )
	{
		shortest = previous;
	}
	// move the most recent into the scan times, updating the sum
	scanSum -= history[historyIndex];
	scanSum += pt;
	history[historyIndex++] = previous;
	if( historyIndex >= history.length )
	{
		historyIndex = 0;
	}
	average = (int)(scanSum / history.length);
}

/**
 * Increments the start time to the next multiple of the period in
 * milliseconds, adding the offset.
 * @param pushed if true, the previous start time is never reused
 */
void scheduleNext( boolean pushed )
{ // full precision milliseconds
	long now = new java.util.Date().getTime();
	long previous = nextStart;
	// now calculate the next
	long nowPeriod = now / periodMillis;
	nextStart = (periodMillis * nowPeriod) + offset;
	if( nextStart < now )
	{
		nextStart += periodMillis;
	}
	// With pushed set the same slot is never rerun, even if a poll finished inside it.
	if( pushed & nextStart == previous )
	{
		nextStart += periodMillis;
	}
	if( Config.hasFlag( 8 )
			|| Config.hasFlag( 64 ) )
	{
		LogWriter.addEntry( 90100, "Next Start Time: "
				+ NetUtil.formatDate( new java.util.Date( nextStart ), NetUtil.dayTime )
				+ ", offset: " + offset );
	}
}

/**
 * Report on the poll scheduler.
 */
String toHtml()
{
	StringBuilder sb = new StringBuilder();
	final String STD = "</td><td>";
	sb.append( "<p><table border>" );
	sb.append( "<tr><th>Offset (ms)</th><th>Start</th><th>Shortest</th>" );
	sb.append( "<th>Average</th><th>Longest</th></tr>\n <tr><td>" );
	sb.append( offset );
	sb.append( STD );
	sb.append( NetUtil.formatDate( new java.util.Date( nextStart ),
			NetUtil.timeOfDay ) );
	sb.append( STD );
	sb.append( shortest );
	sb.append( STD );
	sb.append( average );
	sb.append( STD );
	sb.append( longest );
	sb.append( "</td><tr></table></p>\n" );
	sb.append( "<p><table border>" );
	sb.append( "<tr><th>Scan Times (mS)</th>" );
	// Starting at historyIndex prints samples oldest first.
	int hix = historyIndex;
	for( int ki = 0; ki < history.length; ++ki )
	{
		sb.append( "<td>" );
		sb.append( history[hix] );
		sb.append( "</td>" );
		if( ++hix >= history.length )
		{
			hix = 0;
		}
	}
	sb.append( "</table></p>\n" );
	return sb.toString();
}
}
