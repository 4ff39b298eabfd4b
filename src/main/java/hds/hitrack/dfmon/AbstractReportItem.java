package hds.hitrack.dfmon;

/**
 * Base for sub-objects that supply their report data as XML.
 */
abstract class AbstractReportItem extends FibreSubObject {

/**
 * Internal constructor.
 * @param recType the type of record to be created.
 */
    AbstractReportItem(char recType) {
	super(recType);
    }

    /**
     * Return the report data of this report item as an XML string.
     */
    abstract String toXml();

}  // end class AbstractReportItem
