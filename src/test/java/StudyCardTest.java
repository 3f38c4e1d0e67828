import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Studying a card, its fields shown and hidden by keys 1-5, scrolled with up and down. */
public class StudyCardTest extends HeadlessHost {

    @Test
    public void keysShowAndHideFieldsAndDownScrollsATallCard() {
        startSet("All 80 kanji");
        // put information cards back until a character card (only the kanji shown) is dealt
        for (paint(); !painted.contains("Press 2 to display"); paint()) {
            key(Canvas.KEY_POUND);
        }
        // A character card offers key 4 but not key 1.
        assertTrue(painted.contains("Press 4 to display"));
        assertFalse(painted.contains("Press 1 to display"));

        // Key 4 toggles one field, so pressing it twice restores the hint.
        key(Canvas.KEY_NUM4);
        paint();
        assertFalse(painted.contains("Press 4 to display"));
        assertTrue(painted.contains("Press 3 to display"));
        key(Canvas.KEY_NUM4);
        paint();
        assertTrue(painted.contains("Press 4 to display"));

        // Key 5 shows every field at once.
        key(Canvas.KEY_NUM5);
        paint();
        for (String hint : new String[] { "Press 1", "Press 2", "Press 3", "Press 4" }) {
            assertFalse(painted.contains(hint + " to display"));
        }
        assertTrue(painted.contains("IMI"));

        // a card whose last line of meanings starts below the screen
        while (paintedY.get(paintedY.size() - 1) < current().getHeight()) {
            key(Canvas.KEY_POUND);
            key(Canvas.KEY_NUM5);
            paint();
        }
        int top = paintedY.get(0);
        int down = ((Canvas) current()).getKeyCode(Canvas.DOWN);
        display.keyPressed(down);
        // Down is held and repainted on each poll until the first line moves up. The key is
        // released afterwards.
        await(() -> paint() != null && paintedY.get(0) < top);
        display.keyReleased(down);
    }
}
