/*
 * Holds one virtual node of a cluster device as a DataStore record of seven fields and fills it
 * from SNMP replies. A new node gets DataStore space and is written with its parent's address and
 * node number. A node read back from file has no parent until onAdded looks the parent up by the
 * stored address and registers the node in the parent's sub-object slot. storeField maps each
 * reply OID through VNODE_OBJECTS to a field, and toXml writes the five XML_FIELDS inside a Vnode
 * element.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

final class TitanClusterVNode extends AbstractReportItem
{
  /**
   * Base for this class's log entry numbers, e.g. 90000 + 612.
   */
  private static final int ERROR_BASE = 90000;

  // field indices in the record:
  static final int TYPE_PARENT        = 0;
  /**
   * Field positions; TYPE_COUNT is the number of fields and also sets the sub-object slot, 7 - 3 =
   * 4.
   */
  static final int TYPE_NODE          = 1;
  static final int TYPE_NAME          = 2;
  static final int TYPE_IP            = 3;
  static final int TYPE_STATUS        = 4;
  static final int TYPE_ADMIN         = 5;
  static final int TYPE_HOSTED        = 6;
  static final int TYPE_COUNT         = 7;

  /**
   * STATUS_NAMES starts with null while ADMIN_NAMES gives value 0 the name False; STATUS_SIZES has
   * the same length as STATUS_NAMES.
   */
  static final String[] STATUS_NAMES = {null, "Unknown", "Online", "Offline"};
  static final String[] ADMIN_NAMES = {"False", "True", "Unknown"};

  private static final int[] STATUS_SIZES = {0, 4, 1, 2};
    
  // defines record fields and their order in the XML file:
  private static final int[] XML_FIELDS =
  {
    TYPE_NAME,
    TYPE_IP,
    TYPE_STATUS,
    TYPE_ADMIN,
    TYPE_HOSTED,
  };

  private static final String XML_TAG = "Vnode";

  static final OidNode ROOT_OBJ = new OidNode(TitanSys.DEVICE_TABLE_OID, 11);

    static final OidNode NODE_OBJ = new ChildMap(ROOT_OBJ, 1);
  
  
  /**
   * Maps OID columns 1 to 6 under NODE_OBJ to fields; TYPE_PARENT has no OID and is only set
   * locally.
   */
  static final OidNode[] VNODE_OBJECTS =
  {
    new OidEntry(NODE_OBJ, 1, TYPE_NODE),
    new OidEntry(NODE_OBJ, 2, TYPE_NAME),
    new OidEntry(NODE_OBJ, 3, TYPE_IP),
    new OidEntry(NODE_OBJ, 4, TYPE_STATUS),
    new OidEntry(NODE_OBJ, 5, TYPE_ADMIN),
    new OidEntry(NODE_OBJ, 6, TYPE_HOSTED),
  };
  
  /** create a new DataStore entry for a node */
  TitanClusterVNode(int node, TitanSys parent)
  {
    super('\u00aa');
    this.parent = parent;
    synchronized(DataStore.lock)
    {
      address = DataStore.findSpace(flags);
      // Fields must exist before the parent address and node number are set and the record is
      // written.
      initFields();
      ((LongField)fields[TYPE_PARENT]).setValue(parent.getAddress());
      ((IntField)fields[TYPE_NODE]).setValue(node);
      DataStore.writeRecord(this);
    }
    // Runs after the node field is set, because name comes from toString, which reads that field.
    initDerived();
  }

  /** re-create node from DataStore record */
  TitanClusterVNode(RandomAccessFile file)
  throws IOException
  {
    super('\u00aa');
    // The parent stays null until onAdded resolves it.
    parent = null;
    initFields();
    DataField.readAll(fields, file);
    initDerived();
  }
  
  private void initDerived()
  {
    number = new Integer(getFieldInt(TYPE_NODE));
    name = this.toString();
    slot = TYPE_COUNT - 3;
  }

  private void initFields()
  {
    fields = new DataField[TYPE_COUNT];
    fields[TYPE_PARENT] = new LongField("Parent DataStore Address");
    fields[TYPE_NODE] = new IntField("Node");
    fields[TYPE_NAME] = new InputField("Name", 30);
    fields[TYPE_IP] = new InputField("IP Addr", 30);
    fields[TYPE_STATUS] = new EnumField("Status", STATUS_NAMES, STATUS_SIZES);
    fields[TYPE_ADMIN] = new EnumField("Admin", ADMIN_NAMES);
    fields[TYPE_HOSTED] = new ShortField("Hosted By");
  }

  void onAdded()
  {
    // The parent's address is kept in the TYPE_PARENT field and read back through getMaxLength.
    parent = (TitanSys)DataStore.getSpecific(fields[TYPE_PARENT].getMaxLength());
    parent.addSubObject(slot, this);
  }
  
  String toXml()
  {
    StringBuffer buff = new StringBuffer(1000);
    buff.append("<"+ XML_TAG +">\r\n");
    for(int i=0; i<XML_FIELDS.length; i++)
      buff.append(NetUtil.toXml(fields[XML_FIELDS[i]]));
    buff.append("</"+ XML_TAG +">\r\n");
    return buff.toString();
  }

  byte[] getBytes2()
  {
    // Returns no binary record for this node.
    return null;
  }
  
  
  /** create example report for web page field definition display.
    * @param type table type (0=datastore,1=report)
    */
  static String getReportHtml(int type)
  {
    TitanClusterVNode example = null;
    // A construction failure returns the message paragraph; type 0 shows the stored layout, type 1
    // the XML layout.
    try { example = new TitanClusterVNode(null); } catch(Exception ex) {}
    if(example == null)
      return "<p>No TitanClusterVNode object!</p>\n";
    switch(type)
    {
    case 0:         // show record from DataStore
      return DataField.layoutHtmlDataStore(example.fields, example.getKey(), "Titan VNode");
    case 1:
      return DataField.layoutXmlReport(example.fields, XML_FIELDS, XML_TAG, "ClusterVNode");
    }
    return "<p>Bad Type: "+type+"</p>\n";
  }


  boolean storeField(int[] oid, String target, int[] tgtInt)
  {
    int index = OidNode.indexOf(oid, VNODE_OBJECTS, tgtInt);
    if(index >= 0)
    {
      modified = true;
      fields[index].setValue(target);
      // True marks the Hosted By column, the last entry in VNODE_OBJECTS, so the caller knows the
      // node's values are complete; an unknown OID returns false and is logged only when Config
      // flag 64 is set.
      return (index == TYPE_HOSTED);        // signal that this is the last field in group
    }
    else
      if(Config.hasFlag(64))
        LogWriter.addEntry(ERROR_BASE + 612, "TitanClusterVNode.store() ILLEGAL INDEX: " + index);
    return false;
  }

  public String toString()
  {
    return "TitanClusterVNode [" + fields[TYPE_NODE] +"] ";
  }
}
