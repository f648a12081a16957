/*
 * JUnit 3 tests for the IEncrypter obtained from a ProviderManager session built with a
 * DocryptProfileF. They cover RSA key generation and the rejection of an unknown algorithm. They
 * also cover string decryption against a fixed key pair and ciphertext, round trips with fresh
 * keys, multi-block binary data and AES data under an RSA key. The rest check a "JS/PKCS1Padding"
 * prefix on ciphertext, the error for a key that is not Base64, and the length of generated random
 * data. Each test gets a new encrypter and fresh fields from setUp.
 */
package pl.selvalor.security.docrypt.test;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.DocryptProfileF;
import pl.selvalor.security.docrypt.IDocryptKeyPair;
import pl.selvalor.security.docrypt.IEncrypter;
import pl.selvalor.security.docrypt.providers.IDocryptSession;
import pl.selvalor.security.docrypt.providers.ProviderManager;

public class EncrypterTest extends TestCase
{
	IEncrypter encrypter;
	
	/**
	 * These are fixed inputs set in setUp. testEncrypted must decrypt to testString under
	 * testPrivateKey, which testDecrypt checks. Both keys are given as Base64 strings.
	 */
	String algorithm,
			testString, 
			testEncrypted, 
			testPublicKey, 
			testPrivateKey;
	
	
	public EncrypterTest(String string)
	{
		super(string);
	}
	
	/**
	 * Only these tests run, in this order. A new test method is not run until it is added
	 * here.
	 */
	public static Test suite()
	{
		TestSuite suite = new TestSuite();
				
		suite.addTest(new EncrypterTest("testGenKeys"));
		suite.addTest(new EncrypterTest("testGenKeysBadAlgorithm"));
		suite.addTest(new EncrypterTest("testEncrypt"));
		suite.addTest(new EncrypterTest("testDecrypt"));
		suite.addTest(new EncrypterTest("testEncryptDecrypt"));
		suite.addTest(new EncrypterTest("testBinaryBlocksWithBC"));
		suite.addTest(new EncrypterTest("testAESWithRSAKey"));
		suite.addTest(new EncrypterTest("testPKCS1PaddingMarker"));
		suite.addTest(new EncrypterTest("testKeyNotBase64"));
		suite.addTest(new EncrypterTest("testGenSecureRandom"));
		
		return suite;
	}
		
