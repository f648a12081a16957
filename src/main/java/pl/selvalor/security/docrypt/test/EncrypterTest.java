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

/**
 * Tests run against the encrypter of a provider session. setUp runs before every test, so each
 * test gets a fresh session.
 */
public class EncrypterTest extends TestCase
{
	IEncrypter encrypter;
	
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
	 * Only these five tests run, in this order. A new test method is not run until it is added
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
		
		return suite;
	}
		
	@Override
	public void setUp() throws Exception
	{
		// Loading the class by name runs its static initialiser before the session is requested.
		Class.forName("pl.selvalor.security.docrypt.providers.apachexml.ProviderFactory");
		DocryptProfileF profileF = new DocryptProfileF();
		IDocryptSession session = ProviderManager.getInstance().getDocryptSession(profileF);
		encrypter =session.getEncrypter();
		
		algorithm = "RSA";
		testString = "Przyk\u0142adowy tekst s\u0142u\u017c\u0105cy jako argument do test\u00f3w kodowania";
		// testDecrypt passes only if this ciphertext decrypts to testString under testPrivateKey,
		// so change these values together.
		testEncrypted = "WWO0ETD99grNK3kSZBoPQA09L6IVmEtHzqxBdcyYb8T3MySUvYiASQApcCRist0yz+6JGXU/u/x6fw3V9Wqb8Bmc4z9zlAAL2kb8V/xLoUVzETuUFoSXGSL/FxAW7ew6Q5dGi9r/J/CJjaoQGZ7kxPESdYu/QY/UOwuw2UhGJd3MvtAq5duCGVjjKBm95O5PsManWwrkYnD0Jvsfzi6biPAHHl7kjTbHFQHLmf7dvlVWR3CX5oApmFe5ch8RDb/StTFBSVDfQycqV0bfZwekklY7aGxcz8WDaVZpV+7gZUbeAqOLZCO4mnos7NFy7BD1tubDkaV9UWdltcce99kLsA==";
		testPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmDXNTmUISdG2BuDPcFQCxvhZCkmJwHP6yRLnYdWjHPJ6AkaIyWwr4AeigSuUiLGIOmz2BHaUT2BCCjJ8L3roOInYffGmVD0OOaD2OXlVyI+5hafaFDFXnuGwlaKM8Ew8zetHH0IwrCFI9GoUIK4STkJ79LlaAv6rMcnlYTWqERalTyWjh1uMGs49pbP/HkZ7UhAsUPDybb1E9wL4tKP1cdI6Rb8dn5CCFmJkKMapZ8EoMZQtGT/Kk2kU8xYYQ7G6pWd3bpvS1iwk+ixcTlQioZSHxZ3FjpDwH1HAxUVm5Jn/d4U3z9novHrlECin1+PKDxglVDijw4jepbLENnfmNQIDAQAB";
		testPrivateKey = "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQCYNc1OZQhJ0bYG4M9wVALG+FkKSYnAc/kAKgzs2nRh3uqTIysHvWlkK4ECQ6HDmKj1nFMJgkYULAWVWhcrksq4uyb84vPHMR56bEE2tYANz5bYm8aWVHss2zZNmutcMTnL54zrWcDcIEe7qmQhhqFDGso9rObY/kvxirArAppYUwRDGtZMC8guzf4tf/6ePhjMNVaF3WKkhBQ2Fmw0r/Tb2ilUiu4qyTZYBwQtpidtvHnseH1UN5eZvAGzNipYtninW4yhv7ZFSCN1FSiXNZWtnWfSjtCDmSHgWgHXMPhngi15bFpY9us4viOEJLlX50vAMCLUPHQYyJ2kqrI3g+V3AaEKPVGVuuFVyw+WPJsI7S4m6YZZdBUeZg1CACbSF+kUNM9liZ/IP9vLupeeXr3Tx66lw3syj+JpyAdF0TBhb2csZLXEzbHxp1xaP+9zxVA81049XkNDjmT0qj1HuWeY6RLgXPki7gRmacnP9+yMI7QfnuFm7gjjbiWchSgKZFPU6nGGoGaqn3zcMDmoTzDeUaB3jspdvh0v8KC6yvvO2M76TpXEbM+k4rYLy0l2u8miVpPFTJVQVkBHd7aG34pV8h9t6CBJ0kwSoT/1BFFQ/JGXDb30MEhkzNqq1XLD8sDMnv/W1s2Ol9U9IC9qBwO9C9a93Yh1Sj+pCPizPMx1un7adsvDHCZEaBPKbTYZUqjh06LYX8ttGNiaek3XYCUJZJkcr/3yZ9Bmn2Y5OluVLeRgTcYhRpvwBD26qsPRWuXKoqCXDMxdS/nSl+BoZdAU04zc7mU1zyZ+oS92CDmGfCCT0HxW62K40tKnZvkZLtySRFkGoUJ0a/zeqogrFvVTJKOHW7PriVpYRnLFWfKSzZWOo1kDxMTrdurF2Zs4vAmydXmBlfEUmic2/l70rS4ijIDdCpUCpCvKd6ozjVaQWEpfNr/+TQzq/q7HKg2ltGHPdKI40RsFiXVLNAUMBM/aiiVjuPi7DFN8wzEz8ivSkyydQqUfkibeVSEBikzfYMnRzdRG+T3mOiT6ui12axSIFqAHdOyJdv2GXJjGTnaUpqZMmSPrbKck7/ptcXYtbGNe3blBz9jrdkq60qP6HMEd+lIEQqINdhIygTStqcB1aCVdthvnkzcoLqrblCahDCpaIG99LoMMyA/qc0PhubLn4I2fnyeFnXPjrJipKgpwao0BDapYduLBHvVKngGFfvh4UeDySrGUJ8RXt9FScQTjfWL+U3AcsBkna8je0g23rI1BC93XhannROUCmtvqqnpDdjcBcgrYzQHryuJEkAL5W4EvAmsNcu1K1tknQd60Uu5lFoyb2L0g+U8iTAa0KGOteljTeoQ7RmePwOSprHtFnlZfYkLaRaaAowYwtIdLsP5Va52KDFtFxKBdeGpZGN/Ku4ah0sPLNKfCfl9XH41B6vmvS9qw6i2rjroXlgfNkLJRN/OEShwj9Ssp7WH1z1iec7ZOuRQ9FOQizE7pFz8Ae8f8nRSGPy3Odo1g6IXrFkdnj9RqgQpDLfUztDnO0v2liFYgieoggTWDKz64s4D6AqVwrfwVT4qset==";
	}
	
	public void testGenKeys()
	{
		try
		{
			encrypter.genKeys("RSA");
		}
		catch (DocryptException e)
		{
			// Any DocryptException for a supported algorithm fails the test.
			assertFalse(true);
		}
	}

	public void testGenKeysBadAlgorithm()
	{
		try
		{
			encrypter.genKeys("xxx");
		}
		catch (DocryptException e)
		{
			assertTrue(true);
		}
	}

	/**
	 * Checks only that encryption with a freshly generated key finishes without an exception. The
	 * result itself is not checked.
	 */
	public void testEncrypt() throws DocryptException
	{
		IDocryptKeyPair keyPair = encrypter.genKeys(algorithm);
		encrypter.encrypt(testString,keyPair.getPublicKey(),algorithm);
	
	}

	public void testDecrypt() throws DocryptException
	{
		// Uses the fixed key and ciphertext from setUp, so it does not depend on key generation.
		String decrypted= encrypter.decrypt(testEncrypted,testPrivateKey,algorithm);
		assertEquals(decrypted,testString);
	}

	/**
	 * A new key pair is generated on each run, so this round trip does not depend on the fixed
	 * test data.
	 */
	public void testEncryptDecrypt() throws DocryptException
	{
		IDocryptKeyPair keyPair = encrypter.genKeys(algorithm);
		String encrypted = encrypter.encrypt(testString,keyPair.getPublicKey(),algorithm);
		System.out.println(testString);
		String decrypted = encrypter.decrypt(encrypted,keyPair.getPrivateKey(),algorithm);
		System.out.println(encrypted);
		assertEquals(testString, decrypted);
		
	}

}
