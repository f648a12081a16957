/*
 * Initialises Apache XML Security and registers a new factory with the ProviderManager singleton
 * when the class loads. It then builds sessions for the two profile kinds it supports.
 * getApplicability scores DocryptProfileF and DocryptProfileQ as 1 and any other profile as 0, and
 * getInstance returns a DocryptSession or a QualifiedDocryptSession for them, or null otherwise.
 */
package pl.selvalor.security.docrypt.providers.apachexml;

import org.apache.xml.security.Init;

import pl.selvalor.security.docrypt.DocryptProfileF;
import pl.selvalor.security.docrypt.DocryptProfileQ;
import pl.selvalor.security.docrypt.providers.DocryptProfile;
import pl.selvalor.security.docrypt.providers.IProviderFactory;
import pl.selvalor.security.docrypt.providers.ProviderManager;

public class ProviderFactory implements IProviderFactory {
	static {
		Init.init();
		ProviderManager.getInstance().register(new ProviderFactory(ProviderManager.getInstance()));
	}
	static boolean apacheXmlSecInited = false;
    private ProviderManager providerManager;

    public ProviderFactory(ProviderManager manager)
    {
        providerManager = manager;
    }

	@Override
	public int getApplicability(DocryptProfile profile) {
        int result = 0;
        if(profile instanceof DocryptProfileF)
        {
            result = 1;
        }
        else if(profile instanceof DocryptProfileQ)
        {
            result = 1;
        }
        return result;

    }

    @Override
    public Object getInstance(DocryptProfile profile)
    {
		// On the first getInstance call Init.init runs again and the flag is set, so later calls
		// skip it; the flag is static and shared by every factory.
		if(!apacheXmlSecInited){
			Init.init();
			apacheXmlSecInited = true;
		}
        if(profile instanceof DocryptProfileF)
            return new DocryptSession(profile);
        if(profile instanceof DocryptProfileQ)
            return new QualifiedDocryptSession(profile);
        return null;
    }
}
