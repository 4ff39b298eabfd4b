package hds.hitrack.dfmon;

import java.util.Date;

/**
 * Static class for handling configuration settings.
 * This class exists as a single centre for handling configuration settings
 * read from the configuration file.
 * It uses a Vector called configItems to hold the configuration items.
 */
final class Config
{
   /** flag bit values */
   static final int FLAG_NONE  = 0;
   static final int FLAG_LOG   = 1;
   static final int FLAG_CONSOLE = (1 << 1);
   static final int FLAG_FILE  = (1 << 2);
   static final int FLAG_ERROR = (1 << 3);
   static final int FLAG_WARN  = (1 << 4);
   static final int FLAG_INFO  = (1 << 5);
   static final int FLAG_DEBUG = (1 << 6);
   static final int FLAG_TIMING = (1 << 7);
   static final int FLAG_NETWORK = (1 << 8);
   static final int FLAG_SNMP  = (1 << 9);
   static final int FLAG_BLANK = (1 << 10);
   static final int FLAG_REWRITE = (1 << 11);
   static final int FLAG_CHAR  = (1 << 12);
   /** cached debug flags from configuration */
   private static int debugFlags = 0;
   /** name of configuration file */
   private static String configPath;
   /** expected checkId value */
   private static String checkIdValue;
   /** previous checkId value - restored by restoreCheckId */
   private static String savedCheckId;
   /** reload count - for tracing changes to configuration file */
   private static int    reloadCount = 4097;  // start at a non-zero
   /** last modified date for configuration - for tracing changes */
   private static long lastModified = 0L;
   /** set to true after first file load */
   private static boolean loaded = false;
   /** time of the last defaults load or file rewrite: defaults to now */
   private static Date startTime = new Date();
   /** Vector of configuration items (ReportField elements) */
   private static java.util.Vector configItems;
   /** Set of threads with tracing enabled */
   private static java.util.Collection tracingThreads = new java.util.HashSet(5);

   /** Privatised constructor - prohibits instantiation */
   private Config() {}

   synchronized static boolean checkId(String form)
   {
      if ((debugFlags & FLAG_LOG) != FLAG_NONE) 
         LogWriter.addEntry(408, 
            "CheckId - form: " + form + " should be:" + checkIdValue);
      
      // A matching form is accepted only once. After a match, the expected value becomes
      // "CHECKID", which this test rejects, until restoreCheckId or a reload sets it again.
      if (checkIdValue.equals(form) && (!checkIdValue.equals("CHECKID")))
      {  // checkId matches - and it's still in use
         savedCheckId = checkIdValue;
         checkIdValue = "CHECKID";  // no longer in use
         return true;
      }
      return false;
   }

   static boolean hasMore(java.util.Enumeration e)
   {
      return e.hasMoreElements();
   }

   static boolean isBeforeStartup(java.util.Date d)
   {
      return d.before(startTime);
   }

   /**
    * Test for a debug flag.
    */
   static boolean hasFlag(int flag)
   {
      // This is true only when every bit in flag is set globally.
      if ((debugFlags & flag) == flag)
         return true;
      // Otherwise the per-thread tracing set can grant ERROR, DEBUG or CHAR, but never when
      // FLAG_BLANK is part of the request.
      if (((flag & (FLAG_ERROR | FLAG_DEBUG | FLAG_CHAR)) != 0)
       && ((flag & (FLAG_BLANK)) == 0)
       && tracingThreads.contains(Thread.currentThread()))
         return true;
      return false;
   }

   private static void addStringItem(String key, String value)
   {
      UpperCaseStringField item = new UpperCaseStringField(key, value);
      // The 0x100 bit marks items written by the call home agents. rewriteConfigFile skips their
      // lines when copying the old file.
      item.setFlags(0x100, 0);
      configItems.addElement(item);
   } // end addStringItem method

   private static void addIntItem(String key, int value)
   {
      ConfigItem item = new ConfigItem(key, value);
      item.setFlags(0x100, 0);
      configItems.addElement(item);
   } // end addIntItem method

