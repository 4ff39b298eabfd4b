package hds.hitrack.dfmon;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import stubs.DfArrayStandIn;

/**
 * The "Acquire Simple Trace" page (CGI-DFSIMPLETRACE) of a DF array, rendered as CleanupTask
 * renders pages into a buffer: it starts the trace on the array's web server (the stand-in array,
 * its port named with the address), and the background collection fetches the trace file.
 */
public class SimpleTracePageTest {

    @Test(timeout = 60000)
    public void simpleTraceStartsAndIsFetched() throws Exception {
        File dir = Files.createTempDirectory("dftrace").toFile();
        Config.loadDefaults();
        Config.loadConfigFile(new File(dir, "HitDFmon.config").getPath());
        Config.ensureConfigFile();
        String[][] values = { { "DFFileStore", "DFFILE.STORE" }, { "DFTempStore", "devices.export" },
            { "SecretStore", "object.dat28" }, { "LogNameTemplate", "MonLog" }, { "FTPdirectory", "ftpDir" } };
        for (int i = 0; i < values.length; i++)
            Config.getItem(values[i][0]).setValue(new File(dir, values[i][1]).getPath());
        Config.getItem("HTMLdocRoot").setValue(new File("app/Documents").getAbsolutePath());
        new File(dir, "ftpDir").mkdirs();
        DataStore.initialise(false);
        DfArrayStandIn array = new DfArrayStandIn();
        try {
            DfDevice dev = new DfDevice("ARRAY9", "Room", "SITE009", "", "127.0.0.1:" + array.getPort(), null);
            dev.setDeviceType("DF700");                        // as the poll identifies it
            dev.updateStatus(0xF, 1);                          // Okay, as the poll leaves it
            dev.getAddress(1).setStatusBits(0, 0x20);          // the address answered that poll
            StringBuffer page = new StringBuffer();
            new SimpleTraceCollector(page, dev).renderBody();
            String text = page.toString();
            // a buffered page carries the style sheet inline
            assertTrue(text, text.contains(".badStatus") && text.contains("</style>\n</head><body>"));
            assertTrue(text, text.contains("Simple Trace collection will continue as a background activity"));
            assertTrue(array.requests.contains("/strc_start"));

            // about 5 s later the status reads END and the trace file is fetched into a report file
            while (!array.requests.contains("/strc_file"))
                Thread.sleep(200);
            assertTrue(array.requests.contains("/strc_status"));
        } finally {
            array.close();
            DataStore.empty();
        }
    }
}
