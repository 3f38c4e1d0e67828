/*
 * Sets up the MIDlet life cycle: startApp creates and starts one KanjiCanvas, destroyApp stops it
 * and signals destruction, and readProperty returns trimmed descriptor attributes unless
 * propertiesBlocked is set.
 */
import javax.microedition.midlet.MIDlet;

public class KanjiQMIDlet extends MIDlet {

    private KanjiCanvas engine;
    public boolean propertiesBlocked;

    protected void startApp() {
        // startApp runs again after a pause, and this check keeps a resume from starting a second
        // canvas.
        if (engine == null) {
            engine = new KanjiCanvas();
            engine.start(this);
        }
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean aborted) {
        if (engine != null) {
            engine.stopGame();
        }
        notifyDestroyed();
    }

    public String readProperty(String prop) {
        if (propertiesBlocked) {
            return null;
        }

        String s = getAppProperty(prop);

        if (s != null) {
            s = s.trim();
        }

        return s;
    }
}
