package pl.selvalor.security.docrypt;

/**
 * Certyfikat wraz z kluczem prywatnym
 */
public interface IPrivateKeyCert extends ICert {
}
