package hds.hitrack.dfmon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;

final class DataStore
{
	private static final int LIMIT = 16000;

	static final char majorRevision = '2';
	static final char minorRevision = 'E';

	// Supported record types
	static final char TYPE_MASK           = (char) 0x3fff;	 // Mask to exclude deleted marker

	static final char TYPE_OLDDEVICE      = (char) 0x01;
	static final char TYPE_IPADDRESS      = (char) 0x02;

	// Page code and byte records
	static final char TYPE_PAGECODE300    = (char) 0x03;
	static final char TYPE_PAGECODE500    = (char) 0x04;
	static final char TYPE_BYTERECORD     = (char) 0x05;
	static final char TYPE_PAGECODE600    = (char) 0x06;
	static final char TYPE_PAGECODE600H   = (char) 0x07;
	static final char TYPE_PAGECODE700    = (char) 0x08;
	static final char TYPE_PAGECODE800    = (char) 0x09;

	// Fibre Channel records
	static final char TYPE_FCCONNUNIT     = (char) 0x10;
	static final char TYPE_FCCONNREV      = (char) 0x11;
	static final char TYPE_FCCONNSENSOR   = (char) 0x12;

	// McData EF6000 / ES1000 records
	static final char TYPE_EF6000SYS      = (char) 0x20;
	static final char TYPE_EF6000FRU      = (char) 0x21;
	static final char TYPE_EF6000PORT   = (char) 0x22;
	static final char TYPE_ES1000PORT   = (char) 0x23;

	// Brocade records
	static final char TYPE_BROCADESYS      = (char) 0x30;
	static final char TYPE_BROCADESENSOR   = (char) 0x31;
	static final char TYPE_BROCADEPORT     = (char) 0x32;
	static final char TYPE_BROCADEFRU      = (char) 0x33;

	// NetApp records
	static final char TYPE_NETAPPMAIN   = (char) 0x40;

	// Cisco MDS records
	static final char TYPE_CISCOSYS       = (char) 0x50;
	static final char TYPE_CISCOMDSFRU    = (char) 0x51;
	static final char TYPE_ENTITYMIB      = (char) 0x52;
	static final char TYPE_CISCOSENSOR    = (char) 0x53;
	static final char TYPE_CISCOTHRESHOLD = (char) 0x54;
	static final char TYPE_CISCOPORT      = (char) 0x55;

	// McData E/OSn records
	static final char TYPE_MCDEOSSYS      = (char) 0x70;
	static final char TYPE_MCDEOSBOARD    = (char) 0x71;
	static final char TYPE_MCDEOSFRU      = (char) 0x72;
	static final char TYPE_MCDEOSTEMP     = (char) 0x74;	// McData E/OSn board temperature
	static final char TYPE_MCDEOSPORT     = (char) 0x75;	// McData E/OSn port

	// ADIC records
	static final char TYPE_ADICSYS        = (char) 0x80;	// ADIC System
	static final char TYPE_ADICDRIVE      = (char) 0x81;	// ADIC Drive
	static final char TYPE_ADICPARTITION  = (char) 0x82;	// ADIC Partition

	// ADIC I/2K records
	static final char TYPE_ADICI2KSYS        = (char) 0x84;	
	static final char TYPE_ADICI2KCOMPONENT  = (char) 0x85;	

	// McData IPS records
	static final char TYPE_NISHANSYS      = (char) 0x90;	// McData IPS System
	static final char TYPE_NISHANVOLTAGE  = (char) 0x91;	// McData IPS Voltage sensor
	static final char TYPE_NISHANFAN      = (char) 0x92;	// McData IPS Fan
	static final char TYPE_NISHANPS       = (char) 0x93;	// McData IPS Power Supply
	static final char TYPE_NISHANCARD     = (char) 0x94;	// McData IPS Card
	static final char TYPE_NISHANPORT     = (char) 0x95;	// McData IPS Port

	// Archivas records
	static final char TYPE_ARCHIVASSYS    = (char) 0xa0;	
	static final char TYPE_ARCHIVASNODE   = (char) 0xa1;	
	static final char TYPE_ARCHIVASSTORAGE= (char) 0xa2;	

	// Titan records
	static final char TYPE_TITANSYS        = (char) 0xa5;
	static final char TYPE_TITANFAN        = (char) 0xa6;
	static final char TYPE_TITANTEMP       = (char) 0xa7;
	static final char TYPE_TITANPOWER      = (char) 0xa8;
	static final char TYPE_TITANPNODE      = (char) 0xa9;
	static final char TYPE_TITANVNODE      = (char) 0xaa;
	static final char TYPE_TITANSYSDRIVE   = (char) 0xab;
	static final char TYPE_TITANLICENSE    = (char) 0xac;
	static final char TYPE_TITANLICENSE3   = (char) 0xad;

	// HDDS (ES1) records
	static final char TYPE_HDDSES1SYS     = (char) 0xb0;	// HDDS ES1 System
	static final char TYPE_HDDSES1STATUS  = (char) 0xb1;	// HDDS ES1 Status
	static final char TYPE_HDDSES1SERVER  = (char) 0xb2;	// HDDS ES1 Server
	static final char TYPE_HDDSES1STORAGE = (char) 0xb3;	// HDDS ES1 Storage
	static final char TYPE_HDDSES1MESSAGE = (char) 0xb4;	// HDDS ES1 Message

