/*
 * Drives a game of the "Kanji 1-20" set through the headless host. On the card canvas # answers a
 * card wrong and * answers it right. The first test makes one miss and enough correct answers to
 * reach Results, checks its totals, and Finish returns to the main menu. The second test opens
 * Status after one wrong and one right answer, checks each count, and Back returns to the card
 * canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Answering cards until the results, and the status of a game under way. */
public class AnswerTest extends HeadlessHost {

    @Test
    public void everyCardRecognisedEndsOnResultsAndFinishReturnsToTheMenu() {
        startSet("Kanji 1-20");
        key(Canvas.KEY_POUND);
        for (int i = 0; i < 40; i++) {
            // The 40 presses of * answer 39 cards right first time and also the card missed by #,
            // which needs one more correct answer.
            key(Canvas.KEY_STAR);
        }
        String results = text(await("Results"));
        assertTrue(results, results.contains("Total no. of cards: 40"));
        assertTrue(results, results.contains("Correct first time: 39"));
        assertTrue(results, results.contains("Incorrect: 1"));
        // Only the hours and minutes are checked, since the seconds depend on how long the run
        // takes.
        assertTrue(results, results.contains("Game duration: 0:00:"));

        press("Finish");
        await("KanjiQ");
    }

    @Test
    public void statusCountsTheAnswersAndBackReturnsToTheCard() {
        startSet("Kanji 1-20");
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_STAR);

        press("Status");
        String status = text(await("Status"));
        for (String line : new String[] { "Total no. of cards: 40", "Correct: 1", "Correct first time: 1",
                "Incorrect: 1", "Remaining: 39", "Incorrect guesses of current card: 0", "Game duration: 0:00:" }) {
            assertTrue(status, status.contains(line));
        }
        press("Back");
        // A null title matches the card canvas, which has no title.
        assertTrue(await((String) null) instanceof Canvas);
    }
}
