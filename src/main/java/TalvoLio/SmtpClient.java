/*
 * Sends mail over SMTP, either live over a socket or by writing the same command lines to a queue
 * file that sendQueue replays later. Each public operation goes through doAction, which allows one
 * action at a time using the state field under the shared lock. The action then connects if
 * needed, greeting the server with EHLO (or HELO) and authenticating, before running
 * MAIL/SAML/SOML/SEND, EXPN, VRFY or a custom command. A connection opened only for that action is
 * closed afterwards. Recipients for To, Cc and Bcc share one Vector tagged by type, and
 * buildHeaders rebuilds headerText from the properties before each send.
 */
package TalvoLio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Reads the inherited super.result as the current server reply line, and uses the inherited lock,
 * localPath and connection helpers.
 */
public class SmtpClient extends FileTransferClient {

	// exception codes
	public static final int ERR_PROTOCOL = 161;
	/**
	 * ERR_PROTOCOL is thrown for any reply that is empty or starts with a digit other than 1, 2 or
	 * 3; notifyConnected and notifyDisconnected report the literal 162 for a nonzero status.
	 */
	public static final int ERR_COMMUNICATION = 162;
	public static final int ERR_NO_SENDER = 164;
	public static final int ERR_NO_RECIPIENT = 165;
	public static final int ERR_BUSY = 166;

	// SMTP response codes
	public static final byte[] CODE_220 = StringUtil.toBytes("220");
	/**
	 * A 250 reply seen by filterInput marks STARTTLS as ready and queues STARTTLS_CMD as the reply
	 * command.
	 */
	public static final byte[] CODE_250 = StringUtil.toBytes("250");
	public static final byte[] STARTTLS_CMD = StringUtil.toBytes("STARTTLS\r\n");
	// first lines of multi-line replies
	public static final byte[] CODE_1 = StringUtil.toBytes("220-");
	/**
	 * The trailing dash marks a continuation line of a multi-line reply, and filterInput ignores
	 * such lines.
	 */
	public static final byte[] CODE_2 = StringUtil.toBytes("250-");
	public static final int DEFAULT_TIMEOUT = 60;

	/**
	 * Only these three are named, but doAction also handles 3 MAIL, 4 reset, 5 EXPN, 6 VRFY, 7
	 * SAML, 8 SOML, 9 SEND and 10 extra command. Action 0 interrupts the running action instead of
	 * starting one.
	 */
	public static final int
		ACTION_NONE = 0,
			ACTION_CONNECT = 1,
			ACTION_DISCONNECT = 2;

	// state variables
	private int state = 0;

	// user properties
	public int maxHeaderLength = 72;
	/**
	 * When true, connectInternal tries EHLO first and falls back to HELO if EHLO raises an
	 * XmlException.
	 */
	public boolean useEhlo = true;
	/**
	 * Despite the name, this applies to every RCPT TO in sendMail, whatever the recipient's type.
	 * True rethrows the first failure; false records it and goes on.
	 */
	private boolean stopOnBccErrors = false;
	public String sender = "";
	private String toText = "";
	private String ccText = "";
	private String bccText = "";
	public String replyTo = "";
	public String subject = "";
	private String bodyText = "";
	private String contentFile = "";
	public String helloName = "";
	/**
	 * Set only through setExtraCommand, which runs it at once as action 10.
	 */
	private String extraCommand = "";
	public String authUser = "";
	public String authPassword = "";
	/**
	 * When non-empty, its address is used in MAIL FROM instead of sender's.
	 */
	public String returnPath = "";
	// 0 AUTH LOGIN, 1 AUTH CRAM-MD5, 2 AUTH NTLM, other values no AUTH
	public int authType = 0;

	/**
	 * Non-null only while queueMessage runs. While it is set, sendCommand writes lines to the file
	 * without awaiting replies, and doAction skips connecting and RSET.
	 */
	private FileOutputStream queueStream = null;
	/**
	 * After a successful replay, true renames the file to .sent; false deletes it.
	 */
	private boolean keepQueue = false;

	// internal fields
	private byte[] bodyBytes = EMPTY_BYTES;
	/**
	 * Cleared before each connection. filterInput sets it on a 250 reply when it queues STARTTLS,
	 * and the next 220 then makes filterInput return true instead of queuing HELO.
	 */
	private boolean startTlsReady = false;
	
	/**
	 * The three int fields below each add one header for the values 1 to 3; any other value adds
	 * nothing.
	 */
	public String returnReceipt = "";
	public String dispositionTo = "";
	public int priority = 0;
	public int importance = 0;
	public int sensitivity = 0;

	private FtpEventListener listener = null;
	
	// internal helpers
	private DateGenerator dateHolder = new DateGenerator();
	/**
	 * sendMail resets both generators' value to "*" once headers are written. The getters strip a
	 * leading "*" from what the generators return.
	 */
	private MessageIdGenerator messageIdGen = new MessageIdGenerator();

