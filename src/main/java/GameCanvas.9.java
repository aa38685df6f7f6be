import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int[] cellOffsets;
    private static final int[] TABLE_INDEX;

    public static final GameCanvas instance;

    public static boolean needsRedraw;
    public static boolean paused;
    public static boolean gameOver;
    public static byte difficulty;
    public static byte cursorCol2;
    public static byte graphicsMode;
    public static short screenState;
    public static short nextState;
    public static byte cursorDir;
    public static short[] animationFrames;
    public static int blockCount;

    private static short busyFlag;
    private static short cameraY2;
    private static short cursorPixelY;
    private static byte[] pathBuffer;
    private static byte animFrame2;
    private static byte cursorCol3;
    private static short ballX;
    private static short ballY;
    private static short selectedIndex;
    private static short ballVy;
    private static long startTime;
    private static int frameCounter2;
    private static int idleTicks;

    public static int playerX;
    public static int playerY;
    public static int tileSize;
    private static int savedCol;

    private static int keyState;
    private static int lastKey;
    private static int lastTouchY;

    public static int tileWidth;
    public static int tileHeight;
    public static int boardTop;
    public static int boardLeft;
    private static int boardCols;
    private static int boardRows;
    public static short bossHealth;
    public static byte difficulty2;
    public static byte friction;

    public static byte[][] mapGrid;
    public static byte[][] blockMap;
    public static byte[][][] cachedGrids;
    public static byte[] tileData;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;

    private static byte[] cellsTypeOne;
    private static byte[] cellsTypeFour;
    private static byte[] cellsTypeSeven;

    // Integrity values: each method returns early unless its value matches the entry in Checksums.tileGrid.
    public static int checkZero = 65182;
    public static int checkThree = 54460;
    public static int checkFour = 65182;
    public static int checkFive = 3641;
    public static int checkSix = 46020;
    public static int checkSeven = 13916;

    private static byte[] fontData;
    private static int pendingKey;

    public static boolean busy;
    public static boolean dragging;
    public static int bonusGold;
    public static int coins;
    public static byte ammoCount;

    public static short[] cellIds;
    public static short[] cellValues;
    public static byte[] blockedFlags;
    public static short[] cellIndex;
    public static byte[] actorPositions;

    public static int animFrame;
    public static int menuCount;
    public static int cursorX2;
    public static int cursorY2;
    public static final int[] colorTable;
    public static int[] activeIndices;
    private static byte[] collisionTable;
    private static short[] textOffsets;
    private static short[] colIndex;

    public static boolean exitRequested2;
    public static boolean dirty;
    public static int moveCount;
    public static int hudScale;
    public static int frameDelay;
    public static short[][] animTable;
    public static short[] actorFlags;
    public static byte[] objectState;
    public static int cheatBuffer;
    public static int deltaTime;
    public static int cursorCol;
    public static int cursorRow;
    public static int blinkCounter;
    public static boolean fadeActive;
    public static boolean hideOverlay;
    public static int cameraShake;
    public static int frameIndex2;
    public static int columns;

    public static Entity[] buttons;

    private static void drawScore(Graphics graphics, int leftScore, int rightScore) {
        if (checkThree != Checksums.tileGrid[3]) {
            return;
        }
        // A zero id leaves that side blank.
        if (leftScore != 0) {
            drawTextLine(graphics, leftScore, 2, 220, 8, colorTable);
        }
        if (rightScore != 0) {
            drawTextLine(graphics, rightScore, 174, 220, 10, colorTable);
        }
    }

    private static final void updateListView() {
        if (checkSeven != Checksums.tileGrid[7]) {
            return;
        }
        // The list has 5 + graphicsMode entries. The cursor stops at either end instead of
        // wrapping.
        hudScale = 5 + graphicsMode;
        if (pendingKey == 1) {
            if (animFrame > 0) {
                animFrame--;
            }
        } else if (pendingKey == 6 && animFrame < hudScale - 1) {
            animFrame++;
        }
        pendingKey = 0;
        cursorY2 = getSlotHeight(cellsTypeFour, animFrame);
        if (needsRedraw) {
            // This centres image 2 horizontally over the list's width in pixels.
            drawImageClipped(screenGraphics, 2, 88, (getSlotX(cellsTypeFour, 0) * tileWidth - loadImage(2).getHeight()) / 2, 1, colorTable);
            redrawAllTiles(new short[]{(short) getSlotType(cellsTypeFour, 0),
                (short) (getSlotX(cellsTypeFour, 0) - 1),
                (short) (getSlotWidth(cellsTypeFour, 4) + 1),
                (short) (getSlotHeight(cellsTypeFour, 4) + 3)});
            for (int index = 0; index <= hudScale - 1; index++) {
                drawFrame(screenGraphics, 332 + menuCount + index, cellsTypeFour, index, 0);
            }
            needsRedraw = false;
        }
        applyClip(backGraphics, activeIndices);
        backGraphics.drawImage(backBuffer, 0, 0, 0);
    }

    private static void updateOptions() {
        if (checkSix != Checksums.tileGrid[6]) {
            return;
        }
        if (pendingKey == 120 || needsRedraw) {
            // Key 120 acts on the highlighted row. Each setting has two rows: 0/1 sound, 2/3
            // vibration, 4/5 difficulty down/up, 6/7 cursorCol2 down/up, 8/9 exitRequested2.
            if (pendingKey == 120) {
                if (frameDelay == 0 || frameDelay == 1) {
                    Entity.setSoundOn(!Entity.isSoundOn());
                }
                if (frameDelay == 2 || frameDelay == 3) {
                    Entity.setVibrationOn(!Entity.isVibrationOn());
                }
                if (frameDelay == 4) {
                    // Difficulty cycles through 0..2 in both directions.
                    if (difficulty > 0) {
                        difficulty--;
                    } else {
                        difficulty = 2;
                    }
                }
                if (frameDelay == 5) {
                    if (difficulty < 2) {
                        difficulty++;
                    } else {
                        difficulty = 0;
                    }
                }
                if (frameDelay == 6) {
                    if (cursorCol2 > 0) {
                        cursorCol2--;
                    } else {
                        cursorCol2 = 2;
                    }
                }
                if (frameDelay == 7) {
                    if (cursorCol2 < 2) {
                        cursorCol2++;
                    } else {
                        cursorCol2 = 0;
                    }
                }
                if (frameDelay == 8 || frameDelay == 9) {
                    exitRequested2 = !exitRequested2;
                }
            }
            // The value column is cleared and repainted whenever a value may have changed. Frame
            // 353 marks an enabled toggle and 354 a disabled one.
            redrawAllTiles(new short[]{(short) getSlotType(cellsTypeOne, 2),
                (short) (getSlotX(cellsTypeOne, 2) - 1),
                (short) getSlotWidth(cellsTypeOne, 10),
                (short) getSlotHeight(cellsTypeOne, 10)});
            drawFrame(screenGraphics, Entity.isSoundOn() ? 353 : 354, cellsTypeOne, 2, 0);
            drawFrame(screenGraphics, Entity.isVibrationOn() ? 353 : 354, cellsTypeOne, 4, 0);
            // Frames 356..358 match difficulty 0..2, and 360..362 match cursorCol2 0..2.
            drawFrame(screenGraphics, 356 + difficulty, cellsTypeOne, 6, 0);
            drawFrame(screenGraphics, 360 + cursorCol2, cellsTypeOne, 8, 0);
            drawFrame(screenGraphics, exitRequested2 ? 353 : 354, cellsTypeOne, 10, 0);
        }
        if (needsRedraw) {
            drawMenuFrame(screenGraphics, 335, 344, 343);
            drawFrame(screenGraphics, 351, cellsTypeOne, 1, 0);
            drawFrame(screenGraphics, 352, cellsTypeOne, 3, 0);
            drawFrame(screenGraphics, 355, cellsTypeOne, 5, 0);
            drawFrame(screenGraphics, 359, cellsTypeOne, 7, 0);
            drawFrame(screenGraphics, 363, cellsTypeOne, 9, 0);
            drawImageClipped(screenGraphics, 2, 88, 20, 1, colorTable);
            needsRedraw = false;
        }
        if (pendingKey != 0) {
            switch (pendingKey) {
                case 1:
                    if (frameDelay > 0) {
                        frameDelay--;
                        break;
                    }
                    // fontData holds four bytes per row, so the row count is its length / 4.
                    // Moving up from the first row wraps to the last.
                    frameDelay = fontData.length / 4 - 1;
                    break;
                case 6:
                    if (frameDelay < fontData.length / 4 - 1) {
                        frameDelay++;
                        break;
                    }
                    frameDelay = 0;
                    break;
                default:
                    break;
            }
            pendingKey = 0;
            cursorX2 = getSlotWidth(fontData, frameDelay);
            cursorY2 = getSlotHeight(fontData, frameDelay);
        }
    }

    private static int[] getCellBounds(byte[] cells, int index) {
        if (checkFive != Checksums.tileGrid[5]) {
            return null;
        }
        // Slot values are in tiles. Both the right and bottom values are the left and top edges of
        // the last tile, not the far edge.
        return new int[]{
            getSlotType(cells, index) * tileWidth + boardLeft,
            getSlotX(cells, index) * tileHeight + boardTop,
            getSlotWidth(cells, index) * tileWidth + boardLeft,
            getSlotHeight(cells, index) * tileHeight + boardTop
        };
    }

    private static void drawFrame(Graphics graphics, int textIndex, byte[] cells, int cellIndex, int anchor) {
        if (checkFive != Checksums.tileGrid[5]) {
            return;
        }
        // Entry textIndex covers textOffsets[textIndex] up to textOffsets[textIndex + 1], so
        // textOffsets needs one entry beyond the last index used.
        drawAnchoredTiles(graphics, colIndex, textOffsets[textIndex], textOffsets[textIndex + 1], cells, cellIndex, anchor);
    }

    private static void drawLabel(Graphics graphics, byte[] labelText, byte[] cells, int cellIndex, int anchor) {
        if (checkSix != Checksums.tileGrid[6]) {
            return;
        }
        drawAnchoredSprite(graphics, labelText, (short) 0, (short) labelText.length, cells, cellIndex, anchor);
    }

    private static void drawAnchoredSprite(Graphics graphics, byte[] labelText, short start, short end, byte[] cells, int cellIndex, int anchor) {
        if (checkSix != Checksums.tileGrid[6]) {
            return;
        }
        int[] bounds = getCellBounds(cells, cellIndex);
        // Anchor 4 places text one tile in from the left edge. Anchor 6 places it at the left edge
        // of the last tile. Anything else is centred.
        if (anchor == 4) {
            drawTextBytes(graphics, labelText, start, end, bounds[0] + tileWidth, (bounds[1] + bounds[3] + tileHeight) / 2, 4, activeIndices);
        } else if (anchor == 6) {
            drawTextBytes(graphics, labelText, start, end, bounds[2], (bounds[1] + bounds[3] + tileHeight) / 2, 6, activeIndices);
        } else {
            // Adding one tile before halving centres on the whole span. For example, tiles 1..3 at
            // width 8 give (8 + 24 + 8) / 2 = 20, the middle of 8..32.
            drawTextBytes(graphics, labelText, start, end, (bounds[0] + bounds[2] + tileWidth) / 2, (bounds[1] + bounds[3] + tileHeight) / 2, 5, activeIndices);
        }
    }

    private static void drawAnchoredTiles(Graphics graphics, short[] labelShorts, short start, short end, byte[] cells, int cellIndex, int anchor) {
        if (checkThree != Checksums.tileGrid[3]) {
            return;
        }
        int[] bounds = getCellBounds(cells, cellIndex);
        if (anchor == 4) {
            drawTextShorts(graphics, labelShorts, start, end, bounds[0] + tileWidth, (bounds[1] + bounds[3] + tileHeight) / 2, 4, activeIndices);
        } else if (anchor == 6) {
            drawTextShorts(graphics, labelShorts, start, end, bounds[2], (bounds[1] + bounds[3] + tileHeight) / 2, 6, activeIndices);
        } else {
            drawTextShorts(graphics, labelShorts, start, end, (bounds[0] + bounds[2] + tileWidth) / 2, (bounds[1] + bounds[3] + tileHeight) / 2, 5, activeIndices);
        }
    }

    private static void drawHintBox(Graphics graphics, short itemId, short count, int cellIndex, int y) {
        if (checkZero != Checksums.tileGrid[0]) {
            return;
        }
        int[] bounds = getCellBounds(cellsTypeSeven, cellIndex);
        drawTile(graphics, itemId, (bounds[0] + bounds[2] + tileWidth) / 2, bounds[3] + tileHeight - 4, y, 0, colorTable);
        // A negative count draws the item without a number.
        if (count >= 0) {
            byte[] digits = toByteDigits(count);
            drawTextBytes(graphics, digits, 0, digits.length, (bounds[0] + bounds[2] + tileWidth) / 2, bounds[3] + tileHeight * 3 / 2 - 2, 5, activeIndices);
        }
    }

    private static void drawTile(Graphics graphics, int animId, int drawX, int drawY, int actorIndex, int flip, int[] palette) {
        if (checkFive != Checksums.tileGrid[5]) {
            return;
        }
        if (actorIndex == -1) {
            drawSpriteParts(graphics, animId, drawX, drawY, flip, palette);
            return;
        }
        // actorFlags packs the animation state (bits 0-2), the frame timer (bits 3-9) and a flip override (bits 10+)
        int state = actorFlags[actorIndex] & 7;
        int timer = actorFlags[actorIndex] >> 3 & 127;
        int flipFlag;
        // A flip override of 1 forces flip 1, and any other nonzero value forces 0. Zero keeps the
        // caller's flip.
        if ((flipFlag = actorFlags[actorIndex] >> 10) != 0) {
            flip = flipFlag != 1 ? 0 : 1;
        }
        int frameLen = animTable[animId][state * 3] & 15;
        int frameCount = animTable[animId][state * 3] >> 4;
        // The second entry of the state is its first frame. The frame advances once every frameLen
        // ticks.
        drawSpriteParts(graphics, animTable[animId][state * 3 + 1] + timer / frameLen, drawX, drawY, flip, palette);
        timer++;
        // When the state's last tick ends, it jumps to the state named by its third entry and the
        // flip override is cleared. The timer is stored in 7 bits, so frameCount * frameLen must
        // stay at or below 128 or it spills into the flip bits.
        if (timer >= frameCount * frameLen) {
            timer = 0;
            state = animTable[animId][state * 3 + 2];
            flipFlag = 0;
        }
        actorFlags[actorIndex] = (short) (state | timer << 3 | flipFlag << 10);
    }

    private static void drawGridMenu(Graphics graphics) {
        if (checkZero != Checksums.tileGrid[0]) {
            return;
        }
        // A glyph range of 28 or fewer fills 4 rows of 7. A longer range uses 5 rows (35 slots).
        byte rowCount = (byte) (textOffsets[414] - textOffsets[413] <= 28 ? 4 : 5);
        if (pendingKey != 0) {
            // The previous cell is kept so its highlight can be painted over in the frame colour
            // below.
            cheatBuffer = cursorCol;
            deltaTime = cursorRow;
            switch (pendingKey) {
                case 1:
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = rowCount - 1;
                    }
                    break;
                case 2:
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 6;
                    }
                    break;
                case 5:
                    cursorCol++;
                    if (cursorCol > 6) {
                        cursorCol = 0;
                    }
                    break;
                case 6:
                    cursorRow++;
                    if (cursorRow > rowCount - 1) {
                        cursorRow = 0;
                    }
                    break;
                default:
                    break;
            }
            pendingKey = 0;
        }
        int rowY = 54;
        // The rows share 162 px of height, so each gets 162 / rowCount minus one text line as
        // spacing.
        int rowGap = 162 / rowCount - getLineHeight();
        if (needsRedraw) {
            drawMenuFrame(graphics, 339, 350, 347);
            applyClip(graphics, colorTable);
            graphics.setColor(0);
            graphics.fillRect(10, 22, 156, getLineHeight() + 6);
            if (objectState != null) {
                drawTextBytes(graphics, objectState, 0, objectState.length, 88, 28, 5, activeIndices);
            }
            int slot = 0;
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < 7; col++) {
                    // Column centres are 8 + 160 * (col + 1) / 8, running from 28 for column 0 to
                    // 148 for column 6.
                    drawGlyph(graphics, colIndex[textOffsets[413] + slot], 8 + 160 * (col + 1) / 8, rowY, 5, activeIndices);
                    slot++;
                }
                rowY += getLineHeight() + rowGap;
            }
            needsRedraw = false;
            // The full redraw uses this frame. The highlight appears from the next frame on.
            return;
        }
        blinkCounter++;
        applyClip(graphics, colorTable);
        // The caret is white for the first 10 of every 21 frames. It shows only while the entry is
        // under 6 characters.
        if (blinkCounter < 10 && objectState.length < 6) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        int labelX = 89 + measureBytesWidth(objectState, 0, objectState.length) / 2;
        graphics.drawLine(labelX, 23, labelX, 33);
        if (blinkCounter > 20) {
            blinkCounter = 0;
        }
        graphics.setColor(793687);
        // This repaints the old highlight in the frame colour before the current cell is outlined
        // in white.
        graphics.drawRect(8 + 160 * (cheatBuffer + 1) / 8 - 7 - 1, 54 + (getLineHeight() + rowGap) * deltaTime - 7, 17, 14);
        graphics.setColor(16777215);
        graphics.drawRect(8 + 160 * (cursorCol + 1) / 8 - 7 - 1, 54 + (getLineHeight() + rowGap) * cursorRow - 7, 17, 14);
    }

    private static void sortCellIds() {
        if (checkZero != Checksums.tileGrid[0]) {
            return;
        }
        short[] ids = new short[cellIds.length];
        for (int index = 0; index <= cellIds.length - 1; index++) {
            // Empty slots (-1) get key 0, so they sort ahead of items with a positive count.
            ids[index] = cellIds[index] == -1 ? (short) 0 : (short) getItemCount(cellIds[index]);
        }
        sortParallel(cellIds, ids);
    }

    private static void sortMenuIds() {
        if (checkSeven != Checksums.tileGrid[7]) {
            return;
        }
        short[] keys = new short[cellIndex.length];
        for (int index = 0; index <= cellIndex.length - 1; index++) {
            // The key is the second byte of the item's pair in actorPositions.
            keys[index] = cellIndex[index] == -1 ? (short) 0 : (short) actorPositions[cellIndex[index] * 2 + 1];
        }
        sortParallel(cellIndex, keys);
    }

    private static void sortParallel(short[] items, short[] keys) {
        if (checkFive != Checksums.tileGrid[5]) {
            return;
        }
        // This is a stable ascending bubble sort. It only swaps on a strictly greater key, so
        // equal keys keep their order. The items move with their keys, so keys must be at least as
        // long as items.
        for (int outer = 0; outer <= items.length - 1; outer++) {
            for (int inner = items.length - 1; inner > outer; inner--) {
                if (keys[inner - 1] > keys[inner]) {
                    short tempItem = items[inner - 1];
                    short tempKey = keys[inner - 1];
                    items[inner - 1] = items[inner];
                    keys[inner - 1] = keys[inner];
                    items[inner] = tempItem;
                    keys[inner] = tempKey;
                }
            }
        }
    }

    private static void startLevel() {
        if (checkFour != Checksums.tileGrid[4]) {
            return;
        }
        fadeActive = true;
        graphicsMode = 2;
        lastKey = 0;
        lastTouchY = 0;
        cameraY2 = (short) (getItemLevel(cellValues[busyFlag]) * tileWidth);
        cursorPixelY = (short) (getItemCount(cellValues[busyFlag]) * tileHeight);
        // This maps cursorCol2 0, 1 and 2 to tileSize 2, 4 and 8.
        tileSize = 2 * cursorCol2 + (cursorCol2 != 2 ? 2 : 4);
        if (screenState == -1) {
            // Scrolling puts the target at the last visible column and row (16 px cells), clamped
            // to 0 near the board's top-left.
            playerX = cameraY2 - (boardCols - 1) * 16 <= 0 ? 0 : cameraY2 - (boardCols - 1) * 16;
            playerY = cursorPixelY - (boardRows - 1) * 16 <= 0 ? 0 : cursorPixelY - (boardRows - 1) * 16;
        } else if (frameCounter2 == 0 && idleTicks == 0) {
            cursorX2 = (cameraY2 - playerX) / tileWidth;
            cursorY2 = (cursorPixelY - playerY) / tileHeight;
        } else {
            cursorX2 = savedCol;
            cursorY2 = keyState;
            playerX = frameCounter2;
            playerY = idleTicks;
        }
        // The reach map is rebuilt before the cells are re-sorted, so both reflect the newly
        // loaded grid.
        blockMap = buildReachMap(mapGrid);
        sortCellIds();
        if (busyFlag == 0) {
            dragging = true;
        }
    }

    private static void paintGame(Graphics graphics) {
        if (checkThree != Checksums.tileGrid[3]) {
            return;
        }
        if (needsRedraw) {
            hideOverlay = true;
            drawPanel(343, 338);
            hideOverlay = false;
            drawTextLine(graphics, 375, 1, -1, 0, colorTable);
            byte[] scoreText = toByteDigits(bonusGold);
            drawTextLine(graphics, 378, 176 - (scoreText.length + 1) * 6 - getTextWidth(378), -1, 0, colorTable);
            drawTextBytes(graphics, scoreText, 0, scoreText.length, 175, -1, 2, colorTable);
            byte[] bonusText = toByteDigits(getItemRange(busyFlag) - moveCount);
            drawTextBytes(graphics, bonusText, 0, bonusText.length, getTextWidth(375) + 5, -1, 0, colorTable);
            if (busyFlag == 0 && bonusText[0] == 0) {
                cameraShake = 1;
            }
        }
        if (gameOver) {
            dragging = false;
            if (!fadeActive) {
                return;
            }
            // The overview draws each map at 2 px per cell. Maps sit 48 px apart, bossHealth maps
            // per row.
            int areaW = 4 * mapGrid.length;
            int areaH = 4 * mapGrid[0].length;
            bossHealth = 1;
            // Friction 0..2 shows two maps and higher values show four. columns is the number of
            // frames needed, at four frames per map.
            byte[] choices = new byte[friction <= 2 ? 2 : 4];
            columns = 8;
            if (friction == 0) {
                areaH = 2 * mapGrid[0].length;
                // Friction 0 pairs the even/odd neighbours side by side. For example, difficulty2
                // 5 gives maps 4 and 5.
                choices[0] = (byte) (difficulty2 + (difficulty2 % 2 != 0 ? -1 : 0));
                choices[1] = (byte) (difficulty2 + (difficulty2 % 2 != 0 ? 0 : 1));
                bossHealth = 2;
            } else if (friction == 1) {
                areaW = 2 * mapGrid.length;
                // Friction 1 and 2 stack the current map above or below the one two ids away.
                choices[0] = difficulty2;
                choices[1] = (byte) (difficulty2 + 2);
            } else if (friction == 2) {
                areaW = 2 * mapGrid.length;
                choices[0] = (byte) (difficulty2 - 2);
                choices[1] = difficulty2;
            } else if (friction > 2) {
                if (friction == 3) {
                    choices[0] = (byte) (difficulty2 + (difficulty2 % 2 != 1 ? 0 : -1));
                    choices[1] = (byte) (difficulty2 + (difficulty2 % 2 != 0 ? 0 : 1));
                    choices[2] = (byte) (choices[0] + 2);
                    choices[3] = (byte) (choices[1] + 2);
                } else {
                    choices[2] = (byte) (difficulty2 + (difficulty2 % 2 != 1 ? 0 : -1));
                    choices[3] = (byte) (difficulty2 + (difficulty2 % 2 != 0 ? 0 : 1));
                    choices[0] = (byte) (choices[2] - 2);
                    choices[1] = (byte) (choices[3] - 2);
                }
                bossHealth = 2;
                columns = 16;
            }
            int originX = (176 - areaW) / 2;
            int originY = boardTop + 3 + (224 - areaH - 24) / 2;
            if (needsRedraw) {
                graphics.setClip(0, 0, 176, 224);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 224);
                graphics.setColor(2306668);
                graphics.fillRect(originX - 3, originY - 3, areaW + 6, areaH + 6);
                graphics.setColor(0);
                graphics.fillRect(originX, originY, areaW, areaH);
                needsRedraw = false;
            }
            // Each frame draws a quarter of one map's rows. For example, frameIndex2 6 draws the
            // third quarter of the second map.
            int pick = frameIndex2 / 4;
            if (blockedFlags[choices[pick]] != 0) {
                // A map id splits into a table name (id / 11) and an entry within it (id % 11).
                // Grids already in cachedGrids are not reloaded.
                mapGrid = cachedGrids[choices[pick]] != null ? cachedGrids[choices[pick]] : loadTable(new StringBuffer().append(choices[pick] / 11).toString(), (byte) (choices[pick] % 11), true);
                int[] pickColors = new int[]{
                    choices[pick] >= 2 ? 11899973 : 6070564, 8158617, 263172, 16118188,
                    choices[pick] >= 2 ? 4862739 : 3696403, 4427237, 16118188
                };
                for (int gx = 0; gx < mapGrid.length; gx++) {
                    for (int gy = frameIndex2 % 4 * mapGrid[0].length / 4; gy < frameIndex2 % 4 * mapGrid[0].length / 4 + mapGrid[0].length / 4; gy++) {
                        graphics.setColor(pickColors[collisionTable[toUnsignedByte(mapGrid[gx][gy])]]);
                        graphics.fillRect(originX + gx * 2 + pick % bossHealth * 48, originY + gy * 2 + pick / bossHealth * 48, 2, 2);
                    }
                }
            }
            frameIndex2++;
            // The current map gets a 3 px marker at the target's cell.
            if (choices[pick] == difficulty2) {
                graphics.setColor(16186673);
                graphics.fillRect(originX + cameraY2 / tileWidth * 2 + pick % bossHealth * 48, originY + cursorPixelY / tileHeight * 2 + pick / bossHealth * 48, 3, 3);
            }
            // fadeActive is cleared once every map has been drawn, and later calls return early.
            if (frameIndex2 >= columns) {
                fadeActive = false;
            }
            return;
        }
        if (fadeActive || busy || dragging) {
            drawBoardView();
            drawPathSteps(graphics);
        }
        if (needsRedraw || dirty) {
            needsRedraw = false;
            dirty = false;
            byte[] moveText = toByteDigits(getItemRange(busyFlag) - moveCount);
            graphics.setClip(getTextWidth(375) + 5, -1, 16, 9);
            graphics.setColor(2306668);
            graphics.fillRect(getTextWidth(375) + 5, -1, 16, 9);
            drawTextBytes(graphics, moveText, 0, moveText.length, getTextWidth(375) + 5, -1, 0, colorTable);
        }
        for (short index = 0; index <= cellIds.length - 1; index++) {
            if (cellIds[index] != -1) {
                drawActor(graphics, cellIds[index], findSpriteIndex(cellIds[index], cellValues));
            }
        }
        if (busyFlag == 0 && nextState == -100 && cameraShake == 0) {
            drawPlayerMarker();
        }
        // cameraShake runs 1 -> 2 -> 0 over successive frames. The icon below is drawn while it is
        // 1, and the turn ends on the following frame.
        if (cameraShake == 2) {
            cameraShake = 0;
            if (busyFlag == 0) {
                if (pathBuffer != null) {
                    // The last two bytes of the path are kept as the final position. Without a
                    // path, -1 marks none.
                    animFrame2 = pathBuffer[pathBuffer.length - 2];
                    cursorCol3 = pathBuffer[pathBuffer.length - 1];
                } else {
                    animFrame2 = -1;
                    cursorCol3 = -1;
                }
            }
            pathBuffer = null;
            moveCount = 0;
            nextState = 0;
            advanceCursor();
            dirty = true;
            // Coins grow by ammoCount + 1 per turn until they reach the cap of 50 times that. For
            // example, ammoCount 1 adds 2 per turn up to 100.
            int limit = (ammoCount + 1) * 50;
            coins = coins < limit ? coins + (ammoCount + 1) : limit;
            // Each merge runs independently, with chances of 1 in 70, 1 in 90 and 1 in 100.
            if (randomInt(70) == 0) {
                mergeEntries((short) 28, (short) 31, 2);
            }
            if (randomInt(90) == 0) {
                mergeEntries((short) 30, (short) 33, 2);
            }
            if (randomInt(100) == 0) {
                mergeEntries((short) 32, (short) 35, 2);
            }
        }
        if (busyFlag != 0 || cameraShake == 1) {
            if (cameraShake == 1) {
                cameraShake = 2;
            }
            drawIcon(graphics, 116, 170 - getSpriteWidth(116), 14, 0, activeIndices);
        }
    }

    private static int getTileX(int column, int row) {
        if (checkFour != Checksums.tileGrid[4]) {
            return 0;
        }
        // Odd rows shift right by half a tile (11 of 22 px). For example, column 2 of row 1 starts
        // at 3 + 44 + 11 = 58.
        return 3 + column * 22 + (row % 2 == 0 ? 0 : 11);
    }

    private static int getRowY(int row) {
        if (checkSix != Checksums.tileGrid[6]) {
            return 0;
        }
        // Row 0 sits at y 22, and each further row is 18 px lower.
        return 4 + (row + 1) * 18;
    }

    private static void drawPanel(int fillTop, int fillBottom) {
        if (checkZero != Checksums.tileGrid[0]) {
            return;
        }
        // This fills the top bar down to boardTop and an 8 px strip at 212 on the back buffer,
        // with a dividing line at 212.
        backGraphics.setColor(2306668);
        backGraphics.setClip(0, 0, 176, boardTop);
        backGraphics.fillRect(0, 0, 176, boardTop);
        backGraphics.setClip(0, 212, 176, 8);
        backGraphics.fillRect(0, 212, 176, 8);
        backGraphics.setColor(6516156);
        backGraphics.drawLine(0, 212, 176, 212);
        drawScore(backGraphics, fillTop, fillBottom);
    }
}
