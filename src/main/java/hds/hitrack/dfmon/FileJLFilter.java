/*
 * Streams a text file through the JLFilter processing one character at a time and sends each
 * emitted character to an HTTP service. The constructor opens the reader, and readFile then drains
 * it. While a nested filter is current, characters go to that filter instead of processChar. The
 * reader is closed once reading stops.
 */
package hds.hitrack.dfmon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;

/** Runs a file through JLFilter.
*/
final class FileJLFilter extends JLFilter
{
    /** Reference to file being used as input */
    private File  file;
    
    /** Input reader */
    private BufferedReader reader;
    
    private HTTPService service;

    FileJLFilter(File f, HTTPService h, String[] p,
        Hashtable t)
        throws CodedException
    {
        file=f;
        service=h;
        parameters=p;
        properties=t;
        // Any failure to open the file, not only a missing file, is reported with the same "does
        // not exist" message.
        try
        {
            reader=new BufferedReader(new FileReader(file));
        }
        catch(Exception ex)
        {
            throw new CodedException("File "+file+" does not exist");
        }
    }
    
    void feedChar(char ch)
    {
        if(current!=null)
        {
            current.feedChar(ch);
            return;
        }
        processChar(ch);
    }
    
    void emitToParent(char ch)
    {
        service.send(String.valueOf(ch));
    }
    
    void readFile()
    {
        char ch;
        int c;
        while(true)
        {
            // Stops at end of file, when read() returns -1.
            try
            {
                c=reader.read();
            }
            catch(Exception ex)
            {
                // A read error ends the loop just like end of file does, and the reader is still
                // closed below.
                LogWriter.addEntry(600, "FileJLFilter: error reading file");
                break;
            }
            if(c==-1) break;
            ch=(char)c;
            feedChar(ch);
        }
        
        try
        {
            reader.close();
        }
        catch(Exception e)
        {
            LogWriter.addEntry(600, "FileJLFilter: error closing file");
        }
    }
}