	// Software records
	static final char TYPE_SWHIRSA  = (char) 0x131;	// Hi-Command RSA
	static final char TYPE_SWC2NAS  = (char) 0x132;	// HiC2NAS

	// Device records
	static final char TYPE_DEVICEDF       = (char) 0x101;
	static final char TYPE_DEVICEFIBRE    = (char) 0x102;
	static final char TYPE_DEVICESOFTWARE = (char) 0x103;

	// Marker bit for a deleted record
	static final char TYPE_DELETED        = (char) 0x4000;

	// Marker string to say the end of the record is reached
	static final byte[] EOR = new byte[] { (byte) 'E', (byte) 'O', (byte) 'R' };

	// Indexing structures
	private static long[]     addresses = null;
	private static Cache[]    cacheEntries = null;
	private static Cache      cacheHead = null;
	private static Cache      lastCache = null;
	private static boolean    cacheEnabled = true;

	// State information
	private static char       pendingFlag;
	private static int        version;
	private static long       dataStart;
	private static long       backupIntervalSeconds;
	private static long       lastBackupCheck;
	private static RandomAccessFile file;
	private static RandomAccessFile backupFile;
	private static String     storePath;
	private static String     tempPath;
	private static Date       createTime;
	private static Date       reportTime;
	private static Date       lastUpdate;

	// Synchronisation lock for all datastore access
	static Object lock;

	//### PRIVATE CONSTRUCTOR ###

	private DataStore()
	{
	}

	// Append a cache entry at the right place
	private static void insertEntry(DataStoreEntry dse)
	{
		if (!cacheEnabled) return;

		Cache position = null;
		long address = dse.getAddress();
		Cache cache = cacheHead;

		while( cache != null)
		{
			long current = cache.getDse().getAddress();
			
			// The same address means the record was rewritten in place; the existing link keeps
			// its place in the chain and only takes the new entry.
			if (current == address)
			{
				cache.replace( dse );
				dse.setCache( cache );
				return;
			}

			// The chain is kept sorted by ascending file address. The search stops at the first
			// larger address, so the new entry goes in just before it.
			if (current > address) break;
			position = cache;
			cache = cache.getNext();
		}


		Cache c = new Cache( dse );

		// If blank link position into chain
		if (position == null) cacheHead = c;
		else position.setNext( c );
		c.setNext( cache );

		// Create a new index
		rebuildIndex();
	}


	// Run the cache enable/disable switch - return previous value
	static boolean cacheEnable(boolean switchon)
	{
		boolean wasEnabled = cacheEnabled;
        cacheEnabled = switchon;

        // Turning the cache back on rebuilds the index, since inserts made while it was off did
        // not update it.
        if (cacheEnabled) rebuildIndex();
        return wasEnabled;
	}




	// Remove the entire cache and its index
	private static void clearCache()
	{
		if (Config.hasFlag(16)) LogWriter.addEntry(16421, "Clearing Cache");

		Cache cache = cacheHead;
		Cache cNext = null;

		// Each next link is saved before clear(), since clearing may drop the link.
		while (cache != null)
		{
			cNext = cache.getNext();
			cache.clear();
			cache = cNext;
			if (cNext == null) break;
		}

		lastCache = null;
		cacheHead = null;
		addresses = null;
		cacheEntries = null;
	}

	static void close()
	{
		// Without an open file there is nothing to close, and the lock may not be set yet.
		if (file == null) return;

		synchronized(lock)
		{
            try {
				clearCache();
				file.close();
			} catch (IOException _ex) {
			}
		}
	}

	/**
	 * Closes without taking the lock or clearing the cache, and sets file to null so later close
	 * calls return at once.
	 */
	static void quickClose()
	{
		if (file == null) return;
		try {
			file.close();
			file = null;
		} catch (Exception _ex) {
		}
	}

	/**
	 * Builds parallel arrays of live entries only, in chain order, so addresses stays sorted for
	 * Arrays.binarySearch and cacheEntries[i] matches addresses[i].
	 */
	private static void rebuildIndex()
	{
		if (!cacheEnabled) return;
	
		synchronized(lock)
		{
			// Count the elements
			int count = 0;
			Cache cache = cacheHead;

			while( cache != null)
			{
				if (!cache.isDeleted()) count++;
				cache = cache.getNext();
			}

			if (Config.hasFlag(16)) LogWriter.addEntry(16422, "Create Address List: " + count);

			// Now build the indices
			addresses    = new long[count];
			cacheEntries = new Cache[count];

			int ix = 0;
			cache = cacheHead;

			while( cache != null)
			{
				if (cache.isDeleted()) 
				{
					if (Config.hasFlag(16)) LogWriter.addEntry(16426, "DSE at " + cache.getDse().getAddress() + " is deleted");
				}
				else
				{
					DataStoreEntry dse = cache.getDse();
					cacheEntries[ix] = cache;
					addresses[ix] = dse.getAddress();
					ix++;
				}

				cache = cache.getNext();
			}

		}
	}

