/*
 * Saves a partly played QuizDeck to bytes, restores it from the same kanji, and plays both decks
 * in step to the end. At every turn the first test checks that both decks show the same card with
 * the same flags, misses and counts. The second test builds one KanjiRecord from hand-written
 * bytes and checks the character, meanings and readings that are decoded from them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** A saved deck restored as it was, and KanjiRecord's reading bytes. */
public class DeckAndRecordTest {

    @Test
    public void restoredDeckDealsTheSameCardsWithTheSameCountsAndMisses() throws IOException {
        char[] kanji = "一右雨円王音下火花貝".toCharArray();
        QuizDeck deck = new QuizDeck(kanji, 2, 7);
        deck.shuffle();
        deck.answer(false);
        deck.answer(true);
        deck.answer(false);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        deck.save(new DataOutputStream(saved));
        // Restoring takes the same kanji array, since the saved bytes hold only the deck's state.
        QuizDeck restored = new QuizDeck(kanji, new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));

        // Play goes on until every cell counts as correct, and both decks get the same answer at
        // each turn.
        for (int i = 0; deck.getCorrectCount() < deck.cellCount(); i++) {
            assertEquals(deck.currentCell().getCharacter(), restored.currentCell().getCharacter());
            assertEquals(deck.currentCell().getFlags(), restored.currentCell().getFlags());
            assertEquals(deck.currentCell().getMisses(), restored.currentCell().getMisses());
            assertEquals(deck.getCorrectCount(), restored.getCorrectCount());
            assertEquals(deck.getMasteredCount(), restored.getMasteredCount());
            assertEquals(deck.getWrongCount(), restored.getWrongCount());
            // Turns i = 0, 3, 6 and so on answer wrong, so misses keep building up on both decks,
            // not only hits.
            deck.answer(i % 3 != 0);
            restored.answer(i % 3 != 0);
        }
        assertEquals(deck.cellCount(), restored.getCorrectCount());
        assertEquals(deck.getMasteredCount(), restored.getMasteredCount());
    }

    @Test
    public void readingBytesOpenParenthesesAndMakeDashes() throws IOException {
        // Each hiragana is stored as its offset from 'ぁ', so that it fits in one byte.
        byte hi = 'ひ' - 'ぁ', to = 'と' - 'ぁ', tsu = 'つ' - 'ぁ';
        byte[] record = { 0x4e, 0x00, 1, 1, // 一, 1 stroke, grade 1
                1, 'o', 'n', 'e', 0, // meanings
                0, // no on readings
                2, hi, to, (byte) 255, tsu, 0, // ひと.つ
                (byte) 254, tsu, 0 }; // -つ
        KanjiRecord card = new KanjiRecord(new DataInputStream(new ByteArrayInputStream(record)), 0xC7);
        assertEquals('一', card.character);
        assertArrayEquals(new String[] { "one" }, card.imi);
        // A count of zero leaves the on readings null rather than an empty array.
        assertNull(card.katakanaReadings);
        assertArrayEquals(new String[] { "ひと（つ）", "—つ" }, card.hiraganaReadings);
    }
}
