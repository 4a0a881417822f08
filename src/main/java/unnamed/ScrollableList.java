/*
 * Wraps a text Bitmap into lines through Renderer.wrapText and draws a window of them, plus a
 * scrollbar when the lines overflow the window. lines[0] is used as the total line count and
 * topIndex is 1-based. setup, or setTargetAndReset after it, must run before render. recalculate
 * lays the text out again and shrinks the viewport height to fit the visible lines.
 */
package unnamed;

import java.io.IOException;

public class ScrollableList
{
  private GameState2 screen;
  private BitmapFont font;
  private Bitmap target;
  private short[] lines = new short[150];
  private Sprite header;
  public Rect bounds = new Rect();
  public Rect viewport = new Rect();
  private int topIndex;
  private int visibleCount;
  private short maxLines;
  private boolean singleStep;

  public ScrollableList(GameState2 paramScreen) {
    this.screen = paramScreen;
    this.maxLines = 124;
  }

  public final void setup(BitmapFont font, Bitmap text, Rect area, Sprite header, Sprite header2, int flags)
    throws IOException
  {
    this.target = text;
    this.font = font;
    this.bounds.copyFrom(area);
    this.viewport.copyFrom(this.bounds);
    this.topIndex = 1;
    // The header is kept only when both sprites are given, and only its width is used, to narrow
    // the text area.
    if ((header != null) && (header2 != null)) {
      this.header = header;
    } else {
      this.header = null;
    }
    recalculate();
    // If either bit 0x20 or bit 0x40 is set, scrolling moves one line at a time; otherwise it
    // moves a page at a time.
    if ((flags & 0x60) != 0)
      this.singleStep = true;
    else
      this.singleStep = false;
  }

  public final void setTargetAndReset(Bitmap text) throws IOException
  {
    this.target = text;
    this.topIndex = 1;
    recalculate();
  }

  public final void scrollDown() throws IOException {
    // The window is clamped so its last line is the last text line. With 10 lines and 4 visible,
    // paging from 5 moves to 9, which overshoots, so topIndex becomes 10 - 4 + 1 = 7.
    if (this.topIndex + this.visibleCount < this.lines[0] + 1) {
      if (this.singleStep) {
        this.topIndex += 1;
      } else {
        this.topIndex += this.visibleCount;
      }
      if (this.topIndex + this.visibleCount > this.lines[0] + 1)
        this.topIndex = (this.lines[0] - this.visibleCount + 1);
    }
  }

  public final void scrollUp() throws IOException
  {
    if (this.topIndex > 1) {
      if (this.singleStep) {
        this.topIndex -= 1;
      } else {
        this.topIndex -= this.visibleCount;
      }
      if (this.topIndex < 1)
        this.topIndex = 1;
    }
  }

  public final void layoutLines(int width) {
    Renderer.wrapText(this.target, this.lines, width, this.maxLines);
  }

  public final void recalculate()
  {
    this.font.activate();
    this.viewport.copyFrom(this.bounds);
    // Two pixels of padding on each side; the header reserves its width plus 4 more.
    int i = this.viewport.width - 4;
    if (this.header != null) {
      i -= (this.header.getBaseWidth() + 4);
    }
    layoutLines(i);   
	// The visible count is capped at the line count, then the viewport height shrinks to exactly
	// that many lines plus padding.
	this.visibleCount = ((this.viewport.height - 4) / Renderer.getLineHeight());
    if (this.visibleCount > this.lines[0]) {
      this.visibleCount = this.lines[0];
    }
    int j = this.visibleCount * Renderer.getLineHeight() + 4;
    if (this.viewport.height > j)
      this.viewport.height = j;
  }

  public final void render(Painter p) {
    this.font.activate();
    int x = this.viewport.x + 2 + p.offsetX;
    int y = this.viewport.y + 2 + p.offsetY;
    
	Renderer.drawLines(this.target, this.lines, this.topIndex, this.visibleCount, x, y, 0);

    // The scrollbar position comes from the screen size, not the viewport.
    if (this.visibleCount < this.lines[0]) {
      drawScrollbar(this.screen.screenWidth - 10 - 5, 10, this.screen.screenHeight - 70, 
        this.visibleCount, this.lines[0], this.topIndex);
    }
  }

  public static void drawScrollbar(int x, int y, int height, int visibleCount, int size, int topIndex) {
		AppHost.painter.graphics.setColor(0);
		AppHost.painter.graphics.drawRect(x-1, y-1, 11, height+1+1);
		AppHost.painter.graphics.setColor(10140374);
		AppHost.painter.graphics.fillRect(x, y, 10, height+1);		
		// The thumb's height and offset scale with the visible and scrolled fractions; size must
		// be nonzero. For example, height 100, 4 visible of 10 and topIndex 7 give a 40-pixel
		// thumb at offset 60.
		int quadH = (height * visibleCount) / size;
		int offset = (height *(topIndex-1))/size;		
		// thumb
		AppHost.painter.graphics.setColor(16683265);
		AppHost.painter.graphics.fillRect(x+2, y+1+offset, 6, quadH);
	}
}
