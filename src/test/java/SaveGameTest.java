/*
 * Plays part of a game and checks that Continue Game brings back the same card pixels and status
 * counts. This is checked for both the Save Game command and the Save and exit choice. Exiting a
 * game that was never saved leaves Continue Game out of the menu, and Back from the exit list
 * returns to the card.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Saving a game, leaving it, and continuing it from the menu. */
public class SaveGameTest extends HeadlessHost {

    static String counts() {
        press("Status");
        String status = text(await("Status"));
        press("Back");
        await((String) null);
        // The duration is cut off because it keeps changing, which leaves only the counts to
        // compare.
        return status.substring(0, status.indexOf("Game duration"));
    }

    static void exitGame(String choice) {
        press("Exit Game");
        await("Exit Game");
        choose(choice);
    }

    static void continueGame(int[] card, String counts) {
        assertTrue(Arrays.asList(items((List) await("KanjiQ"))).contains("Continue Game"));
        choose("Continue Game");
        await((String) null);
        // The continued game must draw exactly the pixels that the saved card showed.
        assertArrayEquals(card, pixels(paint()));
        assertEquals(counts, counts());
    }

    @Test
    public void savedGameContinuesWithTheSameCardAndCounts() {
        startSet("Kanji 1-20");
        exitGame("Back");
        assertTrue(await((String) null) instanceof Canvas);
        exitGame("Exit without saving");
        // Leaving without any save must not offer Continue Game.
        assertFalse(Arrays.asList(items((List) await("KanjiQ"))).contains("Continue Game"));

        choose("New Game");
        await("Choose Set");
        choose("Kanji 1-20");
        await((String) null);
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_STAR);
        String counts = counts();
        int[] card = pixels(paint());
        press("Save Game");
        key(Canvas.KEY_NUM5); // handled in the same frame as the command, after it
        // The game was saved by the command just before, so it continues even though this exit
        // does not save.
        exitGame("Exit without saving");
        continueGame(card, counts);

        key(Canvas.KEY_STAR);
        counts = counts();
        card = pixels(paint());
        // This time the exit itself saves, after one more correct answer.
        exitGame("Save and exit");
        continueGame(card, counts);
    }
}
