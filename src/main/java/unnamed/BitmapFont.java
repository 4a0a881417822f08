/*
 * Wraps a bitmap font that Renderer builds from one image plus one of several glyph data blocks
 * read from resources. The static activeFontId records which instance's data Renderer currently
 * holds, so activate calls Renderer.setFont only when switching fonts, and every measure and draw
 * method calls activate first. load must run before any other use, because it sets the image, the
 * data blocks, fontData, height and spacing. setCurrentGlyph swaps the data block and clears
 * activeFontId, so the next activate installs the rebuilt data.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class BitmapFont
{
  private int fontId;
  private Object fontData;
  private Image image;
  private byte[][] glyphData;
  private int currentGlyph = -1;
  private static int activeFontId = -1;
  private int spacing;
  public int height;

  public BitmapFont(int id)
  {
    new Rect();
    this.fontId = id;
  }

  /**
   * Returns true only when it actually switched Renderer to this font.
   */
  public final boolean activate() {
    if (activeFontId == this.fontId) {
      return false;
    }
    Renderer.setFont(this.fontData);
    activeFontId = this.fontId;
    return true;
  }

  public final boolean load(int imageId, int firstGlyph, int glyphCount, boolean cache) throws IOException
  {
    this.image = ResourceManager.loadImage(imageId, cache);
    this.glyphData = new byte[glyphCount][];
    // Reads glyphCount consecutive resource ids, firstGlyph, firstGlyph+1 and so on, one data
    // block each.
    for (int i = 0; i < glyphCount; i++) {
      this.glyphData[i] = ResourceManager.readResource(firstGlyph + i);
    }
    this.currentGlyph = 0;
     this.fontData = Renderer.createFont(this.image, this.glyphData[this.currentGlyph]);
     // Activating before the Renderer queries makes height and leading come from this font, unless
     // activeFontId already equals this id.
     activate();  
    this.height = Renderer.getLineHeight();
    // Addition binds before the shift, so this is half the leading rounded up: leading 3 gives 2,
    // leading 4 gives (5 >> 1) = 2.
    this.spacing = (1 + Renderer.getLeading() >> 1);
    String debugStr = new StringBuffer().append("font "   + "").append(this.fontId).
    		append(" setting height to ").append(this.height).
    		append(" and spacing to: ").append(this.spacing).toString();
    if (this.fontData != null) {
      return true;
    }
    return false;
  }

  public final boolean selectGlyph(int index) {
    // Before load, image is null and the method returns false without touching glyphData; an index
    // outside 0..glyphCount-1 throws.
    if ((this.image == null) || (this.glyphData[index] == null)) {
      return false;
    }
    this.currentGlyph = index;
    this.fontData = Renderer.createFont(this.image, this.glyphData[this.currentGlyph]);
    if (this.fontData != null) {
      return true;
    }
    return false;
  }

  public final void setCurrentGlyph(int index)
  {
    String debugStr = new StringBuffer().append("!!! setFontCurrentData() From: ")
      .append(this.currentGlyph).append(" To: ").append(index).append(" For Font ID: ").append(this.fontId).toString();
    // Nothing happens when the index is already current or its block is missing.
    if ((this.currentGlyph != index) && (this.glyphData[index] != null)) {
      this.currentGlyph = index;
      if (this.fontData != null) {
        debugStr = new StringBuffer().append("!!! New Font Data being set to ").append(this.currentGlyph).toString();
        // The rebuilt fontData goes to Renderer at the next activate, also when this font is active.
        selectGlyph(this.currentGlyph);
        if (activeFontId == this.fontId)
          activeFontId = -1;
      }
    }
  }

  public final int measure(Bitmap txt) {
    activate();
    return Renderer.stringWidth(txt);
  }

  public final int measureClipped(Bitmap txt, int start, int length)
  {
    activate();   
	return Renderer.substringWidth(txt, start, length);
  }

  public final void drawAt(Painter painter, Bitmap txt, int x, int y)
  {    
	activate();
    // Text is placed at the painter's offset and pushed down by spacing, with anchor 0.
    Renderer.drawString(txt, x + painter.offsetX,
    		y + (this.spacing + painter.offsetY), 0);
  }

  public final void drawClipped(Painter painter, Bitmap txt, int start, int length, int x, int y)
  {  
	activate();
    Renderer.drawSubstring(txt, start, length,
    		x + painter.offsetX, 
      y + (this.spacing + painter.offsetY), 0);
  }
}