	/**
	 * Holds MessageRecipient entries with type 0 for To, 1 for Cc and 2 for Bcc. expn and vrfy
	 * replace the whole list with one To entry.
	 */
	public Vector recipients = new Vector();// list of MessageRecipients <0..
	/**
	 * Rebuilt by buildHeaders from the same text stored in headerText.
	 */
	public Vector headers = new Vector(); // list of Headers <0..
	/**
	 * The header block sendMail writes after DATA, followed by a blank line.
	 */
	public String headerText = "";

	/**
	 * A client that implements FtpEventListener receives every event; otherwise the fire methods
	 * do nothing. XmlExceptions from the buffer and port setup are ignored so construction cannot
	 * fail.
	 */
	public SmtpClient(Object client, Object lock) {
		super(client, lock);
		if (client instanceof FtpEventListener)
			this.listener = (FtpEventListener) client;
		setTimeoutMode(DEFAULT_TIMEOUT);
		try {
			setOutBufferSize(65536);
			setMaxLineLength(4096);
			setRemotePort(25);
		} catch (XmlException xe) {}
		clearProperties();
		expectedCount = 25;
	}

	/**
	 * Works as both getter and setter. A valueless option returns the current value; an option
	 * with a value stores it and returns "". Unknown names go to the superclass.
	 */
	public String getSetting(final NameValuePair option) throws XmlException {
		if (option.nameMatches("KeepQueue")) {
			if (option.valueless) {
				return "" + keepQueue;
			} else {
				keepQueue = option.asBoolean();
			}
		}
		else if (option.nameMatches("MaxHeaderLength")) {
			if (option.valueless) {
				return "" + maxHeaderLength;
			} else {
				setMaxHeaderLength(option.asInt());
			}
		}
		else if (option.nameMatches("Hello")) {
			if (option.valueless) {
				return "" + helloName;
			} else {
				setHelloName(option.value);
			}
		}
		else if (option.nameMatches("StopOnBccErrors")) {
			if (option.valueless) {
				return "" + stopOnBccErrors;
			} else {
				stopOnBccErrors = option.asBoolean();
			}
		}
		else return super.getSetting(option);
		return "";
	}

	/**
	 * Example: a "220" greeting without STARTTLS pending puts "HELO host\r\n" in replyCmd[0]. A
	 * "250" then queues STARTTLS, and the next "220" returns true. Continuation lines return false
	 * untouched, and any other code is reported as ERR_PROTOCOL.
	 */
	public boolean filterInput(byte[] code, boolean throwEx, byte[][] replyCmd) {
		if (ContentEncoder.compare(code, CODE_1) == 0
				|| ContentEncoder.compare(code, CODE_2) == 0) {
			return false;
		}
		else if (ContentEncoder.compare(code, CODE_220) == 0) {
			//StartTLS support, send helo
			if (startTlsReady)
				return true;
			try {
				// Line breaks are stripped so the hello name stays one command line; an empty name
				// falls back to the local host name.
				String hello = helloName.length() > 0 ? stripLineBreaks(helloName) : InetAddress.getLocalHost().getHostName();
				replyCmd[0] = StringUtil.toBytes("HELO " + hello + "\r\n");
			} catch (java.io.IOException ioe) {
				reportError(new XmlException(ioe));
			}
		}
		else if (ContentEncoder.compare(code, CODE_250) == 0) {
			startTlsReady = true;
			replyCmd[0] = STARTTLS_CMD;
			}
		else {
			reportError(new XmlException(ERR_PROTOCOL,
					"SMTP protocol error. " + StringUtil.bytesToString(code) + "."));
		}
		return false;
	}

	public void connect() throws XmlException {
		doAction(ACTION_CONNECT);
	}

	public void disconnect() throws XmlException {
		doAction(ACTION_DISCONNECT);
	}

	/**
	 * Clearing first makes getTo() return just the alias, which sendExpn sends.
	 */
	public void expn(String alias) throws XmlException {
		recipients.clear();
		recipients.add(new MessageRecipient("", alias, "", 0));
		doAction(5);
	}

	/**
	 * A missing directory throws 202, and an empty listing returns without connecting. Otherwise
	 * one connection serves every file, and the finally block disconnects even when a file throws,
	 * which stops the remaining files.
	 */
	public void sendQueue(String dir) throws XmlException {
		File queueDir = new File(dir);
		String dirStr = queueDir.getAbsolutePath();
		if (!queueDir.exists()) {
			throw new XmlException(202, "Could not find " +
					"QueueDir \"" + dirStr + "\".");
		}
		String[] queuedFiles = queueDir.list(new QueueFileFilter());
		if (queuedFiles.length == 0)
			return;
		try {
			connectInternal();
			for (int i = 0; i < queuedFiles.length; i++)
				sendQueueFile(dirStr, queuedFiles[i]);
		}
		finally {
			forceDisconnect();
		}
	}

