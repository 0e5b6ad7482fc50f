/*
 * Checks Hex encoding of raw bytes, byte arrays and a String, that Hex refuses any other object
 * with EncoderException, and Base64 output for a short input whose length is not a multiple of
 * three.
 */
package brasaria.android.commons.codec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brasaria.android.commons.codec.binary.Base64;
import brasaria.android.commons.codec.binary.Hex;

import static org.junit.Assert.assertEquals;

/** Hex and Base64. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest
  {
    @Test
    public void hexAndBase64() throws Exception
      {
        // Each byte becomes two lower-case digits with leading zeros kept: 0 gives 00, 0x3c gives
        // 3c, 0xff gives ff.
        assertEquals("003cff", new String(Hex.encodeHex(new byte[] { 0, 0x3c, (byte) 0xff })));
        assertEquals("6869", new String(new Hex().encode("hi".getBytes())));
        assertEquals("6869", new String((char[]) new Hex().encode((Object) "hi")));
        try {
            new Hex().encode((Object) 5);
            throw new AssertionError("no EncoderException");
        } catch (EncoderException expected) {
        }
        // Five bytes are one full group of three and two left over. The pair becomes three
        // characters plus one '=' pad, eight characters in all.
        assertEquals("aGk/Pz8=", new String(Base64.encodeBase64("hi???".getBytes())));
      }
  }
