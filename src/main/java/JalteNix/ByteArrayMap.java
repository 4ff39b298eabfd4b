/*
 * Stores byte-array key/value pairs in two independent tables, one for requests and one for
 * responses. Each table is a pair of parallel Vectors, and a key and its value sit at the same
 * index.
 */
package JalteNix;

import java.util.Vector;

public class ByteArrayMap
{

  private Vector requestKeys;
  private Vector requestValues;
  private Vector responseKeys;
  private Vector responseValues;

  public ByteArrayMap()
  {
    requestKeys = new Vector();
    requestValues = new Vector();
    responseKeys = new Vector();
    responseValues = new Vector();
  }

  /**
   * Scans keys in insertion order and compares their contents with ByteBuilder.equalsBytes, so
   * with duplicate keys the earliest mapping wins. A null or unmatched key returns null.
   */
  private static byte[] lookup(byte key[], Vector keys, Vector values)
  {
    for(int i = 0; i < keys.size(); i++)
      if(ByteBuilder.equalsBytes(key, (byte[])keys.elementAt(i)))
        return (byte[])values.elementAt(i);

    return null;
  }

  public void addRequestMapping(byte key[], byte value[])
  {
    requestKeys.addElement(key);
    requestValues.addElement(value);
  }

  public byte[] getRequestMapping(byte key[])
  {
    return lookup(key, requestKeys, requestValues);
  }

  public void addResponseMapping(byte key[], byte value[])
  {
    responseKeys.addElement(key);
    responseValues.addElement(value);
  }

  public byte[] getResponseMapping(byte key[])
  {
    return lookup(key, responseKeys, responseValues);
  }
}
