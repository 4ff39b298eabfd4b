package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *  Bit mask data field with a description for each configured mask.
 */

final class MaskField extends DataField {

	/**
	 * descriptions must not be longer than the values array; both loops index values by the same
	 * i.
	 */
	private String[] descriptions;
	/**
	 * This holds a byte[], short[] or int[], matching bitWidth; every read casts by bitWidth.
	 */
	private Object values;
	private int value;

	private byte bitWidth;


	MaskField(String name, byte[] values, String[] dispNames) {
		super(name);
		this.descriptions = dispNames;
		this.values = values;
		bitWidth = 8;
		value = 0;
	}


	MaskField(String name, short[] values, String[] dispNames) {
		super(name);
		this.descriptions = dispNames;
		this.values = values;
		bitWidth = 16;
		value = 0;
	}


	MaskField(String name, int[] values, String[] dispNames) {
		super(name);
		this.descriptions = dispNames;
		this.values = values;
		bitWidth = 32;
		value = 0;
	}


	TypeField getType() {
		return TypeField.typeBitField;
	}


	/**
	 *  Append mask table table to output.
	 *
	 *@param  buff  Written with bit/description table
	 *@return       True iff report wants concrete class specific content
	 */
	boolean appendExtra(StringBuffer buff) {
		buff.append(new StringBuffer().append("<h3> Field '").append(getName()).append(
				"'</h3>\n").toString());

		buff.append("<p><table> <tr> <th>Value</th> <th>Description</th> </tr>\n");
		for (int i = 0; i < descriptions.length; i++) {
			buff.append("<tr><td>");
			switch (bitWidth) {
				case 8:
					buff.append(((byte[]) values)[i]);
					break;
				case 16:
					buff.append(((short[]) values)[i]);
					break;
				case 32:
					buff.append(((int[]) values)[i]);
					break;
				default:
					return true;
			}
			buff.append("</td><td>");
			buff.append(descriptions[i]);
			buff.append("</td></tr>");
		}
		buff.append("</table></p>\n");

		return true;
	}


	/**
	 *  Storage length.
	 *
	 *@param  presentOnly  not used
	 *@return              storage length
	 */
	int getLength(boolean presentOnly) {
		// Returns 1, 2 or 4 bytes, which must match what read() and write() transfer.
		return (bitWidth / 8);
	}


	/**
	 *  Input custom content from disk
	 *
	 *@param  file           Production database file
	 *@exception  IOException  Cannot read from file
	 */
	public void read(RandomAccessFile file)
			 throws IOException {
		switch (bitWidth) {
			case 8:
				// The read is signed, so a stored byte 0xFF loads as -1, with every upper bit set.
				value = file.readByte();
				break;
			case 16:
				value = file.readShort();
				break;
			case 32:
				value = file.readInt();
				break;
		}
	}


	/**
	 *  Store the mask bytes, most significant first, into an array.
	 *
	 *@param  dest  array to fill
	 *@param  ofs   offset into array
	 *@return       number of bytes stored
	 */
	int putBytes(byte[] dest, int ofs) {
		int len = bitWidth / 8;
		while (--len >= 0) {
			// Big-endian output: for 16 bits, 0x1234 becomes dest[ofs]=0x12 and dest[ofs+1]=0x34.
			dest[ofs + len] = (byte) ((value >> ((bitWidth / 8 - 1 - len) * 8)) & 0xff);
		}
		return bitWidth / 8;
	}


	/**
	 *  Replace mask with up to the first four bytes of the string.
	 *
	 *@param  set  New mask value
	 */
	void setValue(String set) {
		byte[] eq = set.getBytes();
		value = 0;
		// The first string byte goes into the lowest 8 bits. Bytes are signed, so any byte of 0x80
		// or above also sets every higher bit.
		for (int i = 0, ofs = 0; i < 4 && i < eq.length; ofs += 8, i++) {
			int now = eq[i] << ofs;
			value |= now;
		}
	}


	/**
	 *  Bitwise OR of value.
	 *
	 *@param  newBits  Collection of 1 bits to add to value
	 */
	void setBits(int newBits) {
		value |= newBits;
	}


	/**
	 *  Clear bits from value.
	 *
	 *@param  rmBits  Collection of 1 bits to remove from value
	 */
	void clearBits(int rmBits) {
		value &= ~rmBits;
	}


	/**
	 *  Number representation of field value.
	 *
	 *@return    The current mask value
	 */
	long getMaxLength() {
		return value;
	}


	/**
	 *  Multiple description string with masks from configured presets.
	 *
	 *@return    The formatted value.
	 */

	public String toString() {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < descriptions.length; i++) {
			int cur = 0;
			switch (bitWidth) {
				case 8:
					cur = ((byte[]) values)[i];
					break;
				case 16:
					cur = ((short[]) values)[i];
					break;
				case 32:
					cur = ((int[]) values)[i];
					break;
				default:
					return new StringBuffer().append("Bad Mask Size: ").append(bitWidth).toString();
			}

			// A preset matches only when all of its bits are set, so a preset of 0 always matches.
			if ((value & cur) == cur) {
				if (buff.length() > 0)
					buff.append(", ");
				buff.append(descriptions[i]);
			}
		}
		return buff.toString();
	}


	/**
	 *  Write bit mask to file.
	 *
	 *@param  file           Output file
	 *@exception  IOException  Cannot access specified file.
	 */
	void write(RandomAccessFile file)
			 throws IOException {
		// Writing truncates value to the field width.
		switch (bitWidth) {
			case 8:
				file.writeByte((byte) value);
				break;
			case 16:
				file.writeShort((short) value);
				break;
			case 32:
				file.writeInt((int) value);
				break;
		}
	}


}
