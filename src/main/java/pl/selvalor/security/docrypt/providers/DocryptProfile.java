package pl.selvalor.security.docrypt.providers;

/**
 * Profil konfiguracji przekazywany do fabryk providerow docrypt
 */
public class DocryptProfile {
}
