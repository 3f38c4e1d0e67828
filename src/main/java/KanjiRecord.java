import java.io.DataInputStream;
import java.io.IOException;

public class KanjiRecord {

    public short index;
    public char character;
    public String[] imi;
    public String[] katakanaReadings;
    public String[] hiraganaReadings;
    public String[] examples;
    public String[] meanings;
    public byte grade;
    public byte strokeCount;

    public KanjiRecord() {
    }

    public KanjiRecord(DataInputStream in, int flags) throws IOException {
        read(in, flags);
    }

    public void read(DataInputStream in, int flags) throws IOException {
        character = in.readChar();

        if ((flags & 0x020) != 0) {
            index = in.readShort();
        }

        if ((flags & 0x040) != 0) {
            strokeCount = in.readByte();
        }

        if ((flags & 0x080) != 0) {
            grade = in.readByte();
        }

        if ((flags & 0x01) != 0) {
            imi = readStrings(in, '\u0000');
        }

        if ((flags & 0x02) != 0) {
            katakanaReadings = readStrings(in, 'ァ');
        }

        if ((flags & 0x04) != 0) {
            hiraganaReadings = readStrings(in, 'ぁ');
        }

        if ((flags & 0x08) != 0) {
            examples = readStrings(in, 'ぁ');
        }

        if ((flags & 0x10) != 0) {
            meanings = readStrings(in, '\u0000');
        }
    }

    // Each string is a zero-terminated run of bytes offset from base;
    // 255 opens a full-width parenthesis, 254 is an em dash.
    private String[] readStrings(DataInputStream in, int base) throws IOException {
        String[] strings;
        int len = in.readByte();
        if (len == 0) {
            strings = null;
        } else {
            strings = new String[len];

            for (int j = 0; j < strings.length; j++) {
                String v = "";
                int c;
                boolean parens = false;
                char ch;

                while ((c = in.readUnsignedByte()) != 0) {
                    if (c == 255) {
                        ch = '\uff08';
                        parens = true;
                    } else if (c == 254) {
                        ch = '\u2014';
                    } else {
                        ch = (char) (base + c);
                    }

                    v = v.concat(String.valueOf(ch));
                }

                if (parens) {
                    v = v.concat(String.valueOf('\uff09'));
                }

                strings[j] = v;
            }
        }

        return strings;
    }
}
