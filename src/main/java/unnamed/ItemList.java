/*
 * Builds, lays out, draws and drives a centred pop-up list made of a title and up to 32 entries,
 * each with a text, an integer value and style bit flags. Callers add entries through insertText
 * and its wrappers, which split long text into continuation rows. layout then measures every row,
 * sizes and centres the list, decides whether it scrolls and starts an opening animation that
 * advance counts down. paint and handleKey both run layout first whenever layoutValid is false.
 * handleKey moves selectedIndex, edits number rows or reports a result through ui.onMenuResult,
 * while reset clears the entries but keeps the chosen value in savedSelection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Flag bits as the code uses them: 1 makes a row selectable and boxed, 2 hides it, 4 marks the
 * first piece of a wrapped text and 8 every later piece, 0x200 holds an editable number, and 0x10
 * to 0x100 choose fills, frames, fonts and split text.
 */
public class ItemList
{
	/**
	 * Scratch rectangles for the three-pixel frame drawn by paint; after a paint they hold the
	 * outermost frame ring and the widened clip.
	 */
	public Rect arrowBounds;
	public Rect shadowBounds;
	
	/**
	 * Shared by every instance and filled by loadResources; layout and paint look up the command,
	 * dice, blank and separator strings in it, so it must be loaded before either runs.
	 */
	private static Bitmap stringTable = null;
	
	private AppHost host;
	private GameState2 ui;
	private GameState game;
	
	private BitmapFont itemFont, titleFont;
	private Image arrowImages[], leftIcon, rightIcon;
	private Sprite scrollBar;
	private Image checkIcon, separatorImage, checkboxImage;
	/**
	 * scrollOffset runs from 0 to maxScroll; visibleCount is only assigned by layout when the
	 * whole list fits.
	 */
	private int scrollOffset, visibleCount, maxScroll;
	/**
	 * hasHeader is set when any row carries flag 0x20; the list then scrolls by font-height steps
	 * inside the header box instead of by whole rows.
	 */
	private boolean hasHeader, scrollable;
	/**
	 * Stays false until layout succeeds; insertText resets the list while it is true, so adding
	 * after a layout starts a new list.
	 */
	public boolean layoutValid;
	
	/**
	 * -1 means the next inserted text becomes the title; otherwise it counts the entries after the
	 * title.
	 */
	private int itemCount;
	public int selectedIndex;
	/**
	 * Value kept by reset so getSelectedValue can still answer after the entries are cleared; set
	 * to -2 after a cancel.
	 */
	public int savedSelection;
	private Rect bounds;
	/**
	 * Size and position of the title row; its flags are in styleFlags.
	 */
	private Rect itemBounds;
	public Bitmap titleText;
	private int styleFlags;
	/**
	 * Scratch rectangle, used as tempRect throughout paint.
	 */
	private Rect clipBounds;
	private Rect[] itemRects;
	private Bitmap[] itemTexts;
	private int[] itemValues;
	private int[] itemFlags;
	private int backColor, highlightColor;
	public int markerColor;
	private int fillColorBottom, fillColorTop;
	public int textColor;
	private int minWidth, minHeight, maxWidth, maxHeight;
	/**
	 * scrollRange is the pixel height of the scrolling header area; animFrames is the opening
	 * animation time left, starting at 250; animMode 0 shrinks the clip inset, mode 1 slides the
	 * list in.
	 */
	private int scrollRange, animFrames, animMode;
	
	public ItemList(AppHost host, GameState2 ui, GameState game)
	{
		arrowBounds = new Rect();
		shadowBounds = new Rect();
		bounds = new Rect();
		itemBounds = new Rect();
		clipBounds = new Rect();
		itemRects = new Rect[32];
		itemTexts = new Bitmap[32];
		itemValues = new int[32];
		itemFlags = new int[32];
		arrowImages = new Image[2];
		
		this.host = host;
		this.ui = ui;
		this.game = game;
		// -1 makes the first insertText call store the title instead of an item.
		itemCount = -1;
		selectedIndex = -1;
		for (int i = 0; i < 32; i++)
		{
			itemRects[i] = new Rect();
		}
		backColor = 0x4e9cbd;
		highlightColor = 0x6d256d;
		markerColor = 0xffffff;
		// initBounds reads the screen size through ui, so it must run after ui is assigned.
		initBounds();
		savedSelection = -1;
	}
	
	// Builds the item text from its value, digits grouped by three with a separator
	private void formatItemValue(int index)
	{
		int value, groupCount;
		String digits = "";
		Bitmap tempBitmap = AppHost.getString(412, GameState2.stringTables[3]);
		String stringValue = tempBitmap.toString();
		// Collects the digits lowest first and adds the separator before every fourth digit; 1234
		// gives 4, 3, 2, S, 1, where S is the string 412.
		for (value = itemValues[index], groupCount = 0; value > 0; groupCount++) {
			if (groupCount == 3) {
				digits = digits.concat(stringValue);
				groupCount = 0;
			}
			digits = digits.concat(Integer.toString(value % 10));
			value /= 10;
		}
		Bitmap finalBitmap = AppHost.getString(408);
		int charIndex = 0;
		// Appending the characters from the end reverses the string, so 1234 becomes 1 S 234 after
		// the prefix string 408.
		while(charIndex < digits.length()) 
		{
			finalBitmap = finalBitmap.appendText(digits.substring(digits.length() - 1 - charIndex, digits.length() - charIndex));
			charIndex++;
		}
		// A zero value leaves digits empty, giving the prefix followed by 000; 1234 ends as
		// prefix, 1 S 234, S and 000.
		if(itemValues[index] == 0) 
		{
			finalBitmap = finalBitmap.appendText("000");
		} 
		else
		{
		   	finalBitmap = finalBitmap.appendText(tempBitmap).appendText("000");
		}
		itemTexts[index] = finalBitmap;
	}
	
