/*
 * Single-method contract for turning one object into an encoded form.
 */
package brasaria.android.commons.codec;

/**
 * Common form of the codec's encoders.
 */
public interface Encoder {

    Object encode(Object source) throws EncoderException;
}
