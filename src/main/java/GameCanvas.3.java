import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // Key sequences matched against the digits typed on the main screen
    private static final int[] cheatCodes;
    private static final int[] cheatMasks;
    static int frameCounter;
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
    public static short[] gemBuffer;
    public static int blockCount;
    private static short busyFlag;
    private static byte[] pathBuffer;
    private static boolean inputBlocked;
    private static boolean downHeld;
    private static long startTime;
    public static int playerX;
    public static int playerY;
    public static int tileWidth;
    public static int tileHeight;
    public static short[][] dataTableA;
    public static short[][] collisionGrid;
    public static short[][] dataTableC;
    public static short bossHealth;
    public static byte difficulty2;
    public static byte friction;
    public static byte[][] mapGrid;
    public static byte[][][] animFrames;
    public static byte[] tileData;
    private static short bossHp;
    public static Graphics backGraphics;
    private static int pendingKey;
    public static long elapsedTicks;
    public static boolean busy;
    public static boolean dragging;
    public static int bonusGold;
    public static short[] cellIds;
    public static short[] frameWidths;
    public static short[] frameHeights;
    public static short[] itemData;
    public static byte[] animSequence;
    public static byte tileStride;
    public static byte[] itemInfo;
    public static byte[] cellData;
    public static short[] cellOffsets2;
    public static byte[] blockedFlags;
    public static short[] actorStates;
    public static int menuCount;
    public static int cursorX2;
    public static int cursorY2;
    public static int[] activeIndices;
    private static byte[] collisionTableNormal;
    private static byte[] collisionTableLow;
    private static byte[] collisionTableHigh;
    public static Image[] images;
    public static byte[] cacheBuffer;
    public static short[] boxData;
    public static short[] animStart;
    public static short[] animFrames2;
    public static short[] bulletYs;
    private static final int[] comboWindow;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    private static byte[] glyphWidths;
    private static byte bgIndex;
    private static byte bgDelay;
    private static byte bgCount;
    private static short[] textOffsets;
    private static short[] colIndex;
    public static byte[] capTiles;
    public static long lastKeyTime;
    public static boolean keyHeld;
    public static byte[] fileBuffer;
    public static byte[] pieceColor;
    public static int cheatBuffer;
    public static int cursorRow;
    public static int cameraShake;
    public static byte actionAmount;
    public static short chosenSprite;
    public static short defaultState;
    private static byte[] fontBitmap;
    // Compared against Checksums.tileGrid; on a mismatch the methods do nothing
    public static int expectedCheck0 = 65182;
    public static int expectedCheck1 = 14146;
    public static int expectedCheck2 = 309;
    public static int expectedCheck3 = 54460;
    public static int expectedCheck4 = 65182;
    public static int expectedCheck5 = 3641;
    public static int expectedCheck6 = 46020;
    public static int expectedCheck7 = 13916;

    private static short findItemAt(final short x, final short y) {
        if (expectedCheck1 != Checksums.tileGrid[1]) {
            return 0;
        }
        for (short i = 0; i <= cellIds.length - 1; ++i) {
            if (cellIds[i] != -1 && x == getItemLevel(cellIds[i]) && y == getItemCount(cellIds[i])) {
                return cellIds[i];
            }
        }
        return -100;
    }

    private static byte getItemLevel(final short n) {
        if (expectedCheck3 != Checksums.tileGrid[3]) {
            return 0;
        }
        // itemData holds 4 shorts per item. Word 1 packs two 5-bit fields: bits 0 to 4 here, bits
        // 5 to 9 in getItemCount. For example, 0x0143 gives 3 here and 10 there.
        return (byte) (itemData[4 * n + 1] & 0x1F);
    }

    private static byte getItemCount(final short n) {
        if (expectedCheck0 != Checksums.tileGrid[0]) {
            return 0;
        }
        return (byte) (itemData[4 * n + 1] >> 5 & 0x1F);
    }

    private static short getItemRange(final short n) {
        if (expectedCheck0 != Checksums.tileGrid[0]) {
            return 0;
        }
        // Range is the low 5 bits of word 2. Item 0 alone gets 3 more while findItem(18, 1) is not
        // -1.
        return (short) ((itemData[4 * n + 2] & 0x1F) + ((n == 0 && findItem(18, 1) != -1) ? 3 : 0));
    }

    private static boolean isBlockingTile(final int n) {
        if (expectedCheck5 != Checksums.tileGrid[5]) {
            return false;
        }
        // itemInfo holds tileStride bytes per tile, and bit 0 of byte 3 is the blocking flag.
        return (itemInfo[n * tileStride + 3] & 0x1) > 0;
    }

    private static boolean isMarkedTile(final int n) {
        if (expectedCheck4 != Checksums.tileGrid[4]) {
            return false;
        }
        return (itemInfo[n * tileStride + 4] & 0x1) > 0;
    }

    private static byte getTileHeight(final int n) {
        if (expectedCheck6 != Checksums.tileGrid[6]) {
            return 0;
        }
        // Bits 1 to 3 of byte 3 give a base of 0 to 7, and the per-tile fileBuffer value is added
        // to it.
        return (byte) ((itemInfo[n * tileStride + 3] >> 1 & 0x7) + fileBuffer[n]);
    }

    private static byte getTileDepth(final int n) {
        if (expectedCheck2 != Checksums.tileGrid[2]) {
            return 0;
        }
        // Bits 4 to 6 of byte 5 give a base of 0 to 7, and the per-tile pieceColor value is added
        // to it.
        return (byte) ((itemInfo[n * tileStride + 5] >> 4 & 0x7) + pieceColor[n]);
    }

    @Override
    public final void keyPressed(final int n) {
        if (expectedCheck4 != Checksums.tileGrid[4]) {
            return;
        }
        if (screenState == -1) {
            return;
        }
        // After a game over, the first key on screen 0 only restarts: bossHealth goes back to 2,
        // state 0 is prepared again, and the key does nothing else.
        if (screenState == 0 && gameOver) {
            bossHealth = 2;
            prepareState(nextState = 0);
            gameOver = false;
            return;
        }
        if (screenState == 0) {
            if (n >> 4 == 3) {
                // Digit keys have codes 48 to 57, which all satisfy n >> 4 == 3. Their low nibble,
                // 0 to 9, is shifted into the buffer, so the last eight digits sit in its nibbles,
                // newest lowest. For example, typing 1 then 2 leaves ...0x12 in the low byte.
                cheatBuffer = (cheatBuffer << 4) + (n & 0xF);
                System.out.println("(cheat_data & cheatMask[i]) : " + (cheatBuffer & cheatMasks[0]));
                for (int i = 0; i < 5; ++i) {
                    // Each mask selects how many of the most recent digits are compared with the
                    // matching entry in cheatCodes.
                    if ((cheatBuffer & cheatMasks[i]) == cheatCodes[i]) {
                        System.out.println("cheat " + i);
                        // Code 0 sets bonusGold to 100000 and asks for a redraw.
                        if (i == 0) {
                            bonusGold = 100000;
                            needsRedraw = true;
                        }
                    }
                }
            } else {
                // Any key outside codes 48 to 63 resets the buffer to -1, so a code only matches
                // if its digits are typed without another key in between.
                cheatBuffer = -1;
            }
        }
        // Cheat digits are still collected above, but game keys are dropped while inputBlocked is
        // set or while screen 6 has a nonzero busyFlag.
        if ((screenState == 6 && busyFlag != 0) || inputBlocked) {
            return;
        }
        final int gameKey;
        switch (gameKey = lookupEntry(n)) {
            case 1:
            case 2:
            case 5:
            case 6: {
                // The hold start time is recorded only on screens 0 and 6. The pending direction
                // is kept on every screen until keyReleased clears it.
                if (screenState == 0 || screenState == 6) {
                    lastKeyTime = System.currentTimeMillis();
                    keyHeld = true;
                }
                pendingKey = gameKey;
                return;
            }
            case 8: {
                handleFireKey(false);
                return;
            }
            case 120: {
                handleSoftKeyLeft();
                return;
            }
            case 121: {
                handleSoftKeyRight();
                return;
            }
            default: {
                switch (screenState) {
                    case 0: {
                        if (busy || dragging) {
                            break;
                        }
                        if (n == 42) {
                            cameraShake = 1;
                        }
                        if (n == 48) {
                            final short item;
                            // The cursor cell is the player's pixel position divided by the tile
                            // size, plus the cursor offset, so tileWidth and tileHeight must be
                            // nonzero. A result of -100 means no item, and 0 is skipped as well.
                            if ((item = findItemAt((short) (cursorX2 + playerX / tileWidth), (short) (cursorY2 + playerY / tileHeight))) != -100 && item != 0) {
                                final int value;
                                if ((value = getSlopeHeight(item)) > 0) {
                                    // A slope value from 1 to 29 starts scene 408, 30 to 49 starts
                                    // 409, and 50 or more starts 410.
                                    startScene((value >= 30) ? ((value >= 50) ? 410 : 409) : 408, (short) 0, (byte) 2);
                                }
                            }
                        }
                        // '#' starts a drag only when nothing is busy and a path exists. Setting
                        // busy and dragging makes later screen-0 keys break out at the check
                        // above.
                        if (n == 35 && busyFlag == 0 && !busy && pathBuffer != null) {
                            busy = true;
                            dragging = true;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (n == 48) {
                            // Slot indices are taken modulo 110. A result of 100 means no sprite
                            // was chosen, and the key has no effect.
                            if ((chosenSprite = (short) (getInventorySlot(busyFlag, cursorX2, cursorY2) % 110)) == 100) {
                                break;
                            }
                            final byte b = itemInfo[actorStates[chosenSprite * 2] * tileStride + 2];
                            if (chosenSprite != 100) {
                                // This is a ceiling division of the count by the per-tile value b,
                                // which must not be 0. For example, a count of 7 with b = 3 gives
                                // 3.
                                loadTile(actorStates[chosenSprite * 2], (short) ((actorStates[chosenSprite * 2 + 1] + b - 1) / b), fileBuffer[actorStates[chosenSprite * 2]], pieceColor[actorStates[chosenSprite * 2]]);
                                // Keeps the screen that was active before moving to state 16.
                                defaultState = screenState;
                                nextState = 16;
                                break;
                            }
                            break;
                        } else {
                            if (n != 42) {
                                break;
                            }
                            // '*' held on screen 6 stamps the start time. Releasing it clears the
                            // stamp again.
                            downHeld = true;
                            startTime = System.currentTimeMillis();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void keyReleased(final int n) {
        if (expectedCheck4 != Checksums.tileGrid[4]) {
            return;
        }
        // Any release clears pendingKey, even when the released key is not the pending one.
        pendingKey = 0;
        if (n == 42) {
            downHeld = false;
            startTime = 0L;
        }
    }

    @Override
    public final void paint(final Graphics g) {
        if (expectedCheck3 != Checksums.tileGrid[3]) {
            return;
        }
        // The frame's Graphics is stored before updating, so updateGame and render draw through
        // the same object. Each step has its own catch, so a failed update still renders.
        backGraphics = g;
        try {
            updateGame();
        } catch (Exception ex3) {
           System.out.println("U" + ex3.toString());
        }

        try {
            render();
        } catch (Exception ex2) {
            ex2.printStackTrace();
            System.out.println("R " + ex2.toString());
        }
    }

    private static void unloadImage(final int n) {
        if (expectedCheck6 != Checksums.tileGrid[6]) {
            return;
        }
        if (images[n] != null) {
            images[n] = null;
            // Dropping the cached reference and then collecting lets the platform reclaim the
            // image memory before the next load.
            System.gc();
        }
    }

    private static Image loadImage(final int n) {
        if (expectedCheck5 != Checksums.tileGrid[5]) {
            return null;
        }
        if (images[n] == null) {
            try {
                // Images load from "/<n>.png". If the load fails, the slot stays null, the method
                // returns null, and the next call tries again.
                images[n] = Image.createImage("/" + n + ".png");
            } catch (IOException ignored) {
            }
        }
        return images[n];
    }

    private static void drawImageClipped(final Graphics graphics, final int i, final int j, final int k, final int m, final int[] clip) {
        if (expectedCheck5 != Checksums.tileGrid[5]) {
            return;
        }
        final Image loadImage = loadImage(i);
        applyClip(graphics, clip);
        final int n = j + getOffsetX(loadImage.getWidth(), m);
        final int n2 = k + getOffsetY(loadImage.getHeight(), m);
        // clipRect only narrows the clip that applyClip set. Drawing is skipped once the
        // intersected clip has no width.
        graphics.clipRect(n, n2, loadImage.getWidth(), loadImage.getHeight());
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(loadImage, n, n2, 0);
        }
    }

    private static short getSpriteWidth(final int n) {
        if (expectedCheck0 != Checksums.tileGrid[0]) {
            return 0;
        }
        return boxData[(n << 2) + 2];
    }

    private static short getSpriteHeight(final int n) {
        if (expectedCheck7 != Checksums.tileGrid[7]) {
            return 0;
        }
        return boxData[(n << 2) + 3];
    }

    private static void drawTile(final Graphics graphics, final int n, final int j, final int k, final int m, final int[] array) {
        if (expectedCheck6 != Checksums.tileGrid[6]) {
            return;
        }
        if (n == -1) {
            return;
        }
        final byte n2;
        final Image loadImage = loadImage(n2 = cacheBuffer[n]);
        final int n3 = n << 2;
        // boxData holds 4 shorts per frame: source x, source y, width, height. The image is drawn
        // shifted by minus the source position, so only that region shows through the clip.
        drawImageAt(graphics, loadImage, boxData[n3 + 0], boxData[n3 + 1], boxData[n3 + 2], boxData[n3 + 3], j, k, m, array);
    }

    private static void drawImageAt(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int j, final int k, final int m, final int[] clip) {
        if (expectedCheck7 != Checksums.tileGrid[7]) {
            return;
        }
        applyClip(graphics, clip);
        final int n5 = j + getOffsetX(n3, m);
        final int n6 = k + getOffsetY(n4, m);
        graphics.clipRect(n5, n6, n3, n4);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, n5 - n, n6 - n2, 0);
        }
    }

    private static void drawSpriteParts(final Graphics graphics, final int n, final int j, final int k, final int n2, final int[] array) {
        if (expectedCheck1 != Checksums.tileGrid[1]) {
            return;
        }
        if (n == -1) {
            return;
        }
        int n3 = 0;
        // animStart[n] is the first part of sprite n. animFrames2 holds 4 shorts per part (frame,
        // dx, dy, ...), and the list ends at a negative frame id.
        for (int n4 = animStart[n]; (n3 = animFrames2[(n4 << 2) + 0]) >= 0; ++n4) {
            // The clip is reset for every part because clipRect can only shrink it.
            graphics.setClip(array[0], array[1], array[2] - array[0], array[3] - array[1]);
            final int i = n3 << 2;
            final byte imageId;
            final Image loadImage = loadImage(imageId = cacheBuffer[n3]);
            final short n5 = boxData[i + 2];
            final short n6 = boxData[i + 3];
            final short n7 = bulletYs[n3];
            // With n2 == 1, the part is mirrored: x is reflected across j using the width and
            // twice dx.
            final int n8 = (n2 == 1) ? (j - (n5 + (animFrames2[(n4 << 2) + 1] << 1))) : j;
            final int n9 = k;
            final int n10 = (n2 == 1) ? (n8 - (loadImage(imageId).getWidth() - boxData[i + 0] - n5) + getOffsetX(n5, 0)) : (n8 - boxData[i + 0] + getOffsetX(n5, 0));
            final int n11 = n9 - boxData[i + 1] + getOffsetY(n6, 0);
            // The clip height is min(h, max(-dy, 0)), so parts with dy >= 0 get no height and are
            // not drawn. For example, dy = -5 with h = 12 gives 5.
            graphics.clipRect(n8 + animFrames2[(n4 << 2) + 1], n9 + animFrames2[(n4 << 2) + 2], n5, Math.min(n6, Math.max(-animFrames2[(n4 << 2) + 2], 0)));
            if ((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
                // When the n2 == 1 test and the bulletYs flag disagree, image 33 replaces image 7
                // and image 34 replaces any other image.
                if ((n2 == 1 && n7 == 0) || (n2 == 0 && n7 != 0)) {
                    graphics.drawImage((imageId != 7) ? loadImage(34) : loadImage(33), n10 + animFrames2[(n4 << 2) + 1], n11 + animFrames2[(n4 << 2) + 2], 0);
                } else {
                    graphics.drawImage(loadImage, n10 + animFrames2[(n4 << 2) + 1], n11 + animFrames2[(n4 << 2) + 2], 0);
                }
            }
        }
    }

    private static int getOffsetX(final int n, final int n2) {
        if (expectedCheck4 != Checksums.tileGrid[4]) {
            return 0;
        }
        // The bits match the Graphics anchors: HCENTER (1) shifts by half the size and RIGHT (8)
        // by the full size. For example, width 30 with HCENTER gives -15.
        if ((n2 & 0x1) == 0x1) {
            return -(n >>> 1);
        }
        if ((n2 & 0x8) == 0x8) {
            return -n;
        }
        return 0;
    }

    private static int getOffsetY(final int n, final int n2) {
        if (expectedCheck1 != Checksums.tileGrid[1]) {
            return 0;
        }
        // VCENTER (2) shifts by half the height and BOTTOM (32) by the full height.
        if ((n2 & 0x2) == 0x2) {
            return -(n >>> 1);
        }
        if ((n2 & 0x20) == 0x20) {
            return -n;
        }
        return 0;
    }

    /**
     * The file starts with a count byte and then that many int sizes. The first b sizes, plus 1
     * each when b2 is set, are summed, and the remaining size ints are skipped with them. For
     * example, a count of 3, b = 1, size 10 and b2 set give n = 11, so 19 bytes are skipped.
     */
    private static byte[][] loadTable(final String s, final byte b, final boolean b2) {
        if (expectedCheck7 != Checksums.tileGrid[7]) {
            return null;
        }
        int n = 0;
        try {
            final DataInputStream dataInputStream = openResource(s);
            final byte byte1 = dataInputStream.readByte();
            for (int i = 0; i < b; ++i) {
                n += dataInputStream.readInt() + (b2 ? 1 : 0);
            }
            dataInputStream.skip((byte1 - b) * 4 + n);
            if (b2) {
                // The level's byte is always consumed to keep the stream aligned. After a game
                // over the current friction is kept instead.
                if (!gameOver) {
                    friction = dataInputStream.readByte();
                } else {
                    dataInputStream.readByte();
                }
                tileData[difficulty2] = friction;
            }
            // Java evaluates dimensions left to right, so rows are read first and then columns.
            // Every row is read with the width of row 0.
            final byte[][] array = new byte[dataInputStream.readShort()][dataInputStream.readShort()];
            int n2 = 0;
            while (true) {
                if (n2 >= array.length) {
                    // blockedFlags marks levels whose extra item records were already appended, so
                    // loading a level again does not append them twice.
                    if (b2 && blockedFlags[difficulty2] == 0) {
                        blockedFlags[difficulty2] = 1;
                        final short short1 = dataInputStream.readShort();
                        for (int j = 0; j < short1; ++j) {
                            itemData = insertShorts(itemData, readShorts(dataInputStream, 4), itemData.length, 0, 4);
                        }
                    }
                    dataInputStream.close();
                    return array;
                }
                array[n2] = readBytes(dataInputStream, array[0].length);
                ++n2;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * "t" holds three sections. Each has an unsigned count byte, two short arrays of that length
     * and a byte array of that length.
     */
    private static void loadTextTables() throws Exception {
        if (expectedCheck3 != Checksums.tileGrid[3]) {
            return;
        }
        Object reserved = null;
        final DataInputStream stream = openResource("t");
        for (int i = 0; i < 3; ++i) {
            final short unsignedByte;
            final short[][] table = new short[2][unsignedByte = toUnsignedByte(stream.readByte())];
            table[0] = readShorts(stream, unsignedByte);
            table[1] = readShorts(stream, unsignedByte);
            if (i == 0) {
                collisionTableNormal = readBytes(stream, unsignedByte);
                capTiles = new byte[3];
                // If a value 14, 15 or 16 appears several times, the last index wins. Note the
                // order: 14 goes to slot 0, 16 to slot 1, 15 to slot 2.
                for (int j = 0; j < collisionTableNormal.length; ++j) {
                    if (collisionTableNormal[j] == 14) {
                        capTiles[0] = (byte) j;
                    }
                    if (collisionTableNormal[j] == 15) {
                        capTiles[2] = (byte) j;
                    }
                    if (collisionTableNormal[j] == 16) {
                        capTiles[1] = (byte) j;
                    }
                }
            } else if (i == 1) {
                collisionTableLow = readBytes(stream, unsignedByte);
            } else {
                collisionTableHigh = readBytes(stream, unsignedByte);
            }
            switch (i) {
                case 0: {
                    dataTableA = table;
                    break;
                }
                case 1: {
                    collisionGrid = table;
                    break;
                }
                case 2: {
                    dataTableC = table;
                    break;
                }
            }
        }
    }

    private static DataInputStream openResource(final String s) {
        if (expectedCheck3 != Checksums.tileGrid[3]) {
            return null;
        }
        // The whole resource is copied into memory so that skip and reads work on a byte array.
        // Any failure, including a missing resource, returns null.
        final InputStream resourceAsStream = ((Object) GameMidlet.midlet).getClass().getResourceAsStream("/" + s);
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final int n;
            final byte[] array = new byte[n = 1024];
            int read;
            while ((read = resourceAsStream.read(array)) != -1) {
                byteArrayOutputStream.write(array, 0, read);
            }
            return new DataInputStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static byte[] readBytes(final DataInputStream dataInputStream, final int n) throws Exception {
        if (expectedCheck2 != Checksums.tileGrid[2]) {
            return null;
        }
        final byte[] array = new byte[n];
        dataInputStream.read(array);
        return array;
    }

    private static short[] readShorts(final DataInputStream dataInputStream, final int n) throws Exception {
        if (expectedCheck1 != Checksums.tileGrid[1]) {
            return null;
        }
        final short[] array = new short[n];
        for (int i = 0; i < n; ++i) {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }

    private static int negShift(final int n, final int n2) {
        if (expectedCheck0 != Checksums.tileGrid[0]) {
            return 0;
        }
        // comboWindow[n] is used as a shift count. For example, a shift of 1 on a width of 20
        // returns -10.
        return -(n2 >>> GameCanvas.comboWindow[n]);
    }

    private static boolean clipIntersects(final int[] array) {
        if (expectedCheck1 != Checksums.tileGrid[1]) {
            return false;
        }
        // Rectangles are {left, top, right, bottom}. They must overlap by a positive area, so
        // edges that only touch do not count.
        final int left = Math.max(array[0], GameCanvas.activeIndices[0]);
        final int top = Math.max(array[1], GameCanvas.activeIndices[1]);
        final int right = Math.min(array[2], GameCanvas.activeIndices[2]);
        final int bottom = Math.min(array[3], GameCanvas.activeIndices[3]);
        return right > left && bottom > top;
    }

    private static void applyClip(final Graphics graphics, final int[] array) {
        if (expectedCheck2 != Checksums.tileGrid[2]) {
            return;
        }
        // When the rectangle misses the active area, the existing clip is left unchanged.
        if (clipIntersects(array)) {
            graphics.setClip(array[0], array[1], array[2] - array[0], array[3] - array[1]);
        }
    }

    private static int drawGlyph(final Graphics graphics, final int n, final int x, final int y, final int n2, final int[] clip) {
        if (expectedCheck3 != Checksums.tileGrid[3]) {
            return 0;
        }
        // Column masks, most significant bit first.
        final int[] array = {128, 64, 32, 16, 8, 4, 2, 1};
        final int n3 = getGlyphWidth(n);
        // Negative codes draw nothing and only advance by bgDelay.
        if (n >= 0) {
            final int n4 = x + negShift(n2 & 0x3, n3);
            final int n5 = y + negShift(n2 >>> 2, actionAmount);
            // Codes up to 126 are cut from images[3] using the per-glyph offsets, with a clip
            // height of 10.
            if (n <= 126) {
                graphics.setClip(n4, n5, GameCanvas.glyphWidths[n], 10);
                graphics.drawImage(GameCanvas.images[3], n4 - GameCanvas.glyphOffsetX[n], n5 - GameCanvas.glyphOffsetY[n], 20);
            } else {
                try {
                    final int[] array2 = new int[100];
                    // Larger codes come from fontBitmap: 2 bytes per row and frameCounter rows,
                    // where the first byte covers 8 columns and the second the rest. frameCounter
                    // must stay at most 10 to fit array2. For example, with 10, code 127 starts at
                    // byte 20.
                    int n6 = (n - 126) * 2 * GameCanvas.frameCounter;
                    for (int i = 0; i < GameCanvas.frameCounter; ++i) {
                        final byte b2 = GameCanvas.fontBitmap[n6++];
                        for (int j = 0; j < 8; ++j) {
                            if ((b2 & array[j]) == array[j]) {
                                // -1 is an opaque white ARGB pixel, and 0 is fully transparent
                                // under drawRGB with alpha.
                                array2[i * GameCanvas.frameCounter + j] = -1;
                            } else {
                                array2[i * GameCanvas.frameCounter + j] = 0;
                            }
                        }
                        final byte b3 = GameCanvas.fontBitmap[n6++];
                        for (int k = 0; k < GameCanvas.frameCounter - 8; ++k) {
                            if ((b3 & array[k]) == array[k]) {
                                array2[i * GameCanvas.frameCounter + k + 8] = -1;
                            } else {
                                array2[i * GameCanvas.frameCounter + k + 8] = 0;
                            }
                        }
                    }
                    graphics.setClip(n4, n5, GameCanvas.frameCounter, GameCanvas.frameCounter);
                    graphics.drawRGB(array2, 0, GameCanvas.frameCounter, n4, n5, GameCanvas.frameCounter, GameCanvas.frameCounter, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return GameCanvas.frameCounter;
            }
        }
        return n3;
    }

    private static void loadTileData() {
        if (Checksums.tileGrid[1] != expectedCheck1) {
            return;
        }
        try {
            final DataInputStream dataInputStream = openResource("d");
            // Every array is prefixed by its length as a short. On failure, fields read before the
            // error keep their new values.
            GameCanvas.itemInfo = readBytes(dataInputStream, dataInputStream.readShort());
            GameCanvas.animSequence = readBytes(dataInputStream, dataInputStream.readShort());
            GameCanvas.cellData = readBytes(dataInputStream, dataInputStream.readShort());
            GameCanvas.cellOffsets2 = readShorts(dataInputStream, dataInputStream.readShort());
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    private static void loadSpriteData() {
        if (expectedCheck4 != Checksums.tileGrid[4]) {
            return;
        }
        try {
            final DataInputStream dataInputStream = openResource("q");
            // Same layout as "d": each array is preceded by a short length.
            GameCanvas.frameHeights = readShorts(dataInputStream, dataInputStream.readShort());
            GameCanvas.frameWidths = readShorts(dataInputStream, dataInputStream.readShort());
            GameCanvas.itemData = readShorts(dataInputStream, dataInputStream.readShort());
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    private static int getGlyphWidth(final int n) {
        if (expectedCheck2 != Checksums.tileGrid[2]) {
            return 0;
        }
        if (n < 0) {
            return GameCanvas.bgDelay;
        }
        return GameCanvas.glyphWidths[n];
    }

    private static int getTextWidth(final int n) {
        if (expectedCheck0 != Checksums.tileGrid[0]) {
            return 0;
        }
        // String n spans textOffsets[n] up to textOffsets[n + 1], so textOffsets needs one more
        // entry than there are strings.
        return measureShortsWidth(GameCanvas.colIndex, GameCanvas.textOffsets[n], GameCanvas.textOffsets[n + 1]);
    }

    private static int measureBytesWidth(final byte[] array, final int n, final int n2) {
        if (expectedCheck3 != Checksums.tileGrid[3]) {
            return 0;
        }
        int n3 = 0;
        if (n < n2) {
            // Glyphs are separated by 1 - bgCount pixels, and the trailing gap is removed. For
            // example, widths 5 and 6 with bgCount 0 give 12. An empty range gives 0.
            final int n4 = 1 - GameCanvas.bgCount;
            for (int i = n; i < n2; ++i) {
                n3 += getGlyphWidth(array[i]) + n4;
            }
            n3 -= n4;
        }
        return n3;
    }

    private static int measureShortsWidth(final short[] array, final int n, final int n2) {
        if (expectedCheck4 != Checksums.tileGrid[4]) {
            return 0;
        }
        int n3 = 0;
        if (n < n2) {
            final int n4 = 1 - GameCanvas.bgCount;
            for (int i = n; i < n2; ++i) {
                n3 += getGlyphWidth(array[i]) + n4;
            }
            n3 -= n4;
        }
        return n3;
    }

    private static int getLineHeight() {
        if (expectedCheck6 != Checksums.tileGrid[6]) {
            return 0;
        }
        // Line height is bgIndex plus 2 pixels of spacing.
        return GameCanvas.bgIndex + 2;
    }

    private static void drawTextLine(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int[] array) {
        if (expectedCheck2 != Checksums.tileGrid[2]) {
            return;
        }
        // -1 means no text.
        if (n == -1) {
            return;
        }
        drawTextShorts(graphics, GameCanvas.colIndex, GameCanvas.textOffsets[n], GameCanvas.textOffsets[n + 1], n2, n3, n4, array);
    }

    private static void drawTextBytes(final Graphics graphics, final byte[] array, final int n, final int n2, int x, int y, final int n3, final int[] array2) {
        if (expectedCheck2 != Checksums.tileGrid[2]) {
            return;
        }
        if ((n3 & 0x3) != 0x0) {
            // The low 2 bits select the horizontal anchor and the higher bits the vertical one.
            x += negShift(n3 & 0x3, measureBytesWidth(array, n, n2));
        }
        if (n3 >>> 2 != 0x0) {
            y += negShift(n3 >>> 2, GameCanvas.bgIndex);
        }
        for (int i = n; i < n2; ++i) {
            // The advance matches the measured spacing, so an anchored line ends where it was
            // measured to end.
            x += 1 - GameCanvas.bgCount + drawGlyph(graphics, array[i], x, y, 0, array2);
        }
    }

    private static void drawTextShorts(final Graphics graphics, final short[] array, final int n, final int n2, int x, int y, final int n3, final int[] array2) {
        if (expectedCheck4 != Checksums.tileGrid[4]) {
            return;
        }
        if ((n3 & 0x3) != 0x0) {
            x += negShift(n3 & 0x3, measureShortsWidth(array, n, n2));
        }
        if (n3 >>> 2 != 0x0) {
            y += negShift(n3 >>> 2, GameCanvas.bgIndex);
        }
        for (int i = n; i < n2; ++i) {
            x += 1 - GameCanvas.bgCount + drawGlyph(graphics, array[i], x, y, 0, array2);
        }
    }

}
