package TalvoLio;

import java.io.InputStream;

public class StreamBody extends ConfigResult implements Cloneable
{
    /*constructors*/
    public StreamBody()
    {
        this("", "", null);
    }

    public StreamBody(String partName, String filePath)
    {
        this(partName, filePath, null);
    }

    public StreamBody(String partName, InputStream stream)
    {
        this(partName, "", stream);
    }

    public StreamBody(String partName, String filePath, InputStream stream)
    {
		// An empty path or part name and a null stream are skipped, leaving whatever ConfigResult set.
		// filePath and partName must not be null.
		if (filePath.length() > 0)
		    normalizeHeaders(filePath);
        if (partName.length() > 0)
            setPartName(partName);
        if (stream != null)
            setStream(stream);
    }

    /*methods*/
    //This method returns the filePath of the ConfigResult.
    public String createContentTypeTable()
    {
        return getFilePath();
    }

    //This method returns the inputStream.
    public InputStream buildNameParameter()
    {
        return inputStream;
    }

    //This method sets the filePath of the ConfigResult.
    public void normalizeHeaders(String filePath)
    {
		setFilePath(filePath);
    }

    //This method sets the inputStream.
    public void setStream(InputStream inputStream)
    {
		// The stream is kept by reference; it is not read or copied here.
		this.inputStream = inputStream;
	}

    /*implementing interfaces*/
    public Object clone() throws CloneNotSupportedException {
	return super.clone();
    }

    //end StreamBody class
}
