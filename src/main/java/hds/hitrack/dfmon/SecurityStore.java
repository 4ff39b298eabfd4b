/*
 * Keeps every security item in one static map, keyed by each item's first label and persisted in
 * the file named by the SecretStore setting (default object.dat28). The file holds two header
 * chars, then, for each item, an int type code followed by that item's own data. load reads this
 * layout, adds any default items that are missing and saves again if it added any. save writes the
 * same layout back. addType creates items by type code, and namesByType and namesByTypes list keys
 * by type.
 */
package hds.hitrack.dfmon;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Container for all Security items and related functions
 */
final class SecurityStore
{
  private SecurityStore(){
  }

  private static final int POLL_TIMEOUT = 38000;

  /**
   * Type codes allowed for a setting: 1 community, 4 SNMP v3, 5 socks, 7 SSL, 6 remote user and 8
   * proxy. Code 3 is the "None" placeholder, so lists that include it allow no authentication.
   */
  static int [] SNMP_TYPES = { 1, 4 };

  static int [] PROXY_TYPES = { 5, 3 };

  static int [] SSL_TYPES = { 7, 3 };

  static int [] USER_ID_TYPES = { 6, 3 };

  static int [] NONE_TYPES = { 3 };

  static int [] ANY_PROXY_TYPES = { 5, 8, 3 };

  static String [] TYPE_NAMES = { "Monitor User", "SNMP v3", "SNMP Community", "Proxy", "SSL", "Caching Proxy", "Remote User" };

  /**
   * Parallel to TYPE_NAMES by position, so "Monitor User" is code 2 and "Caching Proxy" is code 8.
   */
  static int [] TYPE_CODES = { 2, 4, 1, 5, 7, 8, 6 };

  /**
   * Maintains items in collection.
   * Keys to access items are otherwise obtained through type, "namesByType(int)"
   */
  private static HashMap securityItems = new HashMap();

  /**
   * Hold the header read by load. save writes FIRST_FLAG and SECOND_FLAG in their place.
   */
  static char firstChar, secondChar;

  private final static char FIRST_FLAG = '1';
  private final static char SECOND_FLAG = '1';

