package hds.hitrack.dfmon;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Checks if the CallHome process needs to be throttled.
 * Limits on the number of call homes allowed in a 24 hour period
 * may be set with the 'MaxCallHome24H' configuration parameter.
 */
final class CallHomeLimiter {
    
    private static final int ERROR_BASE = 90000;

    // Date this call was created. In the context of call home tracking, the
    // 'limiter' will be kept for 24 hours from this date.
    private Date created = new Date();

    // If true, then this is an active call (not a 'duplicate'), and only
    // other active calls are counted against the limit.
    private boolean activeOnly;

    /**
     * Read lazily from configuration once, then shared by all limiters; -1 means not loaded yet.
     */
    private static int maxCalls = -1;

    /**
     * Create a new limiter object, used to throttle call home activity.
     * @param active True if this is an active call home, false if it
     * is believed to be a duplicate record.
     */
    CallHomeLimiter(boolean active) {
        activeOnly = active;
    }

    /**
     * Check if this new call is within our call-home tracking limits.
     * @param callList The most recent list of call homes to consider.
     * This list will be modified to discard any calls older than
     * 24 hours.
     * @return True if we have not seen more call-homes (active ones only,
     * for an active call) than would be allowed in a 24 hour period.
     */
    boolean isWithinLimit(List callList) {
        Iterator it;
        int total = 0;
        int active = 0;
        CallHomeLimiter call;

        if (maxCalls == -1) {
            maxCalls = Config.getIntValueOrDefault("MaxCallHome24H",5);
        }

        // If the config is zero, then the caller wants
        // us to ignore the limitations.
        if (maxCalls == 0) return true;

        // Expired entries are pruned first so only the last 24 hours count.
        removeExpired(callList);

        it = callList.iterator();
        while (it.hasNext()) {
            total++;
            call = (CallHomeLimiter)it.next();
            if (call.activeOnly) active++;
        }

        LogWriter.addEntry(ERROR_BASE+101,"Totals "+total+"/"+active
            +", Max: "+maxCalls);

        if (activeOnly) {
            // An active call is checked against other active calls only; a duplicate is checked
            // against all calls. With the default of 5, a sixth call within 24 hours is refused.
            if (active < maxCalls) return true;
        } else if (total < maxCalls) {
            return true;
        }

        return false;
    }

    /**
     * Cleanup any CallHomeLimiter objects that are older than one
     * day. Keep all others.
     */
    static void removeExpired(List callList) {
        CallHomeLimiter call;
        Date now = new Date();

        Iterator it = callList.iterator();
        while (it.hasNext()) {
            call = (CallHomeLimiter)it.next();
            // 86400*1000 ms is one day.
            if ((now.getTime()-call.created.getTime()) > (86400*1000)) {
                it.remove();
            } else {
                // If this object is not old enough to delete,
                // then none of the remaining objects are.
                break;
            }
        }
    }

}
