package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
* A DataStore record which stores a byte-array.
*/

final class ByteRecord extends DataStoreEntry
{
	private byte[] data;
	private int length;

	ByteRecord (int length)
	{
		super ('\u0005');
		this.length = length;
		this.data = new byte [this.length];
		address = DataStore.findSpace (this.length);
		DataStore.writeRecord (this);
	}

	ByteRecord (byte[] buffer)
	{
		super ('\u0005');
		synchronized (DataStore.lock)
		{
			length = buffer.length;
			data = buffer;
			address = DataStore.findSpace (length);
			DataStore.writeRecord (this);	// update
		}
	}

	ByteRecord (RandomAccessFile raf) throws IOException
	{
		super ('\u0005');
		length = raf.readInt();
		data = new byte [length];
		for (int ii = 0; ii < length; ++ii)
			data [ii] = raf.readByte();
	}

	/**
	* Write the non-header portion of this record to a file.
	* @param raf The current file.
	*/
	void writeData (RandomAccessFile raf) throws IOException
	{
		raf.writeInt (length);
		for (int ii = 0; ii < length; ++ii)
			raf.writeByte (data [ii]);
	}

	byte[] getData()
	{
		return (data);
	}

	/**
	* Return the data-length of this record, exclusive of the record header.
	* @return The length.
	*/
	int getLength()
	{
		return (length);
	}

	long allocate()
	{
		DataStore.writeRecord (this);
		return (address);
	}

	/**
	* Copy a block of bytes into this data block.  If the target array is too
	* big to fit in this block, the portion which fits will be copied; if it is
	* too small, the remainder is zero-filled.
	*/
	void copyFrom (byte[] target, int offset)
	{
		for (int ii = 0; ii < length; ++ii)
		{
			if (ii >= (target.length - offset))
				data [ii] = (byte) 0;
			else
				data [ii] = target [ii + offset];
		}
		DataStore.writeRecord (this);
	}
}
