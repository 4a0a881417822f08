package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws on a Graphics. A point (x, y) lands on (x + offsetX, y + offsetY), where the offset is
 * origin plus translation; clip and the Rects of setClip/getClip are in Graphics coordinates.
 */
public class Painter
{
  public Graphics graphics;
  public int width;
  public int height;
  public int originX;
  public int originY;
  public int translateX;
  public int translateY;
  public int offsetX;
  public int offsetY;
  public Rect clip = new Rect();
  private Rect work = new Rect();
  // save() stack: clip x, y, width, height and translation x, y per level
  private int[] saved = new int[48];
  private int depth;

  public Painter(Graphics g, int width, int height)
  {
    graphics = g;
    this.width = width;
    this.height = height;
    setClip(0, 0, width, height);
  }

  /** Hands this Graphics to Renderer for text. */
  public final void beginPaint()
  {
    Renderer.graphics = graphics;
  }

  public final void setClip(int x, int y, int w, int h)
  {
    clip.set(x, y, w, h);
    graphics.setClip(x, y, w, h);
  }

  public final void setClip(Rect r)
  {
    setClip(r.x, r.y, r.width, r.height);
  }

  public final void getClip(Rect r)
  {
    r.copyFrom(clip);
  }

  /** Narrows the clip to r, given in drawing coordinates. */
  public final void clipRect(Rect r)
  {
    work.set(r.x + offsetX, r.y + offsetY, r.width, r.height);
    // Intersecting with the current clip means a nested clipRect can only shrink the visible area,
    // never widen it.
    work.intersect(clip);
    setClip(work);
  }

  /** Keeps clip and translation for restore(); the origin is not kept. */
  public final void save()
  {
    int[] s = saved;
    int i = depth;
    s[i] = clip.x;
    s[i + 1] = clip.y;
    s[i + 2] = clip.width;
    s[i + 3] = clip.height;
    s[i + 4] = translateX;
    s[i + 5] = translateY;
    depth += 6;
  }

  public final void restore()
  {
    depth -= 6;
    int[] s = saved;
    int i = depth;
    setClip(s[i], s[i + 1], s[i + 2], s[i + 3]);
    // The offset is rebuilt from the current origin, so an origin changed since save() still
    // applies.
    translate(s[i + 4], s[i + 5]);
  }

  public final void translate(int x, int y)
  {
    translateX = x;
    translateY = y;
    offsetX = originX + x;
    offsetY = originY + y;
  }

  public final void setOrigin(int x, int y)
  {
    originX = x;
    originY = y;
    translate(translateX, translateY);
  }

  /** r null fills the whole surface. */
  public final void fillRect(Rect r, int color)
  {
    if (r == null)
    {
      graphics.setColor(color);
      graphics.fillRect(0, 0, width, height);
    }
    else
      fillRect(r.x, r.y, r.width, r.height, color);
  }

  /** Fills r with fill and draws its edge pixels with border. */
  public final void fillRect(Rect r, int border, int fill)
  {
    fillRect(r, fill);
    drawRect(r, border);
  }

  public final void fillRect(int x, int y, int w, int h, int color)
  {
    graphics.setColor(color);
    graphics.fillRect(x + offsetX, y + offsetY, w, h);
  }

  /** Outlines the edge pixels of r (of the whole surface when r is null). */
  public final void drawRect(Rect r, int color)
  {
    graphics.setColor(color);
    if (r == null)
      graphics.drawRect(0, 0, width - 1, height - 1);
    else
      graphics.drawRect(r.x + offsetX, r.y + offsetY, r.width - 1, r.height - 1);
  }

  public final void drawLine(int x1, int y1, int x2, int y2, int color)
  {
    graphics.setColor(color);
    graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
  }

  public final void drawPixel(int x, int y, int color)
  {
    fillRect(x, y, 1, 1, color);
  }

  /** Rows blend from top at the first row towards bottom at the last. */
  public final void fillGradient(Rect r, int top, int bottom)
  {
    for (int i = 0; i < r.height; i++)
    {
      int c = 0;
      for (int s = 0; s < 24; s += 8)
      {
        int a = top >> s & 255;
        // Each of the low three channels is interpolated with integer division, and the shift
        // applies to the whole sum. For red 0 to 255 over 4 rows, row 2 gets 127. The last row
        // stops one step short of bottom, and bits above 23 stay 0.
        c |= a + ((bottom >> s & 255) - a) * i / r.height << s;
      }
      fillRect(r.x, r.y + i, r.width, 1, c);
    }
  }

  public final boolean drawImage(Image img, int x, int y)
  {
    return drawImageWithFlags(img, x, y, 0);
  }

  /** flags: 0x80000000 mirrors left to right, 0x40000000 top to bottom (Sprite draw flags). */
  public final boolean drawImageWithFlags(Image img, int x, int y, int flags)
  {
    return drawRegionWithFlags(img, x, y, img.getWidth(), img.getHeight(), 0, 0, flags);
  }

  public final boolean drawRegion(Image img, int x, int y, int w, int h, int srcX, int srcY)
  {
    return drawRegionWithFlags(img, x, y, w, h, srcX, srcY, 0);
  }

  /** Draws the w x h part of img at (srcX, srcY); returns whether it meets the clip. */
  public final boolean drawRegionWithFlags(Image img, int x, int y, int w, int h, int srcX, int srcY, int flags)
  {
    work.set(x + offsetX, y + offsetY, w, h);
    // The top flag bit gives 2 (TRANS_MIRROR), and the next one gives 1 (TRANS_MIRROR_ROT180).
    // Both together give 3, which is TRANS_ROT180, the same as both mirrors.
    graphics.drawRegion(img, srcX, srcY, w, h, (flags >>> 31) << 1 | (flags >>> 30 & 1), work.x, work.y, Graphics.TOP | Graphics.LEFT);
    // The region is drawn whatever the result, so this only reports visibility after the fact.
    return work.intersects(clip);
  }
}
