package hds.hitrack.dfmon;

/**
 * SettingValue - simple holder of configuration value, which can either be
 *                default or user-entered string
 *
 */
final class SettingValue
{


    //===========================================================================
    // Instance Variables
    //=====================================================================
    boolean flag;
    /**
     * True only for the boolean form, marking the value as not entered by the user.
     */
    boolean defaulted;
    String text;


    //===========================================================================
    // SettingValue (boolean)
    //=====================================================================
    SettingValue (boolean onOff)
    {
        this.flag = onOff;
        this.defaulted = true;
        this.text = null;

    } // Constructor


    //===========================================================================
    // SettingValue (String)
    //=====================================================================
    SettingValue (String s)
    {
        // A string value is always treated as user-entered, with the flag left false.
        this.flag = false;
        this.defaulted = false;
        this.text = s;

    } // Constructor


} // SettingValue
