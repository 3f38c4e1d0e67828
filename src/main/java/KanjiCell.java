/*
 * Holds one quiz card: a character, a flag byte whose 0x10 bit records a correct answer, and a
 * count of wrong answers, with selective binary save and load.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class KanjiCell {

    private char character;
    private byte flags;
    private byte misses;   // wrong answers

    public KanjiCell(char character, int flags) {
        this.misses    = 0;
        this.character = character;
        this.flags     = (byte)flags;
    }

    public char getCharacter() {
        return character;
    }

    public int getFlags() {
        return flags;
    }

    public int getMisses() {
        return misses;
    }

    /**
     * A correct answer only sets bit 0x10 and leaves misses alone; a wrong one only adds to
     * misses.
     */
    public void recordAnswer(boolean correct) {
        if (correct) {
            this.flags |= 0x10;
        } else {
            this.misses += 1;
        }
    }

    public boolean isMastered() {
        return (flags & 0x10) != 0;
    }

    /**
     * Bits of fields select what is written: 0x01 the character, 0x02 flags and 0x04 misses. read
     * must get the same mask to stay aligned with the stream.
     */
    public void write(DataOutputStream out, int fields) throws IOException {
        if ((fields & 0x01) != 0)
            out.writeChar(character);

        if ((fields & 0x02) != 0)
            out.writeByte(flags);

        if ((fields & 0x04) != 0)
            out.writeByte(misses);
    }

    public void read(DataInputStream in, int fields) throws IOException {
        if ((fields & 0x01) != 0)
            character = in.readChar();

        if ((fields & 0x02) != 0)
            flags = in.readByte();

        if ((fields & 0x04) != 0)
            misses = in.readByte();
    }
}