	public final void loadResources()
			throws IOException
	{
		for(int i = 0; i < arrowImages.length; i++)
		{
			// Index 0 is drawn at the top edge of the list and index 1 at the bottom.
			arrowImages[i] = ResourceManager.loadImage(i + 1542, true);
		}
		
		leftIcon = ResourceManager.loadImage(1544, true);
		rightIcon = ResourceManager.loadImage(1545, true);
		// advance moves this sprite's animation time, so advance must not run before
		// loadResources.
		scrollBar = ResourceManager.loadSprite(3072, 0xffffffff, 3073, true);
		scrollBar.playSequence(0);
		checkIcon = ResourceManager.loadImage(1541, true);
		separatorImage = ResourceManager.loadImage(3074, true);
		checkboxImage = ResourceManager.loadImage(3085, true);
		stringTable = AppHost.getString(5, stringTable);
	}
	
	public final void advance(int elapsed)
			throws IOException
	{
		if(animFrames > 0)
		{
			// Clamped at zero because paint and getBoundsWidth treat any positive value as still
			// animating.
			animFrames -= elapsed;
			if(animFrames < 0)
			{
				animFrames = 0;
			}
		}
		scrollBar.setAnimTime(scrollBar.animTime + elapsed);
	}
	
	// Commands 261 and 262 refer to the current and the next player, 263-266 to a fixed player
	private boolean drawCommandButton(Painter g, Rect r,
			Bitmap text, int commandType)
	{
		// Returns false unless text equals command string commandType; paint tries 261 through 266
		// in turn and stops at the first match.
		Bitmap commandText = AppHost.getString(commandType, stringTable);
		if(!AppHost.equalStrings(text, commandText))
		{
			return false;
		}
		boolean flag = true;
		int playerIndex;
		if(commandType == 261)
		{
			playerIndex = GameState.getCurrentIndex();
		} else
		if(commandType == 262)
		{
			playerIndex = GameState.findNextPlayer();
		} else
		{
			// 263 maps to player 0 and 266 to player 3.
			playerIndex = commandType - 263;
		}
		int iClr = GameState.playerColors[playerIndex];
		ui.drawFilledShape(g, r, iClr, GameState.getPlayer(playerIndex).seat);
		return flag;
	}
	
