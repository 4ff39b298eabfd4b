package hds.hitrack.dfmon;

/**
 *  Each OidEntry represents an SNMP object that targets a data column.
 */
class OidEntry extends OidNode {

    /**
     * With FLAG_SCALAR_ONE, an OID such as parent.3 is rendered as parent.3.0.
     */
    static final int FLAG_SCALAR_ONE = 0x0001;	// Append ".0" to the OID
    static final int FLAG_SCALAR_TWO = 0x0002;

    private int column;
    private int flags;

    /**
     * Class constructor - Create a node that specifies an OID index and the column
     * that it targets.
     * @param parent the OidNode that is the object's parent.
     * @param number the leaf number portion that targets an index.
     * @param column the column being targetted.
     */
    OidEntry(OidNode parent, int number, int column) {
	super(parent, number);
	this.column = column;
    }

    /**
     * Class constructor - Create a node that specifies an OID index and the column
     * that it targets.
     * @param parent the OidNode that is the object's parent.
     * @param number the leaf number portion that targets an index.
     * @param column the column being targetted.
     * @param flags switches that influence how the OidNode is formatted.
     */
    OidEntry(OidNode parent, int number, int column, int flags) {
	super(parent, number);
	this.column = column;
	this.flags = flags;
    }

    int getIndex() {
	return column;
    }

    int getFlags() {
	return flags;
    }

    /**
     * Only FLAG_SCALAR_ONE changes the rendering; other flag bits are stored but ignored here.
     */
    String toOid() {

	if((flags & FLAG_SCALAR_ONE) != 0) {
	    return (super.toOid() + ".0");
	}
	else {
	    return super.toOid();
	}
    }

}  // end class OidEntry
