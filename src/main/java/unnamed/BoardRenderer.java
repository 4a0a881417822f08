/*
 * Draws a board of 40 tiles laid out around a diamond-shaped outline, with the four corners at
 * indices 0, 10, 20 and 30, plus player pieces, buildings and a moving camera. load() reads sprite
 * sizes and precomputes every tile's offset and the four outline points, which the drawing and
 * camera methods all read, so it must run before them; loadPieceSprites() must run before pieces
 * are drawn. update() eases the camera toward its target and times a random idle animation for one
 * non-current player. drawBoard() fills the background, draws the tiles while recording which ones
 * were drawn in isVisible, then layers pieces and buildings in three passes through drawPieces().
 * Timing for every phased animation comes from gameState.timer together with frame durations of
 * each player's piece sprite.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BoardRenderer {

    /**
     * Supplies phase, screenId, timer, the viewport size and the interpolate helper used by every
     * animation in this class.
     */
    private GameState2 gameState;
    private GameState game;
    /**
     * One sprite per player slot, indexed by player; entries at or beyond the player count stay
     * null, which getPieceFrame treats as zero-length frames.
     */
    private Sprite[] pieceSprites;
    /**
     * Its base size on sequence 1 sets tileWidth and tileHeight for the 36 non-corner tiles, and
     * its sequence index selects which tile face is drawn.
     */
    private Sprite cursorSprite;
    /**
     * Its base size on sequence 0 sets boardWidth and boardHeight, the size of a corner tile;
     * corners are drawn with the sequence equal to their index.
     */
    private Sprite selectorSprite;
    /**
     * Shared by tile overlays, owner marks, houses, hotels and the jail layers, so each use sets
     * its own sequence and animation time before drawing.
     */
    private Sprite overlaySprite;
    private Image centerImage;
    private Image bottomImage;
    private Image topImage;
    private Image tileImage;
    /**
     * Top-left offset of each tile relative to tile 0, filled by load(); edgeYPositions holds the
     * matching y values, and most are negative because the board rises from tile 0.
     */
    private int[] edgeXPositions;
    private int[] edgeYPositions;
    /**
     * Start point of the current camera move; stays equal to the target when the view is snapped.
     */
    private int lastX;
    private int lastY;
    /**
     * Camera centre in board coordinates; drawBoard translates so this point lands in the middle
     * of the viewport.
     */
    private int viewX;
    private int viewY;
    private int targetX;
    private int targetY;
    /**
     * moveDuration is the full length of the current move in ms and moveTimeLeft what remains;
     * zero remaining means the view sits on the target.
     */
    private int moveDuration;
    private int moveTimeLeft;
    private int boardWidth;
    private int boardHeight;
    private int halfBoardWidth;
    private int halfBoardHeight;
    private int thirdBoardWidth;
    private int thirdBoardHeight;
    private int twoThirdsBoardWidth;
    private int twoThirdsBoardHeight;
    private int sixthBoardWidth;
    private int sixthBoardHeight;
    private int fiveSixthsBoardWidth;
    private int fiveSixthsBoardHeight;
    private int tileWidth;
    private int tileHeight;
    private int halfTileWidth;
    private int halfTileHeight;
    private int thirdTileWidth;
    private int thirdTileHeight;
    private int twoThirdsTileWidth;
    private int twoThirdsTileHeight;
    private int sixthTileWidth;
    private int sixthTileHeight;
    private int fiveSixthsTileWidth;
    private int fiveSixthsTileHeight;
    /**
     * Player indices in ascending order of drawOrderKeys, rebuilt by each drawBoard call and read
     * by drawPieces.
     */
    private int[] drawOrder;
    private int[] drawOrderKeys;
    /**
     * Despite the name, each row is an x,y pair: [0] bottom middle of corner 0, [1] left edge
     * middle of corner 10, [2] top middle of corner 20, [3] right edge middle of corner 30,
     * together forming the board outline.
     */
    private int[][] cornerXPositions;
    /**
     * Set per tile by drawBoard from the draw call's result; pieces and buildings are drawn only
     * on tiles marked true.
     */
    private boolean[] isVisible;
    /**
     * Countdown in ms until the idle animation switches between its waiting and playing states;
     * shakingPlayer is -1 while waiting.
     */
    private int nextShakeTimer;
    private int shakingPlayer;

    /**
     * Only allocates arrays and keeps the two state references; no resources are loaded until
     * load().
     */
    public BoardRenderer(AppHost app, GameState2 screen, GameState game) {
        pieceSprites = new Sprite[4];
        edgeXPositions = new int[40];
        edgeYPositions = new int[40];
        this.gameState = screen;
        this.game = game;
        drawOrder = new int[4];
        drawOrderKeys = new int[4];
        cornerXPositions = new int[4][2];
        isVisible = new boolean[40];
    }

    /**
     * Every size and position field depends on the two base sizes read here, so drawing or moving
     * the camera before this call works on zeros and null images.
     */
    public final void load() throws IOException {
        System.gc();
        this.cursorSprite = ResourceManager.loadSprite(2048, -1, 2049, false);
        this.selectorSprite = ResourceManager.loadSprite(2050, -1, 2051, false);
        this.overlaySprite = ResourceManager.loadSprite(2052, -1, 2053, false);
        this.centerImage = ResourceManager.loadImage(1792, false);
        this.bottomImage = ResourceManager.loadImage(1793, false);
        this.topImage = ResourceManager.loadImage(1794, false);
        this.tileImage = ResourceManager.loadImage(1795, false);
        selectorSprite.playSequence(0);
        cursorSprite.playSequence(1);
        // Sizes are read with the selector on sequence 0 and the cursor on sequence 1; later
        // methods set the same sequences again before using positions.
        boardWidth = selectorSprite.getBaseWidth();
        boardHeight = selectorSprite.getBaseHeight();
        // Fractions are truncated by integer division; for a width of 64 this gives half 32, third
        // 21, two thirds 42, sixth 10 and five sixths 53.
        halfBoardWidth = boardWidth >> 1;
        halfBoardHeight = boardHeight >> 1;
        thirdBoardWidth = boardWidth / 3;
        thirdBoardHeight = boardHeight / 3;
        twoThirdsBoardWidth = (boardWidth << 1) / 3;
        twoThirdsBoardHeight = (boardHeight << 1) / 3;
        sixthBoardWidth = boardWidth / 6;
        sixthBoardHeight = boardHeight / 6;
        fiveSixthsBoardWidth = (boardWidth * 5) / 6;
        fiveSixthsBoardHeight = (boardHeight * 5) / 6;
        tileWidth = cursorSprite.getBaseWidth();
        tileHeight = cursorSprite.getBaseHeight();
        halfTileWidth = tileWidth >> 1;
        halfTileHeight = tileHeight >> 1;
        thirdTileWidth = tileWidth / 3;
        thirdTileHeight = tileHeight / 3;
        twoThirdsTileWidth = (tileWidth << 1) / 3;
        twoThirdsTileHeight = (tileHeight << 1) / 3;
        sixthTileWidth = tileWidth / 6;
        sixthTileHeight = tileHeight / 6;
        fiveSixthsTileWidth = (tileWidth * 5) / 6;
        fiveSixthsTileHeight = (tileHeight * 5) / 6;

        // Tile offsets come first because the outline points below are built from the corner
        // entries of these arrays.
        for (int i = 0; i < 40; ++i) {
            edgeXPositions[i] = edgeXOffset(i);
            edgeYPositions[i] = edgeYOffset(i);
        }

        // Each outline point is a midpoint on the outer side of its corner tile, so
        // isInsideLeftEdge and isInsideRightEdge test against the board's outer diamond.
        cornerXPositions[0][0] = edgeXPositions[0] + (boardWidth >> 1);
        cornerXPositions[0][1] = edgeYPositions[0] + boardHeight;
        cornerXPositions[1][0] = edgeXPositions[10];
        cornerXPositions[1][1] = edgeYPositions[10] + (boardHeight >> 1);
        cornerXPositions[2][0] = edgeXPositions[20] + (boardWidth >> 1);
        cornerXPositions[2][1] = edgeYPositions[20];
        cornerXPositions[3][0] = edgeXPositions[30] + boardWidth;
        cornerXPositions[3][1] = edgeYPositions[30] + (boardHeight >> 1);
    }

    /**
     * Piece sprites are released and cleared, while the other sprites and images are only dropped;
     * load() must run again before anything is drawn.
     */
    public final void unload() {
        for (int i = 0; i < 4; ++i) {
            if (pieceSprites[i] != null) {
                pieceSprites[i].release();
                pieceSprites[i] = null;
            }
        }

        tileImage = null;
        topImage = null;
        bottomImage = null;
        centerImage = null;
        overlaySprite = null;
        selectorSprite = null;
        cursorSprite = null;
    }

    /**
     * Called once per frame with the elapsed ms; it updates the camera first and then the
     * idle-animation timer that drawPieces reads.
     */
    public final void update(int deltaMs) throws IOException {
        int eased;
        if (moveTimeLeft > 0) {
            moveTimeLeft -= deltaMs;
            if (moveTimeLeft < 0) {
                moveTimeLeft = 0;
            }

            // ease-out progress of the camera move
            eased = (moveDuration * (moveDuration - moveTimeLeft) * 3) / ((moveDuration - moveTimeLeft + (moveDuration >> 1)) * 2);
            viewX = gameState.interpolate(lastX, targetX, eased, moveDuration, 0);
            viewY = gameState.interpolate(lastY, targetY, eased, moveDuration, 0);
        } else {
            // With no move running the view is pinned to the target, so setViewPosition and an
            // expired move both end here.
            viewX = targetX;
            viewY = targetY;
        }

        // The state alternates between a wait of 2000 ms plus a random amount and a playing state
        // whose length is frame 4's duration of the chosen player's sprite.
        nextShakeTimer -= deltaMs;
        if (nextShakeTimer < 0) {
            if (shakingPlayer == -1) {
                shakingPlayer = ResourceManager.nextRandom(GameState.getPlayerCount());
                // The current player is skipped by taking the next index, wrapping at the player
                // count; with one player the wrap lands on the same index.
                if (shakingPlayer == GameState.getCurrentIndex()) {
                    shakingPlayer = (shakingPlayer + 1) % GameState.getPlayerCount();
                }

                // If that player's sprite is not loaded the duration is 0, so the next update
                // switches straight back to waiting.
                nextShakeTimer = getPieceFrame(shakingPlayer, 4);
            } else {
                shakingPlayer = -1;
                nextShakeTimer = ResourceManager.nextRandom(2000) + 2000;
            }
        }

    }

    /**
     * Old sprites are released and collected before loading, so both sets are never held at once;
     * each player's seat shifts the resource ids by 256 per seat.
     */
    public final void loadPieceSprites() throws IOException {
        for (int i = 0; i < 4; ++i) {
            if (pieceSprites[i] != null) {
                pieceSprites[i].release();
                pieceSprites[i] = null;
            }
        }

        System.gc();

        for (int i = 0; i < GameState.getPlayerCount(); ++i) {
            pieceSprites[i] = ResourceManager.loadSprite(3584 + GameState.getPlayer(i).seat * 256, -1, 3585 + GameState.getPlayer(i).seat * 256, false);
        }

    }

    /**
     * Frame durations of a piece sprite serve as timing constants for the walk, idle and phase 14
     * animations; returns 0 when the slot has no sprite.
     */
    public final int getPieceFrame(int player, int frame) {
        if (pieceSprites[player] == null) {
            return 0;
        }
        return pieceSprites[player].frameDuration(frame);
    }

    /**
     * Corner tiles are boardWidth wide and the others tileWidth wide, so the centre uses the
     * matching half size.
     */
    private int tileCenterX(int index) {
        if (index != 0 && index != 10 && index != 20 && index != 30) {
            return edgeXPositions[index] + halfTileWidth;
        } else {
            return edgeXPositions[index] + halfBoardWidth;
        }

    }

    private int tileCenterY(int index) {
        if (index != 0 && index != 10 && index != 20 && index != 30) {
            return edgeYPositions[index] + halfTileHeight;
        } else {
            return edgeYPositions[index] + halfBoardHeight;
        }

    }

    /**
     * progress is a percentage toward the next tile, wrapping 39 to 0; with progress 25 the centre
     * is (x*75 + nextX*25)/100. The view is snapped without easing, then the whole board is drawn.
     */
    public final void drawFocusedOn(Painter p, int index, int progress) {
        selectorSprite.playSequence(0);
        cursorSprite.playSequence(1);
        int x = tileCenterX(index);
        int y = tileCenterY(index);
        int next;
        if (progress != 0) {
            next = (index + 1) % 40;
            int nextX = tileCenterX(next);
            int nextY = tileCenterY(next);
            x = (x * (100 - progress) + nextX * progress) / 100;
            y = (y * (100 - progress) + nextY * progress) / 100;
        }

        setViewPosition(x, y);
        drawBoard(p);
    }

    /**
     * Order matters: the background and tiles set isVisible, pieces on the far tiles are drawn
     * before buildings, and the remaining pieces are drawn between or after them so nearer objects
     * cover farther ones.
     */
    public final void drawBoard(Painter painter) {
        int shakeX = 0;
        int shakeY = 0;

        // Normal players get their own index as key; eliminated players, and the current player in
        // phase 14 on screen 39 once the timer is at or below frame 6's duration, get index +
        // count + 1 so they sort last. Between frame 6 and frame 6 plus frame 5 the key is
        // interpolated between the two.
        for (int player = 0; player < GameState.getPlayerCount(); ++player) {
            if (player != GameState.getCurrentIndex() || gameState.phase != 14 || gameState.screenId != 39 || gameState.timer <= getPieceFrame(player, 6) + getPieceFrame(player, 5)) {
                if (player != GameState.getCurrentIndex() || gameState.phase != 14 || gameState.screenId != 39 || gameState.timer <= getPieceFrame(player, 6)) {
                    if (player == GameState.getCurrentIndex() && gameState.phase == 14 && gameState.screenId == 39 || GameState.getPlayer(player).eliminated) {
                        drawOrderKeys[player] = player + GameState.getPlayerCount() + 1;
                        continue;
                    }
                } else {
                    drawOrderKeys[player] = gameState.interpolate(player, player + GameState.getPlayerCount() + 1, getPieceFrame(player, 6) + getPieceFrame(player, 5) - gameState.timer, getPieceFrame(player, 5), 0);
                    continue;
                }
            }

            drawOrderKeys[player] = player;
        }

        // selection sort by key; 16 marks an already placed player
        for (int slot = 0; slot < GameState.getPlayerCount(); ++slot) {
            int lowest = 0;

            for (int player = 0; player < GameState.getPlayerCount(); ++player) {
                if (drawOrderKeys[player] < drawOrderKeys[lowest]) {
                    lowest = player;
                }
            }

            drawOrder[slot] = lowest;
            drawOrderKeys[lowest] = 16;
        }

        selectorSprite.playSequence(0);
        cursorSprite.playSequence(1);
        // Saved for the house offsets drawn later, after the cursor sequence may have changed.
        int stepX = tileWidth;
        int stepY = tileHeight;
        // Aligns background cells to a grid fixed in board coordinates so they scroll with the
        // view; for a negative viewX, Java's remainder is negative, so the margin becomes
        // positive.
        int marginLeft = -(viewX % tileImage.getWidth());
        int marginTop = -(viewY % tileImage.getHeight());
        int tileW = tileImage.getWidth();
        int tileH = tileImage.getHeight();
        // Starting at -1 and ending at count + 2 adds one spare cell on each side, covering
        // partial cells at both edges after any shift.
        int tilesX = gameState.viewWidth() / tileW + 2;
        int tilesY = gameState.viewHeight() / tileH + 2;
        if (gameState.screenId == 39 && gameState.phase == 13 && gameState.timer < 3000 && gameState.timer > 2500) {
            shakeX = ResourceManager.nextRandom(8) - 4;
            shakeY = ResourceManager.nextRandom(8) - 4;
        }

        // shakeX/shakeY add a random jitter of -4..3 pixels while the stage 39 / phase 13 timer is
        // between 2500 and 3000.
        painter.translate(-viewX + (gameState.viewWidth() >> 1) + shakeX, -viewY + (gameState.viewHeight() >> 1) + shakeY);
        // Subtracting the painter's translation turns the screen's left edge into board
        // coordinates, since drawing happens after the translate above.
        int x = -tileW + marginLeft - painter.translateX;

        for (int xi = -1; xi <= tilesX; ++xi) {
            int y = -tileH + marginTop - painter.translateY;

            for (int yi = -1; yi <= tilesY; ++yi) {
                // A cell whose four corners all lie inside the outline is covered by the board, so
                // it gets a plain fill instead of the tile image.
                if (isInsideLeftEdge(x, y) && isInsideLeftEdge(x, y + tileH - 1) && isInsideRightEdge(x + tileW - 1, y) && isInsideRightEdge(x + tileW - 1, y + tileH - 1)) {
                    painter.fillRect(x, y, tileW, tileH, 14414305);
                } else {
                    painter.drawImage(tileImage, x, y);
                }

                y += tileH;
            }

            x += tileW;
        }

        selectorSprite.playSequence(0);
        // Addition binds before the shift, so this halves the sum of tile 20's top and corner 0's
        // bottom, the vertical middle of the outline.
        int centerY = edgeYPositions[20] + boardHeight >> 1;
        painter.drawImage(centerImage, 63 - (centerImage.getWidth() >> 1), centerY - (centerImage.getHeight() >> 1));
        painter.drawImage(bottomImage, 63 - (bottomImage.getWidth() >> 1), -243 - (bottomImage.getHeight() >> 1));
        painter.drawImage(topImage, 63 - (topImage.getWidth() >> 1), -50 - (topImage.getHeight() >> 1));


        // index / 10 gives the board side 0 to 3, which picks side-specific overlays; a false draw
        // result marks the tile invisible for the piece and building passes.
        for (int index = 0; index < 40; ++index) {
            int posXh = edgeXPositions[index];
            int posYh = edgeYPositions[index];
            if (index == 0 || index == 10 || index == 20 || index == 30) {
                if (selectorSprite.playAndDraw(index, painter, posXh, posYh)) {
                    isVisible[index] = true;
                    overlaySprite.playAndDraw(64 + index / 10, painter, posXh, posYh);
                } else {
                    isVisible[index] = false;
                }

            } else {
                // Mortgaged tiles use one face per side (40 to 43) instead of their own index.
                if (GameState.isMortgaged(index)) {
                    cursorSprite.playSequence(40 + index / 10);
                } else {
                    cursorSprite.playSequence(index);
                }

                if (cursorSprite.draw(painter, posXh, posYh)) {
                    isVisible[index] = true;
                    overlaySprite.playAndDraw(68 + index / 10, painter, posXh, posYh);
                    if (GameState.getPropertyType(index) >= 1 && GameState.getPropertyType(index) <= 8) {
                        overlaySprite.playAndDraw(index, painter, posXh, posYh);
                    }

                    // Owner marks come in groups of four per owner, one per side; owner 2 on tile
                    // 15 uses 48 + 8 + 1 = 57.
                    if (GameState.getOwner(index) >= 0) {
                        overlaySprite.playAndDraw(48 + GameState.getOwner(index) * 4 + index / 10, painter, posXh, posYh);
                    }
                } else {
                    isVisible[index] = false;
                }

            }
        }

        // Pass 0 draws pieces on tiles 11 to 29, the far half, before any building.
        drawPieces(painter, 0);

        // buildings are drawn from the far corner outwards, alternating sides
        for (int order = 0; order < 40; ++order) {
            int idx;
            if (order % 2 == 1) {
                idx = 20 - (order + 1 >> 1);
            } else {
                idx = 20 + (order + 1 >> 1);
            }

            // Tile 10 comes up at order 19, so pieces on tiles 10 and 30 appear behind buildings
            // on tiles nearer than tile 10 and over those farther away.
            if (idx == 10) {
                drawPieces(painter, 1);
            }

            if (isVisible[idx] && (GameState.getHouses(idx) >= 1 || GameState.getHousesBase(idx) >= 1)) {
                // Buildings use sequences 40 to 43 by side; dir is -1 on tiles 11 to 19 and 31 to
                // 39 so the row of houses runs the other way on those sides.
                overlaySprite.playSequence(idx / 10 + 40);
                int dir = 1;
                if (idx > 10 && idx < 20 || idx > 30) {
                    dir = -1;
                }

                int posXi = edgeXPositions[idx];
                int posYi = edgeYPositions[idx];
                // Houses are drawn unless the tile is a hotel, or screen 24 is running its timer
                // with the base at hotel level and no houses left, in which case the hotel is
                // drawn animating out.
                if (!GameState.isHotel(idx) && (gameState.screenId != 24 || GameState.getHousesBase(idx) != GameState.getHotelLevel() || GameState.getHouses(idx) > 0 || gameState.timer <= 0)) {
                    for (int level = 0; level < GameState.getHotelLevel() - 1; ++level) {
                        // On screen 24, houses between the base count and the current count, or
                        // every current house when the base was a hotel, animate in with 1000 -
                        // timer; houses at or above the current count and below the base animate
                        // out with timer while it is positive.
                        if (gameState.screenId == 24 && (level < GameState.getHouses(idx) && level >= GameState.getHousesBase(idx) || GameState.getHousesBase(idx) == GameState.getHotelLevel() && level < GameState.getHouses(idx))) {
                            overlaySprite.setAnimTime(1000 - gameState.timer);
                        } else if (gameState.screenId != 24 || level < GameState.getHouses(idx) || level >= GameState.getHousesBase(idx) || gameState.timer <= 0) {
                            if (level >= GameState.getHouses(idx)) {
                                continue;
                            }

                            overlaySprite.setAnimTime(overlaySprite.getElapsed());
                        } else {
                            overlaySprite.setAnimTime(gameState.timer);
                        }

                        // Houses spread over a third of a tile; with a hotel level of 5 and
                        // tileWidth 30, level 2 is offset by 2*30*1/3/4 = 5 pixels.
                        overlaySprite.draw(painter, posXi + level * stepX * dir / 3 / (GameState.getHotelLevel() - 1), posYi + level * stepY / 3 / (GameState.getHotelLevel() - 1));
                    }
                } else {
                    // The hotel sequence sits 4 above the side's house sequence, 44 to 47.
                    overlaySprite.playSequence(overlaySprite.sequenceIndex + 4);
                    if (gameState.screenId == 24 && GameState.getHousesBase(idx) < GameState.getHotelLevel()) {
                        overlaySprite.setAnimTime(1000 - gameState.timer);
                    } else if (gameState.screenId == 24 && GameState.getHousesBase(idx) == GameState.getHotelLevel() && GameState.getHouses(idx) == 0 && gameState.timer > 0) {
                        overlaySprite.setAnimTime(gameState.timer);
                    } else {
                        overlaySprite.setAnimTime(overlaySprite.getElapsed());
                    }

                    overlaySprite.draw(painter, posXi + overlaySprite.getDrawX(), posYi + overlaySprite.getDrawY());
                }
            }
        }

        // Pass 2 draws pieces on tiles 0 to 9 and 31 to 39, the near half, above every building.
        drawPieces(painter, 2);
        // Translation is reset so later drawing by other code uses screen coordinates.
        painter.translate(0, 0);

    }

    /**
     * priority selects which tiles' pieces are drawn: 0 for 11 to 29, 1 for 10 and 30, 2 for the
     * rest; pass 1 also wraps the pieces in jail layers behind and in front.
     */
    private void drawPieces(Painter painter, int priority) {
        int jailX;
        int jailY;
        // The jail appears on screen 39 phase 13 while the timer is under 4000, or whenever the
        // current player is jailed, except during that phase with no jail turns left.
        if (priority == 1 && (gameState.screenId == 39 && gameState.phase == 13 && gameState.timer < 4000 || GameState.getCurrentPlayer().isJailed() && (GameState.getCurrentPlayer().jailTurns > 0 || gameState.screenId != 39 || gameState.phase != 13))) {
            jailX = edgeXPositions[10];
            jailY = edgeYPositions[10];
            // Above 3000 the jail lifts by a view height per second; timer 3500 with a view height
            // of 320 raises it 160 pixels.
            if (gameState.timer > 3000) {
                jailY -= ((gameState.timer - 3000) * gameState.viewHeight()) / 1000;
            }

            overlaySprite.playAndDraw(72, painter, jailX, jailY);
            overlaySprite.playAndDraw(73, painter, jailX, jailY);
        }

        for (int i = 0; i < GameState.getPlayerCount(); ++i) {
            int player;
            if (priority == 0) {
                // Pass 0 draws in reverse order, so pieces with high keys go down first there,
                // while passes 1 and 2 draw low keys first.
                player = drawOrder[GameState.getPlayerCount() - i - 1];
            } else {
                player = drawOrder[i];
            }

            int walkEnd = 0;
            int walkStart = 0;
            int progress = 0;
            int pos;
            // In phase 3 on screen 39 the current player walks from stopTiles[0] to stopTiles[1]
            // as the timer falls from walkEnd to walkStart, one tile per frame 2 duration.
            if (player == GameState.getCurrentIndex() && gameState.phase == 3 && gameState.screenId == 39) {
                int stepTime = getPieceFrame(player, 2);
                int stepStart = getPieceFrame(player, 3);
                walkEnd = stepTime * (gameState.stopTiles[1] - gameState.stopTiles[0]) + stepStart;
                walkStart = getPieceFrame(player, 3);
                if (gameState.timer > walkStart && gameState.timer < walkEnd) {
                    // With stops 5 and 8, step 200 and walkStart 300, walkEnd is 900; timer 850
                    // gives pos 8 - 550/200 - 1 = 5 and progress (200 - 150)*100/200 = 25, a
                    // quarter of the way to tile 6.
                    pos = gameState.stopTiles[1] - (gameState.timer - walkStart) / stepTime;
                    --pos;
                    progress = (stepTime - (gameState.timer - walkStart) % stepTime) * 100 / stepTime;
                } else if (gameState.timer > walkStart) {
                    pos = gameState.stopTiles[0];
                } else {
                    pos = gameState.stopTiles[1];
                }

                if (pos == gameState.stopTiles[1]) {
                    progress = 0;
                }

                // stopTiles[1] may exceed 39 so the walk can pass tile 0; the index is wrapped
                // once here.
                if (pos >= 40) {
                    pos -= 40;
                }
            } else if (gameState.screenId == 16 && player == GameState.getCurrentIndex()) {
                pos = gameState.stopTiles[0];
            } else if (player == GameState.getCurrentIndex() && gameState.screenId == 39 && gameState.phase == 13 && gameState.timer > 4500) {
                pos = GameState.getPlayer(player).lastPosition;
            } else if (player == GameState.getCurrentIndex() && GameState.getCurrentPlayer().isJailed() && (gameState.screenId == 22 || gameState.screenId == 16)) {
                pos = GameState.getPlayer(player).lastPosition;
            } else if (player == GameState.getCurrentIndex() && GameState.getCurrentPlayer().isJailed() && gameState.screenId == 39 && gameState.phase == 11) {
                pos = GameState.getPlayer(player).lastPosition;
            } else {
                pos = GameState.getPlayer(player).position;
            }

            // Pieces on tiles not drawn this frame are skipped, and each pass keeps only its own
            // range of tiles.
            if (isVisible[pos] && (priority != 0 || pos > 10 && pos < 30) && (priority != 1 || pos == 10 || pos == 30) && (priority != 2 || pos < 10 || pos > 30)) {
                int posXi = tileXPos(player, pos);
                int posYi = tileYPos(player, pos);
                int baseXi = posXi;
                int baseYi = posYi;
                // Eliminated pieces, and the current player in phase 14 on screen 39, slide to
                // slot player + count + 1, past the players' usual spread in the tile; with frame
                // 6 = 500, frame 5 = 1000 and timer 1000, progress is 100*(1000 - 1000 + 500)/1000
                // = 50.
                if (GameState.getPlayer(player).eliminated || player == GameState.getCurrentIndex() && gameState.phase == 14 && gameState.screenId == 39) {
                    if (!GameState.getPlayer(player).eliminated && gameState.timer >= getPieceFrame(player, 6)) {
                        if (gameState.timer < getPieceFrame(player, 6) + getPieceFrame(player, 5)) {
                            progress = 100 * (getPieceFrame(player, 5) - gameState.timer + getPieceFrame(player, 6)) / getPieceFrame(player, 5);
                        }
                    } else {
                        progress = 100;
                    }

                    posXi = tileXPos(player + GameState.getPlayerCount() + 1, pos);
                    posYi = tileYPos(player + GameState.getPlayerCount() + 1, pos);
                } else if (progress != 0) {
                    posXi = tileXPos(player, (pos + 1) % 40);
                    posYi = tileYPos(player, (pos + 1) % 40);
                }

                int drawXi = (baseXi * (100 - progress) + posXi * progress) / 100;
                int drawYi = (baseYi * (100 - progress) + posYi * progress) / 100;
                // Timer 4000 to 6000 maps to animTime 0 to 2000; in the middle 1000 ms the piece
                // hangs half a view height above its last tile, and the outer 500 ms at each end
                // blend with interpolate between that tile, tile 10 and the raised height.
                if (player == GameState.getCurrentIndex() && gameState.screenId == 39 && gameState.phase == 13 && gameState.timer > 4000 && gameState.timer < 6000) {
                    int animTime = gameState.timer - 3000 - 1000;
                    drawXi = tileXPos(player, GameState.getCurrentPlayer().lastPosition);
                    int fromY = tileYPos(player, GameState.getCurrentPlayer().lastPosition);
                    int toX = tileXPos(player, 10);
                    int toY = tileYPos(player, 10);
                    if (animTime < 500) {
                        drawXi = gameState.interpolate(toX, drawXi, animTime, 11000, 0);
                        drawYi = gameState.interpolate(toY, fromY, animTime, 11000, 0);
                        drawYi -= gameState.interpolate(gameState.viewHeight() >> 1, 0, 500 - animTime, 500, 0);
                    } else if (animTime > 1500) {
                        drawXi = gameState.interpolate(toX, drawXi, animTime + 9000, 11000, 0);
                        drawYi = gameState.interpolate(toY, fromY, animTime + 9000, 11000, 0);
                        drawYi -= gameState.interpolate(0, gameState.viewHeight() >> 1, 500 - animTime + 500 + 1000, 500, 0);
                    } else {
                        drawYi = fromY - (gameState.viewHeight() >> 1);
                    }
                }

                // Sequence 0 is the default; in phase 3, sequence 1 plays while the timer is above
                // walkEnd and ends there, sequence 2 repeats once per step during the walk, and
                // sequence 3 runs below walkStart.
                pieceSprites[player].playSequence(0);
                if (player == GameState.getCurrentIndex() && gameState.phase == 3 && gameState.screenId == 39 && gameState.timer > walkEnd) {
                    pieceSprites[player].playSequence(1);
                    pieceSprites[player].setAnimTime(pieceSprites[player].getElapsed() - gameState.timer + walkEnd);
                } else if (player == GameState.getCurrentIndex() && gameState.phase == 3 && gameState.screenId == 39 && gameState.timer > walkStart) {
                    pieceSprites[player].playSequence(2);
                    pieceSprites[player].setAnimTime(pieceSprites[player].getElapsed() - (gameState.timer - walkStart) % pieceSprites[player].getElapsed());
                } else if (player == GameState.getCurrentIndex() && gameState.phase == 3 && gameState.screenId == 39) {
                    pieceSprites[player].setSequence(3, 0);
                    pieceSprites[player].setAnimTime(pieceSprites[player].getElapsed() - gameState.timer);
                } else if (player == shakingPlayer) {
                    pieceSprites[player].setSequence(4, 0);
                    pieceSprites[player].setAnimTime(pieceSprites[player].getElapsed() - nextShakeTimer);
                }

                // Phase 14 runs sequence 1, then 5, then 6 at the frame 5 and frame 6 thresholds,
                // each timed to end at the next threshold.
                if (player == GameState.getCurrentIndex() && gameState.phase == 14 && gameState.screenId == 39) {
                    if (gameState.timer > getPieceFrame(player, 6) + getPieceFrame(player, 5)) {
                        pieceSprites[player].playSequence(1);
                        pieceSprites[player].setAnimTime(pieceSprites[player].getElapsed() - gameState.timer + getPieceFrame(player, 6) + getPieceFrame(player, 5));
                    } else if (gameState.timer > getPieceFrame(player, 6)) {
                        pieceSprites[player].playSequence(5);
                        pieceSprites[player].setAnimTime(pieceSprites[player].getElapsed() - gameState.timer + getPieceFrame(player, 6));
                    } else {
                        pieceSprites[player].playSequence(6);
                        pieceSprites[player].setAnimTime(pieceSprites[player].getElapsed() - gameState.timer);
                    }

                    // Adding 30 shifts which side rules below apply; a piece on tile 5 is treated
                    // as on 35.
                    pos = (pos + 30) % 40;
                } else if (GameState.getPlayer(player).eliminated) {
                    pieceSprites[player].playSequence(6);
                    pieceSprites[player].setAnimTime(pieceSprites[player].getElapsed());
                    pos = (pos + 30) % 40;
                }

                // Tiles 20 to 39 use the variant 7 sequences further on, keeping the current
                // animation time across the switch.
                if (pos >= 20) {
                    int animTime = pieceSprites[player].animTime;
                    pieceSprites[player].playSequence(pieceSprites[player].sequenceIndex + 7);
                    pieceSprites[player].setAnimTime(animTime);
                }

                // Tiles 10 to 29 are drawn through drawWithFlags with only the sign bit set as
                // flags; the sprite is centred on the computed point either way.
                if (pos >= 10 && pos < 30) {
                    pieceSprites[player].drawWithFlags(painter, drawXi - (pieceSprites[player].getBaseWidth() >> 1), drawYi - (pieceSprites[player].getBaseHeight() >> 1), -2147483648);
                } else {
                    pieceSprites[player].draw(painter, drawXi - (pieceSprites[player].getBaseWidth() >> 1), drawYi - (pieceSprites[player].getBaseHeight() >> 1));
                }
            }
        }

        // The front jail layers are placed at edgeXOffset(10) and edgeYOffset(10), the values
        // load() stored for tile 10.
        if (priority == 1 && (gameState.screenId == 39 && gameState.phase == 13 && gameState.timer < 4000 || GameState.getCurrentPlayer().isJailed() && (GameState.getCurrentPlayer().jailTurns > 0 || gameState.screenId != 39 || gameState.phase != 13))) {
            jailX = edgeXOffset(10);
            jailY = edgeYOffset(10);
            if (gameState.timer > 3000) {
                jailY -= ((gameState.timer - 3000) * gameState.viewHeight()) / 1000;
            }

            overlaySprite.playSequence(74);
            overlaySprite.draw(painter, jailX, jailY);
            overlaySprite.playSequence(75);
            overlaySprite.draw(painter, jailX, jailY);
        }

    }

    /**
     * Points above corner 20's top or below corner 0's bottom are outside; otherwise x must lie
     * right of the edge from corner 0 to 10, or from 10 to 20 above corner 10's middle.
     */
    private boolean isInsideLeftEdge(int x, int y) {
        if (y > cornerXPositions[0][1] || y < cornerXPositions[2][1]) {
            return false;
        }

        if (y > cornerXPositions[1][1]) {
            return x > gameState.interpolate(cornerXPositions[0][0], cornerXPositions[1][0], y - cornerXPositions[0][1], cornerXPositions[1][1] - cornerXPositions[0][1], 0);
        } else {
            return x > gameState.interpolate(cornerXPositions[1][0], cornerXPositions[2][0], y - cornerXPositions[1][1], cornerXPositions[2][1] - cornerXPositions[1][1], 0);
        }
    }

    /**
     * Mirrors isInsideLeftEdge using the edges from corner 0 to 30 and from 30 to 20, with x
     * required to lie left of them.
     */
    private boolean isInsideRightEdge(int x, int y) {
        if (y > cornerXPositions[0][1] || y < cornerXPositions[2][1]) {
            return false;
        }

        if (y > cornerXPositions[3][1]) {
            return x < gameState.interpolate(cornerXPositions[0][0], cornerXPositions[3][0], y - cornerXPositions[0][1], cornerXPositions[3][1] - cornerXPositions[0][1], 0);
        } else {
            return x < gameState.interpolate(cornerXPositions[3][0], cornerXPositions[2][0], y - cornerXPositions[3][1], cornerXPositions[2][1] - cornerXPositions[3][1], 0);
        }

    }

    /**
     * Sets start, target and view to one point, so a move still counting down keeps interpolating
     * between equal points and the view stays put.
     */
    private void setViewPosition(int x, int y) {
        targetX = lastX = x;
        viewX = x;
        targetY = lastY = y;
        viewY = y;
    }

    /**
     * Uses the same centre rule as tileCenterX and tileCenterY and snaps the view there.
     */
    public final void moveViewToTile(int index) {
        int posXi = edgeXPositions[index];
        int posYi = edgeYPositions[index];
        selectorSprite.playSequence(0);
        cursorSprite.playSequence(1);
        int x;
        int y;
        if (index != 0 && index != 10 && index != 20 && index != 30) {
            x = posXi + halfTileWidth;
            y = posYi + halfTileHeight;
        } else {
            x = posXi + halfBoardWidth;
            y = posYi + halfBoardHeight;
        }

        setViewPosition(x, y);
    }

    /**
     * Centres on the spot a player's piece would occupy on that tile rather than the tile centre.
     */
    public final void placeViewOnTile(int index, int player) {
        setViewPosition(tileXPos(player, index), tileYPos(player, index));
    }

    /**
     * Same centre as moveViewToTile, reached by an eased move over timeLeft ms.
     */
    public final void startMoveToTile(int index, int timeLeft) {
        int posXi = edgeXPositions[index];
        int posYi = edgeYPositions[index];
        selectorSprite.playSequence(0);
        cursorSprite.playSequence(1);
        int x;
        int y;
        if (index != 0 && index != 10 && index != 20 && index != 30) {
            x = posXi + halfTileWidth;
            y = posYi + halfTileHeight;
        } else {
            x = posXi + halfBoardWidth;
            y = posYi + halfBoardHeight;
        }

        startMove(x, y, timeLeft);
    }

    /**
     * Starts from the current view, so a move begun during another continues smoothly; a timeLeft
     * of zero or less makes the next update jump to the target.
     */
    public final void startMove(int x, int y, int timeLeft) {
        lastX = viewX;
        lastY = viewY;
        targetX = x;
        targetY = y;
        moveTimeLeft = timeLeft;
        moveDuration = timeLeft;
    }

    /**
     * player is the slot passed to tileXPos/tileYPos.
     */
    public final void startTileMove(int index, int player, int timeLeft) {
        startMove(tileXPos(player, index), tileYPos(player, index), timeLeft);
    }

    /**
     * step is a third of the tile width rounded up; with tileWidth 30 and boardWidth 45, step is
     * 10 and cornerAdjust -5, giving tile 5 = -50, 10 = -115, 15 = -50, 20 = 0, 25 = 65, 30 = 115,
     * 35 = 65.
     */
    private int edgeXOffset(int index) {
        int step = thirdTileWidth;
        if (tileWidth % 3 != 0) {
            ++step;
        }

        int cornerAdjust = tileWidth + step - boardWidth;
        if (index == 0) {
            return 0;
        } else if (index < 10) {
            return -step * index;
        } else if (index == 10) {
            return -step * (index + 1) + cornerAdjust;
        } else if (index < 20) {
            return -step * (20 - index);
        } else if (index == 20) {
            return 0;
        } else if (index < 30) {
            return step * (index - 20 - 1) - cornerAdjust + (step << 1);
        } else if (index == 30) {
            return step * (index - 20 - 1) - cornerAdjust + (step << 1);
        } else {
            return step * (40 - index - 1) - cornerAdjust + (step << 1);
        }
    }

    /**
     * Same rounding as edgeXOffset. gap adds one extra pixel on sides 11..29 when tileHeight is
     * not divisible by 3.
     */
    private int edgeYOffset(int index) {
        // With tileHeight 30 and boardHeight 45, step is 10, gap 1 and cornerAdjust -5, giving
        // tile 5 = -50, 10 = -115, 15 = -159, 20 = -224, 25 = -159, 30 = -115, 35 = -50.
        int gap = 1;
        int step = thirdTileHeight;
        if (tileHeight % 3 != 0) {
            ++gap;
            ++step;
        }

        int cornerAdjust = tileHeight + step - boardHeight;
        if (index == 0) {
            return 0;
        } else if (index < 10) {
            return -step * index;
        } else if (index == 10) {
            return -step * (index + 1) + cornerAdjust;
        } else if (index < 20) {
            return -step * (index + 1) + gap;
        } else if (index == 20) {
            return -step * (index + 2) + cornerAdjust + gap;
        } else if (index < 30) {
            return -step * (40 - index + 1) + gap;
        } else if (index == 30) {
            return -step * (40 - index + 1) + cornerAdjust;
        } else {
            return -step * (40 - index);
        }
    }

    /**
     * Spaces players evenly from from toward to and centres each in its share; for tile 5 with
     * tileWidth 30 and 4 players, player 1 gets -30 + (-15/4 = -3) + (-3 >> 1 = -2) = -35. Corners
     * 0 and 20 give every player the same x.
     */
    private int tileXPos(int player, int index) {
        int from;
        int to;
        int base = edgeXPositions[index];
        if (index == 0) {
            to = from = base + halfBoardWidth;
        } else if (index < 10) {
            to = base + sixthTileWidth;
            from = base + twoThirdsTileWidth;
        } else if (index == 10) {
            to = base + sixthBoardWidth;
            from = base + twoThirdsBoardWidth;
        } else if (index < 20) {
            to = base + sixthTileWidth;
            from = base + twoThirdsTileWidth;
        } else if (index == 20) {
            to = from = base + halfBoardWidth;
        } else if (index < 30 || index != 30) {
            to = base + fiveSixthsTileWidth;
            from = base + thirdTileWidth;
        } else {
            to = base + fiveSixthsBoardWidth;
            from = base + thirdBoardWidth;
        }

        return from + (player * (to - from)) / GameState.getPlayerCount() + ((to - from) / GameState.getPlayerCount() >> 1);
    }

    /**
     * Same spacing rule as tileXPos for y; corners 10 and 30 give every player the same y, so on
     * each tile the players differ along one axis at most on corners.
     */
    private int tileYPos(int player, int index) {
        int from;
        int to;
        int base = edgeYPositions[index];
        if (index == 0) {
            to = base + fiveSixthsBoardHeight;
            from = base + thirdBoardHeight;
        } else if (index >= 10) {
            if (index == 10) {
                to = from = base + halfBoardHeight;
            } else if (index < 20) {
                to = base + sixthTileHeight;
                from = base + twoThirdsTileHeight;
            } else if (index == 20) {
                to = base + sixthBoardHeight;
                from = base + twoThirdsBoardHeight;
            } else if (index < 30) {
                to = base + sixthTileHeight;
                from = base + twoThirdsTileHeight;
            } else if (index == 30) {
                to = from = base + halfBoardHeight;
            } else {
                to = base + fiveSixthsTileHeight;
                from = base + thirdTileHeight;
            }
        } else {
            to = base + fiveSixthsTileHeight;
            from = base + thirdTileHeight;
        }

        return from + (player * (to - from)) / GameState.getPlayerCount() + ((to - from) / GameState.getPlayerCount() >> 1);
    }
}