	public final void paint(Painter g)
	{
		Rect tempRect = clipBounds;
		int originalX;
		// Row sizes and bounds must be current before anything is drawn.
		if(!layoutValid)
		{
			layout();
		}
		g.save();
		if(animFrames > 0)
		{
			switch(animMode)
			{
			default:
				g.clipRect(bounds);
				break;
			case 0:
				// The inset shrinks as animFrames falls: width 160 at animFrames 125 gives
				// (160*125>>1)/250 = 40 pixels, and 0 once the animation ends.
				tempRect.setInset(bounds, (bounds.width * animFrames >> 1) / 250,
						(bounds.height * animFrames >> 1) / 250);
				tempRect.x += g.originX;
				tempRect.y += g.originY;
				g.setClip(tempRect);
				break;
			case 1:
				// Moves the list left by a share of its right edge that falls to zero with
				// animFrames, so it slides in from the left.
				g.translate((-(bounds.width + bounds.x) * animFrames) / 250, 0);
				g.clipRect(bounds);
				break;
			}
		} else
		{
			g.clipRect(bounds);
		}
		originalX = g.originX;
		int originalY = g.originY;
		// One tile more than whole tiles fit is drawn, so width 160 with a 48-pixel tile draws
		// four tiles and the clip trims the last one.
		int separatorCount = bounds.width / separatorImage.getWidth();
		g.fillRect(bounds, backColor);
		for(int tile = 0; tile <= separatorCount; tile++)
		{
			g.drawImage(separatorImage,
					tile * separatorImage.getWidth() + bounds.x,
					bounds.y);
		}
		// Three-pixel frame around the list, the middle line grey
		arrowBounds.copyFrom(bounds);
		// The frame lies outside bounds, so the clip is widened by 3 on every side; each ring
		// grows by 1 pixel and ring 1 is grey.
		g.save();
		g.getClip(shadowBounds);
		shadowBounds.setInset(shadowBounds, -3, -3);
		g.setClip(shadowBounds);
		for(int ring = 0; ring < 3; ring++)
		{
			arrowBounds.setInset(arrowBounds, -1, -1);
			int outlineColor = 0;
			if (ring == 1) {
				outlineColor = 0x808080;
			}
			g.drawRect(arrowBounds, outlineColor);
		}
		g.restore();
		if(scrollable)
		{
			// This save is balanced by the restore after the row loop, which runs under the same
			// scrollable test.
			tempRect.copyFrom(bounds);
			tempRect.intersect(g.clip);
			g.save();
			g.setClip(tempRect);
			if(!hasHeader)
			{
				int arrowStep = arrowImages[1].getHeight() + 2;
				int arrowX = bounds.x + (bounds.width - arrowImages[0].getWidth() >> 1);
				// The down arrow shows only while scrolling can go further; region 4 is registered
				// over it and the clip is shortened so rows never draw beneath it.
				if(scrollOffset != maxScroll)
				{
					g.drawImage(arrowImages[1], arrowX, bounds.y + bounds.height - arrowImages[0].getHeight() - 2);
					AppHost.setRegionBounds(4, bounds.x, bounds.y + bounds.height - arrowStep + g.originY, bounds.x + bounds.width, bounds.y + bounds.height + g.originY);
					tempRect.height -= arrowStep;
				}
				if(scrollOffset != 0)
				{
					g.drawImage(arrowImages[0], arrowX, bounds.y + 2);
					AppHost.setRegionBounds(3, bounds.x, bounds.y + g.originY, bounds.x + bounds.width, bounds.y + arrowStep + g.originY);
					tempRect.height -= arrowStep;
					tempRect.y += arrowStep;
					// Shifts the content up so row scrollOffset-1 sits directly below the up arrow
					// and its 2-pixel gap.
					g.setOrigin(originalX, originalY - (itemRects[scrollOffset - 1].y - bounds.y) + (2 + arrowImages[0].getHeight() + 0 + 0));
				}
				g.setClip(tempRect);
			}
		}
		// Pass 0 handles the title (itemBounds, titleText, styleFlags) and pass k handles item
		// k-1, which is why tests below use index == selectedIndex + 1 for the selected item.
		Rect currentRect = itemBounds;
		Bitmap currentText = titleText;
		int currentFlags = styleFlags;
		int lineIndex = 0;
		int index = 0;
		do
		{
			if(index > itemCount)
			{
				break;
			}
			// A hidden entry draws nothing; the following entry is loaded directly.
			if((currentFlags & 2) != 0)
			{
				currentRect = itemRects[index];
				currentText = itemTexts[index];
				currentFlags = itemFlags[index];
			} else
			{
				// In header mode the 0x80 footer row restores the clip and state saved when the
				// 0x40 header row opened the scrolling area.
				if(scrollable && hasHeader && (currentFlags & 0x80) != 0)
				{
					g.drawImage(arrowImages[0], bounds.x, bounds.y);
					g.setOrigin(originalX,
							originalY -
							(itemRects[itemCount - 1].y - bounds.y) +
							bounds.height - 2 - itemRects[itemCount - 1].height
					);
					g.restore();
				}
				int commandType = 261;
				boolean isCommand = false;
				while(commandType <= 266 && !isCommand)
				{
					isCommand = drawCommandButton(g, currentRect, currentText, commandType);
					commandType++;
				}
				// Text 269 draws nothing; layout also gives it a zero-size rectangle.
				if(!isCommand && !AppHost.equalStrings(currentText,
						AppHost.getString(269, stringTable)))
				{
					if(AppHost.equalStrings(currentText, AppHost.getString(267, stringTable)))
					{
						// Centres the check icon, then draws the two dice at a quarter and three
						// quarters of the row width; a die value of 1 plays sequence 0.
						tempRect.setInset(currentRect, 0, 0);
						tempRect.x += tempRect.width - checkIcon.getWidth() >> 1;
						tempRect.width = checkIcon.getWidth();
						tempRect.y += tempRect.height - checkIcon.getHeight() >> 1;
						tempRect.height = checkIcon.getHeight();
						g.drawImage(checkIcon, tempRect.x, tempRect.y);
						ui.diceSprite.playSequence(GameState.getDie(0) + 0 - 1);
						ui.diceSprite.draw(g,
								currentRect.x + (currentRect.width >> 2) -
								(ui.diceSprite.getBaseWidth() >> 1),
								currentRect.y + (currentRect.height - ui.diceSprite.getBaseHeight() >> 1));
						ui.diceSprite.playSequence(GameState.getDie(1) + 0 - 1);
						ui.diceSprite.draw(g,
								currentRect.x + 3 * (currentRect.width >> 2) -
								(ui.diceSprite.getBaseWidth() >> 1),
								currentRect.y + (currentRect.height - ui.diceSprite.getBaseHeight() >> 1));
					} else
					{
						if((currentFlags & 0x10) != 0)
						{
							tempRect.setInset(currentRect, 0, 0);
							tempRect.x = bounds.x + 1;
							tempRect.width = bounds.width - 2;
							g.fillGradient(tempRect, fillColorTop, fillColorBottom);
						}
						if((currentFlags & 0x20) != 0)
						{
							tempRect.setInset(currentRect, -5, 0);
							tempRect.x = bounds.x + 2;
							tempRect.width = bounds.width - 2 - 2;
							g.fillRect(tempRect, 0xffffff);
							g.drawLine(tempRect.x + 2, tempRect.y, tempRect.x + 2, tempRect.y + tempRect.height, 0);
							g.drawLine(tempRect.x + tempRect.width - 2 - 1, tempRect.y, tempRect.x + tempRect.width - 2 - 1, tempRect.y + tempRect.height, 0);
						}
						if((currentFlags & 0x40) != 0)
						{
							// The header box top grows by the up-arrow height when scrolling so
							// the arrow fits under it; the inner area is inset by 5 and filled
							// with a gradient unless textColor is 0xffffff.
							int arrowHeight = scrollable ? arrowImages[0].getHeight() : 0;
							tempRect.setInset(currentRect, -5, 0);
							tempRect.x = bounds.x + 2;
							tempRect.width = bounds.width - 2 - 2;
							tempRect.height = tempRect.height + arrowHeight;
							g.fillRect(tempRect, 0xffffff);
							g.drawLine(tempRect.x + 2, tempRect.y + 2, tempRect.x + 2, tempRect.y + tempRect.height, 0);
							g.drawLine(tempRect.x + tempRect.width - 2 - 1, tempRect.y + 2, tempRect.x + tempRect.width - 2 - 1, tempRect.y + tempRect.height, 0);
							g.drawLine(tempRect.x + 2, tempRect.y + 2, tempRect.x + tempRect.width - 2 - 1, tempRect.y + 2, 0);
							tempRect.y += 5;
							tempRect.height -= 5 + arrowHeight;
							tempRect.x += 5;
							tempRect.width -= 10;
							if(textColor != 0xffffff)
							{
								g.fillGradient(tempRect, 0, textColor);
							}
							if(scrollable && scrollOffset != 0)
							{
								g.drawImage(arrowImages[0], bounds.x + (bounds.width - arrowImages[0].getWidth() >> 1), currentRect.y + currentRect.height);
							}
						}
						if((currentFlags & 0x80) != 0)
						{
							// The footer box grows upward by the down-arrow height, mirroring the
							// header box.
							int arrowHeight = scrollable ? arrowImages[1].getHeight() : 0;
							tempRect.setInset(currentRect, -5, 0);
							tempRect.x = bounds.x + 2;
							tempRect.width = bounds.width - 2 - 2;
							tempRect.y = tempRect.y - arrowHeight;
							tempRect.height = tempRect.height + arrowHeight;
							g.fillRect(tempRect, 0xffffff);
							g.drawLine(tempRect.x + 2, tempRect.y, tempRect.x + 2, tempRect.y + tempRect.height - 2 - 1, 0);
							g.drawLine(tempRect.x + tempRect.width - 2 - 1, tempRect.y, tempRect.x + tempRect.width - 2 - 1, tempRect.y + tempRect.height - 2 - 1, 0);
							g.drawLine(tempRect.x + 2, tempRect.y + tempRect.height - 2 - 1, tempRect.x + tempRect.width - 2 - 1, tempRect.y + tempRect.height - 2 - 1, 0);
							if(scrollable && scrollOffset < maxScroll)
							{
								g.drawImage(arrowImages[1], bounds.x + (bounds.width - arrowImages[1].getWidth() >> 1), currentRect.y - arrowImages[1].getHeight());
							}
						}
						// The selected row gets a highlight gradient unless markerColor is
						// 0xff00ff.
						if(index > 0 && index == selectedIndex + 1 && markerColor != 0xff00ff)
						{
							tempRect.setInset(currentRect, 0, 0);
							tempRect.x = bounds.x + 1;
							tempRect.width = bounds.width - 2;
							g.fillGradient(tempRect, highlightColor, markerColor);
						}
						if(AppHost.equalStrings(currentText,
								AppHost.getString(270, stringTable)))
						{
							ui.iconSprite.playAndDraw(47, g, currentRect.x, currentRect.y);
						} else
						if(AppHost.equalStrings(currentText,
								AppHost.getString(271, stringTable)))
						{
							ui.iconSprite.playAndDraw(48, g, currentRect.x, currentRect.y);
						} else
						if((currentFlags & 0x40) != 0)
						{
							int brightness;
							// dark backgrounds get the shadowed text
							if((brightness = (textColor & 0xff) + (textColor >> 8 & 0xff) + (textColor >> 16 & 0xff)) < 300)
							{
								drawTextShadowed(g, itemFont, titleFont, currentText,
										currentRect.x + 5, currentRect.y + 5 + (itemFont.height >> 1));
							} else
							{
								titleFont.drawAt(g, currentText, currentRect.x + 5,
										currentRect.y + 5 + (itemFont.height >> 1));
							}
						} else
						if((currentFlags & 0x100) != 0)
						{
							// text before the separator goes left, the rest right-aligned
							Bitmap separator = AppHost.getString(268, stringTable);
							int splitIndex = AppHost.indexOfString(currentText, separator);
							int rightStart = splitIndex + separator.length;
							int rightLength = currentText.length - rightStart;
							titleFont.drawClipped(g, currentText, 0, splitIndex, tempRect.x + 5 + 5, tempRect.y);
							// The right part is measured so that it ends 10 pixels inside the
							// right edge.
							int rightWidth = titleFont.measureClipped(currentText, rightStart, rightLength);
							titleFont.drawClipped(g, currentText, rightStart, rightLength, tempRect.x + tempRect.width - rightWidth - 5 - 5, tempRect.y);
						} else
						if((currentFlags & 0xa0) != 0)
						{
							titleFont.drawAt(g, currentText, currentRect.x, currentRect.y);
						} else
						if((currentFlags & 0x200) != 0)
						{
							// layout stacks rows by text height, so each earlier boxed row pushes
							// this one down by box height minus row height plus 2; a 20-pixel box
							// on 12-pixel rows adds 10 per row.
							int boxX = bounds.x + (bounds.width - checkboxImage.getWidth() >> 1);
							int boxY = currentRect.y + lineIndex *
							(checkboxImage.getHeight() - currentRect.height + 2);
							if(index > 0 && index == selectedIndex + 1)
							{
								g.drawImageWithFlags(checkboxImage, boxX, boxY, 0x40000000);
							} else
							{
								g.drawImage(checkboxImage, boxX, boxY);
							}
							int textX = currentRect.x + (currentRect.width - itemFont.measure(currentText) >> 1);
							int textY = currentRect.y + lineIndex *
									(checkboxImage.getHeight() - currentRect.height + 2) +
									(checkboxImage.getHeight() - currentRect.height + 2 >> 1);
							int leftX = bounds.x + 10;
							int rightX = (bounds.x + bounds.width) - rightIcon.getWidth() - 10;
							int iconY = currentRect.y + lineIndex *
							(checkboxImage.getHeight() - currentRect.height + 2) + 5;
							// In display mode 6 the side icons move up 5 pixels to the row's top.
							if(ui.displayMode == 6)
							{
								iconY -= 5;
							}
							g.drawImage(leftIcon, leftX, iconY);
							// Regions 1 and 2 cover the side icons and region 5 the gap between
							// them, stored in screen coordinates by adding originY.
							AppHost.setRegionBounds(1, leftX, iconY + g.originY, leftX +
									leftIcon.getWidth(), iconY +
									leftIcon.getHeight() + g.originY);
							g.drawImage(rightIcon, rightX, iconY);
							AppHost.setRegionBounds(2, rightX, iconY + g.originY, rightX +
									rightIcon.getWidth(), iconY +
									rightIcon.getHeight() + g.originY);
							AppHost.setRegionBounds(5, leftX + leftIcon.getWidth() + 5, iconY + g.originY,
								rightX - 5, iconY + rightIcon.getHeight() + g.originY);
							drawTextShadowed(g, itemFont, titleFont, currentText,
									textX, textY);
							lineIndex++;
						} else
						if((currentFlags & 1) != 0)
						{
							int boxX = bounds.x + (bounds.width - checkboxImage.getWidth() >> 1);
							int boxY = currentRect.y + lineIndex *
							(checkboxImage.getHeight() - currentRect.height + 2);
							if(index > 0 && index == selectedIndex + 1)
							{
								g.drawImageWithFlags(checkboxImage, boxX, boxY, 0x40000000);
								g.graphics.setColor(0xffffff);
								g.graphics.drawRect(boxX + g.originX, boxY + g.originY,
										checkboxImage.getWidth(), checkboxImage.getHeight());
								g.graphics.drawRect(boxX + g.originX + 1, boxY + g.originY + 1,
										checkboxImage.getWidth() - 2, checkboxImage.getHeight() - 2);
							} else
							{
								g.drawImage(checkboxImage, boxX, boxY);
							}
							// Region ids follow the pass index, so item 0 registers region 7.
							AppHost.setRegionBounds(6 + index, boxX, boxY + g.originY, boxX +
									checkboxImage.getWidth(), boxY +
									checkboxImage.getHeight() + g.originY);
							drawTextShadowed(g, itemFont, titleFont, currentText,
									currentRect.x, boxY +
									(checkboxImage.getHeight() - itemFont.height >> 1));
							lineIndex++;
						} else
						{
							drawTextShadowed(g, itemFont, titleFont, currentText,
									currentRect.x, currentRect.y);
						}
					}
				}
				// After the header row, clips to scrollRange pixels below it and shifts by whole
				// font rows; scrollOffset 2 with font height 12 and arrow height 8 moves the
				// content up 16.
				if(scrollable && hasHeader && (currentFlags & 0x40) != 0)
				{
					tempRect.x = bounds.x;
					tempRect.y = currentRect.y + currentRect.height + arrowImages[0].getHeight();
					tempRect.width = bounds.width;
					tempRect.height = scrollRange;
					tempRect.intersect(g.clip);
					g.save();
					g.setClip(tempRect);
					g.setOrigin(originalX,
							originalY -
							(((0 + itemFont.height) * scrollOffset) - arrowImages[0]
									.getHeight()));
				}
				// Loads the next entry; skipped on the final pass, since no entry follows the last
				// item.
				if(index != itemCount)
				{
					currentRect = itemRects[index];
					currentText = itemTexts[index];
					currentFlags = itemFlags[index];
				}
			}
			index++;
		} while(true);
		if(scrollable)
		{
			g.restore();
		}
		g.restore();
		// Leaves the origin at zero for whatever the caller draws next.
		g.setOrigin(0, 0);
	}
	
