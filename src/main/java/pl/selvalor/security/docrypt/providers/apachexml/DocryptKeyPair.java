/*
 * Exposes a java.security.KeyPair as Base64 text. Each getter encodes the key's getEncoded() bytes
 * with Commons Codec on every call, without line breaks.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import java.security.KeyPair;

import org.apache.commons.codec.binary.Base64;

import pl.selvalor.security.docrypt.IDocryptKeyPair;

/**
 * Para kluczy: publiczny X.509 i prywatny PKCS#8, oba w Base64
 */
public class DocryptKeyPair implements IDocryptKeyPair {

	private KeyPair keyPair;

	public DocryptKeyPair(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	@Override
	public String getPublicKey() {
		// The Base64 output is ASCII, so the default-charset String conversion keeps it intact.
		return new String(Base64.encodeBase64(keyPair.getPublic().getEncoded()));
	}

	@Override
	public String getPrivateKey() {
		return new String(Base64.encodeBase64(keyPair.getPrivate().getEncoded()));
	}
}
