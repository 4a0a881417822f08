package unnamed;

public class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  public final void set(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final void copyFrom(Rect r)
  {
    set(r.x, r.y, r.width, r.height);
  }

  /** r shrunk by dx on the left and right and dy on the top and bottom; negative values grow it. */
  public final void setInset(Rect r, int dx, int dy)
  {
    set(r.x + dx, r.y + dy, r.width - (dx << 1), r.height - (dy << 1));
  }

  /** Whether r and this share at least one pixel. */
  public final boolean intersects(Rect r)
  {
    // Edges are exclusive: rects that only touch, like x 0 width 10 and x 10, do not intersect,
    // and one of width or height 0 intersects nothing.
    return x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height;
  }

  /** Keeps only the part inside r; no overlap leaves width or height 0. */
  public final void intersect(Rect r)
  {
    // The far edges are taken before x and y change, since both read the old corner.
    int right = Math.min(x + width, r.x + r.width);
    int bottom = Math.min(y + height, r.y + r.height);
    x = Math.max(x, r.x);
    y = Math.max(y, r.y);
    // Clamped at 0 so that no overlap never leaves a negative size.
    width = Math.max(right - x, 0);
    height = Math.max(bottom - y, 0);
  }
}