	public final void paintAt(Painter g, int x, int y)
	{
		// Offsets the origin so the list's top-left corner lands at (x, y) instead of its centred
		// position.
		g.setOrigin(-bounds.x + x, -bounds.y + y);
		paint(g);
		g.setOrigin(0, 0);
	}
	
	public final void handleKey(int keyCode, int command)
			throws IOException
	{
		int oldSelection = selectedIndex;
		int steps = 0;
		if(!layoutValid) {
			layout();
			// A list with no items stays unlaid-out and ignores the key.
			if(itemCount < 1) {
				layoutValid = false;
				return;
			}
		}
		// Keys are ignored until the opening animation finishes.
		if(animFrames > 0) {
			return;
		}
		switch (command) {
			case 1:
			case 14:
				// reset stores the selected value first; with itemCount then -1, getSelectedValue
				// returns that stored value to onMenuResult.
				reset();
				ui.onMenuResult(getSelectedValue());
				break;
			case 2:
				// While a number row is selected, key code 3 leaves the selection on it.
				if(selectedIndex >= 0 && selectedIndex < itemCount &&
				keyCode == 3 && (itemFlags
				[selectedIndex] & 0x200) != 0) {
					return;
				}
				// Steps up with wraparound, skipping unselectable rows, for at most itemCount
				// steps; with selectable items 0 and 3 of 4, moving up from 0 lands on 3.
				do {
					selectedIndex--;
					if(selectedIndex < 0) {
						selectedIndex = itemCount - 1;
					}
					steps++;
				} while (selectedIndex != oldSelection &&
						(itemFlags[selectedIndex] & 1) == 0 && steps < itemCount);
				// If the search ends on an unselectable row, the old selection is kept.
				if((itemFlags[selectedIndex] & 1) == 0) {
					selectedIndex = oldSelection;
				}
				// Scrolls up only when the selection has moved above the first visible row.
				if((selectedIndex != -1) && (selectedIndex >= scrollOffset)) {
					break;
				}
				scrollUp();
				return;
			case 3:
				if(selectedIndex >= 0 && selectedIndex < itemCount &&
				keyCode == 9 && (itemFlags
				[selectedIndex] & 0x200) != 0) {
					return;
				}
				do {
					selectedIndex++;
					if(selectedIndex >= itemCount) {
						selectedIndex = 0;
					}
					steps++;
				} while (selectedIndex != oldSelection &&
						(itemFlags[selectedIndex] & 1) == 0 && steps < itemCount);
				if((itemFlags[selectedIndex] & 1) == 0) {
					selectedIndex = oldSelection;
				}
				// Scrolls down only once the selection reaches the last visible row.
				if(selectedIndex != -1 && selectedIndex < visibleCount - 1) {
					break;
				}
				scrollDown();
				return;
			case 4:
			case 5: {
				int valueIndex = -1;
				int i = 0;
				// Finds the last row carrying flag 0x200 and selects it.
				do {
					if(i > itemCount) {
						break;
					}
					if((itemFlags[i] & 0x200) != 0) {
						valueIndex = i;
						selectedIndex = i;
					}
					i++;
				} while(true);
				if(valueIndex > 0) {
					if(command == 4) {
						itemValues[valueIndex] -= 100;
					} else {
						itemValues[valueIndex] += 100;
					}
					// Steps by 100 and clamps to 0..100000, so 99950 plus 100 becomes 100000.
					if(itemValues[valueIndex] > 100000) {
						itemValues[valueIndex] = 100000;
					}
					if(itemValues[valueIndex] < 0) {
						itemValues[valueIndex] = 0;
					}
					itemTexts[valueIndex] = AppHost.getString(408);
					itemTexts[valueIndex] = AppHost.appendNumber(itemTexts[valueIndex], itemValues[valueIndex]);
					itemTexts[valueIndex] = AppHost.concatStrings(itemTexts[valueIndex],
							AppHost.getString(417, stringTable));
					formatItemValue(valueIndex);
					return;
				}
				break;
			}
			case 13:
				if(selectedIndex >= 0 && selectedIndex < itemCount &&
				(itemFlags[selectedIndex] & 0x200) != 0 &&
				itemValues[selectedIndex] > 0) {
					// Drops the last digit, so 1234 becomes 123.
					itemValues[selectedIndex] = (itemValues[selectedIndex] / 10);
					formatItemValue(selectedIndex);
					return;
				}
				// When nothing is left to delete, cancel is tried first, then screen 0 quits, then
				// screen 44 cancels.
				if(ui.canCancel()) {
					reset();
					savedSelection = -2;
					ui.onMenuResult(-2);
					return;
				}
				if(ui.screenId == 0) {
					host.quit();
					return;
				}
				if(ui.screenId == 44) {
					reset();
					savedSelection = -2;
					ui.onMenuResult(-2);
					return;
				}
				break;
		}
	}
	