	/**
	 * Example: "/q/msg1.queued" becomes base "/q/msg1" and is renamed to "/q/msg1.sending" before
	 * reading. The finally block then renames it to .sent, deletes it, or renames it to .failed.
	 */
	private void sendQueueFile(String dirStr, String sFile) throws XmlException {
		clear();
		if (!dirStr.endsWith(File.separator))
			dirStr += File.separator;
		String filename = dirStr + sFile;
		String baseFilename = filename.substring(0, filename.lastIndexOf("."));
		boolean success = false;
		File f = null;
		RandomAccessFile file = null;
		try {
			f = new File(filename);
			if (!f.renameTo(new File(baseFilename + ".sending"))) {
				throw new XmlException(306, "Could not create " +
						"file \"" + baseFilename + ".sending" + "\".");
			}
			f = new File(baseFilename + ".sending");
			file = new RandomAccessFile(f.getAbsolutePath(), "r");
			// Each file starts a fresh transaction on the shared connection, so state left by the
			// previous file must be discarded.
			command("RSET"); // make sure previous sessions are cleared
			String cmd = "";
			// Reads command lines up to the first empty line, or through the line "DATA",
			// whichever comes first; the rest of the file is streamed as the message body. A file
			// that ends before either one sends no body.
			while((cmd = file.readLine()) != null && cmd.length() > 0) {
				command(cmd);
				if (cmd.equals("DATA")) {
					break; // start processing body
				}
			}
			// The file is streamed in chunks the size of the out buffer, set to 65536 by the
			// constructor unless changed.
			byte[] buf = new byte[this.getOutBufferSize()];
			int numRead = 0;
			int totalRead = 0;
			fireStartTransfer(0);
			while ((numRead = file.read(buf, 0, buf.length)) > 0) {
				sendRange(buf, 0, numRead, 2);
			}
			fireEndTransfer(0);
			command(null); // signal end of data
			success = true;
		} // end try
		catch (IOException ioe) {
			// Any read error is reported as 305; success stays false, so the finally block renames
			// the file to .failed.
			throw new XmlException(305, "Could not read file.");
		} finally {
			try {
				if (file != null)
					file.close();
			} catch (IOException ioe) {}
			if (success)
				if (keepQueue) {
					if (!f.renameTo(new File(baseFilename + ".sent")))
						throw new XmlException(306, "Could " +
								"not create file \"" + baseFilename + ".sent\".");
				}
				else {
					if (!f.delete()) {
						throw new XmlException(304,
								"Could not delete file \"" + baseFilename + ".sending" +
								"\".");
					}
				}
			else
				if (!f.renameTo(new File(baseFilename + ".failed")))
					throw new XmlException(306,
							"Could not create file \"" + baseFilename + ".failed\".");
		}
	}

	/**
	 * Writes the message to a temp file and renames it to .queued. While queueStream is set,
	 * send() opens no connection. If the rename fails it tries base_0, base_1 and so on, up to
	 * index 10000. Example: "/q/t12.tmp" becomes "/q/t12.queued", or "/q/t12_0.queued" if the
	 * first rename fails.
	 */
	public String queueMessage(String queueDir) throws XmlException {
		File msgfile;
		try {
			msgfile = EventLoopClient.eventQueueBridge.createTempFile(queueDir);
		} catch (IOException ioe) {
			throw new XmlException(306, "Could not create file in \"" + queueDir + "\".");
		}
		// From here on, queueDir holds the temp file's full path, not the directory.
		queueDir = msgfile.getAbsolutePath();
		String base = null;
		try {
			openQueueStream(queueDir);
			send();
		} finally {
			closeQueueStream();
		}
		base = queueDir.substring(0, queueDir.lastIndexOf("."));
		int i = 0;
		while (!msgfile.renameTo(new File(base + ".queued")) && (i < 10000))
			base = queueDir.substring(0, queueDir.lastIndexOf(".")) + "_" + i++;
		return new File(base + ".queued").getAbsolutePath();
	}

	public void reset() throws XmlException {
		doAction(4);
	}

	public void send() throws XmlException {
		doAction(3);
	}

	public void saml() throws XmlException {
		doAction(7);
	}

	public void sendNext() throws XmlException {
		doAction(9);
	}

	public void soml() throws XmlException {
		doAction(8);
	}

	public void vrfy(String alias) throws XmlException {
		recipients.clear();
		recipients.add(new MessageRecipient("", alias, "", 0));
		doAction(6);
	}

	/**
	 * A non-null stream clears localPath so the stream and a local file are not both set.
	 */
	public void setInputStream(InputStream newValue) throws XmlException {
		super.localInputStream = newValue;
		if (super.localInputStream != null)
			super.localPath = "";
	}

	/**
	 * Always goes to the server, since no queue stream is passed.
	 */
	public void command(String cmd) throws XmlException {
		sendCommand(cmd, null);
	}