	private static String describeType(int type)
	{
		// Deleted records keep their type with bit 0x4000 set. For example, 0x4005 is described as
		// "(deleted) Byte-Record".
		String ans = ((type & TYPE_DELETED) == 0) ? "" : "(deleted) ";
		switch (type & TYPE_MASK)
		{
			case TYPE_OLDDEVICE:      return ans + "Old Device";
			case TYPE_IPADDRESS:      return ans + "DevicePort";
			case TYPE_PAGECODE300:    return ans + "PageCode-300";
			case TYPE_PAGECODE500:    return ans + "PageCode-500";
			case TYPE_BYTERECORD:     return ans + "Byte-Record";
			case TYPE_PAGECODE600:    return ans + "PageCode-600";
			case TYPE_PAGECODE600H:   return ans + "PageCode-600H";
			case TYPE_PAGECODE700:    return ans + "PageCode-700";
			case TYPE_PAGECODE800:    return ans + "PageCode-800";

			case TYPE_FCCONNUNIT:     return ans + "FC-ConnUnit";
			case TYPE_FCCONNREV:      return ans + "FC-ConnRevision";
			case TYPE_FCCONNSENSOR:   return ans + "FC-ConnSensor";

			case TYPE_EF6000SYS:      return ans + "MCD-EF6000-SYS";
			case TYPE_EF6000FRU:      return ans + "MCD-EF6000-FRU";
			case TYPE_EF6000PORT:     return ans + "MCD-EF6000-PORT";
			case TYPE_ES1000PORT:     return ans + "MCD-ES1000-PORT";

			case TYPE_BROCADESYS:     return ans + "Brocade-System";
			case TYPE_BROCADESENSOR:  return ans + "Brocade-Sensor";
			case TYPE_BROCADEPORT:    return ans + "Brocade-Port";
			case TYPE_BROCADEFRU:     return ans + "Brocade-FRU";

		    case TYPE_NETAPPMAIN:     return ans + "NetApp-Main";

		    case TYPE_CISCOSYS:       return ans + "Cisco-System";
			case TYPE_CISCOMDSFRU:    return ans + "Cisco-FRU";
			case TYPE_ENTITYMIB:      return ans + "Entity-MIB";
			case TYPE_CISCOSENSOR:    return ans + "Cisco-Sensor";
			case TYPE_CISCOTHRESHOLD: return ans + "Cisco-Threshold";
			case TYPE_CISCOPORT:      return ans + "Cisco-Port";

			case TYPE_MCDEOSSYS:      return ans + "MCD E/OSn Sys";
			case TYPE_MCDEOSBOARD:    return ans + "MCD E/OSn Board";
			case TYPE_MCDEOSFRU:      return ans + "MCD E/OSn FRU";
			case TYPE_MCDEOSTEMP:     return ans + "MCD E/OSn Board Temp";
			case TYPE_MCDEOSPORT:     return ans + "MCD E/OSn Port";

			case TYPE_ADICSYS:        return ans + "ADIC-System";
			case TYPE_ADICDRIVE:      return ans + "ADIC-Drive";
			case TYPE_ADICPARTITION:  return ans + "ADIC_Partition";

			case TYPE_NISHANSYS:      return ans + "MCD IPS Sys";
			case TYPE_NISHANFAN:      return ans + "MCD IPS Fan";
			case TYPE_NISHANVOLTAGE:  return ans + "MCD IPS Voltage";
			case TYPE_NISHANPS:       return ans + "MCD IPS PS";
			case TYPE_NISHANCARD:     return ans + "MCD IPS Card";
			case TYPE_NISHANPORT:     return ans + "MCD IPS Port";
		    
			case TYPE_ARCHIVASSYS:    return ans + "Archivas-System";
			case TYPE_ARCHIVASNODE:   return ans + "Archivas-Node";
			case TYPE_ARCHIVASSTORAGE:return ans + "Archivas-Storage";

			case TYPE_TITANSYS:       return ans + "Titan Sys";
			case TYPE_TITANFAN:       return ans + "Titan Fan";
			case TYPE_TITANTEMP:      return ans + "Titan Temperature";
			case TYPE_TITANPOWER:     return ans + "Titan Power";
			case TYPE_TITANPNODE:     return ans + "Titan Cluster PNode";
			case TYPE_TITANVNODE:     return ans + "Titan Cluster VNode";
			case TYPE_TITANSYSDRIVE:  return ans + "Titan System Drive";
			case TYPE_TITANLICENSE:   return ans + "Titan License";
			case TYPE_TITANLICENSE3:  return ans + "Titan License3";

			case TYPE_HDDSES1SYS:     return ans + "HDDS (ES1) Sys";
			case TYPE_HDDSES1STATUS:  return ans + "HDDS (ES1) Status";
			case TYPE_HDDSES1SERVER:  return ans + "HDDS (ES1) Server";
			case TYPE_HDDSES1STORAGE: return ans + "HDDS (ES1) Storage";
			case TYPE_HDDSES1MESSAGE: return ans + "HDDS (ES1) Message";

			case TYPE_DEVICEDF:       return ans + "Device DF";
			case TYPE_DEVICEFIBRE:    return ans + "Device Fibre";
			case TYPE_DEVICESOFTWARE: return ans + "Device Software";

			case TYPE_SWHIRSA:        return ans + "Hi-Command RSA";
			case TYPE_SWC2NAS:        return ans + "HiC2NAS";
			
			default:
				// Flag illegal entries
				return ans + "unknown";
		}
	}

