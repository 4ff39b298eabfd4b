package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Specializations for processing the status page details of a "version 4" control-unit.
 *
 *          (0-origin offsets into pageBody)
 *  4         status bits, one per row
 *  6-7       mount bits
 *  8, 16, 24 bit tables; each byte is paired with the byte 4 further on
 *  32-33     enable/standby bitmaps
 *  48-97     type nibbles, 5 bytes per row
 *  392-397   description text
 */
final class CompactDeviceRecord extends DiskArrayStatusPage {
	public static int bufferLength = 464;
	 private int[] codeList = { 1, 2, 4, 5, 6, 7, 8, 10 };
                
	CompactDeviceRecord() {
		super ('\u0004');
		synchronized (DataStore.lock){
    	address = DataStore.findSpace(flags);
    	headerLength = 0;
    	bodyLength = 0;
		 	pageBody = new byte[bufferLength];
    	pageHeader = new byte[32];
    	DataStore.writeRecord(this);
    	}
    	this.minLength = 464;
	}

	/**
	 * recreates state of a serialized record.
	 */
    public CompactDeviceRecord(RandomAccessFile dataStr)
    throws IOException
       {
       super ('\u0004');
       headerLength = dataStr.readShort();
       bodyLength = dataStr.readShort();
       pageBody = new byte[bufferLength];
       pageHeader = new byte[32];
       
       dataStr.readFully(pageHeader);
       dataStr.readFully(pageBody);
       this.minLength = 464;
       if (defaultKind>=0x207)
 				{
 				page30Key = dataStr.readLong();
 				page3AKey = dataStr.readLong();
 				}
 			if (defaultKind>=0x208)
 				{
 				page3EKey = dataStr.readLong();
 				dataStr.readFully(new byte[40]);
				}
 		}
 		
	/**
	 * converts a page read outside the main thread.
	 */
	public CompactDeviceRecord (byte[] alertPage)
		{
        super ('\u0004');
        headerLength =  0;
        bodyLength = 0;
        this.minLength = 464;
        pageBody = new byte[bufferLength];
         pageHeader = new byte[32];
      
    readPage(alertPage);
	   }
  
  
private int statusBitCode(int rowXPS)
  	{
   return (((pageBody[4]>>(rowXPS-1))&0x01)==0)? 33 : 34;
  	}
	 private int numericCode(int rowXPS,int mode, byte[] dBuffer)
		{
    	boolean active = true;
    	rowXPS--; mode--;
    	try
    		{
    		if (dBuffer!=null)
    			active = (((((short)dBuffer[8+rowXPS*10+mode])&0xff) &0x80)!=0);
      	 }
      	catch (Exception exc) { }    
    
     int a0 = pageBody[48+rowXPS*5+mode/2];
     if ((mode&1)==0) a0 >>=4;
     switch (a0&=0x0f)
        {
        case 0x01: return active? 1121 : 18;
        case 0x8:  return 610;
        case 0xB:  return 18;
      	case 0x09: return 97;
      	case 0x0D: return 33;
        default: return  1633;
			} /* switch (stat) */

		}

	private int mountCode () 
	{
		boolean pg1On = (((pageBody[6])&0x1)==1);
		boolean pg2On = (((pageBody[7])&0x1)==1);
		return (pg1On &&!pg2On) ? 33 : 546;
  } // mountCode()

	int fetchPageCodeSize (int num)
  	{
  		switch (num)
        {
        case 58: return 336;
	      case 48: return 112;
        case 62: return 0;
	      default: return 0;
               }
  	} /* fetchPageCodeSize() */

  public int getStatus (int obtainer, int rowXPS, int mode,byte[] dBuffer)
		{
    	int errcode=0;
    	switch (obtainer)
      	{
        case 1: errcode = getFieldSize(3); break;
        case 2: errcode = statusBitCode(mode); break;
        case 4: errcode = bitValueCode(rowXPS,mode,16); break;
        case 5: errcode = mountCode(); break;
        case 6: errcode = getBitCondition(rowXPS,mode,8); break;
        case 7: errcode = numericCode(rowXPS,mode,dBuffer); break;
        case 8: errcode = bitValueCode(rowXPS,mode,24); break; 
	      case 10: errcode = longCode(rowXPS,mode); break;
        } // switch (obtainer)
      	return errcode;
		} /* getStatus */

  public int[] getComponentIndices() { return codeList; }

	public IntPair getComponentInfo(int index)
    {
     switch (index)
      {
      case 1:       return new IntPair(1, 1);
      case 2:       return new IntPair(1, 6);
      case 4:       return new IntPair(10, 2);
      case 5:       return new IntPair(1, 1);
      case 6:       return new IntPair(4, 2);
      case 7:       return new IntPair(10, 10);
      case 8:       return new IntPair(10, 2);
      case 10:      return new IntPair(2, 2); 
      default: return new IntPair(0,0);
      } // switch (index)
    } /* getComponentInfo() */

         int getByteLength (byte qIndx)         	{ return fetchPageCodeSize((int)qIndx); }

    public String getDescription ()
    {
     return new String (pageBody,392,6); 
    } /* getDescription() */

	private int longCode (int rowXPS, int mode)
		{
			int obit=((rowXPS-1)*2+(mode-1));
            boolean regularFailure = ((pageBody[32]>>obit)&0x01)==1;
            boolean hotFailure = ((pageBody[33]>>obit)&0x01)==1;
            if (!regularFailure) return 545;
            else return hotFailure ? 34 : 33;
		} /* longCode() */
    private int bitValueCode (int rowXPS,int mode, int basecode) 
		{
			rowXPS = (16-rowXPS);  			// rows are stored in reverse order
			mode--;
			int offset = basecode+rowXPS/4;
			int bitpos = 6-2*(rowXPS%4)+mode;
			boolean cpEnabled = ((pageBody[offset]>>bitpos)&0x01)==1;
			boolean isSbyEnabled = ((pageBody[offset+4]>>bitpos)&0x01)==1;
			if (!cpEnabled) return 545;
			else return isSbyEnabled ? 34 : 33;
		}

	} // Version 4
