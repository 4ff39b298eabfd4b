/*
 * Sends plain-text mail through an event-driven SMTP client object. The constructor splits an
 * optional port off the server address, creates the client and registers this agent as its
 * listener. Callers set recipients, subject, sender and body lines through the chaining methods,
 * then call connect, send and disConnect in that order. Failures are logged and returned as false,
 * except an interrupt during connect, which ends the monitor thread through
 * MonitorThreadTerminateException. Connection and transfer events are logged only when config flag
 * 32 is set; errors are always logged.
 */
package hds.hitrack.dfmon;

import teltetix.TelteTixException;
import teltetix.Smtp;
import teltetix.SmtpConnectionStatusEvent;
import teltetix.SmtpEndTransferEvent;
import teltetix.SmtpErrorEvent;
import teltetix.SmtpEventListener;
import teltetix.SmtpExpandEvent;
import teltetix.SmtpPITrailEvent;
import teltetix.SmtpStartTransferEvent;
import teltetix.SmtpTransferEvent;

import java.util.TooManyListenersException;

final
class SMTPAgent
	implements SmtpEventListener
{
	static final int cId = 8000;

	String clientAddress;
	String destList;
	int port;
	StringBuffer textBuffer;
	Smtp server;
	String serverAddress;
	String sourceMailAddress;
	String subjectText;

	public
	SMTPAgent(String serverAddress, String clientAddress)
	{
		this.clientAddress = clientAddress;
		port = 25;

		// parse out the port number from the server address if passed in
		int i = serverAddress.indexOf(':');
		// An index below 1 covers both a missing colon and a leading one, and in those cases the
		// whole string is the host. For smtphost:2525 the host is smtphost and the port 2525; a
		// non-numeric port falls back to 25 and is logged.
		if (i < 1)
		{
			this.serverAddress = serverAddress;
		}
		else
		{
			this.serverAddress = serverAddress.substring(0, i);
			try
			{
				port = Integer.parseInt(serverAddress.substring(i + 1));
			}
			catch (NumberFormatException ex)
			{
				port = 25;
				int j = 8601;
				LogWriter.addEntry(j, (new StringBuffer(
					"PORT NUMBER INVALID - ")).append(serverAddress).toString());
			}
		}
		// Body text accumulates here across text calls, and nothing in this class clears it, so
		// every send from one agent carries the whole text.
		textBuffer = new StringBuffer(1000);
		sourceMailAddress = null;
		subjectText = "(no subject)";
		server = new Smtp();
		server.setRuntimeLicense(Config.getEncodedConstant());
		try
		{
			server.addSmtpEventListener(this);
		}
		catch (TooManyListenersException ex)
		{
			int k = 8810;
			LogWriter.addEntry(k, "TOO MANY SMTP LISTENERS");
		}

		if (Config.hasFlag(32))
		{
			int l = 8402;
			LogWriter.addEntry(l,
				(new StringBuffer("Mail Server: ")).append(this.serverAddress).append(",  port: ").append(port).toString());
		}
	}

	boolean
	connect()
	{
		try
		{
			// The port is set only when it differs from 25. The From address set here is the
			// client address, which send replaces when from has been called.
			server.setMailServer(serverAddress);
			if (port != 25)
				server.setMailPort(port);
			server.setFrom(clientAddress);
			server.setReplyTo("");
			server.connect();
			return true;
		}
		catch (Exception ex)
		{
			String s = ex.getClass().getName();
			// Class names are compared exactly, so only these two types end the thread; subclasses
			// are logged as ordinary failures.
			if ("java.io.InterruptedIOException".equals(s) || "java.lang.InterruptedException".equals(s))
				throw new MonitorThreadTerminateException(true);
			int i = 8603;
			LogWriter.addEntry(i, (new StringBuffer("Failed to Connect to Server - ")).append(ex).toString());
			return false;
		}
	}

	void
	disConnect()
	{
		try
		{
			server.disconnect();
		}
		catch (TelteTixException ex)
		{
			int i = 8706;
			LogWriter.addEntry(i, (new StringBuffer("DISCONNECT ERROR - ")).append(ex).toString());
		}
	}

	public SMTPAgent
	from(String s)
	{
		sourceMailAddress = s;
		return this;
	}

	public boolean
	send()
	{
		int i = 8104;
		LogWriter.addEntry(i,
			(new StringBuffer("Sending eMail to: ")).append(destList).append(", via Mail Server at ").
				append(serverAddress).toString());
		try
		{
			if (sourceMailAddress != null)
				server.setFrom(sourceMailAddress);
			server.setSendTo(destList);
			server.setSubject(subjectText);
			server.setMessageText(textBuffer.toString());
			server.send();
			return true;
		}
		catch (TelteTixException ex)
		{
			int j = 8605;
			LogWriter.addEntry(j, (new StringBuffer("Failed to send eMail - ")).append(ex).toString());
			return false;
		}
	}

	public void
	setLocalIface(String s)
	{
		try
		{
			server.setLocalHost(s);
		}
		catch (TelteTixException ex)
		{
			LogWriter.addEntry(8611,
				(new StringBuffer("Failed to set Local Interface: ")).append(ex.getMessage()).toString());
		}
	}

	public SMTPAgent
	subject(String s)
	{
		subjectText = s;
		return this;
	}

	public SMTPAgent
	text(String s)
	{
		// Each call adds one line ending in CRLF.
		textBuffer.append(s);
		textBuffer.append("\r\n");
		return this;
	}

	public SMTPAgent
	to(String s)
	{
		// Semicolon-separated lists become comma-separated, so a;b becomes a,b. Each call replaces
		// the previous list.
		destList = s.replace(';', ',');
		return this;
	}

	public void
	connectionStatus(SmtpConnectionStatusEvent e)
	{
		if (Config.hasFlag(32))
		{
			int i = 8412;
			LogWriter.addEntry(i,
				(new StringBuffer("SMTP Connection Event: ")).append(e.connectionEvent).append(", ").append(e.description).append(" [").append(e.statusCode).append(']').toString());
		}
	}

	public void
	endTransfer(SmtpEndTransferEvent e)
	{
		if (Config.hasFlag(32))
		{
			int i = 8407;
			LogWriter.addEntry(i, "Message Text Transfer Complete");
		}
	}

	public void
	error(SmtpErrorEvent e)
	{
		int i = 8708;
		LogWriter.addEntry(i,
			(new StringBuffer("ERROR: (")).append(e.errorCode).append(") - ").append(e.description).toString());
	}

	public void
	expand(SmtpExpandEvent e)
	{
	}

	public void
	PITrail(SmtpPITrailEvent e)
	{
		if (Config.hasFlag(32))
			;
		else
		{
			int code = 8499;
			switch (e.direction)
			{
			case 0: // '\0'
				code = 8415;
				break;

			case 1: // '\001'
				code = 8414;
				break;

			default:
				code = 8413;
				break;
			}
			LogWriter.addEntry(code, e.message);
		}
	}

	public void
	startTransfer(SmtpStartTransferEvent e)
	{
		if (Config.hasFlag(32))
		{
			int i = 8409;
			LogWriter.addEntry(i, "Message Text Transfer Starting");
		}
	}

	public void
	transfer(SmtpTransferEvent e)
	{
	}
}
