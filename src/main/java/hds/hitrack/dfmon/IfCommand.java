/*
 * Evaluates a three-token condition, "left operator right", when the filter is created, then
 * forwards each character to the base filter only while the outcome is true. startElse flips the
 * outcome for the else branch. Either side may be a literal, a #field# reference or the word
 * blank.
 */
package hds.hitrack.dfmon;

import java.util.StringTokenizer;

/**
 *
 * IfCommand - conditional block: passes characters on only while the condition holds.
 * 
 */
final class IfCommand extends JLFilter
{
    /**
     * Base for log codes: 25401 for the condition trace, 25402 for else and 25403 for each
     * character.
     */
    static final int LIMIT = 25000;
    private boolean result;
    private String left,right,operand;

    IfCommand(JLFilter parent, Device device, String command)
    {
        this.device = device;
        this.parent = parent;
        inIf = true;
        result = false;

        StringTokenizer tk;

        tk = new StringTokenizer(command);
        // Any other token count leaves result false, so the whole block is suppressed, but endTag
        // is still set.
        if (tk.countTokens() != 3)
        {
            endTag = "</jlif";
            return;
        }

        left = resolve(tk.nextToken()).trim();
        operand = tk.nextToken().toLowerCase();
        right = resolve(tk.nextToken()).trim();

        // The comparison ignores case and surrounding spaces; only equals and not are known, and
        // any other operator gives false. Example: "#status# not blank" is true whenever the field
        // text is non-empty after trimming.
        if (operand.equals("equals"))
        {
            result = left.equalsIgnoreCase(right);
        }
        else
        {
            if (operand.equals("not"))
            {
                result = !left.equalsIgnoreCase(right);
            }
            else
            {
                result = false;
            }
        }

        if (Config.hasFlag(256))
        {
            StringBuffer buf = new StringBuffer(80);
            buf.append("IF <" + left + '>' + operand + '<' + right + '>');
            if (result)
                buf.append(" (true)");
            else
                buf.append(" (false)");
            
            LogWriter.addEntry(LIMIT+401,buf.toString());
        }

        endTag = "</jlif";
    }

    /**
     *
     * resolve() - "#name#" yields the field value, "blank" an empty string,
     *             anything else is taken literally.
     * 
     */
    String resolve(String arg)
    {
        // StringTokenizer splits the command on whitespace, so a literal cannot contain spaces,
        // and blank is the only way to compare against an empty value.
        if (arg.charAt(0) == '#' && arg.endsWith("#"))
        {
            return fetchField(arg.substring(1, arg.length() - 1));
        }
        else
        {
            if (arg.equalsIgnoreCase("blank"))
                return "";
            else
                return arg;
        }
    }

    void startElse()
    {
        if ( Config.hasFlag(256))
        {
        LogWriter.addEntry(LIMIT+402,"Else !!!");
        }
        result = ! result;
    }

    /**
     *
     * dispatchChar()
     *
     * @param ch
     */
    void dispatchChar(char ch)
    {
        if ( Config.hasFlag(256))
        {
            LogWriter.addEntry(LIMIT+403,"if (" + result + ')' + ch + ((int)ch ));
        }
        if (result) super.dispatchChar(ch);
    }
}