	@Override
	public void setUp() throws Exception
	{
		// Class.forName runs the provider factory's static initialisers before the session is
		// requested below.
		Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory");
		DocryptProfileF profileF = new DocryptProfileF();
		IDocryptSession session = ProviderManager.getInstance().getDocryptSession(profileF);
		encrypter =session.getEncrypter();
		
		algorithm = "RSA";
		testString = "Przyk\u0142adowy tekst s\u0142u\u017c\u0105cy jako argument do test\u00f3w kodowania";
		testEncrypted = "bEoegPd4/cSqH1uiCp56l1x6pYimEyHNkUngWtHHPvRKAt/WQcxi0gmE8bH5wRdtnn2ZbYXQAI+IDhfd+ctCd0R7WluKbW3vvwsaCjoGlTlUwh03rPT6JhZrI7c9THpSapgyvODn23p0tum+TO4Tg5wiuXGY4YfX6Ak/6GEkjEdLAqFWsbg5wbOdJoe9FXO8ix/9Lx6I9EKOENnrCzsb/99l0SHLM1ZuC/rG5tsiWopT8TCisKb9LYW1Sjq2kN4ICTlIB16JuJD/VkSCf4ksD8kDqg6VmtAgp6g1rwFFBFtZnsD4ggTuj1yoBLeEbm4tHKarAITsmGboGQRkAgGXHA==";
		testPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApBOPUIVfXPUDXHg+b6R0lbB5dyHO1C9SEiyuPTwzXVyS02C9qRAvpB/HgliTlWyBoArQEnP+CYiAgL74a/+sFCTQbKkryXmjH+JKDT69rDzjs8NWaqRiDSKoDUtyyugTpjVF1jAGZyIyGSrhTbR9q8bUzVx0LEDsY/aNyz0PdDnjnAEWoQStXNiFlmeKfTKyo7gQyqEMrjrWYOBE0ivqGXqKKEd2hBReBiGm7/X2Dw47S1Vvd8or42ZNxDSEY6bLq42jkTXTXZvZCrbjK/DjyZNkV5VQYUG3Um2bSJ6y4/Xe7Dhe8IXQj2MBL5gD4A+2YLaRXPZMT9yWRM2B90S45QIDAQAB";
		testPrivateKey = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCkE49QhV9c9QNceD5vpHSVsHl3Ic7UL5TMNV47ACQgVZWLRM0lUJ+mD4oMEGYAkDWlVfJWp/1TlXFVfyqc/5qZUSTsnJxUbgBk2muIFx3oOHTop8CclEYTCzoDA4DF2IIaUBZOHGTmRaQNIfIQnP1ffnKGJVZhWJyk6t5XOI28UaPxVEkfUB0i8GVKB1o1VgVjmBDNoTltNoZk1CLRO+rGnuxwW5hGEE5OOgcx8yLKLydTLS87krsqLg7PORPgglbaumVWZgJsk3gNjkQa0USLi9MEaCZlPjlIvRzJdfNe9b1zHC8hzeTKLtYtnGIoU2VovxKw8jyC6MFDcMV5OFxbGnTDZKDTwnRYOxwLa7/FQjRwe33RK0qaCNQc5oPx2wvKD4eyb7MBSeH2JH86E63BMTH6Yvrq5HdvSKGNNgpj4PYpP2axLiMrWajkUwT9iuFXSqOyXlAEq307K1p/0wmBwd0gfAmkgsIzWyP1EuV3A3fOYcPkKytRgQng7TxLEfc6DXL6udURvgPlTzL+sJKgV2mv/meBZZ99f2wqAqEDnlv+jrba2/UMIB2gI5D3b2d41HNMZCGSBX+6TUerFesdEVFZn/EuXI8+HeBu9CD6YjyQ43u/pzb16hDJbnIllols6xBI/pLi8XpLWqVALtI0ieU3ZUFFpIHCLKkw4SsRM/eycFZ5t4KcuYMVyOAHlDeKAjYwViuPTA8f2/Knvjqh8yind/8RVG5+w/xedXmJnlqaziqJZriE9WRFb4tz4MTodopPkzS4iOw5gCfhdA9WLxz0gHK1UHdjuHp2PSe0DRAJIbC08RyLRvKhrET912yNMrCsi2vHefsS+zKGP3ivteW0AdWHQLyQORrl7FBZoGOE2TMLNi9v/98aiofwB/7qnEKP07rbe51QPruobRHvoVvQN9RFjDRCSk2lyDJbe4yQ7f2fz1oS1ncnAccVcTL6CeRm3LEvAVIaJi+4QDfqQiglJir3lP9691DSuEtys4qFvo96+uKLM9fI3QXql1MXC95pDLaY2MUnoNopdDnt8AUVjJD3j2QRs2n1ASsvsIuqfo2Ah1Wr6zNupSXMAKtt5vrw9F+CN0i0So8MopT3mx3h9wmYh02E08Vtt9mwKnLo1+ciYPsIu9r1S5dZ/CCc153C/1Xf5h0AG4d54ahm5VjKLPmAO6U8se3iwNiIHyIGU/WEb7VjHJUeBUhq8uCveVeT4ASDbNiuyq7UwNDDPpqq8ts6eyU5oQ4DMexH3jp1xMOcjeFORsuhielCoaTNZIW7yZc0NefeWMl0MTvc/HNzDxz53Y9AF8xMRbQFbkA0qcqyW265H3aVuzip/jouJoHP0A9RAs9r/5xacMOmEMmueEU1mzJFQ8SRAVD7yJOzv3RwjE/nVnBPneUN63LgSoIatOO5arxL1HV68H9POgyZ1ReTaAUG9pweTqLsHyH0CFnKRCphe6Gw2beRw9q8lQ6ZG7ZrJVLqhXUCES5shWrIXMvDIP93QNRbA9ArthFTVhNO5VSji4cCplYYOUr9GXt0bT5Ay9ffPDTQJJAj+PtISqE11Tn9XFl=";
	}
	
	public void testGenKeys()
	{
		try
		{
			// Any DocryptException fails the test through assertFalse(true).
			encrypter.genKeys("RSA");
		}
		catch (DocryptException e)
		{
			assertFalse(true);
		}
	}

	public void testGenKeysBadAlgorithm()
	{
		try
		{
			// An unknown algorithm name must end in DocryptException. If genKeys returns normally,
			// fail() stops the test, and any other exception type surfaces as an error.
			encrypter.genKeys("xxx");
			fail();
		}
		catch (DocryptException e)
		{
			assertTrue(true);
		}
	}

