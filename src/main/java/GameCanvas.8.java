import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int[] cellOffsets;
    private static final int[] TABLE_INDEX;
    public static final GameCanvas instance;
    public static boolean needsRedraw;
    public static boolean exitRequested;
    public static boolean paused;
    public static byte difficulty;
    public static byte graphicsMode;
    public static short screenState, nextState; // current and next screen IDs
    public static short[] animationFrames;
    public static short[] gemBuffer;
    public static int stateCounter;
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
    private static boolean hasTarget, actionPending, bossActive;
    private static long startTime;
    private static short comboCount;
    public static int playerX;
    public static int playerY;
    private static int mapWidth;
    private static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int boardTop;
    public static int boardLeft;
    public static byte difficulty2;
    public static byte[][] mapGrid, blockMap;
    public static short mapOffsetX, mapHeight2;
    public static byte[] tileData;
    public static Image backBuffer;
    public static Graphics screenGraphics, backGraphics;
    private static byte[] cellsTypeOne, cellsTypeFour, cellsTypeSeven;
    public static long elapsedTicks;
    public static boolean busy, dragging, attackMode;
    public static int bonusGold;
    public static int score;
    public static int coins;
    public static short currentCell;
    public static short[] cellIds, cellValues, itemData;
    public static byte[] animSequence;
    public static byte tileStride;
    public static byte[] itemInfo;
    public static short[] cellIndex, cellHealth;
    public static byte[] actorPositions;
    public static int animFrame;
    public static int menuCount;
    public static int cursorX2;
    public static int cursorY2;
    public static final int[] colorTable;
    public static int[] activeIndices;
    public static short[] boxData;
    private static short[] textOffsets;
    private static short[] frameSprites;
    public static short cameraZoom;
    public static int frameCount2;
    public static int moveCount;
    public static short cursorX;
    public static byte[] scoreBuffer;
    public static boolean debugMode;
    public static short[] actorFlags;
    public static int hoverIndex, dragIndex;
    public static short defaultState;
    private static short[] highlightCells;
    public static boolean actorMoved;
    public static int activeSlot;
    // compared against Checksums.tileGrid before a routine does its work
    public static int guardX = 65182;
    public static int guardY = 14146;
    public static int checkTwo = 309;
    public static int guardAa = 54460;
    public static int guardAb = 65182;
    public static int checkFive = 3641;
    public static int guardAd = 46020;
    public static int guardAe = 13916;

    private static void drawCursorMarks() {
        if (guardX != Checksums.tileGrid[0]) return;
        drawSprite(backGraphics, (short) 2, (short) 4, ((cursorX2 + 1) * tileWidth - boxData[470]) + boardLeft, 220 - tileHeight);
        drawSprite(backGraphics, (short) 2, (short) 4, (cursorX2 * tileWidth - boxData[470]) + boardLeft, 220 - tileHeight);
    }

    /**
     * Digits come out most significant first, so 407 gives {4, 0, 7}. Zero gives the single digit
     * {0}, a negative value gives an empty array, and the scratch array holds seven digits, so the
     * value must stay below 10,000,000.
     */
    private static byte[] toByteDigits(int value) {
        if (guardAb != Checksums.tileGrid[4]) return null;
        byte[] digits = new byte[7];
        int count = 0;
        // Each pass takes the digit at one decimal place, starting with the units, so the scratch
        // array is filled in reverse order.
        for (int place = 1; place <= value; place *= 10) {
            digits[count++] = (byte) ((value % (place * 10)) / place);
        }
        // A value of zero never enters the loop, so it gets one slot that is left at 0.
        byte[] result = new byte[(value != 0 ? count : 1)];
        for (int j = 0; j < count; j++) {
            result[j] = digits[count - j - 1];
        }
        return result;
    }

    /**
     * This is the short version of toByteDigits and follows the same rules: 407 gives {4, 0, 7},
     * zero gives {0}, and the value must stay below 10,000,000.
     */
    private static short[] toShortDigits(int value) {
        if (guardAd != Checksums.tileGrid[6]) return null;
        short[] digits = new short[7];
        int count = 0;
        for (int place = 1; place <= value; place *= 10) {
            digits[count++] = (short) ((value % (place * 10)) / place);
        }
        short[] result = new short[(value != 0 ? count : 1)];
        for (int j = 0; j < count; j++) {
            result[j] = digits[count - j - 1];
        }
        return result;
    }

    private static void drawIntro() {
        if (guardAe != Checksums.tileGrid[7]) return;
        // A negative activeSlot skips both the background fill and the progress bar.
        if (activeSlot >= 0x00) {
            backGraphics.setColor(0x252525);
            backGraphics.fillRect(0, 0, 176, 224);
        }
        // The current intro image is drawn centred on the point (88, 110).
        drawImageClipped(backGraphics, cursorX, 88, 110 - (loadImage(cursorX).getHeight() / 2), 0x01, activeIndices);
        if (activeSlot >= 0x00) {
            backGraphics.setClip(9, 208, 0x9F, 7);
            backGraphics.setColor(0xFFFFFF);
            backGraphics.drawRect(9, 208, 0x9D, 6);
            backGraphics.setColor(0x636DBC);
            // Each slot adds 13 px to the bar, so the 12 slots fill 156 px, which fits inside the
            // 157 px outline.
            backGraphics.fillRect(10, 209, 0x0D * activeSlot, 5);
        }
        // cursorX steps through 0, 1, 2. Each of the first two images stays up for 3000 ms and is
        // then unloaded. The second step also starts the progress count at 0.
        if (System.currentTimeMillis() - elapsedTicks >= 3000 && cursorX == 0x00) {
            unloadImage(0x00);
            cursorX = 1;
            elapsedTicks = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - elapsedTicks >= 3000 && cursorX == 0x01) {
            unloadImage(0x01);
            cursorX = 2;
            activeSlot = 0;
        }
        if (activeSlot >= 12) {
            elapsedTicks = 0;
            // menuCount is 2 when no "G" record exists and 1 when it does.
            graphicsMode = (byte) (recordExists("G") ? 1 : 0);
            menuCount = 2 - graphicsMode;
            nextState = 1;
        }
    }

    private static void drawResultScreen() {
        if (checkFive != Checksums.tileGrid[5]) return;
        applyClip(backGraphics, activeIndices);
        backGraphics.setColor(0xFFFFFF);
        backGraphics.fillRect(8, 16, 0xA0, 0xC0);
        backGraphics.setColor(0);
        backGraphics.fillRect(10, 18, 156, 188);
        drawTextLine(backGraphics, 304, 88, 110, 5, colorTable);
        // Clearing animFrame2 and cursorCol3 to -1 means advanceCursor will not compute a path
        // until a new target is set.
        nextState = 0;
        animFrame2 = -1;
        cursorCol3 = -1;
    }

    private static final void drawBoardView() {
        if (checkFive != Checksums.tileGrid[5]) return;
        drawBoardLayer(0, 0);
    }

    private static final void drawBoardLayer(int offsetX, int offsetY) {
        if (guardY != Checksums.tileGrid[1]) return;
        applyClip(backGraphics, activeIndices);
        // The board origin is the map offset in whole tiles plus the sub-tile remainder of the
        // player position. For example, playerX 37 with tileWidth 16, mapWidth 2 and offsetX 0
        // gives baseX 5 + 32 = 37.
        int baseX = (((offsetX + (playerX % tileWidth))) + (mapWidth * tileWidth)), baseY = ((offsetY + (playerY % tileHeight))) + (((mapHeight * tileHeight)) - boardTop);
        switch (screenState) {
            default:
                backGraphics.clipRect(boardLeft, boardTop, mapOffsetX * tileWidth, mapHeight2 * tileHeight);
                backGraphics.drawImage(backBuffer, boardLeft, boardTop, 0);
                break;
            case 0:
                backGraphics.drawImage(backBuffer, -baseX, -baseY, 0);
                // When the map is larger than the 176x224 screen, three more copies of backBuffer
                // are drawn, offset by its width and height, so the view wraps at the edges.
                if (mapOffsetX * tileWidth <= 176 && mapHeight2 * tileHeight <= 224) break;
                backGraphics.drawImage(backBuffer, (backBuffer.getWidth() - baseX), -baseY, 0);
                backGraphics.drawImage(backBuffer, -baseX, (backBuffer.getHeight() - baseY), 0);
                backGraphics.drawImage(backBuffer, (backBuffer.getWidth() - baseX), (backBuffer.getHeight() - baseY), 0);
                break;
            case 6:
                backGraphics.clipRect(0, 8, 176, 208);
                backGraphics.drawImage(backBuffer, -baseX, -baseY, 0);
                break;
        }
    }

    private static void drawPlayerMarker() {
        if (guardAa != Checksums.tileGrid[3]) return;
        if (paused) {
            return;
        }
        int markX, markY, cx = cursorX2, cy = cursorY2;
        // In these states the marker sits at the centre of the cursor tile, and it is hidden while
        // a move or a drag is under way.
        if ((screenState == 10 || screenState == 5 || screenState == 0)) {
            markX = (cx * tileWidth) + tileWidth / 2;
            markY = (cy * tileHeight) + tileHeight / 2;
            if (busy || dragging) return;
        } else if (screenState == 6) {
            markX = getTileX(cx, cy) + 11;
            markY = getRowY(cy) + 12;
        } else {
            markX = (cx * tileWidth) + (tileWidth / 2) - getSpriteWidth(117) + 3;
            markY = ((cy * tileHeight) - tileHeight / 2) + 2;
        }
        // In state 17 with an active combo, or in state 6 with an action pending, only the raised
        // marker is drawn.
        if (screenState == 17 && comboCount != -1 || screenState == 6 && actionPending) {
            drawTile(backGraphics, 115, markX + boardLeft, ((markY - 7)) + boardTop, 1, activeIndices);
            return;
        }
        if (screenState == 6 && isBlockingTile(cellHealth[selectedIndex * 2])) {
            drawTile(backGraphics, 304, markX + boardLeft, (markY + boardTop) - (getSpriteHeight(304) / 2), 1, activeIndices);
        }
        else {
            drawTile(backGraphics, 117, markX + boardLeft, markY + boardTop, 0, activeIndices);
        }
    }

    private static void drawActor(Graphics g, short value, int isMini) {
        if (guardX != Checksums.tileGrid[0]) return;
        // The screen offset subtracts the camera position, so an actor at the player position
        // lands half a tile right and one tile below boardTop.
        int baseX = -playerX + tileWidth / 2, baseY = ((-playerY + boardTop) + tileHeight);
        short texId = itemData[value * 4 + 3];
        // Only the cell whose turn it is, cellValues[busyFlag], is animated and drawn at its pixel
        // position rather than on its tile.
        if (value == cellValues[busyFlag]) {
            animateUnit(value);
        }
        int px, py, isAttacker = 0;
        if (value == cellValues[busyFlag]) { 
            px = baseX + cameraY2;
            py = baseY + cursorPixelY;
            if (busyFlag != 0 && busy) {
                // To choose the facing, the code compares against the path node two entries ahead,
                // and falls back to the current node near the end. Path entries are in tiles, so
                // they are scaled by 16 to match the pixel position.
                if (frameCount2 + 2 < pathBuffer.length) {
                    if (cameraY2 > pathBuffer[frameCount2 + 2] * 16) {
                        isAttacker = 1;
                    } else if (cameraY2 < pathBuffer[frameCount2 + 2] * 16) {
                        isAttacker = 0;
                    }
                } else if (frameCount2 < pathBuffer.length) {
                    if (cameraY2 > pathBuffer[frameCount2] * 16) {
                        isAttacker = 1;
                    } else if (cameraY2 < pathBuffer[frameCount2] * 16) {
                        isAttacker = 0;
                    }
                }
            }
        } else {
            px = baseX + getItemLevel(value) * tileWidth;
            py = baseY + getItemCount(value) * tileHeight;
        }
        // Sprites that lie wholly outside the 176x224 view are not drawn.
        if (texId != -1 && px > -tileWidth && py > -tileHeight && px < 176 && py < 224) {
            drawActorSprite(g, texId, px, py, isMini, isAttacker, activeIndices);
        }
    }

    private static void advanceCursor() {
        if (checkTwo != Checksums.tileGrid[2]) return;
        // Advance Cursor Logic
        busyFlag++;
        if (busyFlag >= cellIds.length) busyFlag = 0;
        short cellData;
        // Cells with a range of 0, or cells no longer listed in cellIds, are skipped by recursion.
        // At least one cell must qualify, or the recursion never ends.
        if (getItemRange(cellData = cellValues[busyFlag]) == 0 || indexOfValue(cellData, cellIds) == -1) {
            advanceCursor();
            return;
        }

        // Reset cursor position
        cameraY2 = (short) (getItemLevel(cellData) * tileWidth);
        cursorPixelY = (short) (getItemCount(cellData) * tileHeight);
        moveCount = 0;
        dragging = false;
        busy = false;

        // When the turn comes back to cell 0, the reach map is rebuilt and dragging is enabled. A
        // path is computed only when both target coordinates are set, that is, not -1.
        if (cellData == 0) {
            blockMap = buildReachMap(mapGrid);
            resetBoard();
            dragging = true;
            needsRedraw = true;
            if (animFrame2 != -1 && cursorCol3 != -1) {
                attackMode = true;
                pathBuffer = findPath(mapGrid, blockMap, getItemLevel((short) 0), getItemCount((short) 0), animFrame2, cursorCol3);
            }
        }
    }

    private static void advanceActor() {
        if (guardAb != Checksums.tileGrid[4]) return;
        // selectedIndex wraps after the last actor. Each wrap starts a fresh scoreBuffer, one
        // entry longer than cellIndex, and sets bossActive.
        selectedIndex++;
        if (selectedIndex >= cellIndex.length) {
            scoreBuffer = new byte[cellIndex.length + 1];
            bossActive = true;
            selectedIndex = 0;
        }
        // Actors with no health are skipped. As in advanceCursor, at least one must be alive, or
        // the recursion never ends.
        if (cellHealth[selectedIndex * 2 + 1] <= 0) {
            advanceActor();
            return;
        }
        // hoverIndex is cleared when it is reached, so the hovered actor is skipped only once.
        if (hoverIndex == selectedIndex) {
            hoverIndex = -1;
            advanceActor();
            return;
        }
        // Actors at or beyond the getPointY(0) boundary act for currentCell, and the rest act for
        // cell 0.
        busyFlag = (selectedIndex >= getPointY(0)) ? currentCell : (short) 0;
        cursorX2 = actorPositions[selectedIndex * 2];
        cursorY2 = actorPositions[selectedIndex * 2 + 1];
        ballX = (short) getTileX(cursorX2, cursorY2);
        ballY = (short) getRowY(cursorY2);
        updateFocus();
        actorMoved = true;
    }

    private static void drawActors(Graphics g, boolean isMini, boolean isFocused, int[] clipRect) {
        if (guardAe != Checksums.tileGrid[7]) return;
        for (int i = 0; i <= cellIndex.length - 1; i++) {
            short cIdx = cellIndex[i];
            // An actor with no health is still drawn while any of the low three bits of its
            // actorFlags are set.
            if (cellHealth[cIdx * 2 + 1] <= 0 && (actorFlags[cIdx] & 7) == 0) continue;
            // The turns shown is the health divided by stride, rounded up: health 25 with stride
            // 10 shows 3.
            byte stride = itemInfo[cellHealth[cIdx * 2] * tileStride + 2];
            byte texIdx = itemInfo[cellHealth[cIdx * 2] * tileStride];
            int isAttacker = (cIdx >= getPointY(0)) ? 1 : 0;

            int px, py;
            if (cIdx == selectedIndex) {
                // The selected actor is drawn only in the pass where isMini is true, at its moving
                // pixel position.
                if (!isMini) continue;
                px = ballX;
                py = ballY;
                if (busy) {
                    if (frameCount2 + 2 < pathBuffer.length) {
                        if (px > getTileX(pathBuffer[frameCount2 + 2], pathBuffer[frameCount2 + 2 + 1])) {
                            isAttacker = 1;
                        } else if (px < getTileX(pathBuffer[frameCount2 + 2], pathBuffer[frameCount2 + 2 + 1])) {
                            isAttacker = 0;
                        }
                    } else if (frameCount2 < pathBuffer.length) {
                        if (px > getTileX(pathBuffer[frameCount2], pathBuffer[frameCount2 + 1])) {
                            isAttacker = 1;
                        } else if (px < getTileX(pathBuffer[frameCount2], pathBuffer[frameCount2 + 1])) {
                            isAttacker = 0;
                        }
                    }
                }
                // A ballVy of 100 means there is no target. When there is one, the actor faces
                // toward it.
                if (hasTarget && ballVy != 100) {
                    if (px > getTileX(actorPositions[ballVy * 2], actorPositions[ballVy * 2 + 1])) {
                        isAttacker = 1;
                    } else if (px < getTileX(actorPositions[ballVy * 2], actorPositions[ballVy * 2 + 1])) {
                        isAttacker = 0;
                    }
                }
                if ((actorFlags[cIdx] & 7) == 0) {
                    if (busy) {
                        actorFlags[cIdx] = 1;
                    }
                }
                drawActorLabel(g, texIdx, px + 11, py + 24, (cellHealth[cIdx * 2 + 1] + stride - 1) / stride, isAttacker, true, cIdx, isFocused, clipRect);
            } else {
                px = getTileX(actorPositions[cIdx * 2], actorPositions[cIdx * 2 + 1]);
                py = getRowY(actorPositions[cIdx * 2 + 1]);
                drawActorLabel(g, texIdx, px + 11, py + 24, (cellHealth[cIdx * 2 + 1] + stride - 1) / stride, isAttacker, false, cIdx, isFocused, clipRect);
            }
        }
    }

    private static void drawActorLabel(Graphics gg, int tex, int px, int py, int turns, int isAttacker, boolean isCursor, int cIdx, boolean isFocused, int[] clipRect) {
        if (guardX != Checksums.tileGrid[0]) return;
        if (!isFocused) {
            drawActorSprite(gg, tex, px, py - 6 + boardTop, cIdx, isAttacker, clipRect);
            if (isCursor) {
                applyClip(gg, clipRect);
                gg.setColor(0x01FF00);
                gg.drawArc(px - 10, py - 6 - 6 + boardTop, 21, 6, 120, 300);
            }
        }

        if (!busy && turns > 0) { // draw the count above the actor
            byte[] digits = toByteDigits(turns);
            applyClip(gg, clipRect);
            int fx, fy;
            if (isAttacker != 0) {
                fx = px + 4;
                fy = py - 25;
            } else {
                fx = px - 5;
                fy = py - 25;
            }
            // The box width is 5 px per digit, or 4 px when the leading digit is 1, plus 1. For
            // 12, that gives 4*2+1 = 9.
            int rectWidth = (digits[0] != 1 ? 5 : 4) * digits.length + 1;
            int offsetX = 0;
            // The box is shifted left so it stays inside the 176 px width. With fx 170 and width
            // 9, offsetX is -4.
            if ((fx + rectWidth + 1 > 176)) {
                offsetX = 176 - fx - rectWidth - 1;
            }
            gg.clipRect((fx - 1) + offsetX, (fy - 7), rectWidth + 2, 7);
            gg.setColor(isCursor ? 0x7E1010 : isAttacker != 1 ? 0x141A8E : 0x000000);
            gg.fillRect(((fx - 1) + offsetX), (fy - 7), rectWidth + 2, 7);
            drawTextBytes(gg, digits, 0, digits.length, fx + offsetX, fy, 0x08, clipRect);
        }
    }

    private static void handleSelection() {
        if (guardX != Checksums.tileGrid[0]) return;
        if (debugMode) {
            debugMode = false;
            // Cell 341 is handled separately and starts scene 309 instead of 310.
            if (currentCell != 341) {
                short cell = currentCell;
                for (int i = 0; i < cellIds.length; i++) {
                    if (cellIds[i] == cell) {
                        cellIds[i] = -1;
                    }
                }
                collectDrops(1);
                refreshCellPower(currentCell);
                // The reward scales with bits 5 to 7 of the cell's item word. A value of 2 in
                // those bits gives 45 coins and 300 bonusGold.
                coins += 15 * ((itemData[currentCell * 4] >> 5 & 7) + 1);
                bonusGold += 100 * ((itemData[currentCell * 4] >> 5 & 7) + 1);
                busyFlag = cameraZoom;
                if (busyFlag != 0) advanceCursor();
                startScene(310, (short) 0, (byte) 1);
            } else {
                graphicsMode = (byte) (recordExists("G") ? 1 : 0);
                startScene(309, (short) 1, (byte) 1);
            }
        } else {
            short boundary;
            // A boundary of 0 leads straight to state 25.
            if ((boundary = getPointY(0)) == 0) {
                graphicsMode = (byte) (recordExists("G") ? 1 : 0);
                menuCount = 2 - graphicsMode;
                short n_nextState = 25;
                nextState = n_nextState;
                defaultState = 1;
                Entity.setMode(2);
                animationFrames = splitPathSegments(copyShortRange(frameSprites, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 120);
                return;
            }

            for (int i = 0; i < cellIndex.length; i++) {
                // Only defeated actors trigger the end checks. A defeated actor below the boundary
                // checks that whole group, and one at or beyond it checks the other group.
                if (cellHealth[i * 2 + 1] > 0) {
                    continue;
                }
                boolean isWin = true;
                // When every actor below the boundary is out and its flags are clear,
                // exitRequested is set and the game goes to state 25.
                if (i < boundary) {
                    for (int j = 0; j < boundary; j++) {
                        if ((cellHealth[j * 2 + 1] > 0 || (actorFlags[j] & 7) != 0)) {
                            isWin = false;
                        }
                    }
                    if (isWin) {
                        graphicsMode = (byte) (recordExists("G") ? 1 : 0);
                        menuCount = 2 - graphicsMode;
                        exitRequested = true;
                        short n_nextState = 25;
                        nextState = n_nextState;
                        defaultState = 1;
                        Entity.setMode(2);
                        animationFrames = splitPathSegments(copyShortRange(frameSprites, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 120);
                        return;
                    }
                } else {
                    // When every actor from the boundary onward is out and its flags are clear,
                    // the rewards are paid and the game goes to state 24.
                    for (int j = boundary; j <= cellIndex.length - 1; j++) {
                        if (cellHealth[j * 2 + 1] > 0) {
                            isWin = false;
                        } else if ((actorFlags[j] & 7) != 0) {
                            isWin = false;
                        }
                    }
                    if (isWin) {
                        short cell = currentCell;
                        for (int j = 0; j < cellIds.length; j++) {
                            if (cellIds[j] == cell) {
                                cellIds[j] = -1;
                            }
                        }
                        short[] packedData = collectDrops(1);
                        refreshCellPower(currentCell);
                        coins += 15 * ((itemData[currentCell * 4] >> 5 & 7) + 1);
                        bonusGold += 100 * ((itemData[currentCell * 4] >> 5 & 7) + 1);
                        busyFlag = cameraZoom;
                        paused = true;
                        short[] mergedData = new short[0]; // sums the counts of equal ids
                        // The drops are read as (id, count) pairs. {5,1, 7,2, 5,3} merges to {5,4,
                        // 7,2}, with ids kept in the order they first appear.
                        for (int j = 0; j < packedData.length / 2; j++) {
                            boolean found = false;
                            if (j > 0) {
                                for (int k = 0; k < mergedData.length / 2; k++) {
                                    if (mergedData[k * 2] == packedData[j * 2]) {
                                        found = true;
                                        mergedData[k * 2 + 1] = (short) (mergedData[k * 2 + 1] + packedData[j * 2 + 1]);
                                        break;
                                    }
                                }
                            }
                            if (!found) {
                                mergedData = insertShorts(mergedData, (new short[]{packedData[j * 2], packedData[j * 2 + 1]}), mergedData.length, 1, 0);
                            }
                        }

                        // build the result text
                        highlightCells = copyShortRange(frameSprites, textOffsets[310], 1, textOffsets[311] - textOffsets[310]);
                        if (mergedData.length != 0) {
                            for (int j = 0; j < mergedData.length / 2; j++) {
                                // Each entry adds a -2 marker, the item name text, the {-1, 118,
                                // -1} sequence, and then collectDrops of the merged count.
                                highlightCells = insertShorts(highlightCells, (new short[]{-2}), highlightCells.length, 1, 0);
                                byte idx = (itemInfo[mergedData[j * 2] * tileStride + 1]);
                                highlightCells = insertShorts(highlightCells, copyShortRange(frameSprites, textOffsets[idx], 1, textOffsets[idx + 1] - textOffsets[idx]), highlightCells.length, 1, 0);
                                highlightCells = insertShorts(highlightCells, (new short[]{-1, 118, -1}), highlightCells.length, 1, 0);
                                highlightCells = insertShorts(highlightCells, collectDrops(mergedData[j * 2 + 1]), highlightCells.length, 1, 0);
                            }
                        } else {
                            // When there are no drops, {-1, 0} is added after the header text.
                            highlightCells = insertShorts(highlightCells, (new short[]{-1, 0}), highlightCells.length, 1, 0);
                        }
                        if (currentCell == 341) {
                            graphicsMode = (byte) (recordExists("G") ? 1 : 0);
                            menuCount = 2 - graphicsMode;
                            busyFlag = 0;
                            nextState = 24;
                            defaultState = 1;
                            Entity.setMode(1);
                            // For cell 341, the drop text is thrown away and fixed text 309 is
                            // shown instead.
                            highlightCells = null;
                            animationFrames = splitPathSegments(copyShortRange(frameSprites, textOffsets[309], 1, textOffsets[310] - textOffsets[309]), textOffsets[309], 120);
                        } else {
                            nextState = 24;
                            defaultState = 0;
                            Entity.setMode(1);
                            animationFrames = splitPathSegments(highlightCells, 0, 120);
                        }
                        return;
                    }
                }
            }

            // continue battle
            if (ballVy != 100 && !hasTarget && dragIndex == -1 && ((actorFlags[ballVy] & 7) == 0 && (actorFlags[selectedIndex] & 7) == 0 || cellHealth[ballVy * 2 + 1] <= 0)) {
                if (cellHealth[ballVy * 2 + 1] > 0 && scoreBuffer[ballVy] == 0) {
                    scoreBuffer[ballVy] = 0x02;
                    mergeEntries(ballVy, selectedIndex, 0x02);
                }
                ballVy = 100;
                advanceActor();
                clearSelection();
            }
        }
    }

    private static void drawCell(Graphics g, byte x, byte y, int ox, int oy, int subIdx) {
        if (guardX != Checksums.tileGrid[0]) return;
        // Sprite ids start at 249 when difficulty2 is above 1, except for subIdx 2, and at 246
        // otherwise.
        drawSpriteParts(g, ((difficulty2 > 1 && subIdx != 2) ? 249 : 246) + subIdx, getTileX(x, y) + ox, getRowY(y) + 24 + oy, 0, colorTable);
    }

    private static void drawVisitedCells(Graphics g) {
        if (guardX != Checksums.tileGrid[0]) return;
        for (byte x = 0; x < blockMap.length; x++) {
            for (byte y = 0; y < blockMap[0].length; y++) {
                // Only cells with a positive reach value are highlighted.
                if (blockMap[x][y] <= 0) {
                    continue;
                }
                drawCell(g, x, y, 0, 0, 1);
            }
        }
    }

    private static final void drawPathSteps(Graphics g) {
        if (guardAe != Checksums.tileGrid[7]) return;
        // The path is shown only when idle on cell 0's turn. attackMode triggers a single
        // reach-map rebuild and is then cleared.
        if (!busy && !dragging && busyFlag == 0) {
            if (pathBuffer != null) {
                for (int i = 0; i <= pathBuffer.length / 2 - 1; i++) {
                    drawPathNodes(g, pathBuffer, i, getItemRange(busyFlag) - moveCount, getItemRange(busyFlag));
                }
            }
            if (attackMode) {
                attackMode = false;
                blockMap = buildReachMap(mapGrid);
            }
        }
    }

    private static void drawPathNodes(Graphics g, byte[] path, int index, int pcost, int maxcost) {
        if (guardAd != Checksums.tileGrid[6]) return;
        int px = pathBuffer[index * 2] * tileWidth - playerX + tileWidth / 2;
        int py = pathBuffer[index * 2 + 1] * tileHeight - playerY + boardTop + (tileHeight - 10) / 2;
        // Nodes outside the view are not drawn.
        if (px < -tileWidth || py < -tileHeight || px > 176 || py > 224) {
            return;
        }
        // Adding 5 switches to the second tile set for steps at or beyond the moves left this
        // turn.
        byte nodeId = (byte) (index >= pcost ? 0x05 : 0);
        // The last node shows the number of turns the path takes, rounded up. For 7 steps with
        // moveCount 0 and maxcost 3, that is (7+0+2)/3 = 3.
        if (path.length / 2 - 1 == index) {
            drawTile(g, 231 + nodeId, px, py, 5, activeIndices);
            g.setColor(0x000000);
            applyClip(g, activeIndices);
            // The turns label is drawn only when it fits above the bottom of the screen.
            if (py < 224 - 22 - tileHeight + getLineHeight()) {
                g.clipRect(px - 1, py + 6 + tileHeight - getLineHeight(), 13, getLineHeight());
                g.fillRect(px - 1, py + 6 + tileHeight - getLineHeight(), 13, getLineHeight());
                drawTextLine(g, 379, px, py + 6 + tileHeight, 0x08, activeIndices);
                byte[] digits = toByteDigits((pathBuffer.length / 2 + moveCount + maxcost - 1) / maxcost);
                drawTextBytes(g, digits, 0, digits.length, px + tileWidth / 2, py + 6 + tileHeight, 0x08, activeIndices);
            }
        } else {
            int tileId = 0;
            int prevX, prevY;
            prevX = pathBuffer[index * 2 + 2] * tileWidth - playerX + tileWidth / 2;
            prevY = pathBuffer[index * 2 + 3] * tileHeight - playerY + boardTop + (tileHeight - 10) / 2;

            // The tile is chosen by where the following node lies. When the two nodes are neither
            // in the same row nor in the same column, tileId stays 0.
            if (prevX == px && prevY < py) {
                tileId = 228 + nodeId;
            } else if (prevX == px && prevY > py) {
                tileId = 227 + nodeId;
            } else if (prevX < px && prevY == py) {
                tileId = 230 + nodeId;
            } else if (prevX > px && prevY == py) {
                tileId = 229 + nodeId;
            }
            drawTile(g, tileId, px, py, 5, activeIndices);
        }
    }

    private static void drawFrame(Graphics g, int imageId, int textId, int labelId) {
        if (checkTwo != Checksums.tileGrid[2]) return;
        if (imageId != -1) {
            drawPanel(g, imageId, cellsTypeOne, 0, 0);
        }
        // State 18 shows score. The listed states show no number, and every other state shows
        // bonusGold.
        if (screenState == 18) {
            drawLabel(g, toByteDigits(score), cellsTypeOne, 1, 0);
        } else if (screenState != 21 && screenState != 8 && screenState != 12 && screenState != 10 && screenState != 9 && screenState != 7 && screenState != 11 && screenState != 22) {
            drawLabel(g, toByteDigits(bonusGold), cellsTypeOne, 1, 0);
        }
        drawScore(g, textId, labelId);
    }
}
