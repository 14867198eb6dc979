/*
 * Application entry point: the constructor keeps this instance and creates the Game screen and the
 * Display, and startApp then shows that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private static Game mainScreen;
    private static Display display;
    private static GameMidlet app;

    public GameMidlet() {
        try {
            getAppProperty("URL");
            app = this;
            mainScreen = new Game();
            display = Display.getDisplay(this);
        } catch (Exception e) {
        }
    }

    protected void startApp() {
        display.setCurrent(mainScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Needs the instance stored by the constructor; app is null afterwards, so only the first call
     * can succeed.
     */
    public static void quit() {
        app.destroyApp(true);
        app.notifyDestroyed();
        app = null;
    }
}
