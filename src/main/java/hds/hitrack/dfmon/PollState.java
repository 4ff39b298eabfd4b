/*
 * Pairs a poll state code with an optional poll thread and an optional device. The constructors
 * choose which of the two is set, and a missing one stays null. The no-argument constructor starts
 * in stateDead.
 */
package hds.hitrack.dfmon;

/**	poll state with optional poll thread and device
**/
final class PollState {
	static final int		stateReady = 1,	// initial state
							stateIdle = 2,
							statePoll = 3,
							stateDead = 4,
							stateDie = 5 ;

	static final String[] stateNames = {
		"Not Defined",
		"Poll Thread Ready",
		"Poller Idle",
		"Poll",
		"Poller Dead",
		"Die" } ;

	// data model
	int			state ;
	DevicePoll	pollThread ;
	Device		device ;


	PollState() {	// basic communication empty
		state = stateDead ;
		pollThread = null ;
		device = null ;
	}

	PollState(DevicePoll origin, int newState) {
		pollThread = origin ;
		device = null ;
		state = newState ;
	}

	PollState(Device newDevice, int newState) {
		pollThread = null ;
		device = newDevice ;
		state = newState ;
	}

	PollState(DevicePoll origin, Device newDevice, int newState) {
		pollThread = origin ;
		device = newDevice ;
		state = newState ;
	}

	/**	@return text representation
	**/
	public String toString() {
		StringBuffer output = new StringBuffer() ;
		output.append('\'') ;
		// State indexes stateNames, so only values 0 to 5 can be printed; 0 shows as "Not
		// Defined".
		output.append(stateNames[state]) ;
		output.append('\'') ;

		if (pollThread != null) {
			output.append(" PollThread #") ;
			output.append(pollThread.getIndex()) ;
		}
		if (device != null) {
			output.append(" Device: ") ;
			output.append(device.toString()) ;
		}
		return output.toString() ;
	} // toString()

} // PollState
