package remote;

/**
 * Settings of the app catalog. The start screen overwrites the links and ads with those that the
 * catalog sends; apiHost is where the catalog server is, a run points it at another host.
 */
public class AppConfig {

    public static String apiHost = "http://appcatalog.example/";
    public static String appKey = "writesmsbyvoice";

    public static String acLink = "";
    public static String privacyLink = "http://appcatalog.example/privacy_policy.html";
    public static String bannerAd = "";
    public static String bannerLink = "";
    public static String fullscrAd = "";
    public static String fullscrLink = "";
    public static String shareText = "Write your SMS by voice: market://details?id=com.norbera.writesmsbyvoice";
}