   synchronized static void ensureConfigFile()
   {
      // create a default config file if required
      String randTime = String.valueOf(new java.util.Random().nextInt(1438) + 1);
    
      ReportField portField = null;
      ReportField ifaceField = null;
      ReportField callField = null;
      try
      {
         // All three items must exist before any file work is done. If a lookup fails, the method
         // logs it and returns without creating or rewriting the file.
         portField = getItem("HTMLservicePort");
         ifaceField = getItem("defaultIFace");
         callField = getItem("DailyCall");
      }
      catch(ConfigException e)
      {
         LogWriter.addEntry(610, "Unable To Check Config Item: " + e.getMessage());
         return;
      }
   
      if (new java.io.File(configPath).exists())
      {
         // config file exists - set a random call home time if flagged
         if ((callField.getFlags() & 1) != 0)
         {
            LogWriter.addEntry(111, "Adding Random Call Home Time: " + randTime);
            callField.setFromText(randTime);
            // copy over to Value field
            callField.setValueFromText(randTime);
            rewriteConfigFile();
         }
      }
      else
      {
         // no config file present
         LogWriter.addEntry(109, "Creating Default Configuration File: " + configPath);
         
         String[] ifaceNames = NetUtil.getLocalNicNames(false);
         // The interface is left empty when no local NIC names are returned.
         if (ifaceNames.length > 0)
         {
            ifaceField.setValueFromText(ifaceNames[0]);
            ifaceField.setFromText(ifaceNames[0]);
         }
         
         callField.setFromText(randTime);
         callField.setValueFromText(randTime);  // save into Value field
         portField.setValueFromText(portField.getDefaultString());
         rewriteConfigFile();
      }
   } // end ensureConfigFile method

   /**
    * Return expected checkId value.
    */
   static String getCheckId()
   {
      return checkIdValue;    // this is the EXPECTED form (result)
   } // end getCheckId method

   static String getValue(String key) throws ConfigException
   {
      for (int ix = 0; ix < configItems.size(); ix++)
      {  // search thru configItems
         ReportField element = (ReportField)(configItems.elementAt(ix));
         if (key.equalsIgnoreCase(element.getName()))
            return element.getSecondaryString();
      }  // end for all configItems members

      throw new ConfigException("No Config Parameter matches '" + key + "'");
   } // end getValue method

   public static java.util.Enumeration getItems()
   {
      return configItems.elements();
   }  // end of getItems static method

   /**
    * Get a configuration item.
    * This method returns the underlying ReportField object.
    */
   public static ReportField getItem(String key) throws ConfigException
   {
      for (int ix = 0; ix < configItems.size(); ix++)
      {  // search thru configItems
         ReportField element = (ReportField)(configItems.elementAt(ix));
         if (key.equalsIgnoreCase(element.getName()))
            return element;
      }  // end for all configItems members

      throw new ConfigException("No Config Parameter matches '" + key + "'");
   } // end getItem method

   /**
    * Enumerate ConfigItems.
    * NB: the enumeration will comprise ReportFields
    */
   static java.util.Enumeration itemEnumeration()
   {
      return configItems.elements();
   }  // end of itemEnumeration static method
   
   /**
    * Return ReportField from an enumeration.
    * This is used with this class's itemEnumeration method.
    */
   static ReportField nextItem(java.util.Enumeration ie)
   {
      return (ReportField)ie.nextElement();
   }  // end of nextItem static method

   /**
    * Fetch int value for configuration parameter.
    */
   static int getIntValue(String key) throws ConfigException
   {
      for (int ix = 0; ix < configItems.size(); ix++)
      {  // search thru configItems
         ReportField element = (ReportField)(configItems.elementAt(ix));
         if (key.equalsIgnoreCase(element.getName()))
            return ((ConfigItem)element).getValue();
      }  // end for all configItems members

      throw new ConfigException("No Config Parameter matches '" + key + "'");
   } // end getIntValue method

   /**
    * Fetch int value without exception.
    * This method returns a default if a ConfigException would otherwise be thrown.
    */
   static int getIntValueOrDefault(String key, int def)
   {
      int choice = def;  // value if exception thrown

      try
      {
         choice = getIntValue(key);
      }
      catch(ConfigException e)
      {
         LogWriter.addEntry(512, key + " not matched - using " + def);
      }  // end of try-catch block

      return choice;
   } // end getIntValueOrDefault method

