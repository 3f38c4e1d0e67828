/*
 * Runs KanjiQ on a resizable emulated device so that pointer events reach the drawing screen, and
 * reads ink from the host's display image. The first test drags one stroke, checks pixels along it
 * and away from it, toggles the small kanji with key 1, then clears the stroke and goes back to
 * the card. The other tests build or load an ImageFont and read its pixels to check the glyph rows
 * and the line breaks under a narrow clip.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Drawing a kanji with the stylus, on a device with pointer events. */
public class DrawKanjiTest extends HeadlessHost {

    /** Whether the host's screen is dark at this point of the canvas. */
    static boolean dark(int x, int y) {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage();
        // A pixel counts as dark when its low (blue) byte is below 0x80. The canvas y is shifted
        // by the paintable area's top, because the display image's coordinates start above the
        // canvas.
        return (screen.getRGB(x, y + device.getDisplayPaintable().y) & 0xff) < 0x80;
    }

    /** The dark pixels where the drawing screen shows the kanji. */
    static int kanjiInk() {
        int ink = 0;
        // The count covers the 14×14 square from (1,1) to (14,14), so it ranges from 0 to 196
        // pixels.
        for (int x = 1; x <= 14; x++) {
            for (int y = 1; y <= 14; y++) {
                ink += dark(x, y) ? 1 : 0;
            }
        }
        return ink;
    }

    @Test
    public void strokeIsDrawnClearedAndBackReturnsToTheCard() {
        startSet("Kanji 1-20", "--device", "org/microemu/device/resizable/device.xml");

        press("Draw Kanji");
        // The drawing screen is recognised by having Clear Screen and no CORRECT command.
        await(() -> command("Clear Screen") != null && command("CORRECT") == null);
        // The drag goes from (20,60) to (100,100), a slope of 40/80 = 1/2, so the stroke lies on y
        // = 60 + (x − 20)/2. For example, x = 60 gives y = 80, the point that the next line waits
        // for.
        display.pointerPressed(20, 60);
        display.pointerDragged(100, 100);
        display.pointerReleased(100, 100);
        await(() -> dark(60, 80));
        for (int x = 30; x <= 90; x += 10) {
            // The samples run from x = 30, y = 65 to x = 90, y = 95.
            assertTrue("stroke at x=" + x, dark(x, 60 + (x - 20) / 2));
        }
        // (60,120) is 40 pixels below the stroke, so it must stay light.
        assertFalse(dark(60, 120));

        // The test records the starting state rather than assuming it, and then expects key 1 to
        // flip it.
        final boolean shown = kanjiInk() > 0;
        display.keyPressed(Canvas.KEY_NUM1);
        await(() -> (kanjiInk() > 0) != shown);

        press("Clear Screen");
        await(() -> !dark(60, 80));
        press("Back");
        await(() -> command("CORRECT") != null && command("Clear Screen") == null);
        assertNotNull(command("Draw Kanji"));
    }

    /** A one-glyph font ('A') of this cell width, a row of 16 bits (0 = ink) for each given row. */
    static ImageFont font(int width, int... rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeChars("test font           ");
        // After a 20-character name written as UTF-16 come eight header shorts: the cell width,
        // the row count, four zeros, then 1 and 'A'. One short per row follows.
        for (int value : new int[] { width, rows.length, 0, 0, 0, 0, 1, 'A' }) {
            out.writeShort(value);
        }
        for (int row : rows) {
            out.writeShort(row);
        }
        return new ImageFont(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null, 0xffffff, 0);
    }

    static boolean ink(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xff) < 0x80;
    }

    @Test
    public void glyphRowsAreReadFromTheirOwnBytesForAnyCellWidth() throws IOException {
        startGame();
        // The width is 6, yet each row still takes a whole 16-bit short. Row 0 (0x7fff) has its
        // top bit 0, which is ink at x = 0, while row 1 (0xffff) has none there.
        Image narrow = (Image) font(6, 0x7fff, 0xffff).bitmap;
        assertTrue(ink(narrow, 0, 0));
        assertFalse(ink(narrow, 0, 1));

        // At width 16, 0x7fff leaves x = 15 without ink, and 0xfffe has its lowest bit 0, which is
        // ink at x = 15 in row 1.
        Image wide = (Image) font(16, 0x7fff, 0xfffe).bitmap;
        assertTrue(ink(wide, 0, 0));
        assertFalse(ink(wide, 15, 0));
        assertTrue(ink(wide, 15, 1));
    }

    @Test
    public void aClipNarrowerThanOneGlyphLeavesOneGlyphALine() {
        startGame();
        ImageFont font = new ImageFont(new DataInputStream(getClass().getResourceAsStream("/kfont.bin")),
                "一".toCharArray(), 0xffffff, 0);
        Image image = Image.createImage(30, 30);
        Graphics g = image.getGraphics();
        // The clip is 10 pixels wide, narrower than one glyph.
        g.setClip(0, 0, 10, 30);
        font.drawString(g, "一", 1, 1, Graphics.LEFT | Graphics.TOP, 0);
        assertTrue(ink(image, 5, 7));
        // Under the narrow clip each glyph takes a line of its own, so two glyphs make 2 lines.
        // countRows agrees with a width of 9.
        assertEquals(2, font.drawString(g, "一一", 1, 1, Graphics.LEFT | Graphics.TOP, 14));
        assertEquals(2, font.countRows("一一", 9));
    }
}