	public final void reset()
	{
		// Must run before the clearing below, because getSelectedValue reads the entries.
		savedSelection = getSelectedValue();
		if(titleText != null) {
			titleText = null;
		}
		for(int i = 0; i < 32; i++)
		{
			if(itemTexts[i] != null)
			{
				itemTexts[i] = null;
			}
			itemFlags[i] = 0;
			itemValues[i] = 0;
		}
		// With no title, the next insertText starts a new list.
		itemCount = -1;
		layoutValid = false;
	}
	
	public final void addItem(int textId, int value)
	{
		// Items added this way are selectable.
		insertText(AppHost.getString(textId), value, 1);
	}
	
	public final void insertItem(int textId, int value, int flags)
	{
		insertText(AppHost.getString(textId), value, flags);
	}
	
	public final void addItemById(int textId)
	{
		// Only string 8 becomes a selectable entry, with value 0; every other id is a plain row
		// with value -1.
		if(textId == 8)
		{
			insertText(AppHost.getString(textId), 0, 1);
			return;
		} else
		{
			insertText(AppHost.getString(textId), -1, 0);
			return;
		}
	}
	
	public final void addText(Bitmap text)
	{
		// Same rule as addItemById, comparing text with the string for id 8.
		if(text == AppHost.getString(8))
		{
			insertText(text, 0, 1);
		} else
		{
			insertText(text, -1, 0);
		}
	}
	
