/*
 * Keeps the state of one downloadable log stream and renders it as one row of an HTML table of
 * checkboxes and status cells. The constructor derives the display name, controller and start
 * command from the stream Type and the position of the lowest set flag bit. start() moves an entry
 * from idle, complete or error to requested and restarts its timer, and renderCell() shows the
 * elapsed time for the active states. Status, Controller and Type are fixed sets of instances, and
 * their integer codes drive every switch here.
 */
package hds.hitrack.dfmon;

import java.io.Serializable;
import java.util.Date;

class DFfileEntry {

    String displayName;
    Status status;
    Date statusSince;
    Date lastChanged;
    String note;
    String errorDetail;
    Controller controller;
    String startCommand;
    Type type;
    String checkboxName;
    String streamName;
    int flags;

    static final String START_PREFIX = "start_";

    /**
     * Construct a DFfileEntry based on stream flags.
     * Description==>>Construct a DFfileEntry based on stream flags.
     */
    DFfileEntry(Type type, String streamName, int flags) {
        this.flags = flags;
        // The default name stays only when the type code is not 0, 1 or 2, because the switch's
        // default branch changes nothing.
        displayName = "NAS Log";
        this.streamName = streamName;
        errorDetail = "";
        this.type = type;
        status = Status.IDLE;
        // Both fields refer to one Date at epoch 0 until start() assigns a new statusSince.
        statusSince = lastChanged = new Date(0L);
        int nn = 0;

        // count the zero bits below the lowest set flag bit
        for (int f = flags; f != 0; f >>= 1) {
            // Example: flags 8 (binary 1000) gives nn = 3, and flags 0 never enters the loop, so
            // nn stays 0; for the NNC types, nn numbers the start command and picks the
            // controller.
            if ((f & 1) == 0)
                ++nn;
            else
                f = 0;
        }

        switch (this.type.getCode()) {
            case 0: // simpleTrace
                displayName = "Simple Trace";
                startCommand = "strc_start";
                controller = Controller.ANY;
                break;

            case 1: // normalNNC
                displayName = "NNC " + nn;
                // nn of 0 or 1 selects controller 0, and 2 or more selects controller 1, so flags
                // 8 gives "NNC 3" on CONTROLLER_1 with command "nas_start_normal_nnc3".
                controller = (nn > 1) ? Controller.CONTROLLER_1 : Controller.CONTROLLER_0;
                startCommand = "nas_start_normal_nnc" + nn;
                break;

            case 2: // detailNNC
                displayName = "NNC " + nn;
                controller = (nn > 1) ? Controller.CONTROLLER_1 : Controller.CONTROLLER_0;
                startCommand = "nas_start_detail_nnc" + nn;
                break;

            default:
                break;
        }
    }

    /**
     * Render cell.
     * Description==>>Render cell.
     */
    String renderCell(int span) {
        // Builds two cells: a checkbox cell, then a status cell that spans `span` columns.
        StringBuilder sb = new StringBuilder(200);
        sb.append("<td>");

        // The checkbox appears only in the states that start() accepts, so a stream that is
        // already requested, waiting or downloading cannot be selected again.
        switch (status.getCode()) {
            case 0: // idle
            case 4: // complete
            case 5: // error
                // The input name is START_PREFIX followed by streamName, so a form handler can
                // tell which stream a ticked box belongs to.
                sb.append("<input type=\"checkbox\" name=\"" + START_PREFIX + streamName + "\">");
                break;

            default:
                sb.append("<br>");
                break;
        }

        // The td tag is left open on purpose, because each branch below first adds its class
        // attribute and then the closing '>'.
        sb.append("</td> <td colspan=" + span + ' ');

        switch (status.getCode()) {
            case 0: // idle
                sb.append(">" + displayName);
                break;

            case 4: // complete
                sb.append("class=statusGood>" + displayName + ' ' + status + " [" + NetUtil.formatDate(lastChanged, NetUtil.dayTime) + ']');
                break;

            case 1: // requested
            case 2: // waiting
            case 3: // downloading
                // Elapsed whole seconds since the last status change; 125 seconds yields min 2,
                // sec 5 and separator ":0", which renders "[2:05]".
                long dt = (new Date().getTime() - statusSince.getTime()) / 1000L;
                int min = (int)(dt / 60L);
                int sec = (int)(dt % 60L);
                String c = ":";

                if (sec < 10)
                    c = ":0";

                sb.append("class=statusWarn>" + displayName + ' ' + status + " [" + min + c + sec + ']');
                break;

            // Error (code 5) and any other unmatched code are drawn with statusError, which
            // includes errorDetail and the lastChanged time.
            default:
                sb.append("class=statusError>" + displayName + ' ' + status + " '" + errorDetail + "' [" + NetUtil.formatDate(lastChanged, NetUtil.dayTime) + ']');
                break;
        }

        sb.append("</td>");
        return sb.toString();
    }

    /**
     * Attempt to set status to REQUESTED.
     * Description==>>Attempt to set status to REQUESTED.
     */
    boolean start() {
        // Only idle, complete and error may move to REQUESTED; resetting statusSince makes
        // renderCell's timer count from the request.
        switch (status.getCode()) {
            case 0: // idle
            case 4: // complete
            case 5: // error
                status = Status.REQUESTED;
                statusSince = new Date();
                return true;

            default:
                // Any other state is left unchanged, logged with code 500, and reported to the
                // caller as false.
                LogWriter.addEntry(500, "Unable To Start " + displayName + " - Invalid State: " + status);
                return false;
        }
    }

