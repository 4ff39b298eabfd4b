/*
 * Renders an McData E/OSn device's sub-object tables as HTML for the report built by
 * AbstractFibreReport. writeDetails casts the inherited table to McdEosSys, then writes the board,
 * temperature, FRU and port tables in that order. These tables read sub-object groups 2, 0, 1 and
 * 3 through sortedKeys and getSubObject. Each cell is written by first setting the shared
 * statusClass field and then calling writeCell. Each table loop stops at the first key whose
 * lookup returns null.
 */
package hds.hitrack.dfmon;

import java.util.Vector;

final class McDataDeviceDisplay extends AbstractFibreReport {

	private static final int TIMEOUT = 90000;

	private McdEosSys dataSource;

	McDataDeviceDisplay(HTTPService hs) {
		super(hs, 320);
		title = "McData E/OSn Device Display";
	}

	McDataDeviceDisplay(StringBuffer output, FibreDevice dev) {
		super(output, dev, 320);
		title = "McData E/OSn Device Display";
	}

	protected void writeDetails() {
		// Every writer below reads dataSource, so this cast must come before them.
		dataSource = (McdEosSys) table;
		writeBoardTable();
		writeTemperatureTable();
		writeFruTable();
		writePortTable();
	}

	private void writeBoardTable() {
		printTable("Board Table", new String[] { "Index", "FRU Code", "FRU Position",
				"Description", "Oper. Status", "Hw Version", "Sw Version",
				"PROM Version", "Config Changed", "Role", "Information" });

		Integer[] slots = dataSource.sortedKeys(2, true);
		for (int idx = 0; idx < slots.length; idx++) {
			EosBoard board = (EosBoard) dataSource.getSubObject(2, slots[idx]);
			if (board == null)
				break;

			emit("<tr>");
			// Fields 0 to 11 without field 1 give eleven cells, one per header, so a header change
			// needs a matching change here.
			for (int idx2 = 0; idx2 < 12; idx2++) {
				if (idx2 == 1)
					continue;

				// Field 3 is shown from field 12.
				FieldSnapshot fs = board.getFieldValue(idx2 == 3 ? 12 : idx2);
				statusClass = fs.type;
				writeCell(fs.value);
			}
			emit("</tr>");
		}
		emit("</table></p>\n");
	}

	private void writeFruTable() {
		printTable("FRU Table", new String[] { "Index", "Status", "Part Number",
				"Serial Number", "Power On Hours", "Test Date", "Error Code",
				"OEM Part Number" });

		Integer[] slots = dataSource.sortedKeys(1, true);
		for (int idx = 0; idx < slots.length; idx++) {
			McDataEosFru fru = (McDataEosFru) dataSource.getSubObject(1, slots[idx]);
			if (fru == null)
				break;

			emit("<tr>");
			// Skipping the parent field leaves eight cells for the eight headers.
			for (int idx2 = 0; idx2 < 9; idx2++) {
				if(idx2==McDataEosFru.FIELD_PARENT)
					continue;
				
				FieldSnapshot fs = fru.getFieldValue(idx2);
				statusClass = fs.type;
				String val = fs.value;
				// The index cell shows type name and position instead of the packed number; a FRU
				// whose getPosition() returns 3 prints as "[3]".
				if (idx2 == McDataEosFru.FIELD_INDEX)
					val = fru.getTypeName() + " [" + fru.getPosition()
							+ ']';

				writeCell(val);
			}
			emit("</tr>");
		}
		emit("</table></p>\n");
	}

	protected String describe() {
		return "McData E/OSn Device Display";
	}

	private void writePortTable() {
		printTable("Port Table", new String[] { "Index", "Type", "Status", "Connector",
				"Distance", "Xceiver Bits", "Media", "Speed Cap.", "Reason Code" });

		Integer[] slots = dataSource.sortedKeys(3, true);
		for (int idx = 0; idx < slots.length; idx++) {
			EosPort port = (EosPort) dataSource.getSubObject(3, slots[idx]);
			if (port == null)
				break;

			emit("<tr>");
			// Nine cells for nine headers: field 1 is skipped and field 0 is written by hand.
			for (int idx2 = 0; idx2 < 10; idx2++) {
				if (idx2 == 1)
					continue;

				if(idx2==0) {
					// No FieldSnapshot is read for the index, so it gets the fixed class 4 and is
					// shown one lower than stored: a stored 1 prints as 0.
					statusClass = 4;
					writeCell(String.valueOf(port.getFieldInt(idx2)-1));
					continue;
				}
				FieldSnapshot fs = port.getFieldValue(idx2);
				statusClass = fs.type;
				writeCell(fs.value);
			}
			emit("</tr>");
		}
		emit("</table></p>\n");
	}

