import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static final int[] cellOffsets;
    private static final int[] TABLE_INDEX;
    public static boolean isBossBattle;
    public static byte battleMode;
    public static short currentState;
    public static short nextState;
    public static byte bossPhase;
    public static short[] pathBuffer1;
    public static short[] pathBuffer2;
    public static boolean gamePaused;
    public static boolean gameStarted;
    private static short switchState;
    private static short cursorPixelX;
    private static short cursorPixelY;
    private static byte pathTimer;
    private static short selectedCounter;
    private static boolean flagBFE0D;
    private static boolean touchMode;
    private static boolean fb10;
    public static int tileWidth;
    public static int tileHeight;
    public static int boardVisibleTop;
    public static int boardVisibleLeft;
    public static short[][] activeEdgeTable;
    public static byte edgeTableFlag;
    public static byte[][] tileGrid;
    public static byte[] capTiles;
    public static Image capImage;
    public static Graphics screenGraphics;
    private static byte[] enemyCounters;
    private static int gamePad;
    public static boolean gridBusy;
    public static boolean isDragging;
    public static int playerResourceMax;
    public static int playerResource;
    public static int playerScore;
    public static int playerEnemyCount;
    public static byte playerActionsLeft;
    public static short currentCellIndex;
    public static short currentDialogueIndex;
    public static short[] textBankData;
    public static short[] gridTopOffsetTable;
    public static short[] itemCells1;
    public static byte[] itemCells;
    public static short[] cellOffsets2;
    public static byte[] bytArray;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static Image[] imgs;
    private static short[] textOffsetTable;
    private static short[] dialogueData;
    public static byte[] scrollBarTiles;
    public static short savedSwitchState;
    public static int scriptBlockStart;
    public static int scriptBlockLength;
    public static int scriptBlockPos;
    public static int dialogueId;
    public static boolean dialogueFinished;
    public static int dialogueCount;
    public static boolean battleFlag;
    public static int selectionX;
    public static int selectionY;
    public static short choicePromptId;
    public static short[] choiceTextIds;
    public static short[] choiceTargets;
    public static int choiceIndex;
    public static int choiceTitleId;
    public static byte[] firstGroupItems;
    public static byte[] secondGroupItems;
    public static short firstGroup;
    public static short secondGroup;
    public static short defaultState;
    // 校验值，与 Checksums.tileGrid 中对应项不符时方法直接返回
    public static int checksum2 = 309;
    public static int checksum3 = 54460;
    public static int checksum4 = 65182;
    public static int checksum5 = 3641;
    public static int checksum7 = 13916;

    /**
     * Draws the window of lines starting at line b and returns the possibly adjusted b, which the
     * caller keeps for the next frame. It returns b unchanged when either array is null, and 0
     * when checksum7 does not match.
     */
    private static short drawTextLines(Graphics g, short[] s1, short[] s2, short b, int[] box, int scrollMode,
        boolean flag) {
        if (checksum7 != Checksums.tileGrid[7]) {
            return 0;
        }
        if (s2 == null || s1 == null) {
            return b;
        }
        int spaceBetweenLines = 0;
        // The visible line count is box height over line height, minus one; e.g. height 100 with
        // line height 12 gives 7. Line count is s2.length-1, since s2 ends with an end offset.
        int maxVisibleLines = (box[3] - box[1]) / GameCanvas.getLineHeight() - 1;
        if (maxVisibleLines < s2.length - 1) {
            spaceBetweenLines = 2;
        } else {
            // When everything fits, this spacing centres the block vertically; e.g. 3 lines of 12
            // in a 100px box gives (100-36)/2 = 32.
            spaceBetweenLines = (box[3] - box[1] - (s2.length - 1) * GameCanvas.getLineHeight()) / 2;
        }
        // gamePad 1 moves b back and 6 moves it forward, by one line normally and by a whole page
        // in state 9.
        if (gamePad == 1) {
            if (b - 1 >= 0) {
                b = (short) (b - ((currentState != 9) ? 1 : maxVisibleLines));
            }
        } else if (gamePad == 6) {
            // Moving forward is only allowed while at least one line remains below the window. A
            // page step can still overshoot, which the i+1 check in the draw loop absorbs.
            if (b <= s2.length - 2 - maxVisibleLines) {
                b = (short) (b + ((currentState != 9) ? 1 : maxVisibleLines));
            }
        }
        // A page step back from a small b can go negative, so b is clamped to 0.
        if (b < 0) {
            b = 0;
        }
        // If all lines fit, scrolling is cancelled and every line is drawn, with no scroll bar.
        if (maxVisibleLines >= s2.length - 1) {
            b = 0;
            maxVisibleLines = s2.length - 1;
        } else if (flag) {
            // Thumb top is the track top plus b's share of the track, and thumb length is the
            // track scaled by visible/total lines plus 1; e.g. track 80px, 20 lines, 5 visible,
            // b=10 gives offset 40 and length 21.
            int sl = (enemyCounters[1] + 1) * tileHeight + b * ((enemyCounters[3] - enemyCounters[1] - 1) * tileHeight)
                / (s2.length - 1);
            int sw = (enemyCounters[3] - enemyCounters[1] - 1) * tileHeight * maxVisibleLines / (s2.length - 1)
                + 1;
            // The thumb top is clamped so the thumb never runs past row enemyCounters[3].
            drawScrollBar(g,
                boardVisibleTop + ((sl <= enemyCounters[3] * tileHeight - sw) ? sl
                : enemyCounters[3] * tileHeight - sw),
                sw,
                boardVisibleLeft + enemyCounters[0] * tileWidth);
        }
        for (int i = b; i <= b + maxVisibleLines - 1; i++) {
            // Each line reads s2[i+1] as its end offset, so the last offset never starts a line.
            if (i + 1 < s2.length) {
                if (scrollMode == 0) {
                    markDirtyFont(g,
                        s1, s2[i], s2[i + 1],
                        box[0] + tileWidth,
                        box[1] + tileHeight + GameCanvas.getLineHeight() * (i - b),
                        scrollMode, box);
                } else if (scrollMode == 2) {
                    markDirtyFont(g,
                        s1, s2[i], s2[i + 1],
                        box[2],
                        box[1] + tileHeight + GameCanvas.getLineHeight() * (i - b),
                        scrollMode, box);
                } else {
                    // Any scrollMode other than 0 or 2 centres x between the box edges and adds
                    // the vertical centring spacing.
                    markDirtyFont(g,
                        s1, s2[i], s2[i + 1],
                        (box[2] + tileWidth + box[0]) / 2,
                        spaceBetweenLines + box[1] + tileHeight + GameCanvas.getLineHeight()
                        * (i - b), scrollMode,
                        box);
                }
            }
        }
        return b;
    }

    // 滚动条
    private static void drawScrollBar(Graphics g, int y, int height, int x) {
        if (checksum4 != Checksums.tileGrid[4]) {
            return;
        }
        // Bars taller than two tiles get a top cap, repeated middle tiles and a bottom cap. The
        // bottom cap sits one pixel above the bar's end.
        if (height > 2 * tileHeight) {
            convertAllEndlineUnadaptedTile(g, GameCanvas.scrollBarTiles[0], (short) 4, x,
                y);
            int yOffset = y;
            // A middle tile is added only while another tile plus the bottom cap still fit inside
            // the height.
            while (y + tileHeight * 2 < yOffset + height) {
                y += tileHeight;
                convertAllEndlineUnadaptedTile(g, GameCanvas.scrollBarTiles[1], (short) 4, x,
                    y);
            }
            convertAllEndlineUnadaptedTile(g, GameCanvas.scrollBarTiles[2], (short) 4, x,
                yOffset + height - tileHeight - 1);
        } else {
            // Short bars are drawn as two clipped halves: the top cap aligned to the top, and the
            // bottom cap aligned to the bottom edge. The clip is left set to the lower half on
            // return.
            g.setClip(x, y,
                GameCanvas.tileWidth, height / 2);
            g.drawImage(
                GameCanvas.getImage(4),
                x - GameCanvas
                    .getEdgeX(GameCanvas.scrollBarTiles[0],
                        GameCanvas.activeEdgeTable),
                y - GameCanvas.getEdgeY(GameCanvas.scrollBarTiles[0],
                    GameCanvas.activeEdgeTable),
                0);
            g.setClip(x,
                y + height / 2,
                GameCanvas.tileWidth, height / 2);
            g.drawImage(
                GameCanvas.getImage(4),
                x - GameCanvas.getEdgeX(GameCanvas.scrollBarTiles[2],
                    GameCanvas.activeEdgeTable),
                y + height - GameCanvas.tileHeight
                - GameCanvas.getEdgeY(GameCanvas.scrollBarTiles[2],
                    GameCanvas.activeEdgeTable),
                0);
        }
    }

    /**
     * Index -1 means no text. Entry index spans textOffsetTable[index] up to
     * textOffsetTable[index+1], so index+1 must be inside the table. Returned offsets are shifted
     * by charStart.
     */
    private static short[] loadPathPoints(int index, int boxWidth) {
        if (checksum5 != Checksums.tileGrid[5]) {
            return null;
        }
        if (index == -1) {
            return null;
        }
        short charStart = textOffsetTable[index];
        short[] textArray = arrcpys(dialogueData, charStart,
            1, textOffsetTable[index + 1] - charStart);
        return splitPathSegments(textArray, charStart, boxWidth);
    }

    // 拆分为多段 Path
    private static short[] splitPathSegments(short[] s2, int fData, int boxWidth) {
        if (checksum2 != Checksums.tileGrid[2]) {
            return null;
        }
        if (s2 == null || boxWidth == 0) {
            return null;
        }

        // This buffer holds at most 100 line starts; the end offset is added separately below.
        short[] curSegment = new short[100];
        short tmp = 0;
        short ed = 0;
        short st = 0;
        short segmentIndex = 0;
        int idx;
        for (; st < s2.length; st++) {
            // Char Bank 为 0xfffe 时，代表一行结束
            if (s2[st] == -2) {
                if (tempSmall(s2, tmp, st) > boxWidth) {
                    curSegment[segmentIndex++] = tmp;
                    curSegment[segmentIndex++] = (short) (ed + 1);
                } else {
                    curSegment[segmentIndex++] = tmp;
                }
                tmp = (short) (st + 1);
                ed = (short) (st + 1);
            } else {
                // When the text from tmp through st exceeds boxWidth, the next line starts at
                // ed+1, which is st, so the character that overflowed opens the new line.
                if (tempSmall(s2, tmp, st) > boxWidth) {
                    curSegment[segmentIndex++] = tmp;
                    tmp = (short) (ed + 1);
                }
                ed = st;
            }
        }
        // The trailing text after the last marker gets the same overflow check as a marked line
        // end.
        if (tempSmall(s2, tmp, st) > boxWidth) {
            curSegment[segmentIndex++] = tmp;
            curSegment[segmentIndex++] = (short) (ed + 1);
        } else {
            curSegment[segmentIndex++] = tmp;
        }
        short[] returnSegment = new short[segmentIndex + 1];
        for (idx = 0; idx < segmentIndex; idx += 1) {
            returnSegment[idx] = (short) (curSegment[idx] + fData);
        }
        returnSegment[idx] = (short) (s2.length + fData);
        return returnSegment;
    }

    /**
     * Linear search that returns the first matching position, or -1 when absent.
     */
    private static int indexOfValue(short value, short[] values) {
        if (checksum3 != Checksums.tileGrid[3]) {
            return 0;
        }
        for (int count = 0; count <= values.length - 1; count++) {
            if (value == values[count]) {
                return count;
            }
        }
        return -1;
    }

    /**
     * Queued script events run before applyPendingState, so a nextState they set takes effect in
     * the same frame. They are held back while a dialogue (state 7) is pending.
     */
    private static void updateGame() {
        if (checksum2 != Checksums.tileGrid[2]) {
            return;
        }
        if ((currentState == 0 || currentState == 14) && nextState != 7) {
            centerAndFix();
        }
        // This dialogue fires only once score reaches playerEnemyCount with no script block
        // running, no pending state (-100) and no queued event.
        if (currentState == 0 && playerScore >= playerEnemyCount
            && scriptBlockLength == 0 && nextState == -100 && currentDialogueIndex == -1) {
            showDialogue(318, (short) 23, (byte) 2);
        }
        applyPendingState();
        if (!isBossBattle) {
            if (currentState == 0) {
                // Key input is ignored while gridBusy or isDragging is set.
                if (!gridBusy && !isDragging) {
                    handleKeys();
                }
                centerView();
                updateScrollWindow();
            }
            if (currentState == 6) {
                handleKeys();
                updateMovement();
                handleSelection();
            }
        }
    }

    // 执行当前待处理的脚本事件
    private static void centerAndFix() {
        if (checksum2 != Checksums.tileGrid[2]) {
            return;
        }
        if (scriptBlockLength != 0) {
            currentDialogueIndex =
                toUnsignedByte(textBankData[scriptBlockStart + 2 + scriptBlockPos]);
            scriptBlockPos++;
            if (scriptBlockPos >= scriptBlockLength) {
                scriptBlockStart = 0;
                scriptBlockLength = 0;
                scriptBlockPos = 0;
            }
        }
        if (currentDialogueIndex == -1) {
            return;
        }
        nextState = 0;
        gridBusy = false;
        // Event ids are read as unsigned bytes into gridTopOffsetTable; an offset of -1 means the
        // id has no event.
        short wordIdx =
            gridTopOffsetTable[toUnsignedByte(currentDialogueIndex)];
        currentDialogueIndex = -1;
        // 指令 13：事件块，其后列出的事件逐帧依次执行
        if (wordIdx != -1 && textBankData[wordIdx] == 13) {
            scriptBlockStart = wordIdx;
            scriptBlockLength = textBankData[wordIdx + 1];
            wordIdx = gridTopOffsetTable[toUnsignedByte(textBankData[scriptBlockStart + 2])];
            scriptBlockPos = 1;
        }
        switch (GameCanvas.textBankData[wordIdx]) {
            case 2:
                flagBFE0D = false;
                touchMode = false;
                fb10 = true;
                battleFlag = false;
                selectionX = -1;
                selectionY = -1;
                savedSwitchState = switchState;
                // Three fields are packed in itemCells1[cell*4]: bits 1-4, bits 5-7 and bits 8 and
                // up. E.g. 422 gives 3, 5 and 1 before the random terms are added.
                loadMapChoice(switchState != 0 && currentState != 14 ? 1 : 0,
                    itemCells1[currentCellIndex
                        * 4] >> 1 & 15,
                    (itemCells1[currentCellIndex
                        * 4] >> 5 & 7) + randomInt(playerActionsLeft + getLevel() + 1),
                    (itemCells1[currentCellIndex
                        * 4] >> 8) + randomInt(edgeTableFlag * 2) - randomInt(5));
                loadChoiceGridImages();
                if (switchState != 0
                    && currentState != 14) {
                    switchState = currentCellIndex;
                    selectedCounter = getPointY(0);
                } else {
                    switchState = 0;
                    selectedCounter = 0;
                }
                cameraOffsetX = 0;
                cameraOffsetY = 0;
                GameJamMe.play(5);
                nextState = 6;
                return;
            case 3:
                // A target of -1 means the current cell. Bits 0-4 are kept and the value at +1
                // goes into bits 5 and up; e.g. word 71 with value 3 becomes 7|96 = 103.
                if (textBankData[wordIdx + 2] == -1) {
                    itemCells1[currentCellIndex
                        * 4 + 2] =
                        (short) ((itemCells1[currentCellIndex
                            * 4 + 2]
                            & 31)
                            | (textBankData[wordIdx + 1]
                            << 5));
                    return;
                }
                itemCells1[textBankData[wordIdx + 2]
                    * 4 + 2] =
                    (short) ((itemCells1[textBankData[wordIdx + 2]
                        * 4 + 2]
                        & 31)
                        | (textBankData[wordIdx + 1]
                        << 5));
                return;
            case 4:
                // 得到资源
                short dataByte3;
                if ((dataByte3 =
                    GameCanvas.textBankData[wordIdx + 1]) > 0) {
                    short getRes;
                    // Amounts over 50 raise the maximum tenfold instead of adding to the resource;
                    // e.g. 60 adds 600 to playerResourceMax.
                    if ((getRes = toUnsignedByte(dataByte3)) > 50) {
                        playerResourceMax += getRes * 10;
                    } else {
                        playerResource += getRes;
                    }
                    refreshCellPower(currentCellIndex);
                    return;
                }
                // 负数
                switch (-dataByte3) {
                    case 1:
                        if (bytArray[0] == 2) {
                            currentDialogueIndex = 281;
                        } else if (findEntry(12, 1)
                            == -1) {
                            currentDialogueIndex = 279;
                        } else {
                            removeEntry(12, 1);
                            addEntry((short) 0,
                                (short) 9, 1);
                            bytArray[0] =
                                (byte) 2;
                            playerScore += 40;
                            currentDialogueIndex = 280;
                        }
                        break;
                    case 3:
                        if (bytArray[2] == 2) {
                            currentDialogueIndex = 284;
                        } else if (findEntry(16, 1)
                            == -1) {
                            currentDialogueIndex = 282;
                        } else {
                            removeEntry(16, 1);
                            bytArray[2] =
                                (byte) 2;
                            playerScore += 50;
                            addEntry((short) 0,
                                (short) 14, 2);
                            currentDialogueIndex = 283;
                        }
                        break;
                    case 4:
                        if (bytArray[3] != 2) {
                            showDialogue(
                                157, (short) 0, (byte) 2);
                            addEntry((short) 0,
                                (short) 15, 1);
                            bytArray[3] =
                                (byte) 2;
                            playerScore += 50;
                            refreshCellPower(23);
                            if (bytArray[4] == 1) {
                                refreshCellPower(31);
                                currentDialogueIndex =
                                    185;
                            }
                        }
                        break;
                    case 5:
                        if (findEntry(19, 1)
                            == -1) {
                            currentDialogueIndex = 285;
                        } else {
                            removeEntry(19, 1);
                            bytArray[4] =
                                (byte) 2;
                            playerScore += 50;
                            addEntry((short) 0,
                                (short) 20, 1);
                            refreshCellPower(30);
                            currentDialogueIndex = 286;
                        }
                        break;
                    case 6:
                        if (findEntry(26, 1)
                            == -1) {
                            currentDialogueIndex = 278;
                        } else {
                            removeEntry(26, 1);
                            bytArray[5] =
                                (byte) 2;
                            playerScore += 50;
                            addEntry((short) 0,
                                (short) 23, 2);
                            refreshCellPower(32);
                            currentDialogueIndex = 277;
                        }
                        break;
                    case 7:
                        if (findEntry(11, 1)
                            == -1) {
                            currentDialogueIndex = 287;
                        } else {
                            removeEntry(11, 1);
                            bytArray[6] =
                                (byte) 2;
                            playerScore += 50;
                            setCellState(34, (short) 213);
                            currentDialogueIndex = 213;
                        }
                        break;
                    case 8:
                        if (findEntry(31, 1)
                            != -1 && itemCells[findEntry(31, 1) + 1]
                            >= 5) {
                            removeEntry(29, 1);
                            removeEntry(31, 1);
                            currentDialogueIndex = 260;
                        } else {
                            currentDialogueIndex = 259;
                        }
                        break;
                    case 9:
                        if (findEntry(31, 1)
                            != -1 && itemCells[findEntry(31, 1) + 1]
                            >= 5) {
                            removeEntry(29, 1);
                            removeEntry(31, 1);
                            playerScore += 50;
                            currentDialogueIndex = 264;
                        } else {
                            currentDialogueIndex = 263;
                        }
                        break;
                    case 10:
                        // 数量减为三分之二，最少为 1
                        for (int i = 0; i
                            < getPointY(
                            0);
                            ++i) {
                            byte iteration =
                                itemCells[getPointX(
                                    0)
                                    + i * 2 + 1];
                            itemCells[getPointX(
                                0) + i * 2 + 1] =
                                (byte) (iteration
                                    != 1 ? iteration * 2 / 3 : 1);
                        }
                        break;
                    case 11:
                        if (findEntry(20, 1)
                            == -1) {
                            currentDialogueIndex = 293;
                        } else {
                            removeEntry(20, 1);
                            setCellState(25, (short) 300);
                            setCellState(23, (short) 187);
                            currentDialogueIndex = 294;
                        }
                        break;
                    case 12:
                        if (findEntry(30, 1)
                            == -1) {
                            addEntry((short) 0,
                                (short) 28, 1);
                            if (findEntry(30, 1)
                                != -1) {
                                for (int i = 0; i
                                    < getPointY(
                                    0);
                                    ++i) {
                                    // The id 6 to 10 rewrite scans pairs from index 0, not from
                                    // getPointX(0).
                                    if (itemCells[i
                                        * 2] == 6) {
                                        itemCells[i
                                            * 2] = 10;
                                    }
                                }
                            }
                            currentDialogueIndex = 267;
                        } else {
                            currentDialogueIndex = 268;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                short cell = GameCanvas.textBankData[wordIdx + 1];
                short area = GameCanvas.textBankData[wordIdx + 2];
                short column = GameCanvas.textBankData[wordIdx + 3];
                short row = GameCanvas.textBankData[wordIdx + 4];
                // Packs column into bits 0-4, row into bits 5-9 and area into bits 10 and up; e.g.
                // column 3, row 7, area 2 gives 3|224|2048 = 2275.
                itemCells1[cell * 4 + 1] =
                    (short) (column | (row << 5) | (area
                        << 10));
                // Cell 0 moves the cursor in pixels and starts dragging instead of refreshing
                // images.
                if (cell == 0) {
                    cursorPixelX = (short) (column * tileWidth);
                    cursorPixelY = (short) (row * tileHeight);
                    isDragging = true;
                    bossPhase = (byte) (GameCanvas.textBankData[wordIdx + 2]);
                    return;
                }
                if (area != edgeTableFlag) {
                    refreshImages();
                    if (switchState != 0) {
                        moveGridCursor();
                        return;
                    }
                }
                break;
            case 6:
                choicePromptId =
                    GameCanvas.textBankData[wordIdx + 2];
                choiceTitleId = textBankData[wordIdx + 1];
                // A title of -1 falls back to 265 or 264 depending on edgeTableFlag.
                if (choiceTitleId == -1) {
                    choiceTitleId = edgeTableFlag >= 2 ? 265 : 264;
                }
                short transitionsCount;
                // The option count is at +3, followed by text/target pairs from +4. At least one
                // option is needed, because choiceTextIds[0] is read unconditionally.
                choiceTextIds =
                    new short[(transitionsCount =
                        GameCanvas.textBankData[wordIdx + 3])];
                choiceTargets =
                    new short[transitionsCount];
                for (int i = 0;
                    i < transitionsCount;
                    ++i) {
                    // -1 is tested before conversion, because toUnsignedByte would turn it into
                    // 255.
                    if (GameCanvas.textBankData[wordIdx + 4 + i * 2] != -1) {
                        choiceTextIds[i] = toUnsignedByte(GameCanvas.textBankData[wordIdx + 4 + i * 2]);
                    } else {
                        choiceTextIds[i] = -1;
                    }
                    choiceTargets[i] =
                        toUnsignedByte(GameCanvas.textBankData[wordIdx + 4 + i * 2 + 1]);
                }
                if (choicePromptId != -1) {
                    pathBuffer1 = loadPathPoints(choicePromptId, 152);
                } else {
                    pathBuffer1 = null;
                }
                if (choiceTextIds[0]
                    != -1) {
                    pathBuffer2 = loadPathPoints(
                        choiceTextIds[0], 152);
                } else {
                    pathBuffer2 = null;
                }
                choiceIndex = 0;
                nextState = 14;
                return;
            case 7:
                // The low 2 bits pick the first group and the rest pick the second. A negative
                // arithmetic shift is lifted by 64; e.g. -4 gives -1, which becomes 63.
                firstGroup =
                    (short) (GameCanvas.textBankData[wordIdx + 1] & 3);
                secondGroup =
                    (short) (GameCanvas.textBankData[wordIdx + 1] >> 2);
                // cellOffsets2 holds (start, count) pairs, and each group copies count*2 bytes of
                // itemCells starting at start.
                firstGroupItems =
                    new byte[cellOffsets2[(0 + firstGroup) * 2
                        + 1]
                        * 2];
                System.arraycopy(
                    itemCells,
                    cellOffsets2[(0 + firstGroup)
                        * 2],
                    firstGroupItems, 0,
                    firstGroupItems.length);
                secondGroup +=
                    secondGroup >= 0 ? 0 : 64;
                secondGroupItems =
                    new byte[cellOffsets2[secondGroup
                        * 2 + 1]
                        * 2];
                System.arraycopy(
                    itemCells,
                    cellOffsets2[secondGroup * 2]
                        + (cellOffsets2[secondGroup
                        * 2] >= 0 ? 0 : 256),
                    secondGroupItems, 0,
                    secondGroupItems.length);
                nextState = 3;
                return;
            case 8:
                // The value is split as in opcode 7: id in the upper bits, lifted by 64 when
                // negative, and count in the low 2 bits.
                int eff =
                    GameCanvas.textBankData[wordIdx + 1] >> 2;
                int mCount = GameCanvas.textBankData[wordIdx + 1] & 3;
                // Dialogue 313 is shown only when addEntry returns false and currentCellIndex is
                // at or above dialogueCount.
                if (!addEntry((short) 0, (short) (eff + (eff >= 0 ? 0 : 64)), mCount) &&
                    currentCellIndex >= dialogueCount) {
                    if (switchState != 0) {
                        moveGridCursor();
                    }
                    showDialogue(313, (short) 0, (byte) 2);
                } else {
                    refreshCellPower(currentCellIndex);
                    if (mCount == 1) {
                        showDialogue(
                            322, (short) 0, (byte) 2);
                    }
                }
                if (findEntry(30, 1) == -1) {
                    break;
                }
                for (int i = 0; i < getPointY(0);
                    ++i) {
                    if (itemCells[i * 2] == 6) {
                        itemCells[i * 2] = 10;
                    }
                }
                return;
            case 9:
                refreshCellPower(GameCanvas.textBankData[wordIdx + 1] != -1 ? (int) GameCanvas.textBankData[wordIdx + 1]
                    : (int) currentCellIndex);
                return;
            case 10:
                bytArray[GameCanvas.textBankData[wordIdx + 1]] = 1;
                return;
            case 11:
                bytArray[GameCanvas.textBankData[wordIdx + 1]] = 2;
                // The score bonus grows with the slot; e.g. slot 3 adds 40*5/2 = 100.
                playerScore += 40 * (2 + GameCanvas.textBankData[wordIdx + 1]) / 2;
                break;
            // 对话
            case 12:
                showDialogue(toUnsignedByte(GameCanvas.textBankData[wordIdx + 1]), (short) 0,
                    (byte) 2);
                return;
            case 14:
                removeEntry(GameCanvas.textBankData[wordIdx + 1], 1);
                return;
            default:
                break;
        }
    }

    /**
     * Maps -128..-1 to 128..255 and leaves other values unchanged; it returns 0 on a checksum
     * mismatch.
     */
    private static short toUnsignedByte(int value) {
        if (checksum3 != Checksums.tileGrid[3]) {
            return 0;
        }
        return (short) (value + (value < 0 ? 256 : 0));
    }

    /**
     * A dialogue of -1 does nothing and a sound of -1 plays nothing. followState is stored in
     * defaultState while nextState becomes 7.
     */
    private static void showDialogue(int dialogue, short followState, byte sound) {
        if (checksum5 != Checksums.tileGrid[5]) {
            return;
        }
        if (dialogue != -1) {
            dialogueId = dialogue;
            dialogueFinished = false;
            nextState = 7;
            defaultState = followState;
            if (sound != -1) {
                GameJamMe.play(sound);
            }
        }
    }

    /**
     * Keeps bits 0-4 of word 2 and stores state from bit 5 up, so state values up to 1023 fit in
     * the short.
     */
    private static void setCellState(int cell, short state) {
        if (checksum3 != Checksums.tileGrid[3]) {
            return;
        }
        itemCells1[cell * 4
            + 2] =
            (short) ((itemCells1[cell * 4 + 2]
                & 31)
                | (state
                << 5));
    }

    /**
     * Rewrites bits 10 and up of word 1, the same field opcode 5 uses for area. Cells below 44
     * always get 31, while cells from 44 up toggle between 31 and -31, and a field at 0 or below
     * becomes 31.
     */
    private static void refreshCellPower(int cell) {
        if (checksum2 != Checksums.tileGrid[2]) {
            return;
        }
        int prevPower = itemCells1[cell * 4 + 1] >> 10;
        itemCells1[cell * 4 + 1] =
            (short) ((itemCells1[cell * 4 + 1]
                & 1023)
                | ((cell >= 44 ? (prevPower
                <= 0 ? 31 : -prevPower) : 31)
                << 10));
        refreshImages();
        if (switchState != 0) {
            moveGridCursor();
        }
    }

}