    /**
     * A fixed set of six status instances whose codes 0 to 5 match the case labels used in
     * DFfileEntry.
     */
    static final class Status implements Serializable, Comparable {

        public static final Status IDLE = new Status("idle", 0);
        public static final Status REQUESTED = new Status("requested", 1);
        public static final Status WAITING = new Status("waiting", 2);
        public static final Status DOWNLOADING = new Status("downloading", 3);
        public static final Status COMPLETE = new Status("complete", 4);
        public static final Status ERROR = new Status("error", 5);
        /**
         * The order of this array follows the codes, so VALUES[i].getCode() equals i.
         */
        private static final Status[] VALUES = {IDLE, REQUESTED, WAITING, DOWNLOADING, COMPLETE, ERROR};
        private final String label;
        private final int code;

        public static Status valueOf(String name) {
            return (Status) (Object) Enum.valueOf((Class) Status.class, name);
        }

        public static final Status[] values() {
            // Returns a copy, so callers cannot reorder or replace the shared array.
            return (Status[]) VALUES.clone();
        }

        private Status(String label, int code) {
            this.code = code;
            this.label = label;
        }

        /**
         * Blocking clone keeps each status a single instance, which the identity-based equals and
         * hashCode rely on.
         */
        protected final Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }

        public int compareOrdinal(Status other) {
            // Orders by code; COMPLETE compared with IDLE yields 4 - 0 = 4.
            return code - other.code;
        }

        public final boolean equals(Object other) {
            return this == other;
        }

        public final Class declaringEnumClass() {
            // Returns this class when it extends Object directly, and otherwise its superclass.
            Class c = getClass();
            Class s = c.getSuperclass();

            if (s == Object.class)
                return c;
            else
                return s;
        }

        public final int hashCode() {
            return System.identityHashCode(this);
        }

        public final String getLabel() {
            return label;
        }

        public final int getCode() {
            return code;
        }

        public int compareTo(Object other) {
            // An argument that is not a Status causes a ClassCastException at this cast.
            return compareOrdinal(((Status)other));
        }

        public String toString() {
            return label;
        }
    }

    /**
     * The controller a stream runs on: CONTROLLER_0 or CONTROLLER_1 for the NNC types, chosen from
     * the flag bit position, and ANY for simple trace.
     */
    static final class Controller implements Serializable, Comparable {

        public static final Controller CONTROLLER_0 = new Controller("ctl_0", 0);
        public static final Controller CONTROLLER_1 = new Controller("ctl_1", 1);
        public static final Controller ANY = new Controller("any", 2);
        private static final Controller[] VALUES = {CONTROLLER_0, CONTROLLER_1, ANY};
        private final String label;
        private final int code;

        public static Controller valueOf(String name) {
            return (Controller) (Object) Enum.valueOf((Class) Controller.class, name);
        }

        public static final Controller[] values() {
            return (Controller[]) VALUES.clone();
        }

        private Controller(String label, int code) {
            this.code = code;
            this.label = label;
        }

        protected final Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }

        public int compareOrdinal(Controller other) {
            // Code difference, as in Status: ANY compared with CONTROLLER_0 yields 2.
            return code - other.code;
        }

        public final boolean equals(Object other) {
            return this == other;
        }

        public final Class declaringEnumClass() {
            Class c = getClass();
            Class s = c.getSuperclass();

            if (s == Object.class)
                return c;
            else
                return s;
        }

        public final int hashCode() {
            return System.identityHashCode(this);
        }

        public final String getLabel() {
            return label;
        }

        public final int getCode() {
            return code;
        }

        public int compareTo(Object other) {
            return compareOrdinal(((Controller)other));
        }

        public String toString() {
            return label;
        }
    }

    /**
     * Kind of log stream; its code selects the name, controller and start command built in the
     * DFfileEntry constructor.
     */
    static final class Type implements Serializable, Comparable {

        public static final Type SIMPLE_TRACE = new Type("simpleTrace", 0);
        public static final Type NORMAL_NNC = new Type("normalNNC", 1);
        public static final Type DETAIL_NNC = new Type("detailNNC", 2);
        /**
         * Listed in code order, so VALUES[i].getCode() equals i.
         */
        private static final Type[] VALUES = {SIMPLE_TRACE, NORMAL_NNC, DETAIL_NNC};
        private final String label;
        private final int code;

        private Type(String label, int code) {
            this.code = code;
            this.label = label;
        }

        protected final Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }

        public int compareOrdinal(Type other) {
            return code - other.code;
        }

        public final boolean equals(Object other) {
            return this == other;
        }

        public final Class declaringEnumClass() {
            Class c = getClass();
            Class s = c.getSuperclass();

            if (s == Object.class)
                return c;
            else
                return s;
        }

        public final int hashCode() {
            return System.identityHashCode(this);
        }

        public final String getLabel() {
            return label;
        }

        public final int getCode() {
            return code;
        }

        public static Type valueOf(String name) {
            return (Type) (Object) Enum.valueOf((Class) Type.class, name);
        }

        public static final Type[] values() {
            return (Type[]) VALUES.clone();
        }

        public int compareTo(Object other) {
            return compareOrdinal(((Type)other));
        }

        public String toString() {
            return label;
        }
    }

}
