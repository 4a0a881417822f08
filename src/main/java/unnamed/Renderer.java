package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws Bitmap text with the current bitmap font on the Graphics that Painter.beginPaint hands
 * over. A font is a Renderer made by createFont.
 */
public class Renderer
{
  static Graphics graphics;
  private static Renderer font;
  private Image image;
  // Glyph table: byte leading, byte first char, then one width per glyph; the glyphs lie left to right in the image.
  private byte[] table;
  private int[] glyphX;

  public static Object createFont(Image image, byte[] table)
  {
    Renderer f = new Renderer();
    f.image = image;
    f.table = table;
    // One start per glyph, which is the table length less the two header bytes. Each glyph starts
    // where the one before ends: widths 3, 5, 2 give starts 0, 3, 8.
    f.glyphX = new int[table.length - 2];
    for (int i = 1; i < f.glyphX.length; i++)
      f.glyphX[i] = f.glyphX[i - 1] + table[i + 1];
    return f;
  }

  public static void setFont(Object f)
  {
    font = (Renderer) f;
  }

  public static int getLineHeight()
  {
    // The leading is a signed byte, so a negative one packs lines tighter than the image height.
    return font.image.getHeight() + font.table[0];
  }

  public static int getLeading()
  {
    return font.table[0];
  }

  /** Glyph index of char c; chars without a glyph use the first one (space). */
  private static int glyph(char c)
  {
    // Offsets below the first char or past the last glyph fall back to glyph 0.
    int i = c - font.table[1];
    return i < 0 || i >= font.glyphX.length ? 0 : i;
  }

  public static int stringWidth(Bitmap s)
  {
    return substringWidth(s, 0, s.length);
  }

  public static int substringWidth(Bitmap s, int start, int len)
  {
    int w = 0;
    for (int i = start; i < start + len; i++)
      w += font.table[glyph(s.charAt(i)) + 2];
    return w;
  }

  public static void drawString(Bitmap s, int x, int y, int anchor)
  {
    drawSubstring(s, 0, s.length, x, y, anchor);
  }

  /** anchor: callers only use 0, the top left corner. */
  public static void drawSubstring(Bitmap s, int start, int len, int x, int y, int anchor)
  {
    for (int i = start; i < start + len; i++)
    {
      int g = glyph(s.charAt(i));
      int w = font.table[g + 2];
      // A glyph of width 0 or less is not drawn, and x still moves on by w.
      if (w > 0)
        graphics.drawRegion(font.image, font.glyphX[g], 0, w, font.image.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
      x += w;
    }
  }

  /** Breaks text at spaces and '\n' into at most maxLines lines of width pixels; lines: [count, start of line 1..count, end]. */
  public static void wrapText(Bitmap text, short[] lines, int width, int maxLines)
  {
    int n = 0;
    int start = 0;
    while (start < text.length && n < maxLines)
    {
      // Slot 0 holds the count, so line k starts in slot k; lines needs maxLines + 2 slots.
      lines[++n] = (short) start;
      int end = start;
      int space = -1;
      int w = 0;
      while (end < text.length && text.charAt(end) != '\n')
      {
        w += font.table[glyph(text.charAt(end)) + 2];
        // end > start keeps at least one char on each line, so a glyph wider than width still
        // moves the layout on.
        if (w > width && end > start)
          break;
        if (text.charAt(end) == ' ')
          space = end;
        end++;
      }
      // A cut inside a word goes back to the last space; a word with no space before it on the
      // line is cut at the width.
      if (end < text.length && text.charAt(end) != '\n' && text.charAt(end) != ' ' && space >= 0)
        end = space;
      // The space or '\n' a line breaks at is not carried into the next line's start.
      start = end < text.length && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
    }
    lines[0] = (short) n;
    // The slot after the last line holds where the text left over begins, or text.length if all of
    // it fits.
    lines[n + 1] = (short) start;
  }

  /** Draws count lines of a wrapText layout from line top on, one line height apart. */
  public static void drawLines(Bitmap text, short[] lines, int top, int count, int x, int y, int anchor)
  {
    for (int i = top; i < top + count; i++)
    {
      // A line ends where the next starts, so the space it broke at is drawn at its end.
      drawSubstring(text, lines[i], lines[i + 1] - lines[i], x, y, anchor);
      y += getLineHeight();
    }
  }
}
