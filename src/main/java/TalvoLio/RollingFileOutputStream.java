/*
 * Writes to a file that rolls over to a new file after maxSize bytes. openFile closes the current
 * file, resets bytesWritten and, when maxSize is positive and the path holds a run of '?' after
 * its first character, puts the zero-padded fileIndex in place of that run before creating the
 * file. The write methods call openFile again once the byte count reaches maxSize.
 */
package TalvoLio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RollingFileOutputStream extends OutputStream {
    public RollingFileOutputStream(String path, long maxSize, boolean overwrite) throws XmlException {
        this.maxSize = maxSize;
        this.path = path;
        this.overwrite = overwrite;
        openFile(path);
    }
    
    private void openFile(String path) throws XmlException {
        try {
            if (this.out != null)
                this.out.close();
            
        } catch (IOException ex) {
            throw new XmlException(304, "Error closing file \"" + path + "\".");
            
        }
        
        // Each file keeps its own count; with a maxSize of zero or less, rolling and numbering are
        // both off and bytesWritten only grows.
        this.bytesWritten = 0;
        
        // a run of ?'s in the path is replaced by the zero-padded file index
        if (this.maxSize > 0 && path.indexOf("?") > 0) {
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
        
        // The overwrite rule is checked for every rolled file, not just the first, so an existing
        // numbered file stops the rollover with error 8.
        if (this.overwrite == false && exists == true)
            throw new XmlException(8, "File \"" + path + "\" exists and Overwrite is set to false.");
        
        try {
            this.out = new FileOutputStream(path);
            
        } catch (IOException ex) {
            throw new XmlException(3, "Cannot create file \"" + path + "\".");
        
        }
    }
    
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        // byte[] b might be null
        if (b == null)
            throw new NullPointerException();
        
        // one integer overflow check is enough
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0)
            throw new IndexOutOfBoundsException();
        
        if (len == 0)
            return;
        
        // Splits the request at file boundaries. Example: with maxSize 100, bytesWritten 90 and
        // len 25, ten bytes finish the current file, openFile rolls over, and the remaining 15 go
        // to the next file.
        while (len > 0) {
            int size = len;
            
            if (this.maxSize > 0) 
                size = (int)Math.min(len, this.maxSize - this.bytesWritten);
            
            this.out.write(b, off, size);

            off = off + size;
            len = len - size;
            this.bytesWritten += size;
            
            // Rolling happens right after a write fills a file, so the next file is created even
            // if no more data follows.
            if (this.maxSize > 0 && this.bytesWritten >= this.maxSize)
                openFile(this.path);
        }
    }
    
    public void flush() throws IOException {
        this.out.flush();
    }
    
    public void close() throws IOException {
        this.out.close();
    }
    
    /**
     * Unlike the array form, this method rolls before writing, so a file filled here is replaced
     * only when the next byte arrives.
     */
    public void write(int c) throws XmlException {
        if (this.maxSize > 0 && this.bytesWritten >= this.maxSize)
            openFile(this.path);
        
        try {
            this.out.write(c);
        } catch (IOException ex) {
            throw new XmlException(3, "Cannot create file \"" + this.path + "\".");
        
        }
        
        this.bytesWritten += 1;
    }
    
    public FileOutputStream out = null;
    private boolean overwrite = false;
    private String path = "";
    private long maxSize = 0;
    private long bytesWritten = 0;
    public int fileIndex = 0;
}
