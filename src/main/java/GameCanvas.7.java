import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Actors are kept in parallel arrays indexed by actor. actorPositions holds a row, col pair for
 * each actor and actorStates a type, value pair. Indices below getPointY(0) come from cellData;
 * the rest are spawned.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final int[] cellOffsets;
    private static final int[] TABLE_INDEX;
    public static boolean needsRedraw;
    public static boolean exitRequested;
    public static boolean paused;
    public static byte difficulty;
    public static byte cursorCol2;
    public static short screenState;
    public static short nextState;
    public static byte cursorDir;
    public static short[] animationFrames;
    public static short[] gemBuffer;
    private static short busyFlag;
    private static short cursorPixelY;
    private static byte[] pathBuffer;
    private static short ballX;
    private static short selectedIndex;
    private static short ballVy;
    private static short comboCount;
    public static int tileSize;
    public static byte difficulty2;
    public static byte[][] mapGrid;
    public static byte[][] blockMap;
    public static byte[][][] cachedGrids;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    private static byte[] cellsTypeOne;
    private static byte[] cellsTypeFour;
    private static byte[] cellsTypeSeven;
    private static byte[] fontData;
    private static int pendingKey;
    public static long elapsedTicks;
    public static byte lives;
    public static int bonusScore;
    public static int enemiesKilled;
    public static byte countA;
    public static byte ammo;
    public static byte coinCount;
    public static byte ammoCount;
    public static short currentCell;
    public static short[] cellIds;
    public static short[] cellValues;
    public static short[] itemData;
    public static byte[] animSequence;
    public static byte tileStride;
    public static byte[] itemInfo;
    public static byte[] cellData;
    public static short[] activeUnits;
    public static short[] actorStates;
    public static byte[] actorPositions;
    public static byte[] blockedCells;
    public static int animFrame;
    public static int menuCount;
    public static int cursorX2;
    public static int cursorY2;
    public static final int[] colorTable;
    public static int[] activeIndices;
    private static short[] colIndex;
    public static boolean aiEnabled;
    public static byte[] fileBuffer;
    public static byte[] pieceColor;
    public static byte[] scoreBuffer;
    public static short checkpoint;
    public static short[] actorFlags;
    public static byte[] objectState;
    public static int dragIndex;
    public static byte[] fxData;
    public static byte[] bgmData;
    public static short playerHealthMax;
    public static byte ammoType;
    public static byte animStepY;
    public static byte actionMode;
    public static byte actionAmount;
    public static short bossY;
    public static short bossSpeed;
    public static byte flashLevel;
    public static short cloudY;
    public static short selectedCount;
    public static short lavaLevel;
    public static short defaultState;
    private static short[] highlightCells;
    public static Entity[] buttons;
    public static int guardY = 14146;
    public static int checkTwo = 309;
    public static int guardAa = 54460;
    public static int guardAb = 65182;
    public static int checkFive = 3641;
    public static int guardAe = 13916;

    /**
     * Returns an actor index, a findUnitIndex result when the planned path is a single cell pair,
     * or 100 when no living actor exists.
     */
    private static short findTarget() {
        // each method bails out when its guard value does not match the shared table
        if (guardY != Tables.tileGrid[1]) {
            return 0;
        }
        planPath();
        // findPath returns row, col pairs, so a length of 2 or less means at most one step.
        if (pathBuffer != null && pathBuffer.length <= 2) {
            return findUnitIndex(busyFlag, pathBuffer[0], pathBuffer[1]);
        }
        pathBuffer = null;
        short fallback = 100;
        short bestHealth = 0;
        // Among living actors below getPointY(0), the first of a blocking type wins outright.
        // Otherwise the one with the largest value wins.
        for (short idx = 0; idx < getPointY(0); idx++) {
            if (actorStates[idx * 2 + 1] > 0) {
                if (isBlockingTile(actorStates[idx * 2])) {
                    return idx;
                }
                if (bestHealth < actorStates[idx * 2 + 1]) {
                    bestHealth = actorStates[idx * 2 + 1];
                    fallback = idx;
                }
            }
        }
        return fallback;
    }

    private static void planPath() {
        if (checkTwo != Tables.tileGrid[2]) {
            return;
        }
        // Only paths shorter than 127 steps can be chosen. bestIndex -1 means no living candidate
        // had a path.
        short bestLength = 127;
        short bestIndex = -1;
        // A nonzero busyFlag scans actors 0 to getPointY(0)-1. Zero scans the spawned actors from
        // getPointY(0) on.
        for (int i = busyFlag != 0 ? 0 : (int) getPointY(0); i < (busyFlag != 0 ? (int) getPointY(0) : actorPositions.length / 2); i++) {
            if (actorStates[i * 2 + 1] > 0) {
                // The map is rebuilt for each candidate so cells rewritten around the previous
                // candidate do not carry over.
                blockMap = buildAttackMap();
                if (isTriggerTile(actorStates[selectedIndex * 2])) {
                    // Rewrites rows and columns from one before to two after the target, clipped
                    // at 0 and never reaching the map's last row or column.
                    for (byte row = (byte) Math.max(actorPositions[i * 2] - 1, 0); row < Math.min(blockMap.length - 1, actorPositions[i * 2] + 3); row++) {
                        for (byte col = (byte) Math.max(actorPositions[i * 2 + 1] - 1, 0); col < Math.min(blockMap[0].length - 1, actorPositions[i * 2 + 1] + 3); col++) {
                            blockMap[row][col] = cellCost(row, col);
                        }
                    }
                }
                pathBuffer = findPath(null, blockMap, actorPositions[selectedIndex * 2], actorPositions[selectedIndex * 2 + 1], actorPositions[i * 2], actorPositions[i * 2 + 1]);
                if (pathBuffer != null && pathBuffer.length / 2 < bestLength) {
                    bestLength = (short) (pathBuffer.length / 2);
                    bestIndex = (short) i;
                }
            }
        }
        // pathBuffer now holds the last candidate's path, not the best one. So the map and path
        // are rebuilt for bestIndex.
        if (bestIndex != -1) {
            blockMap = buildAttackMap();
            if (isTriggerTile(actorStates[selectedIndex * 2])) {
                for (byte row = (byte) Math.max(0, actorPositions[bestIndex * 2] - 1); row < Math.min(blockMap.length - 1, actorPositions[bestIndex * 2] + 3); row++) {
                    for (byte col = (byte) Math.max(0, actorPositions[bestIndex * 2 + 1] - 1); col < Math.min(blockMap[0].length - 1, actorPositions[bestIndex * 2 + 1] + 3); col++) {
                        blockMap[row][col] = cellCost(row, col);
                    }
                }
            }
            pathBuffer = findPath(null, blockMap, actorPositions[selectedIndex * 2], actorPositions[selectedIndex * 2 + 1], actorPositions[bestIndex * 2], actorPositions[bestIndex * 2 + 1]);
            return;
        }
        pathBuffer = null;
    }

    /**
     * Returns the index of the living actor on the cell, that index plus 110 when the side test
     * passes, or 100 when no living actor stands there. Side -1 always gets the plain index.
     */
    private static short findUnitIndex(int side, int cellX, int cellY) {
        if (guardAb != Tables.tileGrid[4]) {
            return 0;
        }
        for (short idx = 0; idx <= activeUnits.length - 1; idx++) {
            if (cellX == actorPositions[idx * 2] && cellY == actorPositions[idx * 2 + 1] && actorStates[idx * 2 + 1] > 0) {
                if (side != -1 && (side != 0 || idx < getPointY(0)) && (side != currentCell || idx >= getPointY(0))) {
                    return (short) (110 + idx);
                }
                return idx;
            }
        }
        return 100;
    }

    private static void attackUnit(short attacker, short target, int mode) {
        if (guardAe != Tables.tileGrid[7]) {
            return;
        }
        short attackerType = actorStates[attacker * 2];
        short targetType = actorStates[target * 2];
        // Values are stored as count times the per-unit amount at itemInfo offset 2, so this
        // recovers the count. Example: value 50 with per-unit 10 gives 5 hits.
        int hits = actorStates[attacker * 2 + 1] / itemInfo[attackerType * tileStride + 2];
        // Mode 2 halves the attack factor and mode 3 halves the defence factor.
        int attackFactor = getTileHeight(attackerType) / (mode != 2 ? 1 : 2);
        int defenseFactor = getTileDepth(targetType) / (mode != 3 ? 1 : 2);
        // damage grows with the attacker's strength and shrinks against the target's defence
        int damage = hits * attackFactor * (6 * attackFactor - defenseFactor) / (3 * attackFactor + 2 * defenseFactor) / (targetType == 5 && attackerType != 10 ? 40 : 1);
        // Unless the target is type 5, a result below 2 is replaced by hits + 2, so such a hit
        // always costs at least 2.
        actorStates[target * 2 + 1] = (short) (actorStates[target * 2 + 1] - (damage < 2 && targetType != 5 ? hits + 2 : damage));
        // A type 0 attacker regains half of the damage it dealt.
        if (attackerType == 0) {
            actorStates[attacker * 2 + 1] = (short) (actorStates[attacker * 2 + 1] + damage / 2);
        }
        // Modes 0 and 3 remember the target in ballVy. Other modes store 100, the same "none"
        // value findUnitIndex returns.
        if (mode == 0 || mode == 3) {
            ballVy = target;
        } else {
            ballVy = 100;
        }
        // The state value must be assigned before the direction bits are ORed in below, because
        // the assignment clears them. Mode 1 leaves the attacker's flags as they were.
        if (mode != 1) {
            actorFlags[attacker] = 2;
        }
        // States 3 and 4 sit in the low three bits that paintScreen reads with & 7.
        if (actorStates[target * 2 + 1] > 0) {
            actorFlags[target] = 3;
        } else {
            actorFlags[target] = 4;
        }
        // The two actors always get opposite bits, 1024 or 2048, depending on which has the larger
        // getTileX.
        if (mode != 1) {
            if (getTileX(actorPositions[attacker * 2], actorPositions[attacker * 2 + 1]) > getTileX(actorPositions[target * 2], actorPositions[target * 2 + 1])) {
                actorFlags[attacker] = (short) (actorFlags[attacker] | 1024);
                actorFlags[target] = (short) (actorFlags[target] | 2048);
            } else {
                actorFlags[attacker] = (short) (actorFlags[attacker] | 2048);
                actorFlags[target] = (short) (actorFlags[target] | 1024);
            }
        }
        if (attackerType == 6 || attackerType == 10) {
            dragIndex = target;
        }
        Entity.trigger(3);
    }

    private static void buildCellList() {
        if (checkTwo != Tables.tileGrid[2]) {
            return;
        }
        // Slot 0 is always 0, which leaves room for 99 matches.
        cellIds = new short[100];
        cellIds[0] = 0;
        int count = 1;
        // itemData holds records of four shorts. Record 0 is never tested.
        for (int i = 1; i < itemData.length / 4; i++) {
            // The bits from 10 up are compared. Example: 3077 >> 10 = 3, so that record matches
            // difficulty2 3.
            if (itemData[i * 4 + 1] >> 10 == difficulty2) {
                cellIds[count] = (short) i;
                count++;
            }
        }
        // cellValues ends up as a separate array with the same ids as the trimmed cellIds.
        cellIds = resizeShortArray(cellIds, count);
        cellValues = new short[count];
        System.arraycopy(cellIds, 0, cellValues, 0, count);
    }

    /**
     * coinCount plus one for each of entries 13, 14 and 23 that findEntryIndex finds.
     */
    private static byte getBonusCount() {
        if (guardAa != Tables.tileGrid[3]) {
            return 0;
        }
        int count = 0;
        if (findEntryIndex(13, 1) != -1) {
            count++;
        }
        if (findEntryIndex(14, 1) != -1) {
            count++;
        }
        if (findEntryIndex(23, 1) != -1) {
            count++;
        }
        return (byte) (coinCount + count);
    }

    private static byte getAttackCount() {
        if (checkTwo != Tables.tileGrid[2]) {
            return 0;
        }
        return (byte) (countA + (findEntryIndex(24, 1) == -1 ? 0 : 1));
    }

    private static void spawnEnemies(int mode, int baseType, int spread, int power) {
        if (checkFive != Tables.tileGrid[5]) {
            return;
        }
        int count;
        // Cell 341 always gets 5 units, which must match the length of the fixed arrays assigned
        // below.
        byte[] types = new byte[count = 1 + (currentCell != 341 ? randomInt(4) : 4)];
        short[] values = new short[count];
        types[0] = (byte) baseType;
        int sameCount = 1;
        for (int i = 1; i < types.length; i++) {
            types[i] = (byte) (baseType - randomInt(baseType % 6));
            if (types[i] == baseType) {
                sameCount++;
            }
        }
        // Difficulty 0 halves the power, 1 keeps it, and anything higher multiplies it by 1.5.
        // Example: power 20 gives 100, 200 or 300.
        int total = 10 * (difficulty != 0 ? difficulty != 1 ? power * 3 / 2 : power : power / 2);
        for (int k = 0; k < count; k++) {
            if (types[k] == baseType) {
                // Units of the base type share the whole total. Each other unit gets an equal part
                // of 40% of it. Example: total 200, 4 units with 2 of base type gives 100, 100,
                // 40, 40.
                values[k] = (short) (total / sameCount);
            } else {
                // Reached only when some type differs from the base, so count - sameCount is never
                // 0 here.
                values[k] = (short) (total * 40 / 100 / (count - sameCount));
            }
        }
        if (currentCell == 341) {
            types = new byte[]{5, 5, 4, 3, 2};
            values = new short[]{1000, 1000, 1500, 1000, 1050};
        }
        // The first six entries are random, or fixed 6 and 10 for cell 341. The last five copy
        // ammo and the bonus count.
        fileBuffer = new byte[11];
        pieceColor = new byte[11];
        for (int k = 0; k < fileBuffer.length; k++) {
            if (k < 6) {
                fileBuffer[k] = (byte) (currentCell != 341 ? randomInt(spread / 2) : 6);
                pieceColor[k] = (byte) (currentCell != 341 ? randomInt(spread) : 10);
            } else {
                fileBuffer[k] = ammo;
                pieceColor[k] = getBonusCount();
            }
        }
        // One actor per cellData entry plus one per spawned unit. scoreBuffer gets one extra slot.
        activeUnits = new short[getPointY(0) + count];
        scoreBuffer = new byte[activeUnits.length + 1];
        actorPositions = new byte[activeUnits.length * 2];
        actorStates = new short[activeUnits.length * 2];
        blockedCells = new byte[8];
        for (int k = 0; k <= activeUnits.length - 1; k++) {
            activeUnits[k] = (byte) k;
            if (k < getPointY(0)) {
                if (mode == 0) {
                    actorPositions[k * 2] = 0;
                    actorPositions[k * 2 + 1] = (byte) k;
                } else {
                    actorPositions[k * 2] = (byte) (2 + k % 2);
                    actorPositions[k * 2 + 1] = (byte) (2 + k / 2);
                }
                byte type = cellData[k * 2 + getPointX(0)];
                actorStates[k * 2] = type;
                // The stored value is count times the per-unit amount, which attackUnit divides
                // back out.
                actorStates[k * 2 + 1] = (short) (cellData[k * 2 + 1 + getPointX(0)] * itemInfo[type * tileStride + 2]);
                continue;
            }
            // Mode 0 lines the spawned units along row 6, opposite the row 0 placement above.
            // Other modes draw random cells.
            if (mode == 0) {
                actorPositions[k * 2] = 6;
                actorPositions[k * 2 + 1] = (byte) (k - getPointY(0));
            } else {
                short row;
                short col;
                // Draws repeat until a cell with nonzero cellCost comes up.
                do {
                    row = (short) randomInt(6);
                    col = (short) (1 + randomInt(4));
                } while (cellCost(row, col) == 0);
                actorPositions[k * 2] = (byte) row;
                actorPositions[k * 2 + 1] = (byte) col;
            }
            actorStates[k * 2] = types[k - getPointY(0)];
            actorStates[k * 2 + 1] = values[k - getPointY(0)];
        }
        // Three draws. One that lands on a zero-cost cell leaves its pair at 0,0, and the last two
        // bytes are never written.
        for (int k = 0; k < 3; k++) {
            int row = 1 + randomInt(4);
            int col = 1 + randomInt(5);
            if (cellCost(row, col) != 0) {
                blockedCells[k * 2] = (byte) row;
                blockedCells[k * 2 + 1] = (byte) col;
            }
        }
    }

    private static void buildMoveMap() {
        if (checkTwo != Tables.tileGrid[2]) {
            return;
        }
        exitRequested = true;
        blockMap = buildAttackMap();
        byte startRow = actorPositions[selectedIndex * 2];
        byte startCol = actorPositions[selectedIndex * 2 + 1];
        findDistance(blockMap, startRow, startCol, startRow, startCol, true);
        // The range is half the value at itemInfo offset 4. Example: 7 gives 3, so cells marked 1
        // to 4 stay reachable.
        int limit = itemInfo[actorStates[selectedIndex * 2] * tileStride + 4] >> 1;
        // Each cell is rewritten from its own value only, so the loop order does not matter.
        for (byte col = 0; col < blockMap[0].length; col++) {
            for (byte row = 0; row < blockMap.length; row++) {
                if (blockMap[row][col] > 0 && blockMap[row][col] <= limit + 1) {
                    blockMap[row][col] = cellCost(row, col);
                } else if (blockMap[row][col] < 0 && blockMap[row][col] >= -(limit + 1)) {
                    blockMap[row][col] = 100;
                } else if (blockMap[row][col] != -100) {
                    blockMap[row][col] = 0;
                }
            }
        }
    }

    /**
     * Moves at most tileSize per call and snaps to the target once within it. Example: tileSize 8
     * from 0 toward 20 gives 8, 16, 20.
     */
    private static short stepToward(short current, short target) {
        if (guardAa != Tables.tileGrid[3]) {
            return 0;
        }
        if (Math.abs(current - target) > tileSize) {
            return (short) (current + (current <= target ? tileSize : -tileSize));
        }
        return target;
    }

    /**
     * The board is drawn once before the switch whenever a redraw is pending. Cases that call
     * drawBoardView again rely on the order of layers.
     */
    private static void paintScreen() {
        if (guardAb != Tables.tileGrid[4]) {
            return;
        }
        if (screenState >= 0 && needsRedraw) {
            drawBoardView();
        }
        switch (screenState) {
            case -2:
                drawIntro();
                break;
            case -1:
                drawResultScreen();
                break;
            case 0:
                paintGame(backGraphics);
                break;
            case 1:
                updateListView();
                drawPlayerMarker();
                break;
            case 2: {
                paintTiles(backGraphics, 393, copyByteRange(cellData, getPointX(1), getPointY(1), 2), animSequence, (byte) 4);
                break;
            }
            case 3: {
                drawBoardView();
                paintCards(backGraphics, fxData, bgmData, playerHealthMax);
                drawPlayerMarker();
                break;
            }
            case 4:
                if ((actorFlags[0] & 7) != 0) {
                    actorFlags[0] = 0;
                }
                drawHintBox(backGraphics, (short) 0, (short) -1, 0, 0);
                // Nothing else is drawn, and System.gc is skipped, until a redraw is requested.
                if (!needsRedraw) {
                    return;
                }
                drawBoardView();
                drawPanel(backGraphics, 369, 0, 345);
                drawFrame(backGraphics, 367, cellsTypeOne, 2, 0);
                if (objectState != null) {
                    drawLabel(backGraphics, objectState, cellsTypeOne, 3, 0);
                }
                drawFrame(backGraphics, 398, cellsTypeOne, 4, 0);
                // Picks one of three icons. Example: lives 7 gives 401, and lives 15 or more gives
                // 402.
                drawFrame(backGraphics, 400 + (lives / 5 >= 3 ? 2 : lives / 5), cellsTypeOne, 5, 0);
                drawFrame(backGraphics, 403, cellsTypeOne, 6, 0);
                drawLabel(backGraphics, toByteDigits(bonusScore), cellsTypeOne, 7, 0);
                drawFrame(backGraphics, 397, cellsTypeOne, 8, 0);
                drawLabel(backGraphics, toByteDigits(enemiesKilled), cellsTypeOne, 9, 0);
                drawFrame(backGraphics, 391, cellsTypeOne, 10, 0);
                drawLabel(backGraphics, toByteDigits(lives), cellsTypeOne, 11, 0);
                drawFrame(backGraphics, 404, cellsTypeOne, 12, 0);
                drawLabel(backGraphics, buildByteData(itemData[2] & 31, getItemRange((short) 0)), cellsTypeOne, 13, 0);
                drawFrame(backGraphics, 405, cellsTypeOne, 14, 0);
                drawLabel(backGraphics, buildByteData(countA, getAttackCount()), cellsTypeOne, 15, 0);
                drawFrame(backGraphics, 406, cellsTypeOne, 16, 0);
                drawLabel(backGraphics, toByteDigits(ammo), cellsTypeOne, 17, 0);
                drawFrame(backGraphics, 407, cellsTypeOne, 18, 0);
                drawLabel(backGraphics, buildByteData(coinCount, getBonusCount()), cellsTypeOne, 19, 0);
                drawFrame(backGraphics, 371, cellsTypeOne, 20, 0);
                drawLabel(backGraphics, toByteDigits(ammoCount), cellsTypeOne, 21, 0);
                // Cleared so the full panel is drawn only once per request.
                needsRedraw = false;
                break;
            case 5: {
                // Keys 1 and 6 toggle actionMode between 0 and 1. pendingKey is then cleared so a
                // key acts only once.
                switch (pendingKey) {
                    case 1:
                    case 6:
                        actionMode = (byte) (actionMode <= 0 ? 1 : 0);
                        break;
                    default:
                        break;
                }
                pendingKey = 0;
                if (needsRedraw) {
                    if (ammoType == 0) {
                        drawPanel(screenGraphics, 341, 345, 341);
                    } else {
                        drawPanel(screenGraphics, 342, 345, 342);
                    }
                    drawFrame(screenGraphics, 364, cellsTypeOne, 4, 0);
                    drawFrame(screenGraphics, 365, cellsTypeOne, 2, 4);
                    drawFrame(screenGraphics, 366, cellsTypeOne, 3, 4);
                    if (ammoType == 0) {
                        // animSequence entries are four bytes, and fxData and bgmData hold pairs
                        // picked by animStepY. Example: a stored 5 gives 32 here and 40 in the
                        // branch below.
                        bossY = (short) (animSequence[fxData[animStepY * 2] * 4 + 3] * 8 * 4 / 5);
                    } else {
                        bossY = (short) (animSequence[bgmData[animStepY * 2] * 4 + 3] * 8);
                    }
                    needsRedraw = false;
                }
                drawBoardView();
                // Low three bits of actor 0's flags: this screen keeps state 1, and screen 4 keeps
                // state 0.
                if ((actorFlags[0] & 7) != 1) {
                    actorFlags[0] = 1;
                }
                if (ammoType == 0) {
                    drawHintBox(backGraphics, animSequence[fxData[animStepY * 2] * 4], fxData[animStepY * 2 + 1], 0, 0);
                } else {
                    drawHintBox(backGraphics, animSequence[bgmData[animStepY * 2] * 4], bgmData[animStepY * 2 + 1], 0, 0);
                }
                drawLabel(backGraphics, toByteDigits(bossY), cellsTypeOne, 2, 6);
                drawLabel(backGraphics, toByteDigits(bossSpeed), cellsTypeOne, 3, 6);
                drawLabel(backGraphics, toByteDigits(actionAmount), cellsTypeOne, 5, 0);
                drawShortLabel(backGraphics, lavaLevel, cellsTypeOne, 6, 0);
                drawScrollList(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 7), 0, false);
                cursorX2 = getSlotWidth(fontData, actionMode);
                cursorY2 = getSlotHeight(fontData, actionMode);
                paused = false;
                drawPlayerMarker();
                break;
            }
            case 6: {
                paintBoard(backGraphics);
                break;
            }
            case 7:
            case 11: {
                // Skips drawing when nothing changed and no key is waiting.
                if (!needsRedraw && pendingKey == 0) {
                    break;
                }
                drawBoardView();
                drawPanel(backGraphics, 396, 0, 0);
                drawFrame(backGraphics, 348, cellsTypeFour, 0, 0);
                // (a + b + 1) / 2 rounds the average up. Example: 10 and 15 give 13, then 15 after
                // the offset.
                cursorX2 = (getSlotType(cellsTypeFour, 0) + getSlotWidth(cellsTypeFour, 0) + 1) / 2 + 2;
                cursorY2 = getSlotHeight(cellsTypeFour, 0);
                drawPlayerMarker();
                if (aiEnabled) {
                    checkpoint = drawScrollList(backGraphics, highlightCells, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 1), 5, true);
                } else {
                    checkpoint = drawScrollList(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 1), 5, true);
                }
                needsRedraw = false;
                pendingKey = 0;
                break;
            }
            case 8: {
                drawPanel(backGraphics, 337, 0, 343);
                drawScrollList(backGraphics, colIndex, animationFrames, (short) 0, getCellBounds(cellsTypeOne, 1), 5, false);
                break;
            }
            case 9: {
                if (needsRedraw) {
                    drawPanel(screenGraphics, 336, 0, 343);
                }
                if (!needsRedraw && pendingKey == 0) {
                    break;
                }
                drawBoardView();
                checkpoint = drawScrollList(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 1), 0, true);
                needsRedraw = false;
                pendingKey = 0;
                break;
            }
            case 10:
                updateOptions();
                drawBoardView();
                drawPlayerMarker();
                break;
            case 12:
                drawGridMenu(backGraphics);
                break;
            case 13: {
                cycleSelection(cellsTypeFour.length / 4, cellsTypeFour);
                drawFrame(backGraphics, 380, cellsTypeFour, 0, 0);
                drawFrame(backGraphics, 372, cellsTypeFour, 1, 0);
                drawFrame(backGraphics, 373, cellsTypeFour, 2, 0);
                drawCursorMarks();
                drawScore(backGraphics, 0, 343);
                drawPlayerMarker();
                break;
            }
            case 14:
                updatePanel();
                break;
            case 15: {
                cycleSelection(cellsTypeFour.length / 4, cellsTypeFour);
                drawFrame(backGraphics, 385, cellsTypeFour, 0, 0);
                drawFrame(backGraphics, 386, cellsTypeFour, 1, 0);
                drawFrame(backGraphics, 371, cellsTypeFour, 2, 0);
                drawFrame(backGraphics, 392, cellsTypeFour, 3, 0);
                drawFrame(backGraphics, 388, cellsTypeFour, 4, 0);
                drawFrame(backGraphics, 387, cellsTypeFour, 5, 0);
                drawFrame(backGraphics, 346, cellsTypeFour, 6, 0);
                drawCursorMarks();
                drawPlayerMarker();
                break;
            }
            case 16: {
                if (needsRedraw) {
                    drawPanel(screenGraphics, 380, 0, 345);
                    drawShortLabel(screenGraphics, lavaLevel, cellsTypeOne, 2, 0);
                }
                drawBoardView();
                if (needsRedraw) {
                    needsRedraw = false;
                }
                drawHintBox(backGraphics, cloudY, selectedCount, 0, 0);
                int[] bounds = getCellBounds(cellsTypeOne, 3);
                checkpoint = drawScrollList(backGraphics, colIndex, animationFrames, checkpoint, bounds, 0, true);
                drawScrollList(backGraphics, highlightCells, gemBuffer, checkpoint, bounds, 2, false);
                break;
            }
            case 17: {
                paintTiles(backGraphics, 392, copyByteRange(cellData, getPointX(0), getPointY(0), 2), itemInfo, tileStride);
                break;
            }
            case 18: {
                paintTiles(backGraphics, 371, copyByteRange(cellData, getPointX(2), getPointY(2), 2), animSequence, (byte) 4);
                break;
            }
            case 19: {
                cycleSelection(cellsTypeFour.length / 4, cellsTypeFour);
                drawFrame(backGraphics, defaultState != 17 ? 380 : 384, cellsTypeFour, 0, 0);
                drawFrame(backGraphics, defaultState == 18 && flashLevel == 6 ? 395 : defaultState != 17 ? 381 : 383, cellsTypeFour, 1, 0);
                drawFrame(backGraphics, 382, cellsTypeFour, 2, 0);
                drawCursorMarks();
                drawPlayerMarker();
                break;
            }
            case 20: {
                cycleSelection(cellsTypeFour.length / 4, cellsTypeFour);
                drawFrame(backGraphics, 389, cellsTypeFour, 0, 0);
                drawFrame(backGraphics, 333, cellsTypeFour, 1, 0);
                drawFrame(backGraphics, 390, cellsTypeFour, 2, 0);
                drawCursorMarks();
                drawScore(backGraphics, 0, 338);
                drawPlayerMarker();
                break;
            }
            case 21: {
                drawPanel(backGraphics, 388, 0, 345);
                checkpoint = drawScrollList(backGraphics, highlightCells, gemBuffer, checkpoint, getCellBounds(cellsTypeOne, 1), 0, true);
                break;
            }
            case 22: {
                if (needsRedraw) {
                    applyClip(backGraphics, colorTable);
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, 176, 224);
                    drawBoardView();
                    drawPanel(backGraphics, 396, 0, 0);
                    drawFrame(backGraphics, 353, cellsTypeFour, 0, 0);
                    drawFrame(backGraphics, 354, cellsTypeFour, 1, 0);
                }
                // Keys 2 and 5 switch animFrame between the two slots, and the cursor then follows
                // that slot.
                if (needsRedraw || pendingKey != 0) {
                    switch (pendingKey) {
                        case 2:
                        case 5:
                            animFrame = animFrame != 0 ? 0 : 1;
                            break;
                        default:
                            break;
                    }
                }
                cursorX2 = (getSlotType(cellsTypeFour, animFrame) + getSlotWidth(cellsTypeFour, animFrame) + 1) / 2 + 1;
                cursorY2 = getSlotHeight(cellsTypeFour, animFrame);
                drawPlayerMarker();
                checkpoint = drawScrollList(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 1), 5, true);
                pendingKey = 0;
                break;
            }
            case 23: {
                cycleSelection(cellsTypeFour.length / 4, cellsTypeFour);
                if (needsRedraw) {
                    drawImageClipped(backGraphics, 2, 88, 20, 1, colorTable);
                    drawPanel(backGraphics, 350, 350, 0);
                    drawFrame(backGraphics, 399, cellsTypeOne, 2, 0);
                    drawFrame(backGraphics, 405, cellsTypeOne, 3, 0);
                    drawFrame(backGraphics, 406, cellsTypeOne, 4, 0);
                    drawFrame(backGraphics, 407, cellsTypeOne, 5, 0);
                    drawFrame(backGraphics, 371, cellsTypeOne, 6, 0);
                    drawLabel(backGraphics, buildByteData(countA, getAttackCount()), cellsTypeFour, 0, 0);
                    drawLabel(backGraphics, toByteDigits(ammo), cellsTypeFour, 1, 0);
                    drawLabel(backGraphics, buildByteData(coinCount, getBonusCount()), cellsTypeFour, 2, 0);
                    drawLabel(backGraphics, toByteDigits(ammoCount), cellsTypeFour, 3, 0);
                }
                // elapsedTicks holds a millisecond timestamp, with 0 meaning unset. Once 500 ms
                // pass, state 0 is requested.
                if (elapsedTicks != 0L && System.currentTimeMillis() - elapsedTicks > 500L) {
                    nextState = 0;
                }
                drawPlayerMarker();
                break;
            }
            case 24: {
                drawSpriteParts(backGraphics, 272, 88, getSlotX(cellsTypeOne, 0) * 8, 0, activeIndices);
                drawScore(backGraphics, 0, 394);
                if (highlightCells != null) {
                    checkpoint = drawScrollList(backGraphics, highlightCells, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 0), 5, true);
                    break;
                }
                checkpoint = drawScrollList(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 0), 5, true);
                break;
            }
            case 25: {
                drawSpriteParts(backGraphics, 273, 88, getSlotX(cellsTypeOne, 0) * 8, 0, activeIndices);
                drawScore(backGraphics, 0, 394);
                checkpoint = drawScrollList(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 0), 5, true);
                break;
            }
        }
        // Runs after every frame that reaches the end of the switch.
        System.gc();
    }

}