	public void testEncrypt() throws DocryptException
	{
		IDocryptKeyPair keyPair = encrypter.genKeys(algorithm);
		// Passes if encryption finishes without an exception; the ciphertext itself is not
		// checked.
		encrypter.encrypt(testString,keyPair.getPublicKey(),algorithm);
	
	}

	public void testDecrypt() throws DocryptException
	{
		// Uses only the fixed vectors, so decryption is checked against ciphertext that was not
		// produced in this run.
		String decrypted= encrypter.decrypt(testEncrypted,testPrivateKey,algorithm);
		assertEquals(decrypted,testString);
	}

	public void testEncryptDecrypt() throws DocryptException
	{
		IDocryptKeyPair keyPair = encrypter.genKeys(algorithm);
		String encrypted = encrypter.encrypt(testString,keyPair.getPublicKey(),algorithm);
		System.out.println(testString);
		// The round trip is compared rather than the ciphertext, because each run uses a newly
		// generated key pair.
		String decrypted = encrypter.decrypt(encrypted,keyPair.getPrivateKey(),algorithm);
		System.out.println(encrypted);
		assertEquals(testString, decrypted);
		
	}

	/**
	 * More than one RSA block: 600 bytes in, three 256-byte blocks out.
	 */
	public void testBinaryBlocksWithBC() throws DocryptException
	{
		IDocryptKeyPair keyPair = encrypter.genKeys(algorithm, false);
		byte[] data = new byte[600];
		// Seed 7 gives the same 600 bytes on every run, so a failure repeats with the same data.
		new java.util.Random(7).nextBytes(data);
		byte[] encrypted = encrypter.encryptBinary(data, keyPair.getPublicKey(), algorithm, false);
		assertEquals(768, encrypted.length);
		assertTrue(java.util.Arrays.equals(data, encrypter.decryptBinary(encrypted, keyPair.getPrivateKey(), algorithm, false)));
	}

	public void testAESWithRSAKey() throws DocryptException
	{
		IDocryptKeyPair keyPair = encrypter.genKeys(algorithm);
		// Both sides of the comparison are byte arrays, so the platform charset used by getBytes
		// does not affect the result.
		byte[] data = testString.getBytes();
		String encrypted = encrypter.encryptBinaryWithAESToBase64(data, keyPair.getPublicKey(), algorithm, "AES/CBC/PKCS5Padding", true);
		assertTrue(java.util.Arrays.equals(data,
				encrypter.decryptBinaryWithAESFromBase64(encrypted, keyPair.getPrivateKey(), algorithm, "AES/CBC/PKCS5Padding", true)));
	}

	/**
	 * Data marked "JS/PKCS1Padding": RSA/PKCS1 ciphertext of Base64 text.
	 */
	public void testPKCS1PaddingMarker() throws DocryptException
	{
		IDocryptKeyPair keyPair = encrypter.genKeys(algorithm);
		// The plaintext is the Base64 form of the text. decryptBinary is expected to undo both the
		// RSA and the Base64 step and return the original text.
		byte[] base64 = org.apache.commons.codec.binary.Base64.encodeBase64(testString.getBytes());
		byte[] encrypted = encrypter.encryptBinary(base64, keyPair.getPublicKey(), "RSA/ECB/PKCS1Padding", true);
		// The marker bytes come before the ciphertext. Decryption below is called with plain
		// "RSA", so the marker itself must select the PKCS1 handling.
		byte[] marked = org.apache.commons.lang.ArrayUtils.addAll("JS/PKCS1Padding".getBytes(), encrypted);
		// new String here and getBytes above both use the platform default charset, so the text
		// survives the round trip.
		assertEquals(testString, new String(encrypter.decryptBinary(marked, keyPair.getPrivateKey(), algorithm, true)));
	}

	public void testKeyNotBase64()
	{
		try
		{
			// The key string is not Base64, and the expected message must name the Base64 decoding
			// step.
			encrypter.encrypt(testString, "to nie jest Base64!", algorithm);
			fail();
		}
		catch (DocryptException e)
		{
			assertTrue(e.getMessage().contains("(w trakcie dekodowania Base64)"));
		}
	}

	public void testGenSecureRandom()
	{
		// genSecureRandom(12) must return Base64 text that decodes to exactly 12 bytes, which is
		// 16 Base64 characters.
		assertEquals(12, org.apache.commons.codec.binary.Base64.decodeBase64(encrypter.genSecureRandom(12)).length);
	}

}
