/*
 * Splits a file name on underscores into upper-cased tokens and a date-time. It recognises a
 * five-part form (three tokens, date, time and an optional suffix after a dot) and a two-part form
 * (date and time only). decode does the work once and caches the outcome in flags. The token and
 * date getters return null until decode sets them, and in the two-part form the first three tokens
 * and lastToken stay null. readDirectory builds undecoded entries for the contents of a directory.
 */
package hds.hitrack.dfmon;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 *
 * FileName - utility to decode a file name into tokens and a date.
 * 
 */
class  FileName
{
    private static final int LOG_BASE = 45000;
     
    static final int FORMAT_FIVE_PART = 1;
    static final int FORMAT_TWO_PART  = 2;
    /**
     * FORMAT_BOTH (3) tests whether either format bit is set.
     */
    static final int FORMAT_BOTH      = FORMAT_FIVE_PART + FORMAT_TWO_PART;
    /**
     * Marks that decode has already run, whether or not it succeeded.
     */
    static final int FORMAT_DECODED   = 4;

    /**
     * Expects a date, a space, then a time with milliseconds; decode builds its input by joining
     * two name tokens with a space.
     */
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HHmmssSSS");

    private String  prefix;
    private String  fileName;
    private int flags;
    private String firstToken,secondToken,thirdToken,lastToken;
    private Date    date;

    FileName(String prefix,String fileName)
    {
        this.prefix = prefix;
        this.fileName=fileName;
        flags=0;
        firstToken = secondToken = thirdToken = lastToken = null;
        date = null;
    }

    boolean decode()
    {
        // A repeat call returns true if the earlier call recognised a format, without parsing
        // again.
        if ((flags & FORMAT_DECODED) != 0) return (flags&FORMAT_BOTH) != 0;

        flags = FORMAT_DECODED;
        String dateString = "";
        // Tokens are counted on underscores only, so a dot in an extension does not add a token.
        StringTokenizer tk = new StringTokenizer(fileName,"_");

        switch (tk.countTokens() )
        {
            // Example: a_b_c_d_e.txt gives tokens A, B and C, date text "d e" and lastToken TXT;
            // adding '.' to the delimiters splits the extension off the fifth token, and with no
            // extension lastToken is empty.
            case 5:
                    firstToken = tk.nextToken().toUpperCase();
                    secondToken = tk.nextToken().toUpperCase();
                    thirdToken = tk.nextToken().toUpperCase();
                    // date - time
                    dateString = tk.nextToken("_.") + ' ' +
                                 tk.nextToken();

                    flags |= FORMAT_FIVE_PART;
                    lastToken = tk.hasMoreTokens() ? tk.nextToken().toUpperCase() : "";
                    break;

            // The second token is joined unchanged, so any extension stays in the date text;
            // parsing with a ParsePosition stops at the end of the pattern and ignores such
            // trailing text.
            case 2:
                    // date - time
                    dateString = tk.nextToken() +
                                 ' ' +
                                 tk.nextToken();
                    flags |= FORMAT_TWO_PART;

                    break;

            default:
                    if (Config.hasFlag(4096)) LogWriter.addEntry(LOG_BASE+401,"decodeName() fails: " + fileName +
                                                                            " has " + tk.countTokens() + " tokens");
                    return false;
        }

        // Returns null rather than throwing when the text does not fit the pattern.
        date = dateFormat.parse(dateString,new ParsePosition(0));
        if (date == null)
        {
            if (Config.hasFlag(4096)) LogWriter.addEntry(LOG_BASE+402,"decodeName() fails: Invalid Date: " + dateString);
            return false;
        }

        if (Config.hasFlag(4096)) LogWriter.addEntry(LOG_BASE+403,"decodeName() OK: name=" + fileName +
                                                          ", flags=" + flags +
                                                          ", date=" + NetUtil.formatDate(date,NetUtil.slashDateTime) );
        return true;
    }

    String getThirdToken() { return thirdToken;}
    String getLastToken() { return lastToken;}
    Date getDate()     { return date; }
    String getFileName() { return fileName;}
    int getFlags()     { return flags;}
    String getSecondToken(){ return secondToken;}
    String getFirstToken() { return firstToken;}

    
    /**
     *
     * readDirectory() - return an entry for each file in a directory.
     *
     * @param dirName
     *
     * @return null if dirName is not a directory
     */
    static FileName[] readDirectory(String dirName)
    {
        String s[];

        if (Config.hasFlag(4096))LogWriter.addEntry(LOG_BASE+404,"FileEntry.readDirectory: " + dirName);

        File dir = new File(dirName);

        if (! dir.isDirectory() )
        {
             LogWriter.addEntry(LOG_BASE+605,"DIRECTORY " + dirName + " NOT A DIRECTORY!");
             return null;
        }

        // Names come in the order File.list returns them, which is unspecified; each entry has a
        // null prefix and is not yet decoded.
        s=dir.list();
        FileName l[] = new FileName[s.length];
        for (int t=0;t<s.length;t++)
            l[t]=new FileName(null,s[t]);

        return l;
    }
}
