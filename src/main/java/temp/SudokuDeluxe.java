package temp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameFont;
import unnamed.Preferences;
import unnamed.SudokuCanvas;

/**
 * The MIDlet: it reads the saved preferences and the texts, then shows the game canvas.
 */
public class SudokuDeluxe extends MIDlet {

    public static SudokuDeluxe instance;
    public GameFont font;
    public Preferences pref;
    private SudokuCanvas canvas;

    /**
     * Only the first call starts the game. Later calls resume it after a pause. The images load
     * on their own thread, because the phone shows the canvas and its loading bar only once
     * startApp has returned.
     */
    protected void startApp() {
        if (canvas != null)
            return;
        // instance is set before anything else, because quitApp reaches the canvas and the
        // preferences only through it.
        instance = this;
        pref = new Preferences();
        font = new GameFont();
        font.loadLanguage(pref.language);
        canvas = new SudokuCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // The loop thread is started before loadImages runs, so it already runs while the images
        // are still loading.
        canvas.loopThread.start();
        new Thread() {
            public void run() {
                canvas.loadImages();
            }
        }.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // This saves the game just as quitApp does, so a close by the phone keeps it too.
        pref.saveGame();
    }

    public static void quitApp() {
        instance.canvas.running = false;
        instance.pref.saveGame();
        instance.notifyDestroyed();
    }
}
