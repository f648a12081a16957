package pl.selvalor.security.docrypt;

import java.util.Date;

/**
 * Kapsułkuje wynik weryfikacji dokumentu
 */
public class VerifyResult {

    /**
     * These are overall states. getAllOk treats INCOMPLETE the same as FAILED.
     */
    public static final int ALLOK = 0; //wszystko OK
    public static final int INCOMPLETE = 1; // nie udalo sie w pelni sprawdzic
    public static final int FAILED = 2; // weryfikacja nieudana

    /**
     * D_NONE means no detail has been set yet. Every new result starts with it.
     */
    public static final int D_NONE = -1;

    /**
     * Detail codes are grouped by name: D_INCOMPLETE_* are 1 to 4 and D_INVALID_* are 10 to 13.
     * Nothing here ties a detail code to a matching state.
     */
    public static final int D_ALLOK = 0; // wszystko ok
    public static final int D_INCOMPLETE_CLOSESTCRLVALID = 1; //Brak aktualnej listy CRL - sprawdzono z ostatniej dostepnej listy CRL
    public static final int D_INCOMPLETE_CERTSUSPENDED = 2; //Certyfikat jest wstrzymany

    public static final int D_INCOMPLETE_NOCRL = 3; //brak listy CRL
    public static final int D_INCOMPLETE_FETCHEDCRLNOTVALID = 4; //Pobrana lista CRL jest nieprawidlowa
    
    public static final int D_INVALID_INTEGRITY = 10; //Wykryto uszkodzenie dokumentu
    public static final int D_INVALID_CERTREVOKED = 11; // certyfikat odwolany
    public static final int D_INVALID_CERTNOTVALID = 12; // certyfikat niewazny w czasie podpisania
    public static final int D_INVALID_CERTNOTTRUSTED = 13; // certyfikat nie zaufany - nie udalo sie zbudowac lancucha certyfikatow
    
    private int state;
    private int details;
    private ICert signerCert;
    private Date nextCheck;
    private Date signatureDate;
    private String signedAttributes;
    private String unsignedAttributes;


    public VerifyResult(int state) {
        this.state = state;
        this.details = D_NONE;
    }

    public Date getNextCheck() {
        return nextCheck;
    }

    public void setNextCheck(Date nextCheck) {
        this.nextCheck = nextCheck;
    }

    public Date getSignatureDate() {
        return signatureDate;
    }

    public void setSignatureDate(Date signatureDate) {
        this.signatureDate = signatureDate;
    }


    public ICert getSignerCert() {
        return signerCert;
    }

    public void setSignerCert(ICert signerCert) {
        this.signerCert = signerCert;
    }

    public int getState() {
        return state;
    }

    /**
     * setState(ALLOK) fills in D_ALLOK only while details is still D_NONE, so a detail set earlier
     * wins. Changing the state away from ALLOK later leaves D_ALLOK in place.
     */
    public void setState(int state) {
        this.state = state;
        if (details == D_NONE && state == ALLOK) {
            details = D_ALLOK;
        }
    }
    
    /**
     * This returns true only for ALLOK.
     */
    public boolean getAllOk(){
        if(this.state == ALLOK){
            return true;
        }

        return false;
    }

    public int getDetails() {
        return details;
    }

    /**
     * Any int is accepted, with no range check.
     */
    public void setDetails(int details) {
        this.details = details;
    }

    public String getUnsignedAttributes() {
        return unsignedAttributes;
    }

    /**
     * The parameter name differs from the field, but it sets unsignedAttributes.
     */
    public void setUnsignedAttributes(String nonSignedAttributes) {
        this.unsignedAttributes = nonSignedAttributes;
    }  

    public String getSignedAttributes() {
        return signedAttributes;
    }

    public void setSignedAttributes(String signedAttributes) {
        this.signedAttributes = signedAttributes;
    }  
}
