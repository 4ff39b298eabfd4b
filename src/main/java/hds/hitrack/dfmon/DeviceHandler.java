package hds.hitrack.dfmon;

/**
* Adds a device (CGI-ADD), or modifies or deletes one (CGI-DELMOD), from the device form that the
* client script builds around top.Device. The form fields are the Device.FIELD_TAGS names without
* the dot (type, name, location, siteId, serial, ip1, nic1, ip2, nic2, securityId, cerid,
* enabled, trace, reference); "type" is one of Device.MODEL_CODES, a non-zero "reference" selects
* the device to change and submit=Delete deletes it. Needs the device management right.
*/
final class DeviceHandler extends HtmlPageWriter
{
	/** Status type bits of the SNMP device families, by MODEL_CODES index (0 = not SNMP). */
	private static final int[] SNMP_TYPES =
	{
		0, 0, FibreDevice.TYPE_HCAP, 0,
		0x0080 /* NAS */, 0x0170 /* DDS */, FibreDevice.TYPE_ADIC_I500, FibreDevice.TYPE_BROCADE,
		FibreDevice.TYPE_CISCO, FibreDevice.TYPE_INRANGE, FibreDevice.TYPE_MCDATA, FibreDevice.TYPE_NETAPP,
		FibreDevice.TYPE_QLOGIC, FibreDevice.TYPE_MIB_WALK, 0
	};

	private long reference;

	DeviceHandler (HTTPService httpService)
	{
		super (httpService);
		String ref = getParam ("reference");
		try
		{
			// A missing or empty reference means add. Text that is not a number becomes -1, which
			// finds no device and ends in the form error instead of adding one.
			reference = (ref == null || ref.length() < 1) ? 0L : Long.parseLong (ref);
		}
		catch (NumberFormatException e)
		{
			reference = -1L;
		}
	}

	protected String describe()
	{
		return (reference == 0L) ? "Add Device" : "Modify Device";
	}

	void renderBody ()
	{
		if (!checkUser (SecurityUser.RIGHT_DEVICE_MANAGEMENT))
			return;

		Device device;
		if (reference == 0L)
			device = create();
		else
		{
			device = (reference < 0L) ? null : Device.getDevice (reference);
			if (device != null && device.isDeleted())
				device = null;
			// Delete applies only to an existing, undeleted device; on an add the submit value is
			// ignored.
			if (device != null && "delete".equalsIgnoreCase (getParam ("submit")))
			{
				LogWriter.addEntry (5120, "Device Deleted: " + device);
				device.delete();
				showSummary();
				return;
			}
		}
		if (device == null)
		{
			httpService.responseForm ("formError");
			return;
		}
		// A newly created device also goes through update, so the form values are applied to it
		// and it is written again.
		update (device);
		showSummary();
	}

	/** Makes the device of the form's type, or null for an unknown type. */
	private Device create ()
	{
		String type = param ("type");
		int code = 0;
		// Index 0 is never matched, so an unknown type keeps code 0 and create returns null.
		for (int i = 1; i < Device.MODEL_CODES.length; i++)
			if (Device.MODEL_CODES[i].equalsIgnoreCase (type))
				code = i;
		String name = param ("name");
		String location = param ("location");
		String siteId = param ("siteId");
		if (code == 1)
			return new DfDevice (name, location, siteId, type, param ("ip1"), param ("ip2"));
		if (code == 3)
			return new DeviceSW_HiC2nas (name, location, siteId, param ("ip1"), param ("ip2"));
		if (code == 14)
			return new DeviceUpdate (name, location, siteId, param ("ip1"));
		if (code == 0 || SNMP_TYPES[code] == 0)
		{
			LogWriter.addEntry (5621, "Unknown device type: " + type);
			return null;
		}
		FibreDevice fd = new FibreDevice (name, location, param ("serial"), siteId,
			param ("ip1"), param ("ip2"), param ("securityId"));
		// The chosen family goes into the 0x0ff0 type bits, which detectType later compares with
		// the type the device reports.
		fd.updateStatus (0x0ff0, SNMP_TYPES[code]);
		return fd;
	}

	/** Applies the form's values to the device and writes it with its records. */
	private void update (Device device)
	{
		device.setField (0, param ("name"));
		device.setField (1, param ("location"));
		// A blank serial keeps the stored one.
		if (param ("serial").length() > 0)
			device.setField (2, param ("serial"));
		device.setField (3, param ("siteId"));
		if (device instanceof FibreDevice)
		{
			device.setField (FibreDevice.INDEX_SECURITY_ID, param ("securityId"));
			((FibreDevice) device).setPortB (param ("ip2"));
		}
		else if (device instanceof DfDevice)
			((DfDevice) device).setPortB (param ("ip2"));
		LocalAddressEntry first = device.getAddress (1);
		// The interface name of address 1 changes only together with a non-blank IP.
		if (first != null && param ("ip1").length() > 0)
		{
			first.setInterfaceName (getParam ("nic1"));
			first.setIpName (param ("ip1"));
		}
		LocalAddressEntry second = device.getAddress (2);
		if (second != null)
		{
			second.setInterfaceName (getParam ("nic2"));
			DataStore.writeRecord (second);
		}
		// CER is changed only when the form carries a cerid field.
		if (getParam ("cerid") != null)
			device.setCer (param ("cerid"));
		// Enabled defaults to true unless the value is "false"; trace defaults to false unless it
		// is "true".
		device.setEnabled (!"false".equalsIgnoreCase (param ("enabled")));
		device.setTrace ("true".equalsIgnoreCase (param ("trace")));
		device.refresh();
		DataStore.writeRecord (device);
	}

	/** A form value, or empty text when it is missing. */
	private String param (String name)
	{
		String value = getParam (name);
		return (value == null) ? "" : value;
	}

	private void showSummary ()
	{
		httpService.responseCode (200);
		emit ("\r\n<html><head><meta http-equiv=\"refresh\" content=\"0; URL=CGI-SUMMARY\"></head>"
			+ "<body><a href=\"CGI-SUMMARY\">Device Summary</a></body></html>\n");
	}
}
