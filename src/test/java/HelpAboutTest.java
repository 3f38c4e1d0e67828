/*
 * Walks the Help list from the main menu and from a card. It checks the five topic names and the
 * Controls text, and that Back goes from the topic to the list and then to whichever screen opened
 * Help. The About form's title and text are checked, and its Back returns to the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Help topics, from the menu and from a card, and the About form. */
public class HelpAboutTest extends HeadlessHost {

    static void readControlsTopic() {
        assertArrayEquals(new String[] { "Overview", "Kanji Character Cards", "Kanji Information Cards",
                "Controls", "Drawing Kanji" }, items((List) await("Help")));
        choose("Controls");
        assertTrue(text(await("Controls")).contains("toggled using the keys 1-4"));
        press("Back");
        await("Help");
        // This second Back leaves Help for the screen that opened it, so each caller waits for its
        // own screen next.
        press("Back");
    }

    @Test
    public void helpReturnsToTheListThenToWhereItWasOpened() {
        startGame();
        choose("Help");
        readControlsTopic();
        await("KanjiQ");

        choose("New Game");
        await("Choose Set");
        choose("Kanji 1-20");
        await((String) null);
        // On a card, Help is a command, while on the menu it is a list item.
        press("Help");
        readControlsTopic();
        assertTrue(await((String) null) instanceof Canvas);
    }

    @Test
    public void aboutShowsTitleAndSiteAndBackReturnsToTheMenu() {
        startGame();
        choose("About");
        String about = text(await("About"));
        // The form's text is its StringItems' text joined together, so the title line between
        // newlines comes first.
        assertTrue(about, about.startsWith("\nKanjiQ\n"));
        assertTrue(about, about.contains("please visit www.learning-apps.example"));
        assertTrue(about, about.contains("Copyright Alex Sample"));
        press("Back");
        assertTrue(await("KanjiQ") instanceof List);
    }
}
