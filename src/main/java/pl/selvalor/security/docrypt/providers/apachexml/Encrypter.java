/*
 * Provides RSA and hybrid AES/RSA encryption for text and bytes, taking keys as Base64 strings:
 * X.509 for public keys and PKCS#8 for private ones. The RSA paths cut data into 245-byte chunks
 * and encrypt each into a 256-byte block, and decryption reverses this; the string and Base64
 * variants only wrap the binary methods. The AES path makes a fresh 128-bit key and a 16-byte IV
 * on each call and encrypts both with RSA. It writes them after a 4-byte little-endian length, and
 * the AES decrypt method reads that layout back in the same order. Most methods can use either the
 * platform default provider or Bouncy Castle, and checked failures are logged and wrapped in
 * DocryptException.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.IDocryptKeyPair;
import pl.selvalor.security.docrypt.IEncrypter;
import pl.selvalor.security.docrypt.providers.util.LogUtil;

/**
 * implementacja metod szyfrujących <code>docryptSession</code>
 * 
 */
public class Encrypter implements IEncrypter {
	/**
	 * RSA modulus size in bits; the 256-byte cipher block used in encryptBinary and decryptBinary
	 * is this size in bytes.
	 */
	private static final int KEY_SIZE = 2048;
	/**
	 * AES key length in bits, used by genKey.
	 */
	private static final int KEY_SIZE_AES = 128;
	/**
	 * IV length in bytes, equal to the AES block size.
	 */
	private static final int IV_SIZE_AES = 16;
	private static final String AES_METHOD = "AES";

	public Encrypter() {
	}

