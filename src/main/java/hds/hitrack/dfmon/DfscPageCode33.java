/*
 * Holds a fixed request header for page code 33 and decodes the reply in one of two modes, chosen
 * at construction. When isRaw is true, accept builds a DiskArrayStatusPage subclass chosen by the
 * device's status bits, and getPayload returns that page's body. Otherwise, accept copies the
 * page-33 bytes out of the reply into rawPage, and getPayload returns that copy.
 */
package hds.hitrack.dfmon;

final class DfscPageCode33 implements ByteCodec
{
  private static final int PAGE_LENGTH = 90000;

  private static final byte [] HEADER = { 20, 0, 0, 10, 90,
    0, 51, 0, 0, 0, 0, -50, 16, 0
  };

  private boolean isRaw;
  private DfDevice device;
  private DiskArrayStatusPage page;
  private byte [] rawPage;

  DfscPageCode33(DfDevice devParent){
    isRaw = true;
    device = devParent;
    page = null;
    rawPage = null;
  }
  /**
   * page is not assigned here, so it keeps its default of null.
   */
  DfscPageCode33(DfDevice devParent, boolean isRaw){
    this.isRaw = isRaw;
    device = devParent;
    rawPage = null;
  }
  public byte [] getData(){
    // Returns a copy, so a caller that edits the request does not change HEADER.
    byte [] ret = new byte[HEADER.length];
    for(int i = 0; i < HEADER.length; ++ i){
      ret[i] = HEADER[i];
    }
    return ret;
  }
  byte [] getPayload(){
    if(isRaw == true){
      if(page == null){
        return null;
      } else {
	return page.getPageBody();
      }
    } else {
      return rawPage;
    }
  }
  DiskArrayStatusPage getPage(){
    return page;
  }
  public boolean accept(byte [] data, byte headerCode){
    if(isRaw == true){
      // Only bits 4 to 11 pick the record type. For example, 0x0A5 & 0xff0 = 0xA0 = 160 gives
      // DeviceProfile, while 0x230 falls to the default case and is logged.
      switch(device.getStatusBits() & 0xff0){
      case 64:
	page = new CompactDeviceRecord(data);
	break;
      case 144:
	page = new LegacyRecord(data);
	break;
      case 160:
        page = new DeviceProfile(data);
	break;
      case 176:
	page = new DualControllerRecord(data);
	break;
      case 192:
	page = new Df800Record(data);
        break;
      default:
	LogWriter.addEntry(
	  90602,
	  new StringBuffer().append("DfscPageCode33: No Device matches 0x")
	    .append(NetUtil.toHex(device.getStatusBits(), 8)).toString()
	);
      }
      return false;
    } else {
      // The scan for the marker byte 51 starts at offset 16, past the leading bytes of the reply.
      int pos = 16;
      while((pos < data.length) && (data[pos] != 51)){
        ++ pos;
      }
      if((pos >= data.length) || (data[pos] != 51)){
        LogWriter.addEntry(90601, "DfscPageCode33: FAILED TO FIND START OF PAGECODE33");
        return true;
      }
      // The two bytes after the marker form a big-endian length, for example 0x01 then 0x2C gives
      // 256 + 44 = 300.
      int messageLength = (NetUtil.unsignedByte(data[pos + 1]) * 256)
	+ NetUtil.unsignedByte(data[pos + 2]);
      rawPage = new byte[messageLength];
      int outIndex = 0;
      // Copying starts at the marker itself, so rawPage begins with 51 and the length bytes. If
      // the data runs short, the rest of rawPage stays zero.
      while((outIndex < messageLength) && (pos < data.length)){
	rawPage[outIndex ++] = data[pos ++];
      }
      return true;
    }
  }
}