  static void addItem(Field item){
    // first check for uniqueness
    String key = item.getLabel(0);
    Set securityKeys = securityItems.keySet();
    Iterator walker = securityKeys.iterator();
    String keyWalked;
    // The first item with a given key wins. A later duplicate is logged and dropped without
    // replacing it.
    while(walker.hasNext()){
      keyWalked = (String)walker.next();
      if(keyWalked.equals(key)){
	LogWriter.addEntry(
	  38501,
	  new StringBuffer().append("Duplicate SecurityList key: ").append(key).toString()
	);
	return;
      }
    }
    securityItems.put(key, item);
  }
  static void addType(int index, String key){
    LogWriter.addEntry(
      38400,
      new StringBuffer().append("Add Type ").append(index).append(" name: ").append(key).toString()
    );
    // Code 3 has no case here, so the None placeholder cannot be added this way and is logged as
    // invalid.
    switch(index){
    case 1:
      addItem(new SecurityCommunity(key));
      return;
    case 2:
      // username is the key, by default
      addItem(new SecurityUser(key, "PASSWORD_PLACEHOLDER"));
      return;
    case 4:
      addItem(new SnmpV3Security(key));
      return;
    case 5:
      addItem(new SecuritySocks(key));
      return;
    case 6:
      addItem(new SecurityRemoteUser(key));
      return;
    case 7:
      addItem(new SecuritySSL(key));
      return;
    case 8:
      addItem(new SecurityProxy(key));
      return;
    default:
      LogWriter.addEntry(38606, new StringBuffer().append("Invalid Add Index: ").append(index).toString());
    }
  }
  static void removeItem(String key){
    if(securityItems.remove(key) == null){
      LogWriter.addEntry(38202, new StringBuffer().append("No Security Item exists with name: ").append(key).toString());
    } else {
      LogWriter.addEntry(38103, new StringBuffer().append("Security Item Deleted: ").append(key).toString());
    }
  }
  static String typeName(int type){
    switch(type){
    case 1:
      return SecurityCommunity.getHelpText();
    case 2:
      return SecurityUser.getHelpText();
    case 4:
      return SnmpV3Security.getHelpText();
    case 5:
      return SecuritySocks.getHelpText();
    case 6:
      return SecurityRemoteUser.getDescription();
    case 7:
      return SecuritySSL.getHelpText();
    case 8:
      return SecurityProxy.getDescription();
    default:
      return new StringBuffer().append("<p>Invalid Type! ").append(type).append(".</p>\n").toString();
    }
  }
  static Field getItem(String key){
    // A null key returns null before the map is touched.
    if(key == null){
      return null;
    }
    Field ret = (Field)securityItems.get(key);
    if(ret != null){
      return ret;
    }
    return ret;
  }
  /**
   *@return All keys whose item has the given type.
   */
  static String[] namesByType(int type){
    Iterator walker = securityItems.keySet().iterator();
    Vector matches = new Vector();
    String key;
    Field check;
    // The order follows HashMap iteration, not the order in which items were added.
    while(walker.hasNext()){
      key = (String)walker.next();
      check = (Field)securityItems.get(key);
      if(check.getFieldType() == type){
	matches.add(key);
      }
    }
    return (String[])matches.toArray(new String[matches.size()]);
  }
  static String[] namesByTypes(int[] types){
    Iterator walker = securityItems.keySet().iterator();
    Vector matches = new Vector();
    String key;
    Field check;
    while(walker.hasNext()){
      key = (String)walker.next();
      check = (Field)securityItems.get(key);
      // A key is added once for each entry in types that equals its type.
      for(int i = 0; i < types.length; ++ i){
	if(check.getFieldType() == types[i]){
	  matches.add(key);
	}
      }
    }
    return (String[])matches.toArray(new String[matches.size()]);
  }
  static void load(){
    int type;
    boolean needSave = false;
    RandomAccessFile reader = null;
    try{
      String fileName = Config.getStringValueOrDefault("SecretStore", "object.dat28");
      reader = new RandomAccessFile(fileName, "r");
      firstChar = reader.readChar();
      secondChar = reader.readChar();
      // reads until the end of the file
      while(needSave == false){
        type = reader.readInt();
        if(Config.hasFlag(1)){
          LogWriter.addEntry(
            38404,
            new StringBuffer().append("Reading Type ").append(type).append(" from SecretStore").toString()
          );
        }
        switch(type){
        case 1:
          addItem(new SecurityCommunity(reader));
          break;
        case 2:
          addItem(new SecurityUser(reader));
          break;
        // Type 3 records are skipped without reading any item data, because the None placeholder
        // is added again after reading.
        case 3:
          break;
        case 4:
          addItem(new SnmpV3Security(reader));
          break;
        case 5:
          addItem(new SecuritySocks(reader));
          break;
        case 6:
          addItem(new SecurityRemoteUser(reader));
          break;
        case 7:
          addItem(new SecuritySSL(reader));
          break;
        case 8:
          addItem(new SecurityProxy(reader));
          break;
        // After an unknown type, reading goes on, and the next four bytes are taken as the next
        // type code.
        default:
          LogWriter.addEntry(
            38605,
            new StringBuffer().append("FAILED TO DECODE TYPE: ").append(type).toString()
          );
        }
      }
      reader.close();
      reader = null;
    } catch(EOFException eof){
    } catch(IOException ioe){
      // Other read errors are logged only when config flag 1 is set. Items read before the error
      // are kept.
      if(Config.hasFlag(1)){
        LogWriter.addEntry(38407, new StringBuffer().append("SecretStore read ended - ").append(ioe).toString());
      }
    }
    try{
      // reader is still open only when an exception skipped the close inside the try.
      if(reader != null){
        reader.close();
        reader = null;
      }
    } catch(IOException ioe){
    }

    // First, the placeholder for no authentication
    addItem(new SecurityNone("None"));
    String pword;

    // With no user items, both default accounts are created, with passwords from config. The admin
    // timeout defaults to 0.
    if(namesByType(2).length < 1){
      LogWriter.addEntry(38108, "Adding Administrator and Monitor accounts");
      pword = Config.getStringValueOrDefault("AdminPword", "PASSWORD_PLACEHOLDER");
      SecurityUser admin = new SecurityUser("Administrator", pword);
      long securityLevels = 2240785L;
      admin.setField(8, securityLevels);
      admin.setField(6, Config.getIntValueOrDefault("AdminTimeout", 0));
      addItem(admin);
      pword = Config.getStringValueOrDefault("MonitorPword", "PASSWORD_PLACEHOLDER");
      SecurityUser monitor = new SecurityUser("Monitor", pword);
      securityLevels = 8208L;
      monitor.setField(8, securityLevels);
      addItem(monitor);
      needSave = true;
    }
    String defaultUserName = Config.getStringValueOrDefault("DefaultUser", "Administrator");
    SecurityUser defaultUser = null;
    try{
      // A key that exists but holds another item type throws on the cast and is logged. A missing
      // key just leaves defaultUser null.
      defaultUser = (SecurityUser)getItem(defaultUserName);
    } catch(Exception e){
      LogWriter.addEntry(
	38512,
	new StringBuffer().append("Security Item ")
	  .append(defaultUserName).append(" is not a Logon User").toString()
      );
    }
    if((defaultUser != null) &&defaultUser.claimSession()){
      LogWriter.addEntry(
        38113,
        new StringBuffer().append("Default User set to ").append(defaultUserName).toString()
      );
    }
    // add default public community
    if(namesByType(1).length < 1){
      LogWriter.addEntry(38109, "Adding SNMP Community Account");
      addItem(new SecurityCommunity("public"));
      needSave = true;
    }
    // add FTP account
    SecuritySSL checkSSL = null;
    String [] sslNames = namesByType(7);
    // The loop stops at the first SSL item whose label 4 is "hitrack", ignoring case.
    for(int i = 0; (i < sslNames.length) && (checkSSL == null); ++ i){
      checkSSL = (SecuritySSL)(getItem(sslNames[i]));
      if(!checkSSL.getLabel(4).equalsIgnoreCase("hitrack")){
        checkSSL = null;
      }
    }
    if(checkSSL == null){
      LogWriter.addEntry(38110, "Adding FTP SSL account");
      checkSSL = new SecuritySSL("Vendor FTP");
      // Field 1 gets a relative path to the JRE's default cacerts keystore, built with the
      // platform separator.
      checkSSL.setField(1,
	"jre" + File.separatorChar + "lib" + File.separatorChar +
	"security" + File.separatorChar + "cacerts"
      );
      checkSSL.setField(2, "changeit");
      checkSSL.setField(3, "SST User");
      checkSSL.setField(4, "hitrack");
      addItem(checkSSL);
      needSave = true;
    }
    // A save happens only when a default item was added, so an unchanged store is not rewritten.
    if(needSave){
      save();
    }
  }
  static void save(){
    try{
      String fileName = Config.getStringValueOrDefault("SecretStore", "object.dat28");
      File check = new File(fileName);
      // The old file is deleted first because RandomAccessFile in "rw" mode does not truncate, and
      // a shorter rewrite would otherwise leave stale bytes at the end.
      LogWriter.addEntry(38111, new StringBuffer().append("SecretStore Deleted? ").append(check.delete()).toString());
      RandomAccessFile writer = new RandomAccessFile(fileName, "rw");
      Iterator walker = securityItems.keySet().iterator();
      String key;
      Field check2;
      Vector removeNames = new Vector();
      writer.writeChar(FIRST_FLAG);
      writer.writeChar(SECOND_FLAG);
      while(walker.hasNext()){
	key = (String)walker.next();
	check2 = (Field)securityItems.get(key);
	// Each type code goes before its item's data, matching the order in which load reads them.
	writer.writeInt(check2.getFieldType());
	check2.writeTo(writer);
      }
      writer.close();
    } catch(IOException ioe){
      LogWriter.addEntry(38607, new StringBuffer().append("SecretStore save failed: ").append(ioe).toString());
    }
  }
}
