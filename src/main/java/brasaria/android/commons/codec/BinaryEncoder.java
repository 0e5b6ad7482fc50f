package brasaria.android.commons.codec;

/**
 * Byte-array form of Encoder for callers working on raw bytes.
 */
public interface BinaryEncoder extends Encoder {

    /**
     * Encodes the specified byte array and return the encoded byte array.
     *
     * @param source
     *            Data to encode.
     * @return The encoded data
     */
    byte[] encode(byte[] source);
}