	// The first text becomes the title; items too wide are wrapped at a space
	public final void insertText(Bitmap text, int value, int flags)
	{
		if(layoutValid)
		{
			reset();
		}
		if((flags & 0x200) != 0)
		{
			text = Bitmap.create("ABCDEFGHIJKLMNOP", text.getData());
		}
		// The first text is kept as the title and is never wrapped.
		if(itemCount == -1)
		{
			titleText = text;
			styleFlags = flags;
			itemCount++;
		} else
		{
			itemTexts[itemCount] = text;
			itemValues[itemCount] = value;
			itemFlags[itemCount] = flags;
			if((flags & 0x200) != 0)
			{
				formatItemValue(itemCount);
			}
			// Rows with 0x40, 0x80 or 0x100 never wrap; with maxWidth 160, a 150-pixel text plus 4
			// fits, but with flag 0x20 the extra 10 makes 164 and it wraps. itemFont must be set
			// before items reach this check.
			if((flags & 0x1c0) != 0 || itemFont.measure(text) + 4 + ((flags & 0x20) == 0 ? 0 : 10) <=
					maxWidth)
			{
				itemCount++;
			} else
			{
				int breakIndex = findBreakIndex(text,
						maxWidth - ((flags & 0x20) == 0 ? 0 : 10));
				itemTexts[itemCount] = text.substring(0, breakIndex);
				// Only the first piece of a wrapped text gets flag 4; later pieces carry 8
				// instead.
				if((itemFlags[itemCount] & 8) == 0)
				{
					itemFlags[itemCount] = itemFlags[itemCount] | 4;
				}
				itemCount++;
				// The rest starts at the break character and is inserted again, so it may split
				// once more.
				insertText(text.substring(breakIndex, text.length), value, flags | 8);
			}
		}
	}
	
