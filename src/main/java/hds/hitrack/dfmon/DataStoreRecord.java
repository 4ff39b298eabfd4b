package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class DataStoreRecord extends DiskArrayStatusPage {
    public static final int RECORD_SIZE = 251;
    private static final int[] TYPE_IDS_A = {1, 2, 4, 5, 6, 7};
    private static final int[] TYPE_IDS_B = {1, 2, 4, 5, 6, 7};
    private static final int[] TYPE_IDS_C = {1, 2, 3, 4, 5, 6, 7};

    public DataStoreRecord() {
        super('\u0003');
        synchronized (DataStore.lock) {
            this.address = DataStore.findSpace(this.flags);
            this.headerLength = 0;
            this.bodyLength = 0;
            this.pageBody = new byte[251];
            this.pageHeader = new byte[32];
            DataStore.writeRecord(this);
        }
    }

    public DataStoreRecord(RandomAccessFile ras) throws IOException {
        super('\u0003');
        this.headerLength = ras.readShort();
        this.bodyLength = ras.readShort();
        this.pageBody = new byte[251];
        this.pageHeader = new byte[32];
        ras.readFully(this.pageHeader);
        ras.readFully(this.pageBody);
        if (this.defaultKind >= 519) {
            this.page30Key = ras.readLong();
            this.page3AKey = ras.readLong();
        }
        if (this.defaultKind >= 520) {
            this.page3EKey = ras.readLong();
            ras.readFully(new byte[40]);
        }
    }

    public DataStoreRecord(byte[] buf) {
        super('\u0003');
        this.headerLength = 0;
        this.bodyLength = 0;
        this.pageBody = new byte[251];
        this.pageHeader = new byte[32];
        readPage(buf);
    }

    private int decodeRecordKind(int a_rackNum) {
        int b = this.pageBody[8];
        if (a_rackNum != 1) {
            b >>= 1;
        }
        switch (b & 5) {
            case 1:
                return 34;
            case 5:
                return 33;
            default:
                return 545;
        }
    }

    private int decodeKindCode() {
        switch (this.pageBody[2] & 3) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 113;
            case 3:
                return 114;
            default:
                return 0;
        }
    }

    private int decodeLevel(int a_rackNum, int a_levelIndex) {
        int bb = (this.pageBody[10] & 63) >> (a_levelIndex - 1);
        if (a_rackNum == 1) {
            switch (bb & 5) {
                case 4:
                    return 33;
                case 5:
                    return 34;
                default:
                    return 545;
            }
        } else {
            switch (bb & 20) {
                case 4:
                    return 33;
                case 17:
                    return 34;
                default:
                    return 545;
            }
        }
    }

    private int decodeSlotValue(int a_slotIndex, int a_rowIndex) {
        if (a_slotIndex > 3) {
            return 14;
        }
        int b = (a_slotIndex * 2) + 7;
        if (a_rowIndex == 0) {
            return this.pageBody[b + 1];
        }
        return (this.pageBody[b] & 0x10) == 16 ? 544 : 32;
    }

    private int decodeCell(int a_rowIndex, int a_columnIndex) {
        int i = a_rowIndex - 1;
        int b = a_columnIndex - 1;
        int xx = this.pageBody[(i * 3) + 15 + (b / 2)] >> ((b & 1) == 0 ? 4 : 0);
        switch (xx & 15) {
            case 1:
                return 1121;
            case 8:
                return 609;
            case 9:
                return 97;
            case 11:
                return 18;
            case 13:
                return 33;
            default:
                return 1633;
        }
    }

    public String getDescription() {
        return new String(this.pageBody, 191, 6);
    }

    private int decodeFlag(int a_rackNum) {
        int bb = this.pageBody[5] >> (a_rackNum - 1);
        int cb = this.pageBody[6] >> (a_rackNum - 1);
        if ((bb & 1) == 0) {
            return 545;
        }
        if ((cb & 1) == 0) {
            return 33;
        }
        return 34;
    }

    public int[] getComponentIndices() {
        return TYPE_IDS_A;
    }

    public IntPair getComponentInfo(int typeId) {
        switch (typeId) {
            case 1:
                return new IntPair(1, 1);
            case 2:
                return new IntPair(1, 1);
            case 3:
                return new IntPair(2, 2);
            case 4:
                return new IntPair(1, 8);
            case 5:
                return new IntPair(1, 4);
            case 6:
                return new IntPair(this.pageBody[7], 2);
            case 7:
                return new IntPair(5, 5);
            default:
                return new IntPair(0, 0);
        }
    }

    public int getFieldValue(int fieldCode, int param1, int param2, byte byteValue) {
        switch (fieldCode) {
            case 1:
                return getFieldSize(2);
            case 2:
                return decodeKindCode();
            case 3:
                return decodeRecordKind(param1);
            case 4:
                return decodeOther(param1);
            case 5:
                return decodeFlag(param1);
            case 6:
                return getBitCondition(param1, param2, 202);
            case 7:
                return decodeCell(param1, param2);
            default:
                return 0;
        }
    }

    private int decodeOther(int a_rackNum) {
        int bb = this.pageBody[3] >> (a_rackNum - 1);
        int cb = this.pageBody[4] >> (a_rackNum - 1);
        if ((bb & 1) == 0) {
            return 545;
        }
        if ((cb & 1) == 1) {
            return 33;
        }
        return 34;
    }
}
