package uni.UNIE80CCD8;

public final class BuildConfig {
    /** App Id （应用标识） **/
    public final static String APPLICATION_ID = "uni.UNIE80CCD8";

    public final static String OAK = "YOUR_OAK";

    public final static String UTSVersion = "45383043434438";


    public final static boolean DEBUG = false;
    public final static int VERSION_CODE = 402;
    public final static String VERSION_NAME = "4.0.2";
    public final static String BUILD_TYPE = "release";
}
