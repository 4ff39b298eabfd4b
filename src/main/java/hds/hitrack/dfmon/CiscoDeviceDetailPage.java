/*
 * Builds an HTML detail page for a Cisco device. writeDetails sorts the keys of sub-table 0 into
 * entityIndexes once, then writes these sections in order: modules, power producers and consumers,
 * fan trays, sensors with thresholds, and ports from sub-table 1. Each section reads FRU, sensor
 * or port sub-records and emits rows through emit and writeCell. The inherited statusClass is set
 * before each writeCell call. The power, fan and sensor writers read entityIndexes, so
 * writeDetails must fill it before they run.
 */
package hds.hitrack.dfmon;

import java.util.Collection;
import java.util.Iterator;

// write all the details: modules, sensors, power, fans, ports
final class CiscoDeviceDetailPage extends AbstractFibreReport {

    // -----------------------------------------
    // current working variables
    private Integer[] entityIndexes;
    // --------------------------------
    CiscoDeviceDetailPage(HTTPService server) {
	super(server,32);
	title =("Cisco Device Display");
    }

    CiscoDeviceDetailPage(StringBuffer buff,FibreDevice device) {
	super(buff,device,32);
	title =("Cisco Device Display");
    }

    protected void writeDetails()
    {
	// This must run before the section writers, because several of them read entityIndexes.length
	// and would throw on a null array.
	entityIndexes = table.sortedKeys(0,true);

	// write all the detail pages
	writeModules();
	writePowerTables();
	writeFanModules();
	writeSensors();
	writePorts();
    }

    // write the fan tray status of each module
    private void writeFanModules()
    {
	printTable("Fan Module",new String[] {
	    "Index","Fan Tray"});

	// one row for each module with a fan tray
	EntityMib device;
	CiscoMdsFru fru;
	for(int i=0;i<entityIndexes.length;i++) {
	    device = (EntityMib)table.getSubObject(0,entityIndexes[i]);
	    // Entities with no FRU record, or whose FRU field 4 is 0, get no fan row.
	    fru = device.getDataEntity(false);
	    if(fru == null || fru.getFieldInt(4)==0)
		continue;

	    emit("<tr><td>"+cellValue(fru.getFieldText(11))+"</td>"); // start row

	    // write a graphical fault indicator 
	    statusClass = NetUtil.getIntAt(fru.getFieldInt(4),EntityMib.STATUS_BITS);
	    // statusClass comes from FRU field 4 through NetUtil.getIntAt with EntityMib.STATUS_BITS,
	    // so it must be set just before this cell is written.
	    writeCell(fru.getFieldText(4));
	    emit("</tr>\n"); // end row
	}

	// The table is closed even when no row was written, so the page stays well formed.
	emit("</table></p>\n");
    }

    protected String describe() { return "Cisco Device Detail"; }

    private void writeModules() {
	// The nine numbers are field numbers handed to the inherited writeTable; this is the one
	// section that does not read entityIndexes.
	writeTable("Modules (Entities)",new int[] {
	    2,
	    7,
	    5,
	    9,
	    10,
	    11,
	    12,
	    14,
	    15
	},
	0,
	true);
    }

    /**
     * Writes one sensor row: entity fields 2 and 7, then sensor field -1, field 3 and the status
     * cell from field 4. After that come four threshold cells, or a single empty cell when
     * thresholdBuffs is null.
     */
    private void writeSensorRow(EntityMib device,CiscoMdsSensor sensor,StringBuffer[] thresholdBuffs) {
	// row setup: common
	emit("<tr><td>"+cellValue(device.getFieldText(2))+
	     "</td><td>"+cellValue(device.getFieldText(7))+"</td>");

	// value and scale, then the status cell from sensor field 4, as the header orders them
	emit("<td>"+cellValue(sensor.getFieldText(-1))+"</td><td>"+cellValue(sensor.getFieldText(3))+"</td>");
	writeCell(sensor.getFieldText(4));
	if(thresholdBuffs != null) {
	    for(int i=0;i<4;i++) {
		// A null slot means no threshold of that severity went into this row. A filled slot
		// already holds a complete td element built by writeSensors.
		if(thresholdBuffs[i] == null) {
		    emit("<td><br></td>");
		} else {
		    emit(thresholdBuffs[i].toString());
		}
	    }
	} else {
	    emit("<td><br></td>");
	}
	emit("</tr>\n");
    }

