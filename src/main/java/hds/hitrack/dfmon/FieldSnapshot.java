package hds.hitrack.dfmon;

/**
 * The name, text value and status class (DataField.getTypeCode) of a field at one moment, for
 * display pages.
 */
final class FieldSnapshot
{
    /** Returned for a field slot that holds no field. */
    static final FieldSnapshot NULL_SNAPSHOT = new FieldSnapshot("", "", DataField.kindFour);
    /** Returned for a field number outside the object's fields. */
    static final FieldSnapshot NO_FIELD_SNAPSHOT = new FieldSnapshot("", "", DataField.kindFour);

    String name;
    String value;
    int type;

    /**
     * Copies the field's name, text and type code when called, so later changes to the field do
     * not show in the snapshot.
     */
    FieldSnapshot(DataField field)
    {
        this(field.getName(), field.toString(), field.getTypeCode());
    }

    private FieldSnapshot(String name, String value, int type)
    {
        this.name = name;
        this.value = value;
        this.type = type;
    }
}
