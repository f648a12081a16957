package pl.selvalor.security.docrypt;

/**
 * Profil sesji z kluczami prywatnymi w pliku JKS
 */
public class DocryptProfileF extends DocryptProfileQ {

    private String privateCertsFile;

    public String getPrivateCertsFile() {
        return privateCertsFile;
    }

    public void setPrivateCertsFile(String privateCertsFile) {
        this.privateCertsFile = privateCertsFile;
    }
}