	// Sends a single command (not multiline).
	public void sendCommand(String cmd, FileOutputStream fos) throws XmlException {
		// Raise EI_PITrail event.
		if (cmd != null)
			fireProgress(0, cmd);

		// Write cmd to the queue file, or send it to the server.
		if (fos != null) {
			try {
				// The queued form gets its own CRLF, and no reply is read, so the method returns
				// at once.
				fos.write(StringUtil.toBytes(cmd + "\r\n"));
			} catch (IOException ioe) {
				throw new XmlException(304,
						ioe.getMessage());
			}
			return;
		} else {
			sendLineWithPrefix(cmd, "\r\n");
		}

		// Each pass examines super.result as the current reply line, and readLine at the bottom
		// advances it. 1xx lines keep reading, 3xx (for example 354 after DATA) returns, and 2xx
		// returns unless its fourth character is '-'.
		for (;;) {
			// Get response and raise EI_PITrail event.
			fireProgress(1, super.result);
			int len = super.result.length();
			boolean badCode = (len == 0) ? true : false;
			// Check response code to see if it start with 2 or 3.
			if (len > 0) {
				switch (super.result.charAt(0)) {
					case '1':
						break;
					case '2':
						// If last line, return. Otherwise, read next line.
						if (len > 3) {
							if (state == 5)
								fireExpand(super.result.substring(4));
							if (super.result.charAt(3) == '-') {
								break;
							}
						}
						return;
					case '3':
						// If last line, return. Otherwise, read next line.
						return;
					default:
						badCode = true;
				} // end switch
			} // end if

			// If response code not correct, raise an exception.
			if (badCode) {
				throw new XmlException(ERR_PROTOCOL, "SMTP protocol error. " +
						super.result + ".");
			}

			// If response code starts with 1..., read the next line.
			readLine();
		}
	}

