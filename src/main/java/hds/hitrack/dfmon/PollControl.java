package hds.hitrack.dfmon;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**	The PollControl class provides the capability to
// dispatch query/poll service responsibilities
// to one or more free <CODE>DevicePoll</CODE> objects.<P>
*/
final class PollControl implements RestartableRunnable
{
static PollControl dataControl;
static PollControl snmpControl;
static PollControl webControl;

private static final int DEFAULT_WAIT_MS = 10000;

private static final int  BIT_ONE			= 1;
private static final int  BIT_TWO			= 2;
private static final int  BIT_FOUR			= 4;

private boolean running, canPoll;
private long lastDeviceScan, lastBalance, lastConfigRead;
private int  deviceTypeMask, logMask;
private Thread thread;
private String controlName;
private LinkedList pendingQueue, commandQueue;
private PollState [] pollSlots;
private Date configDate;
private int scanInterval, maxThreads;
private boolean logBalance;

//------------------------------------------------------------------------------

String tuneString;

private String configKey;

/**	Delay after a communications failure, read from the configuration.
*/
static int commsFailureDelay=0;

//------------------------------------------------------------------------------
/**	Constructor for a PollControl.
*/
private PollControl (String name)
{
	controlName = name;

	if (name.equals("SCTL"))
	{
		deviceTypeMask = 8192;
		logMask = 8;
		configKey = "TuneSNMPcontrol";
	}
	else if (name.equals("WCTL"))
	{
		deviceTypeMask = 12288;
		logMask = 4096;
		configKey = "TuneSWcontrol";
	}
	else
	{
		deviceTypeMask = 4096;
		logMask = 64;
		configKey = "TuneDFcontrol";
	}

	configDate = new Date (0);
	logBalance = false;		//	NOTE: This is set true by readConfig().
	scanInterval = 150;		//	default to 150 seconds
	maxThreads = 10;
	tuneString = "";

	readConfig();

	running = true;
	canPoll = true;
	lastDeviceScan = 0;
	lastConfigRead = 0;
	lastBalance = 0;

	commandQueue = new LinkedList();
	pendingQueue = new LinkedList();
	pollSlots = new PollState [maxThreads];

	for (int i=0; i<pollSlots.length; i++)
		pollSlots [i] = new PollState();

	start();
}

/**	Handle state change for a thread.
*/
private void handleCommand (PollState cmd)
{
	if (cmd == null)
		return;

	int which = cmd.pollThread.getIndex();

	LogWriter.addEntry (10115,
			cmd.toString());

	switch (cmd.state)
	{
	case 1:

		//	The poll of a device has finished; the slot is free again.

		canPoll = true;
		// A finished poll frees its slot (state 2) and lets the run loop try to start devices
		// again after a failed start.
		pollSlots [which].state = 2;

		Device device = cmd.device;

		if (device != null)
			{
			//	Reset the bit in the device status field
			//	 so we will pick it up on the next device scan.

			device.index &= ~(BIT_TWO | BIT_FOUR);

			// A status nibble of 0 or 3 means the device is not monitored; index 0 lets
			// scanForDevices pick it up again later.
			if ((device.getStatusBits() & 0xf) == 3
					|| (device.getStatusBits() & 0xf) == 0)
				{
				LogWriter.addEntry (10101,
						"Device No Longer Monitored");
				device.index = 0;
				}
			else
				{
				//	Re-schedule for next normal poll slot.

				device.store.scheduleNext (true);

				//	Put back in the "to be done" list.

				insertPending (device);
				}
			}

		break;

	case 2:

		//	Stop the thread in this slot and replace the slot.

		pollSlots [which].pollThread.queueCommand (null, 5);
		// The old thread in the slot is told to stop; the slot waits in state 5 (die) until the
		// thread reports itself dead (4), so no device is handed to it meanwhile.
		cmd.state = 5;
		pollSlots [which] = cmd;
		break;

	case 4:

		cmd.pollThread = null;
		pollSlots [which] = cmd;
		break;

	default:

		LogWriter.addEntry (10602,
				"INVALID COMMAND: " + cmd.state);
	}
}

/**	Perform a balance on the committed
// query startTime values.
*/
private void balance()
{
	Object dummy = null;
	lastBalance = new Date().getTime();

	List devices = new LinkedList();
	long totalTime = 0;

	for (Device device=Device.getFirstDevice();
			device != null;
			device = device.getNextDevice())
	{
		if ((device.getStatusBits() & 0xf000) == deviceTypeMask)
		{
			if ((device.index & BIT_ONE) != 0)
			{
				long depth = device.store.getAverage();
				totalTime += depth;

				//	Place devices in descending duration order.

				boolean inserted = false;

				// Devices are inserted before the first one with an equal or smaller average,
				// which keeps the list in descending average order.
				for (ListIterator list = devices.listIterator();
					list.hasNext(); )
				{
					if (depth >= ((Device)list.next()).store.getAverage())
					{
						// previousIndex() is the position of the element just returned by next(),
						// so the device is inserted ahead of it.
						devices.add (list.previousIndex(), device);
						inserted = true;
						break;
					}
				}

				if (!inserted)
					devices.add (device);
			}
		}
	}

	// With fewer than two monitored devices there is nothing to spread out, so offsets and pending
	// schedules stay as they are.
	if (devices.size() < 2)
		return;

	//	The total will not fill neatly into an integral number
	//	 of threads, due to poll time fluctuations; we make sure
	//	 there is enough space on our "timeline" to accommodate
	//	 totalTime by adding 1 to the threadTimes size.

	long scanTime = (long) scanInterval * 1000;
	// Worked example: with scanInterval 150 the timeline is 150000 ms; a totalTime of 320000 gives
	// 320000/150000 + 1 = 3 threads, so there is always at least one spare lane.
	long hot = totalTime / scanTime + 1;

	//	The spare time on the timeline is spread evenly
	//	 as a gap after every device.

	long gapTime = (scanTime * hot - totalTime) / devices.size();

	//	Now the usual problem, how to divvy up all these devices
	//	 over all these polling threads. So let's use an integer
	//	 on every thread representing the amount of time we have
	//	 used up so far - 0 intially for every thread.

	int [] threadTimes = new int [(int) hot];

	for (int i=0; i<threadTimes.length; i++)
		threadTimes [i] = 0;

	//	We walk the device list from longest to shortest and
	//	 always assign a device to the shortest thread so far.

	for (Iterator list = devices.iterator();
			list.hasNext(); )
	{
		Device device = (Device) list.next();

		// This starts at twice the scan time so that any lane below that will be picked. Lane
		// totals can exceed scanTime once gaps are added, and the cast to int limits scanTime to
		// about 24 days.
		int min = (int) scanTime * 2;
		int which = 0;

		for (int i=0; i<threadTimes.length; i++)
			{
			if (threadTimes [i] < min)
				{
				min = threadTimes [i];
				which = i;
				}
			}

		if (logBalance)
			LogWriter.addEntry (10416,
				"Balance() Set offset " + threadTimes [which]
				+ " [" + which + "] avg: "
				+ device.store.getAverage()
				+ " for device " + device.toString());

		// Greedy assignment: each device, taken longest first, starts at the current end of the
		// least-loaded lane, and that end becomes its offset within the scan interval.
		device.store.setOffset (threadTimes [which]);
		threadTimes [which] += device.store.getAverage();
		threadTimes [which] += gapTime;
	}

	if (logBalance)
		for (int i=0; i<threadTimes.length; i++)
			LogWriter.addEntry (10417,
				"Thread [" + i + "]: " + threadTimes [i] + " mSec");

	//	Reset the schedule times of any
	//	 devices pending execution.

	if (pendingQueue.size() > 0)
		{
		// The queue is swapped out first because insertPending works on pendingQueue; each device
		// is then rescheduled without its offset and re-inserted in time order.
		LinkedList move = pendingQueue;
		pendingQueue = new LinkedList();

		for (Iterator list = move.iterator();
				list.hasNext(); )
			{
			//	Parameter false => ignore offset.

			Device device = (Device) list.next();
			device.store.scheduleNext (false);
			insertPending (device);
			}
		}

	LogWriter.addEntry (10103,
			"Performed balance: " +
			(new Date().getTime() - lastBalance) +
			" mSec." +
			" ft: " + gapTime +
			" nt: " + hot +
			" tt: " + totalTime);
}

/**	Check to see if this thread is running or is terminated.
*/
public boolean checkForRestart()
{
	if (!running)
		return false;

	// Restart is reported only while running is still true and the control thread has died.
	return !thread.isAlive();
}

private DevicePoll createPoll (int which)
{
	// The mask is one of 4096, 8192 or 12288, set in the constructor, so the fallback below is
	// reached only for other values.
	int deviceType = deviceTypeMask & 0xf000;

	switch (deviceType)
	{
	case 4096:
		return new DFpoll (which);

	case 8192:
		return new SnmpDevicePoll (which);

	case 12288:
		return new DeviceFileStorePoll (which);
	}

	LogWriter.addEntry (10618,
			"BAD GENERIC TYPE: " + deviceType);
	return new SnmpDevicePoll (which);
}

/**	Re-reads the configuration, scans the database
// for new devices to start, and performs a balancing
// of intra-query times as necessary.
//
// Returns true if any work was done.
*/
private boolean checkTimers ()
{
	boolean status = false;
	long currentTime = new Date().getTime();

	//	Configured re-read
	//	 interval is 5 minutes.

	if (currentTime - lastConfigRead
			> 300*1000)
		{
		status = true;
		readConfig();
		}

	//	We scan for new devices
	//	 at least every minute.

	if (currentTime - lastDeviceScan
			> 60*1000)
		{
		status = true;
		scanForDevices();
		}

	//	Balance at least every 3 times the
	//	 configured interval or 15 mins,
	//	 whichever is less.

	long bt = scanInterval * 3;
	if (bt > 15*60)
		bt = 15*60;

	if (currentTime - lastBalance > bt*1000)
		{
		status = true;
		balance();
		}

	return status;
}

//------------------------------------------------------------------------------

static void createControllers ()
{
	dataControl = new PollControl ("DCTL");
	snmpControl = new PollControl ("SCTL");
	webControl = new PollControl ("WCTL");
}

/**	Looks for Devices that need to be put into
// the schedule. These are new devices, or ones
// that have just come out of maintenance.
// Such devices are marked with BIT_ONE in the
// 'index' (scheduling) integer.
*/
private void scanForDevices()
{
	boolean needBalance = false;
	lastDeviceScan = new Date().getTime();

	//	FETCH the new devices from the store.

	for (Device device=Device.getFirstDevice();
			device != null;
			device = device.getNextDevice())
	{
		int status = device.getStatusBits();

		// Only devices whose high nibble matches this controller's type are handled; the other
		// controllers take the rest.
		if ((status & 0xf000) != deviceTypeMask)
			continue;

		//	If the device is disabled,
		//	 reset the 'in list' flag bit.

		if ((status & 0xf) == 3)
		{
			device.index = 0;
		}
		else if ((device.index & BIT_ONE) == 0)
		{
			//	Set that the device is now being monitored.

			device.index = BIT_ONE;

			//	Schedule using parameter value of false,
			//	 so the offset is NOT used.

			device.store.scheduleNext (false);

			//	Put back in the "to be done" list.

			needBalance = true;
			insertPending (device);

			LogWriter.addEntry (10104,
					"Starting Device: "
					+ device.toString()
					+ " at ("
					+ device.store.getOffset()
					+ "): "
					+ NetUtil.formatDate (
							new Date (device.store.getNextStart()),
							NetUtil.timeOfDay));
		}
	}

	if (needBalance)
		balance();

	if (Config.hasFlag (logMask))
		LogWriter.addEntry (10405,
			"Look For New Devices: "
			+ (new Date().getTime() - lastDeviceScan)
			+ " mSec.");
}

//------------------------------------------------------------------------------

void enqueue (DevicePoll pollObject, Device device,
		int iReply)
{
	synchronized (commandQueue)
	{
		commandQueue.addLast (
				new PollState (pollObject, device, iReply));

		//	Don't bother notifying unless the queue
		//	 was empty before we put something on it.

		if (commandQueue.size() < 2)
			commandQueue.notify();
	}
}

private void insertPending (Device device)
{
	long startTime = device.store.getNextStart();

	//	We keep an ordered list of pending devices.

	for (ListIterator list = pendingQueue.listIterator();
			list.hasNext(); )
	{
		Device temp = (Device) list.next();

		//	Don't allow the same device in twice.

		if (device.getAddress() == temp.getAddress())
			{
			LogWriter.addEntry (10518,
					"Duplicate Entry Rejected for "
					+ device.toString());
			return;
			}

		if (startTime < temp.store.getNextStart())
			{
			// nextIndex()-1 is the position of temp, so the device goes in before the first device
			// that starts later. Devices with equal start times keep their arrival order.
			pendingQueue.add (list.nextIndex() - 1, device);
			return;
			}
	}

	//	Got to the end of the list and still
	//	 have not found a place to put this.

	pendingQueue.add (device);
}

/**	Read and interpret the configuration parameters.
*/
long readConfig()
{
	lastConfigRead = new Date().getTime();

	// When the check fails, the settings stay unchanged and only the read time is updated.
	if (Config.isBeforeStartup (configDate))
	{
		int ival = Config.getIntValueOrDefault ("QueryInterval", scanInterval);
		scanInterval = ival;

		ival = Config.getIntValueOrDefault ("CommsFailureDelay", 0);
		commsFailureDelay = ival;

		String features = Config.getStringValueOrDefault ("FeatureSet", "").toLowerCase();
		logBalance = (features.indexOf ("logbalance") >= 0);

		//	Get our loading tuning string next.

		tuneString = Config.getStringValueOrDefault (
				configKey, tuneString);

		StringTokenizer tokenizer= new StringTokenizer (tuneString);

		while (tokenizer.hasMoreTokens())
		{
			String tok = tokenizer.nextToken();

			//	Parse the token. If there is a number
			//	 after a colon, get that.

			int pos = tok.indexOf (':');
			int number = -1;

			// A colon at position 0 is not treated as a separator, so a token such as ":5" never
			// yields a number.
			if (pos > 0)
				{
				try {
					number = Integer.parseInt (tok.substring (pos+1));
				} catch (NumberFormatException nfe) {}

				tok = tok.substring (0, pos);
				}

			tok = tok.toLowerCase();

			// Number-valued keys are applied only when a non-negative number parsed; a bad or
			// missing number leaves the value as it was.
			if (number >= 0)
				{
				if (tok.equals ("scantime"))
					scanInterval = number;
				else if (tok.equals ("maxthreads"))
					maxThreads = number;
				}

			if (tok.equals ("logbalance"))
				logBalance = true;
		}

		//	Let the default pool time value know about scan time changes.
		PollSchedule.setDefaultPollTime (scanInterval);
	}
	else
		return lastConfigRead;

	if (Config.hasFlag (logMask))
		LogWriter.addEntry (406,
			"Read Config. "
			+ (new Date().getTime() - lastConfigRead)
			+ " mSec.");

	return lastConfigRead;
}

/**	A separate thread executes this method to do the
// work of this object.
//	The constructor starts its <CODE>run</CODE> method in a
// separate thread.<P>
*/
public void run()
{
	long waitTime = 15*1000;
	@SuppressWarnings("unused")
	Object dummy = null, temp = null;

	HitDFmon.INSTANCE.registerDaemonThread (this);

	LogWriter.addEntry (10107, "PollControl Thread Starting");

	// We scan immediately, in order to set default report schedule time.

	checkTimers();

	try {

	while (running)
	{
		if (pendingQueue.size() != 0 && canPoll)
			{
			//	Devices returned to the queue after being done
			//	 have regular start times.
			//	We perform a sorted insert and always check the head of the queue.

			Device device = (Device) pendingQueue.getFirst();

			// Ensure we do not wait for an excessive amount of time between loop executions.

			waitTime = device.store.getNextStart() - new Date().getTime();

			// The wait is capped at 15 s so that timers and new commands are still checked often.
			if (waitTime > 15*1000)
				waitTime = 15*1000;

			// Timers are run only when there is slack before the head device is due, so a due
			// start is not delayed.
			if (waitTime > 300)
				checkTimers();

			if (waitTime <= 0)
				{
				if (startDevice (device))
					pendingQueue.removeFirst();
				else
					canPoll = false;
				}
			}
		else
			{
			//	We loop if checkTimers time actually did something.

			if (checkTimers())
				waitTime = 0;
			else
				waitTime = 15*1000;
			}

		//	Now we wait for either the next command to arrive or the next
	 	//	 time in our pending list which will need service, or timeout.
	  //	Or, we process the command we last received because there are
	  //	 more waiting in line.

	  PollState cmd = null;

		synchronized (commandQueue)
			{
			// The loop skips waiting when a command is already queued or work is due now.
			if (commandQueue.size() == 0 && waitTime > 0)
				commandQueue.wait (waitTime);

			if (commandQueue.size() > 0)
				cmd = (PollState) commandQueue.removeFirst();
			}

		handleCommand (cmd);
	}

	HitDFmon.INSTANCE.deregister (this);

	} catch (Exception e) {
		LogWriter.addEntry (10608, "PollControl THREAD FAILED: " + e);
		}

	LogWriter.addEntry (10109, "PollControl Thread Ending !");
}

/**	Start up a service thread.
//	Return value is true for success, else false.
*/
public boolean start()
{
	try
		{
		thread = new Thread (this, controlName);
		thread.setDaemon (true);
		thread.start();

		LogWriter.addEntry (10110,
				"Created PollControl Thread [" + controlName + ']');

		return true;
		}
	catch (IllegalThreadStateException e)
		{
		LogWriter.addEntry (10611,
				"FAILED TO START PollControl SERVICE THREAD "
				+ e);
		return false;
		}
}

/**	Start polling for the indicated device.
*/
private boolean startDevice (Device device)
{
	int  index = -1;
	int status = device.getStatusBits() & 0xf;

	LogWriter.addEntry (10119,
			"Starting Device: " + device.toString()
			+ "; pollStatus = 0x" + NetUtil.toHex (device.index, 4));

	if (status == 0 ||
			status == 3)
	{
		LogWriter.addEntry (10113,
			"Device No Longer Monitored: " + device.toString());

		device.index = 0;
		return true;
		}

	//	Obtain the SiteID field. If it isn't the correct
	//	 length, disable the device.

	String idField = device.getField (3);

	// A SiteID must be exactly 7 characters; otherwise the device is disabled with status 3 and
	// dropped from scheduling.
	if (idField == null || idField.length() != 7)
	{
		LogWriter.addEntry (10520,
			"Device Has no SiteID !  " + device.toString());
		device.updateStatus (15, 3);
		device.setField (4, "Invalid SiteID");
		device.index = 0;
		return true;
	}

	// The device is still being polled from its previous start, so it is flagged as an overrun.
	// Returning true drops it from the pending queue.
	if ((device.index & BIT_TWO) != 0)
	{
		//	Mark as being an overrun and put back on the list.

		device.index |= BIT_FOUR;

		LogWriter.addEntry (10212,
			"Poll Device Overrun: " + device.toString());

		return true;
	}

	//	Look for a free slot.

	if (pollSlots [0].state == 4)
	{
		pollSlots [0].pollThread = createPoll (0);
		pollSlots [0].state = 2;
		index = 0;
	}
	else for (int i=0; index < 0 && i<pollSlots.length; i++)
	{
		switch (pollSlots [i].state)
			{
			case 2:

				index = i;
				break;

			case 4:

				pollSlots [i].pollThread = createPoll (i);
				pollSlots [i].state = 2;
				index = i;
				break;

			default:

				//	Not interested in this one.
			}
	}

	if (index < 0)
	{
		//	Didn't find anything to use.

		LogWriter.addEntry (10114,
			"Device Not Started: " + device.toString());
		return false;
	}

	pollSlots [index].pollThread.queueCommand (device, 3);
	// State 3 marks the slot busy until a case 1 command returns it.
	pollSlots [index].state = 3;

	//	Indicate that the device is currently being monitored.

	device.index |= BIT_TWO;

	return true;
}

}