    private void writePorts()
    {
	// Entry -1 is read as text through getFieldText. The other entries are read through
	// getFieldValue, which supplies both the cell value and its status type.
	final int[] PORTS = {
	    -1, // the port index/name in its own column
	    2,
	    5,
	    22,
	    7,
	    9,
	    10,
	    23,
	    24,
	    27
	};

	Integer[] ports = table.sortedKeys(1,true);
	
	// With no port keys, a notice paragraph takes the place of the table and no table is opened.
	if(ports.length<1) {
	    emit("<p><strong>No Port Entries.</strong></p>\n");
	    return;
	}

	// the header names are taken from the first port
	CiscoPortRecord port,firstPort;
	// Column names are taken from the first port's field snapshots, so every later port is read
	// with the same field numbers under those names.
	firstPort = (CiscoPortRecord)table.getSubObject(1,ports[0]);
	String[] header = new String[PORTS.length];
	int i,j;
	for(i=0;i<PORTS.length;i++)
	    header[i] = firstPort.getFieldValue(PORTS[i]).name;
	// This replaces the name fetched for field -1.
	header[0] = "Port Number"; // special case
	printTable("Ports",header);

	// write the data:
	for(i=0;i<ports.length;i++) {
	    port = (CiscoPortRecord)table.getSubObject(1,ports[i]);
	    if(port.getFieldInt(5)==29)
		continue; // dont show ports with FCOT not present
	    emit("<tr>");
	    FieldSnapshot snapshot;
	    for(j=0;j<PORTS.length;j++) {
		// A text column always uses statusClass 4. A value column takes statusClass from the
		// snapshot's type.
		if(PORTS[j] < 0) { // string field
		    statusClass=4;
		    writeCell(port.getFieldText(PORTS[j]));
		} else {
		    snapshot = port.getFieldValue(PORTS[j]);
		    statusClass=snapshot.type;
		    writeCell(snapshot.value);
		}
	    }
	    emit("</tr>");
	}
	emit("</table></p>\n");
	emit("<p>All ports with 'Status Cause=FCOT Not Present' are not displayed.</p>\n");
    }

 
    // producers:
    private static final String[] POWER_HEADER_PROD = {
      "Index","Redundancy","Units","Power Admin","Power Oper.",
      "Reset","Description","Total Avail.","Total Drawn","Fru Current",
      "Total System",
    };

    // producers:
    private static final int[] POWER_ITEMS_PROD = {
    11,
    0,
    19,
    1,
    2,
    14,
    17,
    5,
    6,
    3,
    9,
    };
    // consumers
    private static final String[] POWER_HEADER_CONS = {
      "Index","Power Admin","Power Oper.",
      "Reset","Description","FRU Current","Total System",
      "Drawn System"
    };
    // consumers
    private static final int[] POWER_ITEMS_CONS = {
      11,
      1,
      2,
      14,
      17,
      3,
      9,
      10
    };

    // write the power producers and power consumers tables
    private void writePowerTables() {
	int i,j;
	EntityMib device;
	CiscoMdsFru fru;
        FieldSnapshot snapshot;

     // Header cell i labels field POWER_ITEMS_PROD[i], so the two producer arrays must keep the
     // same order and length (11 each). The consumer arrays likewise have 8 each.
     emit("<p><table border><caption><strong>Power Producers</strong></caption>");
     emit("<tr>");
     for(i=0;i<POWER_HEADER_PROD.length;i++)
	 emit("<th>"+POWER_HEADER_PROD[i]+"</th>");
     emit("</tr>\n");

     for(i=0;i<entityIndexes.length;i++) {
	 device = (EntityMib)table.getSubObject(0,entityIndexes[i]);
	 fru = device.getDataEntity(false);
	 // A producer needs FRU field 0 of at least 1.
	 if(fru == null || fru.getFieldInt(0) < 1)
	     continue;

	 emit("<tr>");
	 for(j=0;j<POWER_ITEMS_PROD.length;j++) {
	     snapshot = fru.getFieldValue(POWER_ITEMS_PROD[j]);
	     switch(POWER_ITEMS_PROD[j]) {
	     case 3:
	     case 5:
	     case 6:
		 // Fields 3, 5 and 6 are shown with two decimal places by inserting a point. For example,
		 // "45" becomes "0.45" and "1234" becomes "12.34".
		 if(snapshot.value.length() < 3) { // add 0.xx format
		     snapshot.value = "0."+snapshot.value;
		 }
		 else {
		     int pos = snapshot.value.length() -2;
		     snapshot.value = snapshot.value.substring(0,pos)+'.'+snapshot.value.substring(pos);
		 }
		 break;
	     }
	     statusClass=(snapshot.type);
	     writeCell(snapshot.value);
       }
       emit("</tr>\n");
     }
     emit("</table></p>\n\n");

     emit("<p><table border><caption><strong>Power Consumers</strong></caption>");
     emit("<tr>");
     for(i=0;i<POWER_HEADER_CONS.length;i++)
	 emit("<th>"+POWER_HEADER_CONS[i]+"</th>");
     emit("</tr>\n");

     for(i=0;i<entityIndexes.length;i++) {
	 device = (EntityMib)table.getSubObject(0,
						  entityIndexes[i]);
	 fru = device.getDataEntity(false);
	 // Consumers need field 1 of at least 1 and field 0 of at most 0, so an entity never appears
	 // in both power tables.
	 if(fru == null || fru.getFieldInt(1) < 1
	    || fru.getFieldInt(0) > 0)
	     continue;

	 emit("<tr>");
	 for(j=0;j<POWER_ITEMS_CONS.length;j++) {
	     snapshot = fru.getFieldValue(POWER_ITEMS_CONS[j]);
	     // The consumer table applies the same two-decimal point insertion to fields 3, 9 and 10.
	     switch(POWER_ITEMS_CONS[j]) {
	     case 3:
	     case 9:
	     case 10: {
		 if(snapshot.value.length() < 3) { // add 0.xx format
		     snapshot.value = "0."+snapshot.value;
		 }
		 else {
		     int pos = snapshot.value.length() -2;
		     snapshot.value = snapshot.value.substring(0,pos)+'.'+snapshot.value.substring(pos);
		 }
	     }
	     }
	     statusClass=(snapshot.type);
	     writeCell(snapshot.value);
	 }
	 emit("</tr>\n");
     }
     emit("</table></p>\n\n");
    }

