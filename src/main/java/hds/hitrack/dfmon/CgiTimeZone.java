package hds.hitrack.dfmon;

/**
 * CgiTimeZone - make a selection of the installation time zone
 *
 */
class CgiTimeZone
    extends HtmlPageWriter
{

    //===========================================================================
    // Private Class Constants
    //=========================================================================

    private static final int ID_BASE = 90000;


    //===========================================================================
    // CgiTimeZone (constructor)
    //=========================================================================

    public CgiTimeZone (HTTPService httpServiceIn)
    {
        super (httpServiceIn);

    } // Constructor


    //===========================================================================
    // renderBody
    //=========================================================================

    public void renderBody ()
    {
        String configDefault = this.getParam ("Cfg_tzDefault");
        String configTimeZone = this.getParam ("Cfg_TimeZoneName");
        String oldValue = null;

        if (!checkUser (SecurityUser.RIGHT_CHANGE_CONFIG))
            return;

        // fetch old value for proposed change
        ReportField rf = null;
        try
        {
            // Both the item and its current text are fetched first; a failure re-renders the form
            // unchanged.
            rf = Config.getItem ("TimeZoneName");
            oldValue = Config.getStringValue ("TimeZoneName");
        }
        catch (CodedException ce)
        {
            LogWriter.addEntry (ID_BASE + 601,
                                "CGI_TimeZone: Failed to fetch Configuration Value");

            // re-render form without changing anything
            this.httpService.responseForm ("timezone");
            return; // go away

        } // catch

        // Choosing the default clears a manual zone, and only rewrites the config file when one
        // was set.
        if ("yes".equalsIgnoreCase (configDefault))
        {
            // check old value to help minimize cfg-file rewrites
            if (oldValue.length () > 0)
            {
                // a manually configured timezone is set;
                // user wants to switch back to default, make it so.
                rf.setValueFromText ("");
                // The value and its text form are both cleared so the two stay consistent.
                rf.setFromText ("");

                Config.rewriteConfigFile ();

                // an empty name would select GMT: go back to the zone the JVM started with
                java.util.TimeZone.setDefault (null);
                HitDFmon.INSTANCE.setTimeZone (java.util.TimeZone.getDefault ().getID ());
            }

        } // if yes
        else if (configTimeZone != null && !oldValue.equals (configTimeZone))
        {
            // The file is rewritten only when the submitted zone differs, and the running instance
            // is switched right after.
            rf.setValueFromText (configTimeZone);
            rf.setFromText (configTimeZone);

            Config.rewriteConfigFile ();

            HitDFmon.INSTANCE.setTimeZone (configTimeZone);

        } // else not-yes

        // re-render form
        this.httpService.responseForm ("timezone");

    } // renderBody


    //===========================================================================
    // describe
    //=========================================================================

    protected String describe ()
    {
        return "Timezone";

    } // describe


} // CgiTimeZone