	// Deleting a single cache entry is not supported; the call does nothing
	static void deleteCache(DataStoreEntry dse) 
	{
	}

	// Wipe the datastore clean
	static void empty()
	{
		try {
			clearCache();
			file.close();

			if (!(new File(storePath)).delete()) LogWriter.addEntry(16601, "Cannot Delete DataStore!");

			file = new RandomAccessFile(storePath, "rw");
			createTime = new Date();
			lastUpdate = createTime;
			// A report time of 0 ms since the epoch stands for no daily report yet.
			reportTime = new Date(0L);
			writeHeader();
			dataStart = file.length();
		} catch (IOException e) {
            HitDFmon.fatal(901, "CANNOT CLEAR DATASTORE - " + e.getMessage());
		}
	}

	// Get the file length of the datastore
	private static long fileLength() {
		synchronized(lock)
		{
			long eof = 0L;
			try {
				// An interrupted read ends the monitor thread. Any other failure is fatal, so 0 is
				// only returned if fatal itself returns.
				eof = file.length();
			} catch (InterruptedIOException e) {
				throw new MonitorThreadTerminateException(true);
			} catch (IOException e) {
				HitDFmon.fatal(16902, "CANNOT DETERMINE DATASTORE LENGTH: " + e.getMessage());
			}
			return eof;
		}
	}

	// Reuse a deleted record of the given type, otherwise use the end of file
	static long findSpace(char type) {
		synchronized (lock) {
			for (Cache cache = cacheHead; cache != null; cache = cache.getNext()) {
				// Only a deleted slot of exactly the same type is reused, so the new record is
				// written over one of that type. It is undeleted here, before the caller writes
				// into it.
				if (cache.isDeleted() && cache.getType() == type) {
					cache.unDelete();
					long space = cache.getDse().getAddress();
					if (Config.hasFlag(16)) {
						LogWriter.addEntry(16427, "findSpace() reuses " + space);
					}
					return space;
				}
			}
			// No reusable slot was found, so the record is appended and its address is the current
			// end of file.
			long space = fileLength();
			if (Config.hasFlag(16)) {
				LogWriter.addEntry(16427, "findSpace() uses EOF " + space);
			}
			return space;
		}
	}

	// Reuse a deleted byte record with the same variable value, otherwise use the end of file
	static long findSpace(int space) {
		synchronized (lock) {
			for (Cache cache = cacheHead; cache != null; cache = cache.getNext()) {
				// Byte records differ in length, so a deleted one is reused only when its stored
				// variable size equals the requested size.
				if (cache.isDeleted() && cache.getType() == TYPE_BYTERECORD && cache.getVarInt() == space) {
					cache.unDelete();
					long realSpace = cache.getDse().getAddress();
					if (Config.hasFlag(16)) {
						LogWriter.addEntry(16427, "findSpace(BR) reuses " + realSpace);
					}
					return realSpace;
				}
			}
			long realSpace = fileLength();
			if (Config.hasFlag(16)) {
				LogWriter.addEntry(16427, "findSpace(BR) uses EOF " + realSpace);
			}
			return realSpace;
		}
	}

	// Return the head cache entry
	static Cache getCacheHead() 
    {
		return cacheHead;
    }

	// Return the file creation timestamp
	static Date getCreateTimestamp() {
		return createTime;
	}

	// Return the last daily report timestamp
	static Date getDailyReportTimestamp() {
		return reportTime;
	}

	// Return the following record of one of the given types after its predecessor
	static DataStoreEntry getNext(DataStoreEntry dse, char[] keys)
	{
		synchronized (lock) {
			Cache cache = cacheHead;

			if (dse != null) {
				// Iteration continues from the predecessor's own cache link, so dse must already
				// be cached. A null dse starts from the head of the chain.
				cache = dse.getCache().getNext();
			}

			while (cache != null) {
				if (!cache.isDeleted()) {
					// The first live entry whose type matches any of the keys is returned. An
					// empty keys array matches nothing and gives null.
					for (int i = 0; i < keys.length; i++) {
						if (cache.getType() == keys[i]) {
							if (Config.hasFlag(16)) {
								LogWriter.addEntry(16423, "Next DSE Type 0x" + NetUtil.toHex(cache.getType(), 4) + " at " + cache.getDse().getAddress());
							}
							return cache.getDse();
						}
					}
				}
				cache = cache.getNext();
			}
		}
		if (Config.hasFlag(16) && dse != null) {
			LogWriter.addEntry(16424, "getNext(" + dse.getAddress() + ") returns null");
		}
		return null;
	}

	// Return a specific entry given its address
	static DataStoreEntry getSpecific(long address) {

		synchronized (lock) {
			// Address 0 is inside the header block, so it cannot hold a record and is treated as
			// no entry.
			if (address == 0L) {
				return null;
			}
			// When the cache is disabled or has never been built, addresses may be null or out of
			// date. A miss falls back to reading the record straight from the file at that
			// address.
			int ix = (addresses == null) ? -1 : Arrays.binarySearch(addresses, address);

			if (ix >= 0) {
				if (Config.hasFlag(16)) {
					LogWriter.addEntry(16425,
						"getSpecific( 0x" + NetUtil.toHex(address, 8) + ") returns index: " + ix);

				}
				return cacheEntries[ix].getDse();
			}

			// We haven't initialised it yet, or the thing's not there; the seek and the read are
			// done under the lock, so no other thread moves the file pointer in between.
		    seekTo(address);
			return readNextEntry();
		}
	}

