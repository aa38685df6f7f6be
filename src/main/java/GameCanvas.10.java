import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared between the paint routines, which read and clear flags such as
 * needsRedraw, exitRequested and pendingKey, so the order in which they run in a frame matters.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final int[] primaryTable;
    private static final int[] secondaryTable;
    public static boolean needsRedraw;
    public static boolean exitRequested;
    public static boolean paused;
    public static boolean optionFlag;
    public static byte currentMode;
    public static byte subMode;
    public static short screenState;
    public static byte stateCode;
    public static short[] animationFrames;
    public static short[] gemBuffer;
    public static int blockCount;
    public static int cursorY;
    public static boolean isRunning;
    public static boolean isLoaded;
    private static short busyFlag;
    private static byte[] pathBuffer;
    private static short selectedIndex;
    private static short ballVy;
    private static boolean hasTarget;
    private static boolean actionAnimating;
    private static boolean firstStep;
    private static boolean actionPending;
    private static boolean bossActive;
    private static boolean downHeld;
    private static long startTime;
    private static short comboCount;
    public static int tileWidth;
    public static int tileHeight;
    public static int boardTop;
    public static int boardLeft;
    private static int boardCols;
    private static int boardRows;
    public static byte[][] dataBlocks;
    public static byte[] textBytes;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    private static byte[] cellsTypeOne;
    private static byte[] layoutBytes;
    private static byte[] tileData;
    private static byte[] frameData;
    /**
     * Holds the MIDP Canvas game action codes UP (1), LEFT (2), RIGHT (5) and DOWN (6), and is set
     * back to 0 once a screen has acted on it.
     */
    private static int pendingKey;
    public static boolean busy;
    public static int tickCount;
    public static byte ammo;
    public static byte[] animSequence;
    public static byte tileStride;
    public static byte[] itemInfo;
    public static byte[] cellData;
    public static short[] activeUnits;
    public static short[] actorStates;
    public static byte[] actorPositions;
    public static byte[] blockedCells;
    public static int auxValue;
    public static int cursorX2;
    public static int cursorY2;
    public static final int[] colorTable;
    public static int[] activeIndices;
    private static short[] textOffsets;
    private static short[] colIndex;
    public static int frameCount2;
    public static short checkpoint;
    public static short[] actorFlags;
    public static int animStep;
    public static boolean boardChanged;
    public static int hoverIndex;
    public static int focusIndex;
    public static int dragIndex;
    public static short[] optionIds;
    public static short infoScroll;
    public static short lastTapY;
    public static int menuCursor;
    public static boolean hasWon;
    public static boolean hasLost;
    public static int menuIndex;
    public static int menuScene;
    public static int cardColumn;
    public static int cardRow;
    public static int bonusMultiplier;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static int missCount;
    public static byte[] fxData;
    public static byte[] bgmData;
    public static byte animStepY;
    public static byte animTimer;
    public static byte animFrameIndex;
    public static byte colIndex2;
    public static byte flashState;
    public static short chosenSprite;
    public static short selectedCount;
    public static short itemAmount;
    public static short lavaLevel;
    private static short[] highlightCells;
    private static short descTextId;
    /**
     * Each guard field is compared with a fixed Checksums.tileGrid entry, and a mismatch makes the
     * routine return without doing anything, or return 0.
     */
    public static int guardX = 65182;
    public static int guardY = 14146;
    public static int guardAa = 54460;
    public static int guardAb = 65182;
    public static int guardAd = 46020;
    public static int guardAe = 13916;

    /**
     * Draws one frame of the board and moves the pending effect and projectile animations forward
     * by one step each.
     */
    private static void paintBoard(Graphics graphics) {
        // 与校验表不符时不做任何处理。
        if (GameCanvas.guardX != Checksums.tileGrid[0]) {
            return;
        }
        // While paused, exitRequested is set again every frame, so the tile borders are redrawn
        // every frame.
        if (GameCanvas.paused) {
            GameCanvas.exitRequested = true;
        }
        // A held down key only counts for 2000 ms after startTime.
        if (downHeld && System.currentTimeMillis() - startTime > 2000L) {
            downHeld = false;
            startTime = 0L;
        }
        // The flag is cleared before drawing, so the panel is drawn once per request.
        if (GameCanvas.needsRedraw) {
            GameCanvas.needsRedraw = false;
            drawPanel(371, 343);
            drawTextLine(graphics, 370, 88, tileHeight / 4, 5, colorTable);
        }
        if (GameCanvas.exitRequested) {
            GameCanvas.exitRequested = false;
            drawTileBorders();
            // ballVy of 100 means there is no target actor, and the projectile code below does
            // nothing then.
            if (selectedIndex < getPointY(0) && ballVy == 100) {
                drawVisitedCells(screenGraphics);
            }
        }
        drawBoardView();
        // pathBuffer holds (x, y) byte pairs, and the path is only shown while frameCount2 is
        // between 1 and 7.
        if (pathBuffer != null && frameCount2 > 0 && frameCount2 < 8) {
            for (int index = 0; index < pathBuffer.length / 2; index++) {
                drawCell(graphics, pathBuffer[index * 2], pathBuffer[index * 2 + 1], GameCanvas.boardLeft,
                        GameCanvas.boardTop, 2);
            }
        }
        randomInt(3);
        randomInt(3);

        drawActors(graphics, true, false, GameCanvas.colorTable);
        // 玩家在可选择状态下显示方块选点。
        if (!hasTarget && !busy && busyFlag == 0) {
            drawCell(graphics, (byte) cursorX2, (byte) cursorY2, GameCanvas.boardLeft, GameCanvas.boardTop, 2);
            drawPlayerMarker();
        }

        // Only comboCount 7 and 10 start from the pending state, and both use firstStep to hit
        // every actor. This frame returns early, so the animation starts drawing on the next call.
        if (actionPending) {
            if (comboCount == 7 || comboCount == 10) {
                actionPending = false;
                actionAnimating = true;
                bossActive = false;
                firstStep = true;
                animStep = 0;
                return;
            }
        }
        // animStep 0 plays the sound, and steps 1 to 4 draw the icon. Step 5 applies the effect
        // and ends the animation.
        if (actionAnimating) {
            if (animStep == 0) {
                Entity.playEffect(6);
            }
            animStep++;
            if (animStep < 5) {
                // animSequence rows are 4 bytes long, and byte 0 of the row for comboCount is the
                // icon.
                byte icon = GameCanvas.animSequence[GameCanvas.comboCount * 4];
                if (firstStep) {
                    for (int index = getPointY(0); index < GameCanvas.actorPositions.length / 2; index++) {
                        if (GameCanvas.actorStates[index * 2 + 1] > 0) {
                            drawTile(backGraphics, icon,
                                    getTileX(GameCanvas.actorPositions[index * 2],
                                            GameCanvas.actorPositions[index * 2 + 1]) + 11,
                                    getRowY(GameCanvas.actorPositions[index * 2 + 1]) + 24,
                                    50 + index, 0, activeIndices);
                        }
                    }
                } else {
                    drawTile(backGraphics, icon, getTileX(cursorX2, cursorY2) + 11,
                            getRowY(cursorY2) + 24, 50, 0, GameCanvas.activeIndices);
                }
            } else {
                actionAnimating = false;
                animStep = 0;
                int cell;
                // A cell index of 100 modulo 110 takes the non-actor branch, and only comboCount 0
                // then stores the cursor in blockedCells[6] and [7].
                if ((cell = cellIndexAt(busyFlag, cursorX2, cursorY2) % 110) == 100 && !firstStep) {
                    if (comboCount == 0) {
                        GameCanvas.blockedCells[6] = (byte) cursorX2;
                        GameCanvas.blockedCells[7] = (byte) cursorY2;
                        resetBoard();
                    }
                } else {
                    // firstStep is set only together with comboCount 7 or 10 in this method, so
                    // cases 1, 2 and 17 never get the zero factor from this branch. Otherwise the
                    // factor is byte 2 of the actor type's itemInfo row.
                    byte factor = firstStep ? (byte) 0
                            : GameCanvas.itemInfo[GameCanvas.actorStates[cell * 2] * GameCanvas.tileStride + 2];
                    firstStep = false;
                    switch (GameCanvas.comboCount) {
                        case 1:
                        case 2:
                        case 17:
                            // Rounds the value up to a multiple of factor, e.g. 7 with factor 5
                            // gives 10 and 10 stays 10. Because integer division truncates toward
                            // zero, 0 becomes 5.
                            GameCanvas.actorStates[cell * 2 + 1] = (short) (
                                    ((GameCanvas.actorStates[cell * 2 + 1] - 1) / factor + 1) * factor);
                            break;
                        case 3:
                            GameCanvas.actorStates[cell * 2 + 1] = (short) (GameCanvas.cellData[getPointX(0) + cell * 2 + 1]
                                    * factor);
                            break;
                        case 4:
                            // Type 5 actors are exempt. The early return skips the exitRequested
                            // and comboCount reset below.
                            if (GameCanvas.actorStates[cell * 2] == 5) {
                                return;
                            }
                            // A type 6 actor with the target's value and position is inserted at
                            // index getPointY(0).
                            GameCanvas.actorStates = insertShorts(GameCanvas.actorStates,
                                    new short[]{6, GameCanvas.actorStates[cell * 2 + 1]}, getPointY(0) * 2, 0, 2);
                            GameCanvas.actorPositions = insertBytes(GameCanvas.actorPositions,
                                    copyByteRange(GameCanvas.actorPositions, cell * 2, 1, 2),
                                    getPointY(0) * 2, 0, 2);
                            // activeUnits is rebuilt as 0, 1, 2 and so on, one longer than before.
                            GameCanvas.activeUnits = new short[GameCanvas.activeUnits.length + 1];
                            for (byte unit = 0; unit < GameCanvas.activeUnits.length; unit++) {
                                GameCanvas.activeUnits[unit] = (short) unit;
                            }
                            // When the insertion point is at or before cell, the original actor
                            // has moved to cell + 1, so this zeroes its value.
                            GameCanvas.actorStates[(cell + 1) * 2 + 1] = 0;
                            GameCanvas.boardChanged = true;
                            sortMenuIds();
                            GameCanvas.exitRequested = true;
                            break;
                        case 5:
                        case 27:
                            GameCanvas.hoverIndex = cell;
                            break;
                        case 6:
                            GameCanvas.focusIndex = cell;
                            break;
                        case 7:
                            // Puts every actor from getPointY(0) onward in column 6, one per row
                            // starting at row 1.
                            for (int index = getPointY(0); index < GameCanvas.actorPositions.length / 2; index++) {
                                GameCanvas.actorPositions[index * 2] = 6;
                                GameCanvas.actorPositions[index * 2 + 1] = (byte) (index - getPointY(0) + 1);
                            }
                            resetBoard();
                            break;
                        case 8:
                            if (GameCanvas.actorStates[cell * 2] == 5) {
                                return;
                            }
                            GameCanvas.actorStates[cell * 2 + 1] -= 50;
                            break;
                        case 9:
                            if (GameCanvas.actorStates[cell * 2] == 5) {
                                return;
                            }
                            GameCanvas.actorStates[cell * 2 + 1] -= 150;
                            break;
                        case 10:
                            // Every actor except type 5 loses 50.
                            for (int index = getPointY(0); index < GameCanvas.actorStates.length / 2; index++) {
                                if (GameCanvas.actorStates[index * 2] != 5) {
                                    GameCanvas.actorStates[index * 2 + 1] -= 50;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // 把 exitRequested 设为 true，下一轮循环会重新处理
                GameCanvas.exitRequested = true;
                // -1 marks that no effect is pending.
                comboCount = -1;
            }
        }
        if (hasTarget) {
            // The projectile takes 11 steps, animStep 0 to 10, and sits at fraction animStep/10 of
            // the way between the two actors.
            if (animStep < 11) {
                if (ballVy != 100) {
                    int fromX = getTileX(GameCanvas.actorPositions[GameCanvas.selectedIndex * 2],
                            GameCanvas.actorPositions[GameCanvas.selectedIndex * 2 + 1]) + 22;
                    int fromY = getRowY(GameCanvas.actorPositions[GameCanvas.selectedIndex * 2 + 1]) + 12;
                    int toX = getTileX(GameCanvas.actorPositions[GameCanvas.ballVy * 2],
                            GameCanvas.actorPositions[GameCanvas.ballVy * 2 + 1]) + 11;
                    int toY = getRowY(GameCanvas.actorPositions[GameCanvas.ballVy * 2 + 1]) + 12;
                    if (GameCanvas.actorStates[GameCanvas.selectedIndex * 2] == 1) {
                        graphics.setColor(16777215);
                        // Type 1 draws the whole line but clips it to a tile-sized window that
                        // moves along it.
                        graphics.setClip(fromX + (toX - fromX) / 10 * animStep,
                                fromY + (toY - fromY) / 10 * animStep - tileHeight / 2, tileWidth, tileHeight);
                        graphics.drawLine(fromX, fromY, toX, toY);
                    } else {
                        // 抛物线飞行轨迹。
                        byte arc = (byte) (GameCanvas.actorStates[GameCanvas.selectedIndex * 2] != 10 ? -15 : -5);
                        drawSpriteParts(graphics,
                                GameCanvas.actorStates[GameCanvas.selectedIndex * 2] != 10 ? 268 : 267,
                                (toX * animStep + fromX * (10 - animStep)) / 10,
                                (toY * animStep + fromY * (10 - animStep)) / 10 + arc
                                        - 4 * arc * (animStep - 5) * (animStep - 5) / 100,
                                5, GameCanvas.activeIndices);
                    }
                    if (animStep == 0) {
                        Entity.playEffect(4);
                    }
                    animStep++;
                }
            } else {
                // The merge weight is 2 when the path is a single point (two bytes or fewer),
                // otherwise 1. The path is cleared only after it has been read.
                animStep = 0;
                hasTarget = false;
                finishLevel();
                applyMerge(GameCanvas.selectedIndex, GameCanvas.ballVy,
                        pathBuffer != null && pathBuffer.length <= 2 ? 2 : 1);
                pathBuffer = null;
                advanceActor();
                resetBoard();
            }
        }

        if (GameCanvas.downHeld) {
            GameCanvas.drawActors(GameCanvas.backGraphics, true, true, GameCanvas.activeIndices);
        }
        if (!paused && dragIndex != -1) {
            drawTile(graphics, 12,
                    getTileX(GameCanvas.actorPositions[dragIndex * 2], GameCanvas.actorPositions[dragIndex * 2 + 1]) + 11,
                    getRowY(GameCanvas.actorPositions[dragIndex * 2 + 1]) - 6 + 24,
                    49, 0, GameCanvas.activeIndices);
            // The marker is drawn with slot 49, and dragIndex is cleared once actorFlags[49] drops
            // to 0.
            if (GameCanvas.actorFlags[49] == 0) {
                GameCanvas.dragIndex = -1;
            }
        }
    }

    /**
     * Returns a value from 0 to bound inclusive, e.g. bound 3 gives 0..3, and returns 0 when bound
     * is zero or negative.
     */
    private static int randomInt(int bound) {
        if (GameCanvas.guardAb != Checksums.tileGrid[4]) {
            return 0;
        }
        if (bound <= 0) {
            return 0;
        }
        // Each call seeds a new Random from the clock, so the 1 ms sleep keeps two calls in a row
        // from getting the same millisecond seed.
        try {
            Thread.sleep(1L);
        } catch (InterruptedException ignored) {
        }
        // Masking off the sign bit keeps the remainder non-negative.
        return (new Random(System.currentTimeMillis()).nextInt() & 2147483647) % (bound + 1);
    }

    /**
     * Draws the info panel: a description list and, when menuCursor is set, tabbed option pages
     * that LEFT and RIGHT switch between.
     */
    private static void updatePanel() {
        if (GameCanvas.guardAe != Checksums.tileGrid[7]) {
            return;
        }
        if (menuCursor != 0) {
            // Any key that changes the option page sets hasLost, so the option area is redrawn.
            // Changing tabs also resets its scroll to the top.
            if (GameCanvas.pendingKey == 1 || GameCanvas.pendingKey == 6) {
                GameCanvas.hasLost = true;
            }
            if (GameCanvas.pendingKey == 2 && GameCanvas.menuIndex > 0) {
                GameCanvas.menuIndex--;
                GameCanvas.lastTapY = 0;
                GameCanvas.gemBuffer = loadPathPoints(GameCanvas.optionIds[GameCanvas.menuIndex], 152);
                GameCanvas.hasLost = true;
            }
            if (GameCanvas.pendingKey == 5 && GameCanvas.menuIndex < GameCanvas.optionIds.length - 1) {
                GameCanvas.menuIndex++;
                GameCanvas.lastTapY = 0;
                GameCanvas.gemBuffer = loadPathPoints(GameCanvas.optionIds[GameCanvas.menuIndex], 152);
                GameCanvas.hasLost = true;
            }
        }
        if (GameCanvas.needsRedraw) {
            drawFrame(backGraphics, 374, 0, 0);
            drawSpriteParts(backGraphics, GameCanvas.menuScene, 88, getSlotX(GameCanvas.cellsTypeOne, 2) * 8 + 1,
                    9, GameCanvas.activeIndices);
            int[] bounds;
            // This is the number of text lines that fit between the bounds' top and bottom, less
            // one.
            int visibleLines = ((bounds = getCellBounds(GameCanvas.cellsTypeOne, 2))[3] - bounds[1])
                    / getLineHeight() - 1;
            // When the description fits, or there is none, menuCursor switches to the option area.
            if (GameCanvas.animationFrames == null || GameCanvas.animationFrames.length - 1 <= visibleLines) {
                menuCursor = 1;
            }
        }
        if (hasWon || needsRedraw) {
            // The backBuffer is copied back over the description rows first, so old text does not
            // stay under the new text. 176 is the full width used for this.
            backGraphics.setClip(0, getSlotX(GameCanvas.cellsTypeOne, 2) * tileHeight,
                    176, frameSpan(GameCanvas.cellsTypeOne, 2) * tileHeight);
            backGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
            drawScrollList(GameCanvas.backGraphics, GameCanvas.colIndex, GameCanvas.animationFrames,
                    GameCanvas.infoScroll, getCellBounds(GameCanvas.cellsTypeOne, 2), 0, false);
            GameCanvas.hasWon = false;
            if (menuCursor == 1) {
                hasLost = true;
            }
        }
        if (hasLost || needsRedraw) {
            byte firstRow = getSlotX(GameCanvas.cellsTypeOne, 3);
            byte rowSpan = frameSpan(GameCanvas.cellsTypeOne, 3);
            if (menuCursor == 0 || GameCanvas.gemBuffer == null) {
                drawTextBox(backGraphics, 394, GameCanvas.cellsTypeOne, 3, 0);
            } else {
                GameCanvas.hasLost = false;
                // The clip starts one row higher, minus 2 px, so the tab strip above the list is
                // repainted too.
                backGraphics.setClip(0, (firstRow - 1) * tileHeight - 2, 176, (rowSpan + 1) * tileHeight);
                backGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                GameCanvas.lastTapY = drawScrollList(GameCanvas.backGraphics, GameCanvas.colIndex,
                        GameCanvas.gemBuffer, GameCanvas.lastTapY, getCellBounds(GameCanvas.cellsTypeOne, 3), 5, true);
                GameCanvas.pendingKey = 0;
                if (GameCanvas.optionIds.length > 1) {
                    // 多个选项时画出页签。
                    int tabY = firstRow * 8 - 10 + 1;
                    // 164 px is split evenly between the tabs starting at x = 10, e.g. 3 options
                    // give 54 px each.
                    int tabWidth = 164 / GameCanvas.optionIds.length;
                    for (int tab = 0; tab < GameCanvas.optionIds.length; tab++) {
                        backGraphics.setClip(10 + getSpriteWidth(119) + tab * tabWidth, tabY,
                                tabWidth - getSpriteWidth(121) - getSpriteWidth(119), 11);
                        if (tab == GameCanvas.menuIndex) {
                            backGraphics.setColor(793687);
                            backGraphics.fillRect(10 + getSpriteWidth(119) + tab * tabWidth, tabY + 1,
                                    tabWidth - 2 * getSpriteWidth(121), getSpriteHeight(119));
                            backGraphics.setClip(10 + getSpriteWidth(119) + tab * tabWidth, tabY + 1,
                                    tabWidth - getSpriteWidth(121) - getSpriteWidth(119), 1);
                            backGraphics.setColor(7632133);
                            backGraphics.drawLine(0, tabY + 1, 176, tabY + 1);
                            drawSprite(backGraphics, 119, 10 + tab * tabWidth, tabY, 0, GameCanvas.activeIndices);
                            drawSprite(backGraphics, 121, 10 + tab * tabWidth + tabWidth - getSpriteWidth(121),
                                    tabY, 0, GameCanvas.activeIndices);
                            // The selected tab's label sits 2 px lower than the others.
                            drawTextBytes(backGraphics, new byte[]{(byte) (10 + tab)}, 0, 1,
                                    10 + tab * tabWidth + tabWidth / 2, tabY + 3, 0, GameCanvas.activeIndices);
                        } else {
                            backGraphics.setColor(0);
                            backGraphics.fillRect(10 + getSpriteWidth(118) + tab * tabWidth, tabY,
                                    tabWidth - 2 * getSpriteWidth(120), getSpriteHeight(118));
                            backGraphics.setClip(10 + getSpriteWidth(119) + tab * tabWidth, tabY,
                                    tabWidth - getSpriteWidth(120) - getSpriteWidth(118), 1);
                            backGraphics.setColor(7632133);
                            backGraphics.drawLine(0, tabY, 176, tabY);
                            drawSprite(backGraphics, 118, 10 + tab * tabWidth, tabY, 0, GameCanvas.activeIndices);
                            drawSprite(backGraphics, 120, 10 + tab * tabWidth + tabWidth - getSpriteWidth(120),
                                    tabY, 0, GameCanvas.activeIndices);
                            drawTextBytes(backGraphics, new byte[]{(byte) (10 + tab)}, 0, 1,
                                    10 + tab * tabWidth + tabWidth / 2, tabY + 1, 0, GameCanvas.activeIndices);
                        }
                    }
                }
            }

            // Puts the marker two tiles from the right edge, four rows below the list's first row.
            GameCanvas.cursorX2 = 176 / tileWidth - 2;
            GameCanvas.cursorY2 = firstRow + 4;
            drawPlayerMarker();
            GameCanvas.needsRedraw = false;
        }
    }

    /**
     * The screen has two lists side by side, each 3 columns by 2 rows. cardColumn 0 to 2 is the
     * left list and 3 to 5 is the right.
     */
    private static void paintCards(Graphics graphics, byte[] leftEntries, byte[] rightEntries, short useSequence) {
        if (GameCanvas.guardAd != Checksums.tileGrid[6]) {
            return;
        }
        int leftCount = leftEntries.length / 2;
        int rightCount = rightEntries.length / 2;
        if (GameCanvas.needsRedraw) {
            drawFrame(GameCanvas.screenGraphics, 340, 0, 0);
            bonusActive = true;
            // This is the number of 3-entry rows, rounded up, e.g. 7 entries give 3.
            bonusTimer = leftCount / 3 + (leftCount % 3 > 0 ? 1 : 0);
            missCount = rightCount / 3 + (rightCount % 3 > 0 ? 1 : 0);
            needsRedraw = false;
        }

        switch (pendingKey) {
            case 1:
                // UP on the top row and DOWN on the bottom row do not move the cursor. They ask
                // clampIndex to scroll the list under the cursor.
                if (cardRow > 0) {
                    cardRow--;
                } else {
                    GameCanvas.isRunning = true;
                }
                break;
            case 2:
                if (cardColumn > 0) {
                    // Crossing between columns 2 and 3 switches the heading shown and forces it to
                    // be redrawn.
                    if (cardColumn >= 3 && cardColumn - 1 < 3) {
                        bonusMultiplier = 0;
                        bonusActive = true;
                    }
                    cardColumn--;
                }
                break;
            case 5:
                if (cardColumn < 5) {
                    if (cardColumn < 3 && cardColumn + 1 >= 3) {
                        bonusMultiplier = 1;
                        bonusActive = true;
                    }
                    cardColumn++;
                }
                break;
            case 6:
                if (cardRow < 1) {
                    cardRow++;
                } else {
                    GameCanvas.isLoaded = true;
                }
                break;
            default:
                break;
        }

        // Slots are laid out 6 per row in tileData.
        int slot = cardColumn + cardRow * 6;
        cursorX2 = getSlotWidth(GameCanvas.tileData, slot);
        cursorY2 = getSlotHeight(GameCanvas.tileData, slot);
        GameCanvas.pendingKey = 0;
        if (GameCanvas.bonusActive) {
            GameCanvas.bonusActive = false;
            redrawAllTiles(new short[]{0, (short) (boardRows - 2), (short) (boardCols / 2), (short) (boardRows - 1)});
            if (GameCanvas.bonusMultiplier == 0) {
                drawScore(screenGraphics, 341, 338);
            } else {
                drawScore(screenGraphics, 342, 338);
            }
        }

        if (cursorX2 < boardCols / 2) {
            GameCanvas.blockCount = clampIndex(GameCanvas.blockCount, leftEntries);
        } else {
            GameCanvas.cursorY = clampIndex(GameCanvas.cursorY, rightEntries);
        }

        // actorFlags uses base 0 for the left list and 20 for the right, plus 3 per row and per
        // scrolled row, plus the column.
        if ((GameCanvas.actorFlags[GameCanvas.cardColumn % 3 + GameCanvas.cardRow * 3
                + (cardColumn / 3 <= 0 ? 0 : 20) + (cursorX2 >= boardCols / 2 ? cursorY : blockCount) * 3] & 7) != 1) {
            GameCanvas.actorFlags[GameCanvas.cardColumn % 3 + GameCanvas.cardRow * 3
                    + (cardColumn / 3 <= 0 ? 0 : 20) + (cursorX2 >= boardCols / 2 ? cursorY : blockCount) * 3] = 1;
        }

        drawCardRow(0, leftEntries, useSequence, GameCanvas.blockCount);
        drawCardRow(1, rightEntries, useSequence, GameCanvas.cursorY);

        // A scroll bar appears only when a list has more than the two visible rows.
        if (GameCanvas.bonusTimer > 2) {
            drawScrollBar(graphics, (frameData[1] + 1) * tileHeight
                            + GameCanvas.blockCount * ((frameData[3] - frameData[1] - 1) * tileHeight) / GameCanvas.bonusTimer,
                    (frameData[3] - frameData[1] - 1) * tileHeight * 2 / GameCanvas.bonusTimer + 1,
                    frameData[0] * tileWidth);
        }

        if (GameCanvas.missCount > 2) {
            drawScrollBar(graphics, (frameData[5] + 1) * tileHeight
                            + GameCanvas.cursorY * ((frameData[7] - frameData[5] - 1) * tileHeight) / GameCanvas.missCount,
                    (frameData[7] - frameData[5] - 1) * tileHeight * 2 / GameCanvas.missCount + 1,
                    frameData[4] * tileWidth);
        }

        short textId;
        if (GameCanvas.cursorX2 < boardCols / 2) {
            if (GameCanvas.fxData == null || GameCanvas.fxData.length == 0) {
                return;
            }
            GameCanvas.animStepY = (byte) (GameCanvas.cardColumn + (GameCanvas.cardRow + GameCanvas.blockCount) * 3);
            // Entries are pairs, so the pair at animStepY must lie inside the array.
            if (GameCanvas.animStepY * 2 > GameCanvas.fxData.length - 1) {
                return;
            }
            lavaLevel = textIdOf(animSequence[fxData[animStepY * 2] * 4 + 1]);
            textId = textIdOf(animSequence[fxData[animStepY * 2] * 4 + 2]);
        } else {
            if (GameCanvas.bgmData == null || GameCanvas.bgmData.length == 0) {
                return;
            }
            // The right list's columns start at 3.
            GameCanvas.animStepY = (byte) (GameCanvas.cardColumn - 3 + (GameCanvas.cardRow + GameCanvas.cursorY) * 3);
            if (GameCanvas.animStepY * 2 > GameCanvas.bgmData.length - 1) {
                return;
            }
            lavaLevel = textIdOf(animSequence[bgmData[animStepY * 2] * 4 + 1]);
            textId = textIdOf(animSequence[bgmData[animStepY * 2] * 4 + 2]);
        }

        drawTextBox(graphics, lavaLevel, GameCanvas.cellsTypeOne, 2, 1);
        GameCanvas.animationFrames = loadPathPoints(textId, 152);
        drawScrollList(GameCanvas.backGraphics, GameCanvas.colIndex, GameCanvas.animationFrames,
                GameCanvas.checkpoint, getCellBounds(GameCanvas.cellsTypeOne, 3), 0, false);
    }

    /**
     * Applies the scroll request set by paintCards and clears both flags. e.g. with 10 entries the
     * page stops at 2, which shows entries 6 to 9.
     */
    private static int clampIndex(int index, byte[] entries) {
        if (GameCanvas.guardAb != Checksums.tileGrid[4]) {
            return 0;
        }
        if (GameCanvas.isRunning) {
            if (index - 1 >= 0) {
                index--;
            }
            GameCanvas.isRunning = false;
        } else if (GameCanvas.isLoaded) {
            if ((index + 1) * 3 + 6 < entries.length / 2 + 3) {
                index++;
            }
            GameCanvas.isLoaded = false;
        }
        return index;
    }

    /**
     * entries holds (id, amount) byte pairs. Rows are 4 bytes in animSequence and tileStride bytes
     * in itemInfo.
     */
    private static void drawCardRow(int side, byte[] entries, short useSequence, int page) {
        if (GameCanvas.guardAa != Checksums.tileGrid[3]) {
            return;
        }
        if (entries == null) {
            return;
        }
        int count = entries.length / 2;
        byte[] table = useSequence != 0 ? GameCanvas.animSequence : GameCanvas.itemInfo;
        byte stride = useSequence != 0 ? (byte) 4 : GameCanvas.tileStride;
        // Six or fewer entries are drawn without paging. Otherwise the page shows entries 3*page
        // to 3*page+5.
        if (6 >= count) {
            for (int index = 0; index <= count - 1; index++) {
                // The position is index/3*6 + index%3, shifted 3 columns for the right list. The
                // flag slot is offset by 20 on that side.
                drawHintBox(GameCanvas.backGraphics, table[entries[index * 2] * stride], entries[index * 2 + 1],
                        index / 3 * 6 + index % 3 + (side > 0 ? 3 : 0), index + (side != 0 ? 20 : 0));
            }
            return;
        }
        for (int index = 3 * page; index <= (6 + 3 * page <= count - 1 ? 6 + 3 * page - 1 : count - 1); index++) {
            drawHintBox(GameCanvas.backGraphics, table[entries[index * 2] * stride], entries[index * 2 + 1],
                    (index - 3 * page) / 3 * 6 + (index - 3 * page) % 3 + (side > 0 ? 3 : 0),
                    index + (side != 0 ? 20 : 0));
        }
    }

    /**
     * Shows a scrolling grid of entries. Screen state 17 gives 5 rows of 1, and other states give
     * 2 rows of 7.
     */
    private static void paintTiles(Graphics graphics, int frameId, byte[] entries, byte[] table, byte stride) {
        if (GameCanvas.guardY != Checksums.tileGrid[1]) {
            return;
        }

        if (GameCanvas.needsRedraw) {
            drawFrame(GameCanvas.screenGraphics, frameId, 343, 345);
            if (GameCanvas.screenState == 17) {
                GameCanvas.animTimer = 5;
                GameCanvas.animFrameIndex = 1;
            } else {
                GameCanvas.animTimer = 14;
                GameCanvas.animFrameIndex = 7;
            }
        }

        // The column and row are clamped again because the layout may have just changed.
        if (GameCanvas.colIndex2 >= GameCanvas.animFrameIndex) {
            GameCanvas.colIndex2 = (byte) (GameCanvas.animFrameIndex - 1);
        }
        if (GameCanvas.flashState >= GameCanvas.animTimer / GameCanvas.animFrameIndex) {
            GameCanvas.flashState = (byte) (GameCanvas.animTimer / GameCanvas.animFrameIndex - 1);
        }
        // For an empty list only the clamping above takes effect.
        if (entries.length <= 0) {
            return;
        }

        int count = entries.length / 2;
        int rows = GameCanvas.animTimer / GameCanvas.animFrameIndex;
        int pages = count / GameCanvas.animFrameIndex + (count % GameCanvas.animFrameIndex > 0 ? 1 : 0);

        // 上一个方块。
        if (GameCanvas.pendingKey == 2 && GameCanvas.colIndex2 > 0) {
            GameCanvas.colIndex2--;
        }
        // 下一个方块。
        if (GameCanvas.pendingKey == 5 && GameCanvas.colIndex2 < GameCanvas.animFrameIndex - 1) {
            GameCanvas.colIndex2++;
        }
        // 上一页。
        if (GameCanvas.pendingKey == 1) {
            if (GameCanvas.flashState > 0) {
                GameCanvas.flashState--;
            } else if (GameCanvas.blockCount - 1 >= 0) {
                GameCanvas.blockCount--;
            }
        }
        // 下一页。
        if (GameCanvas.pendingKey == 6) {
            if (GameCanvas.flashState < rows - 1) {
                GameCanvas.flashState++;
            } else if ((GameCanvas.blockCount + 1) * GameCanvas.animFrameIndex
                    + GameCanvas.animTimer < count + GameCanvas.animFrameIndex) {
                GameCanvas.blockCount++;
            }
        }

        if ((GameCanvas.actorFlags[GameCanvas.colIndex2
                + GameCanvas.animFrameIndex * (GameCanvas.flashState + GameCanvas.blockCount)] & 7) != 1) {
            GameCanvas.actorFlags[GameCanvas.colIndex2
                    + GameCanvas.animFrameIndex * (GameCanvas.flashState + GameCanvas.blockCount)] = 1;
        }

        if (GameCanvas.pendingKey != 0 || GameCanvas.needsRedraw) {
            GameCanvas.pendingKey = 0;
            drawBoardView();
            // The scroll bar appears only when there are more entries than fit on one view.
            if (GameCanvas.animTimer < count) {
                int span = frameData[3] - frameData[1];
                drawScrollBar(graphics, (frameData[1] + 1) * tileHeight
                                + GameCanvas.blockCount * (span * tileHeight / pages),
                        (span - 1) * tileHeight * rows / pages + 1,
                        frameData[0] * tileWidth);
            }
            for (int index = GameCanvas.animFrameIndex * GameCanvas.blockCount;
                    index <= (GameCanvas.animTimer + GameCanvas.animFrameIndex * GameCanvas.blockCount <= count - 1
                            ? GameCanvas.animTimer + GameCanvas.animFrameIndex * GameCanvas.blockCount - 1
                            : count - 1); index++) {
                drawHintBox(graphics, table[entries[index * 2] * stride], entries[index * 2 + 1],
                        index - GameCanvas.animFrameIndex * GameCanvas.blockCount, index);
            }
            GameCanvas.cursorX2 = getSlotWidth(GameCanvas.tileData,
                    GameCanvas.animFrameIndex * GameCanvas.flashState + GameCanvas.colIndex2);
            GameCanvas.cursorY2 = getSlotHeight(GameCanvas.tileData,
                    GameCanvas.animFrameIndex * GameCanvas.flashState + GameCanvas.colIndex2);
            drawPlayerMarker();
        }

        // 当前描述指向的数据入口。
        byte dataSet = GameCanvas.screenState != 2 ? (byte) (GameCanvas.screenState != 18 ? 0 : 2) : (byte) 1;
        byte selected;
        // The selected index is animFrameIndex*(row + scroll) + column, e.g. 7*(1+2)+3 = 24. It is
        // only used while it is below that set's entry count.
        if ((selected = (byte) (GameCanvas.animFrameIndex * (GameCanvas.flashState + GameCanvas.blockCount)
                + GameCanvas.colIndex2)) <= getPointY(0 + dataSet) - 1) {
            GameCanvas.chosenSprite = (short) (selected * 2 + getPointX(0 + dataSet));
            byte item = GameCanvas.cellData[GameCanvas.chosenSprite];
            if (GameCanvas.screenState == 17) {
                loadTile(GameCanvas.cellData[GameCanvas.chosenSprite],
                        GameCanvas.cellData[GameCanvas.chosenSprite + 1],
                        GameCanvas.ammo, randomTile());
                drawScrollList(GameCanvas.backGraphics, GameCanvas.highlightCells, GameCanvas.gemBuffer,
                        GameCanvas.checkpoint, getCellBounds(GameCanvas.cellsTypeOne, 3), 2, false);
            } else {
                GameCanvas.lavaLevel = textIdOf(GameCanvas.animSequence[item * 4 + 1]);
                GameCanvas.descTextId = textIdOf(GameCanvas.animSequence[item * 4 + 2]);
                GameCanvas.animationFrames = loadPathPoints(GameCanvas.descTextId, 152);
            }
            drawTextBox(GameCanvas.backGraphics, GameCanvas.lavaLevel, GameCanvas.cellsTypeOne, 2, 0);
            drawScrollList(GameCanvas.backGraphics, GameCanvas.colIndex, GameCanvas.animationFrames,
                    GameCanvas.checkpoint, getCellBounds(GameCanvas.cellsTypeOne, 3), 0, false);
        }
    }

    /**
     * Builds highlightCells from the item's itemInfo row and splits the result into gemBuffer
     * lines.
     */
    private static void loadTile(short item, short amount, byte ammoBonus, byte randomBonus) {
        if (GameCanvas.guardX != Checksums.tileGrid[0]) {
            return;
        }
        selectedCount = GameCanvas.itemInfo[item * tileStride];
        itemAmount = amount;
        lavaLevel = GameCanvas.itemInfo[item * tileStride + 1];
        descTextId = 411;
        // Fields are the amount, byte 2, bits 1 to 3 of byte 3, byte 3 shifted right 4, and byte 4
        // shifted right 1. The last two entries are -1 or -2 flags, which pick text 353 or 354
        // instead of a number.
        byte[] parts = {(byte) itemAmount,
                GameCanvas.itemInfo[item * tileStride + 2],
                (byte) (itemInfo[item * tileStride + 3] >> 1 & 7),
                (byte) (itemInfo[item * tileStride + 3] >> 4),
                (byte) (itemInfo[item * tileStride + 4] >> 1),
                (byte) (isBlockingTile(item) ? -1 : -2),
                (byte) (isTriggerTile(item) ? -1 : -2)};
        int length = 0;
        GameCanvas.highlightCells = new short[500];
        int part = 0;
        while (part < parts.length) {
            short[] chunk;
            if (parts[part] >= 0) {
                chunk = buildShortData(parts[part],
                        parts[part] + (part != 2 ? part != 3 ? (byte) 0 : randomBonus : ammoBonus));
            } else {
                int textIndex = parts[part] != -1 ? 354 : 353;
                chunk = copyShortRange(GameCanvas.colIndex, GameCanvas.textOffsets[textIndex], 1,
                        GameCanvas.textOffsets[textIndex + 1] - GameCanvas.textOffsets[textIndex]);
            }
            // The buffer has 500 shorts, and the combined text must fit in it.
            System.arraycopy(chunk, 0, GameCanvas.highlightCells, length, chunk.length);
            length += chunk.length;
            part++;
            // 最后一段以 -1 结尾，其余以 -2 分隔。
            GameCanvas.highlightCells[length] = (byte) (part >= parts.length ? -1 : -2);
            length++;
            // The first, second and fifth parts get an extra -2 after them.
            if (part != 1 && part != 2 && part != 5) {
                continue;
            }
            GameCanvas.highlightCells[length] = -2;
            length++;
        }
        // Trims the buffer to the part actually written.
        GameCanvas.highlightCells = resizeShortArray(GameCanvas.highlightCells, length);
        GameCanvas.gemBuffer = splitPathSegments(GameCanvas.highlightCells, 0, 152);
    }
}
