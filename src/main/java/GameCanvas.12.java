import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

    public static final GameCanvas instance;
    public static boolean needsRedraw;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean levelComplete;
    public static byte difficulty;
    public static byte cursorCol2;
    public static short screenState;
    public static short nextState;
    public static short[] animationFrames;
    public static int tileWidth;
    public static int tileHeight;
    public static short[][] dataTableA;
    private static int boardCols;
    private static int boardRows;
    public static short bossHealth;
    public static byte difficulty2;
    public static byte[][] mapGrid;
    public static byte[][][] animFrames;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static long elapsedTicks;
    public static int bonusGold;
    public static int coins;
    public static byte lives;
    public static int bonusScore;
    public static int enemiesKilled;
    public static byte attackBonus;
    public static byte defenseBonus;
    public static byte speedBonus;
    public static byte healBonus;
    public static short[] itemData;
    public static byte[] animSequence;
    public static byte recordSize;
    public static byte[] itemInfo;
    public static byte[] cellData;
    public static short[] cellOffsets2;
    public static byte[] dialogText;
    public static byte[] blockedFlags;
    public static short[] actorStates;
    public static Image[] images;
    public static byte[] cacheBuffer;
    public static short[] boxData;
    public static short[] animStart;
    public static short[] animFrames2;
    public static short[] bulletYs;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    private static byte[] glyphWidths;
    private static byte bgIndex;
    private static byte bgDelay;
    private static byte bgCount;
    private static short[] textOffsets;
    private static short[] colIndex;
    public static int battleTurn;
    public static int enemyCount;
    public static int frameCount;
    public static boolean exitRequested2;
    public static int moveCount;
    public static byte[] objectState;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int scrollOffset;
    public static int scrollLimit;
    public static boolean dropsPending;
    public static short defaultState;
    private static final byte[] encodedText;
    private static int mapIndex;
    public static int activeSlot;

    public final void showNotify() {
        if (gateFive != Checksums.tileGrid[5]) {
            return;
        }
        if (screenState == 19) {
            nextState = defaultState;
        }
        if (screenState == 13) {
            nextState = 6;
        }
        if (screenState == 15 || screenState == 20) {
            nextState = 0;
        }
        // Runs after the screen-state mapping, so a game over overrides any nextState set above.
        if (gameOver) {
            bossHealth = 2;
            nextState = 0;
            prepareState(nextState);
            gameOver = false;
        }
        needsRedraw = true;
        // Settings are read back from the "S" store every time the canvas is shown again.
        loadSettings();
    }

    // Integrity values; each routine runs only while its value matches Checksums.tileGrid
    public static int gateZero = 65182;
    public static int gateOne = 14146;
    public static int gateTwo = 309;
    public static int gateThree = 54460;
    public static int gateFour = 65182;
    public static int gateFive = 3641;
    /**
     * gateSeven is checked against tileGrid[6], and gateSix against tileGrid[7].
     */
    public static int gateSeven = 46020;
    public static int gateSix = 13916;

    private static short[] collectDrops(int divisor) {
        if (gateFive != Checksums.tileGrid[5]) {
            return null;
        }
        dropsPending = false;
        int removed = 0;
        int keptCount = 0;
        byte kept[] = new byte[10];
        short drops[] = new short[0];

        for (int slot = 0; slot < getPointY(0); slot++) {
            // actorStates and cellData hold two entries per slot: an id, then an amount. A slot
            // whose amount is 0 or less is dropped whole.
            if (actorStates[slot * 2 + 1] <= 0) {
                drops = insertShorts(drops, new short[]{
                    (short) (int) cellData[slot * 2],
                    (short) (int) cellData[slot * 2 + 1]
                }, drops.length, 1, 0);

                removed++;
            } else {
                // Subtracting removed keeps the surviving entries packed at the front. kept has
                // room for five slots only.
                kept[(slot - removed) * 2] = (byte) actorStates[slot * 2];
                byte stackSize;
                int stacks;
                stackSize = itemInfo[actorStates[slot * 2] * recordSize + 2];
                // Rounds up to whole stacks. For example, 25 with a stack size of 10 gives 3
                // stacks, and with divisor 2 one stack is kept (3 / 2). stackSize must be nonzero,
                // and so must divisor whenever stacks exceed 1.
                stacks = (actorStates[slot * 2 + 1] + ((int) stackSize) - 1) / ((int) stackSize);
                kept[(slot - removed) * 2 + 1] = (byte) (stacks <= 1 ? stacks : stacks / divisor);

                // Whatever the cell holds beyond the kept stacks is added to the drops.
                if (cellData[slot * 2 + 1] > kept[(slot - removed) * 2 + 1]) {
                    drops = insertShorts(drops, new short[]{
                        (short) (int) cellData[slot * 2],
                        (short) (cellData[slot * 2 + 1] - kept[(slot - removed) * 2 + 1] * 1)
                    }, drops.length, 1, 0);
                }
                keptCount++;
            }
        }

        byte trimmed[] = resizeByteArray(kept, keptCount * 2);
        cellData = insertBytes(cellData, trimmed, getPointX(0), getPointY(0), 2);
        shiftSlots(0, keptCount - getPointY(0), 2);
        return drops;
    }

    private static int lookupEntry(int i) {
        if (gateFive != Checksums.tileGrid[5]) {
            return 0;
        }
        // encodedText holds key/value byte pairs, and the first matching key wins. An odd trailing
        // byte is ignored.
        for (int j = 0; j < encodedText.length / 2 / 1; j++) {
            if (encodedText[j * 2] == i) {
                return encodedText[j * 2 + 1];
            }
        }

        // An absent key returns 0, the same result as a stored value of 0.
        return 0;
    }

    public static final void runCommand(int i) {
        if (gateSeven != Checksums.tileGrid[6]) {
            return;
        }
        mapIndex = i;
        (new Thread(instance)).start();
        // Spins until run() has copied mapIndex and reset it to zero, so a second call cannot
        // overwrite the value before the new thread has read it. If run() returns at its gate
        // check, mapIndex is never cleared and this loop does not end.
        while (mapIndex != 0) {
            Thread.yield();
        }
    }

    public final void run() {
        if (gateSix != Checksums.tileGrid[7]) {
            return;
        }
        int i = mapIndex;
        // Must be cleared before anything that can block, because runCommand is spinning on it.
        mapIndex = 0;
        Thread.currentThread().setPriority(1);
        while (!GameMidlet.quitting) {
            // -2 loads resources one step per pass, -1 keeps repainting
            switch (i) {
                // Each pass does one loading step for the current activeSlot, then advances it.
                // Slots 2 and 3 do no work, and a negative activeSlot stops loading. Any failure
                // here ends the application.
                case -2:
                    synchronized (this) {
                        try {
                            if (activeSlot >= 0) {
                                if (activeSlot == 0) {
                                    loadMusic();
                                }
                                if (activeSlot == 1) {
                                    loadLevelData();
                                }
                                if (activeSlot == 4) {
                                    loadTextTables();
                                }
                                if (activeSlot == 5) {
                                    DataInputStream datainputstream = openResource("i0");
                                    byte frameSets;
                                    frameSets = datainputstream.readByte();
                                    animFrames = new byte[frameSets][][];

                                    for (int j = 0; j < frameSets; j++) {
                                        // Each frame set begins with a row count and a column
                                        // count, and every row is read at the width of the first
                                        // row.
                                        byte frames[][] = animFrames[j] = new byte[datainputstream.readShort()]
                                                [datainputstream.readShort()];

                                        for (int k = 0; k < frames.length; k++) {
                                            frames[k] = readBytes(datainputstream, frames[0].length);
                                        }

                                    }

                                    datainputstream.close();
                                }
                                if (activeSlot == 6) {
                                    DataInputStream imageStream = openResource("im");
                                    int imageCount = imageStream.readUnsignedShort();
                                    // The table has one more offset than there are images, so
                                    // image n spans offsets[n]..offsets[n+1]. For example, offsets
                                    // 0, 120, 300 give images of 120 and 180 bytes.
                                    int offsets[] = new int[imageCount + 1];

                                    for (int l = 0; l <= imageCount; l++) {
                                        offsets[l] = imageStream.readInt();
                                    }

                                    for (int i2 = 0; i2 < imageCount; i2++) {
                                        byte imageBytes[] = null;
                                        imageBytes = new byte[offsets[i2 + 1] - offsets[i2]];
                                        imageStream.read(imageBytes);
                                        // Decoded images are stored from index 4 onward.
                                        images[i2 + 1 + 3] = Image.createImage(imageBytes, 0, imageBytes.length);
                                    }

                                }
                                if (activeSlot == 7) {
                                    loadSettings();
                                }
                                if (activeSlot == 8) {
                                    loadImage(3 + 1 - 1 + 0);
                                }
                                if (activeSlot == 9) {
                                    backBuffer = Image.createImage(boardCols * tileWidth, boardRows * tileHeight);
                                    screenGraphics = backBuffer.getGraphics();
                                    needsRedraw = true;
                                }
                                activeSlot++;
                            }
                        } catch (Exception exception) {
                            GameMidlet.instance.destroyApp(true);
                        }
                        break;
                    }

                case -1:
                    synchronized (this) {
                        repaint();
                        serviceRepaints();
                        try {
                            // The 50 ms sleep caps repainting at about 20 frames per second.
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                        break;
                    }
            }
            Thread.yield();
        }
    }

    private static void saveRecord(ByteArrayOutputStream bytearrayoutputstream, String s) {
        if (gateSeven != Checksums.tileGrid[6]) {
            return;
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore(s, true);
            try {
                // MIDP record IDs start at 1, so a store holding one record keeps it as ID 1.
                // setRecord throws when that record does not yet exist, and addRecord then creates
                // it as ID 1. Other store failures are dropped without notice.
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            } catch (RecordStoreException e) {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            }

            recordstore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    private static void saveSettings() {
        if (gateFour != Checksums.tileGrid[4]) {
            return;
        }
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The field order must match loadSettings.
            dataoutputstream.writeBoolean(Entity.soundEnabled);
            dataoutputstream.writeBoolean(Entity.vibrationEnabled);
            dataoutputstream.writeByte(difficulty);
            dataoutputstream.writeByte(cursorCol2);
            dataoutputstream.writeBoolean(exitRequested2);
            saveRecord(bytearrayoutputstream, "S");
        } catch (IOException e) {
        }
    }

    private static void loadSettings() {
        if (gateFour != Checksums.tileGrid[4]) {
            return;
        }
        if (!recordExists("S")) {
            return;
        }
        try {
            RecordStore recordstore = null;
            recordstore = RecordStore.openRecordStore("S", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            Entity.setSoundEnabled(datainputstream.readBoolean());
            Entity.setVibrationEnabled(datainputstream.readBoolean());
            difficulty = datainputstream.readByte();
            cursorCol2 = datainputstream.readByte();
            exitRequested2 = datainputstream.readBoolean();
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    private static void saveGame() {
        if (gateZero != Checksums.tileGrid[0]) {
            return;
        }
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The field order here must match loadGame exactly. Difficulty must stay first,
            // because loadGame(true) reads only that byte.
            dataoutputstream.writeByte(difficulty);
            // Lengths are written as one byte and read back with readByte, which is signed, so
            // these arrays must hold at most 127 entries.
            dataoutputstream.writeByte(objectState.length);
            dataoutputstream.write(objectState);
            // Counters go out as shorts and come back signed, so each must stay within
            // -32768..32767.
            dataoutputstream.writeShort(bonusGold);
            dataoutputstream.writeShort(coins);
            dataoutputstream.writeShort(bonusScore);
            dataoutputstream.writeByte(lives);
            dataoutputstream.writeShort(enemiesKilled);
            dataoutputstream.writeByte(attackBonus);
            dataoutputstream.writeByte(defenseBonus);
            dataoutputstream.writeByte(speedBonus);
            dataoutputstream.writeByte(healBonus);
            dataoutputstream.writeShort(moveCount);
            dataoutputstream.writeByte(blockedFlags.length);
            dataoutputstream.write(blockedFlags);
            dataoutputstream.writeByte(dialogText.length);
            dataoutputstream.write(dialogText);
            // Keeps the low 10 bits (0..1023) and puts difficulty2 above them. For example, 300
            // with difficulty2 2 becomes 300 | 2048 = 2348.
            itemData[1] = (short) (itemData[1] & 1023 | difficulty2 << 10);
            dataoutputstream.writeShort(itemData.length);

            for (int i = 0; i < itemData.length; i++) {
                dataoutputstream.writeShort(itemData[i]);
            }

            dataoutputstream.writeShort(cellData.length);
            dataoutputstream.write(cellData);
            dataoutputstream.writeShort(cellOffsets2.length);

            for (int i = 0; i < cellOffsets2.length; i++) {
                dataoutputstream.writeShort(cellOffsets2[i]);
            }

            saveRecord(bytearrayoutputstream, "G");
        } catch (IOException e) {
        }
    }

    private static void loadGame(boolean flag) {
        if (gateThree != Checksums.tileGrid[3]) {
            return;
        }
        if (!recordExists("G")) {
            return;
        }
        if (!flag) {
            loadTileData();
            loadSpriteData();
        }
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("G", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            difficulty = datainputstream.readByte();
            // A true flag only peeks at the saved difficulty. It skips the tile and sprite reload
            // and leaves the rest of the state untouched.
            if (flag) {
                recordstore.closeRecordStore();
                return;
            }
            objectState = readBytes(datainputstream, datainputstream.readByte());
            bonusGold = datainputstream.readShort();
            coins = datainputstream.readShort();
            bonusScore = datainputstream.readShort();
            lives = datainputstream.readByte();
            enemiesKilled = datainputstream.readShort();
            attackBonus = datainputstream.readByte();
            defenseBonus = datainputstream.readByte();
            speedBonus = datainputstream.readByte();
            healBonus = datainputstream.readByte();
            moveCount = datainputstream.readShort();
            blockedFlags = readBytes(datainputstream, datainputstream.readByte());
            dialogText = readBytes(datainputstream, datainputstream.readByte());
            itemData = readShorts(datainputstream, datainputstream.readShort());
            cellData = readBytes(datainputstream, datainputstream.readShort());
            cellOffsets2 = readShorts(datainputstream, datainputstream.readShort());
            recordstore.closeRecordStore();
            // Turn and frame counters restart only after a full read has succeeded.
            battleTurn = 0;
            enemyCount = 0;
            frameCount = 0;
        } catch (Exception exception) {
        }
    }

    private static boolean recordExists(String s) {
        if (gateOne != Checksums.tileGrid[1]) {
            return false;
        }
        try {
            // Opening without create throws when the store is absent, so this tests for the store
            // without creating one.
            RecordStore recordstore = RecordStore.openRecordStore(s, false);
            recordstore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void loadLevelData() {
        if (gateFive != Checksums.tileGrid[5]) {
            return;
        }
        DataInputStream datainputstream = null;
        try {
            datainputstream = openResource("r");
            textOffsets = readShorts(datainputstream, datainputstream.readUnsignedShort());
            colIndex = readShorts(datainputstream, datainputstream.readUnsignedShort());
            int i = datainputstream.readUnsignedShort();
            System.out.println("number : " + i);
            // All three glyph tables share the same count.
            glyphOffsetX = readBytes(datainputstream, i);
            glyphOffsetY = readBytes(datainputstream, i);
            glyphWidths = readBytes(datainputstream, i);
            bgIndex = datainputstream.readByte();
            bgDelay = datainputstream.readByte();
            bgCount = datainputstream.readByte();
            images[0] = loadImage(0);
            int j = datainputstream.readShort();
            int k = 0;
            int l = 0;
            cacheBuffer = new byte[j];
            // Four shorts per entry, so entry k starts at k << 2 (k * 4).
            boxData = new short[j << 2];
            bulletYs = new short[j];
            for (k = 0; k < j; k++) {
                cacheBuffer[k] = datainputstream.readByte();
                l = Math.max(l, cacheBuffer[k]);
                boxData[(k << 2) + 0] = datainputstream.readShort();
                boxData[(k << 2) + 1] = datainputstream.readShort();
                boxData[(k << 2) + 2] = datainputstream.readShort();
                boxData[(k << 2) + 3] = datainputstream.readShort();
                bulletYs[k] = datainputstream.readShort();
            }

            animStart = new short[datainputstream.readShort()];
            for (k = 0; k < animStart.length; k++) {
                animStart[k] = datainputstream.readShort();
            }

            animFrames2 = new short[datainputstream.readShort() << 2];

            for (k = 0; k < animFrames2.length >> 2; k++) {
                animFrames2[(k << 2) + 0] = datainputstream.readShort();
                animFrames2[(k << 2) + 1] = datainputstream.readShort();
                animFrames2[(k << 2) + 2] = datainputstream.readShort();
            }

            datainputstream.close();
            datainputstream = openResource("p0");
            fontBitmap = readBytes(datainputstream, datainputstream.available());
            System.out.println(fontBitmap.length);
        } catch (Exception exception) {
        }
    }

    private static void loadMusic() {
        if (gateTwo != Checksums.tileGrid[2]) {
            return;
        }
        try {
            GameCanvas.buttons = new Entity[7];

            for (int i = 0; i < 7; i++) {
                // Loads seven tracks named "0.mid" through "6.mid".
                GameCanvas.buttons[i] = new Entity(
                    String.valueOf(i) + ".mid");
            }

        } catch (Exception e) {
        }
    }

    public static Entity[] buttons;
    private static byte[] fontBitmap;

}
