package brasaria.android.commons.codec.binary;

import brasaria.android.commons.codec.BinaryEncoder;
import brasaria.android.commons.codec.EncoderException;

/**
 * Turns bytes into lowercase hexadecimal, two digits per byte with the high nibble first. The
 * result comes back as chars, as bytes, or through the generic Object entry point.
 */
public class Hex implements BinaryEncoder{
	
	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7',   
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };   
  
   
    public static char[] encodeHex(byte[] data){   
        int l = data.length;   
        // Each byte needs two characters, so 3 input bytes give 6 output chars.
        char[] out = new char[l << 1];   
        // two characters form the hex value.   
        for (int i = 0, j = 0; i < l; i++) {   
            // Masking before the unsigned shift blocks sign extension. Byte 0xAB (-85) gives index
            // 10 here and 11 below, which produces "ab".
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4 ];   
            out[j++] = DIGITS[0x0F & data[i]];   
        }   
        return out;   
    }   

	public byte[] encode(byte[] source) {
		
		return new String(encodeHex(source)).getBytes();
	}

	public Object encode(Object pObject) throws EncoderException {
		try {
			// A String is converted to bytes with the default charset. Any other non-byte[] value
			// raises a ClassCastException, which is rethrown as an EncoderException.
			return encodeHex(pObject instanceof String ? ((String) pObject).getBytes() : (byte[]) pObject);
		} catch (ClassCastException e) {
			throw new EncoderException(e.getMessage());
		}
	}
}
