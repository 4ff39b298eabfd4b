package hds.hitrack.dfmon;

/**
 * An integer report field, optionally bounded.
 */
final
class ConfigItem extends ReportField {

    int value3;
    int defaultValue;
    int minValue;
    int maxValue;

    ConfigItem(final String label, final int def) {
        super
                (label, 16);
        value3 = def;
        defaultValue = def;
    }   //int constructor


    /**
     * a field whose value is kept within min and max
     */
    ConfigItem(final String label, final int def, final int min, final int max) {
        super
                (label, 48);
        value3 = def;
        defaultValue = def;
        minValue = min;
        maxValue = max;
    }   //bounded constructor


    /**
     * to check against this
     */
    int getMaxValue() {
        return maxValue;
    }   //getMaxValue

    /**
     * to check against this
     */
    int getMinValue() {
        return minValue;
    }   //getMinValue


    /**
     * to read
     */
    int getValue() {
        return value3;
    }   //getValue


    /**
     * set this only
     *
     * @param value to set
     * @throws Exception if outside bounds
     */
    void setValue(final int value) throws Exception {
        // Bounds are inclusive. The default given to the constructor is never checked against
        // them.
        if ((flags & 0x20) != 0 &&
                (value < minValue || value > maxValue))
            throw new Exception
                    ("new value outside limits (" + minValue + "," + maxValue + ")");

        value3 = value;
        // Reached only for an accepted value: clears bit 0 and sets bit 1.
        flags &= 0xfffe;
        flags |= 2;
    }   //setValue


}   //ConfigItem

//>>>>>  ConfigItem.java
