/*
 * Implements the teltetix HTTP event callbacks by turning each event into a LogWriter entry whose
 * id is baseId plus a fixed offset per event kind. Every gated callback reads
 * Config.hasFlag(debugFlag) at the moment the event fires, so a change to the configuration takes
 * effect on the next event without building a new listener. The status callback also records the
 * code, which a caller can read through getStatusCode once a request has finished.
 */
package hds.hitrack.dfmon;

import teltetix.HttpConnectedEvent;
import teltetix.HttpConnectionStatusEvent;
import teltetix.HttpDisconnectedEvent;
import teltetix.HttpEndTransferEvent;
import teltetix.HttpErrorEvent;
import teltetix.HttpEventListener;
import teltetix.HttpHeaderEvent;
import teltetix.HttpRedirectEvent;
import teltetix.HttpSetCookieEvent;
import teltetix.HttpStartTransferEvent;
import teltetix.HttpStatusEvent;
import teltetix.HttpTransferEvent;

/**
 * Logs teltetix HTTP events; most entries only appear when the debugFlag config flag is set, while
 * error and redirect events are always logged. It keeps the last HTTP status code.
 */
final class HttpLogListener implements HttpEventListener {

	/**
	 * Base added to every log id, so one listener class can log under different ranges; for
	 * example, a base of 5000 puts error events at 5625 and header events at 5426.
	 */
	private int				baseId ;
	/**
	 * Config flag number that gates the debug-only entries.
	 */
	private int				debugFlag ;
	/**
	 * Stays 0 until the first status event arrives, then holds the code from the most recent one.
	 */
	private int				statusCode ;


	HttpLogListener(int idBase, int option) {
		baseId = idBase ;
		debugFlag = option ;
	} // constructor


	int getStatusCode() {
		return statusCode ;
	} // getStatusCode()


	public void connected(HttpConnectedEvent e) {
		if (Config.hasFlag(debugFlag)) {
			LogWriter.addEntry(baseId + 420, "Connected: " + e.description + " (" + e.statusCode + ')') ;
		}
	} // connected()


	public void connectionStatus(HttpConnectionStatusEvent e) {
		if (Config.hasFlag(debugFlag)) {
			LogWriter.addEntry(baseId + 421, "ConnectStatus: Event-" + e.connectionEvent + " - " + e.description + " (" + e.statusCode + ')') ;
		}
	} // connectionStatus()


	public void disconnected(HttpDisconnectedEvent e) {
		if (Config.hasFlag(debugFlag)) {
			LogWriter.addEntry(baseId + 422, "Disconnected: " + e.description + " (" + e.statusCode + ')') ;
		}
	} // disconnected()


	public void endTransfer(HttpEndTransferEvent e) {
		if (Config.hasFlag(debugFlag)) {
			// Direction 0 is client and 1 is server; any other value is logged with its raw number
			// under the separate id offset 424.
			switch (e.direction) {
			case 0:
				LogWriter.addEntry(baseId + 423, "End Client Transfer") ;
				break;
			case 1:
				LogWriter.addEntry(baseId + 423, "End Server Transfer") ;
				break;
			default:
				LogWriter.addEntry(baseId + 424, "End Transfer: " + e.direction) ;
				break;
		} }
	} // endTransfer()


	public void error(HttpErrorEvent e) {
		LogWriter.addEntry(baseId + 625, "ERROR: " + e.description + " (" + e.errorCode + ')') ;
	} // error()


	public void header(HttpHeaderEvent e) {
		if (Config.hasFlag(debugFlag)) {
			LogWriter.addEntry(baseId + 426, "Header: " + e.field + "=" + e.value) ;
		}
	} // header()


	public void redirect(HttpRedirectEvent e) {

	// Logged whether or not the debug flag is set, marking the redirect as accepted or rejected.
	LogWriter.addEntry(baseId + 227, "Redirect " + (e.accept?"accept":"REJECT") + " location: " + e.location) ;
	} // redirect()


	public void setCookie(HttpSetCookieEvent e) {
		if (Config.hasFlag(debugFlag)) {
			LogWriter.addEntry(baseId + 100, "SetCookie: domain(" + e.domain + ") expires(" + e.expires + ") name(" +
										e.name + ") path(" + e.path + ") secure(" + e.secure + ") value(" + e.value + ')') ;
		}
	} // setCookie()


	public void startTransfer(HttpStartTransferEvent e) {
		if (Config.hasFlag(debugFlag)) {
			switch (e.direction) {
			case 0:
				LogWriter.addEntry(baseId + 432, "Start Client Transfer") ;
				break;
			case 1:
				LogWriter.addEntry(baseId + 432, "Start SERVER Transfer") ;
				break;
			default:
				LogWriter.addEntry(baseId + 433, "Start Transfer: " + e.direction) ;
				break;
		} }
	} // startTransfer()


	public void status(HttpStatusEvent e) {
		if (Config.hasFlag(debugFlag)) {
			LogWriter.addEntry(baseId + 434, "Status: Description(" + e.description + ") HTTPversion(" + e.HTTPVersion + ") status(" + e.statusCode + ')') ;
		}

		// Stored outside the debug check so the status code is available even when logging is off.
		statusCode = e.statusCode ;
	} // status()
	

	public void transfer(HttpTransferEvent e) {
		if (Config.hasFlag(debugFlag)) {
			LogWriter.addEntry(baseId + 435, "Transfer " + e.bytesTransferred + " bytes " + (e.direction==0?"from":"TO") + " client") ;
			// The transferred text is logged only for direction 1, and only when flag 1024 is set
			// as well as the debug flag.
			if (e.direction == 1 && Config.hasFlag(1024))
				LogWriter.addEntry(baseId + 436, new String(e.text)) ;
		}
	} // transfer()

} // HttpLogListener()
