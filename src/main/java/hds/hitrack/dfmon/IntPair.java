package hds.hitrack.dfmon;

/**
 * Two mutable ints with no equality or hashing of their own.
 */
final class IntPair {

    public int first;
    public int second;

    /**
     * Construct IntPair with given initial values
     * Description==>>Construct IntPair with given initial values
     */
    IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
