/*
 * Base record for items kept in the data store. It holds the record's disk address, size and flag
 * word, and it sends allocation and deletion through DataStore so that each change is written back
 * at once. Bit 16384 of the flags mirrors the deleted state, and delete, load and undelete keep
 * the two in step. Static helpers read and write fixed-width text fields at two bytes per
 * character.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

class DataStoreEntry {
   private static final int LOGIC_ERROR_CODE = 90000;
   public static final int KIND_1 = 516;
   public static final int KIND_2 = 517;
   public static final int KIND_3 = 518;
   public static final int KIND_4 = 519;
   public static final int KIND_5 = 520;
   public static final int KIND_6 = 521;
   public static final int KIND_7 = 522;
   /**
    * Starts as KIND_7 through the static initializer; setDefaultKind replaces it for every entry
    * at once.
    */
   protected static int defaultKind;
   protected long size;
   protected char flags;
   private boolean deleted;
   protected long address;
   private Cache cache;
   private boolean loaded;

   DataStoreEntry(char flags) {
      this.flags = flags;
      this.loaded = false;
      this.cache = null;
   }

   void writeData(RandomAccessFile file) throws IOException {
      LogWriter.addEntry(90701, "DataStoreEntry.dataStoreWrite() LOGIC ERROR");
   }

   void delete() {
      // Sets bit 16384 before the write, so the stored flag word records the deletion; the
      // attached cache, if any, is told as well.
      this.flags = (char)(this.flags | 16384);
      this.deleted = true;
      if(this.cache != null) {
         this.cache.setDeleted();
      }

      DataStore.writeRecord(this);
   }

   Cache getCache() {
      return this.cache;
   }

   long getSize() {
      return this.size;
   }

   char getFlags() {
      return this.flags;
   }

   public long getAddress() {
      return this.address;
   }

   void onAdded() {
   }

   boolean isDeleted() {
      return this.deleted;
   }

   /**
    * Reads length chars at two bytes each, then trim drops the NUL padding that writeFixedString
    * adds, so "ab" stored in 4 chars reads back as "ab".
    */
   static String readFixedString(RandomAccessFile in, int length) throws IOException {
      StringBuffer value = new StringBuffer(length);

      for(int i = 0; i < length; ++i) {
         value.append(in.readChar());
      }

      return value.toString().trim();
   }

   long allocate() {
      // Space is chosen by flag word, and the record is written at the new address before that
      // address is returned.
      this.address = DataStore.findSpace(this.flags);
      DataStore.writeRecord(this);
      return this.address;
   }

   static void setDefaultKind(int kind) {
      defaultKind = kind;
   }

   static void writeFixedString(RandomAccessFile out, String value, int length) throws IOException {
      StringBuffer padded = new StringBuffer(length);
      padded.append(value);
      // setLength pads with NUL chars or cuts the text, so exactly length chars (2*length bytes)
      // are written; "abcdef" at length 4 keeps "abcd".
      padded.setLength(length);

      for(int i = 0; i < length; ++i) {
         out.writeChar(padded.charAt(i));
      }

   }

   void load(long address, long size, boolean deleted) {
      this.address = address;
      this.size = size;
      this.deleted = deleted;
      if(this.deleted) {
         this.flags = (char)(this.flags | 16384);
      }

      this.loaded = true;
   }

   String describe() {
      String zkey = this.deleted?"*DELETED* ":"";
      return zkey + "0x" + NetUtil.toHex(this.address, 8);
   }

   public void clear() {
      this.address = 0L;
      this.size = 0L;
      this.loaded = false;
   }

   void setCache(Cache c) {
      this.cache = c;
   }

   char getKey() {
      return this.flags;
   }

   void undelete() {
      this.deleted = false;
      this.flags = (char)(this.flags & ~16384);
   }

   static {
      defaultKind = KIND_7;
   }
}
