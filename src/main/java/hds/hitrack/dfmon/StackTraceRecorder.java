package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;

/**
 * StackTraceRecorder - helper class to capture thrown stack traces to the
 *                      log file
 *
 */
final class StackTraceRecorder
    extends Thread
{

    //===========================================================================
    // Private Class Constants
    //=========================================================================

    private static final int MSG_ID_BASE = 7000;


    //===========================================================================
    // Instance Variables
    //=========================================================================

    private PipedWriter pipeWriter;
    private PipedReader pipeReader;
    private PrintWriter printWriter;
    private BufferedReader lineReader;

    private String currentLine;

    private boolean done = false;     // set by run when the trace is read
    private String traceText;


    //===========================================================================
    // StackTraceRecorder (Constructor)
    //=========================================================================

    StackTraceRecorder(RuntimeException re)
    {
        try
        {
            // The reader thread is started before the trace is printed, so the pipe is drained
            // while it is written; printing a long trace first into an unread pipe would block
            // once its buffer fills.
            this.currentLine = null;

            this.pipeWriter = new PipedWriter ();
            this.pipeReader = new PipedReader (pipeWriter);
            this.printWriter = new PrintWriter (this.pipeWriter);
            this.lineReader = new BufferedReader (this.pipeReader);

            this.traceText = re.toString ();

            setDaemon (true);
            // Daemon so a reader stuck on the pipe never keeps the JVM alive at shutdown.
            this.start ();

            re.printStackTrace (this.printWriter);
            // Closing the writer is what makes readLine return null in run, ending the read loop.
            this.printWriter.close ();

            // NOTE: wait (up to 1 minute) for this thread to read the
            //       stack trace
            synchronized (this)
            {
                // Bounded wait: if run fails or never notifies, the caller resumes after 60000 ms
                // instead of hanging. A notify sent before this point has set done.
                if (!this.done)
                    this.wait (60000);
            } // synchronized

        } // try
        catch (Exception e)
        {
            HitDFmon.fatal (
                    MSG_ID_BASE + 902,
                "FAILED TO RECORD STACK! " + e);

        } // catch Exception

    } // Constructor


    //===========================================================================
    // run
    //=========================================================================

    public void run ()
    {
        try
        {
            LogWriter.addEntry (
                    MSG_ID_BASE + 303,
                " *** STACK TRACE *** ");

            // Lines are logged in the order printStackTrace wrote them; the loop ends only when
            // the writer side is closed.
            while ((this.currentLine = this.lineReader.readLine ()) != null)
            {
                LogWriter.addEntry (
                        MSG_ID_BASE + 304,
                    this.currentLine);

            } // while

            // The exception's toString is logged after the frames under its own message id.
            LogWriter.addEntry (MSG_ID_BASE + 605, this.traceText);

            // let originating thread know we're done reading the stack trace
            synchronized (this)
            {
                // Sent only on a normal end of the read loop; after an IOException the constructor
                // falls back to its timeout.
                this.done = true;
                this.notify ();
            } // synchronized

        } // try
        catch (IOException e)
        {
            HitDFmon.fatal (
                    MSG_ID_BASE + 906,
                "FAILED TO RECORD STACK! " + e);

        } // catch IOException

    } // run


    //===========================================================================
    // recordTestTrace
    //=========================================================================

    public static void recordTestTrace ()
    {
        String s = null;

        try
        {
            // Calling a method on the null reference raises a NullPointerException on purpose,
            // giving a real trace to record.
            s.compareTo ("NULL!");

        } // try
        catch (RuntimeException e)
        {
            new StackTraceRecorder (e);

        } // catch

    } // recordTestTrace


} // StackTraceRecorder
