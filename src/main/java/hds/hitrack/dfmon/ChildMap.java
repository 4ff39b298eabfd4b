package hds.hitrack.dfmon;

import java.util.HashMap;

/**
 * Represents an OID node in the object hierarchy
 */
final class ChildMap extends OidNode {

    HashMap children;

    /**
     * Create a new node.
     * @param parentNode The node that is the parent of this one.
     * @param seqNo The sequence number for this child in the parent assignment.
     */
    ChildMap(OidNode parentNode, int seqNo) {
        super(parentNode,seqNo);
        int initialChildCount = 5;
        // Keys are boxed Integer sequence numbers, so lookups by int must box the same way.
        children = new HashMap(initialChildCount,0.75f);
    }

    void attachChild(OidNode newChild, int targetSeq) {
        // The first child registered for a sequence number wins; later duplicates are logged and
        // dropped.
        if (getChild(targetSeq) != null) {
            LogWriter.addEntry(800," *** DUPLICATE CHILD "+targetSeq
                + " TO "+toOid());
            return; // Keep the existing child.
        }
        children.put(new Integer(targetSeq),newChild);
    }

    OidNode getChild(int targetSeq) {
        return (OidNode)children.get(new Integer(targetSeq));
    }

}