	@Override
	public IDocryptKeyPair genKeys(String algorithmMethod) throws DocryptException {
		try {
			// Uses the default provider. A DocryptException from the overload passes through
			// unchanged, and anything else is logged and wrapped.
			return genKeys(algorithmMethod, true);
		} catch (DocryptException e) {
			// przekazać dalej
			throw e;
		} catch (Exception e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e);
		}
	}

	@Override
	public IDocryptKeyPair genKeys(String algorithmMethod, boolean defaultProvider) throws DocryptException {
		try {
			KeyPair keyPair = null;
			KeyPairGenerator keyPairGenerator = null;
			// When false, the Bouncy Castle provider is looked up by name; if it is not registered
			// with the JCA, getInstance throws, and the exception is wrapped below.
			if (defaultProvider)
				keyPairGenerator = KeyPairGenerator.getInstance(algorithmMethod);
			else
				keyPairGenerator = KeyPairGenerator.getInstance(algorithmMethod, BouncyCastleProvider.PROVIDER_NAME);
			// Key size is fixed at 2048 whatever the algorithm, and the hard-coded block sizes
			// elsewhere in this class depend on it.
			keyPairGenerator.initialize(KEY_SIZE);
			keyPair = keyPairGenerator.genKeyPair();
			return new DocryptKeyPair(keyPair);
		} catch (Exception e) {
			LogUtil.log(e);
			throw new DocryptException(e);
		}
	}

	@Override
	public String encrypt(String doc, String keyRSAPublicEnc64, String algorithmMethod) throws DocryptException {
		try {
			// getBytes uses the platform default charset, and decrypt rebuilds the text with the
			// same default, so both sides must agree on it.
			byte[] data = doc.getBytes();
			return encryptBinaryToBase64(data, keyRSAPublicEnc64, algorithmMethod, true);
		} catch (ArrayIndexOutOfBoundsException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName() + " (w trakcie dekodowania Base64) ", e);
		} catch (DocryptException e) {
			// przekazać dalej
			throw e;
		} catch (Exception e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		}
	}

	@Override
	public byte[] encryptBinary(byte[] data, String keyRSAPublicEnc64, String algorithmMethod, boolean defaultProvider)
			throws DocryptException {
		try {
			// readPublicKey rejects a null or non-Base64 key with DecoderException, which is
			// caught below.
			Key key = readPublicKey(keyRSAPublicEnc64);
			Cipher cipher;
			if (defaultProvider)
				cipher = Cipher.getInstance(algorithmMethod);
			else
				cipher = Cipher.getInstance(algorithmMethod, BouncyCastleProvider.PROVIDER_NAME);
			// inicjalize cipher to encrypt mode
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// 256 is the byte length of a 2048-bit modulus; 245 leaves the 11 bytes that PKCS#1
			// v1.5 padding takes, so each chunk fits one RSA operation.
			int inputBlockSize = 245;
			int outputBlockSize = 256;
			// Ceiling division. For 500 bytes: 500/245 = 2, plus 1 for the remaining 10, gives 3
			// blocks, lastBlockSize = 500 - 2*245 = 10, and 768 output bytes. Empty input gives
			// zero blocks and an empty result.
			int noOfBlocks = data.length / inputBlockSize + ((data.length % inputBlockSize > 0) ? 1 : 0);
			int lastBlockSize = data.length - inputBlockSize * (noOfBlocks - 1);
			// create a byte array to store the encrypted data
			byte[] output = new byte[noOfBlocks * outputBlockSize];
			// doFinal returns the cipher to its initialised state, so one Cipher encrypts each
			// chunk on its own and writes one 256-byte block at offset i*256.
			for (int i = 0; i < noOfBlocks; i++) {
				// encrypt the plain data
				cipher.doFinal(data, i * inputBlockSize, (i != noOfBlocks - 1 ? inputBlockSize : lastBlockSize), output,
						i * outputBlockSize);
			}
			return output;
		} catch (ArrayIndexOutOfBoundsException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName() + " (w trakcie dekodowania Base64) ", e);
		} catch (DecoderException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName() + " (w trakcie dekodowania Base64) ", e);
		} catch (NoSuchAlgorithmException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (NoSuchPaddingException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (InvalidKeyException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (IllegalBlockSizeException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (BadPaddingException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (ShortBufferException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (Exception e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		}
	}

	@Override
	public String encryptBinaryToBase64(byte[] data, String keyRSAPublicEnc64, String algorithmMethod, boolean defaultProvider)
			throws DocryptException {
		// Base64 output is ASCII, so building the String with the default charset does not alter
		// it.
		return new String(Base64.encodeBase64(encryptBinary(data, keyRSAPublicEnc64, algorithmMethod, defaultProvider)));
	}

	@Override
	public String decrypt(String doc, String keyRSAPrivateEnc64, String algorithmMethod) throws DocryptException {
		try {
			// Input must be Base64 of data produced by encrypt or encryptBinaryToBase64.
			byte[] data = decryptBinaryFromBase64(doc, keyRSAPrivateEnc64, algorithmMethod, true);
			return new String(data);
		} catch (ArrayIndexOutOfBoundsException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName() + " (w trakcie dekodowania Base64) ", e);
		} catch (DocryptException e) {
			// przekazać dalej
			throw e;
		} catch (Exception e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		}
	}

	@Override
	public byte[] decryptBinary(byte[] data, String keyRSAPrivateEnc64, String algorithmMethod, boolean defaultProvider)
			throws DocryptException {
		try {
			// The key is parsed before the prefix test, so a malformed key fails even for marked
			// input.
			Key key = readPrivateKey(keyRSAPrivateEnc64);
			// Data that begins with this ASCII marker goes to decryptBinaryPKCS1Padding, which
			// uses its own algorithm and the default provider in place of the given ones.
			if (new String(data).startsWith("JS/PKCS1Padding"))
				return decryptBinaryPKCS1Padding(data, keyRSAPrivateEnc64);
			Cipher cipher;
			if (defaultProvider)
				cipher = Cipher.getInstance(algorithmMethod);
			else
				cipher = Cipher.getInstance(algorithmMethod, BouncyCastleProvider.PROVIDER_NAME);
			// inicjalize cipher to decrypt mode
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Mirrors encryptBinary: it reads 256-byte blocks and places each plaintext at i*245,
			// so every block except the last must decrypt to exactly 245 bytes.
			int inputBlockSize = 256;
			int outputBlockSize = 245;
			int noOfBlocks = data.length / inputBlockSize + ((data.length % inputBlockSize > 0) ? 1 : 0);
			// create a byte array to store the decrypted data
			byte[] output = new byte[noOfBlocks * inputBlockSize];
			// decrypt the cipher text in chunks of inputBlockSize
			int lastBlocksize = 0;
			for (int i = 0; i < noOfBlocks; i++) {
				// decrypt the cipher text
				lastBlocksize = cipher.doFinal(data, i * inputBlockSize, inputBlockSize,
						output, i * outputBlockSize);
			}
			// Trims the buffer to the real length: 768 input bytes give 3 blocks, and if the last
			// yields 10 bytes the result is 10 + 2*245 = 500 bytes.
			return Arrays.copyOfRange(output, 0, lastBlocksize + (noOfBlocks - 1) * outputBlockSize);
		} catch (ArrayIndexOutOfBoundsException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName() + " (w trakcie dekodowania Base64) ", e);
		} catch (DecoderException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName() + " (w trakcie dekodowania Base64) ", e);
		} catch (IllegalBlockSizeException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (BadPaddingException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (NoSuchAlgorithmException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (NoSuchPaddingException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (InvalidKeyException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (ShortBufferException e) {
			// przekazać dalej
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (Exception e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		}
	}
	
	@Override
	public byte[] decryptBinaryPKCS1Padding(byte[] data, String keyRSAPrivateEnc64) throws DocryptException{
		// Strips the marker, decrypts the rest as RSA/NONE/PKCS1Padding, then Base64-decodes the
		// result, so the text inside the RSA blocks must itself be Base64.
		data = Arrays.copyOfRange(data, "JS/PKCS1Padding".length(), data.length);
		byte[] wynik = decryptBinary(data, keyRSAPrivateEnc64, "RSA/NONE/PKCS1Padding", true);
		return Base64.decodeBase64(wynik); 
	}


	@Override
	public byte[] decryptBinaryFromBase64(String base64, String keyRSAPrivateEnc64, String algorithmMethod, boolean defaultProvider)
			throws DocryptException {
		try {
			// DocryptException from decryptBinary passes through unchanged; other failures are
			// logged and wrapped.
			byte[] data = Base64.decodeBase64(base64.getBytes());
			return decryptBinary(data, keyRSAPrivateEnc64, algorithmMethod, defaultProvider);
		} catch (ArrayIndexOutOfBoundsException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName() + " (w trakcie dekodowania Base64) ", e);
		} catch (DocryptException e) {
			// przekazać dalej
			throw e;
		} catch (Exception e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		}

	}

	/**
	 * odczytuje klucz prywatny RSA (PKCS8) zakodowany w Base64
	 * 
	 * @param keyRSAPrivateEnc64
	 *            klucz zakodowany w Base64
	 * @return klucz
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws InvalidKeySpecException
	 */
	private PrivateKey readPrivateKey(String keyRSAPrivateEnc64) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException,
			DecoderException {
		// A null or non-Base64 key becomes DecoderException, which encryptBinary and decryptBinary
		// rethrow as DocryptException with a Base64 note.
		if (keyRSAPrivateEnc64 == null || !Base64.isArrayByteBase64(keyRSAPrivateEnc64.getBytes()))
			throw new DecoderException("Klucz musi by\u010f\u017c\u02dd podany w Base64");
		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(keyRSAPrivateEnc64.getBytes()));
		// The key factory is always the default RSA one, whatever cipher algorithm or provider the
		// caller picks.
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePrivate(privateKeySpec);
	}

	/**
	 * odczytuje klucz publiczny RSA (X509) zakodowany w Base64
	 * 
	 * @param keyRSAPublicEnc64
	 *            klucz zakodowany w Base64
	 * @return klucz
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws InvalidKeySpecException
	 */
	private PublicKey readPublicKey(String keyRSAPublicEnc64) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException,
			DecoderException {
		if (keyRSAPublicEnc64 == null || !Base64.isArrayByteBase64(keyRSAPublicEnc64.getBytes()))
			throw new DecoderException("Klucz musi by\u010f\u017c\u02dd podany w Base64");
		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(keyRSAPublicEnc64.getBytes()));
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(publicKeySpec);
	}

	/**
	 * Generuje losowy ciąg bajtów zakodowany w Base64
	 */
	@Override
	public String genSecureRandom(int length) {
		// length must not be negative, or the array allocation throws. The bytes are returned as
		// Base64 text, so 16 random bytes become 24 characters.
		byte[] random = new byte[length];
		SecureRandom secureRandom = new SecureRandom();
		secureRandom.nextBytes(random);
		return new String(org.apache.xml.security.utils.Base64.encode(random));
	}

	/**
	 * Generowanie losowych bajtów (wektor IV)
	 */
	private byte[] generateRandom(int length) {
		// Returns raw bytes, unlike genSecureRandom; these serve as the IV.
		byte[] random = new byte[length];
		SecureRandom secureRandom = new SecureRandom();
		secureRandom.nextBytes(random);
		return random;
	}

	/**
	 * Cała operacja szyfrowania jest wykonywana we wskazanym algoritmie, tu
	 * tworzone są klucze oraz wektor IV
	 */
	@Override
	public String encryptBinaryWithAESToBase64(byte[] data, String publicKey, String algorithmMethod, String algorithmMethodAES, boolean defaultProvider)
			throws DocryptException {
		// Runs outside the try because genKey already throws DocryptException.
		Key key = genKey(algorithmMethodAES, defaultProvider);
		try {
			// szyfrowanie wygenerowanego klucza za pomocą RSA
			byte[] keyAesEncrypted = encryptBinary(key.getEncoded(), publicKey, algorithmMethod, defaultProvider);
			// generowanie wektora inicjującego IV
			IvParameterSpec ivspec = new IvParameterSpec(generateRandom(IV_SIZE_AES));
			// Zapisujemy dlugość rozmiaru klucza zaszyfrowanego(jako dlugość 4 bajtów) +
			// zaszyfrowany klucz + zaszyfrowany wektor iv + dane zaszyfrowane algorytmem
			// AES
			byte[] encoded = ArrayUtils.addAll(new byte[0], reverseBytes(ByteBuffer.allocate(4).putInt(keyAesEncrypted.length).array()));
			encoded = ArrayUtils.addAll(encoded, keyAesEncrypted);
			// The 16-byte IV is RSA-encrypted into one 256-byte block, the same length as the
			// encrypted 16-byte key; the decrypt side relies on the two being equal.
			encoded = ArrayUtils.addAll(encoded, encryptBinary(ivspec.getIV(), publicKey, algorithmMethod, defaultProvider));

			Cipher cipher;
			if (defaultProvider)
				cipher = Cipher.getInstance(algorithmMethodAES);
			else
				cipher = Cipher.getInstance(algorithmMethodAES, BouncyCastleProvider.PROVIDER_NAME);
			// The cipher uses the same key and IV that were just written into the header, so the
			// receiver can rebuild both.
			cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
			byte[] encrypted = cipher.doFinal(data);
			// Output is Base64 of the header followed by the AES ciphertext.
			return new String(Base64.encodeBase64(ArrayUtils.addAll(encoded, encrypted)));
		} catch (InvalidKeyException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (NoSuchProviderException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (NoSuchPaddingException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (InvalidAlgorithmParameterException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (IllegalBlockSizeException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		} catch (BadPaddingException e) {
			LogUtil.log(e);
			throw new DocryptException(e.getClass().getName(), e);
		}
	}

	/**
	 * Generowanie klucza AES128
	 */
	private Key genKey(String algorithmMethod, boolean defaultProvider) throws DocryptException {
		try {
			KeyGenerator keyGenerator = null;
			if (defaultProvider)
				keyGenerator = KeyGenerator.getInstance(AES_METHOD);
			else
				keyGenerator = KeyGenerator.getInstance(AES_METHOD, BouncyCastleProvider.PROVIDER_NAME);
			// Key algorithm and size are fixed: AES, 128 bits.
			keyGenerator.init(KEY_SIZE_AES);
			return keyGenerator.generateKey();
		} catch (Exception e) {
			LogUtil.log(e);
			throw new DocryptException(e);
		}
	}

	/**
	 * Deszyfrowanie wiadomości wcześniej zaszyfrowanej za pomocą konkretnego
	 * klucza i wektora
	 */
	@Override
	public byte[] decryptBinaryWithAESFromBase64(String base64, String privateKey, String algorithmMethod, String algorithmMethodAES,
			boolean defaultProvider) throws DocryptException {
		// The data is parsed in the order it was written. Bytes 0-3 hold the little-endian length
		// n, the next n bytes the encrypted key, the next n the encrypted IV, and the rest the AES
		// ciphertext. For n = 256 the key is bytes 4-260, the IV 260-516 and the payload starts at
		// 516. ArrayUtils.subarray clamps out-of-range indices instead of throwing.
		byte[] data = Base64.decodeBase64(base64.getBytes());
		// rozmiar klucza zaszyfrowanego RSA
		int keyRSALength = bytesToInt(reverseBytes(ArrayUtils.subarray(data, 0, 4)), 0);
		// deszyfrowanie klucza za pomocą RSA
		byte[] key = decryptBinary(ArrayUtils.subarray(ArrayUtils.clone(data), 4, keyRSALength + 4), privateKey, algorithmMethod, defaultProvider);
		try {
			Cipher cipher;
			if (defaultProvider)
				cipher = Cipher.getInstance(algorithmMethodAES);
			else
				cipher = Cipher.getInstance(algorithmMethodAES, BouncyCastleProvider.PROVIDER_NAME);
			// The encrypted IV is read as n bytes, the same length as the encrypted key.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, AES_METHOD), new IvParameterSpec( // deszyfrowanie wektora
					// IV za pomocą RSA
					decryptBinary(ArrayUtils.subarray(ArrayUtils.clone(data), keyRSALength + 4, keyRSALength * 2 + 4), privateKey, algorithmMethod,
							defaultProvider)));
			return cipher.doFinal(ArrayUtils.subarray(data, keyRSALength * 2 + 4, data.length));
		} catch (NoSuchAlgorithmException e1) {
			LogUtil.log(e1);
			throw new DocryptException(e1);
		} catch (NoSuchPaddingException e1) {
			LogUtil.log(e1);
			throw new DocryptException(e1);
		} catch (NoSuchProviderException e1) {
			LogUtil.log(e1);
			throw new DocryptException(e1);
		} catch (InvalidKeyException e) {
			LogUtil.log(e);
			throw new DocryptException(e);
		} catch (InvalidAlgorithmParameterException e) {
			LogUtil.log(e);
			throw new DocryptException(e);
		} catch (IllegalBlockSizeException e) {
			LogUtil.log(e);
			throw new DocryptException(e);
		} catch (BadPaddingException e) {
			LogUtil.log(e);
			throw new DocryptException(e);
		}
	}

	/**
	 * Przekształca bajty na typ int
	 */
	private int bytesToInt(byte[] bytes, int offset) {
		// Folds bytes most-significant first. With offset 0, as its only caller passes, 00 00 01
		// 00 gives 256; fewer than four bytes give the value of those present.
		int ret = 0;
		for (int i = 0; i < 4 && i + offset < bytes.length; i++) {
			ret <<= 8;
			ret |= bytes[i] & 0xFF;
		}
		return ret;
	}

	private byte[] reverseBytes(byte[] bytes) {
		// Swaps the order of the first four bytes, so the input must hold at least four; any later
		// bytes stay as cloned.
		byte[] tmpBytes = bytes.clone();
		tmpBytes[3] = bytes[0];
		tmpBytes[2] = bytes[1];
		tmpBytes[1] = bytes[2];
		tmpBytes[0] = bytes[3];
		return tmpBytes;
	}

}
