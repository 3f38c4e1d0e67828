/*
 * Checks the main menu's three items and the five sets offered by Choose Set. Back from the set
 * list returns to the menu, and choosing a set opens the card canvas with each of its six game
 * commands present.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The main menu, and a new game from a chosen set of the shipped kanji data. */
public class NewGameTest extends HeadlessHost {

    @Test
    public void menuListsTheSetsAndAChosenSetDealsCards() {
        List menu = startGame();
        assertArrayEquals(new String[] { "New Game", "Help", "About" }, items(menu));

        choose("New Game");
        List sets = (List) await("Choose Set");
        assertArrayEquals(new String[] { "All 80 kanji", "Kanji 1-20", "Kanji 21-40", "Kanji 41-60",
                "Kanji 61-80" }, items(sets));
        // Back from Choose Set returns to the main menu without starting a game.
        press("Back");
        await("KanjiQ");

        choose("New Game");
        await("Choose Set");
        choose("Kanji 21-40");
        assertTrue(await((String) null) instanceof Canvas);
        // Each label is passed as the assertion message, so a missing command is named in the
        // failure.
        for (String label : new String[] { "CORRECT", "INCORR.", "Status", "Help", "Save Game", "Exit Game" }) {
            assertNotNull(label, command(label));
        }
    }
}
