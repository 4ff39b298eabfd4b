/*
 * Supplies a fixed request buffer for page code 0x3e and copies returned data into the owning
 * device's page record for that code.
 */
package hds.hitrack.dfmon;

final class TemplateHolder implements ByteCodec
{
    private static final byte TEMPLATE[] = {0x14,0,0,0x0a,(byte)0xe1,0,
                (byte)0x3e,8,0,0,0,0,0,0,0x60,0,0,0};

    private DfDevice owner;
    private DiskArrayStatusPage table;
    
    private byte mode;
    private int index;

    TemplateHolder(DfDevice device)
                
    {
        setup((byte) 0x3e,device);
    }

    private void setup(byte pageCode, DfDevice device)
    {
        
        mode = pageCode;
        owner=device;
        table = owner.getPageCode();
        index = table.getByteLength(mode);

    }

    /**
     * Returns a fresh copy on each call, so callers may change it without altering TEMPLATE.
     */
    public byte[] getData()
    {
        byte buffer[] = new byte[TEMPLATE.length];
        for (int t=0;t<TEMPLATE.length;t++) buffer[t]=TEMPLATE[t];
        
        return buffer;

    }

    public boolean accept(byte buffer[], byte cdb_3)
    {
        int length;

        ByteRecord record;

        record = table.fetchPageCodeRecord(mode);
        // When there is no record for the page code, nothing is copied.
        if (record==null) return false;

        // Bit 1 of cdb_3 (the 6-byte header) selects the copy offset: 0x14 (20) when clear, 0x16
        // (22) when set.
        if ((cdb_3&2) == 0) length=0x14;
        else length=0x16;

        record.copyFrom(buffer,length);
        return false;
    }
}
