/*
 * Builds a static tree of OID nodes, each knowing its parent, number and depth, and resolves int
 * arrays to nodes by walking from ROOT. Constructing a node attaches it to its parent, so the
 * constant chain below is built in declaration order. This class keeps one child per node; the
 * constants here that receive several children, such as NODE_1_3_6_1, are created as ChildMap.
 * indexOf maps a resolved node to a position in a list of nodes, which the storeField methods use
 * to pick a field.
 */
package hds.hitrack.dfmon;

class OidNode {
    static final OidNode ROOT = new OidNode();
    static final OidNode NODE_1 = new OidNode(ROOT, 1);
    static final OidNode NODE_1_3 = new OidNode(NODE_1, 3);
    static final OidNode NODE_1_3_6 = new OidNode(NODE_1_3, 6);
    static final OidNode NODE_1_3_6_1 = new ChildMap(NODE_1_3_6, 1);
    static final OidNode NODE_1_3_6_1_2 = new OidNode(NODE_1_3_6_1, 2);
    static final OidNode NODE_1_3_6_1_3 = new ChildMap(NODE_1_3_6_1, 3);
    static final OidNode NODE_1_3_6_1_4 = new OidNode(NODE_1_3_6_1, 4);
    static final OidNode NODE_1_3_6_1_2_1 = new OidNode(NODE_1_3_6_1_2, 1);
    static final OidNode NODE_1_3_6_1_3_42 = new OidNode(NODE_1_3_6_1_3, 42);
    static final OidNode NODE_1_3_6_1_4_1 = new ChildMap(NODE_1_3_6_1_4, 1);
    static final OidNode NODE_1_3_6_1_4_1_116 = new ChildMap(NODE_1_3_6_1_4_1, 116);
    private static OidNode cachedNode = null;
    static final int MAX_DEPTH = 40;
    static Object lock = new Object();

    protected OidNode parent;
    private OidNode child;
    private int childIndex;
    protected int index;
    protected int depth;

    private OidNode() {
        parent = null;
        child = null;
        childIndex = 0;
        index = 0;
        depth = 0;
    }

    OidNode(OidNode parent, int index) {
        this.parent = parent;
        child = null;
        // ROOT has depth 0, so depth equals the count of numbers in the node's OID.
        this.depth = parent.depth + 1;
        this.index = index;
        parent.attachChild(this, index);
    }

    void attachChild(OidNode childNode, int index) {
        // A second child is logged and dropped, and the first child stays.
        if (child != null) {
            LogWriter.addEntry(800, " *** CANNOT ASSIGN CHILD " + index + " TO " + toOid());
        }
        else {
            child = childNode;
            childIndex = index;
        }
    }

    OidNode getChild(int index) {
        // Only the single stored number matches; any other number gives null.
        return ((index == childIndex) ? child : null);
    }

    /**
     * Walks from ROOT along indexes and returns the node reached, or null if any step has no
     * child. Each trailing zero shortens the walk, and an all-zero or empty array returns null.
     */
    static OidNode findNode(int[] indexes, int[] prefix) {
        if (indexes == null) {
            return null;
        }
        int l = 0;
        int limit = indexes.length;

        // Trim trailing zeros
        while (limit > 0 && indexes[limit - 1] == 0) {
            limit--;
        }
        if (limit == 0) {
            return null;
        }

        // Leave out as many trailing entries as the second array holds
        if ((prefix != null) && ((indexes.length - limit) < prefix.length)) {
            // Example: indexes {1,3,6,1,4,1,5,7} with a two-entry prefix and no trailing zeros
            // walk the first six entries. When trimming has already removed at least prefix.length
            // entries, the trimmed limit stands.
            limit = indexes.length - prefix.length;
        }

        OidNode parent = ROOT;
        while (l < limit && parent != null) {
            parent = parent.getChild(indexes[l++]);
        }

        return parent;
    }

    static OidNode findNode(int[] indexes) {
        return findNode(indexes, (int[]) null);
    }

    int getIndex() {
        return -1;
    }

    String toOid() {
        StringBuilder builder = new StringBuilder();
        appendOid(builder);
        // Each level appends its number and a dot, so the last dot is cut off; NODE_1_3_6 gives
        // "1.3.6".
        builder.setLength(builder.length() - 1);
        return builder.toString();
    }

    protected void appendOid(StringBuilder b) {
        if (parent != null) {
            parent.appendOid(b);
            b.append(index);
            b.append('.');
        }
    }

    int getDepth() {
        return depth;
    }

    static int indexOf(int[] oid, OidNode[] children, int[] prefix) {
        OidNode node = OidNode.findNode(oid, prefix);
        // Returns -1 when the OID resolves to no node, -2 when it resolves to a node not in
        // children, and otherwise that child's getIndex, which is -1 in this class.
        if (node == null) {
            return -1;
        }
        for (OidNode child : children) {
            if (child == node) {
                return child.getIndex();
            }
        }

        return -2;
    }

    static int indexOf(int[] oid, OidNode[] children) {
        return indexOf(oid, children, null);
    }

    // Test for whether this node lies on the path of the given oid
    boolean isUnder(int[] prefix) {
        int i = 0;
        OidNode node = ROOT;
        // ROOT itself is never compared, so ROOT.isUnder returns false. Example:
        // NODE_1_3.isUnder({1,3,6}) is true after the second step.
        while (i < prefix.length && node != null) {
            node = node.getChild(prefix[i++]);
            if (node == this) {
                return true;
            }
        }
        return false;
    }

}