   /**
    * Fetch String value for configuration parameter.
    * This method returns String value for both int and String
    * elements.
    */
   static String getStringValue(String key) throws ConfigException
   {
      for (int ix = 0; ix < configItems.size(); ix++)
      {  // search thru configItems
         ReportField element = (ReportField)(configItems.elementAt(ix));
         if (key.equalsIgnoreCase(element.getName()))
         {  // have matching Config Item
            // Bit 8 marks a string item. Any other item is cast to ConfigItem, which throws
            // ClassCastException if it isn't one.
            if ((element.getFlags() & 8) != 0)
               return ((UpperCaseStringField)element).getDisplayValue();
            else
               return Integer.toString(((ConfigItem)element).getValue());
         }  // end of have match
      }  // end for all configItems members

      throw new ConfigException("No Config Parameter matches '" + key + "'");
   } // end getStringValue method

   /**
    * Fetch String value without exception.
    * This method returns a default if a ConfigException would otherwise be thrown.
    */
   static String getStringValueOrDefault(String key, String def)
   {
      String choice = def;  // value if exception thrown

      try
      {
         choice = getStringValue(key);
      }
      catch(ConfigException e)
      {
         LogWriter.addEntry(512, key + " not matched - using " + def);
      }  // end of try-catch block

      return choice;
   } // end getStringValueOrDefault method

   static String getEncodedConstant() 
   { 
      return 
"31504A385641315355425241435331343030313130000000000000000000000000000000000000004B3933413731364A0000304D4D304B585757504B35570000";
   } // end getEncodedConstant method

