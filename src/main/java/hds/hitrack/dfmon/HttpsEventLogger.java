/*
 * Turns each HTTPS library callback into a log entry whose code is baseCode plus a fixed offset.
 * Most handlers write only when Config.hasFlag(logLevel) is set, but error, redirect and setCookie
 * always write. status() also records the latest HTTP status code, which callers read through
 * getLastStatusCode() after a request. SSLServerAuthentication only logs and never assigns to the
 * event, so the library's accept decision stands.
 */
package hds.hitrack.dfmon;

import elvovo.HttpsConnectedEvent;
import elvovo.HttpsConnectionStatusEvent;
import elvovo.HttpsDisconnectedEvent;
import elvovo.HttpsEndTransferEvent;
import elvovo.HttpsErrorEvent;
import elvovo.HttpsEventListener;
import elvovo.HttpsHeaderEvent;
import elvovo.HttpsRedirectEvent;
import elvovo.HttpsSSLServerAuthenticationEvent;
import elvovo.HttpsSSLStatusEvent;
import elvovo.HttpsSetCookieEvent;
import elvovo.HttpsStartTransferEvent;
import elvovo.HttpsStatusEvent;
import elvovo.HttpsTransferEvent;

/**
 * Log status and progress for HTTP applications
 */

final class HttpsEventLogger implements HttpsEventListener {
	/**
	 * Offset base for every log code written here; for example, a base of 90000 makes connected()
	 * log as 90420 and error() as 90625.
	 */
	private int baseCode;
	/**
	 * Config flag that gates the routine entries; it is checked on every event, so changing the
	 * configuration takes effect without rebuilding the logger.
	 */
	private int logLevel;
	/**
	 * Stays 0 until the first status event arrives, so a 0 read means no status has been seen yet.
	 */
	private int lastStatusCode;

	/**
	 * Constructor
	 */
	HttpsEventLogger( int base, int flag)
	{
		baseCode = base;
		logLevel = flag;
	}

	/**
	 * Returns the last HTTP status code generated on the instance.
	 */
	int getLastStatusCode()
	{
		return lastStatusCode;
	}

	public void connected( HttpsConnectedEvent evt)
	{
		if (Config.hasFlag( logLevel))
			LogWriter.addEntry( baseCode + 420, "Connected: " +
					evt.description + " (" + evt.statusCode + ')');
	}

	public void connectionStatus( HttpsConnectionStatusEvent evt)
	{
		if (Config.hasFlag( logLevel))
			LogWriter.addEntry( baseCode + 421, "ConnectStatus: Event-" +
					evt.connectionEvent + " - " + evt.description + " (" +
					evt.statusCode + ')');
	}

	public void disconnected( HttpsDisconnectedEvent evt)
	{
		if (Config.hasFlag( logLevel))
			LogWriter.addEntry( baseCode + 422, "Disconnected: " +
					evt.description + " (" + evt.statusCode + ')');
	}

	public void endTransfer( HttpsEndTransferEvent evt)
	{
		if (Config.hasFlag( logLevel))
		{
			// Direction 0 is logged as the client side and 1 as the server side; any other value
			// falls to code +424 and prints the raw number.
			switch (evt.direction)
			{
				case 0:
					LogWriter.addEntry( baseCode + 423, "End Client Transfer");
					break;
				case 1:
					LogWriter.addEntry( baseCode + 423, "End Server Transfer");
					break;
				default:
					LogWriter.addEntry( baseCode + 424, "End Transfer: " +
							evt.direction);
					break;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//  ATTEMPT TO LOG ERROR DETAILS...
	////////////////////////////////////////////////////////////////////////////
	public void error( HttpsErrorEvent evt)
	{
		// Written whatever logLevel says, so errors are recorded even with routine logging off.
		LogWriter.addEntry( baseCode + 625, "ERROR: " +
				evt.description + " (" + evt.errorCode + ')');
	}

	public void header( HttpsHeaderEvent evt)
	{
		if (Config.hasFlag( logLevel))
			LogWriter.addEntry( baseCode + 426, "Header: " +
					evt.field + "=" + evt.value);
	}

	public void redirect( HttpsRedirectEvent evt)
	{
		// Not gated by logLevel, so every redirect, accepted or rejected, is logged along with its
		// target location.
		LogWriter.addEntry( baseCode + 227, "Redirect " +
				(evt.accept ? "accept" : "REJECT") + " location: " +
				evt.location);
	}

	public void setCookie( HttpsSetCookieEvent evt)
	{
		LogWriter.addEntry( baseCode + 100, "SetCookie: " +
				"domain(" + evt.domain + ") expires(" + evt.expires +
				") name(" + evt.name + ") path(" + evt.path +
				") secure(" + evt.secure + ')');
	}

	////////////////////////////////////////////////////////////////////////////
	//  LOG THE SSL CERTIFICATE DECISION MADE BY THE LIBRARY
	////////////////////////////////////////////////////////////////////////////
	public void SSLServerAuthentication( HttpsSSLServerAuthenticationEvent evt)
	{
		if (Config.hasFlag( logLevel))
		{
			LogWriter.addEntry( baseCode + 429, "SSL Authentication: " +
					(evt.accept ? "Accepted!" : "REJECTED") + "  Issuer(" +
					evt.certIssuer + ") Subject(" + evt.certSubject + ") Status(" +
					evt.status + ')');
		}

		//  KEEP THE LIBRARY'S VALIDATION RESULT
		if (!evt.accept)
		{
			// The rejection note is logged under the same flag; evt.accept is only read here, so
			// this branch changes no outcome.
			if (Config.hasFlag( logLevel))
			{
				LogWriter.addEntry( baseCode + 130, "Certificate rejected");
			}
		}
	}

	public void SSLStatus( HttpsSSLStatusEvent evt)
	{
		if (Config.hasFlag( logLevel))
			LogWriter.addEntry( baseCode + 431, "SSL Status: " + evt.message);
	}

	public void startTransfer( HttpsStartTransferEvent evt)
	{
		if (Config.hasFlag( logLevel))
			{
			switch (evt.direction)
			{
				case 0:
					LogWriter.addEntry( baseCode + 432, "Start Client Transfer");
					break;
				case 1:
					LogWriter.addEntry( baseCode + 432, "Start SERVER Transfer");
					break;
				default:
					LogWriter.addEntry( baseCode + 433, "Start Transfer: " +
							evt.direction);
					break;
			}
		}
	}

	public void status( HttpsStatusEvent evt)
	{
		if (Config.hasFlag( logLevel))
			LogWriter.addEntry( baseCode + 434, "Status: Description(" +
					evt.description + ") HTTPversion(" + evt.HTTPVersion +
					") status(" + evt.statusCode + ')');
		// Assigned outside the flag check so getLastStatusCode() stays correct when logging is
		// disabled.
		lastStatusCode = evt.statusCode;
	}

	public void transfer( HttpsTransferEvent evt)
	{
		if (Config.hasFlag( logLevel))
		{
			LogWriter.addEntry( baseCode + 435, "Transfer " +
					evt.bytesTransferred + " bytes " +
					(evt.direction == 0 ? "from" : "TO") + " client");
			// Direction 1 is the transfer to the client; its body text is logged only when flag
			// 1024 is set in addition to logLevel, for example when both 4096 and 1024 are
			// configured for a logLevel of 4096.
			if (evt.direction == 1)
			{
				if (Config.hasFlag( 1024))
				{
					LogWriter.addEntry( baseCode + 436, new String( evt.text));
				}
			}
		}
	}
}
