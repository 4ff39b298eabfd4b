/*
 * Keystream generator with three int keys. setKey loads fixed starting values and feeds each key
 * byte through updateState, which mixes it with a CRC step, a multiply-and-add step and a second
 * CRC. nextKeyByte derives a byte from the low 16 bits of key2 without changing state, so callers
 * advance it separately with updateState.
 */
package TalvoLio;

public class KeyStreamGenerator {

	private int key0, key1, key2;

	public KeyStreamGenerator() {
		key0 = 0; key1 = 0; key2 = 0;
	}

	public KeyStreamGenerator(byte[] key) {
		setKey(key);
	}

	public void setKey(byte[] key) {
		key0 = 305419896; key1 = 591751049; key2 = 878082192;
		absorbKey(key);
	}

	public byte nextKeyByte() {
		int output = (key2 & 65535) | 2;
		return (byte)((output * (output ^ 1)) >> 8);
	}

	public void updateState(byte inputByte) {
		key0 = ContextRequest.updateCrc(key0, inputByte);
		key1 += key0 & 255;
		key1 = key1 * 134775813 + 1;
		key2 = ContextRequest.updateCrc(key2, (byte)(key1 >> 24));
	}

	public void absorbKey(byte[] key) {
		for(int i = 0; i < key.length; i++)
			updateState(key[i]);
	}

}