    // write the status of each sensor and the thresholds
    private void writeSensors() 
    {
	printTable("Sensors",new String[] {
	    "Index","Description",
	    "Value",
	    "Scale",
	    "Status",
	    "Minor","Major","Critical","Other"});
	// iterate over all the sensor enrties
	EntityMib device;
	CiscoMdsSensor sensor;
	StringBuffer[] thresholdBuffs;
	int i,status=0;
	boolean hasThresholds;
	CiscoSensorThreshold threshold;

	for(i=0;i<entityIndexes.length;i++) {
	    device = (EntityMib)table.getSubObject(0,entityIndexes[i]);
	    sensor = device.getSensorEntity(false);
	    if(sensor == null) continue; // skip entities without sensor data

	    // init
	    status = sensor.getFieldInt(4);
	    // Four bins, one per severity column: minor, major, critical and any other severity.
	    thresholdBuffs = new StringBuffer[4];
	    hasThresholds = sensor.getFieldInt(3)==1;
	    // Sensor field 3 indexes STATUS_BIT_WIDTHS, and an index out of range falls back to class
	    // 4. This is reset for each sensor, so a class 3 set by one sensor's thresholds does not
	    // carry over to the next sensor.
	    try {
		statusClass = CiscoMdsSensor.STATUS_BIT_WIDTHS[sensor.getFieldInt(3)];
	    } catch(ArrayIndexOutOfBoundsException ex) {
		statusClass = 4;
	    }
	    // one column per threshold severity
	    Collection thresholds = sensor.getThresholds();
	    if(thresholds == null) {
		writeSensorRow(device,sensor,null);
	    } else {
		Iterator tIter = thresholds.iterator();
		while(tIter.hasNext() ) {
		    threshold = (CiscoSensorThreshold)tIter.next();

		    String severity = threshold.getFieldText(0);

		    // find the severity bin
		    int thresholdIdx;
		    // The severity text is compared ignoring case, and any unrecognised severity goes to
		    // bin 3.
		    if(severity.equalsIgnoreCase("minor"))
			thresholdIdx = 0;
		    else if(severity.equalsIgnoreCase("major"))
			thresholdIdx = 1;
		    else if(severity.equalsIgnoreCase("critical"))
			thresholdIdx = 2;
		    else
			thresholdIdx = 3;
		    
		    // if there is already an  entry in the bin -- dump and output everything
		    if(thresholdBuffs[thresholdIdx] != null) {
			// When a second threshold of the same severity arrives, the row collected so far is
			// written and the bins start over. For example, the sequence minor, major, minor gives
			// one row holding the first minor and the major, then a row holding the second minor.
			writeSensorRow(device,sensor,thresholdBuffs);
			thresholdBuffs = new StringBuffer[4]; // reset
		    }

		    thresholdBuffs[thresholdIdx] = new StringBuffer();
		    if(hasThresholds) {
			thresholdBuffs[thresholdIdx].append("<td class=");
			// The threshold cells are built before the row is emitted, so a match changes
			// statusClass to 3 for the status cell written later in writeSensorRow.
			if(threshold.matches(status)) {
			    thresholdBuffs[thresholdIdx].append("statusError");
			    statusClass = 3; // turn on row
			} else
			    thresholdBuffs[thresholdIdx].append("statusGood");
			thresholdBuffs[thresholdIdx].append('>');
		    } else {
			thresholdBuffs[thresholdIdx].append("<td>");
		    }
		    // The cell text is threshold field 1 and field 5 joined by a space, escaped by
		    // NetUtil.escapeXml.
		    thresholdBuffs[thresholdIdx].append(NetUtil.escapeXml(threshold.getFieldText(1)+
		    				 ' '+threshold.getFieldText(5)));
		    thresholdBuffs[thresholdIdx].append("</td>");
		} // while looking for data to output
	    
		// An empty but non-null collection still writes one row, with four empty threshold cells.
		writeSensorRow(device,sensor,thresholdBuffs);
	    } // if there were thresholds
	} // for each sensor object
	emit("</table></p>\n");
    } // write sensor table

}
