/*
 * MIDlet entry point that, when constructed, reads the application descriptor properties into
 * static fields and builds the one GameScreen. It then shows that screen each time the platform
 * starts or resumes the app. The static fields and instance act as shared global settings.
 * readProperty goes through instance, so the constructor assigns it before reading any property.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Slyder extends MIDlet {

    public static String appVersion;
    public static String appName;
    public static String vendor;
    public static boolean midp20;
    public static boolean reservedFlag;
    public static boolean soundPresent;
    public static boolean softKeySwap;
    public static boolean soundDefault;
    public static boolean exitLinkEnabled;
    public static String exitLink;
    public static String exitUrl;
    public static Slyder instance;
    private GameScreen screen;
    public static int language;
    public static int forcedWidth;
    public static int forcedHeight;
    public static boolean pauseState;
    public static boolean chooseLanguage;
    public static boolean languageForced;
    
    public static void quit() {
        // Does nothing if no Slyder has been constructed yet, because instance would still be
        // null.
        if (instance != null) instance.notifyDestroyed();
    }

    public final void startApp() {
        // Runs on the first start and again on every resume, so the same screen is shown again
        // each time.
        Display.getDisplay(this).setCurrent(screen);
    }
    public final void pauseApp() {}
    public final void destroyApp(boolean unconditional) {}

    public Slyder() {
        // This must come first: every readProperty call below goes through instance.
        instance = this;
        language = -1;
        appVersion = readProperty("MIDlet-Version");
        appName = readProperty("MIDlet-Name");
        vendor = readProperty("MIDlet-Vendor");
        forcedWidth = -1;
        forcedHeight = -1;
        // parseInt throws on a missing (null) or non-numeric property, so the value stays -1 in
        // that case.
        try { forcedWidth = Integer.parseInt(readProperty("FORCEDSCREENWIDTH")); } catch (Exception ignored) {}
        try { forcedHeight = Integer.parseInt(readProperty("FORCEDSCREENHEIGHT")); } catch (Exception ignored) {}
        String profile;
        // startsWith already covers the exact match, so any profile string that begins with
        // MIDP-2.0 sets the flag.
        if ((profile = readProperty("MicroEdition-Profile")) != null &&
            (profile.startsWith("MIDP-2.0") || profile.equals("MIDP-2.0"))) {
            midp20 = true;
        }
        String swapKeys;
        if ((swapKeys = readProperty("SOFTKEYSWAP")) != null &&
            (swapKeys.equals("Y") || swapKeys.equals("y"))) {
            softKeySwap = true;
        }
        // Both sound flags start true, and only an explicit N or n clears them; an absent or other
        // value leaves them on.
        soundPresent = true;
        String sp;
        if ((sp = readProperty("SOUNDPRESENT")) != null &&
            (sp.equals("N") || sp.equals("n"))) {
            soundPresent = false;
        }
        soundDefault = true;
        String sd;
        if ((sd = readProperty("SOUNDDEFAULT")) != null &&
            (sd.equals("N") || sd.equals("n"))) {
            soundDefault = false;
        }
        // The exit link is read only on MIDP 2.0. It is enabled only when both properties exist
        // and neither equals DISABLED in any letter case.
        if (midp20) {
            exitLink = readProperty("UNITYEXITLINK");
            exitUrl = readProperty("UNITYEXITURL");
            if (exitLink != null && exitUrl != null &&
                !exitLink.toUpperCase().equals("DISABLED") &&
                !exitUrl.toUpperCase().equals("DISABLED")) {
                exitLinkEnabled = true;
            }
        }
        // The screen is built last, once every static setting above has been filled in.
        screen = new GameScreen();
    }

    public static String readProperty(String key) {
        return instance.getAppProperty(key);
    }
}
