/*
 * Builds an HTML hardware status page for one device by appending markup through emit. renderBody
 * loads the device and checks its date field 8. If that value is non-zero, it renders the error,
 * type, frame, cache, port, copy, interface, battery, BK, UPS, SA, microcode, controller and
 * legend sections in a fixed order, placing several side by side in outer tables; otherwise it
 * writes only the closing markup. Byte 3 of the status page body selects per-model behaviour. Each
 * table section sets tableId and currentGroup from statusTable before calling the shared table
 * renderers.
 */
package hds.hitrack.dfmon;

final
class HardwareStatusPage extends DeviceDetailPage2
{
	HardwareStatusPage(HTTPService hs)
	{
		super(hs);
	}

	HardwareStatusPage(StringBuffer sb, Device dev)
	{
		super(sb, dev);
	}

	private void
	renderBatteryStatus2()
	{
		// Index 0 of each label array is null, so label n sits at position n for the 1-based rows
		// and columns the status tables use.
		String colStr[];
		String rowStr[];
		String sub_titles[];
		colStr = (new String[] {
			null, "Charge Circuit", "Interface", "Initial Charging", "Assist Charging", "Mounted", "Voltage"
		});
		rowStr = (new String[] {
			null, "Battery #0", "Battery #1", "Battery #2", "Battery #3", "Ext. Battery #0", "Ext. Battery #1"
		});
		sub_titles = (new String[] {
			"Not Charging", "Charging"
		});
		// tableId and currentGroup are assigned first because renderTableWithSubtitles receives
		// only the titles and labels.
		tableId = 2;
		currentGroup = statusTable.getComponentInfo(tableId);
		renderTableWithSubtitles("Battery Status", rowStr, colStr, sub_titles);
	}

	protected void
	renderBkStatus()
	{
		String colStr[];
		String rowStr[];
		colStr = (new String[] {
			null, "Status"
		});
		rowStr = (new String[] {
			null, "BK 0", "BK 1", "BK-Less"
		});
		// Table 11 has three labelled rows, the last for the BK-less state, and a single Status
		// column.
		tableId = 11;
		currentGroup = statusTable.getComponentInfo(tableId);
		renderTable("BK", rowStr, colStr);
	}

	private void
	renderDeviceType()
	{
		// The model name goes inside an HTML comment, so it is in the page source but not
		// displayed. Byte 3 of the page body picks the name, and an unlisted code is written as
		// Unknown with that byte passed through NetUtil.toHex with a width of 2.
		emit("\n\r<!-- DeviceType = ");
		String s = null;
		switch (statusTable.getPageBody()[3])
		{
		case 0: // '\0'
			s = "DF800M";
			break;

		case 1: // '\001'
			s = "DF800H";
			break;

		case 2: // '\002'
			s = "DF800S";
			break;

		case 4: // '\004'
			s = "DF800SA";
			break;

		case 16: // '\020'
			s = "DF800HX";
			break;

		default:
			s = (new StringBuffer("Unknown (0x")).append(NetUtil.toHex(statusTable.getPageBody()[3], 2)).append(')').toString();
			break;
		}
		emit(s);
		emit("  -->\n\r");
	}

