/*
 * Holds one threshold record attached to a sensor. It keeps eight data fields, loads and saves
 * them in the data store, and tests sensor readings against the stored value and relation. A
 * record read from file has no parent until onAdded looks up the sensor by its stored address and
 * registers itself with it. A new record gets its entity index and parent address at construction
 * and is written immediately. assignField fills fields one at a time from incoming OIDs.
 */
package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

// Cisco Sensor Threshold
//
final class CiscoSensorThreshold extends FibreSubObject {

  private static final int CONNECT_TIMEOUT = 27000;

  // relation types
  static final int RELATION_LESS = 1;
  static final int RELATION_LESS_EQUAL = 2;
  static final int RELATION_GREATER = 3;
  static final int RELATION_GREATER_EQUAL = 4;
  static final int RELATION_EQUAL = 5;
  static final int RELATION_NOT_EQUAL = 6;

  // severity types
  static final int SEVERITY_INFO = 0x01;
  static final int SEVERITY_MINOR = 0x0A;
  static final int SEVERITY_MAJOR = 0x14;
  static final int SEVERITY_CRITICAL = 0x1E;

  // flags
  static final int FLAG_SET = 1;
  static final int FLAG_CLEAR = 0;

  // field indices
  static final int INDEX_RELATION = 1;
  static final int INDEX_EVAL = 2;
  static final int INDEX_NOTIFY = 3;
  static final int INDEX_ENTITY = 4;
  static final int INDEX_VALUE = 5;
  static final int INDEX_FLAGS = 6;
  static final int INDEX_SENSOR_ADDRESS = 7;

  static final int FIELD_COUNT = 8;

  /**
   * Order in which fields go into the "CSTA" record and the report header; 0 is the severity
   * field, and the flags and sensor address fields are left out.
   */
  private static final short[] FIELD_ORDER = {
      INDEX_ENTITY,
      INDEX_VALUE,
      0,
      INDEX_RELATION,
      INDEX_EVAL,
      INDEX_NOTIFY
  };
  /**
   * Indexed by relation code, so code 4 displays as ">=" and position 0 ("-") stands for no
   * relation.
   */
  private static final String[] RELATION_SYMBOLS = {"-", "< ", "<=", "> ", ">=", "= ", "!="};

  static final OidNode BASE_TYPE = new OidNode(CiscoMdsSensor.SIBLING_ENTRY, 1);
  static final OidNode DERIVED_TYPE = new ChildMap(BASE_TYPE, 1);
  /**
   * OidNode.indexOf matches an incoming OID against these entries, and assignField treats the last
   * entry's index as the end of one threshold's values.
   */
  static final OidNode[] TYPES = {
      new OidEntry(DERIVED_TYPE, 2, 0, 2),
      new OidEntry(DERIVED_TYPE, 3, 1, 2),
      new OidEntry(DERIVED_TYPE, 4, 5, 2),
      new OidEntry(DERIVED_TYPE, 5, 2, 2),
      new OidEntry(DERIVED_TYPE, 6, 3, 2),
  };

  // instance attributes
  private CiscoMdsSensor parent;

  // ctor for existing records
  //
  CiscoSensorThreshold(RandomAccessFile file) throws IOException {
    super('T');
    initFields();
    // initFields must run first so readAll has field objects to fill; parent stays null here until
    // onAdded runs.
    DataField.readAll(fields, file);
  }

  // ctor for new records
  //
  CiscoSensorThreshold(int index, CiscoMdsSensor parentSensor) {
    super('T');
    initFields();
    parent = parentSensor;

    // set known values
    ((IntField)fields[INDEX_ENTITY]).setValue(index);
    ((LongField)fields[INDEX_SENSOR_ADDRESS]).setValue(parent.getAddress());

    // add this to the data store
    synchronized (DataStore.lock) {
      // Reserving the slot and writing the record under one lock keeps the address from being
      // handed out twice.
      address = DataStore.findSpace(flags);
      DataStore.writeRecord(this);
    }
  }

  // initialize array of fields
  private void initFields() {
    fields = new DataField[FIELD_COUNT];
    fields[0] = new FieldByte("Severity");
    fields[INDEX_RELATION] = new EnumField("Relation", RELATION_SYMBOLS);
    fields[INDEX_EVAL] = new EnumField("Eval", SnmpOid.BOOL_LABELS);
    fields[INDEX_NOTIFY] = new EnumField("Notify", SnmpOid.BOOL_LABELS);
    fields[INDEX_ENTITY] = new IntField("EntityMIB Index");
    fields[INDEX_VALUE] = new IntField("Value");
    fields[INDEX_FLAGS] = new IntField("Flags");
    fields[INDEX_SENSOR_ADDRESS] = new LongField("Sensor Address");
  }

