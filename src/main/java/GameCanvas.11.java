import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int[] levelSizes;
    static int frameCounter;
    public static final GameCanvas instance;
    public static boolean needsRedraw;
    public static boolean mapReady;
    public static boolean paused;
    public static boolean gameOver;
    public static byte difficulty2;
    public static byte graphicsMode;
    public static short screenState;
    public static short nextState;
    public static byte cursorDir;
    public static short[] animationFrames;
    public static short[] gemBuffer;
    public static int blockCount;
    public static int cursorY;
    private static short currentLevel;
    private static byte[] pathBuffer;
    private static byte animFrame2;
    private static byte cursorCol3;
    private static short selectedIndex;
    private static short ballVy;
    private static boolean hasTarget;
    private static boolean actionAnimating;
    private static boolean firstStep;
    private static boolean actionPending;
    private static boolean bossActive;
    private static short comboCount;
    public static int playerX;
    public static int playerY;
    private static int lastKey;
    private static int lastTouchY;
    public static int tileWidth;
    public static int tileHeight;
    private static int boardCols;
    public static byte difficulty;
    public static byte[][] mapGrid;
    public static byte[][] blockMap;
    public static byte[][][] cachedGrids;
    public static byte[] tileData;
    private static short bossHp;
    public static Image backBuffer;
    public static Graphics backGraphics;
    private static byte[] cellsTypeOne;
    private static int pendingKey;
    public static long elapsedTicks;
    public static boolean busy;
    public static boolean dragging;
    public static boolean attackMode;
    public static int gold;
    public static int coins;
    public static byte lives;
    public static int points;
    public static int bonusScore;
    public static byte countA;
    public static byte ammo;
    public static byte coinCount;
    public static byte ammoCount;
    public static short currentCell;
    public static short currentItem;
    public static short[] itemData;
    public static byte[] animSequence;
    public static byte tileStride;
    public static byte[] itemInfo;
    public static byte[] cellData;
    public static short[] cellOffsets2;
    public static byte[] dialogText;
    public static byte[] blockedFlags;
    public static short[] actorStates;
    public static byte[] actorPositions;
    public static int animFrame;
    public static int menuCount;
    public static int cursorX2;
    public static int cursorY2;
    public static final int[] colorTable;
    private static short[] textOffsets;
    private static short[] colIndex;
    public static short cameraZoom;
    public static int battleTurn;
    public static int enemyCount;
    public static int frameCount;
    public static int moveCount;
    public static byte[] enemyTypes;
    public static byte[] pieceColor;
    public static short[] actorFlags;
    public static byte[] objectState;
    public static int cursorCol;
    public static int cursorRow;
    public static int blinkCounter;
    public static boolean fadeActive;
    public static int cameraShake;
    public static int frameIndex2;
    public static int animStep;
    public static boolean boardChanged;
    public static short[] optionRows;
    public static short gravityScale;
    public static int menuCursor;
    public static boolean hasWon;
    public static int menuIndex;
    public static int baseRow;
    public static int baseCol;
    public static byte[] leftItems;
    public static byte[] rightItems;
    public static short itemSlot;
    public static short bossX;
    public static byte ammoType;
    public static byte itemIndex;
    public static byte actionMode;
    public static byte actionAmount;
    public static short bossY;
    public static short goldCost;
    public static byte animFrameIndex;
    public static byte colIndex2;
    public static byte flashState;
    public static byte pageIndex;
    public static short chosenSprite;
    public static short labelX;
    public static short labelY;
    public static short labelId;
    public static short classType;
    private static short[] highlightCells;
    private static short labelExtra;
    public static boolean actorMoved;
    // Integrity values compared against the Checksums table before each handler runs
    public static int guardX = 65182;
    public static int checkTwo = 309;
    public static int guardAd = 46020;
    public static int guardAe = 13916;

    /**
     * Returns null when checkTwo differs from its table entry. Otherwise it yields the
     * toByteDigits form of count, and when target exceeds count it appends a 0x74 byte and the
     * digits of the difference. For example, count 3 and target 10 gives digits(3), 0x74,
     * digits(7).
     */
    private static byte[] buildByteData(int count, int target) {
        if (checkTwo != Checksums.values[0x2]) return null;
        byte[] base = toByteDigits(count);
        if (target > count) {
            byte[] t = insertBytes(base, new byte[]{0x74}, base.length, 0, 1);
            byte[] extra = toByteDigits(target - count);
            base = insertBytes(t, extra, t.length, 0, extra.length);
        }
        return base;
    }

    /**
     * Same layout as buildByteData but in shorts, guarded by guardX instead.
     */
    private static short[] buildShortData(int count, int target) {
        if (guardX != Checksums.values[0x0]) return null;
        short[] base = toShortDigits(count);
        if (target > count) {
            short[] t = insertShorts(base, new short[]{0x74}, base.length, 0, 1);
            short[] extra = toShortDigits(target - count);
            base = insertShorts(t, extra, t.length, 0, extra.length);
        }
        return base;
    }

    private static void processStateA() {

        // Like every handler here, this does nothing unless its guard equals the matching
        // Checksums entry.
        if (guardAe != Checksums.values[0x7]) return;

        switch (screenState) {
        case 1:
            switch (animFrame + menuCount) {
                // The difficulty lives in the bits of itemData[1] above bit 10. The low 10 bits
                // belong to other data and are kept when it is written back.
                case 0: loadGame(true); difficulty = (byte)(itemData[1] >> 10); nextState = 0; break;
                case 1: currentLevel = 0; menuCount = 0; loadGame(false); difficulty = (byte)(itemData[1] >> 10); nextState = 0; break;
                case 2:
                    busy = false;
                    menuCount = 0;
                    loadTileData();
                    loadSpriteData();
                    moveCount = 0;
                    difficulty = (byte)(itemData[1] >> 10);
                    dialogText = new byte[8];
                    blockedFlags = new byte[21];
                    cachedGrids = new byte[21][][];
                    battleTurn = 0;
                    enemyCount = 0;
                    frameCount = 0;
                    // difficulty2 0 starts with 1000 gold, 1 with 500, and any other value with 0.
                    gold = difficulty2 != 0 ? difficulty2 != 1 ? 0 : 500 : 1000;
                    points = 0;
                    coins = 0;
                    lives = 1;
                    bonusScore = 100;
                    countA = 0;
                    ammo = 0;
                    coinCount = 0;
                    ammoCount = 0;
                    initBoard();
                    currentLevel = 1;
                    saveGame();
                    nextState = 12;
                    break;
                case 3: loadSettings(); loadGame(true); nextState = 10; break;
                case 4: nextState = 9; break;
                case 5: nextState = 8; break;
                case 6: GameMidlet.midlet.destroyApp(true); break;
                default: break;
            }
            return;
        case 10: pendingKey = 120; return;
        case 12: needsRedraw = true;
            // The picker grid is 7 cells wide, so slot = column + 7 * row.
            int slot = cursorCol + cursorRow * 7;
            if (objectState == null) objectState = new byte[0];

            // The last cell of the grid deletes the newest entry. With 5 rows that is slot 34,
            // with 4 rows slot 27.
            if (slot == 7 * (textOffsets[414] - textOffsets[413] > 28 ? 5 : 4) - 1) {
                objectState = resizeByteArray(objectState, objectState.length - 1);
                return;
            }
            // At most 6 entries are kept, and further picks are ignored.
            if (objectState.length < 6) {
                objectState = resizeByteArray(objectState, objectState.length + 1);
                objectState[objectState.length - 1] = (byte)colIndex[textOffsets[413] + slot];
                return;
            }
            break;
        case 23:
            // A nonzero elapsedTicks means an upgrade is already running, so input is ignored
            // until it is cleared.
            if (elapsedTicks != 0) return;
            switch (animFrame) {
                case 0: if (countA < 5) { countA++; elapsedTicks = System.currentTimeMillis(); } break;
                case 1: if (ammo < 5) { ammo++; elapsedTicks = System.currentTimeMillis(); } break;
                case 2: if (coinCount < 5) { coinCount++; elapsedTicks = System.currentTimeMillis(); } break;
                case 3: if (ammoCount < 5) { ammoCount++; elapsedTicks = System.currentTimeMillis(); } break;
                default: break;
            }
            // Nothing was raised, either because the stat is already at its cap of 5 or animFrame
            // is outside 0..3. Scene 315 is shown instead of charging a life.
            if (elapsedTicks == 0) { startScene(315, (short)23, (byte)2); return; }

            lives++;
            // Multiply before dividing so the integer result keeps precision: 100 -> 150 -> 225 ->
            // 337.
            bonusScore = 3 * bonusScore / 2;
            if (itemData[97] >> 10 > 0) setCellState(24, (short)108);
            break;

        case 15:
        case 20:
            nextState = 0;
            return;
        case 5:
            nextState = 3;
            return;
        case 6: if (bossActive && !actionPending) { nextState = 18; pageIndex = 6; return; }
            break;

        case 19:
            nextState = classType;
            return;
        case 17:
        case 18:
        case 2:
            handleState(false);
            // A nextState of -100 left by handleState stops the hand-off. Otherwise the current
            // screen is stored in classType so state 19 can return to it.
            if (nextState == -100) return;
            classType = screenState;
            nextState = 19;
            return;

        case 13:
            nextState = 6;
            return;

        // The left half of the board addresses leftItems and the right half addresses rightItems.
        // Both lists hold (type, count) byte pairs, so length >> 1 is the entry count.
        case 3: if (selectedIndex < boardCols / 2) {
                ammoType = 0;
                // Three entries per row. On the right side baseRow is offset by 3 because its
                // columns start after the left three.
                if ((itemIndex = (byte)(baseRow + (baseCol + blockCount) * 3)) >= leftItems.length >> 1)
                    return;
            } else {
                ammoType = 1;
                if ((itemIndex = (byte)(baseRow - 3 + (baseCol + cursorY) * 3)) >= rightItems.length >> 1)
                    return;
            }
            nextState = 5;
            return;

        case 0:
            if (!busy && !dragging && !gameOver) {
                nextState = 15;
                // The last two bytes of pathBuffer are the path's end cell. They are kept in
                // animFrame2 and cursorCol3 before the buffer is dropped.
                if (pathBuffer != null) {
                    animFrame2 = pathBuffer[pathBuffer.length - 2];
                    cursorCol3 = pathBuffer[pathBuffer.length - 1];
                    pathBuffer = null;
                }
            }
            return;
        }
    }

    private static void processStateB() {

        if (guardAe != Checksums.values[0x7]) return;

        switch (screenState) {
        case 0:
            if (!busy && !dragging && !gameOver) {
                nextState = 20;
                return;
            }
            break;
        case 15:
        case 17:
        case 4:
        case 2:
        case 21:
        case 20:
            // Leaving these screens clears the highlight and gem buffers so they are not redrawn
            // on the map.
            highlightCells = null;
            gemBuffer = null;
            nextState = 0;
            return;
        case 24:
        case 25:
            if (currentLevel != 0)
                advanceCursor();
            nextState = classType;
            return;
        case 16: highlightCells = null; gemBuffer = null; nextState = classType; return;
        case 13: nextState = 6; break;
        case 10: saveSettings(); nextState = 1; return;
        case 6: if (selectedIndex < getPointY(0)) { clearSelection(); chosenSprite = distanceTo(-1, cursorX2, cursorY2); nextState = 13; return; }
            return;
        case 12: saveSettings(); nextState = 0; return;
        // cellOffsets2 holds an (x, y) pair per slot, so slot n starts at index 2n.
        case 3: short x1 = cellOffsets2[(0 + itemSlot) * 2];
            short y1 = cellOffsets2[(0 + itemSlot) * 2 + 1];
            int top = (leftItems.length / 2) - y1;

            cellData = insertBytes(cellData, leftItems, x1, y1, 2);
            shiftSlots(0 + itemSlot, top, 2);

            // A negative stored x is read as x + 256. For example, -56 gives 200.
            int x2 = cellOffsets2[bossX * 2] + (cellOffsets2[bossX * 2] >= 0 ? 0 : 256);
            short y2 = cellOffsets2[bossX * 2 + 1];
            int bottom = (rightItems.length / 2) - y2;

            cellData = insertBytes(cellData, rightItems, x2, y2, 2);
            shiftSlots(bossX, bottom, 2);
            nextState = 0;
            return;

        case 9:
        case 8:
            nextState = 1;
            return;

        case 18:
            nextState = pageIndex;
            return;
        case 19:
            nextState = classType;
            return;
        // A zero amount leaves both lists, the cursors and gold untouched.
        case 5: if (actionAmount == 0) return;
            // ammoType 0 moves items from leftItems to rightItems and adds goldCost to gold.
            // ammoType 1 moves them the other way and subtracts it.
            if (ammoType == 0) {
                boolean found = false;
                for (int j = 0; j < rightItems.length / 2; j++) {
                    // The amount is merged into an existing stack of the same type. Only when none
                    // exists is a new pair appended.
                    if (rightItems[j * 2] == leftItems[itemIndex * 2]) { found = true; rightItems[j * 2 + 1] = (byte)(rightItems[j * 2 + 1] + actionAmount); break; }
                }
                if (!found) {
                    rightItems = resizeByteArray(rightItems, rightItems.length + 2);
                    rightItems[rightItems.length - 2] = leftItems[itemIndex * 2];
                    rightItems[rightItems.length - 1] = actionAmount;
                }
                // When the whole stack is moved its pair is removed, and the cursor is reset to 0
                // so it does not point past the shortened list.
                if (actionAmount >= leftItems[itemIndex * 2 + 1]) {
                    leftItems = removeSlot(leftItems, itemIndex, 2);
                    blockCount = 0;
                } else {
                    leftItems[itemIndex * 2 + 1] = (byte)(leftItems[itemIndex * 2 + 1] - actionAmount);
                }
                gold += goldCost;
            } else {
                boolean found = false;
                for (int j = 0; j < leftItems.length / 2; j++) {
                    // A stack in leftItems takes the amount only if its count stays at or below
                    // 120. Otherwise a separate stack is appended.
                    if (leftItems[j * 2] == rightItems[itemIndex * 2] && leftItems[j * 2 + 1] + actionAmount <= 120) {
                        found = true; leftItems[j * 2 + 1] = (byte)(leftItems[j * 2 + 1] + actionAmount); break;
                    }
                }
                if (!found) {
                    leftItems = resizeByteArray(leftItems, leftItems.length + 2);
                    leftItems[leftItems.length - 2] = rightItems[itemIndex * 2];
                    leftItems[leftItems.length - 1] = actionAmount;
                }
                if (actionAmount >= rightItems[itemIndex * 2 + 1]) {
                    rightItems = removeSlot(rightItems, itemIndex, 2);
                    cursorY = 0;
                } else {
                    rightItems[itemIndex * 2 + 1] = (byte)(rightItems[itemIndex * 2 + 1] - actionAmount);
                }
                gold -= goldCost;
            }
            nextState = 3;
            return;
        }
    }

    private static void handleState(boolean quiet) {

        if (guardAd != Checksums.values[0x6]) return;

        switch (screenState) {
        case 0:
            if (!dragging && !busy) {
                // The end of the stored path is in map cells. Subtracting the scroll offset
                // (playerX / tileWidth) compares it with the on-screen cursor. Tapping the same
                // end cell again starts the move instead of planning a new path.
                if (pathBuffer != null && cursorX2 == pathBuffer[pathBuffer.length - 2] - playerX / tileWidth && cursorY2 == pathBuffer[pathBuffer.length - 1] - playerY / tileHeight) {
                    busy = dragging = true;
                }
                if (busy) break;
                attackMode = true;
                // Screen cursor plus scroll offset gives the map cell. For example, playerX 64
                // with tileWidth 16 and cursor 3 gives column 7.
                if ((pathBuffer = findPath(
                    mapGrid, blockMap,
                    getItemLevel(currentLevel),
                    getItemCount(currentLevel),
                    (byte)(cursorX2 + playerX / tileWidth),
                    (byte)(cursorY2 + playerY / tileHeight)
                )) != null) {
                    fadeActive = true;
                    return;
                }
                break;
            }
            return;

        case 23:
        case 12:
        case 10:
        case 1: processStateA(); return;
        case 18:
        case 17:
        // The list index counts row by row from the scrolled position, with blockCount as the
        // scroll.
        case 2: byte slot = (byte)(animFrameIndex * (flashState + blockCount) + colIndex2);
            highlightCells = null;

            if (screenState == 2 || screenState == 18) {
                // Screen 2 reads list 1 and screen 18 reads list 2 through getPointX/getPointY.
                // Screen 17 below uses list 0. cellData entries are (type, count) pairs.
                byte cost = (byte)(screenState != 2 ? 2 : 1);
                if (slot > getPointY(0 + cost) - 1) return;
                chosenSprite = (short)(slot * 2 + getPointX(0 + cost));
                byte type = cellData[chosenSprite];
                labelY = cellData[chosenSprite + 1];
                // animSequence has 4 bytes per type. Bytes 1 and 2 are read as unsigned.
                labelX = animSequence[type * 4];
                labelId = toUnsignedByte(animSequence[type * 4 + 1]);
                labelExtra = toUnsignedByte(animSequence[type * 4 + 2]);
            } else {
                if (slot > getPointY(0) - 1) return;
                // comboCount -1 means no source stack is chosen yet. With one chosen, picking
                // another stack of the same type merges the two.
                if (!quiet && comboCount != -1) {
                    if (comboCount != slot && cellData[slot * 2] == cellData[comboCount * 2]) {
                        // The stack limit is 25 * (tier + 1), capped at 125 so it still fits in a
                        // byte. Tier 0 gives 25, tier 4 gives 125.
                        byte limit = (byte)(getTier() <= 4 ? 25 * (getTier() + 1) : 125);
                        // On overflow the source is filled to the limit and the rest stays in the
                        // picked slot. For example, with limit 50, 30 + 35 leaves 50 and 15.
                        // Otherwise the picked slot is emptied and removed.
                        if (cellData[comboCount * 2 + 1] + cellData[slot * 2 + 1] > limit) {
                            cellData[slot * 2 + 1] = (byte)(cellData[comboCount * 2 + 1] + cellData[slot * 2 + 1] - limit);
                            cellData[comboCount * 2 + 1] = limit;
                        } else {
                            cellData[comboCount * 2 + 1] += cellData[slot * 2 + 1];
                            removeRange(0, slot * 2, 2);
                            blockCount = 0;
                        }
                        comboCount = -1;
                        needsRedraw = true;
                    }
                    return;
                } else {
                    chosenSprite = (short)(slot * 2 + getPointX(0));
                    loadTile(cellData[chosenSprite], cellData[chosenSprite + 1], ammo, getMoveRange());
                }
            }
            classType = screenState;
            nextState = 16;
            return;
        case 7:
        case 11: if (!needsRedraw) {
                nextState = classType;
                return;
            }
            break;
        case 3:
            byte itemType;
            if (selectedIndex < boardCols / 2) {
                if (leftItems == null || leftItems.length == 0) return;
                if ((itemIndex = (byte)(baseRow + (baseCol + blockCount) * 3)) * 2 > leftItems.length - 1) return;
                itemType = leftItems[itemIndex * 2];
                labelY = leftItems[itemIndex * 2 + 1];
            } else {
                if (rightItems == null || rightItems.length == 0) return;
                if ((itemIndex = (byte)(baseRow - 3 + (baseCol + cursorY) * 3)) * 2 > rightItems.length - 1) return;
                itemType = rightItems[itemIndex * 2];
                labelY = rightItems[itemIndex * 2 + 1];
            }
            labelX = animSequence[itemType * 4];
            labelId = toUnsignedByte(animSequence[itemType * 4 + 1]);
            labelExtra = toUnsignedByte(animSequence[itemType * 4 + 2]);
            classType = 3;
            nextState = 16;
            return;
        case 5:
            // actionMode 1 counts down to no lower than 0. Otherwise the count rises up to the
            // stack size. When ammoType is 1 it rises only while gold covers the price of one more
            // unit.
            if (actionMode == 1) {
                if (actionAmount > 0) actionAmount--;
            } else if (ammoType == 0 && actionAmount < leftItems[itemIndex * 2 + 1]
                    || ammoType == 1 && actionAmount < rightItems[itemIndex * 2 + 1] && bossY * (actionAmount + 1) <= gold) {
                actionAmount++;
            }
            // Total price is amount times unit price. For example, 3 at 40 costs 120.
            goldCost = (short)(actionAmount * bossY);
            return;
        case 6: if (actionPending) {
                short dist;
                // A distanceTo result of exactly 100 is handled apart from all other values.
                // Whether it qualifies depends on whether comboCount is 0.
                if ((dist = distanceTo(currentLevel, cursorX2, cursorY2)) != 100 && comboCount != 0 || dist == 100 && comboCount == 0) {
                    if ((comboCount == 4 && dist > 100) || (comboCount == 3 && dist < 100)) return;
                    actionPending = false;
                    bossActive = false;
                    actionAnimating = true;
                } else return;
            } else if (!busy && !hasTarget && actorMoved) {
                short unitType = actorStates[selectedIndex * 2];
                short dist = distanceTo(currentLevel, cursorX2, cursorY2);

                if (blockMap[cursorX2][cursorY2] > 0 || dist < 100) {
                    blockMap = buildAttackMap();
                    // Each path step takes two bytes. The move is allowed only if the steps fit
                    // within half of byte 4 of the unit's itemInfo row, which has tileStride bytes
                    // per type. For example, a value of 8 allows 4 steps.
                    if ((pathBuffer = findPath(null, blockMap, actorPositions[selectedIndex * 2], actorPositions[selectedIndex * 2 + 1], (byte)cursorX2, (byte)cursorY2)) != null && pathBuffer.length / 2 <= itemInfo[unitType * tileStride + 4] >> 1) {
                        busy = true;
                        mapReady = actorMoved = false;
                    } else {
                        if (isBlockingTile(unitType)) {
                            commitAction();
                            // A target closer than 100 that cannot be reached in one step is
                            // remembered in ballVy, and the actor is flagged with state 2.
                            if (dist < 100 && (pathBuffer == null || pathBuffer.length > 2)) {
                                ballVy = dist;
                                hasTarget = true;
                                actorFlags[selectedIndex] = 2;
                                mapReady = actorMoved = false;
                            }
                        }
                        pathBuffer = null;
                        clearSelection();
                    }
                } else {
                    clearSelection();
                }
            } else break;
            return;
        case 13: if (animFrame == 0) {
                if (chosenSprite != 100) {
                    byte perTile = itemInfo[actorStates[chosenSprite * 2] * tileStride + 2];
                    // This is a ceiling division of the count by perTile. For example, count 10
                    // with perTile 3 gives 4.
                    loadLevelImageHelper(actorStates[chosenSprite * 2], (short)((actorStates[chosenSprite * 2 + 1] + perTile - 1) / perTile), enemyTypes[actorStates[chosenSprite * 2]],
                            pieceColor[actorStates[chosenSprite * 2]]);
                    classType = 6;
                    nextState = 16;
                    return;
                }
                break;
            }
            if (animFrame == 1) {
                if (currentCell > 44) {
                    collectDrops(2);
                    if ((currentLevel = cameraZoom) != 0) advanceCursor();
                    comboCount = -1;
                    nextState = 0;
                    return;
                }
                startScene(303, (short)6, (byte)2);
                return;
            }
            if (animFrame == 2) {
                nextState = 6;
                advanceActor();
                lastKey = actorPositions[selectedIndex * 2];
                lastTouchY = actorPositions[selectedIndex * 2 + 1];
                return;
            }
            break;
        case 14:
            int[] bounds;
            // rows that fit on one page, less one
            int step = ((bounds = getCellBounds(cellsTypeOne, 2))[3] - bounds[1]) / getLineHeight() - 1;
            // Each press scrolls one page. Once the next page would reach the end, menuCursor
            // moves on so the following press picks an option instead.
            if (menuCursor == 0) {
                if (gravityScale + step < animationFrames.length - step - 1) {
                    gravityScale += step;
                } else {
                    gravityScale += step;
                    menuCursor++;
                }
                hasWon = true;
            } else {
                currentItem = optionRows[menuIndex];
            }
            return;
        case 15: if (animFrame == 0) { nextState = 4; return; }
            if (animFrame == 1) { blockCount = 0; nextState = 2; return; }
            if (animFrame == 2) { blockCount = 0; nextState = 18; pageIndex = 0; return; }
            if (animFrame == 3) { comboCount = -1; blockCount = 0; nextState = 17; return; }
            if (animFrame == 4) { nextState = 21; return; }
            if (animFrame == 5) { gameOver = true; frameIndex2 = 0; fadeActive = true; nextState = 0; return; }
            if (animFrame == 6) { cameraShake = 1; nextState = 0; return; }
            break;
        case 19: if (animFrame == 0) {
                if (classType == 17) {
                    for (int j = 0; j < getPointY(0); j++) {
                        if (cellData[j * 2] == cellData[chosenSprite] && j != chosenSprite / 2) {
                            comboCount = (byte)(chosenSprite / 2);
                            nextState = 17;
                        }
                    }
                } else {
                    nextState = 16;
                }
            } else if (animFrame == 1) {
                if (classType == 17) {
                    if (getPointY(0) < 5) {
                        // Splitting is allowed only while fewer than 5 stacks exist. The new
                        // stack's count is computed from the original before the original is
                        // halved, so this order matters.
                        cellData = insertBytes(cellData, copyByteRange(cellData, chosenSprite, 1, 2), cellOffsets2[0] + cellOffsets2[1] * 2, 0, 2);
                        shiftSlots(0, 1, 2);
                        // The new stack gets the larger half. For example, 7 splits into 4 new and
                        // 3 left.
                        cellData[(getPointY(0) - 1) * 2 + 1] = (byte)(cellData[chosenSprite + 1] / 2 + (cellData[chosenSprite + 1] % 2 == 1 ? 1 : 0));
                        cellData[chosenSprite + 1] = (byte)(cellData[chosenSprite + 1] / 2);
                        blockCount = 0;
                        nextState = 17;
                    } else {
                        startScene(313, (short)17, (byte)2);
                    }
                } else if (classType == 18 && pageIndex == 6) {
                    comboCount = cellData[chosenSprite];
                    if (!boardChanged || comboCount != 4) {
                        int tier = 0;
                        // Types not listed here stay at tier 0.
                        if (comboCount == 0 || comboCount == 1 || comboCount == 5 || comboCount == 8 || comboCount == 27) tier = 0;
                        if (comboCount == 2 || comboCount == 6 || comboCount == 9 || comboCount == 17) tier = 1;
                        if (comboCount == 3 || comboCount == 4 || comboCount == 7 || comboCount == 10) tier = 2;
                        // A tier needs at least 5 * tier lives and costs 10 * (3 * tier + 1)
                        // coins: 10, 40 or 70.
                        if (lives / 5 < tier) {
                            startScene(320, classType, (byte)2);
                        } else if (coins < 10 * (tier + 1 + 2 * tier)) {
                            startScene(319, classType, (byte)2);
                        } else {
                            coins -= 10 * (tier + 1 + 2 * tier);
                            // A count of 1 removes the whole pair, and anything larger is
                            // decremented.
                            if (labelY == 1) {
                                removeRange(2, chosenSprite, 2);
                            } else {
                                cellData[chosenSprite + 1]--;
                            }
                            actionPending = true;
                            firstStep = false;
                            animStep = 0;
                            nextState = pageIndex;
                        }
                    }
                } else {
                    nextState = 16;
                }
            } else if (animFrame == 2) {
                animationFrames = loadPathPoints(312, 152);
                nextState = 22;
                return;
            }
            break;
        case 20: if (animFrame == 2) {
                // The difficulty is written into the bits above bit 10 while the low 10 bits of
                // itemData[1] are kept.
                itemData[1] = (short)(itemData[1] & 1023 | difficulty << 10);
                menuCount = 2 - graphicsMode;
                nextState = 1;
            }
            if (animFrame == 0) {
                itemData[1] = (short)(itemData[1] & 1023 | difficulty << 10);
                saveGame();
                startScene(314, (short)0, (byte)2);
            }
            if (animFrame == 1) { loadGame(false); cursorDir = (byte)(itemData[1] >> 10); return; }
            break;
        case 22: if (animFrame == 0) {
                // classType selects the list the item is removed from: 2 for list 1, 18 for list 2
                // and 17 for list 0.
                if (classType == 2) {
                    removeRange(1, chosenSprite, 2);
                } else if (classType == 18) {
                    removeRange(2, chosenSprite, 2);
                } else if (classType == 17) {
                    blockCount = 0;
                    removeRange(0, chosenSprite, 2);
                }
            }
            nextState = classType;
            break;
        }
    }
}
