package hds.hitrack.dfmon;

/**
 *  An interface to extend the "Runnable" behaviour
 *  so that a multi-threaded application can restart
 *  threads.
 */
interface RestartableRunnable 
	extends Runnable
{
	/**
	 *  Check whether the thread should be restarted.
	 */
	public boolean checkForRestart();
	
	/**
	 *  Allow the thread to execute any preliminary code
	 *  which may be needed if it is being started.
	 */
	public boolean start();
}