	private void
	renderFrameStatus()
	{
		// Each unit row has 15 HDU cells. nested_cols lists, in display order, the status table
		// ids read for the three grouped columns after the HDU block.
		int enclos_col = 8;
		int hdp_row = 15;
		int fan_col = 4;
		int array_col = 5;
		int nested_cols[] = {
			fan_col, array_col, enclos_col
		};
		int i, j, k;
		ByteRecord br = statusTable.fetchPageCodeRecord(48);
		byte body[] = br != null ? br.getData() : null;
		IntPair g0 = statusTable.getComponentInfo(7);
		IntPair fan_ranges = statusTable.getComponentInfo(fan_col);
		IntPair array_ranges = statusTable.getComponentInfo(array_col);
		IntPair enclos_ranges = statusTable.getComponentInfo(enclos_col);
		// When group 7 has more than 15 columns, each unit spans two table rows, the second
		// showing HDUs 15 to 29. In that case columns 3 and 4 of group 5 move to the second row
		// (fan2ctl); in one-row frames they instead widen that group to four cells (array_wide).
		boolean frame16 = g0.second > 15;
		boolean fan2ctl = frame16 && array_ranges.second > 2;
		boolean array_wide = !frame16 && array_ranges.second > 2;
		// The wide layout is kept only if row 1 of group 5 has bit 0x20 set in column 3 or column
		// 4.
		if(array_wide && (statusTable.getStatusWithoutData(array_col, 1, 3) & 0x20) == 0 
			&& (statusTable.getStatusWithoutData(array_col, 1, 4) & 0x20) == 0)
			array_wide = false;
		// The number of unit rows is the largest row count among the four groups read here.
		int hdp_rows = 0;
		if(g0.first > hdp_rows)
			hdp_rows = g0.first;
		if(fan_ranges.first > hdp_rows)
			hdp_rows = fan_ranges.first;
		if(array_ranges.first > hdp_rows)
			hdp_rows = array_ranges.first;
		if(enclos_ranges.first > hdp_rows)
			hdp_rows = enclos_ranges.first;
		emit("<p><table border><caption><strong>Frame Unit Status</strong></caption>\r\n");
		String colLabels[] = {
			"Power", "Fan", "Enclosure"
		};
		// The corner cell spans every header row: three when the second HDU header row is present,
		// otherwise two.
		emit((new StringBuffer("<tr><td rowspan=")).append(frame16 ? 3 : 2).append(" colspan=1></td>").toString());
		emit((new StringBuffer("<th colspan=")).append(hdp_row).append(">HDU</th>").toString());
		for(j = 0; j < colLabels.length; j++)
		{
			if(colLabels[j].equals("Fan") && array_wide)
				emit("<th colspan=4>");
			else
				emit("<th colspan=2>");
			emit((new StringBuffer(String.valueOf(colLabels[j]))).append("</th>").toString());
		}

		emit("</tr>\r\n");
		emit("<tr>");
		for(j = 0; j < hdp_row; j++)
			emit((new StringBuffer("<th>")).append(j).append("</th>").toString());

		for(j = 0; j < colLabels.length; j++)
		{
			int inner = 2;
			if(colLabels[j].equals("Fan") && array_wide)
				inner = 4;
			for(k = 0; k < inner; k++)
			{
				// On two-row frames, sub-column headers span both header rows, so the second
				// header row needs only HDU numbers. The exception is the Fan sub-columns under
				// fan2ctl, which get their own 2 and 3 cells beneath.
				if(colLabels[j].equals("Fan") && fan2ctl || !frame16)
					emit("<th>");
				else
					emit("<th rowspan=2>");
				emit((new StringBuffer(String.valueOf(k))).append("</th>").toString());
			}

		}

		emit("</tr>\r\n");
		if(frame16)
		{
			emit("<tr>");
			for(j = 0; j < hdp_row; j++)
				emit((new StringBuffer("<th>")).append(j + hdp_row).append("</th>").toString());

			if(fan2ctl)
			{
				emit("<th>2</th>");
				emit("<th>3</th>");
			}
			emit("</tr>\r\n");
		}
		// For byte 3 values 1 and 16, adj shifts the numbering so the lowest row becomes Ctl-Unit.
		// With 3 rows, adj=1 gives Unit 1, Unit 0, Ctl-Unit, and adj=0 gives Unit 2, Unit 1, Unit
		// 0.
		int adj = 0;
		switch (statusTable.getPageBody()[3])
		{
		default:
			break;

		case 1: // '\001'
		case 16: // '\020'
			adj = 1;
			break;
		}
		// Units are listed from the highest number down. col is not reset between the two rows of
		// a unit, so the second row reads HDU status columns 16 to 30.
		for(i = hdp_rows; i > 0; i--)
		{
			int col = 1;
			for(rowIndex = 0; rowIndex < (frame16 ? 2 : 1); rowIndex++)
			{
				int fdku = i - adj;
				if(rowIndex == 0)
				{
					String frame_label = "Ctl-Unit";
					if(fdku > 0)
						frame_label = (new StringBuffer("Unit ")).append(fdku - 1).toString();
					emit((new StringBuffer("<tr>")).append(frame16 ? "<td rowSpan=2>" : "<th>").append(frame_label).append("</th>").toString());
				}
				for(int hdp = 0; hdp < hdp_row; hdp++)
				{
					String iconSrc = "<br>";
					// 545 matches no case below, so the cell stays blank unless a status is
					// fetched; an unlisted status code also leaves it blank.
					int state = 545;
					if(fdku >= 0)
						state = statusTable.getStatus(7, fdku, col, body);
					switch(state)
					{
					case 18: // '\022'
						iconSrc = new String("<IMG SRC=\"disk_red.gif\">");
						break;

					case 33: // '!'
						iconSrc = new String("<IMG SRC=\"disk_green_frame.gif\">");
						break;

					case 97: // 'a'
						iconSrc = new String("<IMG SRC=\"disk_green.gif\">");
						break;

					case 609: 
					case 610: 
						iconSrc = new String("<IMG SRC=\"disk_red_frame.gif\">");
						break;

					case 1121: 
						iconSrc = new String("<IMG SRC=\"disk_yellow_frame.gif\">");
						break;
					}
					emit((new StringBuffer("<td>")).append(iconSrc).append("</td>").toString());
					col++;
				}

				// Grouped columns are emitted in a unit's first row, and in its second row only
				// under fan2ctl. Even then, only group 5 produces cells, because the other groups
				// start at max_col.
				for(int l = rowIndex <= 0 || fan2ctl ? 0 : colLabels.length; l < colLabels.length; l++)
				{
					boolean nested_array = nested_cols[l] == 5;
					// Cells run from nested_row 1 to max_col - 1: two cells normally, or four for
					// a wide group 5. The second row adds 2 to the column, so it reads columns 3
					// and 4.
					int max_col = array_wide && nested_array ? 5 : 3;
					int nested_row = rowIndex > 0 && !nested_array ? max_col : 1;
					while(nested_row < max_col)
					{
						k = statusTable.getStatusWithoutData(nested_cols[l], i, nested_row + rowIndex * 2);
						// Cells span both unit rows on two-row frames, except group 5 under
						// fan2ctl, which has its own cell in each row.
						boolean double_row = frame16;
						if(fan2ctl && nested_array)
							double_row = false;
						if(double_row)
							emit("<td rowSpan=2>");
						else
							emit("<td>");
						// 33 shows a tick, 34 or 546 shows a cross, and anything else leaves the
						// cell blank.
						switch(k)
						{
						case 33: // '!'
							emit("<img src=\"tick.gif\">");
							break;

						default:
							emit("<br>");
							break;

						case 34: // '"'
						case 546:
							emit("<img src=\"cross.gif\">");
							break;
						}
						emit("</td>");
						nested_row++;
					}
				}

				emit("</tr>\r\n");
			}

		}

		emit("</table></p>\n\r\n");
	}

