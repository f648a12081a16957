/*
 * The constructor casts the profile to DocryptProfileF, so any other profile type throws
 * ClassCastException.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import pl.selvalor.security.docrypt.DocryptException;
import pl.selvalor.security.docrypt.DocryptProfileF;
import pl.selvalor.security.docrypt.ICertLoader;
import pl.selvalor.security.docrypt.IEncrypter;
import pl.selvalor.security.docrypt.providers.DocryptProfile;
import pl.selvalor.security.docrypt.providers.certloaders.JKSFileCertLoader;

/**
 * Session that signs with keys from a JKS file (DocryptProfileF) and offers encryption. Everything
 * else works as in QualifiedDocryptSession.
 */
public class DocryptSession extends QualifiedDocryptSession {

	private ICertLoader certloader = null;
	private DocryptProfileF profile;

	public DocryptSession(DocryptProfile profile) {
		super(profile);
		this.profile = (DocryptProfileF) profile;
	}

	@Override
	public ICertLoader getPrivateKeyCertLoader() throws DocryptException {
		// The loader is created on first use and then reused, so the keystore path is read once. A
		// later change to the profile's path has no effect on this session.
		if (certloader == null) {
			certloader = new JKSFileCertLoader(profile.getPrivateCertsFile());
		}
		return certloader;
	}

	@Override
	public IEncrypter getEncrypter() throws DocryptException {
		// A fresh Encrypter is returned on every call.
		return new Encrypter();
	}
}
