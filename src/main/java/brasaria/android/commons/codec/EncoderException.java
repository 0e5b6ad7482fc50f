/*
 * Checked exception carrying only a message, declared by Encoder.encode for input it rejects.
 */
package brasaria.android.commons.codec;

/**
 * Thrown when an encoder is given something it cannot encode.
 */
public class EncoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncoderException(String message) {
        super(message);
    }
}
