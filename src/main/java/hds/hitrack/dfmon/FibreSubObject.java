package hds.hitrack.dfmon;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 * FibreSubObject - base of sub-objects described by a list of fields.
 * 
 */
abstract class FibreSubObject extends DataStoreEntry
{

    protected DataField fields[];
    protected SnmpDeviceBase parent;
    protected String name;
    protected Integer number;
    protected int slot;

    protected boolean modified;

    FibreSubObject(char typeCode)
    {
        super(typeCode);
    }

    /**
     *
     * writeTo() - add the field lines to a report.
     * 
     * @param builder
     */
    void writeTo(ReportBuilder builder)
    {
        // Subclasses must fill fields before any of these field methods run.
        DataField.addFieldLines(builder,fields,name);
    }

    void writeData(RandomAccessFile outFile) throws IOException
    {
        // Writes at the file's current position, so the caller seeks first.
        DataField.writeAll(fields,outFile);
    }

    /**
     *
     * delete() - remove from the parent, then delete.
     *
     */
    void delete()
    {
        if (parent == null)
        {
            LogWriter.addEntry(600,"(FibreSubObject) PARENT IS NULL - CANNOT DELETE !");
            return;
        }

        // Removes this from the parent's slot before the base deletion; with no parent nothing is
        // deleted at all.
        parent.removeSubObject(slot, this);

        super.delete();
    }

    /**
     *
     * deleteSelf() - delete without removing from the parent.
     *
     */
    void deleteSelf()
    {
        // Only the base deletion runs; the parent's slot still refers to this object afterwards.
        super.delete();
    }

    /**
     *
     * getFieldText() - return a text representation of the field value
     *
     * @param fieldNr
     * @return
     */
    String getFieldText(int fieldNr)
    {
        // Out-of-range and null fields come back as marker text, not an exception.
        if ((fieldNr < 0) ||
            (fieldNr >= fields.length))
            return "NO FIELD: " + fieldNr;
        if (fields[fieldNr] == null)
            return "NULL: " + fieldNr;
        else
        return fields[fieldNr].toString();
    }

    /**
     *
     * getFieldInt() - return an Int representation of the field
     *
     * @param fieldNr
     * @return
     */
    int getFieldInt(int fieldNr)
    {
        // -2 means no such field and -1 a null field, so a real value of -1 or -2 cannot be told
        // apart from them. The value is getMaxLength() cast to int.
        if ((fieldNr < 0) ||
            (fieldNr >= fields.length))
            return -2;
        if (fields[fieldNr] == null)
            return -1;
        else
        return (int)fields[fieldNr].getMaxLength();
    }

    /**
     * Out-of-range and null fields map to the shared NO_FIELD_SNAPSHOT and NULL_SNAPSHOT
     * constants, so callers can compare against those instead of catching an exception.
     */
    FieldSnapshot getFieldValue(int fieldNr)
    {
        if ((fieldNr < 0) ||
            (fieldNr >= fields.length))
           return  FieldSnapshot.NO_FIELD_SNAPSHOT;
        if (fields[fieldNr] == null)
            return  FieldSnapshot.NULL_SNAPSHOT;
        else
            return new FieldSnapshot(fields[fieldNr] );
    }

    SnmpDeviceBase getParent()
    {
        return parent;
    }

    abstract byte[] getBytes2();

    void onAdded()
    {
        // Adds this to the parent's slot, the counterpart of the removal in delete(); slot must be
        // set before this runs.
        parent.addSubObject(slot, this);
    }

    /**
     *
     * getNumber() - if a FibreSubObject contains a user-level visible number,
     *               this method will retrieve it.
     *
     * @return
     */
    Integer getNumber()
    {
        return number;
    }

    /**
     * Reads and clears the modified flag in one step, so each change is reported once.
     */
    protected boolean consumeModified()
    {
        boolean flag;

        flag = modified;
        modified = false;
        return flag;
    }

    /**
     * Adds the valid fields to counts[0] and all fields to counts[1].
     */
    protected void countFields(int[] counts)
    {
        // Null fields count in neither total. The counts are added to, not reset, so the caller
        // zeroes the array or sums across objects; it needs at least two elements.
        for (int t = 0; t < fields.length; t++)
        {
            if (fields[t] != null)
            {
                if (fields[t].isValid()) counts[0]++;
                counts[1]++;
            }
        }
    }
}
