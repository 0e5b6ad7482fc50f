/*
 * Builds random nonces, percent-encodes strings and checks an RSA-wrapped MD5 value against one
 * computed locally. CheckMD5Hash hashes the password followed by the nonce with
 * SUtils.getMD5String, then compares the result with the text DecryptData recovers from the packet
 * using the public key. NounceGenerator draws only from the characters EncodeUrlRFC3986 leaves
 * unescaped, so a nonce passes through URL encoding unchanged.
 */
package com.solsatra.android2d.iap.utils;

import com.solsatra.android2d.iap.billings.google.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class CRMUtils {

	
	/**
	 * Makes 64 independent SecureRandom draws over a 66-character alphabet, which gives about 386
	 * bits of randomness (64 × log2 66).
	 */
	public static String NounceGenerator()
	{
		SecureRandom rand;
		rand = new SecureRandom();
		
		String Nounce = "";
		
		String CharList = (String)"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-._~";
	
		for(int i = 0; i < 64; i++)
		{
			int RandNumber = rand.nextInt(CharList.length());
			int RandCharNumber = CharList.charAt(RandNumber);
			char RandChar = (char)RandCharNumber;
			Nounce += RandChar;
		}
		
		
		return Nounce;
	}
	
	
	/**
	 * Expects the key as Base64 X.509 SubjectPublicKeyInfo and decrypts with PKCS#1 v1.5 padding,
	 * which recovers data produced with the matching private key. Any failure (bad Base64, bad key
	 * or bad padding) is caught and null is returned. The plaintext is decoded with the platform
	 * default charset.
	 */
	public static String DecryptData(String DataInBase64, String RSAPublicKey)
	{
		String ReturnedDecryptedData = null;
        
		
		try 
		{            
            byte[] PacketPublicKey = Base64.decode(RSAPublicKey.trim().getBytes("utf-8"));
            X509EncodedKeySpec X509KeySpec = new X509EncodedKeySpec(PacketPublicKey);
            KeyFactory KeyFactoryRSA = KeyFactory.getInstance("RSA");
            PublicKey RSAPublicKey1 = KeyFactoryRSA.generatePublic(X509KeySpec);

        
    	    byte[] DataToDecipher = Base64.decode(DataInBase64);

    	    Cipher RSACipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    	    RSACipher.init(Cipher.DECRYPT_MODE, RSAPublicKey1);
    	    byte[] StringBytes = RSACipher.doFinal(DataToDecipher);
            ReturnedDecryptedData = new String(StringBytes);
        }
        catch (Exception e) 
        {

        }
        

		return ReturnedDecryptedData;
	}
	
	
    public static boolean CheckMD5Hash(String UserPass, String HashContainedInPacket, String Nonce, String RSAPublicKey)
    {
    	String ArgumentsMD5Hash = SUtils.getMD5String(UserPass + Nonce);
    	
    	String DecryptedMD5HashFromPacket = CRMUtils.DecryptData(HashContainedInPacket, RSAPublicKey);
    	
    	// equals(null) is false, so a failed decryption makes the check fail, and the comparison
    	// is case-sensitive on the hex text.
    	if(ArgumentsMD5Hash.equals(DecryptedMD5HashFromPacket)) return true;
		return false;
    }

	
	
	/**
	 * Example: "a b" becomes "a%20b". The hex pair covers only the low 8 bits of each UTF-16 char,
	 * not a UTF-8 byte sequence.
	 */
	public static String EncodeUrlRFC3986(String StringToEncode)
	{
		
		String EncodedStringReturned = new String();
		
		for(int i = 0; i < StringToEncode.length(); i++)
		{
			char FirstChar = StringToEncode.charAt(i);
			if (('0' <= FirstChar && FirstChar <= '9') ||
			    ('A' <= FirstChar && FirstChar <= 'Z') ||
			    ('a' <= FirstChar && FirstChar <= 'z') || FirstChar == '-' ||
			    FirstChar == '.' || FirstChar == '_' || FirstChar == '~')
			{
				EncodedStringReturned += FirstChar;
			}
			else
			{
				EncodedStringReturned += "%";
				char[] TempChar = EncUrl_GetKeysFromChar(FirstChar);
				EncodedStringReturned += TempChar[0];
				EncodedStringReturned += TempChar[1];
			}
		}

		
		return EncodedStringReturned;
	}

	public static char[] EncUrl_GetKeysFromChar(char c) 
	{
		char Key1,Key2;
		char[] TwoChar = new char[2];
		
		// Example: c = '/' (0x2F) gives Key1 2 → '2' (+0x30) and Key2 0x0F → 'F' (+0x37), so the
		// result is "2F". The two ifs never both fire, because after +0x30 a key is at least 0x30.
		Key1 = (char)((c & 0xF0)>>4);
		Key2 = (char)(c & 0x0F);
		
		if(Key1>=0x00 && Key1<=0x09)
			Key1+=0x30;
		// A - F
		if(0x0A<=Key1 && Key1<=0x0F)
			Key1+=0x37;
			
		if(Key2>=0x00 && Key2<=0x09)
			Key2+=0x30;
		// A - F
		if(0x0A<=Key2 && Key2<=0x0F)
			Key2+=0x37;

		TwoChar[0] = Key1;
		TwoChar[1] = Key2;
		
		return TwoChar;
	}
	
}