	public final void layout()
	{
		// Without items there is nothing to lay out, and layoutValid stays false.
		if(itemCount < 1)
		{
			layoutValid = false;
			return;
		}
		
		int headerCount = 0;
		// Regions are cleared here because paint registers them again on the next draw.
		AppHost.initRegions();
		hasHeader = false;
		scrollRange = 0;
		Rect currentRect = itemBounds;
		Bitmap currentText = titleText;
		int currentFlag = styleFlags;
		// Pass 0 sizes the title and pass i+1 sizes item i.
		for(int i = 0; i <= itemCount; i++)
		{
			if(AppHost.equalStrings(currentText,
					AppHost.getString(261, stringTable)) || AppHost.equalStrings(currentText,
							AppHost.getString(262, stringTable)) ||
							AppHost.equalStrings(currentText,
									AppHost.getString(263, stringTable)) ||
									AppHost.equalStrings(currentText,
											AppHost.getString(264, stringTable)) ||
											AppHost.equalStrings(currentText,
													AppHost.getString(265, stringTable)) ||
													AppHost.equalStrings(currentText,
															AppHost.getString(266, stringTable)))
			{
				currentRect.set(0, 0, 65, 17);
			} else
				if(AppHost.equalStrings(currentText,
						AppHost.getString(267, stringTable)))
				{
					currentRect.set(0, 0, 94, 54);
				} else
					if(AppHost.equalStrings(currentText, AppHost.getString(269, stringTable)))
					{
						currentRect.set(0, 0, 0, 0);
					} else
						if(AppHost.equalStrings(currentText,
								AppHost.getString(270, stringTable)))
						{
							ui.iconSprite.setSequence(47, 0);
							currentRect.set(0, 0, ui.iconSprite.getBaseWidth(),
									ui.iconSprite.getBaseHeight());
						} else
							if(AppHost.equalStrings(currentText,
									AppHost.getString(271, stringTable)))
							{
								ui.iconSprite.setSequence(48, 0);
								currentRect.set(0, 0, ui.iconSprite.getBaseWidth(),
										ui.iconSprite.getBaseHeight());
							} else
								if((currentFlag & 0xa0) != 0)
								{
									currentRect.set(0, 0, titleFont.measure(currentText),
											titleFont.height);
								} else
								{
									currentRect.set(0, 0, itemFont.measure(currentText),
											itemFont.height);
								}
			// Extra width and height for framed, boxed and gradient rows; rows with flag 2 end at
			// zero size.
			if((currentFlag & 0xe0) != 0)
			{
				currentRect.width += 10;
				if((currentFlag & 0x40) != 0)
				{
					currentRect.width += 10;
				}
			}
			if((currentFlag & 0xc0) != 0)
			{
				currentRect.height += 5;
			}
			if((currentFlag & 0x40) != 0)
			{
				currentRect.height += itemFont.height;
			}
			if((currentFlag & 0x20) != 0)
			{
				headerCount++;
				hasHeader = true;
			}
			if((currentFlag & 0x100) != 0)
			{
				currentRect.width += 10;
			}
			if((currentFlag & 0x10) != 0)
			{
				currentRect.height += 2;
			}
			if((currentFlag & 2) != 0)
			{
				currentRect.set(0, 0, 0, 0);
			}
			if(i != itemCount)
			{
				currentRect = itemRects[i];
				currentText = itemTexts[i];
				currentFlag = itemFlags[i];
			}
		}
		
		// List width is the widest row plus 4.
		int width = itemBounds.width;
		for(int i = 0; i < itemCount; i++)
		{
			if(itemRects[i].width > width)
			{
				width = itemRects[i].width;
			}
		}
		
		width += 4;
		int itemSpacing = 0;
		int height = 4 + itemBounds.height;
		height += 4;
		for(int i = 0; i < itemCount; i++)
		{
			if((itemFlags[i] & 1) != 0)
			{
				// Selectable rows reserve box height plus 2, matching the per-row shift paint
				// applies.
				height += (checkboxImage.getHeight() + itemSpacing) + 2;
			} else
			{
				height += itemRects[i].height;
			}
		}
		if(GameState2.extendedLayout)
		{
			height += 10;
		}
		if((styleFlags & 2) != 0)
		{
			height -= 4;
		}
		if(width < minWidth)
		{
			width = minWidth;
		}
		if(height < minHeight)
		{
			height = minHeight;
		}
		scrollOffset = 0;
		// The scroll decision uses the height before clamping, so anything taller than the screen
		// minus the bottom bar scrolls.
		if(height <= maxHeight - ui.bottomBarHeight)
		{
			visibleCount = itemCount;
			scrollable = false;
		} else
		{
			scrollable = true;
		}
		if(width > maxWidth)
		{
			width = maxWidth;
		}
		if(height > maxHeight - ui.bottomBarHeight)
		{
			height = maxHeight - ui.bottomBarHeight;
		}
		// Centred horizontally, and vertically within the screen minus the bottom bar plus 18;
		// screen height 320, bar 30 and height 200 give y = 54.
		bounds.set((ui.getScreenWidth() - width) >> 1,
				(ui.getScreenHeight() -
						ui.bottomBarHeight + 18 - height) >> 1, width, height);
		int yOfs = 2 + itemBounds.height + 4;
		// A hidden title is moved far off-screen and items start 2 pixels below the top.
		if((styleFlags & 2) != 0)
		{
			itemBounds.y = -1000;
			itemBounds.x = -1000;
			yOfs = 2;
		} else
		{
			itemBounds.x = bounds.x + (width - itemBounds.width >> 1);
			itemBounds.y = bounds.y + 2;
		}
		int i = 0;
		int offset = 0;
		while(i < itemCount)
		{
			// Rows with text 269 take no space and are not moved.
			if(!AppHost.equalStrings(itemTexts[i],
					AppHost.getString(269, stringTable)))
			{
				// Returns the padding pass one added, so it widens the list without widening the
				// centred row.
				if((itemFlags[i] & 0xe0) != 0)
				{
					itemRects[i].width -= 10;
				}
				if((itemFlags[i] & 0x100) != 0)
				{
					itemRects[i].width -= 10;
				}
				itemRects[i].x = bounds.x + (width - itemRects[i].width >> 1);
				itemRects[i].y = bounds.y + yOfs + offset;
				if((itemFlags[i] & 0x20) != 0)
				{
					scrollRange += itemRects[i].height + 0;
				}
				offset += itemRects[i].height;
			}
			i++;
		}
		
		boolean hasSelectable = false;
		// Without headers, sums row heights from the bottom, starting at 4, until they fill
		// bounds; with six 20-pixel rows in 100 pixels the total reaches 104 at row 1, so
		// maxScroll = 3.
		if(scrollRange <= 0)
		{
			// find how many rows from the bottom no longer fit
			int used = 4;
			maxScroll = 0;
			for(int row = itemCount - 1; row >= -1; row--)
			{
				int total;
				if((total = used + (row < 0 ? itemBounds :
					itemRects[row]).height) >= bounds.height)
				{
					maxScroll = row + 2;
					break;
				}
				if(row == 0)
				{
					total += 4;
				}
				used = total;
			}
		} else
		{
			// With headers, the space left for header rows is trimmed to whole font rows and
			// bounds shrinks by the remainder; 50 pixels with font height 12 keeps 4 rows (48), so
			// maxScroll = headerCount - 4.
			scrollRange = (height - (yOfs + offset - scrollRange)) -
			arrowImages[0].getHeight() - arrowImages[1].getHeight();
			bounds.height -= scrollRange;
			scrollRange /= itemFont.height + 0;
			maxScroll = headerCount - scrollRange;
			scrollRange *= itemFont.height + 0;
			bounds.height += scrollRange;
		}
		for(i = 0; i < itemCount; i++)
		{
			if((itemFlags[i] & 1) != 0)
			{
				hasSelectable = true;
			}
		}
		
		// Lists with a selectable row slide in; others shrink their inset to zero and have no
		// selection.
		if(hasSelectable)
		{
			animMode = 1;
			animFrames = 250;
		} else
		{
			animMode = 0;
			animFrames = 250;
			selectedIndex = -1;
		}
		layoutValid = true;
	}
	
