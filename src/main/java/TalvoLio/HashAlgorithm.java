package TalvoLio;

import java.io.IOException;
import java.io.InputStream;

/**
 *  HashAlgorithm is the base class from which all hash 
 *  implementations must derive.
 */
public abstract class HashAlgorithm implements BlockTransform {
    /**
     *  Computes the hash value of the specified Array.
     *
     *  @param  data
     *          array to compute hash value from
     */
    public byte[] computeHash(byte[] data) throws CryptoException {
        return this.computeHashRange(data, 0, data.length);
    }

    /**
     *  Computes the hash value of a range of the specified Array.
     *
     *  @param  data
     *          array to compute hash value from
     *  @param  off
     *          index into array where computation should start
     *  @param  len
     *          number of bytes from input array to consider
     */
    public byte[] computeHashRange(byte[] data, int off, int len) throws CryptoException {
        // Resets first so that earlier updates do not leak into this result.
        this.reset();
        this.update(data, off, len);
        return this.digest();
    }

    /**
     *  Computes the hash value of the specified InputStream.
     *
     *  @param  inputStream
     *          stream to compute hash value from
     */
    public byte[] computeHashStream(InputStream inputStream) throws IOException, CryptoException {
        this.reset();

        // Reads 32 KB at a time and stops at the first read that returns 0 or less. An empty
        // stream therefore gives the digest of no data.
        byte[] bytes = new byte[32768];
        int count = 0;

        while ((count = inputStream.read(bytes, 0, bytes.length)) > 0) {
            this.update(bytes, 0, count);
        }

        return this.digest();
    }

    /**
     *  Resets the hash object to its initial state.
     */
    public abstract void reset() throws CryptoException;

    /**
     *  Updates the hash value of the specified Array.
     *
     *  @param  data
     *          array to compute hash value from
     *  @param  off
     *          index into array where computation should start
     *  @param  len
     *          number of bytes from input array to consider
     */
    public abstract void update(byte[] data, int off, int len) throws CryptoException;

    /**
     *  Retrieves the value of the computed hash code.
     */
    public abstract byte[] digest() throws CryptoException;

    /**
     * hashSize is in bits, and Sha1 sets it to 160. hashValue holds the digest left by the last
     * transformFinalBlock.
     */
    public int hashSize = 0;
    public byte[] hashValue = new byte[0];
    public int blockSize = 0;

    /**
     *  Boolean value that specifies whether the current 
     *  transform can transform multiple blocks.
     *
     *  @return         boolean value that specifies whether the current
     *                  transform can transform multiple blocks
     */
    public boolean canTransformMultipleBlocks() {
        return true;
    }

    public boolean canReuseTransform() {
        return true;
    }

    /**
     *  Size, in bytes, of the input block of the 
     *  cryptographic transform with this object.
     *
     *  @return         input block of the cryptographic
     *                  transform, in bytes
     */
    public int getInputBlockSize() {
        return 0;
    }

    /**
     *  Size, in bytes, of the output block of the 
     *  cryptographic transform with this object.
     */
    public int getOutputBlockSize() {
        return 0;
    }

    /**
     *  Transforms the specified region of the specified Array and copies the resulting transform to the specified region of the output Array.
     *
     *  @param  inputBuffer
     *          Array to transform
     *  @param  inputOffset
     *          offset into the input array where computation
     *          should start
     *  @param  inputCount
     *          number of bytes from the input array to consider
     *  @param  outputBuffer
     *          output array to convert value to
     *  @param  outputOffset
     *          index into output array where computation
     *          should store data
     */
    public int transformBlock(byte[] inputBuffer, int inputOffset, int inputCount, byte[] outputBuffer, int outputOffset) throws CryptoException {
        // Hashes the input and passes it unchanged to outputBuffer, which must have room for
        // inputCount bytes from outputOffset on. The return value is inputCount.
        this.update(inputBuffer, inputOffset, inputCount);
        System.arraycopy(inputBuffer, inputOffset, outputBuffer, outputOffset, inputCount);
        return inputCount;
    }

    /**
     *  Transforms the specified region of the specified Array.
     *
     *  @param  inputBuffer
     *          Array to transform
     *  @param  inputOffset
     *          offset into the input array where computation
     *          should start
     *  @param  inputCount
     *          number of bytes from the input array to consider
     */
    public byte[] transformFinalBlock(byte[] inputBuffer, int inputOffset, int inputCount) throws CryptoException {
        // Returns a copy of the input, not the hash. The digest is stored in hashValue instead.
        this.update(inputBuffer, inputOffset, inputCount);
        this.hashValue = this.digest();
        byte[] outBytes = new byte[inputCount];
        System.arraycopy(inputBuffer, inputOffset, outBytes, 0, inputCount);
        return outBytes;
    }

    /**
     *  Creates a default instance of the hash algorithm.
     */
    public static HashAlgorithm createDefaultHash() throws CryptoException {
        // SHA1 is the default.
        return createHash("SHA1");
    }

    /**
     *  Creates an instance of the specified hash algorithm.
     */
    public static HashAlgorithm createHash(String algorithm) throws CryptoException {
        // Names must match exactly, so "sha1" or "SHA-1" throw.
        if (algorithm.equals("SHA1")) {
            return new Sha1();
        }
        else if (algorithm.equals("MD5")) {
            return new Md5();
        }
        else {
            throw new CryptoException("Hash algorithm " + algorithm + " is not supported.");
        }
    }


}
