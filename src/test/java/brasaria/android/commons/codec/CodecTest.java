package brasaria.android.commons.codec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import brasaria.android.commons.codec.binary.Base64;
import brasaria.android.commons.codec.binary.Hex;
import brasaria.tools.android.secret.DK_CreateSecret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J20: Hex and Base64; the DES text the SDK's servers exchange. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest
  {
    @Test
    public void hexAndBase64() throws Exception
      {
        assertEquals("003cff", new String(Hex.encodeHex(new byte[] { 0, 0x3c, (byte) 0xff })));
        assertEquals("6869", new String(new Hex().encode("hi".getBytes())));
        assertEquals("6869", new String((char[]) new Hex().encode((Object) "hi")));
        try {
            new Hex().encode((Object) 5);
            throw new AssertionError("no EncoderException");
        } catch (EncoderException expected) {
        }
        assertEquals("aGk/Pz8=", new String(Base64.encodeBase64("hi???".getBytes())));
      }

    @Test
    public void desRoundTripAsHex()
      {
        String cipher = DK_CreateSecret.EncryptByDESFromStringKey("{\"a\":\"中文\"}", "brasaria");
        assertTrue(cipher.matches("[0-9a-f]+"));
        assertEquals("{\"a\":\"中文\"}", DK_CreateSecret.DecryptByDESFromStringKey(cipher, "brasaria"));
        assertNull(DK_CreateSecret.DecryptByDESFromStringKey(null, "brasaria"));
        assertNull(DK_CreateSecret.DecryptByDESFromStringKey(cipher, "otherkey"));
      }
  }