	public final void setItemFont(int fontId)
	{
		itemFont = AppHost.getFont(fontId);
	}
	
	public final void setTitleFont(int fontId)
	{
		titleFont = AppHost.getFont(fontId);
	}
	
	public final void setHighlightColors(int highlight, int back)
	{
		backColor = back;
		highlightColor = highlight;
	}
	
	public final void setFillColors(int top, int bottom)
	{
		fillColorBottom = bottom;
		fillColorTop = top;
	}
	
	public final void initBounds()
	{
		minHeight = 0;
		minWidth = 0;
		// Default minimum width is half the screen, maximum width at most 160, maximum height 6
		// less than the screen.
		minWidth = ui.getScreenWidth() >> 1;
		maxWidth = Math.min(ui.getScreenWidth(), 160);
		maxHeight = ui.getScreenHeight() - 6;
	}
	
	public final void setBounds(int minWid, int minHei, int maxWid, int maxHei)
	{
		// Takes effect on the next layout.
		minWidth = minWid;
		minHeight = minHei;
		maxWidth = maxWid;
		maxHeight = maxHei;
	}
	
	public final void stopAnimation()
	{
		animMode = 0;
		animFrames = 0;
	}
	
	// index counts items without wrapped continuation lines
	public final void setSelectedIndex(int index)
	{
		// Continuation rows do not count, so with A, its continuation and B, index 1 selects slot
		// 2; an index with no match is kept as a raw slot index.
		int currentDisplayIndex = 0;
		selectedIndex = index;
		for(int i = 0; i < itemCount; i++)
		{
			if(currentDisplayIndex == index && (itemFlags[i] & 8) == 0)
			{
				selectedIndex = i;
				return;
			}
			if((itemFlags[i] & 8) == 0)
			{
				currentDisplayIndex++;
			}
		}
	}
	
	public final int getSelectedValue()
	{
		// After reset the entries are gone, so the value stored by reset is returned.
		if(itemCount == -1)
		{
			return savedSelection;
		}
		if(selectedIndex >= 0 && selectedIndex < itemCount)
		{
			return itemValues[selectedIndex];
		}
		return -1;
	}
	
	public final Bitmap getSelectedText()
	{
		if(itemCount == -1)
		{
			return null;
		}
		if(selectedIndex >= 0 && selectedIndex < itemCount)
		{
			return itemTexts[selectedIndex];
		}
		return null;
	}
	
	public final int getBoundsWidth()
	{
		// Reports zero size while the opening animation runs.
		if(animFrames > 0)
		{
			return 0;
		} else
		{
			return bounds.width;
		}
	}
	
	public final int getBoundsHeight()
	{
		if(animFrames > 0)
		{
			return 0;
		} else
		{
			return bounds.height;
		}
	}
	
	private int findBreakIndex(Bitmap text, int maxTextWidth)
	{
		// Returns the index of the last space after the first char whose preceding text, plus 2
		// pixels of padding on each side, fits in maxTextWidth; without one, the length that fits.
		int lastSpaceIndex = -1;
		int i;
		
		for(i = 0; i < text.length; i++)
		{
			int currentWidth = 2 + itemFont.measureClipped(text, 0, i) + 2;
			if(currentWidth > maxTextWidth)
			{
				break;
			}
			if(text.charAt(i) == 32)
			{
				lastSpaceIndex = i;
			}
		}
		
		// With 8-pixel characters and maxTextWidth 50, prefix length 6 needs 52 pixels, so without
		// a space the result is 5.
		return lastSpaceIndex > 0 ? lastSpaceIndex : i - 1;
	}
	
	private static void drawTextShadowed(Painter g, BitmapFont font, BitmapFont shadowFont, Bitmap text, int x, int y)
	{
		// The shadow is drawn first, 1 pixel down and right, so the main text covers it.
		shadowFont.drawAt(g, text, x + 1, y + 1);
		font.drawAt(g, text, x, y);
	}
	
	public void scrollDown()
	{
		if(!scrollable)
			return;
		// Stops at maxScroll.
		if(scrollOffset < maxScroll)
			scrollOffset++;
	}
	
	public void scrollUp()
	{
		if(!scrollable)
			return;
		// Stops at zero.
		scrollOffset--;
		if(scrollOffset < 0)
			scrollOffset = 0;
	}
}
