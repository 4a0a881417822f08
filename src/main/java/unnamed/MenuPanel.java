/*
 * Draws the board ring and the trade cards for a board game, fills the shared ItemList `commands`
 * with the menus for a turn, a property card, an auction and a trade, and turns key commands into
 * changes of game and screen state. It also runs the setup, options and product pages of the
 * MIDlet and formats money amounts as text. Nearly all state is shared through the GameState2
 * object `state` (slotData rows, playerPosition, dialogState, stepState, focusTile) and static
 * GameState queries. Square rectangles live in `slots`, which is the same array as
 * state.slotRects. drawBorderFrame and layoutTradeSlots write those rectangles, and drawing, hit
 * regions and cursor moves read them. The static group window and the product tables must be set
 * up first, by layoutTradeSlots and loadProductConfig, before the trade and product methods rely
 * on them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class MenuPanel
{

  /**
   * Screen state shared with the rest of the game; most methods read and write its fields rather
   * than keeping their own.
   */
  private GameState2 state;
  private AppHost app;
  private GameState board;
  private int screenWidth;
  private int screenHeight;
  /**
   * Card height chosen by the last layoutTradeSlots call.
   */
  public static int cardHeight;
  /**
   * Row gap plus one pixel, set by layoutTradeSlots.
   */
  public static int rowSpacing;
  /**
   * Scratch rectangle reused by drawBoard, drawSlot, moveToNearestSlot and drawPanel; each use
   * overwrites it, so it holds nothing between calls.
   */
  private Rect rect = new Rect();
  /**
   * Square rectangles indexed by board square 0..39. This is the same array as state.slotRects, so
   * a layout written here is what state later draws and hit-tests.
   */
  private Rect[] slots;
  /**
   * Menu list that the add and send helpers write into. It is assigned from outside and must be
   * set before any menu-building method runs.
   */
  public ItemList commands;
  /**
   * windowStart and windowSize bound the colour groups shown on the trade screen: groups
   * windowStart+1 to windowSize+1 are drawn. showNextGroup and showPrevGroup move both together,
   * so the gap stays at 3.
   */
  public static int windowStart = 0;
  public static int windowSize = 3;
  /**
   * Reset and then counted up once per square by layoutTradeSlots, so it ends at 40.
   */
  public static int itemCount = 0;
  /**
   * Product page: 0 shows the current product, 1 and 2 slide between products, 3 hands drawing to
   * textScroller, and 4 is the confirm page.
   */
  public int pageMode;
  /**
   * Index into pidx of the product shown, kept in 0..productCount-1 by the left and right keys.
   */
  public int selectedIndex;
  /**
   * Focused product button: 0 or 1, or -1 when refreshFocus finds neither enabled.
   */
  public int focusIndex;
  /**
   * Product codes matched against the MG_PRODUCTS list. Each code is also appended to the
   * MG_BUYURI_ and MG_CATURI_ property names.
   */
  private static final String __prodCodes[] = {
    "SCR", "TET", "SMC"
  };
  /**
   * Product mode from the MG_Impl property: 0 off, 1 static, 2 wap, 3 wapstatic.
   */
  public int implMode;
  /**
   * Number of recognised product codes stored in pidx, at most 3.
   */
  private int productCount;
  /**
   * For each listed product, its index into __prodCodes, in the order the codes were listed.
   */
  private int pidx[];
  /**
   * True only when loadProductConfig set implMode to 1. Up and down keys are ignored on the
   * product page while it is set.
   */
  public boolean staticMode;
  /**
   * Remembers which button opened the confirm page: true for the first (buy) button, false for the
   * second.
   */
  public boolean buyMode;

  static
  {
    // Creates an unused Bitmap when the class is loaded
    new Bitmap();
  }

  /**
   * Screen size is read once here, so these cached values do not follow later size changes.
   */
  public MenuPanel(GameState2 stt, AppHost app1, GameState stt2)
  {
    state = stt;
    app = app1;
    board = stt2;
    screenWidth = stt.getScreenWidth();
    screenHeight = stt.getScreenHeight();
    slots = state.slotRects;
  }

  /**
   * Splits count greedily into tally pieces, taking the largest of tiers 6 down to 0 that still
   * fits. Each piece is animated in two particle hops: from the source box to a small stacked
   * spread, then on to the destination box.
   */
  public final void drawCounterRow(int playerFrom, int playerTo, int param, int w, int count)
  {
    // step numbers the pieces in the second pass and sets their stacking and spacing.
    int step = 0;
    int k = 0;
    int total = count;
    int j;
    // First pass only counts the pieces (k). It stops when the remainder is smaller than the
    // smallest tally, so any leftover is dropped. For example, two of the largest tally plus one
    // smaller tally gives k = 3.
    for (; count > 0; count -= GameState.getTally(j))
    {
      for (j = 6; j >= 0 && count < GameState.getTally(j); j--);
      if (j < 0)
        break;
      k++;
    }

    // A count too small for any tier still yields k = 1, which keeps the divisions below from
    // dividing by zero.
    if (k == 0)
      k = 1;
    // l is the width of the spread, 10 pixels per piece plus one slot. With k = 3, l is 40, and
    // steps 0, 1 and 2 land at x-10, x and x+10, centred on the source.
    int l = 10 * (k + 1);
    // i1 and j1 share w and half of param out among the k pieces. They feed the last spawn
    // arguments, so each piece gets its own offset.
    int i1 = w / k;
    int j1 = (param >> 1) / k;
    int tier;
    // Second pass repeats the same greedy split, so each piece knows its tier (sprite 30 + tier).
    // It returns early on the same remainder that ended the first pass.
    for (int rest = total; rest > 0; rest -= GameState.getTally(tier))
    {
      for (tier = 6; tier >= 0 && rest < GameState.getTally(tier); tier--);
      if (tier < 0)
        return;
      int x;
      int y;
      int y1;
      // A player index starts at that player's box along the top, and the stack grows downward 4
      // pixels per piece. A negative index starts at the bottom centre panel, and the stack grows
      // upward.
      if (playerFrom >= 0)
      {
        x = state.playerBoxX[playerFrom];
        y1 = (y = state.panelWidth >> 1) + (state.panelWidth << 1) + 4 * step;
      }
      else
      {
        x = screenWidth >> 1;
        y1 = (y = screenHeight - (state.panelHeight >> 1)) - (state.panelHeight << 1) - 4 * step;
      }
      int x1 = x - (l >> 1) + 10 * (step + 1);
      // First hop: from the box centre to this piece's stacked spot (x1, y1).
      state.particles.spawnAll(1, x, y, x1, y1, 0, 0, param >> 1, 1, 30 + tier, 0 + step * j1,
          (param >> 1) - step * j1 + (k - step) * i1);
      int fromX = x1;
      int fromY = y1;
      int toX;
      int toY;
      // Destination follows the same rule as the source: a player box when playerTo >= 0,
      // otherwise the bottom centre panel.
      if (playerTo >= 0)
      {
        toX = state.playerBoxX[playerTo];
        toY = state.panelWidth >> 1;
      }
      else
      {
        toX = screenWidth >> 1;
        toY = screenHeight - (state.panelHeight >> 1);
      }
      // Second hop: from the stacked spot to the destination. The argument param + (k - step) * i1
      // grows smaller for each later piece.
      state.particles.spawnAll(1, fromX, fromY, toX, toY, 0, 0, i1, 1, 30 + tier, param + (k - step) * i1, 1);
      step++;
    }
  }

  /**
   * Spawns three kinds of ambient particles. nA rise from below the bottom edge up to the top at a
   * fixed x. nB start above the top edge, fall past the bottom and drift sideways by a random
   * amount between about -W/8 and +W/8. nC appear at random points, each started after a random
   * delay below 1000.
   */
  public final void spawnParticles(int nA, int nB, int nC)
  {
    for (int i = 0; i < nA; i++)
    {
      int j = ResourceManager.nextRandom(screenWidth);
      state.particles.spawnSimple(1, j, screenHeight + ResourceManager.nextRandom(screenHeight >> 1), j, 0, 0, 0, 2000, 4, 8 + ResourceManager.nextRandom(5));
    }

    for (int k = 0; k < nB; k++)
    {
      int l = ResourceManager.nextRandom(screenWidth);
      int k1 = ResourceManager.nextRandom(screenHeight);
      state.particles.spawnSimple(1, l, -k1, (l + ResourceManager.nextRandom(screenWidth >> 2)) - (screenWidth / 8), (screenHeight * 2) - k1, 0, 0, 3000, 1, 24 + ResourceManager.nextRandom(5));
    }

    for (int l1 = 0; l1 < nC; l1++)
    {
      int i1 = ResourceManager.nextRandom(screenWidth);
      int l2 = ResourceManager.nextRandom(screenHeight);
      state.particles.spawnDelayed(1, i1, l2, i1, l2, 0, 0, 1000, 0, 29, ResourceManager.nextRandom(1000));
    }

  }

  /**
   * Lays out the 40 board squares around a frame. Corners are 0 bottom-right, 10 bottom-left, 20
   * top-left and 30 top-right, with 9 squares along each edge, so numbers run clockwise on screen:
   * leftward along the bottom, up the left side, rightward along the top and down the right side.
   * It then redraws the board at once.
   */
  public final void drawBorderFrame(int oX, int oY, int w, int h, int cornerSize)
  {
    // The frame bounds are stored, so drawBoard can shift to the board's origin.
    state.boardBounds.set(oX, oY, w, h);
    slots[0].set(((oX + w) - 1) - cornerSize, ((oY + h) - 1) - cornerSize, cornerSize, cornerSize);
    slots[10].set(oX + 1, ((oY + h) - 1) - cornerSize, cornerSize, cornerSize);
    slots[20].set(oX + 1, oY + 1, cornerSize, cornerSize);
    slots[30].set(((oX + w) - 1) - cornerSize, oY + 1, cornerSize, cornerSize);
    // Edge tiles are laid out in 16.16 fixed point
    int stepX = ((w - cornerSize - cornerSize) << 16) / 9;
    int posX = (oX + cornerSize) << 16;
    for (int n = 1; n <= 9; n++)
    {
      // Each tile's width is the difference of two truncated positions plus 1, so the fractional
      // remainder spreads over the row and neighbouring tiles share one border pixel. With an
      // inner span of 126, stepX is exactly 14 pixels, so each tile is 15 pixels wide. The bottom
      // edge fills slots 9 down to 1 from left to right.
      slots[10 - n].set(posX >> 16, ((oY + h) - 1) - cornerSize, ((posX + stepX) >> 16) - (posX >> 16) + 1, cornerSize);
      slots[20 + n].set(posX >> 16, oY + 1, ((posX + stepX) >> 16) - (posX >> 16) + 1, cornerSize);
      posX += stepX;
    }

    int stepY = ((h - cornerSize - cornerSize) << 16) / 9;
    int posY = (oY + cornerSize) << 16;
    for (int n = 1; n <= 9; n++)
    {
      // The left side fills slots 19 down to 11 from top to bottom, and the right side fills 31 to
      // 39 in the same direction.
      slots[20 - n].set(oX + 1, posY >> 16, cornerSize, ((posY + stepY) >> 16) - (posY >> 16) + 1);
      slots[30 + n].set(((oX + w) - 1) - cornerSize, posY >> 16, cornerSize, ((posY + stepY) >> 16) - (posY >> 16) + 1);
      posY += stepY;
    }

    drawBoard();
  }

  /**
   * Paints all 40 squares. Each square gets a background chosen by its type and mortgage state, a
   * colour band with houses or a hotel for types 1..8, or an icon for other types. Each square's
   * bounds are also registered as region 26 + k.
   */
  public final void drawBoard()
  {
    Painter g = state.painter;
    // Tiles hold screen coordinates. Translating by the negated board origin places them relative
    // to the board while drawing, and the translate(0, 0) at the end resets it.
    g.translate(-state.boardBounds.x, -state.boardBounds.y);
    // The colour band is 28% of the corner tile width, with a minimum of 4 pixels. inner is the
    // remaining inner depth; the band is placed on the inward edge of each side.
    int band = slots[20].width * 28 / 100;
    if (band < 4)
      band = 4;
    int inner = slots[20].width - band;
    g.fillRect(state.boardBounds, 0);
    for (int k = 0; k < 40; k++)
    {
      Rect tile = slots[k];
      // Registers square k's rectangle as region 26 + k, given as two corner points, so regions
      // 26..65 map to squares 0..39.
      AppHost.setRegionBounds(26 + k, tile.x, tile.y, tile.x + tile.width, tile.y + tile.height);
      // Types -2 and -3 get their own fill. Every other square is filled by whether it is
      // mortgaged.
      if (GameState.getPropertyType(k) == -2)
        g.fillRect(tile, 0, 12706552);
      else
      if (GameState.getPropertyType(k) == -3)
        g.fillRect(tile, 0, 15788017);
      else
      if (!GameState.isMortgaged(k))
        g.fillRect(tile, 0, 14348512);
      else
        g.fillRect(tile, 0, 10526880);
      // Types 1..8 are the colour groups; their type value indexes houseColors.
      if (GameState.getPropertyType(k) > 0 && GameState.getPropertyType(k) < 9)
      {
        // The band sits on the edge facing the board centre: the top of squares 1..9, the right of
        // 11..19, the bottom of 21..29 and the left of 31..39.
        if (k > 0 && k < 10)
          rect.set(tile.x, tile.y, tile.width, band);
        else
        if (k > 10 && k < 20)
          rect.set(tile.x + inner, tile.y, band, tile.height);
        else
        if (k > 20 && k < 30)
          rect.set(tile.x, tile.y + inner, tile.width, band);
        else
        if (k > 30 && k < 40)
          rect.set(tile.x, tile.y, band, tile.height);
        g.fillRect(rect, 0, GameState.houseColors[GameState.getPropertyType(k)]);
        // At hotel level the band is cut to its middle half along its length. Squares 10..20 and
        // 30..39 have tall bands, so they halve the height; the rest halve the width. A 40 pixel
        // band becomes 20 pixels, starting 10 pixels in.
        if (GameState.getHouses(k) == GameState.getHotelLevel())
        {
          if (k >= 10 && (k <= 20 || k >= 30))
          {
            rect.y += rect.height >> 2;
            rect.height = rect.height >> 1;
          } else
          {
            rect.x += rect.width >> 2;
            rect.width = rect.width >> 1;
          }
          g.fillRect(rect, 8421504, 16777215);
        } else
        if (GameState.getHouses(k) > 0)
        {
          // For houses, the inset band's length is scaled by houses / (hotelLevel - 1). With hotel
          // level 5 and 2 houses, a 38 pixel band becomes 19. A shade line goes on the side facing
          // the board centre, and dividers are drawn at each house fraction.
          rect.setInset(rect, 1, 1);
          if (k >= 10 && (k <= 20 || k >= 30))
          {
            rect.height = (rect.height * GameState.getHouses(k)) / (GameState.getHotelLevel() - 1);
            rect.width--;
            if (k < 20)
              rect.x++;
            g.drawRect(rect, 7045616);
            if (k < 20)
              g.drawLine((rect.x + rect.width) - 1, rect.y, (rect.x + rect.width) - 1, (rect.y + rect.height) - 1, GameState2.blend(7045616, 8421504));
            else
              g.drawLine(rect.x, rect.y, rect.x, (rect.y + rect.height) - 1, GameState2.blend(7045616, 8421504));
            // Dividers are at height * (i + 1) / houses. For 3 houses and height 18 they are at
            // offsets 6, 12 and 18.
            for (int i1 = 0; i1 < GameState.getHouses(k); i1++)
              g.drawLine(rect.x, rect.y + ((rect.height * (i1 + 1)) / GameState.getHouses(k)), (rect.x + rect.width) - 1, rect.y + ((rect.height * (i1 + 1)) / GameState.getHouses(k)), GameState2.blend(7045616, 0));

          } else
          {
            rect.width = (rect.width * GameState.getHouses(k)) / (GameState.getHotelLevel() - 1);
            rect.height--;
            if (k > 10)
              rect.y++;
            g.drawRect(rect, 7045616);
            if (k > 10)
              g.drawLine(rect.x, (rect.y + rect.height) - 1, (rect.x + rect.width) - 1, (rect.y + rect.height) - 1, GameState2.blend(7045616, 8421504));
            else
              g.drawLine(rect.x, rect.y, (rect.x + rect.width) - 1, rect.y, GameState2.blend(7045616, 8421504));
            for (int j1 = 0; j1 < GameState.getHouses(k); j1++)
              g.drawLine(rect.x + ((rect.width * (j1 + 1)) / GameState.getHouses(k)), rect.y, rect.x + ((rect.width * (j1 + 1)) / GameState.getHouses(k)), (rect.y + rect.height) - 1, GameState2.blend(7045616, 0));

          }
        }
        // The decorative lines are drawn only when the inner depth is at least 15 pixels, so
        // they are skipped on small boards.
        if (inner >= 15)
        {
          // Mortgaged squares use a different colour for the decorative lines.
          int lineColor = GameState.isMortgaged(k) ? 0x828282 : 0xb4b4b4;
          if (k > 0 && k < 10)
          {
            g.drawLine(tile.x + 3, tile.y + band + 1, (tile.x + tile.width) - 4, tile.y + band + 1, lineColor);
            g.drawLine(tile.x + 4, tile.y + band + 3, (tile.x + tile.width) - 5, tile.y + band + 3, lineColor);
            g.drawLine(tile.x + 3, (tile.y + tile.height) - 3, (tile.x + tile.width) - 4, (tile.y + tile.height) - 3, lineColor);
          } else
          if (k > 10 && k < 20)
          {
            g.drawLine(((tile.x + tile.width) - band) - 2, tile.y + 3, ((tile.x + tile.width) - band) - 2, (tile.y + tile.height) - 4, lineColor);
            g.drawLine(((tile.x + tile.width) - band) - 4, tile.y + 4, ((tile.x + tile.width) - band) - 4, (tile.y + tile.height) - 5, lineColor);
            g.drawLine(tile.x + 2, tile.y + 3, tile.x + 2, (tile.y + tile.height) - 4, lineColor);
          } else
          if (k > 20 && k < 30)
          {
            g.drawLine(tile.x + 3, ((tile.y + tile.height) - band) - 2, (tile.x + tile.width) - 4, ((tile.y + tile.height) - band) - 2, lineColor);
            g.drawLine(tile.x + 4, ((tile.y + tile.height) - band) - 4, (tile.x + tile.width) - 5, ((tile.y + tile.height) - band) - 4, lineColor);
            g.drawLine(tile.x + 3, tile.y + 2, (tile.x + tile.width) - 4, tile.y + 2, lineColor);
          } else
          if (k > 30 && k < 40)
          {
            g.drawLine(tile.x + band + 1, tile.y + 3, tile.x + band + 1, (tile.y + tile.height) - 4, lineColor);
            g.drawLine(tile.x + band + 3, tile.y + 4, tile.x + band + 3, (tile.y + tile.height) - 5, lineColor);
            g.drawLine((tile.x + tile.width) - 3, tile.y + 3, (tile.x + tile.width) - 3, (tile.y + tile.height) - 4, lineColor);
          }
        }
      }
      // Squares outside types 1..8 show the icon whose sequence number equals the square number.
      if (GameState.getPropertyType(k) < 1 || GameState.getPropertyType(k) > 8)
      {
        state.squareIcons.playSequence(k);
        // An icon bigger than the tile in either direction is centred with a negative offset and
        // clipped to the tile. The save and restore pair keeps the clip from leaking into the next
        // square.
        if (state.squareIcons.getBaseWidth() > tile.width || state.squareIcons.getBaseHeight() > tile.height)
        {
          g.save();
          g.clipRect(tile);
          state.squareIcons.draw(g, tile.x + ((tile.width - state.squareIcons.getBaseWidth()) >> 1), tile.y + ((tile.height - state.squareIcons.getBaseHeight()) >> 1));
          g.restore();
        } else
        if (k == 10)
          state.squareIcons.draw(g, (tile.x + (tile.width - state.squareIcons.getBaseWidth())) - 1, tile.y + 1);
        else
          state.squareIcons.draw(g, tile.x + ((tile.width - state.squareIcons.getBaseWidth()) >> 1), tile.y + ((tile.height - state.squareIcons.getBaseHeight()) >> 1));
      }
      // Only on screen 24: squares with a negative type that the current player does not own get
      // an owner marker.
      if (state.screenId == 24 && GameState.getOwner(k) != state.currentPlayer && GameState.getPropertyType(k) < 0)
        GameState2.drawOwnerMarker(g, tile);
    }

    g.translate(0, 0);
  }

  /**
   * Builds an amount as text with a thousands unit label. Digits are written in groups, with a
   * separator character taken from text 411. The second argument trim strips trailing zeros.
   */
  public final Bitmap formatNumber(int n, boolean trim)
  {
    // Three text buffers are filled here: the prefix, the separator text (only its first character
    // is used) and, below, the unit label. The pattern text combines them through
    // state.messageParts, so calls overwrite each other's buffers and messageParts.
    Bitmap prefix = AppHost.getString(408, GameState2.textBuffers[0]);
    Bitmap separatorText = AppHost.getString(411, GameState2.textBuffers[3]);
    String digits = "";
    char separator = separatorText.toString().charAt(0);
    int unit = 1000000000;
    int unitIndex = 0;
    int negative = 0;
    // Zero returns at once as the prefix followed by 0, without a unit label.
    if (n == 0)
      return prefix.appendInt(n);
    if (n < 0)
    {
      negative = 1;
      n *= -1;
    }
    // Find the thousands unit of the value
    while (unit > 1 && n / unit <= 0)
    {
      // unitIndex counts how many thousand-steps below 1e9 the value is, from 0 to 3, and picks
      // label 414 + unitIndex. For 1,250,000 the loop stops at unit 1e6 with unitIndex 1.
      unit /= 1000;
      unitIndex++;
    }
    Bitmap unitLabel = AppHost.getString(414 + unitIndex, GameState2.textBuffers[1]);
    // divisor starts one thousand-step above the unit and is then narrowed to the leading digit.
    int divisor = unit * 1000;
    int length = 0;
    if (negative != 0)
    {
      digits += "-";
      length++;
    }
    int untilSeparator = 4;
    // Narrows the divisor to the leading digit. untilSeparator counts how many digits remain before the
    // separator is inserted.
    while (n / divisor == 0 && divisor > 0)
    {
      divisor /= 10;
      untilSeparator--;
    }
    // At most 4 digits are written, and at most 8 characters including the sign and separator.
    // Tracing 1,250,000: divisor narrows to 1e6 with untilSeparator 1. The digits come out as 1,
    // separator, 2, 5, 0, and trimming leaves 1, separator, 25, followed by the unit label.
    int remaining = 4;
    int rest = n;
    do
    {
      int digit;
      // Once divisor has dropped to 0, further digits are written as 0.
      if (divisor != 0)
      {
        digit = rest / divisor;
        rest %= divisor;
      } else
      {
        digit = 0;
      }
      // A string concatenation is used for each digit, so digits holds exactly length characters.
      digits += digit;
      divisor /= 10;
      length++;
      untilSeparator--;
      remaining--;
      if (untilSeparator == 0)
      {
        digits += separator;
        length++;
      }
    } while (remaining > 0 && length < 8);
    // When trim is true or n is below 1000, trailing zeros are stripped, along with a separator left
    // dangling at the end. This assumes at least one non-zero digit remains, which n != 0
    // guarantees.
    if (trim || n < 1000)
    {
      // For 500 the loop builds 500, separator, 0. Stripping zeros removes the last 0 and stops at
      // the separator, then the separator is dropped, leaving 500.
      for (; length > 0 && digits.charAt(length - 1) == '0'; length--);
      if (digits.charAt(length - 1) == separator)
        length--;
      digits = digits.substring(0, length);
    }
    Bitmap pattern = AppHost.getString(425, GameState2.textBuffers[2]);
    state.messageParts[0] = prefix;
    // The digit string becomes a bitmap, using the prefix's width as its second argument.
    state.messageParts[1] = Bitmap.create(digits, prefix.getWidth());
    state.messageParts[2] = unitLabel;
    return pattern.combine(state.messageParts);
  }

  /**
   * j is not used, and trailing zeros are always trimmed.
   */
  public final Bitmap formatNumberDefault(int i, int j)
  {
    return formatNumber(i, true);
  }

  /**
   * Rebuilds the turn menu under title 261. When a purchase is on offer, it lists buttons 19, 21
   * and 8. With a pending move and not both jail flags set, a bankrupt player gets buttons 1 and
   * 27 with the second preselected, and anyone else gets button 1. Otherwise the else branch
   * applies. Buttons 4 and 5 end every variant.
   */
  public final void showTurnMenu()
  {
    sendCommand(261);
    commands.setSelectedIndex(0);
    if (GameState.isBuyOffered())
    {
      addButton(85, 19);
      addButton(86, 21);
      addButton(75, 8);
    } else
    if (GameState.getCurrentPlayer().hasPendingMove && (!GameState.getCurrentPlayer().isJailed() || !GameState.getCurrentPlayer().isLongJailed()))
    {
      if (GameState.getCurrentPlayer().isBankrupt())
      {
        addButton(64, 1);
        addButton(65, 27);
        commands.setSelectedIndex(1);
      } else
      {
        addButton(67, 1);
      }
    } else
    {
      // In debt, the second button (27) is preselected. The same two are offered when a third
      // jail roll failed and the player has no get-out card and less than 500 cash.
      if ((GameState.getCurrentPlayer().isJailed() && GameState.getCurrentPlayer().isLongJailed() && GameState.getCurrentPlayer().hasPendingMove) || GameState.getCurrentPlayer().isBankrupt())
      {
        if (GameState.getCurrentPlayer().isBankrupt() || (GameState.getCurrentPlayer().isJailed() && GameState.getCurrentPlayer().isLongJailed() && GameState.getCurrentPlayer().hasPendingMove && !GameState.getCurrentPlayer().hasJailCard() && GameState.getCurrentPlayer().cash < 500))
        {
          addButton(64, 1);
          addButton(65, 27);
          commands.setSelectedIndex(1);
        }
      } else
      {
        addButton(66, 0);
      }
      // Jail buttons are added after the main choice: use the card (value 3) only when one is
      // held, and the value 2 button for any jailed player.
      if (GameState.getCurrentPlayer().isJailed() && GameState.getCurrentPlayer().hasJailCard())
        addButton(69, 3);
      if (GameState.getCurrentPlayer().isJailed())
        addButton(68, 2);
    }
    addButton(70, 4);
    addButton(71, 5);
    commands.setHighlightColors(7153005, 5151933);
    commands.markerColor = 16711935;
    commands.setItemFont(1);
    commands.setTitleFont(0);
  }

  /**
   * Lists a property card: name, rents, and either the owner (flag set) or the mortgage, building
   * costs and price (flag clear). The header's text colour comes from the colour group for types
   * 1..8 and is set to a single fixed colour for other positive types. Types of 0 or less leave
   * textColor as it was.
   */
  public final void showProductDetails(int i, boolean flag)
  {
    addOption(283 + i, -1, 64);
    if (GameState.getPropertyType(i) >= 1 && GameState.getPropertyType(i) <= 8)
      commands.textColor = GameState.houseColors[GameState.getPropertyType(i)];
    else
    if (GameState.getPropertyType(i) > 0)
      commands.textColor = 0xffffff;
    // Type 10 has a base rent line plus three more rent lines at levels 1..3. Each line joins a
    // label, text 268 and the formatted amount.
    if (GameState.getPropertyType(i) == 10)
    {
      addOption(426, -1, 32);
      state.currentText = AppHost.getString(390);
      state.currentText = state.currentText.appendText(AppHost.getString(268, GameState2.textBuffers[0]));
      state.currentText = state.currentText.appendText(formatNumber(GameState.getRentAt(i, 0), true));
      addOptionText(state.currentText, -1, 288);
      for (int j = 0; j < 3; j++)
      {
        // With flag set, only the row for the owner's count of this type (j + 2) is shown.
        if (!flag || j == GameState.countOfType(10, GameState.getOwner(i)) - 2)
        {
          state.currentText = AppHost.getString(395 + j);
          state.currentText = state.currentText.appendText(AppHost.getString(268, GameState2.textBuffers[0]));
          state.currentText = state.currentText.appendText(formatNumber(GameState.getRentAt(i, j + 1), true));
          addOptionText(state.currentText, -1, 288);
        }
      }

    } else
    if (GameState.getPropertyType(i) == 11)
    {
      if (!flag || !GameState.ownsFullSet(11))
        addOption(404, -1, 32);
      if (!flag || GameState.ownsFullSet(11))
      {
        addOption(405, -1, 32);
      }
    } else
    {
      state.currentText = AppHost.concatStrings(AppHost.getString(390), formatNumber(GameState.getRentAt(i, 0), true));
      addOptionText(state.currentText, -1, 32);
      for (int k = 0; k < 4; k++)
      {
        // With flag set, only the row for the current house count appears; k = houses - 1, so 0
        // houses shows no house row.
        if (!flag || k == GameState.getHouses(i) - 1)
        {
          state.currentText = AppHost.getString(391 + k);
          state.currentText = state.currentText.appendText(AppHost.getString(268));
          state.currentText = state.currentText.appendText(formatNumber(GameState.getRentAt(i, k + 1), true));
          addOptionText(state.currentText, -1, 288);
        }
      }

      // The hotel-rent line appears in full mode, or in short mode only when the square is at
      // hotel level.
      if (!flag || GameState.getHotelLevel() == GameState.getHouses(i))
      {
        state.currentText = AppHost.concatStrings(AppHost.getString(398), formatNumber(GameState.getRentAt(i, 5), true));
        addOptionText(state.currentText, -1, 32);
      }
    }
    // Short mode ends with the owner's seat label and returns before the cost lines and font
    // setup.
    if (flag)
    {
      addOption(406, -1, 32);
      addOption(251 + GameState.getPlayer(GameState.getOwner(i)).seat, -1, 128);
      return;
    }
    state.currentText = AppHost.concatStrings(AppHost.getString(399), formatNumber(GameState.getMortgage(i), true));
    addOptionText(state.currentText, -1, 32);
    // House purchase and sale lines appear only for colour groups. Both use getHouseCost, and the
    // second adds text 402.
    if (GameState.getPropertyType(i) >= 1 && GameState.getPropertyType(i) <= 8)
    {
      state.currentText = AppHost.concatStrings(AppHost.getString(400), formatNumber(GameState.getHouseCost(i), true));
      addOptionText(state.currentText, -1, 32);
      state.currentText = AppHost.concatStrings(AppHost.getString(401), formatNumber(GameState.getHouseCost(i), true));
      state.currentText = AppHost.concatStrings(state.currentText, AppHost.getString(402));
      addOptionText(state.currentText, -1, 32);
    }
    state.currentText = AppHost.concatStrings(AppHost.getString(403), formatNumber(GameState.getPropertyRent(i), true));
    addOptionText(state.currentText, -1, 128);
    commands.setItemFont(1);
    commands.setTitleFont(0);
  }

  /**
   * Opens a dialog: title 167, text 168, the name text of player i (263 + i), then item 8.
   */
  public final void showDialog(int i)
  {
    addOption(167, -1, 2);
    sendCommand(168);
    sendCommand(263 + i);
    sendCommand(8);
  }

  /**
   * Moves the trade cursor to the nearest square in one direction (0 up, 1 down, 2 left, 3 right).
   * Positions 0..39 are the left half of the trade screen and 40..79 the same squares shifted
   * right by half the screen. The cursor stays put when nothing lies in that direction.
   */
  public final void moveToNearestSlot(int dir)
  {
    int from = state.playerPosition % 40;
    int fromX = slots[from].x + (slots[from].width >> 1);
    int fromY = slots[from].y + (slots[from].height >> 1);
    // Area of the screen to search in the given direction
    switch (dir)
    {
      case 0:
        state.searchArea.set(0, 0, screenWidth, slots[from].y);
        break;

      case 1:
        state.searchArea.set(0, slots[from].y + slots[from].height, screenWidth, screenHeight - slots[from].y - slots[from].height);
        break;

      case 2:
        state.searchArea.set(0, slots[from].y, slots[from].x, slots[from].height);
        break;

      case 3:
        state.searchArea.set(slots[from].x + slots[from].width, slots[from].y, screenWidth - slots[from].x - slots[from].width, slots[from].height);
        break;

      default:
        break;
    }
    // For a cursor on the right half, its centre shifts right. A left search widens to reach
    // across into the left half, and a right search moves its area onto the right half. Up and
    // down keep the full screen width.
    if (state.playerPosition >= 40)
    {
      fromX += screenWidth >> 1;
      if (dir != 0 && dir != 1)
      {
        if (dir == 2)
        {
          state.searchArea.width += screenWidth >> 1;
        } else
        {
          state.searchArea.x += screenWidth >> 1;
          state.searchArea.width -= screenWidth >> 1;
        }
      } else
      {
        state.searchArea.x += 0;
      }
    }
    // Search areas and candidate rectangles are forced to at least 1x1, so zero-size areas and
    // parked squares (0x0) can still be tested with intersects.
    state.searchArea.width = Math.max(state.searchArea.width, 1);
    state.searchArea.height = Math.max(state.searchArea.height, 1);
    // Squared distances are compared, with screen area as the starting bound.
    int bestDistance = screenWidth * screenHeight;
    int best = state.playerPosition;
    for (int pos = 0; pos < 80; pos++)
    {
      if (pos == state.playerPosition)
        continue;
      Rect slot = slots[pos % 40];
      // Which half's squares 0 and 10 can be reached depends on activeIndex: positions 40 and 50
      // are skipped when it is 0, and positions 0 and 10 when it is 1.
      if (state.activeIndex == 0 && (pos == 40 || pos == 50) || state.activeIndex == 1 && (pos == 0 || pos == 10))
        continue;
      rect.copyFrom(slot);
      rect.width = Math.max(rect.width, 1);
      rect.height = Math.max(rect.height, 1);
      if (pos >= 40)
        rect.x += screenWidth >> 1;
      if (!state.searchArea.intersects(rect))
        continue;
      int x = slot.x + (slot.width >> 1);
      if (pos >= 40)
        x += screenWidth >> 1;
      int y = slot.y + (slot.height >> 1);
      int distance;
      if ((distance = (x - fromX) * (x - fromX) + (y - fromY) * (y - fromY)) < bestDistance)
      {
        bestDistance = distance;
        best = pos;
      }
    }

    // With hasTradeUnownedFlag set, landing on position 10 is undone and the cursor stays where it
    // was.
    if (state.hasTradeUnownedFlag && best == 10)
      best = state.playerPosition;
    state.playerPosition = best;
  }

  /**
   * Slides the group window one group later, from (0,3) to (1,4) and so on, until windowSize
   * reaches 10.
   */
  public static void showNextGroup()
  {
    if (windowSize < 10)
    {
      windowStart++;
      windowSize++;
    }
  }

  /**
   * Slides the window back one group; it stops at windowStart 0.
   */
  public static void showPrevGroup()
  {
    if (windowStart > 0)
    {
      windowStart--;
      windowSize--;
    }
  }

  public static void resetGroupWindow()
  {
    windowStart = 0;
    windowSize = 3;
  }

  /**
   * Maps a position (taken mod 40) to its group number. Types up to 8 are returned as they are,
   * and higher types drop by one, so type 10 becomes group 9 and type 11 becomes group 10. The
   * window tests in drawSlot use these numbers.
   */
  public final int getGroupIndex(int i)
  {
    if (GameState.getPropertyType(i % 40) <= 8)
      return GameState.getPropertyType(i % 40);
    else
      return GameState.getPropertyType(i % 40) - 1;
  }

  /**
   * Lays out the trade screen on one half of the display. Up to four colour-group rows come first,
   * then a row of type 10 squares and a row of type 11 squares when the window is wide enough,
   * then two half-height boxes and two bars. Squares not shown are parked at (-1, -1) with zero
   * size.
   */
  public final void layoutTradeSlots()
  {
    // t and b are the top and bottom margins: the panel, font rows and fixed pixel gaps.
    int t = (state.panelWidth + 2 << 1) + state.font.height;
    int b = state.panelHeight + 6 + (state.font.height << 1) + 2;
    t += 20;
    AppHost.clearRegions();
    int freeHeight = screenHeight - t - b - 3 - 3;
    int freeWidth = (screenWidth >> 1) - 3 - 3;
    int height;
    int width;
    // The card height starts as a quarter of the free height and the width as 12/17 of it. If four
    // cards would not fit across, the width is cut and the height recomputed. For example, free
    // height 203 and free width 114 give height 50 and width 35. Since 35 is more than 107/4 = 26,
    // the result is width 26 and height 36.
    if ((width = (height = (freeHeight - 3) * 1 / 4) * 12 / 17) > (freeWidth - 2 - 5) / 4)
    {
      height = (width = (freeWidth - 2 - 5) / 4) * 17 / 12;
    }
    cardHeight = height;
    // Whatever height is left over after 5.5 cards is split into 5 gaps, with a floor of 0.
    int gap = Math.max((freeHeight - 5 - height * 55 / 10) / 5, 0);
    rowSpacing = gap + 1;
    int rowWidth = (width << 2) + (width << 1) + 4 + 5;
    int group = windowStart + 1;
    int column = 0;
    // rowOffset is a bit over half of a six-card row width. Subtracting it from the quarter-screen
    // x, then adding 28, places the rows around the centre of the left half.
    int rowOffset = 2 + rowWidth - (rowWidth >> 1);
    int row = 0;
    itemCount = 0;
    for (int i4 = 0; i4 < 40; i4++)
    {
      Rect slot = slots[i4];
      // A square takes part only while fewer than 4 rows are used and its group is not before the
      // window. Each change of group starts a new row, and group starts at windowStart+1 so the
      // first group shown stays on row 0.
      if (GameState.getPropertyType(i4) - 1 >= windowStart && row < 4)
      {
        // Squares that are not colour groups are parked here; stations and utilities are placed
        // after the loop.
        if (GameState.getPropertyType(i4) >= 1 && GameState.getPropertyType(i4) <= 8)
        {
          if (GameState.getPropertyType(i4) != group)
          {
            group = GameState.getPropertyType(i4);
            column = 0;
            row++;
          }
          if (row < 4)
            slot.set((screenWidth >> 2) - rowOffset + column * (width + 1) + 28, t + row * (height + 1 + gap) + 3 - 10, width, height);
          column++;
        } else
        {
          slot.set(-1, -1, 0, 0);
        }
      } else
      {
        slot.set(-1, -1, 0, 0);
      }
      itemCount++;
    }

    // The rows below the colour groups are always advanced, even when the station or utility row
    // is left empty.
    row++;
    if (windowSize >= 8)
    {
      int stationColumn = 0;
      for (int i3 = 0; i3 < 40; i3++)
        if (GameState.getPropertyType(i3) == 10)
        {
          slots[i3].set((screenWidth >> 2) - rowOffset + stationColumn * (width + 1) + 28, t + row * (height + 1 + gap) + 3 - 10, width, height);
          stationColumn++;
        }

    }
    row++;
    int utilityColumn = 0;
    if (windowSize >= 9)
    {
      for (int i3 = 0; i3 < 40; i3++)
        if (GameState.getPropertyType(i3) == 11)
        {
          slots[i3].set((screenWidth >> 2) - rowOffset + utilityColumn * (width + 1) + 28, t + row * (height + 1 + gap) + 3 - 10, width, height);
          utilityColumn++;
        }

    }
    row++;
    int boxWidth = width * 3 >> 1;
    int boxY = t + row * (height + 1 + gap) + 3 + 12 - 10;
    // Squares 7 and 22 become the two agreement boxes side by side, and 0 and 10 become the two
    // bars near the bottom. They are written last, so they replace whatever the loop gave those
    // squares.
    slots[7].set((screenWidth >> 2) - 5 - boxWidth, boxY, boxWidth, height >> 1);
    slots[22].set((screenWidth >> 2) + 5, boxY, boxWidth, height >> 1);
    int barWidth = (screenWidth >> 1) - 6 - 6;
    slots[0].set(2, screenHeight - state.panelHeight - ((state.font.height + 2) << 1) - 2 - 11 - 10 - 1, barWidth, 23);
    slots[10].set(2, screenHeight - state.panelHeight - (state.font.height + 2) - 2 - 10 + 1, barWidth, 23);
  }

  /**
   * Draws one trade card. owned selects the normal colours rather than the dimmed ones, and selected
   * adds a highlight frame. Cards outside the visible group window are not drawn.
   */
  public final void drawSlot(Painter g, Rect card, int tile, boolean owned, boolean selected)
  {
    // band is 28% of the card height, at least 4 pixels and at most the card height.
    int band = card.height * 28 / 100;
    // A fresh random value is saved before the seed is reset. Restoring it at the end lets the
    // shared random sequence carry on differently after every drawn card.
    int savedSeed = ResourceManager.nextRandom(65536);
    // With the window at (0,3), only groups 1..4 pass. These early returns come before the seed is
    // reset, so nothing needs restoring.
    if (tile > 0 && (getGroupIndex(tile) < windowStart + 1 || getGroupIndex(tile) > windowSize + 1))
      return;
    // Square 0's card is drawn only once the window is fully widened to 10.
    if (tile == 0 && windowSize < 10)
      return;
    // Fixed seed so the random lines look the same on every redraw
    ResourceManager.setRandomSeed(0);
    if (band < 4)
      band = 4;
    if (band > card.height)
      band = card.height;
    // Cards not held use a dimmed fill and a dimmed band colour.
    if (owned)
    {
      if (GameState.isMortgaged(tile))
        g.fillRect(card, 0, 10526880);
      else
        g.fillRect(card, 0, 16777215);
    } else
    {
      g.fillRect(card, 0, GameState2.blend(0, 8421504));
    }
    if (selected)
      state.drawFrame(g, card, 2, 16771584, GameState2.blend(0, 16771584));
    if (GameState.getPropertyType(tile) >= 1 && GameState.getPropertyType(tile) <= 8)
    {
      rect.set(card.x, card.y, card.width, band);
      if (owned)
      {
        // A mortgaged owned card shows a thin 2-pixel outline strip in place of the filled colour
        // band.
        if (GameState.isMortgaged(tile))
        {
          rect.y = card.y + 2;
          rect.height = 2;
          rect.x += 2;
          rect.width -= 4;
          g.drawRect(rect, 0);
        } else
        {
          g.fillRect(rect, 0, GameState.houseColors[GameState.getPropertyType(tile)]);
        }
      } else
      {
        g.fillRect(rect, 0, GameState2.blend(0, GameState.houseColors[GameState.getPropertyType(tile)]));
      }
      if (owned)
      {
        // Owned colour cards get horizontal lines of random width every 2 pixels below the band.
        for (int y = (card.y + card.height) - 3; y > card.y + band + 1; y -= 2)
        {
          // A card shorter than band + 4 draws no lines. A card narrower than 5 pixels passes
          // nextRandom a bound of 0 or less.
          int lineWidth = ResourceManager.nextRandom(card.width - 4);
          g.drawLine(card.x + ((card.width - lineWidth) >> 1), y, (card.x + card.width) - ((card.width - lineWidth) >> 1) - 1, y, 0x808080);
        }

      }
    } else
    if (GameState.getPropertyType(tile) == 10)
    {
      if (owned)
        state.iconSprite.playSequence(13);
      else
        state.iconSprite.playSequence(14);
      state.iconSprite.draw(g, card.x + ((card.width - state.iconSprite.getBaseWidth()) >> 1), card.y + ((card.height - state.iconSprite.getBaseHeight()) >> 1));
    } else
    if (GameState.getPropertyType(tile) == 11)
    {
      if (tile == 12)
      {
        if (owned)
          state.iconSprite.playSequence(15);
        else
          state.iconSprite.playSequence(16);
      } else
      if (owned)
        state.iconSprite.playSequence(17);
      else
        state.iconSprite.playSequence(18);
      state.iconSprite.draw(g, card.x + ((card.width - state.iconSprite.getBaseWidth()) >> 1), card.y + ((card.height - state.iconSprite.getBaseHeight()) >> 1));
    }
    ResourceManager.setRandomSeed(savedSeed);
  }

  /**
   * Commits the current setup page to game settings, then switches to page mode. A negative mode leaves
   * setup, 0 is players, 1 is rules, 2 rolls for the starting order, and 3 is roll results.
   */
  public final void setMenuMode(int mode)
      throws IOException
  {
    int skipLoad = 0;
    // The page being left is committed only while in setup (menuMode >= 0).
    if (state.menuMode >= 0)
    {
      if (state.menuMode == 0)
      {
        // The player count is first set from row 0, then replaced by the number of active rows
        // below. Rows 1+2n hold each slot's type (0 empty, 1 human, 2 or more computer) and rows
        // 2+2n hold its token.
        GameState.setPlayerCount(state.slotData[0][3] + 2);
        int players = 0;
        int humans = 0;
        for (int n = 0; n < 4; n++)
          if (state.slotData[1 + n * 2][3] != 0)
          {
            GameState.getPlayer(players).seat = state.slotData[2 + n * 2][3];
            GameState.getPlayer(players).setHuman(state.slotData[1 + n * 2][3] == 1);
            // Humans get strategy 0. A computer row value v becomes strategy v - 2, so value 3
            // gives strategy 1.
            GameState.getPlayer(players).setStrategy(state.slotData[1 + n * 2][3] == 1 ? 0 : state.slotData[1 + n * 2][3] - 2);
            if (GameState.getPlayer(players).isHuman)
              humans++;
            players++;
          }

        // Fewer than two active players shows message 103. No human player shows message 102.
        // Either one keeps the page open.
        int message = -1;
        if (players < 2)
          message = 103;
        else
        if (humans < 1)
          message = 102;
        if (message >= 0)
        {
          sendCommand(100);
          sendCommand(message);
          sendCommand(8);
          state.needsRedraw = true;
          return;
        }
        GameState.setPlayerCount(players);
      } else
      if (state.menuMode == 1)
      {
        // Row 8 on the rules page rebuilds the page with its default values: skipLoad stops the
        // values from being reloaded from GameState, and the selection returns to row 8. Nothing
        // is committed.
        if (state.slotIndex == 8)
        {
          skipLoad = 1;
          mode = 1;
        } else
        {
          // Except from row 9, trying to move forward from the rules page does nothing.
          if (state.slotIndex != 9 && mode > state.menuMode)
            return;
          GameState.setRules(state.slotData[0][3]);
          // Hotel level is the choice plus the row's base value set on the rules page (4), so the
          // choices give 4 or 5.
          GameState.setHotelLevel(state.slotData[1][3] + state.slotData[1][1]);
          // The row 2 choice maps 0 to 0, 1 to -1, and n >= 2 to 2500 * (n - 1), giving 2500, 5000
          // or 7500. The reload branch reverses this.
          switch (state.slotData[2][3])
          {
            case 0:
              GameState.setPendingKind(0);
              break;

            case 1:
              GameState.setPendingKind(-1);
              break;

            default:
              GameState.setPendingKind(2500 * (state.slotData[2][3] - 1));
              break;
          }
          // Time limit choices 0..3 give 5000 to 20000. The base time choice c gives 0 when c is
          // 0, else 1000 << (c - 1): 1000, 2000 or 4000.
          GameState.setTimeLimit(5000 * (state.slotData[3][3] + 1));
          int option;
          if ((option = state.slotData[4][3]) == 0)
            GameState.setBaseTime(0);
          else
            GameState.setBaseTime(1000 << (option - 1));
          GameState.setFastMode(state.slotData[5][3] != 0);
          GameState.setJackpot(state.slotData[6][3] * 2);
          GameState.setStrictBuild(state.slotData[7][3] != 0);
        }
      }
    }
    // Each player needs a different token
    if (state.menuMode == 0 && mode == 2)
    {
      for (int i2 = 1; i2 < GameState.getPlayerCount(); i2++)
        for (int k2 = 0; k2 < i2; k2++)
        {
          if (GameState.getPlayer(i2).seat != GameState.getPlayer(k2).seat)
            continue;
          // A duplicate token clears the list, shows the warning, and sets mode back to 0 to stay
          // on the players page. break only leaves the inner loop.
          commands.reset();
          sendCommand(100);
          sendCommand(101);
          sendCommand(8);
          state.needsRedraw = true;
          mode = 0;
          break;
        }

    }
    state.menuMode = mode;
    // A negative mode leaves setup through state 2.
    if (state.menuMode < 0)
    {
      state.setState(2);
      return;
    }
    if (state.menuMode == 0)
    {
      clearCommands();
      // Players page rows: row 0 (text 96), a type row with 5 choices and a token row with 8
      // choices for each of four seats, then row 9 (text 97). handleSetupKey tests rows 0 and 9
      // when select is pressed.
      addCommand(-2, 96, 1, 0, false);
      for (int j2 = 0; j2 < 4; j2++)
      {
        if (j2 >= GameState.getPlayerCount())
          addCommand(-2, 114, 5, 0, false);
        else
          addCommand(-2, 114, 5, 1 + (GameState.getPlayer(j2).isHuman ? 0 : GameState.getPlayer(j2).level + 1), false);
        addCommand(-2, 251, 8, GameState.getPlayer(j2).seat, false);
      }

      addCommand(-2, 97, 1, 0, false);
      state.setCursor(274, 272);
    } else
    if (state.menuMode == 2)
    {
      // A new game draws a fresh dice seed before the roll for order.
      GameState.resetGame();
      // Roll until every player has a different total
      for (int l2 = 0; l2 < GameState.getPlayerCount(); l2++)
      {
        boolean flag = true;
        while (flag)
        {
          flag = false;
          GameState.rollDice(false);
          // Rows 10..13 hold each player's two dice. A player rerolls until their total differs
          // from the stored total of every other row.
          state.slotData[10 + l2][0] = GameState.getDie(0);
          state.slotData[10 + l2][1] = GameState.getDie(1);
          for (int l3 = 0; l3 < GameState.getPlayerCount(); l3++)
          {
            if (l3 == l2)
              continue;
            if ((state.slotData[10 + l2][0] + state.slotData[10 + l2][1]) == (state.slotData[10 + l3][0] + state.slotData[10 + l3][1]))
              flag = true;
          }

        }
      }

      // Row 14 holds the highest total and its player. Since totals are unique after the rerolls,
      // the strict comparison picks a single starting player.
      state.slotData[14][0] = -1;
      for (int i3 = 0; i3 < GameState.getPlayerCount(); i3++)
        if (state.slotData[10 + i3][0] + state.slotData[10 + i3][1] > state.slotData[14][0])
        {
          state.slotData[14][0] = state.slotData[10 + i3][0] + state.slotData[10 + i3][1];
          state.slotData[14][1] = i3;
        }

      GameState.setCurrentIndex(state.slotData[14][1]);
      // The results page timer is 1000 per player.
      state.timerValue = 1000 * GameState.getPlayerCount();
      state.setCursor(-1, 273);
    } else
    if (state.menuMode == 3)
    {
      state.setCursor(-1, 273);
    } else
    if (state.menuMode == 1)
    {
      clearCommands();
      // Rules page rows 0..7 with their labels, value bases, choice counts and default values,
      // plus row 8 as the reset-to-defaults entry.
      setCommand(0, 87, 123, 3, 2, false);
      setCommand(1, 88, 4, 2, 1, true);
      setCommand(2, 89, 126, 5, 0, false);
      setCommand(3, 90, 131, 4, 2, false);
      setCommand(4, 91, 135, 4, 2, false);
      setCommand(5, 93, 139, 2, 0, false);
      setCommand(6, 92, 141, 3, 0, false);
      setCommand(7, 94, 119, 2, 1, false);
      setCommand(8, -2, 95, 1, 0, false);
      state.setCursor(278, 273);
      if (skipLoad == 0)
      {
        // Reload maps current settings back to row choices, the reverse of the commit branch. Any
        // setting not matched falls back to the last or zero choice shown.
        int k3;
        if (GameState.getRules() == 0)
          k3 = 0;
        else
        if (GameState.getRules() == 1)
          k3 = 1;
        else
          k3 = 2;
        state.slotData[0][3] = k3;
        int l1;
        if (GameState.getHotelLevel() == 4)
          l1 = 0;
        else
          l1 = 1;
        state.slotData[1][3] = l1;
        if (GameState.getPendingKind() == -1)
          k3 = 1;
        else
        if (GameState.getPendingAmount() == 2500)
          k3 = 2;
        else
        if (GameState.getPendingAmount() == 5000)
          k3 = 3;
        else
        if (GameState.getPendingAmount() == 7500)
          k3 = 4;
        else
          k3 = 0;
        state.slotData[2][3] = k3;
        state.slotData[3][3] = (GameState.getTimeLimit() / 5000) - 1;
        if (GameState.getBaseTime() == 0)
          k3 = 0;
        else
        if (GameState.getBaseTime() == 1000)
          k3 = 1;
        else
        if (GameState.getBaseTime() == 4000)
          k3 = 3;
        else
          k3 = 2;
        state.slotData[4][3] = k3;
        if (GameState.isFastMode())
          k3 = 1;
        else
          k3 = 0;
        state.slotData[5][3] = k3;
        state.slotData[6][3] = GameState.getJackpot() / 2;
        if (!GameState.isStrictBuild())
          k3 = 0;
        else
          k3 = 1;
        state.slotData[7][3] = k3;
      } else
      {
        state.slotIndex = 8;
      }
    } else
    {
      state.setState(9);
    }
  }

  /**
   * Routes setup keys. Select on the players page starts the dice roll from row 0 and opens the
   * rules page from row 9. On the roll page it shows the results; on the results page it moves on
   * to mode 4, which leaves through state 9. On the rules page, row 9 goes back to players and row
   * 8 restores defaults.
   */
  public final void handleSetupKey(int code, int command)
      throws IOException
  {
    switch (command)
    {
      case 14:
        // Command 14 acts as select on row 9.
        state.slotIndex = 9;
        // fall through

      case 1:
        if (state.menuMode == 0)
        {
          if (state.slotIndex == 0)
          {
            setMenuMode(2);
            return;
          }
          if (state.slotIndex == 9)
          {
            setMenuMode(1);
            return;
          }
        } else
        {
          if (state.menuMode == 2)
          {
            setMenuMode(3);
            // The timer is cleared after the results page is set up.
            state.timerValue = 0;
            return;
          }
          if (state.menuMode == 3)
          {
            setMenuMode(4);
            return;
          }
          if (state.menuMode == 1)
          {
            if (state.slotIndex == 9)
            {
              setMenuMode(0);
              state.pendingIndex = 0;
              return;
            }
            if (state.slotIndex == 8)
            {
              setMenuMode(1);
              return;
            }
          }
        }
        break;

      case 13:
        // Back from pages 0 and 1: menuMode is set to -1 first so setMenuMode commits nothing,
        // then the previous page opens. From page 0 that is -1, which leaves setup.
        if (state.menuMode < 2)
        {
          int page = state.menuMode;
          state.menuMode = -1;
          state.pendingIndex = 0;
          setMenuMode(page - 1);
        }
        if (state.menuMode < 0)
        {
          state.setState(2);
          return;
        }
        // On the roll and results pages, back is handled as command 14, which moves forward.
        if (state.menuMode >= 2)
        {
          handleSetupKey(code, 14);
          return;
        }
        break;

      default:
        // Any other key edits rows, but only on the players and rules pages.
        if (state.menuMode < 2)
          handleOptionKey(command);
        break;
    }
  }

  /**
   * Each of the 16 rows is marked free with -1 in column 0, and the selection is cleared to -1.
   */
  public final void clearCommands()
  {
    for (int i = 0; i < 16; i++)
      state.slotData[i][0] = -1;

    state.slotIndex = -1;
  }

  /**
   * Fills the first free row. Columns are label, value base, choice count, current value and the
   * numeric flag. When all 16 rows are used, the call changes nothing. The first call after
   * clearCommands selects row 0.
   */
  public final void addCommand(int labelId, int valueBase, int choices, int value, boolean numeric)
  {
    for (int row = 0; row < 16;)
      if (state.slotData[row][0] == -1)
      {
        state.slotData[row][0] = labelId;
        state.slotData[row][1] = valueBase;
        state.slotData[row][2] = choices;
        state.slotData[row][3] = value;
        if (numeric)
          state.slotData[row][4] = 1;
        else
          state.slotData[row][4] = 0;
        break;
      } else
      {
        row++;
      }

    if (state.slotIndex == -1)
      state.slotIndex = 0;
  }

  /**
   * Writes a fixed row, ignoring rows outside 0..15. The first row written after a clear becomes
   * the selection.
   */
  public final void setCommand(int row, int labelId, int valueBase, int choices, int value, boolean numeric)
  {
    if (row >= 0 && row < 16)
    {
      state.slotData[row][0] = labelId;
      state.slotData[row][1] = valueBase;
      state.slotData[row][2] = choices;
      state.slotData[row][3] = value;
      if (numeric)
        state.slotData[row][4] = 1;
      else
        state.slotData[row][4] = 0;
      if (state.slotIndex == -1)
        state.slotIndex = row;
    }
  }

  /**
   * Moves the selection over rows in use and cycles values with keys 4 and 5, wrapping within
   * row[2] choices. On screen 3, the rows are pushed into AppHost.unlocked.
   */
  public final void handleOptionKey(int command)
      throws IOException
  {
    // changed is set only by the value keys. It controls the sound, vibration and save side
    // effects below.
    boolean changed = false;
    int start = state.slotIndex;
    switch (command)
    {
      case 1:
      case 14:
        if (state.screenId == 3)
        {
          // On screen 3, row 4 shows a two-line message with hint 64 and selects item 2. Row 5
          // switches to state 45 when skipAvailable is set, or 44 otherwise.
          if (state.slotIndex == 4)
          {
            sendCommand(152);
            sendCommand(153);
            GameState2.setHint(commands, 64);
            commands.setSelectedIndex(2);
            state.needsRedraw = true;
            state.setCursor(274, 272);
            break;
          }
          if (state.slotIndex == 5)
          {
            if (state.skipAvailable)
            {
              state.setState(45);
              break;
            }
            state.setState(44);
          }
        }
        break;

      case 2:
        // Up and down skip free rows and wrap around 16 rows. They stop if they return to the
        // starting row, so a page with one row stays put.
        do
        {
          state.slotIndex--;
          if (state.slotIndex < 0)
            state.slotIndex = 15;
        } while (state.slotIndex != start && state.slotData[state.slotIndex][0] == -1);
        if (state.screenId == 3)
        {
          // Single-choice rows show both cursor labels; other rows hide the second one.
          if (state.slotData[state.slotIndex][2] == 1)
          {
            state.setCursor(274, 272);
            break;
          }
          state.setCursor(274, -1);
        }
        break;

      case 3:
        do
        {
          state.slotIndex++;
          if (state.slotIndex >= 16)
            state.slotIndex = 0;
        } while (state.slotIndex != start && state.slotData[state.slotIndex][0] == -1);
        if (state.screenId == 3)
        {
          if (state.slotData[state.slotIndex][2] == 1)
          {
            state.setCursor(274, 272);
            break;
          }
          state.setCursor(274, -1);
        }
        break;

      case 4:
        {
          int[] row = state.slotData[state.slotIndex];
          // Values wrap within row[2] choices. With 3 choices, left from 0 gives 2, and right from
          // 2 gives 0.
          row[3]--;
          if (row[3] < 0)
            row[3] = row[2] - 1;
          changed = true;
          break;
        }

      case 5:
        {
          int[] row = state.slotData[state.slotIndex];
          row[3]++;
          if (row[3] >= row[2])
            row[3] = 0;
          changed = true;
          break;
        }

      default:
        break;
    }
    if (state.screenId == 3)
    {
      // On screen 3, row 0 sets unlocked[0] and row 3 sets unlocked[5] (nonzero) and unlocked[6]
      // (value 2). Sound is enabled when either flag is set.
      AppHost.unlocked[0] = state.slotData[0][3] != 0;
      AppHost.unlocked[5] = state.slotData[3][3] != 0;
      AppHost.unlocked[6] = state.slotData[3][3] == 2;
      AppHost.setSoundEnabled(AppHost.unlocked[0] || AppHost.unlocked[5]);
      // Switching row 0 on plays sound 7, and switching it off stops the player.
      if (changed && state.slotIndex == 0 && state.slotData[state.slotIndex][3] == 1)
        state.playSound(7);
      else
      if (changed && state.slotIndex == 0)
        ResourceManager.stopPlayer();
      AppHost.unlocked[3] = state.slotData[2][3] != 0;
      AppHost.setVibrateEnabled(AppHost.unlocked[3]);
      // Switching vibration on gives a 500 ms vibration as feedback.
      if (changed && state.slotIndex == 2 && state.slotData[state.slotIndex][3] == 1)
        AppHost.vibrate(500);
      // Options are saved after each change to a value.
      if (changed)
      {
        AppHost.saveSettings();
        return;
      }
    } else
    if (state.screenId == 7 && state.menuMode == 1)
    {
      int[] limitRow = state.slotData[3];
      int[] jackpotRow = state.slotData[6];
      // A nonzero jackpot needs a time limit choice of at least 2. Raising the jackpot lifts the
      // limit to 2, and lowering the limit below 2 clears the jackpot. For example, limit 1 with
      // the jackpot set to 1 becomes limit 2.
      if (state.slotIndex == 6 && changed && jackpotRow[3] != 0 && limitRow[3] < 2)
        limitRow[3] = 2;
      if (state.slotIndex == 3 && changed && limitRow[3] < 2 && jackpotRow[3] != 0)
        jackpotRow[3] = 0;
    }
  }

  /**
   * The agreement boxes sit at position 7 (box 0) or 22 (box 1), plus 40 for side 1. The box is
   * toggled only when the cursor is on it and that side's player reports isPending for the box.
   */
  private boolean tryToggle(int side, int box)
  {
    int position = 7;
    if (box != 0)
      position = 22;
    if (side != 0)
      position += 40;
    if (state.playerPosition == position && GameState.getPlayer(state.playerRefs[side]).isPending(box))
    {
      GameState.setTradeAgreed(box, !GameState.isTradeAgreed(box));
      state.propertyChanged = true;
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Trade screen keys. dialogState 0 picks the partner, 1 sets cash, 2 moves over squares, 4
   * leaves, 6 follows a confirm dialog, and 5 ignores every key. Select moves from 0 to 1 to 2;
   * entering 2 puts the cursor on position 1.
   */
  public final void handleTradeKey(int command)
      throws IOException
  {
    int oldPosition = state.playerPosition;
    int oldState = state.dialogState;
    if (state.dialogState == 5)
      return;
    switch (command)
    {
      case 1:
      case 14:
        if (state.dialogState < 2)
        {
          state.dialogState++;
          if (state.dialogState == 2)
            state.playerPosition = 1;
          break;
        }
        // In the squares state, select first tries all four agreement boxes. Otherwise it toggles
        // the square under the cursor if that side's player owns it, or handles the two bars at
        // positions 0 and 10 (mod 40).
        if (state.dialogState == 2 && !tryToggle(0, 0) && !tryToggle(0, 1) && !tryToggle(1, 0) && !tryToggle(1, 1))
        {
          if (state.playerPosition < 40 && GameState.getOwner(state.playerPosition) == state.playerRefs[0])
          {
            GameState.setTradeProperty(state.playerPosition, !GameState.isTradeProperty(state.playerPosition));
            state.propertyChanged = true;
            break;
          }
          if (state.playerPosition >= 40 && GameState.getOwner(state.playerPosition % 40) == state.playerRefs[1])
          {
            GameState.setTradeProperty(state.playerPosition % 40, !GameState.isTradeProperty(state.playerPosition % 40));
            state.propertyChanged = true;
            break;
          }
          // Bar 0 with changes: if nothing is offered, it shows message 190. Otherwise it shows
          // confirm dialog 177 with extra lines for mortgaged squares or buildings. lines counts
          // the items, so the last one is preselected.
          if (state.playerPosition % 40 == 0 && state.propertyChanged)
          {
            boolean any = false;
            for (int i3 = 0; i3 < 40; i3++)
              if (GameState.isTradeProperty(i3))
                any = true;

            if (GameState.getTradeCash() != 0)
              any = true;
            if (GameState.isTradeAgreed(0) || GameState.isTradeAgreed(1))
              any = true;
            if (!any)
            {
              sendCommand(100);
              sendCommand(190);
              sendCommand(426);
              sendCommand(8);
            } else
            {
              int lines = 4;
              addOption(177, -1, 2);
              sendCommand(184);
              sendCommand(426);
              if (GameState.hasTradeMortgaged(state.activeIndex == 0 ? 1 : 0))
              {
                sendCommand(188);
                lines++;
              }
              if (GameState.hasTradeBuildings(state.activeIndex))
              {
                sendCommand(189);
                lines++;
              }
              if (lines != 4)
              {
                sendCommand(426);
                lines++;
              }
              GameState2.setHint(commands, 30);
              commands.setSelectedIndex(lines - 1);
              state.dialogState = 6;
            }
            state.needsRedraw = true;
            break;
          }
          // Bar 0 with no changes opens dialog 175 instead, with the same extra lines.
          if (state.playerPosition % 40 == 0 && !state.propertyChanged)
          {
            int lines = 4;
            addOption(175, -1, 2);
            sendCommand(185);
            sendCommand(426);
            if (GameState.hasTradeMortgaged(state.activeIndex == 0 ? 1 : 0))
            {
              sendCommand(188);
              lines++;
            }
            if (GameState.hasTradeBuildings(state.activeIndex))
            {
              sendCommand(189);
              lines++;
            }
            if (lines != 4)
            {
              sendCommand(426);
              lines++;
            }
            GameState2.setHint(commands, 31);
            commands.setSelectedIndex(lines - 1);
            state.needsRedraw = true;
            state.dialogState = 6;
            break;
          }
          // Bar 10 starts the trade when something has changed and clears the flag. With no
          // changes it opens dialog 176 and preselects item 3.
          if (state.playerPosition % 40 == 10)
          {
            if (state.propertyChanged)
            {
              GameState.startTrade(state.playerRefs[0], state.playerRefs[1]);
              state.propertyChanged = false;
              break;
            }
            addOption(176, -1, 2);
            sendCommand(186);
            sendCommand(426);
            GameState2.setHint(commands, 32);
            commands.setSelectedIndex(3);
            state.needsRedraw = true;
            state.dialogState = 6;
          }
        }
        break;

      case 2:
        if (state.dialogState == 2)
        {
          // Moving up from a group other than group 1 first pulls the window back when the cursor
          // is on its first group, then searches upward. If the cursor did not move, the screen
          // drops back to the cash state with the cursor parked at 30.
          int start = state.playerPosition;
          if (getGroupIndex(state.playerPosition - (state.playerPosition > 40 ? 40 : 0)) != 1)
          {
            if (getGroupIndex(state.playerPosition - (state.playerPosition > 40 ? 40 : 0)) == windowStart + 1)
            {
              showPrevGroup();
              layoutTradeSlots();
            }
            moveToNearestSlot(0);
          }
          if (state.playerPosition == start)
          {
            state.dialogState--;
            state.playerPosition = 30;
          }
        }
        break;

      case 3:
        if (state.dialogState == 2)
        {
          // Moving down on the window's last group widens the window before searching. From the
          // cash state, down enters the squares state at position 1.
          if (getGroupIndex(state.playerPosition - (state.playerPosition > 40 ? 40 : 0)) == windowSize + 1)
          {
            showNextGroup();
            layoutTradeSlots();
          }
          moveToNearestSlot(1);
          break;
        }
        if (state.dialogState == 1)
        {
          state.dialogState++;
          state.playerPosition = 1;
        }
        break;

      case 4:
      case 19:
        if (state.dialogState == 0 && command == 4)
        {
          do
          {
            // The partner cycles backward, wrapping around and skipping the trading player and
            // eliminated players.
            state.playerRefs[1]--;
            if (state.playerRefs[1] < 0)
              state.playerRefs[1] = GameState.getPlayerCount() - 1;
          } while (state.playerRefs[1] == state.playerRefs[0] || GameState.getPlayer(state.playerRefs[1]).eliminated);
          GameState.setTradePlayer(state.playerRefs[1], 1);
          break;
        }
        if (state.dialogState == 1)
        {
          int cash = GameState.getTradeCash();
          // Cash steps down by 100, then snaps to a multiple of 100 unless it sits at the
          // partner's limit. For example, with the first player's cash at 1234, down from 1234
          // clamps to 1134 and snaps to 1200.
          GameState.clampTradeCash(cash - 100);
          if (GameState.getTradeCash() % 100 != 0 && GameState.getTradeCash() != -GameState.getPlayer(state.playerRefs[1]).cash)
            GameState.clampTradeCash(GameState.getTradeCash() + (100 - cash % 100));
          if (GameState.getTradeCash() != cash)
            state.propertyChanged = true;
          break;
        }
        if (state.dialogState == 2 && command == 4)
          moveToNearestSlot(2);
        break;

      case 5:
      case 20:
        if (state.dialogState == 0 && command == 5)
        {
          do
          {
            state.playerRefs[1] = (state.playerRefs[1] + 1) % GameState.getPlayerCount();
          } while (state.playerRefs[1] == state.playerRefs[0] || GameState.getPlayer(state.playerRefs[1]).eliminated);
          GameState.setTradePlayer(state.playerRefs[1], 1);
          break;
        }
        if (state.dialogState == 1)
        {
          int cash = GameState.getTradeCash();
          // Cash steps up by 100 with the same snapping. Starting at the partner's limit of -987,
          // up clamps to -887 and snaps to -900. Positive amounts are capped at the first player's
          // cash.
          GameState.clampTradeCash(cash + 100);
          if (GameState.getTradeCash() % 100 != 0 && GameState.getTradeCash() != GameState.getPlayer(state.playerRefs[0]).cash)
            GameState.clampTradeCash(GameState.getTradeCash() - (100 + cash % 100));
          if (GameState.getTradeCash() != cash)
            state.propertyChanged = true;
          break;
        }
        if (state.dialogState == 2 && command == 5)
          moveToNearestSlot(3);
        break;

      case 13:
        // Back lowers the state, down to 0 when activeIndex is 0 and down to 1 when it is 1.
        // Reaching 0 shows message 183, then leaves at once (state 4) when only two players are
        // alive or skipJailAllowed is set. From the lowest state, back leaves.
        if (state.activeIndex == 0 && state.dialogState > 0 || state.activeIndex == 1 && state.dialogState > 1)
        {
          state.dialogState--;
          state.playerPosition = 30;
          if (state.dialogState == 0)
          {
            addOption(426, -1, 2);
            sendCommand(183);
            sendCommand(8);
            commands.layout();
          }
          if (state.dialogState == 0 && (GameState.countAlive() == 2 || state.skipJailAllowed))
            state.dialogState = 4;
          break;
        }
        state.dialogState = 4;
        break;

      default:
        break;
    }
    // Any cursor move to a valid position rebuilds the hint: square name, owner or unowned text,
    // then the square's rent.
    if (state.playerPosition != oldPosition && state.playerPosition >= 0 && state.playerPosition < 80)
    {
      int i = state.playerPosition % 40;
      state.hintText.reset(0);
      state.addCommandText(283 + i, 427);
      if (GameState.getPropertyType(i) > 0 && GameState.getOwner(i) >= 0)
      {
        state.addCommandText(406, 430);
        state.addCommandText(251 + GameState.getPlayer(GameState.getOwner(i)).seat, 427);
      } else
      if (GameState.getPropertyType(i) > 0)
      {
        state.addCommandText(407, 427);
      }
      state.pendingText = formatNumber(GameState.getPropertyRent(i), true);
      state.addCommandText(224, 430);
      state.addText(state.pendingText, 427);
      state.setTextY(0);
    }
    if (state.dialogState != oldState)
      state.refreshMenu();
  }

  /**
   * Moves the board focus: 0 next, 1 previous, anything else jumps straight across the board. 3
   * maps to 27 and 13 to 37. Among the corners, 0 goes to 30, 10 to 0, 20 to 10 and 30 to 20.
   */
  public final void moveFocus(int i)
  {
    if (i == 0)
      state.focusTile++;
    else
    if (i == 1)
      state.focusTile--;
    else
    if (state.focusTile < 10)
      state.focusTile = 30 - state.focusTile - 0;
    else
    if (state.focusTile < 20)
      state.focusTile = 50 - state.focusTile;
    else
    if (state.focusTile < 30)
      state.focusTile = 30 - state.focusTile + 0;
    else
    if (state.focusTile < 40)
      state.focusTile = 20 - state.focusTile + 30;
    // Adding 40 before mod 40 keeps the index in 0..39 when stepping back from 0.
    if (state.focusTile < 0)
      state.focusTile += 40;
    state.focusTile %= 40;
  }

  /**
   * Board view keys. Select on a property opens an action menu. Arrows are turned into moveFocus
   * steps by the side the focus is on, because square numbers run clockwise on screen. Back
   * returns to state 13, or to 29 while a player is selected.
   */
  public final void handleBoardKey(int i)
      throws IOException
  {
    int j = state.focusTile;
    int k = -1;
    switch (i)
    {
      case 1:
      case 14:
        if (j >= 0 && j < 40 && GameState.getPropertyType(j) > 0)
        {
          sendCommand(71);
          commands.setSelectedIndex(0);
          // The owner is offered building for colour groups, and mortgage, or unmortgage when it
          // is affordable. Other players see the owner's name or the unowned text, with item 2
          // preselected.
          if (GameState.getOwner(j) == state.currentPlayer)
          {
            if (GameState.getPropertyType(j) >= 1 && GameState.getPropertyType(j) <= 8)
              addButton(72, 6);
            if (!GameState.isMortgaged(j))
              addButton(73, 7);
            else
            if (GameState.getPlayer(state.currentPlayer).cash >= GameState.getUnmortgageCost(j))
              addButton(74, 7);
          } else
          {
            if (GameState.getOwner(j) >= 0)
            {
              sendCommand(406);
              sendCommand(263 + GameState.getOwner(j));
            } else
            {
              sendCommand(407);
            }
            commands.setSelectedIndex(2);
          }
          addButton(75, 8);
          addButton(76, -2);
          state.clearPending = false;
          state.needsRedraw = true;
        }
        break;

      case 2:
        // Up steps next on the left side (numbers rise upward), jumps across from the bottom row,
        // and steps back on the right side or from square 0. It does nothing on the top row and
        // corner 30.
        if (j >= 10 && j < 20)
          k = 0;
        else
        if (j <= 30 && j != 0)
        {
          if (j > 0 && j < 10)
            k = 2;
        } else
        {
          k = 1;
        }
        break;

      case 3:
        if (j > 10 && j <= 20)
          k = 1;
        else
        if (j >= 30)
          k = 0;
        else
        if (j > 20 && j < 30)
          k = 2;
        break;

      case 4:
        if (j >= 0 && j < 10)
          k = 0;
        else
        if (j > 20 && j <= 30)
          k = 1;
        else
        if (j > 30 && j < 40)
          k = 2;
        break;

      case 5:
        if (j > 0 && j <= 10)
          k = 1;
        else
        if (j >= 20 && j < 30)
          k = 0;
        else
        if (j > 10 && j < 20)
          k = 2;
        break;

      case 13:
        state.setState(state.selectedPlayer == -1 ? 13 : 29);
        break;

      default:
        break;
    }
    if (k != -1)
      moveFocus(k);
    // A focus change moves the board camera over 250 toward the square, and refreshes the hint
    // text placed beside the icon.
    int l = state.focusTile;
    if (j != l)
    {
      if (l >= 0 && l < 40)
        state.board.startMoveToTile(l, 250);
      else
        state.board.startMoveToTile(GameState.getPlayer(state.currentPlayer).position, 250);
      if (l >= 0 && l < 40)
      {
        state.hintText.reset(0);
        state.addCommandText(283 + l, 427);
        if (GameState.getPropertyType(l) > 0 && GameState.getOwner(l) >= 0)
        {
          state.addCommandText(406, 430);
          state.addCommandText(251 + GameState.getPlayer(GameState.getOwner(l)).seat, 427);
        } else
        if (GameState.getPropertyType(l) > 0)
        {
          state.addCommandText(407, 427);
        }
        state.iconSprite.playSequence(0);
        state.setTextY(state.boardBounds.y + slots[0].height + 1 + ((state.iconSprite.getBaseHeight() - state.labelFont.height) >> 1));
      }
    }
  }

  /**
   * Builds the same hint text as the board keys for square i, ignoring values outside 0..39.
   */
  public final void showTileInfo(int i)
  {
    if (i >= 0 && i < 40)
    {
      state.hintText.reset(0);
      state.addCommandText(283 + i, 427);
      if (GameState.getPropertyType(i) > 0 && GameState.getOwner(i) >= 0)
      {
        state.addCommandText(406, 430);
        state.addCommandText(251 + GameState.getPlayer(GameState.getOwner(i)).seat, 427);
      } else
      if (GameState.getPropertyType(i) > 0)
      {
        state.addCommandText(407, 427);
      }
      state.iconSprite.playSequence(0);
      state.setTextY(state.boardBounds.y + slots[0].height + 1 + ((state.iconSprite.getBaseHeight() - state.labelFont.height) >> 1));
    }
  }

  /**
   * Build screen keys: up builds and down sells one unit on the focused square, left and right
   * move through the current player's squares of the same type, and back cancels and returns to
   * state 24.
   */
  public final void handleBuildKey(int i)
      throws IOException
  {
    switch (i)
    {
      case 1:
      case 14:
        // A nonzero pending payment gets a summary first: text 226 or 227 depending on its sign,
        // then its absolute amount. Select returns without leaving. With nothing pending, select
        // falls through to the same exit as back.
        if (GameState.getPendingPayment() != 0)
        {
          state.pendingText = formatNumberDefault(GameState.getPendingPayment() < 0 ? -GameState.getPendingPayment() : GameState.getPendingPayment(), 256);
          state.currentText = AppHost.concatStrings(AppHost.getString(228), state.pendingText);
          sendCommand(225);
          if (GameState.getPendingPayment() < 0)
            sendCommand(227);
          else
            sendCommand(226);
          addTextLine(state.currentText);
          sendCommand(426);
          GameState2.setHint(commands, 64);
          commands.setSelectedIndex(3);
          state.needsRedraw = true;
          return;
        }
        // fall through

      case 13:
        GameState.cancelTransaction();
        state.setState(24);
        state.setStateFrom(0, 14);
        break;

      case 2:
        GameState.buildOne(state.focusTile);
        return;

      case 3:
        GameState.sellOne(state.focusTile);
        return;

      case 4:
        // The previous or next square of the same type is searched repeatedly until one owned by
        // the current player is found.
        do
          state.focusTile = GameState.findPrevOfType(GameState.getPropertyType(state.focusTile), state.focusTile);
        while (GameState.getOwner(state.focusTile) != state.currentPlayer);
        return;

      case 5:
        do
          state.focusTile = GameState.findNextOfType(GameState.getPropertyType(state.focusTile), state.focusTile);
        while (GameState.getOwner(state.focusTile) != state.currentPlayer);
        return;

      default:
        break;
    }
  }

  /**
   * Auction state machine, advanced once per call. Steps 0, 2, 3, 7 and 8 wait for needsRedraw to
   * clear before moving on. Step 1 picks the next bidder or ends the auction. Steps 4 to 6 run a
   * human's menu.
   */
  public final void updateAuction()
      throws IOException
  {
    switch (state.stepState)
    {
      case 0:
        if (!state.needsRedraw)
        {
          state.stepState = 1;
          return;
        }
        break;

      case 1:
        {
          // Advance to the next player still bidding
          for (int i = 0; i < GameState.getPlayerCount(); i++)
          {
            // At most one full cycle is scanned. If no one has a bid of 0 or more, the selection
            // ends where the scan stopped.
            state.selectedPlayer++;
            if (state.selectedPlayer >= GameState.getPlayerCount())
              state.selectedPlayer = 0;
            if (GameState.getBid(state.selectedPlayer) >= 0)
              break;
          }

          int bidders = 0;
          // Under rules 2 only players whose bid is not -1 count as bidders. Otherwise everyone
          // counts, and lastTarget is reset so no player is treated as the last one to bid.
          if (GameState.getRules() == 2)
          {
            for (int i2 = 0; i2 < GameState.getPlayerCount(); i2++)
              if (GameState.getBid(i2) != -1)
                bidders++;

          } else
          {
            state.lastTarget = -1;
            bidders = GameState.getPlayerCount();
          }
          // Under rules 1, any best bidder other than -1 or -3 ends the auction at once.
          if (GameState.getRules() == 1 && GameState.getBestBidder() != -1 && GameState.getBestBidder() != -3)
            bidders = 0;
          // Bidding goes on while someone is left and the next player did not make the last bid.
          if (bidders >= 1 && state.lastTarget != state.selectedPlayer)
          {
            if (!GameState.getPlayer(state.selectedPlayer).isHuman)
            {
              sendCommand(194);
              sendCommand(263 + state.selectedPlayer);
              int k;
              // A computer's placeBid result other than 15 counts as a bid. Under rules 1 it is
              // announced without the amount, and result 13 adds message 209.
              if ((k = GameState.getPlayer(state.selectedPlayer).placeBid()) != 15)
              {
                if (GameState.getRules() == 1)
                {
                  sendCommand(207);
                } else
                {
                  state.pendingText = formatNumber(GameState.getBid(state.selectedPlayer), true);
                  state.currentText = AppHost.concatStrings(AppHost.getString(207), state.pendingText);
                  addTextLine(state.currentText);
                }
                if (k == 13)
                {
                  sendCommand(209);
                }
                state.lastTarget = state.selectedPlayer;
              } else
              {
                sendCommand(208);
              }
              sendCommand(8);
              commands.layout();
              state.needsRedraw = true;
              state.stepState = 2;
              break;
            }
            // A human sees the turn dialog only when play moves to them from someone else;
            // otherwise they go straight to the bid menu.
            if (state.selectedPlayer != state.lastBidder)
            {
              showDialog(state.selectedPlayer);
              commands.layout();
              state.needsRedraw = true;
              state.lastBidder = state.selectedPlayer;
              state.stepState = 3;
              break;
            }
            state.stepState = 4;
            return;
          }
          sendCommand(194);
          // A non-negative resolveBids result announces the winner, the square and the price;
          // otherwise the no-sale text is shown. The auction is then finished and step 8 waits.
          if (GameState.resolveBids() >= 0)
          {
            sendCommand(263 + GameState.getBestBidder());
            sendCommand(203);
            sendCommand(283 + GameState.getAuctionProperty());
            state.pendingText = formatNumber(GameState.getBestBid(), true);
            state.currentText = AppHost.concatStrings(AppHost.getString(204), state.pendingText);
            addTextLine(state.currentText);
          } else
          {
            sendCommand(206);
            sendCommand(426);
            state.currentText = AppHost.concatStrings(AppHost.getString(259), AppHost.getString(205));
            addTextLine(state.currentText);
            sendCommand(283 + GameState.getAuctionProperty());
          }
          sendCommand(426);
          sendCommand(8);
          commands.layout();
          state.needsRedraw = true;
          GameState.finishAuction();
          state.stepState = 8;
          break;
        }

      case 2:
        if (!state.needsRedraw)
        {
          state.stepState = 1;
          return;
        }
        break;

      case 3:
        if (!state.needsRedraw)
        {
          state.stepState = 4;
          return;
        }
        break;

      case 4:
        // Bid menu: bid (value 10) only when cash exceeds the best bid, then pass (12), details
        // (8) and exit (5).
        addOption(194, -1, 2);
        if (GameState.getPlayer(state.selectedPlayer).cash > GameState.getBestBid())
          addButton(195, 10);
        addButton(197, 12);
        addButton(198, 8);
        addButton(71, 5);
        commands.layout();
        commands.setSelectedIndex(0);
        state.actionReady = false;
        state.setCursor(276, 272);
        state.stepState = 5;
        return;

      case 5:
        if (state.actionReady)
        {
          state.actionReady = false;
          // Value 11 goes back to step 1 without bidding, and value 12 withdraws by bidding -1.
          if (commands.getSelectedValue() == 11)
          {
            state.stepState = 1;
            return;
          }
          if (commands.getSelectedValue() == 12)
          {
            GameState.placeBid(state.selectedPlayer, -1);
            state.stepState = 1;
            return;
          }
          if (commands.getSelectedValue() == 8)
          {
            sendCommand(75);
            showProductDetails(GameState.getAuctionProperty(), false);
            commands.layout();
            commands.initBounds();
            commands.layout();
            state.needsRedraw = true;
            state.playSound(10);
            state.setCursor(274, 273);
            state.stepState = 7;
            return;
          }
          if (commands.getSelectedValue() == 5)
          {
            state.setState(24);
            return;
          }
          // Any other choice opens amount entry. Under rules 1 it shows text 201 only; otherwise
          // text 200 plus a plus-one button (-1). A numeric entry row (flags 513) and cancel (-2)
          // follow, with the entry row preselected.
          addOption(426, -1, 2);
          if (GameState.getRules() == 1)
          {
            sendCommand(201);
          } else
          {
            sendCommand(200);
            addButton(202, -1);
          }
          addOption(426, 0, 513);
          addButton(76, -2);
          commands.layout();
          commands.setSelectedIndex(1);
          state.setCursor(274, 273);
          state.stepState = 6;
          return;
        }
        break;

      case 6:
        if (state.actionReady)
        {
          state.actionReady = false;
          if (commands.getSelectedValue() == -1)
          {
            // Plus one needs the best bid + 1 to be affordable. If it is not, it falls through to
            // the error message.
            if (GameState.getBestBid() + 1 <= GameState.getPlayer(state.selectedPlayer).cash)
            {
              GameState.placeBid(state.selectedPlayer, GameState.getBestBid() + 1);
              state.lastTarget = state.selectedPlayer;
              state.stepState = 1;
              return;
            }
          } else
          if (commands.getSelectedValue() == -2)
          {
            state.stepState = 4;
            return;
          }
          // A typed amount must be above the best bid and within the player's cash; anything else
          // shows messages 210 and 211, then returns to the bid menu.
          if (commands.getSelectedValue() > GameState.getBestBid() && commands.getSelectedValue() <= GameState.getPlayer(state.selectedPlayer).cash)
          {
            GameState.placeBid(state.selectedPlayer, commands.getSelectedValue());
            state.lastTarget = state.selectedPlayer;
            state.stepState = 1;
            return;
          }
          sendCommand(210);
          sendCommand(211);
          sendCommand(426);
          sendCommand(8);
          commands.layout();
          state.needsRedraw = true;
          state.stepState = 7;
          return;
        }
        break;

      case 7:
        if (!state.needsRedraw)
        {
          state.stepState = 4;
          return;
        }
        break;

      case 8:
        if (!state.needsRedraw)
        {
          // After an auction, play goes to state 37 if the current player was eliminated, or 13
          // otherwise.
          state.selectedPlayer = -1;
          if (GameState.getCurrentPlayer().eliminated)
          {
            state.setState(37);
            return;
          }
          state.setState(13);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Reads the product setup from application properties. MG_Impl "static", "wap" and "wapstatic"
   * give modes 1, 2 and 3, ignoring case. A missing value, "off", or anything else gives 0. An
   * empty or missing MG_PRODUCTS, or a list with no known code, also gives 0.
   */
  public final void loadProductConfig()
  {
    String s;
    if ((s = ((MIDlet) AppHost.midlet).getAppProperty("MG_Impl")) != null && !s.equals("off"))
    {
      if (!s.toLowerCase().equals("static"))
      {
        if (s.toLowerCase().equals("wap"))
          implMode = 2;
        else
        if (s.toLowerCase().equals("wapstatic"))
          implMode = 3;
        else
          implMode = 0;
      } else
      {
        implMode = 1;
      }
    } else
    {
      implMode = 0;
    }
    if (implMode == 1)
      staticMode = true;
    else
      staticMode = false;
    productCount = 0;
    // pidx is reallocated on each call, so products from an earlier call are dropped.
    pidx = new int[3];
    if ((s = ((MIDlet) AppHost.midlet).getAppProperty("MG_PRODUCTS")) == null || s.equals(""))
    {
      implMode = 0;
    }
    if (implMode == 0)
      return;
    // Comma separated list of product codes
    do
    {
      String s1;
      // Codes must match exactly, with no trimming. "SCR,XYZ,TET" gives pidx {0, 2} and
      // productCount 2. Parsing stops after three recognised codes, and a repeated code is counted
      // again.
      if (s.indexOf(',') != -1)
      {
        s1 = s.substring(0, s.indexOf(','));
        s = s.substring(s.indexOf(',') + 1);
      } else
      {
        s1 = s;
        s = null;
      }
      int i = -1;
      for (int j = 0; j < 3; j++)
        if (s1.equals(__prodCodes[j]))
          i = j;

      if (i != -1)
      {
        pidx[productCount] = i;
        productCount++;
      }
    } while (s != null && productCount < 3);
    if (productCount == 0)
      implMode = 0;
  }

  /**
   * Draws a triangle outline and registers its bounds as a touch region. With span 7, size is 6
   * and dx is 3, so the arrow is 6 pixels wide and 12 tall, centred on x.
   */
  private static void drawArrow(Painter g, int x, int y, int span, int color, boolean left)
  {
    // Size is forced even so the arrow halves stay symmetric. left points the arrow left and
    // registers region 1; otherwise region 2.
    int size = span & ~1;
    int dx = (size >> 1) * (left ? -1 : 1);
    if (left)
      AppHost.setRegionBounds(1, x + dx, y - size, x - dx, y + size);
    else
      AppHost.setRegionBounds(2, x - dx, y - size, x + dx, y + size);
    g.drawLine(x + dx, y, x - dx, y - size, color);
    g.drawLine(x + dx, y, x - dx, y + size, color);
    g.drawLine(x - dx, y - size, x - dx, y + size, color);
  }

  /**
   * Draws the product page. pageMode 1 and 2 slide between products over 350 ms, 3 delegates
   * drawing to textScroller, and 4 is the confirm page.
   */
  public final void drawPanel(Painter g)
  {
    // A product name wider than the screen is drawn as two lines (texts 19+ and 22+), so one more
    // font height is reserved.
    boolean flag = state.font.measure(AppHost.getString(16 + pidx[selectedIndex])) > screenWidth;
    state.productSprite.playSequence(pidx[selectedIndex]);
    int i = screenHeight - state.panelHeight - 80 - state.font.height * 4 - state.productSprite.getBaseHeight();
    if (flag)
      i -= state.font.height;
    // i is the vertical space left after the fixed parts, split into five gaps of j.
    int j = i / 5;
    g.drawRect(null, 16777215);
    rect.set(0, 0, screenWidth, state.font.height + 10 + 10);
    g.drawRect(rect, 21896);
    state.font.drawAt(g, AppHost.getString(12), (screenWidth - state.font.measure(AppHost.getString(12))) >> 1, 10);
    // The page draws a title bar, the product sprite, the name, then up to two buttons. k is the
    // running y position.
    int k = 0 + (rect.height + j);
    if (pageMode == 3)
    {
      state.textScroller.render(g);
      return;
    }
    // pageMode 1 draws the selected product with the one after it, and 2 with the one before it.
    // Each pair is offset by drawOffset from timerValue over 350, so the two slide across
    // together.
    if (pageMode == 1)
    {
      state.productSprite.draw(g, ((screenWidth - state.productSprite.getBaseWidth()) >> 1) + state.drawOffset(0, -screenWidth, state.timerValue, 350, 0), k);
      state.productSprite.playSequence(pidx[(selectedIndex + 1) % productCount]);
      state.productSprite.draw(g, ((screenWidth - state.productSprite.getBaseWidth()) >> 1) + state.drawOffset(screenWidth, 0, state.timerValue, 350, 0), k);
    } else
    if (pageMode == 2)
    {
      state.productSprite.draw(g, ((screenWidth - state.productSprite.getBaseWidth()) >> 1) + state.drawOffset(0, screenWidth, state.timerValue, 350, 0), k);
      state.productSprite.playSequence(pidx[selectedIndex == 0 ? productCount - 1 : selectedIndex - 1]);
      state.productSprite.draw(g, ((screenWidth - state.productSprite.getBaseWidth()) >> 1) + state.drawOffset(-screenWidth, 0, state.timerValue, 350, 0), k);
    } else
    if (pageMode == 0)
    {
      state.productSprite.draw(g, (screenWidth - state.productSprite.getBaseWidth()) >> 1, k);
      // With more than one product, side arrows swing over a 750 cycle. For a 160 pixel margin
      // (screen width minus sprite width), j1 moves between -10 and +10.
      if (productCount > 1)
      {
        // Arrows swing back and forth over a 750 ms cycle
        int i1 = state.timeElapsed < 375 ? state.timeElapsed : 750 - state.timeElapsed;
        int j1 = ((screenWidth - state.productSprite.getBaseWidth()) >> 2) * i1 / 750 - ((screenWidth - state.productSprite.getBaseWidth()) >> 4);
        drawArrow(g, ((screenWidth - state.productSprite.getBaseWidth()) >> 2) - j1, k + (state.productSprite.getBaseHeight() >> 1), (screenWidth - state.productSprite.getBaseWidth()) >> 2, 21896, true);
        drawArrow(g, screenWidth - ((screenWidth - state.productSprite.getBaseWidth()) >> 2) + j1, k + (state.productSprite.getBaseHeight() >> 1), (screenWidth - state.productSprite.getBaseWidth()) >> 2, 21896, false);
      }
    } else
    if (pageMode == 4)
    {
      // The confirm page draws texts 30 and 31 where the sprite would be.
      AppHost.getString(30, GameState2.textBuffers[0]);
      state.labelFont.drawAt(g, GameState2.textBuffers[0], (screenWidth - state.font.measure(GameState2.textBuffers[0])) >> 1, (k + state.productSprite.getBaseHeight() / 2) - state.font.height);
      AppHost.getString(31, GameState2.textBuffers[0]);
      state.labelFont.drawAt(g, GameState2.textBuffers[0], (screenWidth - state.font.measure(GameState2.textBuffers[0])) >> 1, k + state.productSprite.getBaseHeight() / 2);
    }
    k += state.productSprite.getBaseHeight() + j;
    if (pageMode != 4)
    {
      if (flag)
      {
        AppHost.getString(19 + pidx[selectedIndex], GameState2.textBuffers[0]);
        state.labelFont.drawAt(g, GameState2.textBuffers[0], (screenWidth - state.font.measure(GameState2.textBuffers[0])) >> 1, k + 10);
        k += state.font.height + 10;
        AppHost.getString(22 + pidx[selectedIndex], GameState2.textBuffers[0]);
        state.labelFont.drawAt(g, GameState2.textBuffers[0], (screenWidth - state.font.measure(GameState2.textBuffers[0])) >> 1, k + 10);
        k += state.font.height + 10 + j;
      } else
      {
        AppHost.getString(16 + pidx[selectedIndex], GameState2.textBuffers[0]);
        state.labelFont.drawAt(g, GameState2.textBuffers[0], (screenWidth - state.font.measure(GameState2.textBuffers[0])) >> 1, k + 10);
        k += state.font.height + 10 + 10 + j;
      }
    } else
    {
      k += state.font.height + 10 + 10 + j;
    }
    // The button width is the widest of the sprite and texts 25..28, each measured with four icon
    // widths and 20 pixels added.
    int l = state.productSprite.getBaseWidth();
    state.iconSprite.playSequence(8);
    for (int i2 = 0; i2 <= 3; i2++)
    {
      int k1;
      if (i2 == 3)
        k1 = state.font.measure(AppHost.getString(25, GameState2.textBuffers[0])) + state.iconSprite.getBaseWidth() * 4 + 20;
      else
        k1 = state.font.measure(AppHost.getString(26 + i2, GameState2.textBuffers[0])) + state.iconSprite.getBaseWidth() * 4 + 20;
      if (k1 > l)
        l = k1;
    }

    for (int j2 = 0; j2 < 2; j2++)
    {
      rect.set((screenWidth - l) >> 1, k, l, state.font.height + 10 + 10);
      // Disabled buttons are skipped without advancing k, so an enabled second button moves up
      // into the first slot.
      if (!isOptionEnabled(j2))
        continue;
      if (pageMode == 4)
      {
        if (j2 == 0)
          state.currentText = AppHost.getString(81);
        else
          state.currentText = AppHost.getString(82);
      } else
      if (j2 == 0)
        state.currentText = AppHost.getString(25);
      else
        state.currentText = AppHost.getString(26 + pidx[selectedIndex]);
      // The focused button is drawn with an outline and bevel lines plus an icon; others are
      // filled. Both register regions 6 and 7, so they can be hit by touch.
      if (j2 == focusIndex)
      {
        g.drawRect(rect, 21896);
        g.drawLine(rect.x + 1, rect.y + 1, (rect.x + rect.width) - 1, rect.y + 1, GameState2.blend(21896, 16777215));
        g.drawLine(rect.x + 1, rect.y + 1, rect.x + 1, (rect.y + rect.height) - 1, GameState2.blend(21896, 16777215));
        g.drawLine(rect.x, (rect.y + rect.height) - 1, (rect.x + rect.width) - 1, (rect.y + rect.height) - 1, 0);
        g.drawLine((rect.x + rect.width) - 1, rect.y, (rect.x + rect.width) - 1, (rect.y + rect.height) - 1, 0);
        state.font.drawAt(g, state.currentText, (screenWidth - state.labelFont.measure(state.currentText)) >> 1, k + 10);
        state.iconSprite.playSequence(8);
        state.iconSprite.draw(g, rect.x + (state.iconSprite.getBaseWidth() >> 1) + 10, rect.y + ((rect.height - state.iconSprite.getBaseHeight()) >> 1));
        AppHost.setRegion(6 + j2, rect);
      } else
      {
        g.fillRect(rect, 21896);
        state.labelFont.drawAt(g, state.currentText, (screenWidth - state.labelFont.measure(state.currentText)) >> 1, k + 10);
        AppHost.setRegion(6 + j2, rect);
      }
      k += rect.height + j;
    }

  }

  /**
   * Product page keys, followed by refreshFocus to keep the focus on an enabled button.
   */
  public final void handlePanelKey(int i)
      throws IOException
  {
    switch (i)
    {
      case 1:
      case 14:
        if (focusIndex >= 0 && focusIndex <= 1)
        {
          if (pageMode == 0)
          {
            // In static mode, or in wapstatic mode when the chosen button's URI property is
            // missing or shorter than 4 characters, select opens the text scroller page. Otherwise
            // it opens the confirm page and records which button led there.
            if (staticMode
                || implMode == 3 && focusIndex == 0
                && (((MIDlet) AppHost.midlet).getAppProperty("MG_BUYURI_".concat(__prodCodes[pidx[selectedIndex]])) == null || ((MIDlet) AppHost.midlet).getAppProperty("MG_BUYURI_".concat(__prodCodes[pidx[selectedIndex]])).length() < 4)
                || implMode == 3 && focusIndex == 1
                && (((MIDlet) AppHost.midlet).getAppProperty("MG_CATURI_".concat(__prodCodes[pidx[selectedIndex]])) == null || ((MIDlet) AppHost.midlet).getAppProperty("MG_CATURI_".concat(__prodCodes[pidx[selectedIndex]])).length() < 4))
            {
              pageMode = 3;
              state.setCursor(274, -1);
              break;
            }
            if (focusIndex == 0)
              buyMode = true;
            else
              buyMode = false;
            pageMode = 4;
            focusIndex = 0;
            break;
          }
          if (pageMode == 4)
          {
            if (focusIndex == 0)
            {
              String s;
              if (buyMode)
                s = "MG_BUYURI_".concat(__prodCodes[pidx[selectedIndex]]);
              else
                s = "MG_CATURI_".concat(__prodCodes[pidx[selectedIndex]]);
              // Confirming stops audio and passes the URI to MIDlet.platformRequest. The app quits
              // whatever that returns, and also when it throws.
              if (((MIDlet) AppHost.midlet).getAppProperty(s) != null && ((MIDlet) AppHost.midlet).getAppProperty(s).length() >= 4)
              {
                try
                {
                  ResourceManager.stopPlayer();
                  if (((MIDlet) AppHost.midlet).platformRequest(((MIDlet) AppHost.midlet).getAppProperty(s)))
                  {
                    app.quit();
                  }
                }
                catch (Exception e) { }
                pageMode = 0;
                ResourceManager.stopPlayer();
                app.quit();
              }
            } else
            if (focusIndex == 1)
            {
              // Declining returns to the product view with focus on the button that opened the
              // confirm page.
              pageMode = 0;
              state.setCursor(274, 272);
              if (buyMode)
                focusIndex = 0;
              else
                focusIndex = 1;
            }
          }
        }
        break;

      case 2:
      case 3:
        if (!staticMode)
          if (i == 2)
          {
            // Up may take the focus to -1; refreshFocus clamps it back to 0. Down only moves from
            // below 1.
            focusIndex--;
          } else
          {
            if (focusIndex >= 1)
              break;
            focusIndex++;
          }
        break;

      case 4:
        // Left and right change product only on the plain view with two or more products. They
        // wrap around and start the 350 slide, leftward as pageMode 1 and rightward as 2.
        if (productCount < 2 || pageMode != 0)
          break;
        selectedIndex--;
        if (selectedIndex < 0)
          selectedIndex = productCount - 1;
        state.timerValue = 350;
        pageMode = 1;
        break;

      case 5:
        if (productCount < 2 || pageMode != 0)
          break;
        selectedIndex++;
        if (selectedIndex >= productCount)
          selectedIndex = 0;
        state.timerValue = 350;
        pageMode = 2;
        break;

      case 13:
        // Back from the scroller or confirm page returns to the view; from the view it leaves
        // through state 2.
        if (pageMode != 3 && pageMode != 4)
        {
          state.setState(2);
          return;
        }
        pageMode = 0;
        state.setCursor(274, 272);
        break;

      default:
        break;
    }
    refreshFocus();
  }

  /**
   * Decides whether product button i is shown. With mode 0 nothing is. -1 counts as enabled. The
   * confirm page enables both buttons. Static mode enables only button 1. Wapstatic enables button
   * 1, and button 0 when its buy URI is longer than 4 characters. Wap needs each button's own URI
   * to be longer than 4.
   */
  public final boolean isOptionEnabled(int i)
  {
    if (implMode == 0)
      return false;
    if (i == -1)
      return true;
    if (i >= 0 && i <= 1)
    {
      if (pageMode == 4)
        return true;
      if (implMode == 1 && i == 0)
        return false;
      if (implMode != 1 && implMode != 3 || i != 1)
      {
        if (implMode == 2)
        {
          if (i == 0 && ((MIDlet) AppHost.midlet).getAppProperty("MG_BUYURI_".concat(__prodCodes[pidx[selectedIndex]])) != null && ((MIDlet) AppHost.midlet).getAppProperty("MG_BUYURI_".concat(__prodCodes[pidx[selectedIndex]])).length() > 4)
            return true;
          if (i == 1 && ((MIDlet) AppHost.midlet).getAppProperty("MG_CATURI_".concat(__prodCodes[pidx[selectedIndex]])) != null && ((MIDlet) AppHost.midlet).getAppProperty("MG_CATURI_".concat(__prodCodes[pidx[selectedIndex]])).length() > 4)
            return true;
          return false;
        }
        if (implMode == 3 && i == 0 && ((MIDlet) AppHost.midlet).getAppProperty("MG_BUYURI_".concat(__prodCodes[pidx[selectedIndex]])) != null && ((MIDlet) AppHost.midlet).getAppProperty("MG_BUYURI_".concat(__prodCodes[pidx[selectedIndex]])).length() > 4)
          return true;
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Keeps focus on an enabled button. If the current one is disabled, -(f - 1) swaps 0 and 1; if
   * that one is also disabled, focus becomes -1. The second cursor label is shown only when a
   * button has focus, and the scroller page keeps its own cursor.
   */
  public final void refreshFocus()
  {
    focusIndex = Math.max(0, focusIndex);
    if (!isOptionEnabled(focusIndex))
      focusIndex = -(focusIndex - 1);
    if (!isOptionEnabled(focusIndex))
      focusIndex = -1;
    if (pageMode != 3)
      state.setCursor(274, focusIndex == -1 ? -1 : 272);
  }

  public final void addButton(int textId, int value)
  {
    // Buttons are inserted with flags 1.
    commands.insertItem(textId, value, 1);
  }

  private void sendCommand(int textId)
  {
    // Adds a text item by id, with no value or flags.
    commands.addItemById(textId);
  }

  private void addTextLine(Bitmap text)
  {
    commands.addText(text);
  }

  private void addOption(int textId, int value, int flags)
  {
    commands.insertItem(textId, value, flags);
  }

  private void addOptionText(Bitmap text, int value, int flags)
  {
    commands.insertText(text, value, flags);
  }

}
