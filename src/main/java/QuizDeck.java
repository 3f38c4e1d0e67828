/*
 * Runs a quiz over an inclusive slice of a character array, with two cells per character, in
 * shuffled order until every cell has a correct answer. Only the Random seed and the shuffle count
 * are saved, not the order. The loading constructor rebuilds the cells and replays that many
 * shuffles before it reads each cell's flags and misses. answer moves currentIndex cyclically past
 * mastered cells and keeps the running counts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class QuizDeck {

    private char[] characters;
    private long seed;
    private Random random;
    private KanjiCell[] cells;
    private int correctCount, masteredCount, wrongCount;
    private int currentIndex, shuffles;
    private int startIndex, endIndex;

    public QuizDeck(char[] characters, int startIndex, int endIndex) {
        this.seed     = System.currentTimeMillis();
        this.random   = new Random(seed);
        this.startIndex   = startIndex;
        this.endIndex = endIndex;

        // The whole array is used as it is; any narrower range gets its own copy.
        if (startIndex == 0 && endIndex == characters.length - 1) {
            this.characters = characters;
        } else {
            this.characters = copyRange(characters, startIndex, endIndex);
        }
        this.cells = createCells(this.characters);
        this.shuffles = 0;

        this.correctCount  = 0;
        this.masteredCount = 0;
        this.wrongCount    = 0;
        this.currentIndex  = 0;
    }

    public QuizDeck(char[] characters, DataInputStream in) {
        try {
            seed = in.readLong();
            random = new Random(seed);
            startIndex = in.readShort();
            endIndex = in.readShort();

            if (startIndex == 0 && endIndex == characters.length - 1) {
                this.characters = characters;
            } else {
                this.characters = copyRange(characters, startIndex, endIndex);
            }
            cells = createCells(this.characters);

            // replay the saved number of shuffles to restore the order
            short savedShuffles = in.readShort();
            for (int i = 0; i < savedShuffles; i++) {
                shuffle();
            }

            for (int i = 0; i < cells.length; i++) {
                // Mask 6 reads only flags and misses, because the characters already come from the
                // replayed order, so each value lands on the cell that save took it from.
                cells[i].read(in, 6);
            }

            this.correctCount  = in.readShort();
            this.masteredCount = in.readShort();
            this.wrongCount    = in.readShort();
            this.currentIndex  = in.readShort();

        } catch (IOException ioe) { }
    }

    public void save(DataOutputStream out) {
        try {
            // Writes the seed, range ends and shuffle count, then flags and misses for each cell
            // in its current order, then the four counters, in the order the loading constructor
            // reads them.
            out.writeLong(seed);
            out.writeShort(startIndex);
            out.writeShort(endIndex);
            out.writeShort(shuffles);

            for (int i=0; i<cells.length; i++) {
                cells[i].write(out, 6);
            }

            out.writeShort(correctCount);
            out.writeShort(masteredCount);
            out.writeShort(wrongCount);
            out.writeShort(currentIndex);
        } catch (IOException ioe) { }
    }

    private char[] copyRange(char[] characters, int startIndex, int endIndex) {
        // The range is inclusive: startIndex 2 and endIndex 5 copy 4 characters.
        char[] newCharacters = new char[endIndex - startIndex + 1];

        for (int i=0; i<newCharacters.length; i++) {
            newCharacters[i] = characters[startIndex+i];
        }

        return newCharacters;
    }

    /**
     * Makes twice as many cells as characters, once with flags 1 and once with flags 14; e.g. 3
     * characters give 6 cells, with character 1 at indexes 1 and 4.
     */
    private static KanjiCell[] createCells(char[] characters) {
        int half = characters.length;
        int size = half * 2;
        KanjiCell[] cells = new KanjiCell[size];

        for (int i = 0; i < size; i++) {
            int c;
            int flags;

            if (i < half) {
                c = i;
                flags = 1;
            } else {
                c = i - half;
                flags = 14;
            }

            cells[i] = new KanjiCell(characters[c], flags);
        }
        return cells;
    }

    public void shuffle() {
        int size = cellCount();
        for (int i=0; i<size; i++) {
            // Each position swaps with one drawn from the deck's Random, so the order depends only
            // on the seed and the number of earlier shuffles.
            int j = Math.abs(random.nextInt()) % size;
            KanjiCell tmp = cells[j];
            cells[j] = cells[i];
            cells[i] = tmp;
        }

        ++shuffles;
    }

    public int cellCount() {
        return cells.length;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public int getMasteredCount() {
        return masteredCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }

    public KanjiCell currentCell() {
        return cells[currentIndex];
    }

    public void answer(boolean correct) {
        // Once every cell has been answered correctly, further answers are ignored.
        if (correctCount == cellCount()) {
            return;
        }

        KanjiCell cell = currentCell();
        cell.recordAnswer(correct);

        if (correct) {
            correctCount++;
            // masteredCount only counts cells answered right with no earlier miss.
            if (cell.getMisses() == 0) {
                masteredCount++;
            }
            if (correctCount == cellCount()) {
                return;
            }
        } else {
            wrongCount++;
        }

        // Steps forward, wrapping to 0, until it reaches an unmastered cell. This ends while
        // correctCount equals the number of mastered cells, since correctCount is below cellCount
        // here. After a wrong answer it can land on the same cell again.
        do {
            if (currentIndex == cells.length - 1) {
                currentIndex = 0;
            } else {
                currentIndex++;
            }
        } while (cells[currentIndex].isMastered());
    }
}