	/**
	 * Null becomes "". Example: "a\r\nb" becomes "ab", so a user value cannot split one command or
	 * header into several lines.
	 */
	private static String stripLineBreaks(String value) {
		if (value == null)
			return "";
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c != '\r' && c != '\n')
				sb.append(c);
		}
		return sb.toString();
	}

	private String extractAddress(String address) {
		int startLoc = address.indexOf('<') + 1;
		int endLoc = address.indexOf('>');
		if (endLoc == -1)
			endLoc = address.length();
		if (endLoc - startLoc > 256) // cannot accommodate very long addresses
			endLoc = startLoc + 256;
		return address.substring(startLoc, endLoc);
	}

	/**
	 * Turns each name/value pair found by HeaderParser into a MimeHeader, in parse order.
	 */
	private Vector parseHeaders(String body) {
		Vector headers = new Vector();
		HeaderParser hp = new HeaderParser();
		hp.headerText = body;
		hp.parse();
		for (int i = 0; i < hp.count; i++)
			headers.add(new MimeHeader(hp.getName(i), hp.getValue(i)));
		return headers;
	}

	/**
	 * A body starting with CRLF is taken, minus those two characters, as the complete header
	 * block, and nothing is generated. Otherwise generated headers come first and the body text is
	 * appended, so it ends up inside the header block written before the blank line. Bcc is never
	 * written as a header.
	 */
	public void buildHeaders() {
		if (getBody().startsWith("\r\n")) {
			headerText = getBody().substring(2);
			headers = parseHeaders(getBody().substring(2));
			return;
		}
		StringBuffer temp = new StringBuffer();
		if (getTo().length() > 0)
			temp.append(codec.formatHeader("To: ", getTo(), maxHeaderLength) + "\r\n");
		if (sender.length() > 0)
			temp.append(codec.formatHeader("From: ", sender, maxHeaderLength) + "\r\n");
		if (codec.getCharset().length() > 0) {
			// Content-Type is added unless "content-type:" already starts the body or a line in
			// it. Example: "Hi content-type: x" finds it at 3; lastIndexOf gives -1 + 2 = 1, which
			// is not 3, so the header is still added.
			int locContentType = getBody().toLowerCase().indexOf("content-type:");
			if (locContentType == -1 || (locContentType > 0
					&& (getBody().lastIndexOf("\r\n", locContentType) + 2) !=
							locContentType)) {
				temp.append(codec.formatLine("Content-Type: text/plain; charset=" +
						codec.getCharset(), maxHeaderLength) + "\r\n");
			}
		}
		if (subject.length() > 0)
			temp.append(codec.formatHeader("Subject: ", subject, maxHeaderLength) + "\r\n");
		if (replyTo.length() > 0)
			temp.append(codec.formatHeader("Reply-To: ", replyTo, maxHeaderLength) + "\r\n");
		// Date and Message-Id are written for every generated header block.
		temp.append(codec.formatLine("Date: " + getDateHeader(), maxHeaderLength) + "\r\n");
		temp.append(codec.formatLine("Message-Id: <" + getMessageId() + ">", maxHeaderLength)
				+ "\r\n");
		if (getCc().length() > 0)
			temp.append(codec.formatHeader("Cc: ", getCc(), maxHeaderLength) + "\r\n");

		// These two values are stripped of line breaks but, unlike the headers above, not passed
		// through the codec's formatting.
		if (returnReceipt.length() > 0)
			temp.append("Return-Receipt-To: " + stripLineBreaks(returnReceipt) + "\r\n");
		if (dispositionTo.length() > 0)
			temp.append("Disposition-Notification-To: " + stripLineBreaks(dispositionTo) + "\r\n");

		switch (priority) {
		case 1:
			temp.append("Priority: Normal" + "\r\n");
			break;
		case 2:
			temp.append("Priority: Urgent" + "\r\n");
			break;
		case 3:
			temp.append("Priority: Non-Urgent" + "\r\n");
			break;
		}

		switch (importance) {
		case 1:
			temp.append("Importance: High" + "\r\n");
			break;
		case 2:
			temp.append("Importance: Normal" + "\r\n");
			break;
		case 3:
			temp.append("Importance: Low" + "\r\n");
			break;
		}

		switch (sensitivity) {
		case 1:
			temp.append("Sensitivity: Personal" + "\r\n");
			break;
		case 2:
			temp.append("Sensitivity: Private" + "\r\n");
			break;
		case 3:
			temp.append("Sensitivity: Company-Confidential" + "\r\n");
			break;
		}

		if (getBody().length() > 0)
			temp.append(getBody());
		headerText = temp.toString();
		headers = parseHeaders(temp.toString());

	}

	/**
	 * Requires a sender and at least one To recipient. It then sends MAIL FROM, RCPT TO for each
	 * non-empty address, DATA, the header block plus a blank line, the body, and a final "." line.
	 * All of these go to the server, or to queueStream when it is set.
	 */
	private void sendMail(String sendType) throws XmlException {
		// Validate required properties.
		if (sender.length() == 0) {
			throw new XmlException(ERR_NO_SENDER, "Please specify a sender (From).");
			}
		int count = 0;
		// Only type 0 is counted, so a message with only Cc or Bcc recipients throws
		// ERR_NO_RECIPIENT.
		for (int i = 0; i < recipients.size(); i++)
			if (getRecipient(i).type == 0) {
				count++;
			}
		// count : the number of primary recipients
		if (count == 0) {
			throw new XmlException(ERR_NO_RECIPIENT, "Please specify a recepient (To).");
			}
		
		// Reset the server before sending a message.
		if (queueStream == null)
			command("RSET");
		
		// Send the MAIL command with sender's email address.
		sendCommand(sendType + " FROM: <" + stripLineBreaks(extractAddress(returnPath.length() > 0 ? returnPath :
				sender)) + ">", queueStream);
		
		// Specify the recipient.
		for (int i = 0; i < recipients.size(); i++) {
			// Entries with an empty address get no RCPT TO.
			if (((MessageRecipient)recipients.elementAt(i)).address.length() == 0)
				continue;
			try {
				String recipientParam = "";
				if (getRecipient(i).options.length() > 0)
					recipientParam = " " + stripLineBreaks(getRecipient(i).options);
				sendCommand("RCPT TO: <" + stripLineBreaks(getRecipient(i).address) + ">" + recipientParam, queueStream);
			} catch (XmlException exc) {
				if (stopOnBccErrors) {
					throw exc;
				} else {
					recordError(exc);
				}
			}
		}
		
		// Send the DATA command and then stuff the message.
		sendCommand("DATA", queueStream);
		
		// Send the headers.
		sendTextToStream(headerText + "\r\n", (OutputStream) queueStream);
		// Reset only after the headers are out, because buildHeaders already read both values for
		// this message.
		dateHolder.value = "*";
		messageIdGen.value = "*";

		// sending the message body
		byte[] peekBody = getBodyBytes();
		// The progress total is the encoded content plus what available() reports. Example: 1000
		// content bytes and 4000 available give a total of 5000. Nothing is started when both are
		// zero.
		long bodyLength = available();
		long length = bodyLength + peekBody.length;
		if (length != 0) {
			segments[0].total = length;
			super.bytesTransferred = 0;
			fireStartTransfer(0);
			sendBytesTo(new ContentEncoder().encode(peekBody), 2, queueStream);
			// The localPath data is sent only when available() reported some, after the content
			// bytes.
			if (bodyLength != 0)
				sendFile(super.localPath, 2, 1, false, queueStream);
			fireEndTransfer(0);
		}
		
		// Send the end-of-data marker.
		sendTextToStream("\r\n", (OutputStream) queueStream);
		sendCommand(".", queueStream);
	}

	// Constructs and executes the SMTP command used to prepare for the I/O
	// activity in the 'DoAction' method.
	private void prepare(int action) throws XmlException {
		
		// Format the To and Cc recipients as needed.
		buildHeaders();

		// Build the command and process the action.
		switch (action) {
		// Only the four sending actions reach this switch, each with its own verb in front of "
		// FROM:".
		case 3:
			sendMail("MAIL");
			break;
		case 7:
			sendMail("SAML");
			break;
		case 8:
			sendMail("SOML");
			break;
		case 9:
			sendMail("SEND");
			break;
		}
	}

	private void sendExpn() throws XmlException {
		// getTo() holds only the alias that expn stored, so this sends "EXPN alias".
		command(codec.formatHeader("EXPN ", stripLineBreaks(getTo()), maxHeaderLength)); // to is the alias
	}

	private void sendVrfy() throws XmlException {
		command(codec.formatHeader("VRFY ", stripLineBreaks(getTo()), maxHeaderLength)); // to is the alias
		recipients.clear();
		// The recipient list ends up holding one To entry whose address is the reply line as read,
		// code included.
		recipients.add(new MessageRecipient("", super.result, "", 0));
	}

	/**
	 * Resets the message fields and recipients. Connection and auth settings, helloName, useEhlo,
	 * keepQueue, stopOnBccErrors, maxHeaderLength and the message-id generator are left as they
	 * are.
	 */
	private void clearProperties() {
		// User properties
		returnPath = "";
		returnReceipt = "";
		dispositionTo = "";
		super.localPath = "";
		contentFile = "";
		bodyText = "";
		subject = "";
		replyTo = "";
		bccText = "";
		ccText = "";
		toText = "";
		sender = "";
		dateHolder.value = "*";
		priority = 0;
		importance = 0;
		sensitivity = 0;
		recipients.clear();
	}

	/**
	 * Does nothing when already connected. The hello name is resolved before the socket opens, so
	 * a lookup failure throws without connecting. Any XmlException during greeting or
	 * authentication forces a disconnect before it is rethrown.
	 */
	private void connectInternal() throws XmlException {
		if (isConnected2())
			return;
		String currentHello = stripLineBreaks(helloName);
		if (helloName.length() == 0) {
			try {
				currentHello = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException uhe) {
				throw new XmlException(uhe);
			}
		}
		fireProgress(2, "Connecting to mail server.");
		startTlsReady = false;
		openConnection(true);
		try {
			// give the server a chance to say hello
			if (proxyMode != 2)
				command(null);
			// greet the server
			boolean isHelo = true;
			if (useEhlo) {
				try {
					command("EHLO " + currentHello);
					isHelo = false;
				} catch (XmlException xe) {}
			}
			if (isHelo) {
				command("HELO " + currentHello);
			}
			MimeCoder coder = new MimeCoder(null, super.lock);
			coder.format = 1;
			// authenticate if needed
			switch (authType) {
				case 0:
					// Authentication は LOGIN を用いる
					if (authUser.length() > 0 && authPassword.length() > 0) {
						// Runs only when both user and password are non-empty. Each is sent on its
						// own line after encoding by the MimeCoder.
						command("AUTH LOGIN");

						coder.setDecodedData(StringUtil.toBytes(authUser));
						coder.encode();
						command(StringUtil.bytesToString(coder.encodedData));

						coder.setDecodedData(StringUtil.toBytes(authPassword));
						coder.encode();
						command(StringUtil.bytesToString(coder.encodedData));
					}
					break;
				case 1:
					// get md5 challenge
					command("AUTH CRAM-MD5");
					command(StringUtil.bytesToString(computeDigest(StringUtil.toBytes(
						super.result.substring(super.result.indexOf(" ") + 1)),
						authUser, authPassword)));
					break;
				case 2:
					// NTLM takes two round trips: the first message carries no challenge, and the
					// second is built from the reply text after its first space.
					command("AUTH NTLM " + buildNtlmHeader("NTLM", authUser, authPassword, remoteHost, ""));
					command(buildNtlmHeader("NTLM", authUser, authPassword, remoteHost, super.result
							.substring(super.result.indexOf(" ") + 1)));
					break;
				default:
					break;
			}
		} catch (XmlException xe) {
			forceDisconnect();
			throw xe;
		}
	}

	/**
	 * Errors from QUIT and from closing are swallowed, so this can run in finally blocks without
	 * hiding the first error.
	 */
	private void forceDisconnect() {
		if (isConnected2()) {
			try {
				fireProgress(2, "Forcing disconnection from SMTP server.");
				command("QUIT");
			} catch (Exception e) {
					/* ignore exception when quitting */
			}
			try {
				// waits for the close, so its events cannot reach a following connection
				openConnection(false);
			} catch (Exception e) {
					/* ignore exception when closeing */
			}
		}
	}

	public void clear() {
		super.resetState();
	}

	///////////////////////////////////////////////////////////////////////
	// Method definitions
	///////////////////////////////////////////////////////////////////////
	public boolean isIdle() {
		return state == 0;
	}

	/**
	 * Action 0 interrupts without taking the lock or checking state. Any other action fails with
	 * ERR_BUSY while one is running. persistent is captured before the action, so send() on an
	 * idle client connects and disconnects, while a connection from connect() stays open.
	 */
	public void doAction(int action) throws XmlException {
		if (action == 0) {
			signalInterrupt();
			return;
		}
		synchronized (super.lock) {
			if (state != 0) {
				throw new XmlException(ERR_BUSY, "Busy performing " +
						"current action.");
			}
			clear();
			state = action;
		}

		// Check if a persistent connection exists.
		boolean persistent = (isConnected2() ||
				action == ACTION_CONNECT) ? true : false;

		try {
			switch (action) {

			case ACTION_CONNECT:
				connectInternal();
				break;

			case ACTION_DISCONNECT:
				forceDisconnect();
				break;

			case 5: // EXPN
				connectInternal();
				sendExpn();
				break;

			case 4: // reset
				clearProperties();
				break;

			case 10: // extra command
				connectInternal();
				if (extraCommand.length() > 0)
					command(extraCommand);
				break;

			case 3: // MAIL
			case 7: // SAML
			case 8: // SOML
			case 9: // SEND
				if (queueStream == null)
					connectInternal();
				prepare(action);
				break;

			case 6: // VRFY
				connectInternal();
				sendVrfy();
				break;
			}
		} catch (XmlException xe) {
			// The action's XmlException is handed to reportError rather than rethrown directly.
			reportError(xe);
		} finally {
			if (!persistent)
				forceDisconnect();
			synchronized (super.lock) {
				try {
					// With an error recorded, code 201 also triggers doConnect(false, false)
					// before finishRequest. The inner finally always returns state to 0 so the
					// next action is accepted.
					if (lastError != null) {
						if (((XmlException)lastError).code == 201) {
							doConnect(false, false);
						}
						finishRequest();
					}
				} finally {
					state = 0;
				}
			}
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * ensureRecipient runs first, so an out-of-range index throws 202, and a null slot comes back
	 * as an empty recipient.
	 */
	public MessageRecipient getRecipient(int messageRecipientIndex) throws XmlException {
		ensureRecipient(messageRecipientIndex);
		return (MessageRecipient)recipients.elementAt(messageRecipientIndex);
	}

	public void ensureRecipient(int index) throws XmlException {
		if (index < 0 || index >= recipients.size())
			throw new XmlException(202, "Invalid MessageRecipientIndex");
		else if (recipients.elementAt(index) == null)
			recipients.setElementAt(new MessageRecipient(), index);
	}

  ///////////////////////////////////////////////////////////////////////
  // Property definitions
  ///////////////////////////////////////////////////////////////////////

	public void setAuthUser(String newValue) {
		authUser = newValue != null ? newValue : "";
	}

	public void setAuthPassword(String newValue) {
		authPassword = newValue != null ? newValue : "";
	}

	public String getHost() {
		return super.remoteHost;
	}

	/**
	 * Any XmlException from setRemoteHost is rethrown unchanged.
	 */
	public void setHost(String newValue) throws XmlException {
		try {
			setRemoteHost(newValue);
		} catch (XmlException hmm) {
			throw hmm;
		}
	}

	public int getPort() {
		return super.remotePort;
	}

	public void setPort(int port) throws XmlException {
		setRemotePort(port);
	}

	public void setSender(String newValue) {
		sender = newValue != null ? newValue : "";
	}

	/**
	 * Stepping i back after a removal rechecks the slot the next element shifted into. Example:
	 * for [To a, Cc b, To c] with type 0, a is removed, then b is checked at index 0, then c is
	 * removed.
	 */
	private void removeRecipients(int type) {
		for (int i = 0; i < recipients.size(); i++)
			if (((MessageRecipient)recipients.get(i)).type == type) {
				recipients.removeElementAt(i);
				i--;
			}

	}

	/**
	 * Replaces all To entries and treats null as "". The new entries are appended at the end, so
	 * Cc and Bcc entries keep their places ahead of them.
	 */
	public void setTo(String newValue) {
		toText = newValue != null ? newValue : "";
		HeaderTokenEnumerator formatter = new HeaderTokenEnumerator(toText);
		removeRecipients(0);
		while (formatter.hasMoreElements()) {
			String name = formatter.getLastToken();
			String address = ((String)formatter.nextElement()).trim();
			recipients.add(new MessageRecipient(name, address, "", 0));
		}
	}

	/**
	 * Joins the To addresses in list order with ", ". This feeds the To header and the EXPN and
	 * VRFY argument.
	 */
	public String getTo() {
		StringBuffer to = new StringBuffer();
		for (int i = 0; i < recipients.size(); i++) {
			MessageRecipient recipient = (MessageRecipient)recipients.elementAt(i);
			if (recipient.type == 0) {
				if (to.length() != 0) {
					to.append(", ");
				}
				to.append(recipient.address);
			}

		} // end of for (int i=0
		return to.toString();
	}

	public String getCc() {
		StringBuffer cc = new StringBuffer();
		for (int i = 0; i < recipients.size(); i++) {
			MessageRecipient recipient = (MessageRecipient)recipients.elementAt(i);
			if (recipient.type == 1) {
				if (cc.length() != 0) {
					cc.append(", ");
				}
				cc.append(recipient.address);
			}
		}
		return cc.toString();
	}

	/**
	 * Nothing in this class writes Bcc into headers; Bcc addresses only reach RCPT TO.
	 */
	public String getBcc() {
		StringBuffer bcc = new StringBuffer();
		for (int i = 0; i < recipients.size(); i++) {
			MessageRecipient recipient = (MessageRecipient)recipients.elementAt(i);
			if (recipient.type == 2) {
				if (bcc.length() != 0) {
					bcc.append(", ");
				}
				bcc.append(recipient.address);
			}

		} // end of for (int i=0
		return bcc.toString();
	}

	public void setReturnPath(final String newValue) {
		returnPath = StringUtil.normalize(newValue);
	}

	public void setCc(String newValue) {
		ccText = newValue != null ? newValue : "";
		HeaderTokenEnumerator formatter = new HeaderTokenEnumerator(ccText);
		removeRecipients(1);
		while (formatter.hasMoreElements()) {
			String name = formatter.getLastToken();
			String address = ((String)formatter.nextElement()).trim();
			recipients.add(new MessageRecipient(name, address, "", 1));
		}
	}

	public void setBcc(String newValue) {
		bccText = newValue != null ? newValue : "";
		HeaderTokenEnumerator formatter = new HeaderTokenEnumerator(bccText);
		removeRecipients(2);
		while (formatter.hasMoreElements()) {
			String name = formatter.getLastToken();
			String address = ((String)formatter.nextElement()).trim();
			recipients.add(new MessageRecipient(name, address, "", 2));
		}
	}

	public void setReplyTo(String newValue) {
		replyTo = newValue != null ? newValue : "";
	}

	/**
	 * A leading "*" is stripped, so "*Mon" is returned as "Mon".
	 */
	public String getDateHeader() {
		String value = dateHolder.getDate();
		if (value.startsWith("*")) {
			return value.substring(1);
		} else {
			return value;
		}
	}

	public void setDateHeader(String dateHeader) {
		dateHolder.value = dateHeader;
	}

	public void setSubject(String newValue) {
		subject = newValue != null ? newValue : "";
	}

	public String getBody() {
		return bodyText;
	}

	public final void setBody(String body) {
		setBodyText(body);
	}

	/**
	 * The stored text is what buildHeaders appends to the header block.
	 */
	public void setBodyText(String text) {
		bodyText = ensureTerminator(text);
	}

	/**
	 * Encoded lazily from contentFile and cached until setContentFile clears it. An encoding
	 * failure caches an empty array, so the message goes out without that content.
	 */
	public byte[] getBodyBytes() {
		if (bodyBytes == null) {
			try {
				bodyBytes = codec.encode(contentFile);
			} catch (XmlException hmm) {
				bodyBytes = EMPTY_BYTES;
			}
		}
		return bodyBytes;
	}

	public String getBodyString() {
		return StringUtil.bytesToString(getBodyBytes());
	}

	public void setContentFile(String newValue) throws XmlException {
		contentFile = newValue != null ? newValue : "";
		bodyBytes = null;
	}

	public void setHelloName(String newValue) {
		helloName = newValue != null ? newValue : "";
	}

	public void setMaxHeaderLength(int newValue) {
		// Negative values are clamped to 0.
		maxHeaderLength = newValue > 0 ? newValue : 0;
	}

	/**
	 * Runs the command at once. With no open connection, it connects and closes again, and an
	 * empty command only does that connect and close.
	 */
	public void setExtraCommand(String newValue) throws XmlException {
		extraCommand = newValue != null ? newValue : "";
		doAction(10);
	}

	/**
	 * Any stream left open is closed first; an open failure is reported as 303.
	 */
	private void openQueueStream(String filename) throws XmlException {
		synchronized (super.lock) {
			try {
				closeQueueStream();
				queueStream = new FileOutputStream(filename);
			} catch (IOException ioe) {
				throw new XmlException(303,
						ioe.getMessage());
			}
		}
	}

	private void closeQueueStream() {
		synchronized (super.lock) {
			if (queueStream != null) {
				try {
					queueStream.close();
				} catch (IOException ioe) {} finally {
					// The field is cleared even if close fails, so later sends go to the server
					// again.
					queueStream = null;
				}
			}
		}
	}

	public void setReturnReceipt(String newValuee) throws XmlException {
		returnReceipt = StringUtil.normalize(newValuee);
	}

	public String getMessageId() {
		// Generated from the sender, with a leading "*" stripped like the date.
		String value = messageIdGen.generate(sender);
		if (value.startsWith("*")) {
			return value.substring(1);
		} else {
			return value;
		}
	}

	public void setMessageIdSuffix(String messageIdSuffix) throws XmlException {
		// Stores the value in the generator, which getMessageId reads.
		messageIdGen.value = messageIdSuffix;
	}

	public void setDispositionTo(String dispositionTo) throws XmlException {
		this.dispositionTo = StringUtil.normalize(dispositionTo);
	}

	public void notifyConnectionStatus(String connectionEvent, int statusCode,
			String description, String socketType) {
		// socketType is ignored; the other values go straight to the listener.
		if (listener != null)
			listener.fireConnectionStatus(connectionEvent, statusCode, description);
	}

	public void notifyConnected(int statusCode, String description) {
		if (statusCode == 0) {
			fireProgress(2, "Connected.");
		} else {
			// A nonzero status is reported as code 162 whatever the description says.
			reportError(new XmlException(162,
					"Error communicating with server."));
		}
	}

	public void notifyDisconnected(int statusCode, String description) {
		if (statusCode == 0) {
			fireProgress(2, "Disconnected.");
		} else {
			reportError(new XmlException(162,
					"Error communicating with server."));
		}
	}
	
	public void fireStartTransfer(int direction) {
		if (listener != null)
			listener.fireStartTransfer(direction);
	}
	
	public void onTransfer(int direction, long progress, byte[] text) {
		if (listener != null)
			listener.fireTransfer(direction, progress, segments[direction].progress(progress));
	}

	public void fireEndTransfer(int direction) {
		if (listener != null)
			listener.fireEndTransfer(direction);
	}

	public void fireError(int errorCode, String description) {
		if (listener != null)
			listener.fireError(errorCode, description);
	}

	public void fireProgress(int direction, String message) {
		if (listener != null)
			listener.firePITrail(direction, message);
	}

	public void fireExpand(String address) {
		if (listener != null)
			listener.fireExpand(address);
	}

}
