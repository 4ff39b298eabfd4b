/*
 * Reads a sequence of numbered files as one continuous stream. When the path holds a run of '?'
 * characters after its first character, openFile puts the current fileIndex in place of that run
 * and then advances the index. read and available call openFile again whenever the current file
 * reports nothing available, so reading moves on to the next number. When a numbered file cannot
 * be opened, the stream becomes null and numbering is switched off, after which read returns -1.
 */
package TalvoLio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NumberedFileInputStream extends InputStream {
    public NumberedFileInputStream(String path) throws XmlException {
        this.path = path;
        openFile(path);
    }
    
    /**
     * Closes any current file before opening the next one. Example: path "log???.txt" with
     * fileIndex 7 opens "log007.txt" and leaves fileIndex at 8; an index with more digits than
     * there are '?'s is used in full, without padding.
     */
    private void openFile(String path) throws XmlException {
        try {
            if (this.stream != null)
                this.stream.close();
            
        } catch (IOException ex) {
            throw new XmlException(304, "Error closing file \"" + path + "\".");
            
        }
        
        // a run of ?'s in the path is replaced by the zero-padded file index
        if (path.indexOf("?") > 0) {
            this.numbered = true;
            
            int index = path.indexOf("?");
            int i = index;
            int count = 0;
            
            // count the number of ?'s
            for (; i < path.length() && path.charAt(i) == '?'; i++)
                count++;
            
            String number = "";
            number = number + this.fileIndex; 
            
            while (count > number.length())
                number = "0" + number;
            
            path =  path.substring(0, index) + number + path.substring(index + count);
            this.fileIndex++;
            
        }   
        
        boolean exists = (new File(path)).exists();
        
        // Only a plain path reaches this check with fileIndex still 0, so a missing plain file
        // throws error 4, while a missing numbered file falls through to the catch below.
        if (this.fileIndex == 0 && exists == false)
            throw new XmlException(4, "File \"" + path + "\" does not exist.");
        
        try {
            this.stream = new FileInputStream(path);
            
        } catch (IOException ex) {
            // For a numbered path, failing to open ends the sequence: the index steps back to the
            // number that failed, and the null stream makes read return -1 and available return 0.
            if (this.fileIndex > 0) {
                this.stream = null;
                this.numbered = false;
                this.fileIndex--;
                
            } else
                throw new XmlException(4, "Cannot open file \"" + path + "\" for reading.");
            
        }
    }
    
    public int read() throws IOException {
        if (this.numbered == true && available() == 0)
            openFile(this.path);
        
        if (this.stream != null)
            return this.stream.read();
        else
            return -1;
    }
    
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
        // byte[] b might be null
        if (b == null)
            throw new NullPointerException();
        
        // one integer overflow check is enough
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
            throw new IndexOutOfBoundsException();
        
        if (len == 0)
            return 0;
        
        // The first byte is read outside the try, so an error before any data propagates; later
        // errors just end the loop, and the count read so far is returned.
        int c = read();
        
        if (c == -1) 
            return -1;
        
        // byte[] b is not null
        b[off] = (byte)c;
        
        int i = 1;
        
        try {
            for (; i < len; i++) {
                c = read();
                
                if (c == -1)
                    break;
                
                if (b != null)
                    b[off + i] = (byte)c;
                
            }
            
        } catch (IOException ee) {
            
        }
        
        return i;
    }
    
    /**
     * skip, mark, reset and markSupported act on the current file only and never move on to the
     * next numbered file.
     */
    public long skip(long n) throws IOException {
        return this.stream.skip(n);
    }
    
    public int available() throws IOException {
        if (this.numbered == true && this.stream.available() == 0)
            openFile(this.path);

        if (this.stream != null)
            return this.stream.available();
        else
            return 0;
    }
    
    public void close() throws IOException {
        if (this.stream != null)
            this.stream.close();
    }
    
    public void mark(int readlimit) {
        this.stream.mark(readlimit);
    }
    
    public void reset() throws IOException {
        this.stream.reset();
    }
    
    public boolean markSupported() {
        return this.stream.markSupported();
    }

    private FileInputStream stream;
    private String path = "";
    private boolean numbered = false;
    public int fileIndex = 0;
    
}