	/************************************************************
	 * Open the configured datastore file, write or read its header,
	 * import or archive older formats, and load all undeleted
	 * entries into the cache.
	 * @param forceV1 when set, an older V2 datastore is not archived
	 ************************************************************/
	static void initialise(boolean forceV1) 
    {
		// Sort out the lock object
		lock = new Object();
		// The backup interval is counted in seconds from start-up, so the first rewrite comes one
		// full interval after initialise.
		lastBackupCheck = (new Date()).getTime() / 1000L;
		version = 1;

		// Add the configuration items here.... 
	    try {
			storePath = Config.getStringValue("DFFileStore");
			tempPath = Config.getStringValue("DFTempStore");

			backupIntervalSeconds = Config.getIntValue("BackupRewrite");
		} catch (ConfigException e) {
			HitDFmon.fatal(16903, "FAILED TO CONFIGURE" + e.getMessage());
		}

        try {
			file = new RandomAccessFile(storePath, "rw");

			// An empty file is a new store: a header with the current revision is written and
			// records start right after it.
			if (file.length() == 0L) {
				version = 1;
				createTime = new java.util.Date();
				lastUpdate = createTime;
				reportTime = new java.util.Date(0L);

				writeHeader();
				dataStart = file.length();
			} else {
				// The header layout is an int version, two revision chars and three long
				// timestamps, the same order writeHeader uses. dataStart is the position after
				// them.
				version = file.readInt();

				char majorR = file.readChar();
				char minorR = file.readChar();
				createTime = new java.util.Date(file.readLong());
				lastUpdate = new java.util.Date(file.readLong());
				reportTime = new java.util.Date(file.readLong());

				dataStart = file.getFilePointer();

				// Older format: import a version 1 store or archive an older V2 store
				if ((majorR != '2' || minorR != 'E'))
				{
					if (majorR == '1' && minorR == '2')
					{
						// The file is closed before import because importVersion1 renames it and
						// calls initialise again, which reopens storePath as a new empty store.
						file.close();
						importVersion1();
					}
					else
					{
						if (majorR != '2' || forceV1)
						{
							HitDFmon.fatal(16904, "WRONG MAJOR/MINOR DIVISION !");
						}
						else
						{
							archiveStore(minorR);
						}
					}
				}
			}

		} catch (Exception e) {
			HitDFmon.fatal(16905, "CANNOT INITIALISE HEADER BLOCK: " + e);
		}

		// Now load the index
		seekTo(dataStart);
		DataStoreEntry dse;
		Cache enext = null;
		// A new chain is built, also when an earlier initialise (such as the one inside
		// importVersion1) left one behind.
		cacheHead = null;
		while ((dse = DataStore.readNextEntry()) != null || !atEndOfFile()) 
		{
			// Do not add deleted or unknown entries.  We do not attempt to garbage collect the DataStore here
			if (dse == null || dse.isDeleted()) continue;

			// The key is read once before caching, its result unused.
			dse.getKey();

			lastCache = new Cache( dse );
			dse.setCache( lastCache );

			if (cacheHead == null) cacheHead = lastCache;
			else enext.setNext( lastCache );

			enext = lastCache;
		}
		// The index is built before any onAdded call, so handlers can already look up entries by
		// address.
		rebuildIndex();

		// Now iterate the index sending ADDED event message
		Cache cache = cacheHead;

		while( cache != null)
		{
			cache.getDse().onAdded();
			cache = cache.getNext();
		}
    }

