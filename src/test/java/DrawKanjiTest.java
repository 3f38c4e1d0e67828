import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 8: drawing a kanji with the stylus, on a device with pointer events. */
public class DrawKanjiTest extends HeadlessHost {

    /** Whether the host's screen is dark at this point of the canvas. */
    static boolean dark(int x, int y) {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) device.getDisplayImage()).getImage();
        return (screen.getRGB(x, y + device.getDisplayPaintable().y) & 0xff) < 0x80;
    }

    /** The dark pixels where the drawing screen shows the kanji. */
    static int kanjiInk() {
        int ink = 0;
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
        await(() -> command("Clear Screen") != null && command("CORRECT") == null);
        display.pointerPressed(20, 60);
        display.pointerDragged(100, 100);
        display.pointerReleased(100, 100);
        await(() -> dark(60, 80));
        for (int x = 30; x <= 90; x += 10) {
            assertTrue("stroke at x=" + x, dark(x, 60 + (x - 20) / 2));
        }
        assertFalse(dark(60, 120));

        final boolean shown = kanjiInk() > 0;
        display.keyPressed(Canvas.KEY_NUM1);
        await(() -> (kanjiInk() > 0) != shown);

        press("Clear Screen");
        await(() -> !dark(60, 80));
        press("Back");
        await(() -> command("CORRECT") != null && command("Clear Screen") == null);
        assertNotNull(command("Draw Kanji"));
    }
}
