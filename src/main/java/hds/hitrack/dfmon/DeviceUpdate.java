package hds.hitrack.dfmon;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Manage access to the DVM device and retrieve new operational info
 */

final class DeviceUpdate extends CallHomeRecord {
	////////////////////////////////////////////////////////////////////////////
	//  LOCAL CLASS CONSTANTS
	////////////////////////////////////////////////////////////////////////////
	private static final int	LOG_BASE = 90000;

	////////////////////////////////////////////////////////////////////////////
	//  SLOT CONSTANTS
	////////////////////////////////////////////////////////////////////////////
	static final int		productNameSlot				= 15;
	static final int		lastErrorDateSlot			= 16;
	static final int		lastCfgDateSlot				= 17;

	static final int		spareSlot					= 18;
	static final int		NO_SLOT						= -1;

	////////////////////////////////////////////////////////////////////////////
	//  LOCAL CLASS FIELDS
	////////////////////////////////////////////////////////////////////////////
	private LocalAddressEntry		server;
	private Date					lastPrdDate;
	private Date					lastFalDate;

	////////////////////////////////////////////////////////////////////////////
	//  CONSTRUCTOR (INITIAL CREATION)
	//
	//  NAME				MANAGED NAME
	//  HOST				ADDRESS USED TO RETRIEVE DATA
	//	CLSSNAME			CLASS IMPLEMENTING THIS RECORD TYPE
	////////////////////////////////////////////////////////////////////////////
	DeviceUpdate( String name, String path, String clssname, String host)
	{
		// Must match the type code passed by the reconstructing constructor.
		super( '\u0103');
		// A null or blank host is replaced so the address entry is always built with a non-empty
		// name.
		if (host == null || host.trim().length() < 1)
		{
			host = "NOT_SET";
		}
		server = new LocalAddressEntry( host, 1);
		// Space reservation and the first write happen under one lock, so no other holder of the
		// lock can take the reserved address in between.
		synchronized (DataStore.lock)
		{
			//  RESERVE OUR SPACE AND INITIALIZE FIELDS
			address = DataStore.findSpace( flags);
			initFields();

			//  INSERT SUPPLIED INITIAL VALUES
			fields[0].setValue( name);
			fields[1].setValue( path);
			fields[3].setValue( clssname);
			fields[4].setValue( "New Entry");

			//  POINT TO OUR SERVER ADDRESS, ONLY.
			((LongField)fields[12]).setValue( server.getAddress());
			((LongField)fields[14]).setValue( 0L);
			((IntField)fields[6]).setValue( 12309);

			//  WRITE THE NEW RECORD
			DataStore.writeRecord( this);
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	//  CONSTRUCTOR (RECONSTRUCTING FROM RECORD)
	////////////////////////////////////////////////////////////////////////////
	DeviceUpdate( RandomAccessFile file) throws IOException
	{
		super( '\u0103');
		initFields();
		// Fields are read in array order, so the slot numbers set in initFields define how stored
		// records are read back. Renumbering a slot changes what existing records load into it.
		for (int xx=0; xx<fields.length; xx++)
		{
			fields[xx].read( file);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//  RECORD CONSTRUCTION FIELD INITIALIZATION
	////////////////////////////////////////////////////////////////////////////
	private void initFields()
	{
		//  MANAGEMENT FIELDS FROM SUPERCLASS
		super.initFields( spareSlot);

		//  DEVICE-SPECIFIC FIELDS
		fields[productNameSlot]		= new InputField( "Product Name",   40);
		fields[lastErrorDateSlot]	= new DateField( "Last Error Date", 0L);
		fields[lastCfgDateSlot]		= new DateField( "Last Cfg Date", 0L);
	}
	
	////////////////////////////////////////////////////////////////////////////
	//  DOWNLOAD FILE IN BINARY MODE, UNZIP JAR FILES WITHIN
	//
	//  URLPATH				EXTENSION (/***) APPENDED TO HTTP SERVER
	//  SUBDIR				SUBDIRECTORY WITHIN BASE FOR THIS DEVICE
	////////////////////////////////////////////////////////////////////////////
	private boolean downloadFile( String urlpath, String subdir)
	{
		String type = "download";
		URL  url;
		InputStream			in			= null;
		OutputStream		out			= null;
		int					total		= 0;
		byte []				buf			= new byte[1024];
		boolean 			success		= false;

		// The listing uses the same port, so the two must be changed together.
		IpAddressPort pair = new IpAddressPort(
			server.getIpName(), 23015);
		String _url = "http://" + pair.host + ':' + pair.port + '/' +
				getRemoteBasePath() + '/' + subdir + '/' + urlpath;

		//  BUILD LOCAL DIRECTORY PATH TO THIS FILE
		String dir = DeviceFileStorePoll.fileStoreDir + File.separatorChar +
				getLocalDirectoryName() + File.separatorChar + subdir;
		LogWriter.addEntry( LOG_BASE + 110,
				"Device " + toString() + " download start: " + _url);

		//  INSURE SOURCE IS VALID
		try
		{
			//  ACCESS THE STREAM AND GENERATE TARGET FILE
			url		= new URL( _url);
			in		= new BufferedInputStream( url.openStream());
			String path = dir + File.separatorChar + urlpath;
			File targ = new File( path);
			//  NAMES FROM THE LISTING MUST NOT LEAD OUT OF THIS DEVICE'S STORE
			if (!targ.getCanonicalPath().startsWith( new File( DeviceFileStorePoll.fileStoreDir +
					File.separatorChar + getLocalDirectoryName()).getCanonicalPath() + File.separatorChar))
			{
				throw new IOException( "Path outside the file store: " + path);
			}
			// Directories are created only after the check, so a rejected name leaves nothing on
			// disk.
			new File( dir).mkdirs();
			out		= new FileOutputStream( targ);
 
			//  COPY THE STREAM TO THE LOCAL FILE
			int read;
			while ((read = in.read( buf)) > 0)
			{
				out.write( buf, 0, read);
				total += read;
			}
			// Streams are closed and nulled here, so the finally block does not close them again.
			// The file is also complete before JarFile opens it.
			in.close();
			in = null;
			out.close();
			out = null;
			LogWriter.addEntry( LOG_BASE + 111,
					"Download complete: " + path + 
					", Length=" + total);

			//  UNZIP IF THIS IS A JAR FILE
			if (urlpath.endsWith( ".jar"))
			{
				// Changing the stage text lets the failure log say whether the download or the
				// unzip failed.
				type = "unzip";

				//  UNZIP EACH ENTRY
				JarFile jar = new JarFile( path);
				Enumeration jenum = jar.entries();
				while (jenum.hasMoreElements())
				{
					ZipEntry entry = (ZipEntry)jenum.nextElement();
					in = jar.getInputStream( entry);

					// Entry names are flattened so every entry lands directly in dir; for example
					// a/b.txt becomes a_b.txt.
					String zpath = dir + File.separatorChar +
							entry.getName().replace( '/', '_').replace( '\\', '_');
					File zf = new File( zpath);
					out = new FileOutputStream( zf);
					int xx;
					while ((xx = in.read( buf)) > 0)
					{
						out.write( buf, 0, xx);
					}
					in.close();
					in = null;
					out.close();
					out = null;
					LogWriter.addEntry( LOG_BASE + 112,
							"Unzipped: " + zpath);
				}
			}
			// True only when the download and every unzip step completed.
			success = true;
		}
		catch (MalformedURLException eurl)
		{
			LogWriter.addEntry( LOG_BASE + 513,
					"File Download, Bad URL: " + _url);
		}
		catch (IOException eio)
		{
			LogWriter.addEntry( LOG_BASE + 514,
					"Failed to " + type + ": [" + _url + "] - " + eio);
		}
		finally
		{
			// Closes whatever an exception left open. Close failures are ignored, because the
			// outcome is already decided.
			try
			{
				if (in != null)			in.close();
				if (out != null)		out.close();
			}
			catch (IOException e)
			{
			}
		}

		//  INDICATE SUCCESSFUL DOWNLOAD
		return success;
	}
	
	////////////////////////////////////////////////////////////////////////////
	//  READ A DIRECTORY FROM THE DEVICE
	//
	//  PATH				ADDITIONAL PATH TO FETCH
	//  RETURN VALUE		LIST OF DIRECTORY ENTRIES PARSED FROM THE
	//						HTML LISTING
	////////////////////////////////////////////////////////////////////////////
	private FileName []	listDirectory( String path)
	{
		//  PACKAGE THE URL
		IpAddressPort pair = new IpAddressPort(
			server.getIpName(), 23015);
		String url = "http://" + pair.host + ':' + pair.port + '/' +
				getRemoteBasePath() + '/';
		// With a null path the device's base directory is listed.
		if (path != null)
		{
			url += path + '/';
		}
		LogWriter.addEntry( LOG_BASE + 115,
				"Get Directory: " + url);

		//  EXECUTE THE URL AND PARAPHRASE THE RESULT
		URLConnection		stream;
		BufferedInputStream	in;
		BufferedReader		reader;
		String				line;

		final String	START_TOKEN		= "<LI>";
		final String	START_BRACKET	= "<A HREF=\"";
		final String	END_BRACKET		= "\">";
		final String	END_LINK		= "</A>";

		try
		{
			stream	= (new URL( url)).openConnection();
			in		= new BufferedInputStream( stream.getInputStream());
			reader	= new BufferedReader( new InputStreamReader( in));
			Vector fieldList = new Vector( 10);

			int xx, yy, zz;
			String name = null;
			String date = null;
			String type = null;
			FileName fn;

			while ((line = reader.readLine()) != null)
			{
				// Only lines containing <LI> and a complete link are kept. Each search starts
				// after the previous match. Example: <LI><A HREF="PRD">PRD</A> gives href PRD and
				// text PRD.
				if ((xx = line.indexOf( START_TOKEN)) < 0)
				{
					continue;
				}
				if ((xx = line.indexOf( START_BRACKET)) < 0)
				{
					continue;
				}
				if ((yy = line.indexOf( END_BRACKET, xx)) < 0)
				{
					continue;
				}
				if ((zz = line.indexOf( END_LINK, yy)) < 0)
				{
					continue;
				}
				// The first argument is the raw HREF value; the second is the trimmed link text.
				fn = new FileName(
						line.substring( xx + START_BRACKET.length(), yy),
						line.substring( yy + END_BRACKET.length(), zz).trim());
				fieldList.add( fn);
			}
			FileName [] fields = (FileName [])fieldList.toArray(
					new FileName[fieldList.size()]);
			return fields;
		}
		catch (MalformedURLException eurl)
		{
			LogWriter.addEntry( LOG_BASE + 516,
					"GetDirectory, Bad URL: " + url);
		}
		catch (IOException eio)
		{
			LogWriter.addEntry( LOG_BASE + 517,
					"GetDirectory: IO Failure: " + url + "; " + eio);
		}

		//  FAILED TO GET VALID RESPONSE
		updateStatus( 15, 2);
		// Null is returned only when the base listing fails, which poll treats as no access. A
		// failed subdirectory gives an empty array, so poll's loops simply run zero times.
		return (path == null) ? null : new FileName[0];
	}

	////////////////////////////////////////////////////////////////////////////
	//  RETURN MANAGABLE FIELDS
	//
	//  FIELDINDEX			SELECTED FIELD TO RETRIEVE
	//  RETURN VALUE		CALLER'S VALUE, FORMATTED
	//
	//  O V E R R I D E                                       O V E R R I D E
	////////////////////////////////////////////////////////////////////////////
	String getField( final int fieldindex)
	{
		// Negative pseudo-indices are answered here before the superclass sees them.
		switch (fieldindex)
		{
			case -11 :
				return "Software";

			case -10 :
				return fields[productNameSlot].toString();
		}
		return super.getField( fieldindex);
	}

	////////////////////////////////////////////////////////////////////////////
	//  RETURN THE LOCAL DIRECTORY NAME (MAY NOT BE THE MANAGMENT NAME...)
	////////////////////////////////////////////////////////////////////////////
	String getLocalDirectoryName()
	{
		return getAddress( 1).getIpName();
	}

	////////////////////////////////////////////////////////////////////////////
	//  RETURN THE REMOTE ROOT PATH ON THE DEVICE
	////////////////////////////////////////////////////////////////////////////
	String getRemoteBasePath()
	{
		return "program/HiRSA/DeviceManager";
	}

	////////////////////////////////////////////////////////////////////////////
	//  RUN AUTO UPDATE BASED ON CONTROLLER PROTOCOL
	////////////////////////////////////////////////////////////////////////////
	protected boolean poll()
	{
		//  SETUP DIRECTORY SCAN
		boolean	prdFlag		= false;
		int		found		= 0;
		Vector	vec			= null;
		Hashtable dirDates	= new Hashtable();
		String	status		= "Okay";
		FileName []	entries;
		// The constructor's address entry is replaced by the record's stored address 1 on every
		// poll.
		server = getAddress( 1);
		// Must run before the scan, because lastFalDate and lastPrdDate filter what is fetched.
		computeLatestDates();
		// The long cast keeps the product from overflowing int: 30 days is 2,592,000,000 ms, which
		// is above 2,147,483,647.
		Date limit = new Date( (new Date()).getTime() -
				( ((long)DeviceFileStorePoll.softMonDays) * 24L * 3600L * 1000L));

		//  READ CONTROLLER DIRECTORY ENTRIES
		if ((entries = listDirectory( null)) == null)
		{
			//  NO ACCESS TO THIS DEVICE
			server.setStatusBits( 240, 16);
			callHome( 2, "No Access", null);
			return false;
		}

		//  SCAN FOR NEED FOR ANY SUBDIRETORIES
		for (int xx=0; xx<entries.length; xx++)
		{
			//  REMEMBER IF THERE IS A PRD DIRECTORY
			if (entries[xx].getFileName().equalsIgnoreCase( "PRD"))
			{
				prdFlag = true;
			}

			//  ONLY EVALUATE DECODED ENTRIES
			else if (entries[xx].decode())
			{
				//  ONLY RECENT DIRECTORIES NEWER THAN THE LAST FAL FILE
				if (	(entries[xx].getFlags() & 2) != 0							&&
						entries[xx].getDate().after( limit)							&&
						entries[xx].getDate().after( lastFalDate))
				{
					//  REMEMBER DIRECTORY TO FETCH
					if (vec == null)
					{
						vec = new Vector();
					}
					vec.add( entries[xx].getFileName());
					// Each directory's date is kept so lastErrorDate can be set once that
					// directory has been processed.
					dirDates.put( entries[xx].getFileName(), entries[xx].getDate());
				}
				else
				{
					LogWriter.addEntry( LOG_BASE + 124,
						"Ignore directory " + entries[ xx].getFileName()); 
				}
			}
		}
		setDate2( 7);
		server.setStatusBits( 240, 32);

		//  CHECK PRD DIRECTORY FOR BETTER FILE
		if (prdFlag)
		{
			found = 0;
			int latest = -1;
			// Starting from the newest local PRD date means only a newer file on the device is
			// downloaded. Otherwise latest stays -1.
			Date prdLatest = lastPrdDate;
			entries = listDirectory( "PRD");

			for (int xx=0; xx<entries.length; xx++)
			{
				if (entries[xx].decode() &&
					(entries[xx].getFlags() & 1) != 0 &&
					entries[xx].getFirstToken().equalsIgnoreCase( "PRD"))
				{
					// These are set for every matching file, so with several files the last one in
					// the listing wins, not the latest one.
					setProductName( entries[xx].getSecondToken());
					setField( 2, entries[xx].getThirdToken());
					found++;

					//  REMEMBER THE LATEST PRD FILE
					if (entries[xx].getDate().after( prdLatest))
					{
						latest = xx;
						prdLatest = entries[xx].getDate();
					}
				}
			}

			//  MAKE SURE THE NUMBER OF FILES FOUND IS ACCEPTABLE
			switch (found)
			{
				case 0	:
					LogWriter.addEntry( LOG_BASE + 521,
							"No PRD file");
					break;

				case 1	:
					break;

				default	:
					LogWriter.addEntry( LOG_BASE + 522,
							"Multiple (" + found + ") PRD files");
					break;
			}

			//  DOWNLOAD CONTROLLER'S .PRD FILE (LATEST)
			if (latest >= 0 && downloadFile( entries[ latest].getFileName(), "PRD"))
			{
				setDate4( lastCfgDateSlot, prdLatest);
			}
		}
		else
		{
			LogWriter.addEntry( LOG_BASE + 623,
					"NO PRD DIRECTORY");
		}

		//  DOWNLOAD ANY FAL, PRD OR RAS REPORTS
		if (vec != null)
		{
			String dir;
			String [] dirs = (String [])vec.toArray( new String[ vec.size()]);
			// Directories are processed in name order, so lastErrorDate ends at the date of the
			// last name processed.
			Arrays.sort( dirs);
			for (int xx=0; xx<dirs.length; xx++)
			{
				entries = listDirectory( dir = dirs[xx]);
				for (int yy=0; yy<entries.length; yy++)
				{
					if (	entries[yy].decode()								&&
							(entries[yy].getFlags() & 1) != 0)
					{
						// A substring test: any first token that occurs within this text passes,
						// such as FAL, PRD or RAS.
						if ("FAL PRD RAS".indexOf( entries[yy].getFirstToken()) >= 0)
						{
							if (downloadFile( entries[yy].getFileName(), dir))
							{
								setDate4( lastErrorDateSlot, entries[yy].getDate());
								status = entries[yy].getFirstToken() + ' ' +
										NetUtil.formatDate( entries[yy].getDate(),
												NetUtil.slashDateTime); 
								// The report is loaded only when the call-home succeeds.
								if (callHome( 4, status,
										"Received " + entries[yy].getFileName() + " file"))
								{
									loadReport(	entries[yy], dir);
								}
							}
						}
						else
						{
							LogWriter.addEntry( LOG_BASE + 124,
									"Ignore file " + entries[ yy].getFileName()); 
						}
					}
				}
				// Set even when the directory yielded no downloads, so that directory is not
				// fetched again.
				setDate4( lastErrorDateSlot, (Date)dirDates.get( dir));
			}
		}

		//  PROCESS THE DEVICE, UPDATING THE STATUS, ETC.
		setDate2( 8);
		updateStatus( 15, 1);
		setField( 4, status);
		// The address entry is written before this record.
		DataStore.writeRecord( server);
		DataStore.writeRecord( this);
		return true;
	}

	////////////////////////////////////////////////////////////////////////////
	//  GENERATE A REPORT USING THE PRD .JAR FILE
	//
	//  REPORTTYPE			TYPE OF REPORT TO GENERATE
	////////////////////////////////////////////////////////////////////////////
	void produceReport( final char reportType)
	{
		String jarPath		= null;
		String reportPath	= null;
		FileName []		fnlist;
		ReportFile		report		= null;
		boolean			success		= false;
		String jarName		= "jarprddvm";

		String dir = DeviceFileStorePoll.fileStoreDir + File.separatorChar +
				getLocalDirectoryName();
		fnlist = FileName.readDirectory( dir);
		if (fnlist == null)
		{
			LogWriter.addEntry( LOG_BASE + 502,
					"No Report Files Available For Device: " + toString());
			return;
		}

		//  SEARCH FOR THE PRD SUBDIRECTORY
		for (int xx=0; xx<fnlist.length && reportPath == null; xx++)
		{
			if (fnlist[xx].getFileName().equalsIgnoreCase( "prd"))
			{
				reportPath = dir + File.separatorChar +
						fnlist[ xx].getFileName();
			}
		}
		if (reportPath == null)
		{
			LogWriter.addEntry( LOG_BASE + 503,
					"No PRD Directory For Device: " + toString());
			return;
		}

		//  LOOK FOR FIRST MATCHING JAR FILE
		fnlist = FileName.readDirectory( reportPath);
		for (int xx=0; jarPath == null && xx<fnlist.length; xx++)
		{
			if (	fnlist[xx].decode()																&&
					(fnlist[xx].getFlags() & 1) != 0												&&
					fnlist[xx].getFirstToken().equals( "PRD")										&&
					fnlist[xx].getLastToken().equals( "JAR")
				)
			{
				jarPath = reportPath + File.separatorChar +
						fnlist[ xx].getFileName();
				// Built from the last, first and second tokens; for example, tokens PRD, DVM and
				// JAR give jarprddvm, the same form as the default.
				jarName =  (fnlist[xx].getLastToken() + fnlist[xx].getFirstToken() +
						fnlist[xx].getSecondToken()).toLowerCase();
				setDate4( 11, fnlist[xx].getDate());
			}
		}
		if (jarPath == null)
		{
			LogWriter.addEntry( LOG_BASE + 504,
					"No PRD Jar File in PRD Directory For: " + toString());
			return;
		}

		//  GENERATE THE REPORT FROM THE RETRIEVED JAR FILE
		try
		{
			report = new ReportFile( this, jarName, reportType);
			File jar = new File( jarPath);
			InputStream is = new FileInputStream( jar);
			byte [] b = new byte[1024];
			int read;
			while ((read = is.read( b)) > 0)
			{
				report.appendBytesWithLength( b, read);
			}
			is.close();
			success = true;
		}
		catch (FileNotFoundException efnf)
		{
			LogWriter.addEntry( LOG_BASE + 505,
					"Download File Not Found: " + jarPath);
		}
		catch (IOException ioe)
		{
			LogWriter.addEntry( LOG_BASE + 606,
					"FAILED TO CREATE REPORT: " + ioe);
		}
		report.closeReport( success);
	}

	////////////////////////////////////////////////////////////////////////////
	//  GENERATE A REPORT USING THE CALL HOME ERROR FILE
	//
	//  FNAME				NAME OF FILE TO USE FOR REPORTING
	//  SUBDIR				CONTROLLER SUBDIRECTORY FOR FILE
	////////////////////////////////////////////////////////////////////////////
	private void loadReport( FileName fname, String subdir)
	{
		String path = DeviceFileStorePoll.fileStoreDir + File.separatorChar +
				getLocalDirectoryName() + File.separatorChar + subdir +
				File.separatorChar + fname.getFileName();
		ReportFile report = null;
		boolean success	= false;
		setDate4( 11, fname.getDate());
		String jarName =  (fname.getLastToken() + fname.getFirstToken() +
				fname.getSecondToken()).toLowerCase();

		//  GENERATE THE REPORT FROM THE ERROR FILE
		try
		{
			report = new ReportFile( this, jarName, 'I');
			File file = new File( path);
			InputStream is = new FileInputStream( file);
			byte [] b = new byte[1024];
			int read;
			while ((read = is.read( b)) > 0)
			{
				report.appendBytesWithLength( b, read);
			}
			is.close();
			success = true;
		}
		catch (FileNotFoundException efnf)
		{
			LogWriter.addEntry( LOG_BASE + 525,
					"Download File Not Found: " + path);
		}
		catch (IOException ioe)
		{
			LogWriter.addEntry( LOG_BASE + 526,
					"Failed to create Report: " + ioe);
		}
		report.closeReport( success);
	}

	////////////////////////////////////////////////////////////////////////////
	//  FIGURE LATEST DATES ON FILES ON THE DEVICE-SIDE
	////////////////////////////////////////////////////////////////////////////
	private boolean computeLatestDates()
	{
		boolean success = false;
		// Reset to the epoch on every call, so a device with no local files accepts everything
		// inside the monitoring window.
		lastPrdDate = new Date( 0L);
		lastFalDate = new Date( 0L);
		String dir = DeviceFileStorePoll.fileStoreDir + File.separatorChar +
				getLocalDirectoryName();
		FileName [] fnlist = FileName.readDirectory( dir);
		// A missing or empty local store counts as success, with both dates left at the epoch.
		if (fnlist == null || fnlist.length < 1)
		{
			success = true;
		}
		else
		{
			//  LOOK FOR HIGHEST LEVEL DIRECTORY FOR FAL FILE DATES	
			int fileIdx = -1;
			for (int xx=0; xx<fnlist.length; xx++)
			{
				if (	fnlist[xx].decode()												&&
						(fnlist[xx].getFlags() & 2) != 0								&&
						fnlist[xx].getDate().after( lastFalDate))
				{
					lastFalDate = fnlist[xx].getDate();
				}
			}
					
			//  READ THE DATES OF FILES WITHIN THE PRD DIRECTORY
			String prdDir = dir + File.separatorChar + "PRD";
			fnlist = FileName.readDirectory( prdDir);
			if (fnlist == null || fnlist.length < 1)
			{
				success = true;
			}
			else
			{
				//  FIND THE LATEST PRD FILE
				for (int xx=0; xx<fnlist.length; xx++)
				{
					if (	fnlist[xx].decode()									&&
							(fnlist[xx].getFlags() & 1) != 0					&&
							fnlist[xx].getFirstToken().equalsIgnoreCase( "PRD")	&&
							fnlist[xx].getDate().after( lastPrdDate))
					{
						lastPrdDate = fnlist[xx].getDate();
					}
				}
				if (Config.hasFlag( 4096))
				{
					LogWriter.addEntry( LOG_BASE + 432, "Latest PRD: " +
							NetUtil.formatDate( lastPrdDate, NetUtil.slashDateTime) +
							", FAL: " + NetUtil.formatDate( lastFalDate, NetUtil.slashDateTime));
				}
				success = true;
			}
		}
		return success;
	}

	////////////////////////////////////////////////////////////////////////////
	//  MISCELLANEOUS FIELD OPERATIONS
	////////////////////////////////////////////////////////////////////////////
	void setDate4( final int index, Date dat)
	{
		if (dat == null)
		{
			LogWriter.addEntry( LOG_BASE + 607,
					"ATTEMPT TO SET NULL DATE: " + fields[index].getName());
			return;
		}

		//  HANDLE SLOT INDEPENDENT LAST UPDATE TIME
		if (index == NO_SLOT)
		{
			lastUpdate = dat;
			return;
		}

		//  OTHERWISE, SET THE SLOT VALUE
		try
		{
			((DateField)fields[index]).setDate( dat);
		}
		catch (ClassCastException cce)
		{
			// A slot that is not a DateField is logged rather than thrown.
			LogWriter.addEntry( LOG_BASE + 607,
					"LOGIC ERROR: setDate(" + index + ')');
		}
	}

	void setProductName( final String value)
	{
		// DVM in any case is shown under its full product name; other values are stored as given.
		if ("DVM".equalsIgnoreCase( value))
		{
			setField( productNameSlot, "HiCommand Device Manager");
		}
		else
		{
			setField( productNameSlot, value);
		}
	}
}
