import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.ui.CommandUI;

/**
 * The tests' launch code: starts a MIDlet in MicroEmulator's headless host, in this JVM, and drives
 * it as the host does, through the DisplayAccess (commands, keys, pointer events).
 */
class HeadlessHost {

    static DisplayAccess display;

    static void launch(String midletClass, String... options) {
        ArrayList<String> args = new ArrayList<String>(Arrays.asList(options));
        // Loads the MIDlet with this JVM's class loader, so tests can cast screens to KanjiCanvas
        // and call the app's classes directly.
        args.add(0, "--usesystemclassloader");
        // The host expects the MIDlet class after the options.
        args.add(midletClass);
        Headless.main(args.toArray(new String[0]));
        // Read once main has returned, from the MIDlet that is running.
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Ends the MIDlet and waits for KanjiQ's game thread to end: its last call to notifyDestroyed would
     * otherwise end the next test's MIDlet.
     */
    @After
    public void destroyMIDlet() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("KanjiCanvas")) {
                    // Join without a timeout: the test waits for as long as the game thread runs.
                    thread.join();
                    break;
                }
            }
        }
    }

    /** Starts KanjiQ behind the expiry check and returns its main menu. */
    static List startGame(String... options) {
        launch("TestKanjiQMIDlet", options);
        await(() -> current() instanceof List);
        return (List) current();
    }

    /** The strings that the last paint drew, and where (y). */
    static final ArrayList<String> painted = new ArrayList<String>();
    static final ArrayList<Integer> paintedY = new ArrayList<Integer>();

    /** Paints the card canvas with its own paint(Graphics) onto a new image. */
    static BufferedImage paint() {
        KanjiCanvas canvas = (KanjiCanvas) current();
        BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        painted.clear();
        paintedY.clear();
        Graphics2D g = image.createGraphics();
        // The clip is set explicitly to the whole image before the canvas's paint runs.
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        // Paints into a separate image and records each drawString. Two calls can then be compared
        // pixel for pixel without touching the host's display.
        canvas.paint(new J2SEDisplayGraphics(g, null) {
            public void drawString(String s, int x, int y, int anchor) {
                painted.add(s);
                paintedY.add(y);
                super.drawString(s, x, y, anchor);
            }
        });
        return image;
    }

    /** Presses a key on the card canvas and waits until it shows another picture or screen. */
    static void key(int keyCode) {
        // Captured before the key is sent, so a repaint caused by the key cannot be missed.
        final int[] before = pixels(paint());
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        await(() -> !(current() instanceof Canvas) || !Arrays.equals(before, pixels(paint())));
    }

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Starts KanjiQ behind the expiry check and a new game of this set, up to its first card. */
    static void startSet(String set, String... options) {
        startGame(options);
        choose("New Game");
        await("Choose Set");
        choose(set);
        await((String) null);
    }

    static Displayable current() {
        return display.getCurrent();
    }

    static void await(BooleanSupplier condition) {
        // Gives up after 10 s and polls every 20 ms. The error names the screen that was showing.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; showing " + describe(current()));
            }
            pause(20);
        }
        pause(50); // the game thread finishes its frame before the next command or key
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the current screen has this title (null: the card canvas) and returns it. */
    static Displayable await(final String title) {
        // String.valueOf turns null into "null" on both sides, so a null title matches a screen
        // with no title.
        await(() -> current() != null && String.valueOf(title).equals(String.valueOf(current().getTitle())));
        return current();
    }

    static Command command(String label) {
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    static void press(String label) {
        Command c = command(label);
        if (c == null) {
            throw new AssertionError("no command " + label + " on " + describe(current()));
        }
        // Sent as if from the current screen, as the host does for a softkey.
        display.commandAction(c, current());
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Chooses an item of the current List, as the select key does. */
    static void choose(String item) {
        List list = (List) current();
        // The item must be present in the list.
        list.setSelectedIndex(Arrays.asList(items(list)).indexOf(item), true);
        display.commandAction(List.SELECT_COMMAND, list);
    }

    /**
     * Every item must be a StringItem. The texts are joined with nothing between them.
     */
    static String text(Displayable form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < ((Form) form).size(); i++) {
            text.append(((StringItem) ((Form) form).get(i)).getText());
        }
        return text.toString();
    }

    private static String describe(Displayable d) {
        return d == null ? "nothing" : d.getClass().getName() + " \"" + d.getTitle() + "\"";
    }
}
