/*
 * Loads a fixed-cell bitmap font from a stream: a 20-char header, six short metrics, a glyph
 * character table, then the remaining bytes as raw bitmap data. load reads these in that order and
 * builds a glyph-index list, narrowed to a caller's filter list when one is given. It then hands
 * everything to the subclass's renderBitmap, whose result is kept in bitmap. indexOf and
 * filterSupported look characters up in charTable, and textWidth and getHeight give layout sizes
 * from the cell metrics.
 */
import java.io.DataInputStream;
import java.io.IOException;

public abstract class BitmapFont {

    /**
     * Its capacity of 20 sets how many header chars load reads, since load loops to capacity()
     * before anything is appended.
     */
    protected StringBuffer buffer = new StringBuffer(20);
    protected int cellWidth;
    protected int cellHeight;
    protected int spacing;
    protected int offsetX;
    protected short kerning;
    protected short baseline;
    public Object bitmap;
    protected char[] charTable;
    /**
     * Columns of the rendered glyph grid; rowCount is derived from it in load.
     */
    protected int charsPerRow = 10;
    protected int rowCount;

    public BitmapFont(DataInputStream in,
                      char[] filterList,
                      int bgColor,
                      int fgColor) {
        load(in, filterList, bgColor, fgColor);
    }

    protected void load(DataInputStream in,
                      char[] filterList,
                      int bgColor,
                      int fgColor) {
        try {
            // The length is taken once, so the appends below cannot change the loop bound.
            int length = buffer.capacity();
            for (int i=0; i<length; i++) {
                buffer.append(in.readChar());
            }

            cellWidth = in.readShort();
            cellHeight = in.readShort();
            spacing = in.readShort();
            offsetX = in.readShort();
            kerning = in.readShort();
            baseline = in.readShort();

            // The table length comes from the stream as a short, so this read must follow the six
            // metric shorts.
            char[] map = new char[in.readShort()];
            for (int i=0; i<map.length; i++) {
                map[i] = in.readChar();
            }
            charTable = map;

            boolean preFilter = true;
            if (filterList != null) {
                // Drops filter chars absent from the font table while keeping order.
                filterList = filterSupported(filterList);
                for (int i=0; i<filterList.length; i++) {
                    if (indexOf(filterList[i]) == -1) {
                        preFilter = false;
                        break;
                    }
                }

                if (preFilter) {
                    map = filterList;
                }
            }

            byte[] bitmapData = StreamUtil.readAll(in, 1024);
            // Ceiling division gives whole rows, e.g. 23 glyphs with 10 per row gives (23 + 9) /
            // 10 = 3 rows.
            rowCount = (map.length + charsPerRow - 1) / charsPerRow;
            short[] mapData = new short[map.length];
            for (int i=0; i<mapData.length; i++) {
                // Each entry is the char's position in the full table read from the stream, which
                // is why charTable is only swapped after rendering.
                mapData[i] = (short)indexOf(map[i]);
            }

            bitmap = renderBitmap(bitmapData,
                                  mapData,
                                  cellWidth,
                                  cellHeight,
                                  charsPerRow,
                                  rowCount,
                                  bgColor,
                                  fgColor);

            if (filterList != null && preFilter) {
                charTable = filterList;
            }
        } catch (IOException ioe) { }
    }

    public abstract Object renderBitmap(byte[] bitmapData, short[] glyphData,
                               int cellWidth, int cellHeight,
                               int columns, int rows,
                               int bgColor, int fgColor);

    /* ---- BEGIN UTILITY FUNCTIONS ---- */

    public int indexOf(char target) {
        // Linear scan; the first match wins and -1 means the char is not in the font.
        for (int i = 0; i < charTable.length; i++) {
            if (charTable[i] == target) {
                return i;
            }
        }

        return -1;
    }

    public char[] filterSupported(char[] chars) {
        int size = chars.length;
        int pos  = 0;
        // Sized for the case where every char is supported.
        char[] result = new char[size];

        for (int i = 0; i < size; i++) {
            if (indexOf(chars[i]) != -1) {
                result[pos++] = chars[i];
            }
        }

        // Trims only when something was dropped, e.g. {'a','?','b'} with '?' missing gives
        // {'a','b'}.
        if (pos != size) {
            char[] baked = new char[pos];
            System.arraycopy(result, 0, baked, 0, pos);
            result = baked;
        }

        return result;
    }

    /* ---- END UTILITY FUNCTIONS ---- */

    /* ---- BEGIN DRAW FUNCTIONS ---- */

    // returns pixel width of string
    public int textWidth(String s) {
        // Every char counts as one full cell, with spacing and kerning not added, e.g. cellWidth 8
        // and "abc" give 24.
        return cellWidth * s.length();
    }

    public int getHeight() {
        return cellHeight;
    }

    /* ---- END DRAW FUNCTIONS ---- */
}