   /**
    * Initialise the configuration items to their default values.
    */
   static void loadDefaults()
   {
      NetUtil.initFormats();
   
      // The defaults are rebuilt from scratch. Any values loaded before are dropped.
      configItems = new java.util.Vector(150);
   
      configItems.addElement(new ConfigItem("ActivePortEnd",     50024, 1025, 65535));
      configItems.addElement(new ConfigItem("ActivePortStart",   50000, 1025, 65535));
      configItems.addElement(new UpperCaseStringField("AutoSimpleTrace",  "yes"));
      configItems.addElement(new ConfigItem(   "BackupRewrite",    300,    0, 18000));
      configItems.addElement(new UpperCaseStringField("BrocadeGenericDevice", "MPR"));
      configItems.addElement(new UpperCaseStringField("BrocadeInrangeTest",  "no"));
      configItems.addElement(new UpperCaseStringField("BrocadeModelFile",    "BrocadeModels.xml"));
      configItems.addElement(new ConfigItem("C2NASkeepEvents",      30,    2,   365));
      configItems.addElement(new UpperCaseStringField("C2NASlogzip", "any"));
      configItems.addElement(new ConfigItem("C2NASlogTime",     600,   30,  3600));
      configItems.addElement(new ConfigItem("CallHomeCount",     10,    1,    30));
      configItems.addElement(new ConfigItem("CallHomeDisplayTime",60,  12,   768));
      configItems.addElement(new UpperCaseStringField("CallHomeLogFile",  "logFile"));
      configItems.addElement(new ConfigItem("CallHomeRetry",    180,   30,  3600));
      configItems.addElement(new ConfigItem("CommsFailureDelay",  0,    0,  3600));
      configItems.addElement(new UpperCaseStringField("createSerialNumber", 
         ".^[\\w-_]{4,}\\Z.NOT_SET000"));
      configItems.addElement(new ConfigItem(  "DailyCall",  390, 1, 1439));
      configItems.addElement(new ConfigItem(  "DebugFlags",   0));
      configItems.addElement(new ConfigItem("DefaultPollTime", 2000,100, 20000));
      configItems.addElement(new UpperCaseStringField("DefaultModel", "Unknown"));
      configItems.addElement(new UpperCaseStringField("DefaultUser",  "Administrator"));
      configItems.addElement(new ConfigItem("DeviceTraceLimit", -3, -12, 1440));
      configItems.addElement(new UpperCaseStringField("DefaultIFace", ""));
      configItems.addElement(new UpperCaseStringField("DF300name", "5700"));
      configItems.addElement(new UpperCaseStringField("DF350name", "5700E"));
      configItems.addElement(new UpperCaseStringField("DF400name", "5800"));
      configItems.addElement(new UpperCaseStringField("DF500name", "9200"));
      configItems.addElement(new UpperCaseStringField("DF600name", "9500"));
      configItems.addElement(new UpperCaseStringField("DF600Hname", "9580"));
      configItems.addElement(new UpperCaseStringField("DF700name", "H:AMS1000 M:AMS500 S:AMS200 XS:WMS100 ?:AMS/WMS"));
      configItems.addElement(new UpperCaseStringField("DF800name", "H:AMS2500 M:AMS2300 S:AMS2100 SA:SMS100 ?:AMS/SMS"));
      configItems.addElement(new UpperCaseStringField("DFFileStore", "DFFILE.STORE"));
      configItems.addElement(new ConfigItem("DFport", 2000,  0, 65535));
      configItems.addElement(new UpperCaseStringField("DFTempStore", "devices.export"));
      configItems.addElement(new UpperCaseStringField("escapeCRLF",  ""));
      configItems.addElement(new UpperCaseStringField("FCname", "Inrange"));
      configItems.addElement(new UpperCaseStringField("FeatureSet", ""));
      configItems.addElement(new UpperCaseStringField("FileStore", "FileStore"));
      configItems.addElement(new UpperCaseStringField("FTPdirectory", "ftpDir"));
      configItems.addElement(new UpperCaseStringField("FtpSslName", "Vendor FTP"));
      configItems.addElement(new ConfigItem("FTPsoType", 3));
      configItems.addElement(new ConfigItem("FTPsslStartMode", 0));
      configItems.addElement(new UpperCaseStringField("HiddenIPText", "(hidden)"));
      configItems.addElement(new UpperCaseStringField("HideIPaddresses", "no"));
      configItems.addElement(new ConfigItem("HiRSAport", 23015, 1, 65535));
      configItems.addElement(new UpperCaseStringField("HiRSAdirectory", "program/HRSA/DeviceManager"));
      configItems.addElement(new UpperCaseStringField("HTMLdocRoot", "Documents"));
      configItems.addElement(new ConfigItem(  "HTMLofferDepth", 3,1,5));
      configItems.addElement(new ConfigItem(  "HTMLparallel", 3,1,12));
      configItems.addElement(new UpperCaseStringField("HTMLserviceIP", ""));
      configItems.addElement(new ConfigItem(  "HTMLservicePort", 6696,79,65535));
      configItems.addElement(new ConfigItem("HTTPcacheControl", 90));
      configItems.addElement(new UpperCaseStringField("HTTPsCertName", ""));
      configItems.addElement(new UpperCaseStringField("HTTPsLocal", "false"));
      configItems.addElement(new ConfigItem("InactiveSleep", 30, 0, 3600));
      configItems.addElement(new ConfigItem("InactiveTimeout", 30, 0, 365));
      configItems.addElement(new UpperCaseStringField("InactiveTransport", "no"));
      configItems.addElement(new UpperCaseStringField("IncludeLoopback", "no"));
      configItems.addElement(new ConfigItem("KeepLogFiles", 14, 3, 365));
      configItems.addElement(new UpperCaseStringField("LogNameTemplate", "HiTrack"));
      configItems.addElement(new UpperCaseStringField("MonitorPword", "PASSWORD_PLACEHOLDER"));
      configItems.addElement(new UpperCaseStringField("MailSubject", ""));
      configItems.addElement(new UpperCaseStringField("MailUser_Destination", ""));
      configItems.addElement(new UpperCaseStringField("MailUser_LocalIface", "NOT_SET"));
      configItems.addElement(new UpperCaseStringField("MailUser_Source", "Hi-Track"));
      configItems.addElement(new UpperCaseStringField("MailUser_UserList", ""));
      configItems.addElement(new ConfigItem("MailUser_ThrottleCount", 20, 0, 999));
      configItems.addElement(new ConfigItem("MailUser_ThrottleMins", 30, 10, 1440));
      configItems.addElement(new ConfigItem("MaxCallHome24H", 5));

      // The same name was added earlier. Lookups always stop at the first entry, so this later one
      // is never found by name.
      configItems.addElement(new UpperCaseStringField("MonitorPword", "PASSWORD_PLACEHOLDER"));
      configItems.addElement(new UpperCaseStringField("NotifyCommError", "no"));
      configItems.addElement(new UpperCaseStringField("NotMonitoredEmail", "yes"));
      configItems.addElement(new ConfigItem("QueryInterval", 150,  60, 3600));
      configItems.addElement(new UpperCaseStringField("ReportStoreName", "Report.Store"));
      configItems.addElement(new UpperCaseStringField("SecretStore", "object.dat28"));
      UpperCaseStringField tempString = new UpperCaseStringField("SiteId", "NOT_SET");
      tempString.setFlags(0x2000, 0);
      configItems.addElement(tempString);
      configItems.addElement(new UpperCaseStringField("SNMPCommunity", "public"));
      configItems.addElement(new UpperCaseStringField("SnmpDiscard", "yes"));
      configItems.addElement(new ConfigItem("SNMPFullscanPeriod", 10800, 1, 86400));
      configItems.addElement(new ConfigItem("SNMPmaxCount", 28,  1, 100));
      configItems.addElement(new ConfigItem("SNMPiterations", 5,  1, 20));
      configItems.addElement(new ConfigItem("SNMPopLimit", 10000));
      configItems.addElement(new ConfigItem("SNMPmaxPeriod", 600,  3, 3600));
      configItems.addElement(new ConfigItem("SnmpMaxThreads", 5,  1, 99));
      configItems.addElement(new ConfigItem("SNMPpollPort", 6161, 0, 65535));
      configItems.addElement(new ConfigItem( "SNMPtimeout", 9, 1, 20));
      configItems.addElement(new ConfigItem("SNMPtrapPort", 0,0, 65535));
      configItems.addElement(new UpperCaseStringField("SNMPstartObjId", "1.3.6.1.3.94.1.6"));
      configItems.addElement(new ConfigItem("SoftMonDays", 1,  1, 366));
      configItems.addElement(new UpperCaseStringField("StartTime", 
         NetUtil.formatDate(new Date(), NetUtil.slashDateTime)));
      configItems.addElement(new ConfigItem("SummaryMaxEntry", 40, 10, 200));
      configItems.addElement(new ConfigItem("SummaryRefresh", 60, 10, 600));
      configItems.addElement(new UpperCaseStringField("TimeZoneName", ""));
      configItems.addElement(new UpperCaseStringField("TitanSystemDrive", "no"));
      configItems.addElement(new UpperCaseStringField("TrueCopyReport", "yes"));
      configItems.addElement(new UpperCaseStringField("TuneDFcontrol", ""));
      configItems.addElement(new UpperCaseStringField("TuneSNMPcontrol", ""));
      configItems.addElement(new UpperCaseStringField("TuneSWcontrol", ""));
      configItems.addElement(new ConfigItem("ValidLimit",  75,0, 100));
      configItems.addElement(new UpperCaseStringField("Version", "V4.4"));
      configItems.addElement(new UpperCaseStringField("ZipFileName", "dfmon.zip"));
      configItems.addElement(new UpperCaseStringField("ZipSizeLimit",  "15t"));

      addStringItem("CallHomeEnabled", "yes");
      addStringItem("DialUpComPort", "COM1");
      addStringItem("DialUpInit", "AT&F1");
      addStringItem("DialUpNumber", "ATDT");
      addIntItem("DialUpSpeed", 57600);
      addStringItem("DialUpTerm", "+++");
      addStringItem("FTPhost", "NOT_SET");
      addStringItem("FTPsoHost", "");
      addIntItem("FTPsoPort", -1);
      addStringItem("FTPLocalInterface", "NOT_SET");
      addStringItem("FTPpassive", "yes");
      addStringItem("FTPpassword", "NOT_SET");
      addStringItem("FTPaccount", "");
      addIntItem("FTPport", 21);
      addStringItem("FTPuserName", "NOT_SET");
      addStringItem("FtpSslId", "None");
      addStringItem("FtpSocksId", "None");
      addStringItem("HttpsHost", "NOT_SET");
      addIntItem("HttpsPort", 443);
      addStringItem("HttpsCertRE", "^CN=callhome\\S*vendor.example$");
      addStringItem("HttpsAuthScheme", "basic");
      addStringItem("SmtpDeliveryNotify", "NOT_SET");
      addStringItem("SmtpDestination", "callhome.server@vendor.example");
      addStringItem("SmtpFirewallId", "None");
      addStringItem("SmtpHost", "NOT_SET");
      addStringItem("SmtpLocalInterface", "NOT_SET");
      addIntItem("SmtpMaxSize",     0);
      addIntItem("SmtpPort",            25);
      addStringItem("SmtpReplyTo",  "");
      addStringItem("SmtpSecurityId", "None");
      addStringItem("SmtpSource", "NOT_SET");
      addIntItem("SmtpTimeout",     60);
      addStringItem("SmtpUserId", "None");

      // startTime marks when the defaults were loaded. isBeforeStartup compares dates against it.
      configItems.trimToSize();
      // update startTime as at now
      startTime = new java.util.Date();
   } // end loadDefaults method

