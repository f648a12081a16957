/*
 * Joins the private-key certificate and X.509 certificate contracts in one type.
 */
package pl.selvalor.security.docrypt.providers.util;

import pl.selvalor.security.docrypt.IPrivateKeyCert;
import pl.selvalor.security.docrypt.IX509Cert;

public interface IX509PrivateKeyCert extends IPrivateKeyCert, IX509Cert
{
}
