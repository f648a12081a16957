/*
 * CMS attribute with a fixed type identifier whose single value is read from a DER resource stored
 * next to this class on the classpath. Each construction reloads and parses that resource.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;

public class CLIDEInfo extends Attribute {
    private static DERObjectIdentifier ATTR_TYPE = new DERObjectIdentifier("1.2.616.1.113527.3.1.1.2"); //$NON-NLS-1$
    
    public CLIDEInfo() {
        super(ATTR_TYPE, new DERSet(readDefaultValue()));
    }
    
    /**
     * A missing resource or unparsable bytes raise unchecked exceptions, so they surface from the
     * constructor. Once the stream is opened, it is closed whether parsing succeeds or fails.
     */
    private static DEREncodable readDefaultValue() {
        String resource = "/pl/pelritec/procertum/util/CLIDEInfo.der"; //$NON-NLS-1$
        InputStream in = CLIDEInfo.class.getResourceAsStream(resource);
        if (in == null) {
            throw new RuntimeException("Can't load resource: " + resource); //$NON-NLS-1$
        }
        try {
            return ASN1Sequence.fromByteArray(IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new RuntimeException("Can't parse resource: " + resource, e); //$NON-NLS-1$
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
