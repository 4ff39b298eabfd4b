/*
 * Moves the device list between memory and files. exportXml and exportCsv walk the device chain
 * from Device.getFirstDevice through getNextDevice. loadDevicesFromFile empties DataStore and
 * rebuilds devices from CSV rows. Both directions share the parallel vendorNames/typeMasks and
 * subTypeNames/subTypeMasks tables, which turn a model name into the 0x0ff0 model bits of a status
 * word and back; the 0xf000 bits pick the device family (0x1000, 0x2000 or 0x3000) and the
 * 0x30000000 bits hold the CER setting. The CSV writer emits thirteen columns in the order the
 * loader's 13-column case reads them, and quoteIfComma produces the quoting the loader's parser
 * undoes.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Imports and exports the device list.
 */

final class DeviceFileManager
{
  /**
   * Model bits for the vendorNames entry at the same index, so the two arrays must keep the same
   * length and order. The values 64, 80 and 576 repeat and 0 appears twice; export takes the
   * lowest matching index, so mask 80 is written as NetApp even for a device loaded as na or
   * netapps.
   */
  private final short typeMasks[] =
  {
    16, 32, 48, 64, 80,

    0, 0, 576, 64,

    80, 80, 320, 272, 96, 576,

    112, 128, 304, 368,
  };

  /**
   * Import matches these names case-insensitively, and the first matching index wins.
   */
  private final String vendorNames[] =
  {
    "Brocade", "Cisco", "Inrange", "McData", "NetApp",

    "fc", "gf", "mcdips", "mcd",

    "na", "netapps", "mcdeos", "BrocadeGeneric", "adic", "mcdnishan",

    "archivas", "titan", "qlogic", "hdds",
  };

  /**
   * Model bits for the 0x3000 family, paired by index with subTypeNames. Because 16 is listed
   * twice, export writes 16 as hirsa, while import gives software the same bits as hirsa.
   */
  private final short subTypeMasks[] =
  {
    16,
    16,
    32,
  };

  /**
   * Index 0, hirsa, is also written on export when a niche device's model bits match none of
   * subTypeMasks.
   */
  private final String subTypeNames[] =
  {
    "hirsa",
    "software",
    "hic2nas",
  };

  /**
   * Added to 600 to give the XML export failure log code, 46600; it is used nowhere else here.
   */
  private static final int baseErrorCode = 46000;

  /**
   * Constructor
   */

  public DeviceFileManager()
  {
  }

  /**
   * exportXml
   * write XML device list to 'fileName'
   */

  void exportXml(String fileName)
  {
    Device device;

    LogWriter.addEntry(100, "XML Export to: " + fileName);

    // Writes an XML header and a Devices root, then each device's own export() text in chain
    // order, then the closing tag. An IOException is logged with code 46600 instead of being
    // thrown.
    try
    {
      BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));

      writer.write("<?xml version=\"1.0\"?>\r\n");
      writer.write("<Devices>\r\n");

      device = Device.getFirstDevice();

      while (device != null)
      {
        writer.write(device.export());
        device = device.getNextDevice();
      }