	private void
	renderInterfaceBoards()
	{
		String colStr[];
		String rowStr[];
		colStr = (new String[] {
			null, "CTL-0", "CTL-1"
		});
		rowStr = null;
		tableId = 18;
		currentGroup = statusTable.getComponentInfo(tableId);
		// Row labels are sized from the group's second count, with index 0 left null; a count of 2
		// gives null, I/F 0, I/F 1.
		rowStr = new String[currentGroup.second + 1];
		for(int i = 0; i < currentGroup.second; i++)
			rowStr[i + 1] = (new StringBuffer("I/F ")).append(i).toString();

		renderTable("Interface Board", colStr, rowStr);
	}

	void
	renderBody()
	{
		super.loadDevice();
		if(device == null)
			return;
		// A zero time in date field 8 leaves the page with just the footer, so no section reads
		// the status table.
		if(device.getDate2(8).getTime() != 0L)
		{
			renderErrorStatus();
			renderDeviceType();
			renderFrameStatus();
			emit("<table><tr><td class=outTable>");
			renderCacheStatus();
			// Model code 4 gets no host port cell; instead, renderSaSubsystem adds the SA
			// SubSystem table for it.
			if(statusTable.getPageBody()[3] != 4)
			{
				emit("</td><td class=outTable>");
				renderHostPorts();
			}
			emit("</td><td class=outTable>");
			renderTrueCopy();
			emit("</td><td class=outTable>");
			renderInterfaceBoards();
			emit("</td></table></p>\n");
			emit("<table><tr><td class=outTable>");
			renderBatteryStatus2();
			emit("</td><td class=outTable>");
			renderBkStatus();
			emit("</td><td class=outTable>");
			renderUps();
			emit("</td></table></p>\n");
			renderSaSubsystem();
			emit("<table><tr><td class=outTable>");
			renderMicrocode();
			emit("</td><td class=outTable>");
			renderControllerMode(4);
			emit("</td><td class=outTable>");
			emit("</td></table></p>\n");
			renderLegend();
			// The device log is appended only when httpService is set.
			if(httpService != null)
				emit(device.getLogHtml());
		}
		emit("<hr>\n");
		emit("</body></html>");
	}

	private void
	renderSaSubsystem()
	{
		if(statusTable.getPageBody()[3] != 4)
			return;
		tableId = 17;
		currentGroup = statusTable.getComponentInfo(tableId);
		emit("<p><table border><caption><strong>SA SubSystem</strong></caption>\r\n");
		emit("<tr><th colSpan=2>Replacement Request</th><th colSpan=2>HDU Insertion Request</th></tr>\r\n");
		emit("<tr><th>Unit-1</th><th>Unit-0</th><th>Second Repair</th><th>First Repair</th></tr>\r\n");
		emit("<tr>");
		// All cells go into a single table row, taken row by row and then column by column. A
		// cross marks an entry whose status has bit 0x2 set.
		for(int i = 1; i <= currentGroup.first; i++)
			for(int j = 1; j <= currentGroup.second; j++)
				if((statusTable.getStatusWithoutData(tableId, i, j) & 2) != 0)
					emit("<td><img src=\"cross.gif\"></td>");
				else
					emit("<td><br></td>");

		emit("</tr></table></p>\n\r\n");
	}
}