   synchronized static void loadConfigFile(String filename)
   {
      if (filename != null)
         configPath = filename;
      else 
         filename = configPath;
   
      java.io.File configFile = new java.io.File(configPath);

      // The file is re-read only when its modification time has changed. A missing file skips the
      // early return each time, because exists() is false.
      if (configFile.exists() && (lastModified == configFile.lastModified()))
         return; // already read this file (unchanged)

      lastModified = configFile.lastModified();
      if (configFile.exists())
      {
         // reloadCount starts at 4097, so its four-digit hex form begins at 1001. When it passes
         // 32767, it is bumped by one more.
         reloadCount++;
         if (reloadCount > 32767)
            reloadCount++;
      }
   
      // update checkId (since config file changed)
      checkIdValue = (new StringBuffer(NetUtil.toHex(reloadCount, 4)))
       .append(NetUtil.toHex(lastModified, 8)).toString();

      if (configFile.exists())
      {  // config file exists - re-read it
         StringBuffer sb = new StringBuffer(30);
         try
         {
            java.io.BufferedReader in = new java.io.BufferedReader(
               new java.io.FileReader(filename));
            String fileRecord;  // record read from file
   
            while ((fileRecord = in.readLine()) != null)
            {
               String trueKey = null;
               String trueValue = null;
   
               sb.setLength(0);
               byte state = 0;
               // A three-state scan: 0 skips leading whitespace, 1 collects the key up to
               // whitespace or '=', and 2 skips further separators and takes the rest of the line
               // as the value. The loop stops at state 3.
               for (int ix = 0; (ix < fileRecord.length()) && (state < 3); ix++)
               {  // process record
                  char element = fileRecord.charAt(ix);
   
                  switch (state)
                  {
                     case 0:  // skip leading whitespace
                        if (Character.isWhitespace(element))
                           continue;
                        // Case 0 falls through into case 1 on purpose, so the first non-blank
                        // character is handled as part of the key.
                        state++;
                     case 1:   // collect first token
                        if (Character.isWhitespace(element) || (element == '='))
                           state++;  // drop to next case
                        else 
                           sb.append(element);
                        break;
                     case 2:   // collect remainder
                        if (Character.isWhitespace(element) || (element == '='))
                           continue;  // skip
                           
                        // otherwise start collecting
                        trueValue = fileRecord.substring(ix);
                        state = 3;
                        break;
                  }  // end of switch statement
               }  // end for all record
                    
               // A line with only a key, or with a key and separators but no value, never reaches
               // state 3 and is ignored. Blank lines are ignored too.
               if (state < 3)
                  continue;   // record to next
            
               trueKey = sb.toString();
   
               if ((debugFlags & FLAG_LOG) != FLAG_NONE) 
                  LogWriter.addEntry(404, trueKey + '=' + trueValue);
               
               // update matching config element
               if (trueKey.equals("#") || trueKey.equals("//")||trueKey.equals("*"))
                  continue;
               boolean searching = true;
               boolean matched = false;
               int ix = 0;
               // The loop stops at the first name match, ignoring case, so a key that appears
               // twice in configItems only updates the earlier entry.
               while (searching & (! matched))
               {  // seek thru configItems
                  if (ix >= configItems.size())
                     searching = false;
                  else
                  {
                     ReportField element = 
                        (ReportField)(configItems.elementAt(ix++));
                     if (trueKey.equalsIgnoreCase(element.getName()))
                     {  // matching name
                        matched = true;
   
                        // Values for items flagged 0x2000 (SiteId in the defaults) are upper-cased
                        // before they are stored.
                        if ((element.getFlags() & 0x2000) != 0)
                           trueValue = trueValue.toUpperCase();
      
                        element.setValueFromText(trueValue);
                        // A value read from the file clears the 0x1800 bits, so rewriteConfigFile
                        // does not append this item again as a new element.
                        element.setFlags(0, 0x1800);   // clear any rewrite indicator
                        // now we know more about element
                        if ((element.getFlags() & 0x10) != 0)
                        {
                           try
                           {
                              // A non-numeric value for an int item is logged and the typed value
                              // stays as it was. The text set just above remains.
                              int tempValue = Integer.parseInt(trueValue);
                              ((ConfigItem)element).setValue(tempValue);
      
                              if ((debugFlags & FLAG_LOG) != FLAG_NONE) 
                                 LogWriter.addEntry(402, trueKey + "=" + tempValue);
                           }
                           catch(Exception tryE)
                           {  // failed to access ConfigItem temp
                              LogWriter.addEntry(603, "Failed to Set ConfigItem '"
                                 + trueKey + "', - " + tryE);
                           }  // end of try-catch block
                        }
                        else if ((element.getFlags() & 8) != 0)
                        {
                           UpperCaseStringField temp = (UpperCaseStringField)element;
                           // "<blank>" stands for an empty string. This is the same marker
                           // rewriteConfigFile writes for empty values.
                           if ("<blank>".equalsIgnoreCase(trueValue))
                              trueValue = "";
                           temp.setValue(trueValue);
      
                           if ((debugFlags & FLAG_LOG) != FLAG_NONE) 
                              LogWriter.addEntry(404, trueKey + '=' + trueValue);
                        }
                        else
                        {
                           LogWriter.addEntry(605, 
                              "Unknown Parameter Type for '" + trueKey + "'");
                        } // end of  not ConfigItem set
               
                        // The call home agents are added only on the first pass, so a later
                        // reload does not add them again.
                        if (loaded)
                           break;  // done with this element
                        //
                        // process the elements which require action on first sight 
                        //
                        if (trueKey.equalsIgnoreCase("ftphost"))
                           CallHomeAgent.addAgent(new FtpAgent(trueValue));
                        else if (trueKey.equalsIgnoreCase("dialupnumber"))
                           CallHomeAgent.addAgent(new DialHome(trueValue));
                        else if (trueKey.equalsIgnoreCase("httpshost"))
                           CallHomeAgent.addAgent(new HttpsAgent(trueValue));
                        else if (trueKey.equalsIgnoreCase("smtphost"))
                           CallHomeAgent.addAgent(new SmtpTransport(trueValue));                        
                     }  // end of matching element  
                  }  // end of name matched
               }  // end for all configItems members while no match
      
               if (! matched)
               {  // parameter not found - may be other data
                  LogWriter.addEntry(606, 
                     "Parameter '" + trueKey + "' not recognised");
               }

            }  // end of for all records from configuration file

            in.close();

         } 
         catch(java.io.IOException e)
         {  // it's not really an error - just a logged warning
            LogWriter.addEntry(607,
               "failed to read configuration file");
         }  // end of try-catch block
      }  // end config file exists - re-read it
   
      // loaded is set even when the read failed, so later calls take the reload-only path.
      loaded = true;
      try
      {
         // The cached debug flags are refreshed from the DebugFlags item after every load. If the
         // lookup fails, they fall back to 0.
         debugFlags = getIntValue("DebugFlags");
      }
      catch(Exception x)
      {
         debugFlags = 0;
      }
   } // end loadConfigFile method

