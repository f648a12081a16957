/*
 * Keeps one shared list of session factories. For a profile, it asks each factory how well it fits
 * and returns a session from the best fit. Factories must be registered first; if no factory
 * scores above zero, the result is null.
 */
package pl.selvalor.security.docrypt.providers;

import java.util.ArrayList;

/**
 * Singleton manager i fabryka docrypt sessions
 */
public class ProviderManager {

    private static ProviderManager instance;
    public static ProviderManager getInstance(){
        if(instance == null){
            instance = new ProviderManager();
        }
        return instance;
    }

    private ArrayList<IProviderFactory> registeredFactories = new ArrayList<IProviderFactory>();

    // wybiera sesje z fabryki o najwyzszym dopasowaniu do profilu
    public IDocryptSession getDocryptSession(DocryptProfile profile){
        int bestApplicability = 0;
        IDocryptSession bestSession = null;
        IProviderFactory prov = null;
        for(int i = 0; i < registeredFactories.size(); i++){
            prov = registeredFactories.get(i);
            // The comparison is strictly greater, so on equal scores the earlier registered
            // factory wins, and a score of 0 is never picked. Each factory that beats the current
            // best builds its own instance.
            if(prov.getApplicability(profile) > bestApplicability){
                   bestApplicability =  prov.getApplicability(profile);
                   bestSession = (IDocryptSession) prov.getInstance(profile);
            }
        }

        return bestSession;
    }

    public void register(IProviderFactory factory){
        registeredFactories.add(factory);
    }
}