      writer.write("</Devices>\r\n");
      writer.close();
    }
    catch (IOException exc)
    {
      LogWriter.addEntry(baseErrorCode+600, "FAILED TO WRITE XML EXPORT [" + fileName + "] - " + exc);
    }
  }


  /**
   * exportCsv
   * write comma separated device list to 'fileName'
   */

  public void exportCsv(String fileName)
  {
    Device device;
    String field;
    String field2;
    String cerSetting, deviceSetting;
    String extra;
    LocalAddressEntry entry;
    LocalAddressEntry entry2;

    cerSetting = "";
    deviceSetting = "";

    LogWriter.addEntry(101, "exporting to: " + fileName);

    try
    {
      int mask, mask2;
      boolean found;
      // Each device gets one line of thirteen columns: fields 0-3, the IP names of addresses 1 and
      // 2, the CER word, the model text, the interface names of addresses 1 and 2, two empty
      // columns, and extra.
      BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));

      device = Device.getFirstDevice();

      while (device != null)
      {
        // extra is reset for each device, so only 0x2000-family devices carry field 15 into the
        // last column.
        extra = "";
        mask2 = device.getStatusBits();

        // The two CER bits map back to the words the loader accepts in column 6; a value of 0
        // writes an empty column.
        switch (mask2 & 0x30000000)
        {
          case 0x10000000: field = "CERno"; break;
          case 0x20000000: field = "CERlocal"; break;
          case 0x30000000: field = "CERyes"; break;
          default: field = ""; break;
        }

        // A low nibble of 3 puts the NM prefix in front of the model name; the loader strips that
        // prefix and sets the nibble again. The loader also sets 3 for a row with no site, so such
        // rows come back with the prefix.
        if ((device.getStatusBits() & 0x0f) == 3)
          field2 = "NM";
        else field2 = "";

        entry = device.getAddress(1);
        entry2 = null;

        // The family nibble chooses the model text. Any other family leaves field2 as only the NM
        // prefix or empty and leaves entry2 null, so the address 2 columns stay empty.
        switch (mask2 & 0xf000)
        {
          case 0x1000:
            field2 += "df";
            entry2 = device.getAddress(2);
            break;

          case 0x2000:
            extra = device.getField(15);
            // Example: status 0x2040 gives mask 0x40 = 64, which first matches index 3, so McData
            // is written; the loader turns McData back into 0x2040.
            mask = (mask2 & 0xff0);    // just the model portion
            found = false;

            for (int ix = 0; !found && ix < typeMasks.length; ix++)
            {
              if (mask == typeMasks[ix])
              {
                field2 += vendorNames[ix];
                found = true;
              }
            }

            // Model bits that are not listed are written as fc, which the loader maps to 0x2000
            // with no model bits because the mask of fc is 0.
            if (!found) field2 += "fc";

            entry2 = device.getAddress(2);
            break;

          case 0x3000:
            // Example: status 0x3020 gives mask 32, which is written as hic2nas; the loader turns
            // that back into 0x3020 and builds a DeviceSW_HiC2nas.
            mask = mask2 & 0x0ff0;     // mask off address type

            found = false;

            for (int ix = 0; !found && ix < subTypeMasks.length; ix++)
            {
              if (mask == subTypeMasks[ix])
              {
                field2 += subTypeNames[ix];
                found = true;
              }
            }

            if (!found) field2 += subTypeNames[0];
            entry2 = device.getAddress(2);
            break;
        } // switch


        writer.write(quoteIfComma(device.getField(0)));
        writer.write(',');
        writer.write(quoteIfComma(device.getField(1)));
        writer.write(',');
        writer.write(quoteIfComma(device.getField(2)));
        writer.write(',');
        writer.write(quoteIfComma(device.getField(3)));
        writer.write(',');

        LocalAddressEntry entry1 = device.getAddress(1);
        writer.write(quoteIfComma(entry1 != null ? entry1.getIpName() : ""));
        writer.write(',');

        // The comma is written even when entry2 is null, so the column count stays fixed.
        if (entry2 != null) writer.write(quoteIfComma(entry2.getIpName()));
        writer.write(',');

        // field only ever holds one of the fixed CER words, which contain no comma, so it is not
        // passed through quoteIfComma.
        writer.write(field);
        writer.write(',');
        writer.write(quoteIfComma(field2));
        writer.write(',');

        // entry comes from getAddress(1), and the line above calls getIpName on the same address,
        // so a device without address 1 ends the export through the RuntimeException handler.
        writer.write(quoteIfComma(entry.getInterfaceName()));
        writer.write(',');

        if (entry2 != null) writer.write(quoteIfComma(entry2.getInterfaceName()));
        writer.write(',');

        // Columns 10 and 11 are left empty; the 13-column import reads them as the slot and blade,
        // and resolveSiteName returns an empty name when they are empty.
        writer.write(',');
        writer.write(',');
        // extra is the thirteenth column, which the loader passes on as field13, the name argument
        // of a fibre device.
        writer.write(extra);
        writer.newLine();
        device = device.getNextDevice();
      } // while we have devices

      LogWriter.flushQueue();
      writer.close();
    }
    catch (RuntimeException exception)
    {
      // Runtime failures go to StackTraceRecorder; IOException and other checked failures are
      // logged below as code 602.
      new StackTraceRecorder(exception);
    }
    catch (Exception exc)
    {
      LogWriter.addEntry(602, "EXPORT FAILED! - " + exc);
    }

  } // exportCsv()

  /**
   * loadDevicesFromFile
   */

  public void loadDevicesFromFile(String fileName)
  {
    String lineBuffer = "";
    String field0, field1, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12, field13;
    String devModel;
    // Holds at most thirteen columns per line; text after the thirteenth unquoted comma is
    // dropped.
    String[] fields = new String[13];
    // Fixed DF model names alternate with their configured or default aliases, all in lower case;
    // a match on any of them marks a row as a 0x1000 device.
    String[] masterSite = new String[10];
    StringBuffer sb = new StringBuffer(50);

    Device device;

    int fieldCount;
    int ix;
    int addressCode;
    boolean quoted = false;
    boolean informate;
    boolean found;

    device = null;

    // build master site list

    masterSite[0] = "df500";
    masterSite[1] = Config.getStringValueOrDefault("DF500name", "9200").toLowerCase();
    masterSite[2] = "df600";
    masterSite[3] = Config.getStringValueOrDefault("DF600name", "9500").toLowerCase();
    masterSite[4] = "df600h";
    masterSite[5] = Config.getStringValueOrDefault("DF600hname", "9580").toLowerCase();
    masterSite[6] = "df700";
    masterSite[7] = DualControllerRecord.defaultModeName().toLowerCase();
    masterSite[8] = "df800";
    masterSite[9] = Df800Record.defaultUnitName().toLowerCase();

    try
    {
      BufferedReader deviceFile = new BufferedReader(new FileReader(fileName));

      // DataStore is emptied once the file has opened, so the import replaces the device list
      // instead of merging into it; caching stays off while records are written.
      DataStore.empty();
      DataStore.cacheEnable(false);

      while ((lineBuffer = deviceFile.readLine()) != null)
      {
        if(Config.hasFlag(16))
          LogWriter.addEntry(406, "line: " + lineBuffer);

        // /////////////////////////////////////////////////////////////////////////////////
        // Parse the input entry

        for (ix = 0; ix < fields.length; ix++)
        {
          // Clearing all thirteen slots lets a short row read its missing columns as empty
          // strings, for example fields[5] on a five-column row.
          fields[ix] = "";
        }

        fieldCount = 0;

        // Example: a,"b,c","x""y" parses to three fields: a, then b,c because that comma is inside
        // quotes, then x"y.
        for (ix = 0; ix < lineBuffer.length() && fieldCount < fields.length; ix++)
        {
          char ch = lineBuffer.charAt(ix);

          if (ch == '\"' && quoted && ix + 1 < lineBuffer.length() && lineBuffer.charAt(ix + 1) == '\"')
          {
            sb.append(ch);   // a doubled quote inside quotes stands for one quote
            ix++;
          }
          else if (ch == '\"')
          {
            quoted = !quoted;
          }
          else if (!quoted && ch == ',')
          {
            if (fieldCount < fields.length)
            {
              fields[fieldCount++] = sb.toString();
              sb.setLength(0);
            }
          }
          else
          {
            sb.append(ch);
          }
        }

        // The text after the last comma becomes the final field, so n commas give n+1 fields and
        // an empty line still counts as one field.
        if (fieldCount < fields.length)
          fields[fieldCount++] = sb.toString();

        // sb is shared across lines, so it must be cleared here; otherwise text left after the
        // thirteenth field would begin the next line's first field.
        sb.setLength(0);

        // entries with fewer than five fields are skipped
        if (fieldCount >= 5)
        {
          // ///////////////////////////////////////////////////////////////////////
          // set up fields for device creation

          field0 = fields[0];   // ID
          field1 = fields[1];   // ADDR
          field2 = fields[2];   // ADDR2
          field3 = fields[3];   // SITE
          field4 = fields[4];
          field5 = fields[5];

          // These defaults stay in place when no case below matches the column count, which covers
          // rows of 5, 6, 9 and 11 columns.
          field6 = "public";    // community
          field7 = "unknown";   // Vendor
          field8 = "";
          field9 = "";
          field10 = "";
          field11 = "";
          field12 = "";         // CER
          field13 = "";

          informate = false;

          // the columns present depend on the file format
          switch (fieldCount)
          {
            // Cases 13, 12 and 10 have no break. A 13-column row therefore fills field13, then
            // every field a 12-column row fills, then the 10-column fields, then the 8-column
            // ones; a 7-column row only supplies the model.
            case 7:
              field7 = fields[6];
              break;

            case 13:
              field13 = fields[12];

            case 12:
              field10 = fields[10];
              field11 = fields[11];
              field12 = fields[6];

            case 10:
              field8 = fields[8];
              field9 = fields[9];

            case 8:
              // In 12- and 13-column rows column 6 is the CER setting, not a community.
              field6 = (fieldCount < 12) ? fields[6] : "";
              field7 = fields[7];
              break;
          }

          // ////////////////////////////////////////////////////////////////////////
          // Extract Model Number if available

          devModel = field7.trim();
          devModel = devModel.toLowerCase();

          // An NM prefix, written by exportCsv for status nibble 3, is stripped before matching;
          // for example NMMcData matches McData and later sets the nibble.
          informate = devModel.startsWith("nm");

          if (informate)
          {
            devModel = devModel.substring(2);
          }

          // addressCode collects the family nibble plus the model bits. Most checks below run only
          // while it is still 0, so the first rule that matches wins.
          addressCode = 0;
          ix = 0;
          found = false;

          // CHECK VENDOR NAMES

          while (addressCode == 0 && ix < vendorNames.length)
          {
            // Example: mcd first matches index 8 and gives 64 | 0x2000 = 0x2040, while fc gives
            // 0x2000 because its mask is 0.
            if (devModel.equalsIgnoreCase(vendorNames[ix]))
            {
              addressCode = typeMasks[ix] | 0x2000;
            }

            ix++;
          }

          // ///////////////////////////////////////////////////////////////////
          // check for df

          if (devModel.equals("df"))
          {
            addressCode = 0x1000;
          }

          // check for df500, df600, df600h, df700, df800


          for (ix = 0; addressCode == 0 && ix < masterSite.length; ix++)
          {
            // equals is exact, which works because devModel and every masterSite entry are already
            // lower case.
            if (devModel.equals(masterSite[ix]))
            {
              addressCode = 0x1000;
            }
          }

          // ////////////////////////////////////////////////////////////////
          // for niche devices start by checking names

          for (ix = 0; addressCode == 0 && ix < vendorNames.length; ix++)
          {
            if (devModel.equalsIgnoreCase(vendorNames[ix]))
            {
              addressCode = 0x3000 | typeMasks[ix];
            }
          }

          for (ix = 0; addressCode == 0 && ix < subTypeNames.length; ix++)
          {
            // hirsa and software both give 0x3010, and hic2nas gives 0x3020.
            if (devModel.equalsIgnoreCase(subTypeNames[ix]))
            {
              addressCode = 0x3000 | subTypeMasks[ix];
            }
          }

          // niche device not found - check fields

          if (addressCode == 0 && ((field6.length() > 0 && field12.length() < 1) || field10.length() > 0 || field11.length() > 0))
          {
            // A row with an unknown model still becomes a fibre device if it has a community and
            // no CER word, or has slot or blade text. Because field6 defaults to public, every row
            // of 5, 6, 7, 9 or 11 columns qualifies; 12- and 13-column rows need slot or blade
            // text.
            addressCode = 0x2000;
          }

          if (addressCode == 0)
          {
            LogWriter.addEntry(107, "Ignoring: " + lineBuffer);
          }
          else
          {
            // ////////////////////////////////////////////////////////////////////////
            // First Entry Is A DataFort!

            if ((addressCode & 0xf000) == 0x1000)
            {
              // DfDevice takes no ADDR2 column. field9 instead renames its second address, and
              // that address record is rewritten only if it exists.
              device = new DfDevice(field0, field1, field3, devModel, field4, field5);

              if (field9.length() > 0)
              {
                LocalAddressEntry second = device.getAddress(2);

                if (second != null)
                {
                  found = true;
                  second.setInterfaceName(field9);
                  DataStore.writeRecord(second);
                }

              }
            } // dataFort

            // ///////////////////////////////////////////////////////////////////////
            // Niche Device?

            else if ((addressCode & 0xf000) == 0x3000)
            {
              // Only mask 0x10 and 0x20 niche types are built. Others are logged and skipped.
              switch (addressCode)
              {
                case 0x3010:
                  device = new DeviceUpdate(field0, field1, field3, field4);
                  break;

                case 0x3020:
                  device = new DeviceSW_HiC2nas(field0, field1, field3, field4, field5);
                  break;

                default:
                  LogWriter.addEntry(107, "Ignoring!: " + lineBuffer);
                  // continue skips all remaining steps for this row, flushQueue included.
                  continue;
              }
            }
            else
            // default to FDRECORD - a fibre device
            {
              // no name given - fall back to a security reference name

              if (field13.length() < 1)
              {
                // When there is no name column, the slot/blade pair is looked up or created first,
                // then the community from column 6. For 12- and 13-column rows field6 is empty, so
                // the second step gives an empty name.
                field13 = resolveSiteName(field10, field11);
              }

              if (field13.length() < 1)
              {
                field13 = resolveSystemName(field6);
              }

              device = new FibreDevice(field0, field1, field2, field3, field4, field5, field13);
              // Only the model bits are set here; for example 0x2040 stores 0x040, which exportCsv
              // maps back to McData. found is forced, so every fibre device is written.
              device.updateStatus(0x0ff0, addressCode & 0x0ff0);
              found = true;
            }

            // For every family, field8 names the interface of the first address; that record is
            // rewritten only if the address exists.
            if (field8.length() > 0)
            {
              LocalAddressEntry second = device.getAddress(1);

              if (second != null)
              {
                found = true;
                second.setInterfaceName(field8);
                DataStore.writeRecord(second);
              }
            }

            // addressCode is reused here for the CER bits; an unknown or empty CER word leaves the
            // status unchanged.
            addressCode = 0;

            if ("cerlocal".equalsIgnoreCase(field12))
            {
              addressCode = 0x20000000;
            }
            else if ("cerno".equalsIgnoreCase(field12))
            {
              addressCode = 0x10000000;
            }
            else if ("ceryes".equalsIgnoreCase(field12))
            {
              addressCode = 0x30000000;
            }

            if (addressCode != 0)
            {
              device.updateStatus(0x30000000, addressCode);
              found = true;
            }

            // ///////////////////////////////////////////////////////////////////////
            // check for sitation with no assigned site - load this state into
            // the informate field for future tracking

            if (field3 == null || field3.length() < 1)
            {
              // Rows with an empty SITE column are flagged with status nibble 3 and a No Site-ID
              // note in field 4.
              device.updateStatus(0x0f, 3);
              device.setField(4, "No Site-ID");
              found = true;
            }

            // ////////////////////////////////////////////////////////////////////////
            // handle case of niche device requiring informate

            if (informate)
            {
              device.updateStatus(0x0f, 3);
              found = true;
            }

            // found records whether any step after construction changed the device; only then is
            // DataStore.writeRecord called for it here.
            if (found)
              DataStore.writeRecord(device);

            LogWriter.flushQueue();
          }
        }
      }

      // Caching is switched back on only after every row has been stored.
      DataStore.cacheEnable(true);
      // Communities and SNMPv3 items added for the imported devices are kept.
      SecurityStore.save();

      deviceFile.close();
    }
    catch (RuntimeException exc)
    {
      // lineBuffer holds the line that was being processed, or null once end of file was reached,
      // which shows where the import stopped.
      LogWriter.addEntry(604, "RunTime Exception: " + lineBuffer);
      new StackTraceRecorder(exc);
    }
    catch (Exception exc)
    {
      LogWriter.addEntry(605, "Exception: " + lineBuffer);
      System.out.println("EXCEPTION! " + exc);
    }

  } // loadDevicesFromFile()


  /**
   * resolveSystemName
   * manage security reference
   * if unknown name - create security reference
   */

  private String resolveSystemName(String fileVendor)
  {
    // Empty input gives an empty name and creates nothing.
    if (fileVendor.length() < 1)
      return "";
    else
    {
      // Scans type 1 items for one whose label 1 equals the column text exactly and returns that
      // item's label 0. Otherwise a community named by the text is added, so public becomes both
      // the lookup key and the new name.
      String[] names = SecurityStore.namesByType(1);
      SecurityCommunity sc;

      // look for a match on the given label

      for (int ix = 0; ix < names.length; ix++)
      {
        sc = (SecurityCommunity)SecurityStore.getItem(names[ix]);

        if (sc.getLabel(1).equals(fileVendor))
          return sc.getLabel(0);
      }

      // no match found so create one and use the given string as its name

      SecurityStore.addItem(new SecurityCommunity(fileVendor));
      return fileVendor;
    }
  }

  /**
   * resolveSiteName
   * manage security reference
   * if unknown name - create security reference
   */

  private String resolveSiteName(String slot, String blade)
  {
    // Both slot and blade must be non-empty, otherwise no name is found or created.
    if (slot.length() < 1 || blade.length() < 1)
      return "";
    else
    {
      // A match needs labels 1 and 2 to equal slot and blade exactly. Otherwise a new
      // SnmpV3Security named after slot, with blade in field 2, is added and slot is returned.
      String[] names = SecurityStore.namesByType(4);
      SnmpV3Security ssc;

      // look for a match on both labels

      for (int ix = 0; ix < names.length; ix++)
      {
        ssc = (SnmpV3Security)SecurityStore.getItem(names[ix]);

        if (ssc.getLabel(1).equals(slot) && ssc.getLabel(2).equals(blade))
          return ssc.getLabel(0);
      }

      // no match found so create one and use the slot as its name

      ssc = new SnmpV3Security(slot);
      ssc.setField(2, blade);
      SecurityStore.addItem(ssc);
      return slot;
    }
  }



  /**
   * quoteIfComma
   * return 'field' value quoted if it contains a comma
   */

  private String quoteIfComma(String value)
  {
    // An embedded quote is doubled inside the quotes, as the reader expects.
    if (value.indexOf(',') < 0 && value.indexOf('\"') < 0)
      return value;
    else
    {
      // Example: a"b becomes "a""b", and x,y becomes "x,y"; values with neither character come
      // back unchanged.
      StringBuffer buffer = new StringBuffer(value.length() + 2);

      buffer.append('\"');
      buffer.append(value.replace("\"", "\"\""));
      buffer.append('\"');

      return buffer.toString();
    }
  }

} // DeviceFileManager