   /**
    * Restore previous checkId.
    * This method restores the checkId value saved by checkId.
    */
   static void restoreCheckId()
   {
      checkIdValue = savedCheckId;
   } // end restoreCheckId method

   static void setDebugFlags(int mask)
   {
      debugFlags = mask;
   } // end setDebugFlags method

   static void setThreadTracing(boolean v)
   {
      if (v)
         tracingThreads.add(Thread.currentThread());
      else
         tracingThreads.remove(Thread.currentThread());
   } // end setThreadTracing method

   static void rewriteConfigFile()
   {
      java.io.File configFile = new java.io.File(configPath);
   
      // The new file is built in memory from the old file's lines, then the new items, then the
      // agents' lines, and only written once it is complete.
      java.util.Vector newConfig = new java.util.Vector(60);
      newConfig.addElement(new String("# This Configuration File Created by HitDFMon: "
         + NetUtil.formatDate(new java.util.Date(), NetUtil.slashDateTime)));
   
      try
      {
         java.io.BufferedReader in = new java.io.BufferedReader(
            new java.io.FileReader(configPath));
         String fileRecord;
         String trueRecord;
         String trueKey;
         String trueValue;
   
         while ((fileRecord = in.readLine()) != null)
         {
            // '=' and tabs become spaces, so "key=value", "key = value" and tab-separated lines
            // all split at the first space.
            trueRecord = fileRecord.replace('=', ' ').replace('\t', ' ').trim();
            int ix = trueRecord.indexOf(' ');
            if (ix < 0)
               continue;   // not a parameter definition
            trueKey = trueRecord.substring(0, ix);
            trueValue = trueRecord.substring(ix+1);
            trueKey = trueKey.trim();
            trueValue = trueValue.trim();
            
            try
            {
               ReportField temp = getItem(trueKey);

               int tempFlags = temp.getFlags();

               if ((tempFlags & 0x100) != 0)
               {  // skip parameters written by the call home agents
                  continue;
               }
               // Items marked for rewrite are replaced in place with their current value. The
               // 0x400 bit forces an empty value, and 0x1000 selects the char string form.
               if ((tempFlags & 0x1800) != 0  )
               {
                  String tempString;
                  if ((temp.getFlags() & 0x400) != 0)
                  {
                     tempString = "";
                  }
                  else
                  {
                     if ((tempFlags & 0x1000) != 0)
                        tempString = temp.getSecondaryString();
                     else
                        tempString = temp.getValueOrEmpty();
                  }
   
                  // Clearing the bits here stops the loop below from writing the same item a
                  // second time.
                  temp.setFlags(0, 0x1800);
         
                  if (! tempString.equals(""))
                  {
                     newConfig.addElement(new String(trueKey + " = " + tempString));
                  }
                  else
                  {  // element containing empty string
                     // Empty values are written as "<blank>", because loadConfigFile drops a line
                     // that has no value.
                     newConfig.addElement(new String(trueKey + " = " + "<blank>"));
                  }
               }
               else
               {  // copy the old config element
                  newConfig.addElement(fileRecord);
               }
            }
            catch(Exception e)
            {  // parameter not found - may be other data
               // Unknown lines are copied through, except for whole-word "#" comment lines. This
               // drops the old header line, so headers do not pile up.
               if (! trueKey.equals("#"))
                  newConfig.addElement(fileRecord);   // copy old data
            }
   
         }
   
         in.close();
      }
      catch(java.io.FileNotFoundException e)
      {  // not unusual for file to be missing
      
      }
      catch(java.io.IOException e)
      {  // it's not really an error - just a logged warning
         LogWriter.addEntry(607,
            "failed to read configuration file (for reWrite)");
      }  // end of try-catch block
   
      boolean firstRewrite = true;   //  first new parameter encountered
   
      for (int ix = 0; ix < configItems.size(); ix++)
      {  // swing through configItems
         ReportField item = (ReportField)(configItems.elementAt(ix));
         int flags = item.getFlags();
         // Items still carrying 0x1800 were not in the old file, so they are appended under a
         // single dated heading.
         if ((flags & 0x1800) != 0)
         {  // new parameter to be written to file
            if (firstRewrite)
            {
               firstRewrite = false;
               newConfig.addElement(new String("# New Configuration Elements Added "
                  + NetUtil.formatDate(new java.util.Date(), NetUtil.slashDateTime)));
            }
            String tempString;
            if ((flags & 0x1000) != 0)
            {
               tempString = item.getSecondaryString();
            }
            else
            {
               tempString = item.getValueOrEmpty();
            }
            newConfig.addElement(new String(item.getName() + " = " + tempString));
         }
      }  // end for all configItems elements
   
      // The agents add their own lines last, which makes up for the 0x100 lines skipped above.
      CallHomeAgent.writeConfigAll(newConfig);
   
      // remove old file
      configFile.delete();

      // now write out the new configuration
      try
      {
         java.io.BufferedWriter br = new java.io.BufferedWriter(
            new java.io.FileWriter(configPath));
         for (int ix = 0; ix < newConfig.size(); ix++)
         {
            br.write((String)(newConfig.elementAt(ix)));
            br.newLine();
         }
   
         br.close();
      }
      catch (java.io.IOException e)
      {
         LogWriter.addEntry(613, "Failed to reWrite Config file - " + e);
      }  // end of try-catch block
      // record the time of this rewrite
      startTime = new java.util.Date();
   } // end rewriteConfigFile method

} // end Config class definition
