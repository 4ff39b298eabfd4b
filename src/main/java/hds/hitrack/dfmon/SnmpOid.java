/*
 * Static helpers for dotted OID strings. parseOid turns text into an int array, the two formatOid
 * methods turn int or short arrays back into dotted text, and matchesPrefix checks whether an int
 * OID starts with a short prefix. The private constructor keeps the class from being instantiated.
 */
package hds.hitrack.dfmon;

import java.util.StringTokenizer;

final class SnmpOid {
    private static final int LOG_CODE_BASE = 90000;
    static final int ZERO = 0;
    static final int ONE = 1;
    static final int ONE_B = 1;
    static final int THREE = 3;
    static final int TWO = 2;
    static final int SIX = 6;
    static final int THREE_B = 3;
    static final int ONE_C = 1;
    static final int FOUR = 4;
    static final int ONE_D = 1;
    static final int TWO_B = 2;
    static final int THREE_C = 3;
    static final int FOUR_B = 4;
    static final int SIX_B = 6;
    static final int FIVE = 5;
    static final int FIVE_B = 5;
    static final int ONE_E = 1;
    static final int FIVE_C = 5;
    static final int FORTY_TWO = 42;
    static final int NINETY_FOUR = 94;
    static final int FIVE_D = 5;
    static final int ONE_F = 1;
    static final int SIX_C = 6;
    static final int NINE = 9;
    static final int CODE_9937 = 9937;
    static final int CODE_289 = 289;
    static final int CODE_789 = 789;
    static final String[] BOOL_LABELS = new String[]{null, "True", "False"};
    static final short[] MIB2_PREFIX = new short[]{ONE, THREE, SIX, ONE};
    static final Integer[] EMPTY_INTEGERS = new Integer[0];

    private SnmpOid() {
    }

    static int[] parseOid(String path) {
        int iCount = 0;

        StringTokenizer st = new StringTokenizer(path, ".");
        // StringTokenizer skips empty tokens, so "1..3" yields two entries and an empty string
        // yields an empty array.
        int[] oid = new int[st.countTokens()];
        String ex = "";
        boolean error = false;
        while ((st.hasMoreTokens()) && !error) {
            try {
                oid[iCount] = Integer.parseInt(st.nextToken());
                iCount++;
            }
            catch (NumberFormatException nfe) {
                // On the first bad token the slot is set to 0 and parsing stops, which leaves
                // later slots at 0 too. For example, "1.3.x.1" returns {1,3,0,0}, which findNode
                // then trims to 1.3.
                oid[iCount] = 0;
                error = true;
                ex = nfe.toString();
            }
            catch (ArrayIndexOutOfBoundsException nfe) {
                error = true;
                ex = nfe.toString();
            }
        }

        if (error) {
            LogWriter.addEntry(90603, "SNMP Index Format Failure: " + path + "  (" + ex + ")");
        }
        // The error is logged, but the partly filled array is still returned; the result is never
        // null.
        return oid;
    }

    static String formatOid(int[] oid) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < oid.length; i++) {
            // No dot is written before the first number, and an empty array gives an empty string.
            if (i > 0) {
                s.append('.');
            }
            s.append(oid[i]);
        }
        return s.toString();
    }

    static String formatOid(short[] oid) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < oid.length; i++) {
            if (i > 0) {
                s.append('.');
            }
            s.append(oid[i]);
        }
        return s.toString();
    }

    static boolean matchesPrefix(short[] prefix, int[] oid) {
        return matchesPrefix(prefix, oid, true);
    }

    static boolean matchesPrefix(short[] prefix, int[] oid, boolean debug) {
        // A shorter OID fails at once; debug logging also needs config flag 64.
        if (oid.length < prefix.length) {
            if (debug && Config.hasFlag(64)) {
                LogWriter.addEntry(90601, "(SnmpMon) INVALID PATH LENGTH: check: " + formatOid(prefix) + " <-- " + formatOid(oid));
            }
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            // Short prefix entries widen to int for the comparison. Example: prefix {1,3,6,1}
            // matches {1,3,6,1,4} but not {1,3,6,2}.
            if (prefix[i] != oid[i]) {
                if (debug && Config.hasFlag(64)) {
                    LogWriter.addEntry(90602, "(SnmpMon) INVALID PATH ENTRY [" + i + "]: check: " + formatOid(prefix) + " <-- " + formatOid(oid));
                }
                return false;
            }
        }
        return true;
    }
}
