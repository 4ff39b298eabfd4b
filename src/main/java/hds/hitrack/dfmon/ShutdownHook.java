package hds.hitrack.dfmon;

/**	registered shutdown hook class
- close data store and flush the log on shutdown
**/
class ShutdownHook extends Thread {

	ShutdownHook() {
		LogWriter.addEntry(120, "Shutdown registered") ;
	}

	/**
	 * The store is closed before the flush, so close-time entries are logged.
	 */
	public void run() {
		LogWriter.addEntry(121, "Shutdown Starting") ;
		DataStore.close() ;
		LogWriter.flushQueue() ;
	}
} // ShutdownHook()
