package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import temp.SudokuDeluxe;

/**
 * Test helper: runs the real MIDlet in MicroEmulator without a window and presses its keys and
 * soft keys as a player does. A paint is read back as the texts it draws and the colour of each
 * image it draws. The emulator's files go to a new folder, never to the player's.
 */
public class Phone extends Graphics {

    private static SudokuCanvas canvas;
    // Whether a paint showed the loading screen during the last start.
    public static boolean loadingShown;
    public Vector drawnTexts = new Vector();
    public Vector imageColors = new Vector();

    static {
        try {
            // This runs when the class is initialized, before any start, so "file" record stores
            // go to the new folder.
            System.setProperty("user.home", Files.createTempDirectory("sudoku-home").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A first start: the saved data lives in memory and is gone with the program. */
    public static void start() throws Exception {
        start("memory");
    }

    /**
     * Quits the running program, starts it anew with the record stores in memory or in files
     * (kept from one start to the next), and waits for the title screen.
     */
    public static void start(String rms) throws Exception {
        // instance is static and outlives a start, so the previous value tells the new MIDlet
        // apart from the old one.
        SudokuDeluxe previous = SudokuDeluxe.instance;
        // A test may have quit already; quitting again would save a second time.
        if (canvas != null && canvas.running)
            SudokuDeluxe.quitApp();
        if (canvas != null)
            canvas.loopThread.join();
        // The cached canvas is cleared so that canvas() reads the new MIDlet's canvas.
        canvas = null;
        final String[] args = {"--appclassloader", "system", "--rms", rms, "temp.SudokuDeluxe"};
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // As a daemon, the emulator's thread does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        loadingShown = false;
        long end = System.currentTimeMillis() + 20000;
        // The title screen is known by its soft key text(1).
        while (SudokuDeluxe.instance == previous || canvas() == null || !softKeys().contains(text(1))) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no title screen");
            if (SudokuDeluxe.instance != previous && canvas() != null)
                loadingShown |= paint().shows(text(0));
            Thread.sleep(10);
        }
    }

    /** From the title screen of a first start to the main menu, in English with sound on. */
    public static void toMainMenu() throws Exception {
        // The first fire picks English, first on the language list, and the second answers Yes to
        // sound.
        softKey(text(1));
        fire();
        fire();
        assertShown(text(13));
    }

    /**
     * The canvas of the running MIDlet. It is read from the MIDlet: the emulator does not always
     * make the canvas of a MIDlet started again in the same JVM its current screen.
     */
    public static SudokuCanvas canvas() {
        if (canvas == null && SudokuDeluxe.instance != null) {
            try {
                // The field is private, so it is read by reflection.
                Field field = SudokuDeluxe.class.getDeclaredField("canvas");
                field.setAccessible(true);
                canvas = (SudokuCanvas) field.get(SudokuDeluxe.instance);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return canvas;
    }

    public static Preferences pref() {
        return SudokuDeluxe.instance.pref;
    }

    public static String text(int index) {
        return SudokuDeluxe.instance.font.texts[index];
    }

    /** A paint of the canvas, read back. */
    public static Phone paint() {
        final Phone g = new Phone();
        serially(new Runnable() {
            public void run() {
                canvas().paint(g);
            }
        });
        return g;
    }

    /**
     * Runs on the emulator's event thread, after the paints it has to do, as a phone handles a
     * key: the canvas is not made for a key or a paint while it paints.
     */
    private static void serially(final Runnable runnable) {
        // Anything thrown on the event thread is passed back, so a failed assertion there fails
        // the test.
        final Throwable[] thrown = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(SudokuDeluxe.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    thrown[0] = e;
                }
                done.countDown();
            }
        });
        try {
            // A stuck event thread fails the test after 10 s instead of hanging it.
            if (!done.await(10, TimeUnit.SECONDS))
                throw new AssertionError("the event thread did not answer");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Errors are rethrown as they are, so an AssertionError keeps its message.
        if (thrown[0] instanceof Error)
            throw (Error) thrown[0];
        if (thrown[0] != null)
            throw new RuntimeException(thrown[0]);
    }

    public boolean shows(String s) {
        return drawnTexts.contains(s);
    }

    /** How many images of this colour the paint drew. */
    public int count(int rgb) {
        // getRGB returns the alpha byte, 0xFF when opaque, so the colour gets it too: 0xFF0000
        // becomes 0xFFFF0000.
        Integer color = new Integer(rgb | 0xFF000000);
        int n = 0;
        for (int i = 0; i < imageColors.size(); i++)
            if (imageColors.elementAt(i).equals(color))
                n++;
        return n;
    }

    public static void assertShown(String s) {
        Phone g = paint();
        if (!g.shows(s))
            throw new AssertionError("\"" + s + "\" not in " + g.drawnTexts);
    }

    /** Waits until a paint shows the text. */
    public static void waitFor(String s) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!paint().shows(s)) {
            // After the deadline, assertShown throws with the texts that were drawn.
            if (System.currentTimeMillis() > end)
                assertShown(s);
            Thread.sleep(10);
        }
    }

    public static void key(final int keyCode) {
        serially(new Runnable() {
            public void run() {
                canvas().keyPressed(keyCode);
            }
        });
    }

    /** Presses each key of the text: digits, '*' and '#'. */
    public static void keys(String s) {
        for (int i = 0; i < s.length(); i++)
            key(s.charAt(i));
    }

    public static void action(int gameAction, int times) {
        for (int i = 0; i < times; i++)
            key(canvas().getKeyCode(gameAction));
    }

    public static void fire() {
        action(Canvas.FIRE, 1);
    }

    public static void up(int times) {
        action(Canvas.UP, times);
    }

    public static void down(int times) {
        action(Canvas.DOWN, times);
    }

    public static void left(int times) {
        action(Canvas.LEFT, times);
    }

    public static void right(int times) {
        action(Canvas.RIGHT, times);
    }

    /** The labels of the soft keys shown now. */
    public static Vector softKeys() {
        Vector labels = new Vector();
        Vector commands = commands();
        for (int i = 0; i < commands.size(); i++)
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        return labels;
    }

    public static void softKey(String label) {
        Vector commands = commands();
        for (int i = 0; i < commands.size(); i++) {
            final Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                serially(new Runnable() {
                    public void run() {
                        // The command is handled on the event thread, as a key is.
                        canvas().commandAction(command, canvas());
                    }
                });
                return;
            }
        }
        throw new AssertionError("no soft key " + label + " in " + softKeys());
    }

    /** The emulator's list of the commands on the soft keys. */
    private static Vector commands() {
        if (canvas() == null)
            return new Vector();
        try {
            // getCommands is not public, so it is reached by reflection.
            Method method = Displayable.class.getDeclaredMethod("getCommands");
            method.setAccessible(true);
            return (Vector) method.invoke(canvas());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public void drawString(String s, int x, int y, int anchor) {
        // Only the text is kept, not where it is drawn.
        drawnTexts.addElement(s);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        int[] pixel = new int[1];
        // Only the top-left pixel is read, so an image counts by the colour of that pixel.
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        imageColors.addElement(new Integer(pixel[0]));
    }

    /**
     * Clip, colour, font and shapes are ignored; a paint is read back only as texts and images.
     */
    public void setClip(int x, int y, int width, int height) {
    }

    public void setColor(int rgb) {
    }

    public void setColor(int red, int green, int blue) {
    }

    public void setFont(Font font) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void drawRect(int x, int y, int width, int height) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }
}
