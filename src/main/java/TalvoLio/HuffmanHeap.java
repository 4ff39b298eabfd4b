/*
 * Binary min-heap of Huffman nodes ordered by weight, kept in an array where the children of slot
 * i sit at 2i+1 and 2i+2. The constructor makes one leaf per nonzero frequency and heapifies
 * bottom-up. extractMin and insert keep the order after each removal or addition.
 */
package TalvoLio;

public class HuffmanHeap {

    public static int SENTINEL_WEIGHT = 50000000;

    public HuffmanNode[] nodes;
    public int size = 0;

    private void siftDown(int i) {
        // A missing child counts as SENTINEL_WEIGHT, so it never looks lighter than a real node.
        // This holds only while real weights stay below that value.
        int l = (2 * i) + 1 < size ? nodes[(2 * i) + 1].weight : SENTINEL_WEIGHT;
        int r = (2 * i) + 2 < size ? nodes[(2 * i) + 2].weight : SENTINEL_WEIGHT;
        int j = i;
        if(l < nodes[i].weight)
            j = (2 * i) + 1;
        if(r < nodes[j].weight)
            j = (2 * i) + 2;
        if(j != i) {
            HuffmanNode temp = nodes[i]; nodes[i] = nodes[j]; nodes[j] = temp;
            siftDown(j);
        }
    }

    public HuffmanHeap(short[] freqs, int maxSymbols) throws InsufficientSymbolsException {
        nodes = new HuffmanNode[maxSymbols];
        size = 0;
        for(int i = 0; i < freqs.length; i++) {
            if(freqs[i] != 0)
                nodes[size++] = new HuffmanNode(freqs[i], i);
        }
        // Fewer than two used symbols throw; for example, frequencies {0, 5, 0} give a single
        // leaf.
        if(size < 2)
            throw new InsufficientSymbolsException();
        for(int i = size / 2 - 1; i >= 0; i--)
            siftDown(i);
    }

    public HuffmanNode extractMin() throws CodingException {
        if(size < 1)
            throw new CodingException("extract attempted of empty heap");
        HuffmanNode min = nodes[0];
        // The last node fills the root's slot and sinks to its place.
        nodes[0] = nodes[size - 1];
        size--;
        siftDown(0);
        return min;
    }

    public void insert(HuffmanNode n) throws CodingException {
        if(size == nodes.length)
            throw new CodingException("heap too large");
        int i;
        size++;
        // Sifts up by moving heavier parents down into the hole, then places n where the loop
        // stops.
        for(i = size - 1; i > 0 && nodes[(i - 1) / 2].weight > n.weight; i = (i - 1) / 2)
            nodes[i] = nodes[(i - 1) / 2];
        nodes[i] = n;
    }

}
