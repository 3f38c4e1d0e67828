/*
 * Builds a glyph-sheet Image from a packed 1-bit bitmap, then draws strings by blitting single
 * cells of that sheet through a narrowed clip. renderBitmap lays glyphs out in a grid of columns
 * by rows, in the order glyphData lists them. drawString and countRows recover the cell size by
 * dividing the inherited bitmap's dimensions by charsPerRow and rowCount. drawString clips to one
 * cell per character with clipToCell and restores the caller's clip at the end.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageFont extends BitmapFont {

    public ImageFont(DataInputStream in, char[] charTable, int bg, int fg) {
        super(in, charTable, bg, fg);
    }

    public Object renderBitmap(byte[] bitmap, short[] glyphData,
                               int width, int height, int columns, int rows, int bg, int fg) {
        int imgW = width * columns;
        int imgH = height * rows;
        Image img = Image.createImage(imgW, imgH);
        Graphics g = img.getGraphics();
        // Bytes per glyph row are the width rounded up to whole bytes, then up to an even count;
        // e.g. width 12 gives 2 bytes, and width 17 gives 3, rounded to 4.
        int rowWidth = (((width + 7) / 8 + 1) / 2) * 2;
        int glyphSize = rowWidth * height;
        boolean lastGlyph = false;

        g.setColor(bg);
        g.fillRect(0, 0, imgW, imgH);
        g.setColor(fg);

        // Stops once the last entry of glyphData has been drawn, so any later grid cells stay
        // background.
        for (int y, row=0; row<rows && !lastGlyph; row++) {
            y = height * row;

            for (int x, col=0; col<columns && !lastGlyph; col++) {
                x = width * col;

                int glyph = columns * row + col;
                if (glyph == glyphData.length - 1) { lastGlyph = true; }
                // glyphData maps a grid cell to the glyph's slot in bitmap, and each slot is
                // glyphSize bytes long.
                int offset = glyphSize * glyphData[glyph];
                int index;
                byte bitbuff;

                for (int r=0; r<height; r++) {
                    index = offset + r * rowWidth;
                    bitbuff = bitmap[index];
                    int bit = 7;

                    for (int c=0; c<width; c++) {
                        // Bits are read most significant first, and a clear bit is ink, drawn as a
                        // one-pixel line in fg.
                        if (((bitbuff >> bit) & 1) == 0) {
                            g.drawLine(x + c, y + r, x + c, y + r);
                        }

                        bit--;
                        // Loads the next byte only while columns remain, so no byte past the last
                        // one the row uses is read.
                        if (bit == -1 && c + 1 < width) {
                            bit = 7;
                            ++index;
                            bitbuff = bitmap[index];
                        }
                    }
                }
            }
        }

        return img;
    }

    public int drawString(Graphics g, String s,
                          int x, int y, int anchor, int lineHeight) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(s);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(s) / 2;
        }

        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= getHeight() / 2;
        }

        Image img = (Image) bitmap;
        int glyphW = img.getWidth() / charsPerRow;
        int glyphH = img.getHeight() / rowCount;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int length = s.length();
        // Counts the cells that fit between x and the clip's right edge, at least 1; e.g. clip
        // 0..100, x 10 and glyphW 8 give 11.
        int avail = Math.max(1, (clipX + clipW - x) / glyphW);
        int line = -1;

        for (int i=0; i<length; i++) {
            int idx = indexOf(s.charAt(i));
            int cx = idx % charsPerRow;
            int cy = idx / charsPerRow;
            int col;

            // Above zero, the column wraps every avail characters; otherwise it keeps growing,
            // while line is still i / avail for the return value.
            if (lineHeight > 0) {
                col = i % avail;
            } else {
                col = i;
            }
            line = i / avail;

            int glyphX = x + col * glyphW;
            int glyphY = y + line * lineHeight;

            clipToCell(g, clipX, clipY, clipW, clipH, glyphX, glyphY, glyphW, glyphH);
            // Shifts the whole sheet so this character's cell lands at glyphX, glyphY; the clip
            // hides the rest of the sheet.
            g.drawImage(img,
                        glyphX - cx * glyphW,
                        glyphY - cy * glyphH,
                        Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(clipX, clipY, clipW, clipH);

        // Returns the number of lines used, so an empty string gives 0.
        return line + 1;
    }

    public int countRows(String s, int width) {
        // Uses the same cell width as drawString; rows are the ceiling of length over cells per
        // row, e.g. 25 characters at 10 per row give 3.
        int glyphW = ((Image) bitmap).getWidth() / charsPerRow;
        int glyphs = s.length();
        int rowSize = Math.max(1, width / glyphW);
        int rows = glyphs / rowSize;
        if (glyphs % rowSize != 0) {
            rows++;
        }

        return rows;
    }

    /**
     * Intersects the caller's clip with one glyph cell, clamps a negative width or height to zero,
     * applies the result to g and reports whether anything stays visible.
     */
    private boolean clipToCell(Graphics g,
                               int clipX, int clipY, int clipW, int clipH,
                               int glyphX, int glyphY, int glyphW, int glyphH) {
        if (clipX < glyphX) {
            clipW -= glyphX - clipX;
            clipX = glyphX;
        }

        if (clipX + clipW > glyphX + glyphW) {
            clipW -= clipX + clipW - (glyphX + glyphW);
        }

        if (clipW < 0) {
            clipW = 0;
        }

        if (clipY < glyphY) {
            clipH -= glyphY - clipY;
            clipY = glyphY;
        }

        if (clipY + clipH > glyphY + glyphH) {
            clipH -= clipY + clipH - (glyphY + glyphH);
        }

        if (clipH < 0) {
            clipH = 0;
        }

        g.setClip(clipX, clipY, clipW, clipH);

        return (clipW > 0 && clipH > 0);
    }
}