	private void writeTemperatureTable() {
		// Determine the slot and type counts.
		Vector types = new Vector(12);
		int slotCount = 0;
		Integer[] siteNums = dataSource.sortedKeys(0, true);
		int curtype = -1;
		for (int idx = 0; idx < siteNums.length; idx++) {
			int cur = siteNums[idx].intValue();
			if ((cur & 0x3ff) > slotCount)
				slotCount = cur & 0x3ff;
			int type = cur >> 10;
			// The keys come sorted, so equal types are adjacent and a type is added only when it
			// differs from the previous key's type.
			if (type != curtype) {
				curtype = type;
				types.add(new Integer(curtype));
			}
		}

		types.trimToSize();

		// Write header table.
		int typeCount = 0;
		int typeWidth = 0;
		int curwidth = 0;
		int curType = 0;
		StringBuffer typesb = new StringBuffer();
		StringBuffer slotsb = new StringBuffer();
		typesb.append("<tr> <th colspan=\"2\"><br></th>");
		slotsb.append("<tr> <th>Index</th> <th>Info.</th>");
		for (int typeIndex = 0; typeIndex < types.size(); typeIndex++) {
			int key = ((Integer) types.elementAt(typeIndex)).intValue();
			int type = key >> 10;
			int slot = key & 0x3ff;
			// Runs of equal values share one header cell: a run of one gives a plain th, a longer
			// run gives a th whose colSpan is the run length.
			if (type != curType) {
				// Finish last type string.
				switch (typeWidth) {
				case 0:
					break;

				case 1:
					typesb.append(" <th> Type-").append(curType).append(
							"</th>");
					break;

				default:
					typesb.append(" <th colSpan=").append(typeWidth).append(
							"> Type-").append(curType).append("</th>");
				}

				curType = type;
				typeWidth = 1;
			} else
				typeWidth++;

			slotsb.append(" <th>Slot-").append(slot).append("</th>");
		}

		// Finish last type string.
		switch (typeWidth) {
		case 0:
			break;

		case 1:
			typesb.append(" <th> Type-").append(curType).append("</th>");
			break;

		default:
			typesb.append(" <th colSpan=").append(typeWidth).append("> Type-")
					.append(curType).append("</th>");
		}

		// Write temperature table.
		emit("<p><table border><caption><strong>Temperature Sensors</strong></caption>");
		emit(typesb.toString());
		emit(slotsb.toString());
		boolean splitWarn = false;
		Object toolTip = null;
		// Slots are numbered from 1 to the highest slot seen. Each slot looks up the types in
		// order and stops at the first type without a sensor.
		for (int slotIndex = 1; slotIndex <= slotCount; slotIndex++) {
			boolean written = false;
			for (int typeIndex = 0; typeIndex < types.size(); typeIndex++) {
				int idx = (((Integer) types.elementAt(typeIndex)).intValue() << 10)
						+ slotIndex;
				McDataEosBoardTemp temp = (McDataEosBoardTemp) dataSource
						.getSubObject(0, new Integer(idx));
				if (temp == null)
					break;

				// The first sensor found in a slot opens the row and writes the slot number and
				// that sensor's field 4.
				if (!written) {
					written = true;

					statusClass = 4;
					emit("<tr>");
					writeCell(Integer.toString(slotIndex));

					FieldSnapshot fs = temp.getFieldValue(4);
					statusClass = fs.type;
					writeCell(fs.value);
				}

				String val = "";
				FieldSnapshot fs = temp.getFieldValue(2);
				statusClass = fs.type;
				// When field 2's status class is not 1, its value is put in parentheses before
				// field 3, as "(x) 35". That class also becomes the cell's class.
				if (statusClass != 1)
					val = new StringBuilder().append('(').append(fs.value)
							.append(") ").toString();

				fs = temp.getFieldValue(3);
				writeCell(val + fs.value);
			}
			emit("</tr>");
		}

		emit("</table></p>\n");
	}
}