	// True when the file pointer has reached the end of the datastore
	private static boolean atEndOfFile()
	{
		try {
			return file.getFilePointer() >= file.length();
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 *  Check if a backup rewrite is due.  If the configured interval has passed
	 *  since the last check, restart the interval and return the path to the
	 *  rewrite output; the caller does the writing.
	 * @return path to temporary backup file or null if no backup is due
	 */
	static String isBackupDue() 
    {
		// What is the cut-off time for writing ?
		long now = (new java.util.Date()).getTime() / 1000L;

		// No rewrite is due yet
		if (now - lastBackupCheck < backupIntervalSeconds) return null;
			
		// Restart the interval
		lastBackupCheck = now;

		return tempPath;
	}


	/* *******************************************************************************
	 * Import a version 1 datastore: move it to the temporary path, initialise a new
	 * datastore and convert the flagged device records into it.
	 *********************************************************************************/
	private static void importVersion1()
	{
		RandomAccessFile fileTemp = null;

		try
		{
			File fprod = new File(storePath);
			File fback = new File(tempPath);

			// Delete any existing temporary file, and rename to backup
			fback.delete();
			// The production store must move to the temporary path before initialise(false)
			// recreates an empty store at storePath. A failed rename is fatal.
			if (!fprod.renameTo(fback)) {
				HitDFmon.fatal(16928, "Cannot Create Temporary DataStore!");
			}

			fileTemp = new RandomAccessFile(tempPath, "r");

			// Initialise the new data store
			initialise(false);

			// The 32-byte header of the version 1 file is skipped before the first device record.
			byte[] skip = new byte[32];
			fileTemp.read(skip);

			// Read device records until the end of the file
			while (true) {
				fileTemp.readInt();
				String devName = DataStoreEntry.readFixedString(fileTemp, 40);
				String devLocn = DataStoreEntry.readFixedString(fileTemp, 40);
				String devCustomer = DataStoreEntry.readFixedString(fileTemp, 5);
				String devModel = DataStoreEntry.readFixedString(fileTemp, 7);
				String devSerial = DataStoreEntry.readFixedString(fileTemp, 8);
				int hostAddress = fileTemp.readInt();
				int status = fileTemp.readInt();
				int devFlags = fileTemp.readInt();
				int devVersion = fileTemp.readInt();
				int devDevice = fileTemp.readInt();
				byte devMaint = fileTemp.readByte();
				byte devType = fileTemp.readByte();
				String devComment = DataStoreEntry.readFixedString(fileTemp, 40);
				String devFabric = DataStoreEntry.readFixedString(fileTemp, 40);
				byte[] delFlags = new byte[30];
				fileTemp.readFully(delFlags);
				byte[] logRing = new byte[512];
				fileTemp.readFully(logRing);
				Date lastLog = new java.util.Date(fileTemp.readLong());
				Date lastScan = new java.util.Date(fileTemp.readLong());
				Date lastDelete = new java.util.Date(fileTemp.readLong());
				Date presence = new java.util.Date(fileTemp.readLong());
				Date mail = new java.util.Date(fileTemp.readLong());
				Date forward = new java.util.Date(fileTemp.readLong());

				// Records with status 0 are skipped after being read in full, so the file position
				// stays in step.
				if (status == 0)
				{
					continue;
				}

				if (devFabric.trim().length() < 1) devFabric = null;

				hds.hitrack.dfmon.DfDevice d = new hds.hitrack.dfmon.DfDevice(devName, devLocn, devModel, devSerial, devComment, devFabric);

				// Only devices with flag bit 0x80 are carried into the new store.
				if ((devFlags & 0x80) != 0)
				{
					d.updateStatus(15, 3);
					writeRecord(d);
				}
			}
		}
		catch (Exception e)
		{
			if (!e.getClass().getName().equals("java.io.EOFException")) 
				HitDFmon.fatal(916, "FAILED TO READ Version 1 DataStore - " + e);
		}

		// Close and reset temp file
		try {
			if (fileTemp != null) fileTemp.close();
		} catch (IOException _x) {}
	}


	/* ******************************************************************************************
	 * Archive an older V2 datastore as DFSTORE_V2R<minor>_<date>.  If this name is in use, try
	 * the name with _A, _B, ... appended, then recreate an empty datastore and reload the
	 * devices from the temporary store.
	 ********************************************************************************************/
	private static void archiveStore(char minor)
	{
		// Compute the archive name
		String arch = "DFSTORE_V2R" + minor + "_" + NetUtil.formatDate(new java.util.Date(), NetUtil.compactDate);
		String arc2 = arch;
		char idx = 'A';
		File farch = null;

		// Suffixes run from _A up to _Y. If all those names are taken, farch points at an existing
		// file and the rename below is made anyway.
		while (idx < 'Z')
		{
			farch = new File(arc2);
			if (farch.exists()) arc2 = arch + '_' + idx++;
			else break;
		}

		LogWriter.addEntry(16217, "Renaming Old V2R" + minor + " DataStore to " + arc2);
		close();

		File fprod = new File(storePath);
		// The rename result is not checked, so the store is reopened at storePath whether or not
		// the old file moved.
		fprod.renameTo(farch);

		// Recreate the (new) data store
		try {
			file = new RandomAccessFile(storePath, "rw");
		} catch (FileNotFoundException e)
		{
			HitDFmon.fatal(16931, "CANNOT RECREATE DATASTORE"); 
		}

		DeviceFileManager dfm = new DeviceFileManager();
		// The store is refilled from the device file at tempPath, not from the archived records.
		dfm.loadDevicesFromFile(tempPath); 
	}


	/************************************************************************************
	 * Read the next datastore entry at the file pointer location.  If at the end of the file,
	 * returns null.  Scans forward to the end-of-record mark after the entry.
	 * @return next DataStoreEntry or null if at EOF or the type is unknown
	 ************************************************************************************/
	private static DataStoreEntry readNextEntry() {
		// Storage space for the current entry and EOR mark
		byte[] eor = new byte[3];
		DataStoreEntry dse = null;

		// Take out the datastore lock
		synchronized (lock) {
			// Try reading a record from current location
			try {
				// Mark the start of the current record & then read type
				long there = file.getFilePointer();
				char type = file.readChar();

				if (Config.hasFlag(16)) LogWriter.addEntry(16406, "Read: " + describeType(type) + "  from 0x" + NetUtil.toHex(there,8));

                // Create the entry object for the record type
				switch (type & TYPE_MASK) {
					case TYPE_IPADDRESS:     dse = new LocalAddressEntry(file); break;
					case TYPE_FCCONNUNIT:    dse = new FcConnUnit(file); break;
					case TYPE_FCCONNREV:     dse = new RevisionRecord(file); break;
					case TYPE_FCCONNSENSOR:  dse = new FcConnSensor(file); break;
					case TYPE_PAGECODE800:   dse = new Df800Record(file); break;
					case TYPE_PAGECODE700:   dse = new DualControllerRecord(file); break;
					case TYPE_PAGECODE600H:  dse = new DeviceProfile(file); break;
					case TYPE_PAGECODE600:   dse = new LegacyRecord(file); break;
					case TYPE_PAGECODE500:   dse = new CompactDeviceRecord(file); break;
					case TYPE_PAGECODE300:   dse = new DataStoreRecord(file); break;
					case TYPE_NETAPPMAIN:    dse = new NetAppDevice(file); break;
					case TYPE_ENTITYMIB:     dse = new EntityMib(file); break;
					case TYPE_BYTERECORD:    dse = new ByteRecord(file); break;
					case TYPE_EF6000SYS:     dse = new Ef6000Sys(file); break;
					case TYPE_EF6000FRU:     dse = new Ef6000Fru(file); break;
					case TYPE_EF6000PORT:    dse = new Ef6000Port(file); break;
					case TYPE_ES1000PORT:    dse = new Es1000Port(file); break;
					case TYPE_BROCADESYS:    dse = new BrocadeSys(file); break;
					case TYPE_BROCADESENSOR: dse = new BrocadeSensor(file); break;
					case TYPE_BROCADEPORT:   dse = new BrocadePort(file); break;
					case TYPE_BROCADEFRU:    dse = new BrocadeFru(file); break;
					case TYPE_CISCOSYS:      dse = new CiscoSys(file); break;
					case TYPE_CISCOMDSFRU:   dse = new CiscoMdsFru(file); break;
					case TYPE_CISCOSENSOR:   dse = new CiscoMdsSensor(file); break;
					case TYPE_CISCOTHRESHOLD: dse = new CiscoSensorThreshold(file); break;
					case TYPE_CISCOPORT:     dse = new CiscoPortRecord(file); break;
					case TYPE_MCDEOSPORT:    dse = new EosPort(file); break;
					case TYPE_MCDEOSTEMP:    dse = new McDataEosBoardTemp(file); break;
					case TYPE_MCDEOSFRU:     dse = new McDataEosFru(file); break;
					case TYPE_MCDEOSBOARD:   dse = new EosBoard(file); break;
					case TYPE_MCDEOSSYS:     dse = new McdEosSys(file); break;
					case TYPE_ADICSYS:       dse = new AdicSys(file); break;
					case TYPE_ADICDRIVE:     dse = new AdicDrive(file); break;
					case TYPE_ADICPARTITION: dse = new AdicPartition(file); break;
					case TYPE_NISHANSYS:     dse = new McdNishanSys(file); break;
					case TYPE_NISHANFAN:     dse = new Fan(file); break;
					case TYPE_NISHANVOLTAGE: dse = new VoltageSensor(file); break;
					case TYPE_NISHANPS:      dse = new PowerSupply(file); break;
					case TYPE_NISHANCARD:    dse = new McDataNishanCard(file); break;
					case TYPE_NISHANPORT:    dse = new McDataPort(file); break;
					case TYPE_ARCHIVASSYS:    dse = new ArchivasSys(file); break;
					case TYPE_ARCHIVASNODE:   dse = new ArchivasNode(file); break;
					case TYPE_ARCHIVASSTORAGE:dse = new ArchivasStorage(file); break;
					case TYPE_HDDSES1SYS:     dse = new HddsEs1Sys(file); break;
					case TYPE_HDDSES1STATUS:  dse = new HddsEs1Status(file); break;
					case TYPE_HDDSES1SERVER:  dse = new HddsEs1Server(file); break;
					case TYPE_HDDSES1STORAGE: dse = new HddsEs1Storage(file); break;
					case TYPE_HDDSES1MESSAGE: dse = new HddsEs1Message(file); break;
					case TYPE_SWHIRSA:       dse = new DeviceUpdate(file); break;
					case TYPE_SWC2NAS:       dse = new DeviceSW_HiC2nas(file); break;

					// Device type records
					case TYPE_DEVICEDF:       dse = new DfDevice(file); break;
					case TYPE_DEVICEFIBRE:    dse = new FibreDevice(file); break;
					case TYPE_DEVICESOFTWARE: dse = new DeviceUpdate(file); break;

					case TYPE_TITANSYS:       dse = new TitanSys(file); break;
					case TYPE_TITANLICENSE:   dse = new TitanLicense(file); break;
					case TYPE_TITANSYSDRIVE:  dse = new TitanSystemDrive(file); break;
					case TYPE_TITANVNODE:     dse = new TitanClusterVNode(file); break;
					case TYPE_TITANPNODE:     dse = new TitanClusterPNode(file); break;
					case TYPE_TITANPOWER:     dse = new TitanPower(file); break;
					case TYPE_TITANTEMP:      dse = new TitanTemp(file); break;
					case TYPE_TITANFAN:       dse = new FanRecord(file); break;
					case TYPE_TITANLICENSE3:  dse = new LicenseRecord(file); break;

					// Unknown type - log it; the EOR scan below skips over its data
					default:
						LogWriter.addEntry(16607, "UNKNOWN TYPE: 0x" + NetUtil.toHex(type, 4)
							+ ", AT " + there + ",  0x" + NetUtil.toHex(there,8));
						break;
				}

				// Read the first three bytes of the EOR mark and then scan forward until
				// we find the correct place
				file.read(eor, 0, 3);
				// The EOR mark is read right after the entry's own fields, so this position is the
				// end of its data; load() receives it even when the scan below has to move further
				// on.
				long reached = file.getFilePointer();

				int skipped = 0;
				// Slide a three-byte window one byte at a time until it spells EOR. If no mark is
				// left, readByte hits end of file and the EOFException makes this method return
				// null.
				while (eor[0] != 'E' || eor[1] != 'O' || eor[2] != 'R') {
					eor[0] = eor[1];
					eor[1] = eor[2];
					eor[2] = file.readByte();
					skipped++;
				}

				// Pop back a message if we had to scan forward to read it
				if (skipped > 0) {
					LogWriter.addEntry(16608, "NO EOR FOR " + describeType(type)
							+ " AT " + reached + "(0x" + Long.toHexString(reached) + ") ='" + new String(eor)
							+ "'" + ", Scan Forward: " + skipped);
				}

				// OK, if we actually read a good object, return it and let the caller add it
				if (dse != null) {
					// The deleted bit is passed from the stored type word, so a reused or deleted
					// record is rebuilt with that flag still set.
					dse.load(there, reached, ((type & TYPE_DELETED) != 0));
				}

				// Return will be null if type not found, or the last item read
				return dse;
			} 

			catch (InterruptedIOException e) {
                throw new MonitorThreadTerminateException(true);
            }
			catch (IOException e) {
				// The exception class is compared by name, so only a plain EOFException ends
				// reading quietly; any other I/O failure is fatal.
				if (e.getClass().getName().equals("java.io.EOFException")) return null;
				LogWriter.addEntry(16609, "Exception name: " + e.getClass().getName());
				HitDFmon.fatal(16910, "CANNOT READ DATASTORE: " + e);
			}
			return dse;
		}
	}

	/************************************************************************************
	 * Rewrite the header block for the database
	 ********************************************************************************/
	private static void writeHeader() 
	{
		synchronized (lock) {
			try {
				// The header is always rewritten in place at offset 0 with a fixed size, so
				// dataStart never changes.
				file.seek(0L);
				file.writeInt(version);
				file.writeChar(majorRevision);
				file.writeChar(minorRevision);
				file.writeLong(createTime.getTime());
				file.writeLong(lastUpdate.getTime());
				file.writeLong(reportTime.getTime());
            }

            catch (InterruptedIOException e) {
                throw new MonitorThreadTerminateException(true);
            }
            catch (IOException e) {
				HitDFmon.fatal(16911, "FAILED TO REWRITE HEADER RECORD");
			}
		}
	}

	/************************************************************************************
	 * Seek to a specific address on the current file. 
	 * @param there position to seek to
	 ************************************************************************************/
	private static void seekTo(long there) {
		try {
			file.seek(there);
        }

        catch (InterruptedIOException e) {
            throw new MonitorThreadTerminateException(true);
        }
        catch (IOException e) {
			HitDFmon.fatal(16912, "CANNOT SEEK: " + e);
		}
	}

	/*************************************************************************************
	 * Set the report date
	 ********************************************************************************/
	static void setReportDate(java.util.Date t) 
	{
		reportTime = t;
		writeHeader();
	}

	/************************************************************************************
	 * Write an entry at its address in the datastore, followed by the EOR mark, and
	 * add it to the cache if it is not cached yet.
	 * @param dse entry to be written
	 * @return file length after writing
	 ************************************************************************************/
	static long writeRecord(DataStoreEntry dse)
	{
		if (dse == null) 
		{
			return fileLength();
		}

		// The entry must not overlap the header block
		if (dse.getAddress() < dataStart) 
		{
			HitDFmon.fatal(16913, "DATASTORE START ADDRESS NOT VALID, TYPE 0x" + NetUtil.toHex(dse.getKey(), 2)); 
			StackTraceRecorder.recordTestTrace();
		}

		synchronized (lock) 
        {
			char type = dse.getKey();
			if (Config.hasFlag(16)) LogWriter.addEntry(16414, "Writing " + describeType(type) + " record at 0x" + NetUtil.toHex(dse.getAddress(),8));

			try {
				file.seek(dse.getAddress());
				// The type is written unmasked, so a deleted flag on the key persists on disk.
				// Every record is followed by EOR, which readNextEntry scans for.
				file.writeChar(type);
				dse.writeData(file);
				file.write(EOR);
            }
            catch (InterruptedIOException e) {
                throw new MonitorThreadTerminateException(true);
            }
            catch (IOException e) {
				HitDFmon.fatal(16915, "UNABLE TO WRITE ENTRY: " + e);
			}

			Cache cache = dse.getCache();
			// A newly written entry has no cache link and is put into the sorted chain. A cached
			// entry whose link points to another object is repointed, so lookups return the latest
			// instance.
			if (cache == null) {
				int ix = 0;
				long target = dse.getAddress();
				insertEntry(dse);
			} else if (cache.getDse() != dse) {
				cache.setDSE(dse);
			}

		}
		return fileLength();
	}
}
