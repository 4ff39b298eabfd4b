/*
 * Huffman tree node. A leaf carries a symbol and its weight, and an inner node has symbol -1 and
 * the sum of its children's weights. fillCodeLengths walks the tree and writes each leaf's depth
 * as that symbol's code length, so a leaf two levels below the root gets 2.
 */
package TalvoLio;

public class HuffmanNode {

    public int weight;
    public int symbol;
    public HuffmanNode left, right;

    public HuffmanNode(int w, int s) {
        weight = w;
        symbol = s;
        left = null;
        right = null;
    }

    public HuffmanNode(HuffmanNode l, HuffmanNode r) {
        left = l;
        right = r;
        weight = l.weight + r.weight;
        symbol = -1;
    }

    public void fillCodeLengths(byte[] codeLength, int depth) {
        if(left == null)
            codeLength[symbol] = (byte)depth;
        else {
            left.fillCodeLengths(codeLength, depth + 1);
            right.fillCodeLengths(codeLength, depth + 1);
        }
    }

}
