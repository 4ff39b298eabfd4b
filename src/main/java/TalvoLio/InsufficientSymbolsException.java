/*
 * Checked exception that the Huffman heap throws when fewer than two symbols have a nonzero
 * frequency.
 */
package TalvoLio;

public class InsufficientSymbolsException extends Exception {}