  // check if a sensor value matches the threshold value
  //
  boolean matches(int sensorValue) {
    int threshold = (int)fields[INDEX_VALUE].getMaxLength();

    // A relation code outside 1 to 6 falls through to false. Example: relation 3 with threshold 50
    // gives true for a reading of 51 and false for 50.
    switch ((int)(fields[INDEX_RELATION].getMaxLength())) {
      case RELATION_LESS:
        return sensorValue < threshold;
      case RELATION_LESS_EQUAL:
        return sensorValue <= threshold;
      case RELATION_GREATER:
        return sensorValue > threshold;
      case RELATION_GREATER_EQUAL:
        return sensorValue >= threshold;
      case RELATION_EQUAL:
        return sensorValue == threshold;
      case RELATION_NOT_EQUAL:
        return sensorValue != threshold;
    }
    return false;
  }
  
  // remove this from data store
  //
  void delete() {
    deleteSelf();
    // Parent is null when onAdded found no sensor at the stored address, so only the store entry
    // is removed.
    if (parent != null) {
      parent.removeThreshold(this);
    }
  }

  // convert values for fields of this record
  //
  String getFieldText(int index) {

    if (index == 0) {
      int value = (int)fields[0].getMaxLength();
      // Checks run from highest to lowest, so the first bound reached wins: 0x14 (20) fails the
      // critical test and returns "Major", while 5 and SEVERITY_INFO both give "Other".
      if (value >= CiscoSensorThreshold.SEVERITY_CRITICAL) {
        return "Critical";
      }
      if (value >= CiscoSensorThreshold.SEVERITY_MAJOR) {
        return "Major";
      }
      if (value >= CiscoSensorThreshold.SEVERITY_MINOR) {
        return "Minor";
      }
      return "Other";
    }

    return super.getFieldText(index);
  }

  // retrieve parent sensor (need to do this after device has been initialized)
  //
  void onAdded() {
    parent = (CiscoMdsSensor)DataStore.getSpecific(fields[INDEX_SENSOR_ADDRESS].getMaxLength());
    // If the lookup finds nothing, the threshold stays unattached and matches is never reached
    // through a sensor.
    if (parent != null) {
      parent.addThreshold(this);
    }
  }

  // convert values for this object into a byte array
  //
  byte[] getBytes2() {
    // Fields are written in FIELD_ORDER under the "CSTA" tag, the same layout describeType
    // reports.
    return DataField.buildRecord("CSTA",
        fields, FIELD_ORDER);
  }

  // describe the field layout of this record type
  //
  static String describeType(int reportType) {
    CiscoSensorThreshold record = null;
    try {
      // Builds a throwaway record only to read its field layout; any exception leaves it null and
      // yields the error paragraph.
      record = new CiscoSensorThreshold(null);
    }
    catch (Exception ignore) {}

    if (record == null) {
      return "<p>No CiscoSensorThreshold object!</p>\n";
    }

    switch (reportType) {
      case 0: // produce datastore type header
        return DataField.layoutHtmlDataStore(record.fields, record.getKey(),
            "Cisco Sensor Threshold");

      case 1: // produce report type header
        return DataField.layoutHtmlReport(record.fields, FIELD_ORDER,
            "CSTA", "Cisco Sensor Threshold");

      default:
        return ("<p>Bad Type: " + reportType + "</p>\n");
    }
  }

  // validate and assign value
  //
  boolean assignField(int[] oid, String value, int[] relativeOid) {
    // find the field index
    int index = OidNode.indexOf(oid, TYPES, relativeOid);
    if (index < 0) {
      // Unknown OIDs are logged only when configuration flag 64 is set, but they always return
      // false, the same result as assigning the last expected object.
      if (Config.hasFlag(64)) {
        LogWriter.addEntry(27434, "Invalid Object: "
            + SnmpOid.formatOid(oid));
      }
      return false;
    }

    // assign the value
    fields[index].setValue(value);

    // dirty
    modified = true;

    // continue unless the last object was assigned
    return index != TYPES[TYPES.length - 1].getIndex();
  }

  // for debugging
  public String toString() {
    StringBuffer name = new StringBuffer();
    name.append("Threshold [");
    name.append(fields[INDEX_ENTITY]);
    name.append("] ");
    // Severity is shown as its label, so entity 3 with severity 0x1E prints "Threshold [3]
    // Critical".
    return name.append(getFieldText(0)).toString();
  }
}
