import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int[] cheatCodes = new int[]{3704372, 120751204, 3511862, 418649, 7807539};
    private static final int[] cheatMasks;
    static int frameCounter;
    public static final GameCanvas instance;
    public static boolean   needsRedraw;
    public static boolean   exitRequested;
    public static boolean   paused;
    public static boolean   gameOver;
    public static boolean   levelComplete;
    public static byte      difficulty;
    public static byte      cursorCol2;
    public static byte      graphicsMode;
    public static short     screenState;
    public static short     nextState;
    public static byte      cursorDir;
    public static short[]   animationFrames;
    public static short[]   gemBuffer;
    public static int       blockCount;
    public static int       cursorY;
    public static boolean   isRunning;
    public static boolean   isLoaded;
    private static short    busyFlag;
    private static short    cameraY2;
    private static short    cursorPixelY;
    private static byte[]   pathBuffer;
    private static byte     animFrame2;
    private static byte     cursorCol3;
    private static short    ballX;
    private static short    ballY;
    private static short    selectedIndex;
    private static short    ballVy;
    private static boolean  hasTarget;
    private static boolean  actionAnimating;
    private static boolean  firstStep;
    private static boolean  actionPending;
    private static boolean  bossActive;
    private static boolean  downHeld;
    private static long     startTime;
    private static short    comboCount;
    private static int      frameCounter2;
    private static int      idleTicks;
    public static int playerX;
    public static int playerY;
    public static int tileSize;
    private static int cameraX;
    private static int cameraY;
    private static int mapWidth;
    private static int mapHeight;
    private static int levelWidth;
    private static int levelHeight;
    private static int savedCol;
    private static int keyState;
    private static int lastKey;
    private static int lastTouchY;
    public static int tileWidth;
    public static int tileHeight;
    public static int boardTop;
    public static int boardLeft;
    public static short[][] dataTableA;
    public static short[][] collisionGrid;
    public static short[][] dataTableC;
    public static short[][] activeEdgeTable;
    private static int boardCols;
    private static int boardRows;
    private static int[] columnHeights;
    private static int[] frameTimes;
    public static short bossHealth;
    public static byte difficulty2;
    public static byte friction;
    public static byte[][] mapGrid;
    public static byte[][] blockMap;
    public static short mapOffsetX;
    public static short mapHeight2;
    public static byte[][][] animFrames;
    public static byte[][][] cachedGrids;
    public static byte[] tileData;
    private static short bossHp;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    private static byte[] cellsTypeOne;
    private static byte[] cellsTypeFour;
    private static byte[] cellsTypeSeven;
    private static byte[] frameData;
    private static byte[] fontData;
    private static int pendingKey;
    public static long elapsedTicks;
    public static boolean busy;
    public static boolean dragging;
    public static boolean attackMode;
    public static int bonusGold;
    public static int coins;
    public static byte lives;
    public static int bonusScore;
    public static int enemiesKilled;
    public static byte countA;
    public static byte ammo;
    public static byte coinCount;
    public static byte ammoCount;
    public static short currentCell;
    public static short currentItem;
    public static short[] cellIds;
    public static short[] cellValues;
    public static short[] frameWidths;
    public static short[] frameHeights;
    public static short[] itemData;
    public static byte[] animSequence;
    public static byte tileStride;
    public static byte[] itemInfo;
    public static byte[] cellData;
    public static short[] cellOffsets2;
    public static byte[] dialogText;
    public static byte[] blockedFlags;
    public static short[] activeUnits;
    public static short[] actorStates;
    public static byte[] actorPositions;
    public static byte[] blockedCells;
    public static int animFrame;
    public static int menuCount;
    public static int cursorX2;
    public static int cursorY2;
    public static final int[] colorTable;
    public static final int[] borderIndices;
    public static int[] activeIndices;
    public static byte[] levelTypeMap;
    private static byte[] collisionTable;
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
    public static byte[] scrollBarTiles;
    public static long lastKeyTime;
    public static boolean keyHeld;
    public static short cameraZoom;
    public static int battleTurn;
    public static int enemyCount;
    public static int frameCount;
    public static int currentFrame;
    public static boolean aiEnabled;
    public static boolean exitRequested2;
    public static int frameCount2;
    public static boolean dirty;
    public static int moveCount;
    public static int firstIndex;
    public static byte[] fileBuffer;
    public static byte[] pieceColor;
    public static short cursorX;
    public static byte[] scoreBuffer;
    public static boolean debugMode;
    public static int hudScale;
    public static int savedSelection;
    public static short checkpoint;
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
    public static int animStep;
    public static boolean boardChanged;
    public static int hoverIndex;
    public static int focusIndex;
    public static int dragIndex;
    public static short choicePromptId;
    public static short[] optionIds;
    public static short[] optionRows;
    public static short gravityScale;
    public static short lastTapY;
    public static int menuCursor;
    public static boolean hasWon;
    public static boolean hasLost;
    public static int menuIndex;
    public static int menuScene;
    public static int cardColumn;
    public static int baseCol;
    public static int bonusMultiplier;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static int missCount;
    public static byte[] fxData;
    public static byte[] bgmData;
    public static short playerHealthMax;
    public static short bossX;
    public static byte ammoType;
    public static byte itemIndex;
    public static byte actionMode;
    public static byte actionAmount;
    public static short bossY;
    public static short goldCost;
    public static byte animTimer;
    public static byte animFrameIndex;
    public static byte colIndex2;
    public static byte flashState;
    public static byte pageIndex;
    public static short chosenSprite;
    public static short labelX;
    public static short labelY;
    public static short lavaLevel;
    public static short defaultState;
    private static short[] highlightCells;
    private static short descTextId;
    public static boolean actorMoved;
    private static final byte[] encodedText;
    private static volatile int mapIndex;
    public static int activeSlot;
    public static Entity[] buttons;
    private static byte[] fontBitmap;
    public static int seedX = 65182;
    public static int seedY = 14146;
    public static int seedZ = 309;
    public static int seedW = 54460;
    public static int resetSeedX = 65182;
    public static int resetSeedY = 3641;
    public static int resetSeedZ = 46020;
    public static int resetSeedW = 13916;
   public static int gateZero = 65182;
   public static int gateOne = 14146;
   public static int guardAd = 46020;
    public static int expectedCheck0 = 65182;
    public static int expectedCheck1 = 14146;
    public static int expectedCheck2 = 309;
    public static int expectedCheck3 = 54460;
    public static int expectedCheck4 = 65182;
    public static int expectedCheck5 = 3641;
    public static int expectedCheck6 = 46020;
    public static int expectedCheck7 = 13916;
    public static int checksum2 = 309;
    public static int checksum3 = 54460;
    public static int checksum4 = 65182;
    public static int checksum5 = 3641;
    public static int checksum7 = 13916;
    public static int check0 = 65182;
    public static int check1 = 14146;
    public static int check2 = 309;
    public static int check3 = 54460;
    public static int check4 = 65182;
    public static int check5 = 3641;
    public static int check7 = 13916;
    public static int guardY = 14146;
    public static int guardAa = 54460;
    public static int guardAb = 65182;
    public static int checkFive = 3641;
    public static int guardAe = 13916;
    public static int checkTwo = 309;
    public static int guardX = 65182;
    public static int checkZero = 65182;
    public static int checkThree = 54460;
    public static int checkFour = 65182;
    public static int checkSix = 46020;
    public static int checkSeven = 13916;
    public static int gateTwo = 309;
    public static int gateThree = 54460;
    public static int gateFour = 65182;
    public static int gateFive = 3641;
    public static int gateSeven = 46020;
    public static int gateSix = 13916;


   /**
    * Only switches to full-screen mode. The static block builds the single shared instance, so all
    * state lives in the static fields.
    */
   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   // Each lookup yields 0 unless its guard value matches the integrity table.
   private static short getCellOffsetX(int index) {
      return guardAd != Checksums.tileGrid[6]?0:cellOffsets2[index * 2];
   }

   /**
    * Index 0 gets one extra unit while boardChanged is set. For example, a stored Y of 5 comes
    * back as 6. The sum is cast back to short, and the guard is tested before the array is read.
    */
   private static short getCellOffsetY(int index) {
      return (short)(gateOne != Checksums.tileGrid[1]?0:cellOffsets2[index * 2 + 1] + (index == 0 && boardChanged?1:0));
   }

   /**
    * itemData holds four shorts per slot, and only the high byte of the first one is used. It is
    * scaled by (5 + difficulty2) / 5, multiplying before dividing so that only the final step
    * truncates. With difficulty2 at 12, a high byte of 10 gives 10 * 17 / 5 = 34, and 3 gives 51 /
    * 5 = 10. A negative first entry keeps its sign through the shift.
    */
   private static int getScaledItemValue(short slot) {
      return gateZero != Checksums.tileGrid[0]?0:(itemData[slot * 4] >> 8) * (5 + difficulty2) / 5;
   }

   static {
      cheatMasks = new int[]{268435455, 268435455, 268435455, 268435455, 268435455};
      frameCounter = 10;
      // The instance is created before the assignments that follow it. Anything its constructor
      // ran would see those fields still at Java defaults (0, false, null). The constructor shown
      // reads none of them.
      instance = new GameCanvas();
      needsRedraw = true;
      exitRequested = true;
      paused = false;
      gameOver = false;
      levelComplete = false;
      difficulty = 1;
      cursorCol2 = 1;
      graphicsMode = 0;
      screenState = -2;
      nextState = -100;
      cursorDir = -100;
      animationFrames = null;
      gemBuffer = null;
      blockCount = 0;
      cursorY = 0;
      isRunning = false;
      isLoaded = false;
      busyFlag = 0;
      cameraY2 = 0;
      cursorPixelY = 0;
      pathBuffer = null;
      animFrame2 = -1;
      cursorCol3 = -1;
      ballX = 0;
      ballY = 0;
      selectedIndex = 0;
      ballVy = 100;
      hasTarget = false;
      actionAnimating = false;
      firstStep = false;
      actionPending = false;
      bossActive = false;
      downHeld = false;
      startTime = 0L;
      comboCount = 0;
      frameCounter2 = 0;
      idleTicks = 0;
      playerX = 0;
      playerY = 0;
      tileSize = 8;
      levelWidth = 0;
      levelHeight = 0;
      keyState = 0;
      lastTouchY = 0;
      boardTop = 8;
      boardLeft = 112;
      collisionGrid = null;
      dataTableC = null;
      bossHealth = 2;
      difficulty2 = 12;
      friction = 0;
      mapGrid = new byte[17][17];
      blockMap = new byte[17][17];
      mapOffsetX = 0;
      mapHeight2 = 0;
      cachedGrids = new byte[21][][];
      tileData = new byte[21];
      bossHp = 0;
      cellsTypeOne = new byte[0];
      cellsTypeFour = new byte[0];
      cellsTypeSeven = new byte[0];
      frameData = new byte[0];
      fontData = new byte[0];
      pendingKey = 0;
      elapsedTicks = 0L;
      busy = false;
      dragging = false;
      attackMode = false;
      bonusGold = 1000;
      coins = 0;
      lives = 1;
      bonusScore = 0;
      enemiesKilled = 100;
      countA = 0;
      ammo = 0;
      coinCount = 0;
      ammoCount = 0;
      currentCell = 1;
      currentItem = -1;
      tileStride = 6;
      dialogText = new byte[8];
      blockedFlags = new byte[21];
      animFrame = 0;
      menuCount = 2;
      cursorX2 = 0;
      cursorY2 = 0;
      colorTable = new int[]{0, 0, 176, 224};
      borderIndices = new int[]{0, 0, 192, 224};
      // This shares the colorTable array rather than copying it, so a write through either name
      // shows through the other.
      activeIndices = colorTable;
      // Values run from 0 to 20, the same span as the 21-entry cachedGrids, tileData and
      // blockedFlags arrays.
      levelTypeMap = new byte[]{0, 1, 6, 5, 9, 7, 16, 14, 4, 3, 2, 15, 4, 13, 11, 12, 10, 8, 6, 13, 13, 3, 17, 19, 20, 20};
      collisionTable = null;
      collisionTableNormal = null;
      collisionTableLow = null;
      collisionTableHigh = null;
      images = new Image[35];
      comboWindow = new int[]{31, 1, 0};
      lastKeyTime = 0L;
      keyHeld = true;
      cameraZoom = 0;
      battleTurn = 0;
      enemyCount = 0;
      frameCount = 0;
      currentFrame = -1;
      aiEnabled = false;
      exitRequested2 = true;
      frameCount2 = 0;
      dirty = false;
      moveCount = 0;
      firstIndex = 51;
      cursorX = 0;
      debugMode = false;
      hudScale = 5;
      savedSelection = 0;
      checkpoint = 0;
      frameDelay = 0;
      // Every row is a whole number of three-value groups: the first row holds eight, and the
      // shortest rows hold one.
      animTable = new short[][]{{18, 0, 0, 18, 3, 1, 50, 0, 2, 50, 3, 3, 18, 9, 4, 18, 6, 5, 50, 9, 6, 50, 6, 7}, {38, 12, 0, 38, 12, 0, 49, 14, 0, 20, 15, 0, 65, 15, 0}, {18, 19, 0, 34, 19, 0, 49, 38, 0, 20, 24, 0, 35, 24, 0}, {18, 26, 0, 34, 26, 0, 33, 28, 0, 20, 26, 0, 19, 30, 0}, {18, 31, 0, 34, 31, 0, 17, 33, 0, 20, 34, 0, 35, 34, 0}, {18, 41, 0, 34, 41, 0, 33, 43, 0, 20, 45, 0, 51, 45, 0}, {18, 48, 0, 34, 48, 0, 49, 50, 0, 20, 53, 0, 51, 53, 0}, {18, 56, 0, 34, 56, 0, 65, 58, 0, 20, 62, 0, 35, 62, 0}, {18, 64, 0, 34, 64, 0, 49, 66, 0, 20, 70, 0, 35, 70, 0}, {18, 72, 0, 34, 72, 0, 33, 74, 0, 20, 76, 0, 35, 76, 0}, {18, 78, 0, 34, 78, 0, 49, 80, 0, 20, 83, 0, 51, 83, 0}, {18, 86, 0, 34, 86, 0, 65, 88, 0, 20, 92, 0, 99, 92, 0}, {50, 98, 0}, {18, 101, 0, 35, 101, 0}, {18, 103, 0, 51, 103, 0}, {18, 106, 0, 83, 106, 0}, {18, 111, 0, 67, 111, 0}, {18, 115, 0, 51, 115, 0}, {18, 118, 0, 51, 118, 0}, {18, 121, 0, 51, 121, 0}, {18, 124, 0, 51, 124, 0}, {18, 127, 0, 51, 127, 0}, {18, 130, 0, 51, 130, 0}, {18, 133, 0, 51, 133, 0}, {18, 138, 0, 69, 138, 0}, {18, 142, 0, 69, 142, 0}, {18, 146, 0, 69, 146, 0}, {18, 150, 0, 53, 150, 0}, {18, 153, 0, 69, 153, 0}, {18, 157, 0, 69, 157, 0}, {18, 161, 0, 69, 161, 0}, {18, 165, 0, 69, 165, 0}, {18, 169, 0, 69, 169, 0}, {18, 173, 0, 69, 173, 0}, {18, 177, 0, 53, 177, 0}, {18, 180, 0, 53, 180, 0}, {18, 183, 0, 69, 183, 0}, {18, 187, 0, 21, 187, 0}, {18, 188, 0, 85, 188, 0}, {18, 193, 0, 21, 193, 0}, {18, 194, 0, 21, 194, 0}, {18, 195, 0, 21, 195, 0}, {18, 196, 0, 21, 196, 0}, {18, 197, 0, 21, 197, 0}, {18, 198, 0, 21, 198, 0}, {18, 199, 0}, {18, 200, 0}, {69, 205, 0}, {131, 209, 0}, {99, 217, 0}, {54, 223, 0}, {323, 226, 0}, {18, 203, 0}, {18, 204, 0}, {18, 202, 0}, {18, 201, 0}};
      actorFlags = new short[100];
      objectState = new byte[0];
      cheatBuffer = 0;
      deltaTime = 0;
      cursorCol = 0;
      cursorRow = 0;
      blinkCounter = 0;
      fadeActive = false;
      hideOverlay = false;
      cameraShake = 0;
      frameIndex2 = 0;
      columns = 1;
      animStep = 0;
      boardChanged = false;
      hoverIndex = -1;
      focusIndex = -1;
      dragIndex = -1;
      choicePromptId = -1;
      optionIds = null;
      optionRows = null;
      gravityScale = 0;
      lastTapY = 0;
      menuCursor = 0;
      hasWon = false;
      hasLost = false;
      menuIndex = 0;
      menuScene = -1;
      cardColumn = 0;
      baseCol = 0;
      bonusMultiplier = 0;
      bonusActive = false;
      bonusTimer = 0;
      missCount = 0;
      ammoType = 0;
      itemIndex = 0;
      actionMode = 0;
      actionAmount = 0;
      bossY = 0;
      goldCost = 0;
      animTimer = 0;
      animFrameIndex = 0;
      colIndex2 = 0;
      flashState = 0;
      pageIndex = 0;
      actorMoved = true;
      encodedText = new byte[]{-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8, 52, 2, 54, 5, 50, 1, 56, 6, 53, 8};
      mapIndex = 0;
      activeSlot = -1;
      buttons = null;
      // tileWidth and tileHeight must be set before boardCols and boardRows are worked out below.
      // Otherwise the divisions would use 0 and throw.
      tileWidth = 8;
      tileHeight = 8;
      dataTableA = null;
      // This copies the reference dataTableA holds right now, which is null. Assigning dataTableA
      // later does not update activeEdgeTable.
      activeEdgeTable = dataTableA;
      // Integer division with the tile width of 8 gives 175 / 8 + 3 = 21 + 3 = 24 columns. This
      // sizes columnHeights.
      boardCols = 175 / tileWidth + 3;
      // With the tile height of 8 this gives 207 / 8 + 3 = 25 + 3 = 28 rows, which sizes
      // frameTimes. Changing tileWidth or tileHeight later does not resize either array.
      boardRows = 207 / tileHeight + 3;
      columnHeights = new int[boardCols];
      frameTimes = new int[boardRows];
      int[] bounds = new int[]{0, 8, 176, 216};
   }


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
        // Range is the low 5 bits of word 2. Item 0 alone gets 3 more while findEntryIndex(18, 1) is not
        // -1.
        return (short) ((itemData[4 * n + 2] & 0x1F) + ((n == 0 && findEntryIndex(18, 1) != -1) ? 3 : 0));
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
            loadScreen(nextState = 0);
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
        // Cheat digits are still collected above, but game keys are dropped while actionAnimating is
        // set or while screen 6 has a nonzero busyFlag.
        if ((screenState == 6 && busyFlag != 0) || actionAnimating) {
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
                handleState(false);
                return;
            }
            case 120: {
                processStateA();
                return;
            }
            case 121: {
                processStateB();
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
                                if ((value = getScaledItemValue(item)) > 0) {
                                    // A slope value from 1 to 29 starts scene 408, 30 to 49 starts
                                    // 409, and 50 or more starts 410.
                                    showDialogue((value >= 30) ? ((value >= 50) ? 410 : 409) : 408, (short) 0, (byte) 2);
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
                            if ((chosenSprite = (short) (findUnitIndex(busyFlag, cursorX2, cursorY2) % 110)) == 100) {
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
        // The frame's Graphics is stored before updating, so updateGame and paintScreen draw through
        // the same object. Each step has its own catch, so a failed update still renders.
        backGraphics = g;
        try {
            updateGame();
        } catch (Exception ex3) {
           System.out.println("U" + ex3.toString());
        }

        try {
            paintScreen();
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
                scrollBarTiles = new byte[3];
                // If a value 14, 15 or 16 appears several times, the last index wins. Note the
                // order: 14 goes to slot 0, 16 to slot 1, 15 to slot 2.
                for (int j = 0; j < collisionTableNormal.length; ++j) {
                    if (collisionTableNormal[j] == 14) {
                        scrollBarTiles[0] = (byte) j;
                    }
                    if (collisionTableNormal[j] == 15) {
                        scrollBarTiles[2] = (byte) j;
                    }
                    if (collisionTableNormal[j] == 16) {
                        scrollBarTiles[1] = (byte) j;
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
        finally {
            try {
                resourceAsStream.close();
            }
            catch (Exception ex) {
            }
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
        // pendingKey 1 moves b back and 6 moves it forward, by one line normally and by a whole page
        // in state 9.
        if (pendingKey == 1) {
            if (b - 1 >= 0) {
                b = (short) (b - ((screenState != 9) ? 1 : maxVisibleLines));
            }
        } else if (pendingKey == 6) {
            // Moving forward is only allowed while at least one line remains below the window. A
            // page step can still overshoot, which the i+1 check in the draw loop absorbs.
            if (b <= s2.length - 2 - maxVisibleLines) {
                b = (short) (b + ((screenState != 9) ? 1 : maxVisibleLines));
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
            int sl = (frameData[1] + 1) * tileHeight + b * ((frameData[3] - frameData[1] - 1) * tileHeight)
                / (s2.length - 1);
            int sw = (frameData[3] - frameData[1] - 1) * tileHeight * maxVisibleLines / (s2.length - 1)
                + 1;
            // The thumb top is clamped so the thumb never runs past row frameData[3].
            drawScrollBar(g,
                boardTop + ((sl <= frameData[3] * tileHeight - sw) ? sl
                : frameData[3] * tileHeight - sw),
                sw,
                boardLeft + frameData[0] * tileWidth);
        }
        for (int i = b; i <= b + maxVisibleLines - 1; i++) {
            // Each line reads s2[i+1] as its end offset, so the last offset never starts a line.
            if (i + 1 < s2.length) {
                if (scrollMode == 0) {
                    drawTextShorts(g,
                        s1, s2[i], s2[i + 1],
                        box[0] + tileWidth,
                        box[1] + tileHeight + GameCanvas.getLineHeight() * (i - b),
                        scrollMode, box);
                } else if (scrollMode == 2) {
                    drawTextShorts(g,
                        s1, s2[i], s2[i + 1],
                        box[2],
                        box[1] + tileHeight + GameCanvas.getLineHeight() * (i - b),
                        scrollMode, box);
                } else {
                    // Any scrollMode other than 0 or 2 centres x between the box edges and adds
                    // the vertical centring spacing.
                    drawTextShorts(g,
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
            drawSprite(g, GameCanvas.scrollBarTiles[0], (short) 4, x,
                y);
            int yOffset = y;
            // A middle tile is added only while another tile plus the bottom cap still fit inside
            // the height.
            while (y + tileHeight * 2 < yOffset + height) {
                y += tileHeight;
                drawSprite(g, GameCanvas.scrollBarTiles[1], (short) 4, x,
                    y);
            }
            drawSprite(g, GameCanvas.scrollBarTiles[2], (short) 4, x,
                yOffset + height - tileHeight - 1);
        } else {
            // Short bars are drawn as two clipped halves: the top cap aligned to the top, and the
            // bottom cap aligned to the bottom edge. The clip is left set to the lower half on
            // return.
            g.setClip(x, y,
                GameCanvas.tileWidth, height / 2);
            g.drawImage(
                GameCanvas.loadImage(4),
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
                GameCanvas.loadImage(4),
                x - GameCanvas.getEdgeX(GameCanvas.scrollBarTiles[2],
                    GameCanvas.activeEdgeTable),
                y + height - GameCanvas.tileHeight
                - GameCanvas.getEdgeY(GameCanvas.scrollBarTiles[2],
                    GameCanvas.activeEdgeTable),
                0);
        }
    }

    /**
     * Index -1 means no text. Entry index spans textOffsets[index] up to
     * textOffsets[index+1], so index+1 must be inside the table. Returned offsets are shifted
     * by charStart.
     */
    private static short[] loadPathPoints(int index, int boxWidth) {
        if (checksum5 != Checksums.tileGrid[5]) {
            return null;
        }
        if (index == -1) {
            return null;
        }
        short charStart = textOffsets[index];
        short[] textArray = copyShortRange(colIndex, charStart,
            1, textOffsets[index + 1] - charStart);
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
                if (measureShortsWidth(s2, tmp, st) > boxWidth) {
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
                if (measureShortsWidth(s2, tmp, st) > boxWidth) {
                    curSegment[segmentIndex++] = tmp;
                    tmp = (short) (ed + 1);
                }
                ed = st;
            }
        }
        // The trailing text after the last marker gets the same overflow check as a marked line
        // end.
        if (measureShortsWidth(s2, tmp, st) > boxWidth) {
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
     * Queued script events run before applyStateChange, so a nextState they set takes effect in
     * the same frame. They are held back while a dialogue (state 7) is pending.
     */
    private static void updateGame() {
        if (checksum2 != Checksums.tileGrid[2]) {
            return;
        }
        if ((screenState == 0 || screenState == 14) && nextState != 7) {
            centerAndFix();
        }
        // This dialogue fires only once bonusScore reaches enemiesKilled with no script block
        // running, no pending state (-100) and no queued event.
        if (screenState == 0 && bonusScore >= enemiesKilled
            && enemyCount == 0 && nextState == -100 && currentItem == -1) {
            showDialogue(318, (short) 23, (byte) 2);
        }
        applyStateChange();
        if (!paused) {
            if (screenState == 0) {
                // Key input is ignored while busy or dragging is set.
                if (!busy && !dragging) {
                    handleKeys();
                }
                centerView();
                updateScrollWindow();
            }
            if (screenState == 6) {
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
        if (enemyCount != 0) {
            currentItem =
                toUnsignedByte(frameWidths[battleTurn + 2 + frameCount]);
            frameCount++;
            if (frameCount >= enemyCount) {
                battleTurn = 0;
                enemyCount = 0;
                frameCount = 0;
            }
        }
        if (currentItem == -1) {
            return;
        }
        nextState = 0;
        busy = false;
        // Event ids are read as unsigned bytes into frameHeights; an offset of -1 means the
        // id has no event.
        short wordIdx =
            frameHeights[toUnsignedByte(currentItem)];
        currentItem = -1;
        // 指令 13：事件块，其后列出的事件逐帧依次执行
        if (wordIdx != -1 && frameWidths[wordIdx] == 13) {
            battleTurn = wordIdx;
            enemyCount = frameWidths[wordIdx + 1];
            wordIdx = frameHeights[toUnsignedByte(frameWidths[battleTurn + 2])];
            frameCount = 1;
        }
        switch (GameCanvas.frameWidths[wordIdx]) {
            case 2:
                hasTarget = false;
                actionAnimating = false;
                bossActive = true;
                boardChanged = false;
                hoverIndex = -1;
                focusIndex = -1;
                cameraZoom = busyFlag;
                // Three fields are packed in itemData[cell*4]: bits 1-4, bits 5-7 and bits 8 and
                // up. E.g. 422 gives 3, 5 and 1 before the random terms are added.
                spawnEnemies(busyFlag != 0 && screenState != 14 ? 1 : 0,
                    itemData[currentCell
                        * 4] >> 1 & 15,
                    (itemData[currentCell
                        * 4] >> 5 & 7) + randomInt(countA + getBonusCount() + 1),
                    (itemData[currentCell
                        * 4] >> 8) + randomInt(difficulty2 * 2) - randomInt(5));
                sortMenuIds();
                if (busyFlag != 0
                    && screenState != 14) {
                    busyFlag = currentCell;
                    selectedIndex = getCellOffsetY(0);
                } else {
                    busyFlag = 0;
                    selectedIndex = 0;
                }
                cursorX2 = 0;
                cursorY2 = 0;
                Entity.playEffect(5);
                nextState = 6;
                return;
            case 3:
                // A target of -1 means the current cell. Bits 0-4 are kept and the value at +1
                // goes into bits 5 and up; e.g. word 71 with value 3 becomes 7|96 = 103.
                if (frameWidths[wordIdx + 2] == -1) {
                    itemData[currentCell
                        * 4 + 2] =
                        (short) ((itemData[currentCell
                            * 4 + 2]
                            & 31)
                            | (frameWidths[wordIdx + 1]
                            << 5));
                    return;
                }
                itemData[frameWidths[wordIdx + 2]
                    * 4 + 2] =
                    (short) ((itemData[frameWidths[wordIdx + 2]
                        * 4 + 2]
                        & 31)
                        | (frameWidths[wordIdx + 1]
                        << 5));
                return;
            case 4:
                // 得到资源
                short dataByte3;
                if ((dataByte3 =
                    GameCanvas.frameWidths[wordIdx + 1]) > 0) {
                    short getRes;
                    // Amounts over 50 raise the maximum tenfold instead of adding to the resource;
                    // e.g. 60 adds 600 to bonusGold.
                    if ((getRes = toUnsignedByte(dataByte3)) > 50) {
                        bonusGold += getRes * 10;
                    } else {
                        coins += getRes;
                    }
                    refreshCellPower(currentCell);
                    return;
                }
                // 负数
                switch (-dataByte3) {
                    case 1:
                        if (dialogText[0] == 2) {
                            currentItem = 281;
                        } else if (findEntryIndex(12, 1)
                            == -1) {
                            currentItem = 279;
                        } else {
                            removeEntry(12, 1);
                            mergeEntries((short) 0,
                                (short) 9, 1);
                            dialogText[0] =
                                (byte) 2;
                            bonusScore += 40;
                            currentItem = 280;
                        }
                        break;
                    case 3:
                        if (dialogText[2] == 2) {
                            currentItem = 284;
                        } else if (findEntryIndex(16, 1)
                            == -1) {
                            currentItem = 282;
                        } else {
                            removeEntry(16, 1);
                            dialogText[2] =
                                (byte) 2;
                            bonusScore += 50;
                            mergeEntries((short) 0,
                                (short) 14, 2);
                            currentItem = 283;
                        }
                        break;
                    case 4:
                        if (dialogText[3] != 2) {
                            showDialogue(
                                157, (short) 0, (byte) 2);
                            mergeEntries((short) 0,
                                (short) 15, 1);
                            dialogText[3] =
                                (byte) 2;
                            bonusScore += 50;
                            refreshCellPower(23);
                            if (dialogText[4] == 1) {
                                refreshCellPower(31);
                                currentItem =
                                    185;
                            }
                        }
                        break;
                    case 5:
                        if (findEntryIndex(19, 1)
                            == -1) {
                            currentItem = 285;
                        } else {
                            removeEntry(19, 1);
                            dialogText[4] =
                                (byte) 2;
                            bonusScore += 50;
                            mergeEntries((short) 0,
                                (short) 20, 1);
                            refreshCellPower(30);
                            currentItem = 286;
                        }
                        break;
                    case 6:
                        if (findEntryIndex(26, 1)
                            == -1) {
                            currentItem = 278;
                        } else {
                            removeEntry(26, 1);
                            dialogText[5] =
                                (byte) 2;
                            bonusScore += 50;
                            mergeEntries((short) 0,
                                (short) 23, 2);
                            refreshCellPower(32);
                            currentItem = 277;
                        }
                        break;
                    case 7:
                        if (findEntryIndex(11, 1)
                            == -1) {
                            currentItem = 287;
                        } else {
                            removeEntry(11, 1);
                            dialogText[6] =
                                (byte) 2;
                            bonusScore += 50;
                            setCellState(34, (short) 213);
                            currentItem = 213;
                        }
                        break;
                    case 8:
                        if (findEntryIndex(31, 1)
                            != -1 && cellData[findEntryIndex(31, 1) + 1]
                            >= 5) {
                            removeEntry(29, 1);
                            removeEntry(31, 1);
                            currentItem = 260;
                        } else {
                            currentItem = 259;
                        }
                        break;
                    case 9:
                        if (findEntryIndex(31, 1)
                            != -1 && cellData[findEntryIndex(31, 1) + 1]
                            >= 5) {
                            removeEntry(29, 1);
                            removeEntry(31, 1);
                            bonusScore += 50;
                            currentItem = 264;
                        } else {
                            currentItem = 263;
                        }
                        break;
                    case 10:
                        // 数量减为三分之二，最少为 1
                        for (int i = 0; i
                            < getCellOffsetY(
                            0);
                            ++i) {
                            byte iteration =
                                cellData[getCellOffsetX(
                                    0)
                                    + i * 2 + 1];
                            cellData[getCellOffsetX(
                                0) + i * 2 + 1] =
                                (byte) (iteration
                                    != 1 ? iteration * 2 / 3 : 1);
                        }
                        break;
                    case 11:
                        if (findEntryIndex(20, 1)
                            == -1) {
                            currentItem = 293;
                        } else {
                            removeEntry(20, 1);
                            setCellState(25, (short) 300);
                            setCellState(23, (short) 187);
                            currentItem = 294;
                        }
                        break;
                    case 12:
                        if (findEntryIndex(30, 1)
                            == -1) {
                            mergeEntries((short) 0,
                                (short) 28, 1);
                            if (findEntryIndex(30, 1)
                                != -1) {
                                for (int i = 0; i
                                    < getCellOffsetY(
                                    0);
                                    ++i) {
                                    // The id 6 to 10 rewrite scans pairs from index 0, not from
                                    // getCellOffsetX(0).
                                    if (cellData[i
                                        * 2] == 6) {
                                        cellData[i
                                            * 2] = 10;
                                    }
                                }
                            }
                            currentItem = 267;
                        } else {
                            currentItem = 268;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                short cell = GameCanvas.frameWidths[wordIdx + 1];
                short area = GameCanvas.frameWidths[wordIdx + 2];
                short column = GameCanvas.frameWidths[wordIdx + 3];
                short row = GameCanvas.frameWidths[wordIdx + 4];
                // Packs column into bits 0-4, row into bits 5-9 and area into bits 10 and up; e.g.
                // column 3, row 7, area 2 gives 3|224|2048 = 2275.
                itemData[cell * 4 + 1] =
                    (short) (column | (row << 5) | (area
                        << 10));
                // Cell 0 moves the cursor in pixels and starts dragging instead of refreshing
                // images.
                if (cell == 0) {
                    cameraY2 = (short) (column * tileWidth);
                    cursorPixelY = (short) (row * tileHeight);
                    dragging = true;
                    cursorDir = (byte) (GameCanvas.frameWidths[wordIdx + 2]);
                    return;
                }
                if (area != difficulty2) {
                    buildCellList();
                    if (busyFlag != 0) {
                        advanceCursor();
                        return;
                    }
                }
                break;
            case 6:
                choicePromptId =
                    GameCanvas.frameWidths[wordIdx + 2];
                menuScene = frameWidths[wordIdx + 1];
                // A title of -1 falls back to 265 or 264 depending on difficulty2.
                if (menuScene == -1) {
                    menuScene = difficulty2 >= 2 ? 265 : 264;
                }
                short transitionsCount;
                // The option count is at +3, followed by text/target pairs from +4. At least one
                // option is needed, because optionIds[0] is read unconditionally.
                optionIds =
                    new short[(transitionsCount =
                        GameCanvas.frameWidths[wordIdx + 3])];
                optionRows =
                    new short[transitionsCount];
                for (int i = 0;
                    i < transitionsCount;
                    ++i) {
                    // -1 is tested before conversion, because toUnsignedByte would turn it into
                    // 255.
                    if (GameCanvas.frameWidths[wordIdx + 4 + i * 2] != -1) {
                        optionIds[i] = toUnsignedByte(GameCanvas.frameWidths[wordIdx + 4 + i * 2]);
                    } else {
                        optionIds[i] = -1;
                    }
                    optionRows[i] =
                        toUnsignedByte(GameCanvas.frameWidths[wordIdx + 4 + i * 2 + 1]);
                }
                if (choicePromptId != -1) {
                    animationFrames = loadPathPoints(choicePromptId, 152);
                } else {
                    animationFrames = null;
                }
                if (optionIds[0]
                    != -1) {
                    gemBuffer = loadPathPoints(
                        optionIds[0], 152);
                } else {
                    gemBuffer = null;
                }
                menuIndex = 0;
                nextState = 14;
                return;
            case 7:
                // The low 2 bits pick the first group and the rest pick the second. A negative
                // arithmetic shift is lifted by 64; e.g. -4 gives -1, which becomes 63.
                playerHealthMax =
                    (short) (GameCanvas.frameWidths[wordIdx + 1] & 3);
                bossX =
                    (short) (GameCanvas.frameWidths[wordIdx + 1] >> 2);
                // cellOffsets2 holds (start, count) pairs, and each group copies count*2 bytes of
                // cellData starting at start.
                fxData =
                    new byte[cellOffsets2[(0 + playerHealthMax) * 2
                        + 1]
                        * 2];
                System.arraycopy(
                    cellData,
                    cellOffsets2[(0 + playerHealthMax)
                        * 2],
                    fxData, 0,
                    fxData.length);
                bossX +=
                    bossX >= 0 ? 0 : 64;
                bgmData =
                    new byte[cellOffsets2[bossX
                        * 2 + 1]
                        * 2];
                System.arraycopy(
                    cellData,
                    cellOffsets2[bossX * 2]
                        + (cellOffsets2[bossX
                        * 2] >= 0 ? 0 : 256),
                    bgmData, 0,
                    bgmData.length);
                nextState = 3;
                return;
            case 8:
                // The value is split as in opcode 7: id in the upper bits, lifted by 64 when
                // negative, and count in the low 2 bits.
                int eff =
                    GameCanvas.frameWidths[wordIdx + 1] >> 2;
                int mCount = GameCanvas.frameWidths[wordIdx + 1] & 3;
                // Dialogue 313 is shown only when mergeEntries returns false and currentCell is
                // at or above firstIndex.
                if (!mergeEntries((short) 0, (short) (eff + (eff >= 0 ? 0 : 64)), mCount) &&
                    currentCell >= firstIndex) {
                    if (busyFlag != 0) {
                        advanceCursor();
                    }
                    showDialogue(313, (short) 0, (byte) 2);
                } else {
                    refreshCellPower(currentCell);
                    if (mCount == 1) {
                        showDialogue(
                            322, (short) 0, (byte) 2);
                    }
                }
                if (findEntryIndex(30, 1) == -1) {
                    break;
                }
                for (int i = 0; i < getCellOffsetY(0);
                    ++i) {
                    if (cellData[i * 2] == 6) {
                        cellData[i * 2] = 10;
                    }
                }
                return;
            case 9:
                refreshCellPower(GameCanvas.frameWidths[wordIdx + 1] != -1 ? (int) GameCanvas.frameWidths[wordIdx + 1]
                    : (int) currentCell);
                return;
            case 10:
                dialogText[GameCanvas.frameWidths[wordIdx + 1]] = 1;
                return;
            case 11:
                dialogText[GameCanvas.frameWidths[wordIdx + 1]] = 2;
                // The score bonus grows with the slot; e.g. slot 3 adds 40*5/2 = 100.
                bonusScore += 40 * (2 + GameCanvas.frameWidths[wordIdx + 1]) / 2;
                break;
            // 对话
            case 12:
                showDialogue(toUnsignedByte(GameCanvas.frameWidths[wordIdx + 1]), (short) 0,
                    (byte) 2);
                return;
            case 14:
                removeEntry(GameCanvas.frameWidths[wordIdx + 1], 1);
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
            currentFrame = dialogue;
            aiEnabled = false;
            nextState = 7;
            defaultState = followState;
            if (sound != -1) {
                Entity.playEffect(sound);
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
        itemData[cell * 4
            + 2] =
            (short) ((itemData[cell * 4 + 2]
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
        int prevPower = itemData[cell * 4 + 1] >> 10;
        itemData[cell * 4 + 1] =
            (short) ((itemData[cell * 4 + 1]
                & 1023)
                | ((cell >= 44 ? (prevPower
                <= 0 ? 31 : -prevPower) : 31)
                << 10));
        buildCellList();
        if (busyFlag != 0) {
            advanceCursor();
        }
    }



   private static void applyStateChange()
   {
      if (check0 != Checksums.tileGrid[0]) return;
      // A pending cursorDir becomes difficulty2 and cancels any pending screen. screenState -1
      // makes the next transition run activateWaitingUnits and reload the screen.
      if (cursorDir != -100)
      {
         difficulty2 = cursorDir;
         screenState = -1;
         nextState = -100;
         cursorDir = -100;
      }
      if (nextState == -100) return;
      // these screens are entered on the following call, after one more redraw
      if (!paused && (nextState == 15 || nextState == 20 || nextState == 19 || nextState == 13 || nextState == 7 || nextState == 11 || nextState == 22))
      {
         needsRedraw = true;
         paused = true;
         return;
      }
      paused = false;
      switch (screenState)
      {
         case -1:
            activateWaitingUnits();
            break;
         // Leaving screens 0, 1 and 6 keeps the cursor, scroll and animFrame values that are
         // restored on the way back in.
         case 0:
            savedCol = cursorX2;
            keyState = cursorY2;
            frameCounter2 = playerX;
            idleTicks = playerY;
            break;
         case 1:
            savedSelection = animFrame;
            break;
         case 6:
            lastKey = cursorX2;
            lastTouchY = cursorY2;
            break;
         default:
            break;
      }
      // Every transition starts with the scroll at the origin and a zeroed actorFlags array.
      playerX = 0;
      playerY = 0;
      boardTop = 0;
      boardLeft = 0;
      needsRedraw = true;
      activeIndices = colorTable;
      actorFlags = new short[100];
      checkpoint = 0;
      // Screens 0 and 6 drop the text and area arrays built for other screens. activeIndices
      // becomes {0, 8, 176, 212}.
      if (nextState == 0 || nextState == 6)
      {
         animationFrames = null;
         gemBuffer = null;
         highlightCells = null;
         cellsTypeOne = null;
         cellsTypeFour = null;
         cellsTypeSeven = null;
         frameData = null;
         fontData = null;
         busy = false;
         pathBuffer = null;
         boardTop = 8;
         int[] indices = new int[4];
         indices[1] = boardTop;
         indices[2] = 176; indices[3] = 212;
         activeIndices = indices;
      }
      // Re-entering the same screen keeps the loaded map and area records.
      if (screenState != nextState) loadScreen(nextState);
      switch (nextState)
      {
         case 0:
            buildCellList();
            startLevel();
            // A target with no path is cleared to -1, so the search is not repeated on the next
            // entry.
            if (busyFlag == 0 && animFrame2 != -1 && cursorCol3 != -1)
            {
               attackMode = true;
               pathBuffer = findPath(mapGrid, blockMap, getItemLevel((short) 0), getItemCount((short) 0), animFrame2, cursorCol3);
               if (pathBuffer == null)
               {
                  animFrame2 = -1;
                  cursorCol3 = -1;
               }
            }
            break;
         case 1:
            // While graphicsMode is 0, the key check is repeated on each entry. Once it is
            // nonzero, it is kept.
            if (graphicsMode == 0)
               graphicsMode = (byte) (recordExists("G") ? 1 : 0);
            animFrame = savedSelection;
            // The cursor starts at the end cell of the selected area record.
            cursorX2 = getSlotWidth(cellsTypeFour, animFrame);
            cursorY2 = getSlotHeight(cellsTypeFour, animFrame);
            pathBuffer = null;
            Entity.playEffect(0);
            break;
         case 2:
         case 18:
            comboCount = -1;
            blockCount = 0;
            break;
         case 3:
            // The list position is kept when returning from screens 5 and 16.
            if (screenState != 5 && screenState != 16)
            {
               blockCount = 0;
               cursorY = 0;
            }
            // Areas are numbered six per row. Example: cardColumn 2, baseCol 1 selects record 8.
            cursorX2 = getSlotWidth(cellsTypeSeven, cardColumn + 6 * baseCol);
            cursorY2 = getSlotHeight(cellsTypeSeven, cardColumn + 6 * baseCol);
            break;
         case 4:
         case 23:
            actorFlags[0] = 1;
            elapsedTicks = 0L;
            animFrame = 0;
            break;
         case 5:
            actionAmount = 0;
            goldCost = 0;
            actionMode = 0;
            dragging = false;
            break;
         case 6:
            boardTop = 8;
            dragging = false;
            ballVy = 100;
            ballX = (short) getTileX(actorPositions[selectedIndex * 2], actorPositions[selectedIndex * 2 + 1]);
            ballY = (short) getRowY(actorPositions[selectedIndex * 2 + 1]);
            // A saved cursor of (0,0) counts as unset, so the cursor falls back to the start
            // position pair for selectedIndex.
            if (lastKey == 0 && lastTouchY == 0)
            {
               cursorX2 = actorPositions[selectedIndex * 2];
               cursorY2 = actorPositions[selectedIndex * 2 + 1];
            }
            else
            {
               cursorX2 = lastKey;
               cursorY2 = lastTouchY;
            }
            buildMoveMap();
            dragIndex = -1;
            actorMoved = true;
            break;
         case 7:
         case 11:
         case 22:
            // The text for currentFrame is split once and then marked used with -1.
            if (!aiEnabled && currentFrame != -1)
            {
               animationFrames = splitPathSegments(copyShortRange(colIndex, textOffsets[currentFrame], 1, textOffsets[currentFrame + 1] - textOffsets[currentFrame]), textOffsets[currentFrame], 120);
               currentFrame = -1;
            }
            // animationFrames must already be set here when nextState is 7. More than 5 lines
            // switches to screen 11 and loads its map.
            if (nextState == 7 && animationFrames.length > 5)
            {
               nextState = 11;
               loadScreen(nextState);
            }
            checkpoint = 0;
            animFrame = 0;
            boardLeft = 16;
            // Centres the map vertically. Example: 20 rows of 8 pixels give (220 - 160) / 2 = 30.
            boardTop = (220 - mapHeight2 * tileHeight) / 2;
            break;
         case 8:
            animationFrames = loadPathPoints(412, 152);
            break;
         case 9:
            animationFrames = loadPathPoints(414, 152);
            break;
         case 10:
            dragging = false;
            cursorX2 = getSlotType(fontData, frameDelay);
            cursorY2 = getSlotX(fontData, frameDelay);
            break;
         case 13:
         case 20:
            // Example: 10 columns give boardLeft 96. With 10 rows of 8 pixels, boardTop is 220 -
            // 88 = 132.
            boardLeft = 176 - 8 * mapOffsetX;
            animFrame = 0;
            boardTop = 220 - (mapHeight2 + 1) * tileHeight;
            break;
         case 14:
            hasWon = true;
            hasLost = false;
            gravityScale = 0;
            lastTapY = 0;
            menuCursor = 0;
            break;
         case 15:
         case 19:
            animFrame = 0;
            boardTop = 220 - (mapHeight2 + 1) * tileHeight;
            break;
         case 16:
            animationFrames = loadPathPoints(descTextId, 152);
            checkpoint = 0;
            break;
         case 17:
            animationFrames = loadPathPoints(411, 152);
            break;
         case 21:
            highlightCells = new short[0];
            for (int i = 0; i < dialogText.length; i++)
            {
               if (dialogText[i] != 0)
               {
                  // Item i's text runs from textOffsets[324 + i] to the next offset. It is
                  // preceded by the pair {118 for state 1, else 116; -1}.
                  short[] text = copyShortRange(colIndex, textOffsets[324 + i], 1, textOffsets[324 + i + 1] - textOffsets[324 + i]);
                  highlightCells = insertShorts(highlightCells, new short[]{(short) (dialogText[i] != 1 ? 116 : 118), -1}, highlightCells.length, 0, 2);
                  highlightCells = insertShorts(highlightCells, text, highlightCells.length, 0, text.length);
               }
            }
            gemBuffer = splitPathSegments(highlightCells, 0, 152);
            break;
         default:
            break;
      }
      // screenState is updated before drawTileBorders, which checks it for screen 6.
      screenState = nextState;
      nextState = -100;
      drawTileBorders();
   }

   private static void loadScreen(short screen)
   {
      if (check3 != Checksums.tileGrid[3]) return;
      if (screen == 0)
      {
         // Example: difficulty2 23 reads map "2", part 1.
         loadMap(screen, new StringBuffer().append(difficulty2 / 11).toString(), (byte) (difficulty2 % 11));
         return;
      }
      // Example: levelTypeMap value 9 reads "i1", part 1. Screen 6 at difficulty2 2 or more always
      // uses part 3.
      loadMap(screen, new StringBuffer("i").append((levelTypeMap[screen] - 1) / 7).toString(),
              (byte) (screen == 6 && difficulty2 >= 2 ? 3 : (levelTypeMap[screen] - 1) % 7));
      if (screen != 6) buildSegments(mapGrid);
   }

   private static void loadMap(short screen, String name, byte part)
   {
      if (check3 != Checksums.tileGrid[3]) return;
      if (screen != 0 && screen != 6)
      {
         tileWidth = 8;
         tileHeight = 8;
         bossHp = 4;
         activeEdgeTable = dataTableA;
         collisionTable = collisionTableNormal;
      }
      else
      {
         tileWidth = 16;
         tileHeight = 16;
         if (difficulty2 < 2)
         {
            bossHp = 5;
            activeEdgeTable = collisionGrid;
            collisionTable = collisionTableLow;
         }
         else
         {
            bossHp = 6;
            activeEdgeTable = dataTableC;
            collisionTable = collisionTableHigh;
         }
      }
      // Screen 0 reuses the cached grid only if that level was visited. Otherwise it reads the map
      // again and refreshes the cache.
      mapGrid = screen != 0 ? animFrames[screen == 6 && difficulty2 >= 2 ? 17 : screen == 1 && graphicsMode != 0 ? graphicsMode != 2 ? 20 : 21 : levelTypeMap[screen] - 1]
              : cachedGrids[difficulty2] != null && blockedFlags[difficulty2] != 0 ? cachedGrids[difficulty2] : loadTable(name, part, true);
      if (screen == 0)
      {
         cachedGrids[difficulty2] = mapGrid;
         friction = tileData[difficulty2];
      }
      // With no grid, the board sizes from the previous map stay in place.
      if (mapGrid == null) return;
      mapOffsetX = (short) mapGrid.length;
      mapHeight2 = (short) mapGrid[0].length;
      // Example: 20 columns of 16 pixels give 320 - 176 = 144.
      levelWidth = mapOffsetX * tileWidth - 176;
      levelHeight = mapHeight2 * tileHeight - (224 - tileHeight);
      // One extra tile for rounding and one for a partly shown tile. Example: 16-pixel tiles give
      // 175/16 + 2 = 12 columns and 8-pixel tiles give 23. Both counts are then limited to the map
      // size.
      boardCols = 175 / tileWidth + 2;
      boardRows = (224 - tileHeight - 1) / tileHeight + 2;
      if (mapOffsetX < boardCols) boardCols = mapOffsetX;
      if (mapHeight2 < boardRows) boardRows = mapHeight2;
   }

/**
 * Only one column and one row are redrawn per call, so playerX and playerY must move by at most
 * one tile between calls. A larger jump needs redrawAllTiles.
 */
static final private void updateScrollWindow()
{
  if (check4 != Checksums.tileGrid[4]) return;
  int newsCol = playerX / tileWidth;
  int newsRow = playerY / tileHeight;
  if (newsCol != cameraX)
  {
    int mapCol, tilesCol;
    if (newsCol < cameraX)
    {
      // Scrolling left: the ring start steps back, wrapping to the last ring column, and that
      // column now holds the new first map column newsCol.
      mapWidth --; if (mapWidth < 0) mapWidth = boardCols - 1;
      mapCol = mapWidth; tilesCol = newsCol;
    }
    else
    {
      // Scrolling right: the old first ring column is reused for the new last map column, then the
      // start advances. Example: boardCols 4, mapWidth 1, newsCol 6: ring column 1 gets map column
      // 9 and mapWidth becomes 2.
      mapCol = mapWidth; mapWidth ++; if (mapWidth >= boardCols) mapWidth = 0;
      tilesCol = newsCol + boardCols - 1;
    }
    columnHeights [mapCol] = tilesCol;
    for (int r = 0; r < boardRows; r ++)
      drawTile (screenGraphics, mapGrid, bossHp, mapCol * tileWidth, r * tileHeight, tilesCol, frameTimes [r]);
  }
  // The row step runs after the column step so that, on a diagonal move, the new row is drawn with
  // columnHeights already updated.
  if (newsRow != cameraY)
  {
    int mapRow, tilesRow;
    if (newsRow < cameraY)
    {
      mapHeight --; if (mapHeight < 0) mapHeight = boardRows - 1;
      mapRow = mapHeight; tilesRow = newsRow;
    }
    else
    {
      mapRow = mapHeight; mapHeight ++; if (mapHeight >= boardRows) mapHeight = 0;
      tilesRow = newsRow + boardRows - 1;
    }
    frameTimes [mapRow] = tilesRow;
    for (int c = 0; c < boardCols; c ++)
      drawTile (screenGraphics, mapGrid, bossHp, c * tileWidth, mapRow * tileHeight, columnHeights [c], tilesRow);
  }
  cameraX = newsCol;
  cameraY = newsRow;
}

static final private void drawTileBorders()
{
   if (check3 != Checksums.tileGrid[3]) return;

   short[] area = new short[4];

   area [2] = (short) (boardCols - 1); area [3] = (short) (boardRows - 1);
   redrawAllTiles(area);

   if  (screenState == 6)
   {
      // A pair of (0,0) counts as an empty entry and is not drawn.
      for (int i=0; i < blockedCells.length / 2; i++)
         if (blockedCells [i*2] > 0 || blockedCells [i*2 + 1] > 0)
            drawSpriteParts(screenGraphics, difficulty2 >= 2 ? 137 : 136, getTileX(blockedCells [i*2], blockedCells [i*2+1]) + 11, getRowY(blockedCells [i*2 + 1]) + 24 - 5, 0, colorTable);
      if (exitRequested2)
         for (byte c=0; c < blockMap.length; c++)
            for (byte r=0; r < blockMap [0].length; r++)
               if (blockMap [c][r] != -100)
                  drawCell(screenGraphics, c, r, 0, 0, 0);
   }
}

   /**
    * Resets the ring so ring column c holds map column cameraX + c and the start is 0. Every
    * mapping is rewritten, but only tiles inside the inclusive area {col0, row0, col1, row1} are
    * drawn.
    */
   static final private void redrawAllTiles(short[] area)
   {
      if (check5 != Checksums.tileGrid[5]) return;
      cameraX = playerX / tileWidth;
      cameraY = playerY / tileHeight;
      mapWidth = mapHeight = 0;
      for (int c = 0; c < boardCols; c ++)
      {
         columnHeights [c] = cameraX + c;
         for (int r = 0; r < boardRows; r ++)
         {
            frameTimes [r] = cameraY + r;
            if ((c >= area [0] && c <= area [2]) && (r >= area [1] && r <= area [3]))
               drawTile(screenGraphics, mapGrid, bossHp, c * tileWidth, r * tileHeight, columnHeights [c], frameTimes [r]);
         }
      }
   }

    private static int getEdgeX (int tileIndex, short[][] imageArray)
   	   { if (check7 != Checksums.tileGrid[7]) return 0;
   	     return imageArray [0][tileIndex];
   }

   private static int getEdgeY (int tileIndex, short[][] imageArray)
   	   { if (check4 != Checksums.tileGrid[4]) return 0;
   	     return imageArray [1][tileIndex];
   	}

   private static short tileValueAt (byte[][] mapArray, int x, int y)
   	   {
   	    if (check0 != Checksums.tileGrid[0]) return 0;
   	    // An index equal to the map size is read as the last column or row, so the ring column one
   	    // past the edge repeats the edge tile. Indices further out are not pulled back.
   	    return toUnsignedByte (mapArray [x - (x <= mapOffsetX - 1 ? 0 : 1)]
   	   	   	   	   	   	   	    [y - (y <= mapHeight2 - 1 ? 0 : 1)]);
   	}

	 private static void drawTile(Graphics graphicsContext, byte[][] mapArray, short srcImgIndex, int x, int y, int tilesX, int tilesY)
	   { if (check1 != Checksums.tileGrid[1]) return;
	     drawSprite(graphicsContext, tileValueAt(mapArray, tilesX, tilesY), srcImgIndex, x, y);

   	if (screenState == 0 && !hideOverlay)
   		if (tilesX==0 || tilesY==0 || tilesX>=mapArray.length-1 || tilesY>=mapArray[0].length-1)
   			drawTile(graphicsContext, 114, x, y, 0, borderIndices);
	   }

  	private static void drawSprite(Graphics graphicsContext, short mapValue, short frame, int x, int y)
  	{
  		 if (check0 != Checksums.tileGrid[0]) return;
  		 // The clip is left set to this tile after the call, and the image is shifted by the edge
  		 // table so only this tile's part shows.
  		 graphicsContext.setClip(x, y, tileWidth, tileHeight);
  	   graphicsContext.drawImage(loadImage(frame), x - getEdgeX(mapValue, activeEdgeTable),
  			   	   	   	   	   	   	  	  	  	  y - getEdgeY(mapValue, activeEdgeTable), 0);
  	}

  	/**
  	 * Area records are 4 bytes: {column, row, end column, end row}. They are appended in row-major
  	 * order, so they sort top to bottom, then left to right. Coordinates are stored as bytes.
  	 */
  	private static void buildSegments (byte[][] mapArray)
  	{
  	   if (check1 != Checksums.tileGrid[1]) return;
  	   frameData = new byte[8];
  	   cellsTypeOne = cellsTypeSeven = cellsTypeFour = fontData = new byte[0];
  	   for (byte y=0; y < mapHeight2; y++)
  	      for (byte x=0; x < mapOffsetX; x++)
  	      {
  	         if (collisionTable [mapArray [x][y]] == 1 || collisionTable [mapArray [x][y]] == 4 || collisionTable [mapArray [x][y]] == 7)
  	         {
  	            // walk down to the type 2 cell, then right to the type 3 cell that close the area
  	            byte startX = x, startY = y;
  	            while (collisionTable [mapArray [startX][startY]] != 2) startY ++;
  	            while (collisionTable [mapArray [startX][startY]] != 3) startX ++;
  	                  if (collisionTable [mapArray [x][y]] == 1)
  	                     cellsTypeOne = (byte[])insertBytes(cellsTypeOne, new byte[]{x, y, startX, startY}, cellsTypeOne.length, 0, 4);
   	                  else if (collisionTable [mapArray [x][y]] == 7)
   	                     cellsTypeSeven = (byte[])insertBytes(cellsTypeSeven, new byte[]{x, y, startX, startY}, cellsTypeSeven.length, 0, 4);
   	                  else if (collisionTable [mapArray [x][y]] == 4)
   	                     cellsTypeFour = (byte[])insertBytes(cellsTypeFour, new byte[]{x, y, startX, startY}, cellsTypeFour.length, 0, 4);
   	            	}
  	         	else if (collisionTable [mapArray [x][y]] == 10 || collisionTable [mapArray [x][y]] == 11)
  	            fontData = (byte[])insertBytes(fontData, new byte[]{x, y, x, y}, fontData.length, 0, 4);
  	         else if (collisionTable [mapArray [x][y]] == 12)
  	         { 	if (frameData[0] == 0 && frameData[1] == 0){
  	            	// The first type 12 cell fills bytes 0 and 1, and later ones overwrite bytes 4
  	            	// and 5. A cell at (0,0) leaves bytes 0 and 1 at zero, so the next one also
  	            	// lands there. Type 13 uses bytes 2, 3, 6 and 7 the same way.
  	            	frameData[0] = x; frameData[1] = y;
  	            	}
  	            else{
  	            	frameData[4] = x; frameData[5] = y;
  	            	}
  	         	}
  	         else if (collisionTable [mapArray [x][y]] == 13)
  	         {	if (frameData[2] == 0 && frameData[3] == 0)	{
  	            	frameData[2] = x; frameData[3] = y;
  	         		}
  	            else
  	            	{
  	            	frameData[6] = x; frameData[7] = y;
  	            	}
  	         }
  	      }
  		}

  	/**
  	 * Copies min(length, newSize) elements and zero-fills the rest. A negative size returns the
  	 * same array.
  	 */
  	private static byte[] resizeByteArray(byte[] srcArray, int newSize) {
  		if (check4 != Checksums.tileGrid[4]) return null;
  		{ // negative size keeps the array
  	      if (newSize < 0) return srcArray;
 	      byte[] dstArray = new byte[newSize];
  	      System.arraycopy(srcArray, 0, dstArray, 0, srcArray.length <= newSize? srcArray.length : newSize);
 	      return dstArray;
  	}}

  private static short[] resizeShortArray(short[] srcArray, int newSize) {
	  if (check1 != Checksums.tileGrid[1]) return null;
	  { // negative size keeps the array
      if (newSize < 0) return srcArray;
      short[] dstArray = new short[newSize];
      System.arraycopy(srcArray, 0, dstArray, 0, srcArray.length <= newSize? srcArray.length : newSize);
      return dstArray;
}}

	private static byte[] removeSlot (byte[] srcArray, int slot, int slotSize)
	{
	   if (check2 != Checksums.tileGrid[2]) return null;
 	   int srcArrayLen = srcArray.length;
	   if (slot >= 0 && slot <= srcArrayLen - 1)
	   {
		    // Drops record slot and moves the later records down by slotSize.
		    byte[] dstArray = (byte[])resizeByteArray(srcArray, srcArrayLen -  slotSize);
		    System.arraycopy(srcArray, (slot + 1) * slotSize, dstArray, slot * slotSize, srcArrayLen - (slot + 1) * slotSize);
		    return dstArray;
		}
	   else
		    return srcArray;
	}

	/**
	 * Copies dstLength * dstIdxInc elements starting at srcPos. Example: (cellData, p, 1, 2)
	 * copies one 2-byte entry.
	 */
	private static byte[] copyByteRange (byte[] srcArray, int srcPos, int dstLength, int dstIdxInc)
	{
	   if (check1 != Checksums.tileGrid[1]) return null;
 	   byte[] dstArray = new byte[dstLength * dstIdxInc];
 	   System.arraycopy(srcArray, srcPos, dstArray, 0, dstArray.length);
 	   return dstArray;
	}

	private static short[] copyShortRange (short[] srcArray, int srcPos, int dstLength, int dstIdxInc)
	{
	   if (check5 != Checksums.tileGrid[5]) return null;
	   short[] dstArray = new short[dstLength * dstIdxInc];
	   System.arraycopy(srcArray, srcPos, dstArray, 0, dstArray.length);
	   return dstArray;
	}

	/**
	 * Replaces newItemLen * dstLen elements at dstPos with srcArray. Example: (a, new byte[0], p,
	 * 1, 2) deletes 2 bytes at p, and (a, b, a.length, 0, 4) appends 4 bytes.
	 */
	private static byte[] insertBytes(byte[] dstArray, byte[] srcArray, int dstPos, int newItemLen, int dstLen)
	{
	   if (check4 != Checksums.tileGrid[4]) return null;
	   int srcArrayLen = srcArray.length;
	   byte[] insertedArray = (byte[])resizeByteArray(dstArray, dstArray.length - dstLen * newItemLen + srcArrayLen);
	   System.arraycopy(srcArray, 0, insertedArray, dstPos, srcArrayLen);
	   System.arraycopy(dstArray, dstPos + newItemLen * dstLen, insertedArray, dstPos + srcArrayLen, dstArray.length - (dstPos + newItemLen * dstLen));
	   return insertedArray;
	}

	private static short[] insertShorts(short[] dstArray, short[] srcArray, int dstPos, int newItemLen, int dstLen)
	{
	   if (check2 != Checksums.tileGrid[2]) return null;
	   int srcArrayLen = srcArray.length;
	   short[] insertedArray = (short[])resizeShortArray(dstArray, dstArray.length - dstLen * newItemLen + srcArrayLen);
	   System.arraycopy(srcArray, 0, insertedArray, dstPos, srcArrayLen);
	   System.arraycopy(dstArray, dstPos + newItemLen * dstLen, insertedArray, dstPos + srcArrayLen, dstArray.length - (dstPos + newItemLen * dstLen));
	   return insertedArray;
	}

	/**
	 * cellOffsets2 holds a pair {offset into cellData, entry count} per slot, and each entry is
	 * two bytes {type, amount}. This merges the entries of slot dstIdx into slot offset +
	 * newLevelDepth and returns true if anything changed.
	 */
	private static boolean mergeEntries(short offset, short dstIdx, int newLevelDepth)
	{
	   if (check2 != Checksums.tileGrid[2]) return false;
	   boolean inserted = false;
	   short srcPos = toUnsignedByte (cellOffsets2 [dstIdx * 2]);
	   // Example: tier 2 gives a cap of 75. Above tier 4 the cap stays at 125, which still fits in
	   // a byte.
	   int maxNumMembers = getAttackCount() <= 4 ? 25 * (getAttackCount() + 1) : 125;
	   for (int i=0; i < cellOffsets2 [dstIdx * 2 + 1]; i++)
	   {
	      boolean objectExists = false;
	      for (int j=0; j < cellOffsets2 [(offset + newLevelDepth) * 2 + 1]; j++)
	      {
	         // At depth 0, type 6 is matched as type 10 while slot 1 has an entry of type 30.
	         byte enemyKey = (byte)(cellData [srcPos + i*2] + (newLevelDepth == 0 && cellData [srcPos + i*2] == 6 && findEntryIndex(30, 1) != -1 ? 4 : 0));
	         if (cellData [cellOffsets2 [(offset + newLevelDepth) * 2] + j * 2] == enemyKey)
	         {
	            int increment = newLevelDepth != 0 ? 0 : randomInt(difficulty2);
	            // An entry already at the cap is not grown. The search goes on, and with no other
	            // match a new entry may be appended. At depth 0 the random increment is added to
	            // the stored amount as well.
	            if (cellData [cellOffsets2 [(offset + newLevelDepth) * 2] + j * 2 + 1] + increment < maxNumMembers)
	            {
	               int oldNumMembers = cellData [cellOffsets2 [(offset + newLevelDepth) * 2] + j * 2 + 1] + increment, addedNumMembers = cellData [srcPos + i*2 + 1];
	               // The sum is cut to the cap. Example: cap 75, stored 60, adding 20 stores 75.
	               cellData [cellOffsets2 [(offset + newLevelDepth) * 2] + j * 2 + 1] = oldNumMembers + addedNumMembers >= maxNumMembers ? (byte)maxNumMembers : (byte)(oldNumMembers + addedNumMembers);
	               objectExists = true; inserted = true;
	               break;
	            }
	         }
	      }
	      // A new entry copies the source type unchanged, without the +4 above. At depth 0 it is
	      // only added while slot offset holds fewer than 5 entries.
	      if (!objectExists && (newLevelDepth != 0 || getCellOffsetY(offset) < 5))
	      {
	         byte[] dataToInsert = copyByteRange(cellData, srcPos + i * 2, 1, 2);
	         // The entry goes at the end of the target slot, and shiftSlots then moves the later
	         // slots' offsets by 2.
	         cellData = insertBytes(cellData, dataToInsert, cellOffsets2 [(offset + newLevelDepth) * 2] + cellOffsets2 [(offset + newLevelDepth) * 2 + 1] * 2, 0, 2);
	         shiftSlots(offset + newLevelDepth, 1, 2);
	         inserted = true;
	      }
	   }
	   return inserted;
	}

	// position in "cellData" of the entry of the given type within a slot, or -1

	private static int findEntryIndex (int type, int slot)
	{
	   if (check0 != Checksums.tileGrid[0]) return 0;
	   for (int i=0; i < getCellOffsetY(0 + slot); i++)
	   {
	      int pos = i * 2 + getCellOffsetX(0 + slot);
	      if (cellData [pos] == type)
	         return pos;
	   }
	   return -1;
	}

	private static void removeEntry (int type, int row)
	{
	   if (check4 != Checksums.tileGrid[4]) return;
	   int pos;
	   if ((pos = findEntryIndex(type, row)) != -1)
	   {
	      cellData = insertBytes(cellData, new byte[0], pos, 1, 2);
	      shiftSlots(0 + row, -1, 2);
	   }
	}

	private static void removeRange (int slot, int idx, int len) // delete "len" bytes of "cellData" starting at "idx"
	{
	   if (check3 != Checksums.tileGrid[3]) return;
	   cellData = insertBytes(cellData, new byte[0], idx, 1, len);
	   shiftSlots(slot, -1, len);
	}

	/**
	 * Slots are stored back to back in cellData in slot order. Every insert or delete in a slot
	 * must be followed by this call, or later offsets point at the wrong bytes.
	 */
	private static void shiftSlots (int slot, int amount, int slotSize) // moves the offsets of the slots after "slot" and changes its count by "amount"
	{
	   if (check5 != Checksums.tileGrid[5]) return;
	   for (int i=0; i < cellOffsets2.length / 2; i++)
	      if (i > slot) cellOffsets2 [i * 2] += amount * slotSize;
	   cellOffsets2 [slot * 2 + 1] += amount;
	}

	// fields of the 4-byte records stored in flat arrays

	private static byte getSlotType(byte[] data, int slot) { if (check2 != Checksums.tileGrid[2]) return 0; return data[slot * 4]; }
	/**
	 * For records from buildSegments, bytes 0 to 3 are start column, start row, end column and end
	 * row.
	 */
	private static byte getSlotX(byte[] data, int slot) { if (check7 != Checksums.tileGrid[7]) return 0; return data[slot * 4 + 1]; }
	private static byte getSlotWidth (byte[] data, int slot) { if (check5 != Checksums.tileGrid[5]) return 0; return data[slot * 4 + 2]; }
	private static byte getSlotHeight (byte[] data, int slot) { if (check5 != Checksums.tileGrid[5]) return 0; return data[slot * 4 + 3]; }



















	/**
	 * Inclusive span between the bytes at offsets 1 and 3 of record i. Example: 3 and 5 give 3.
	 */
	private static byte frameSpan(byte[] d, int i) { if (guardAa != Checksums.tileGrid[3]) return (byte) 0; return (byte)(d[i*4+3]-d[i*4+1]+1); }

	private static byte[][] buildReachMap(byte[][] layer) { if (checkFive != Checksums.tileGrid[5]) return (byte[][])null;
		byte[][] dist = new byte[mapOffsetX][mapHeight2];
        for (byte y = 0; y < mapHeight2; ++y) {
            for (byte x = 0; x < mapOffsetX; ++x) {
                // Reach map values: 0 blocks a cell and 100 leaves it open for findDistance. The
                // collision rule is ignored once levelComplete is set.
                dist[x][y] = (collisionTable[toUnsignedByte(layer[x][y])] >= 2 && !levelComplete) ? (byte)0 : (byte)100;
                // A cell holding a sprite whose slope height is not negative is also blocked. The
                // value -100 means no sprite.
                if (dist[x][y] == 0 || findItemAt((short)x, (short)y) == -100 || getScaledItemValue(findItemAt((short)x, (short)y)) < 0) continue;
                dist[x][y] = 0;
            }
        }
	
		return dist;
	}

	private static byte[][] buildAttackMap() {
		if (guardAb != Checksums.tileGrid[4]) return (byte[][])null;
		// Every cell is 100 (open) when the selected actor's weapon is a trigger tile. Otherwise
		// it is cellCost's 0 or 100.
		byte[][] attackMap = new byte[7][7];
        for (int y = 0; y < 7; ++y) {
            for (int x = 0; x < 7; ++x) {
                attackMap[y][x] = (byte)((isMarkedTile(actorStates[selectedIndex * 2]) ? 100 : cellCost(y, x)));
            }
        }
        return attackMap;
	}

	private static byte cellCost(int x, int y) { if (checkFive != Checksums.tileGrid[5]) return (byte) 0;
		// Check actors
		for (int i = 0; i < activeUnits.length; ++i) {
            // Only actors with a positive second state value block a cell.
            if (x != actorPositions[activeUnits[i] * 2] || y != actorPositions[activeUnits[i] * 2 + 1] || actorStates[activeUnits[i] * 2 + 1] <= 0) continue;
            return 0;
        }
		// Check blocked cells
		for (int i = 0; i < blockedCells.length / 2; ++i) {
            if (x != blockedCells[i * 2] || y != blockedCells[i * 2 + 1]) continue;
            return 0;
        }
		
		return 100;
	}

	private static final void centerView() { if (checkFive != Checksums.tileGrid[5]) return;
		if (!busy && !dragging) return;

		int prevX = playerX, prevY = playerY;

		// Scrolls the view until the cursor is centred on screen

		if ((playerX > 0) && (cameraY2 - playerX) < (88 / tileWidth) * tileWidth)
			playerX -= tileSize;

		if ((playerX < levelWidth) && (cameraY2 - playerX) > (88 / tileWidth) * tileWidth)
			playerX += tileSize;

		if ((playerY > 0) && (cursorPixelY - playerY) < (110 / tileHeight) * tileHeight)
			playerY -= tileSize;

		if ((playerY < levelHeight) && (cursorPixelY - playerY) > (110 / tileHeight) * tileHeight)
			playerY += tileSize;

		// Once neither axis moves, dragging ends and the cursor cell is re-derived from busyFlag's
		// item position minus the view offset in tiles.
		if (prevX == playerX && prevY == playerY && dragging) {
			dragging = false;
			cursorX2 = (getItemLevel(busyFlag) - (playerX / tileWidth));
			cursorY2 = (getItemCount(busyFlag) - (playerY / tileHeight));
		}
	}

	private static final void scrollView(int axis_x, int axis_y) { if (guardAb != Checksums.tileGrid[4]) return;
		// A step that would leave 0..levelWidth (or 0..levelHeight) is dropped whole, not clamped.
		if ((playerX + axis_x >= 0) && (playerX + axis_x <= levelWidth))
			playerX += axis_x;
		if ((playerY + axis_y >= 0) && (playerY + axis_y <= levelHeight))
			playerY += axis_y;
	}


	// Cycle through the highlighted items

	private static final boolean cycleSelection(int h, byte[] data) { if (guardAa != Checksums.tileGrid[3]) return false;
		boolean z = false;
		// Key 1 steps back and key 6 steps forward, both wrapping around h entries. The key is
		// consumed either way.
		if (pendingKey == 1) {
			if (animFrame > 0)
				animFrame--;
			else animFrame = h - 1;

			z = true;
		} else if (pendingKey == 6) {
			if (animFrame < h - 1)
				animFrame++;
			else animFrame = 0;

			z = true;
		}

		pendingKey = 0;

		if (data != null) {
			cursorX2 = getSlotWidth(data, animFrame);
			cursorY2 = getSlotHeight(data, animFrame);
		}

		return z;
	}

	// Receives Keypresses and moves the cursor accordingly
	private static final void handleKeys() { if (guardAd != Checksums.tileGrid[6]) return;
		// Without keyHeld, presses closer than 500 ms apart are ignored. Clearing keyHeld makes
		// the next press wait again.
		if (pendingKey == 0 || (System.currentTimeMillis() - lastKeyTime < 500 && !keyHeld))
			return;

		keyHeld = false;
		switch (pendingKey) {
		case 1:
			if (cursorY2 > 0) {
				cursorY2--;
			} else if (playerY > 0) {
				scrollView(0, -1 * tileHeight);
				fadeActive = true;
			}
			break;
		case 6:
			// The cursor may enter the last allowed row only when the view is already at the
			// bottom. Otherwise the view scrolls.
			if (cursorY2 < boardRows - 1 - 1 - 1 + (screenState == 6 ? -3 : 0))
				cursorY2++;
			else if (cursorY2 == boardRows - 1 - 1 - 1 && playerY == levelHeight) {
				cursorY2++;
			} else if (playerY < levelHeight) {
				scrollView(0, 1 * tileHeight);
				fadeActive = true;
			}
			break;
		case 2:
			if (cursorX2 > 0) {
				cursorX2--;
			} else if (playerX > 0) {
				scrollView(-1 * tileWidth, 0);
				fadeActive = true;
			}
			break;
		case 5:
			if (cursorX2 < boardCols - 1 - 1 + (screenState == 6 ? -3 : 0))
				cursorX2++;
			else if (playerX < levelWidth) {
				scrollView(1 * tileWidth, 0);
				fadeActive = true;
			}
			break;
		}
	}

	// Find out whether a given flow grid cell is within bounds
	private static boolean inBounds(byte[][] grid, int x, int y) { if (guardY != Checksums.tileGrid[1]) return false;
		// Grids are indexed [x][y], so grid.length is the width.
		return x <= grid.length - 1 && x >= 0 && y <= grid[0].length - 1 && y >= 0;
	}

	// Marks one neighbouring cell with the next distance;
	// returns 2 once the start cell is reached
	private static byte floodStep(byte[][] flow, int p, int q, int i, byte g) { if (checkFive != Checksums.tileGrid[5]) return (byte) 0;
		if (inBounds(flow,p,q)) {
			// Any value above i is unvisited (100 from the reach map) or the start (99). Zero is
			// blocked, and already marked cells are smaller than or equal to i.
			if (flow[p][q] > i) {
				if (flow[p][q] == 99) { // 99 is our start, so this is a valid route
					g = 2;
				} else {
					flow[p][q] = (byte) (i + 1);
					g = 1;
				}
			} else if (flow[p][q] == 0 && (screenState == 6 || nextState == 6) && findUnitIndex(busyFlag,p,q) < 100)  {
				// In state 6 an occupied cell that findUnitIndex still scores below 100 gets a negative
				// mark. That records its distance, but it is never expanded, since only cells
				// equal to the positive i are swept.
				flow[p][q] = (byte)-(i+1);
			}
		}
		return g;
	}

	// Fill board with increasing numbers indicating the distances to a target point.
	// Diagonal neighbours alternate between -1 and +1 horizontally depending on whether the row is even or odd
	private static byte findDistance(byte[][] tiles, byte r, byte s, byte t, byte u, boolean o) { if (guardAa != Checksums.tileGrid[3]) return (byte) 0;
		// The flood starts from the target with 1 and counts up until it touches the start's 99.
		// The map must hold only 0 (blocked) and 100 (open), or a stray 1 or 99 would be taken for
		// an endpoint.
		tiles[r][s] = 99; // Start position
		tiles[t][u] = 1;  // Target position
		
        byte i = 1; // Current distance
        byte g = 0; // Operation Status: 2 done, 1 progressing

        // Drop breadcrumbs, one distance per pass
        for (byte pass = 0; pass < tiles.length * tiles[0].length; ++pass) {
            g = g != 2 ? (byte) 0 : g; // Reset g unless it's time to finish

            // Sweep tiles
            for (byte cy = 0; cy < tiles[0].length; ++cy) {
                for (byte cx = 0; cx < tiles.length; ++cx) {
                    if (tiles[cx][cy] == i) { // This tile matches, get its neighbors
                       if ((g = floodStep(tiles, cx + 1, cy, i, g)) != 2) g = floodStep(tiles, cx - 1, cy, i, g);
                       
                        if (g != 2) g = floodStep(tiles, cx, cy + 1, i, g);
                        if (g != 2) g = floodStep(tiles, cx, cy - 1, i, g);
                        // In the offset-row layout, even rows reach their diagonal neighbours at x
                        // - 1 and odd rows at x + 1. tracePathStep and findPath's adjacency test
                        // use the same rule.
                        if (o) {
                            if (cy%2==0) { 
                                if (g != 2) g = floodStep(tiles, cx - 1, cy - 1, i, g);
                                if (g != 2) g = floodStep(tiles, cx - 1, cy + 1, i, g);
                            } else {
                                if (g != 2) g = floodStep(tiles, cx + 1, cy - 1, i, g);
                                if (g != 2) g = floodStep(tiles, cx + 1, cy + 1, i, g);
                            }
                        }
                    }

                    if (g == 2) break;
                }

                if (g == 2) break;
            }

            if (g == 2) return i;
            // If a whole pass marked no new cell, the start is unreachable.
            if (g != 1) return 0;
            ++i;
        }

        return i;
	}

	private static byte[] tracePathStep(byte[] path, byte[][] tiles, byte cx, byte cy, int index) { if (guardAa != Checksums.tileGrid[3]) return (byte[])null;
		// Find next breadcrumb for our step, and mark it in the path
		int x = 0, y = 0;

		// Neighbours are tried in a fixed order: up, down, left, right, then the row-parity
		// diagonals. The first match wins.
		if (inBounds(tiles, cx, cy - 1) && tiles[cx][cy - 1] == index) { // Moving up
			x = cx;
			y = cy - 1;
		} else if (inBounds(tiles, cx, cy + 1) && tiles[cx][cy + 1] == index) { // Down
			x = cx;
			y = cy + 1;
		} else if (inBounds(tiles, cx - 1, cy) && tiles[cx - 1][cy] == index) { // Left
			x = cx - 1;
			y = cy;
		} else if (inBounds(tiles, cx + 1, cy) && tiles[cx + 1][cy] == index) { // Right
			x = cx + 1;
			y = cy;
		} 

		else if (cy%2 == 0 && inBounds(tiles, cx - 1, cy - 1) && tiles[cx - 1][cy - 1] == index) { // Diagonals
			x = cx - 1;
			y = cy - 1;
		} else if (cy%2 == 0 && inBounds(tiles, cx - 1, cy + 1) && tiles[cx - 1][cy + 1] == index) {
			x = cx - 1;
			y = cy + 1;
		} else if (cy%2 != 0 && inBounds(tiles, cx + 1, cy - 1) && tiles[cx + 1][cy - 1] == index) {
			x = cx + 1;
			y = cy - 1;
		} else if (cy%2 != 0 && inBounds(tiles, cx + 1, cy + 1) && tiles[cx + 1][cy + 1] == index) {
			x = cx + 1;
			y = cy + 1;
		} else { // No breadcrumb at this index
			return null;
		}

		// Save coords to slot
		path[(path.length / 2 - index)*2] = (byte)x;
		path[(path.length / 2 - index)*2 + 1] = (byte)y;

		return path;
	}

	// Find a path from one point to another, or null if there is none
	private static byte[] findPath(byte[][] tiles, byte[][] distanceMap, byte p, byte q, byte r, byte s) { if (guardAd != Checksums.tileGrid[6]) return (byte[])null;
		// End early if destination is blocked or is the start
		if (screenState != 6 && (collisionTable[toUnsignedByte(tiles[r][s])] >= 4 || (r == p && s == q))) { 
			if (screenState == 0 && (busyFlag == 0)) {
				if (r != p || s != q)
					showDialogue(317, (short)0, (byte)2);
			}

			return null;
		// End early if destination is adjacent
		} else if (screenState != 6 && 
			((Math.abs(p - r) == 1 && q == s) || (Math.abs(q - s) == 1 && p == r))) {
			// An adjacent target needs no flood: a one-step path is just the target.
			byte[] path = {r, s};
			return path;
		} else if (screenState == 6 && 
			((p == r && s - q == 1) || (p == r && q - s == 1) || (p - r == 1 && s == q) || (r - p == 1 && q == s) || 
			(q%2 == 0 && ((p - r == 1 && s - q == 1) || (p - r == 1 && q - s == 1))) || (q%2 == 1 && 
			((r - p == 1 && q - s == 1) || (r - p == 1 && s - q == 1))))) {
			byte[] path = {r, s};
			return path;
		}

		// Otherwise flood the distance map
		byte i = findDistance(distanceMap, p, q, r, s, screenState == 6);
		byte[] path = null;

		// A distance of 0 means the flood found no route. The 63 cap keeps the path at 126 bytes
		// or fewer.
		if (i != 0 & i <= 63) {
			try {
			// The path holds i steps. The tile nearest the start has distance i, and the target
			// itself (distance 1) is written last. Example: i = 3 gives 6 bytes. Slot 0 is traced
			// at index 3, the loop fills slot 1 at index 2, and slot 2 receives r, s.
			path = tracePathStep(new byte[i*2], distanceMap, p, q, i);

			// Trace backwards from the start, one breadcrumb per step
			while (i-- > 2) {
				path = tracePathStep(path, distanceMap, path[(path.length / 2 - (i+1))*2], path[(path.length / 2 - (i+1))*2 + 1], i);
			}

			path[path.length - 2] = r;
			path[path.length - 1] = s;
			
			} catch (Exception e){
				return null;
			}
		} else  if (busyFlag == 0 && screenState == 0)
			showDialogue(316, screenState, (byte)2);

		return path;
	}

	private static void handleSelection(short selection) { if (guardAb != Checksums.tileGrid[4]) return;
		if (!busy) {
			int pathLimit;
			if (selection != 0 && (pathLimit = getItemRange(selection) * 2) != 0) { // Unit has a movement range
				pathBuffer = findPath(mapGrid, blockMap = buildReachMap(mapGrid), getItemLevel(selection), getItemCount(selection), getItemLevel((short)0), getItemCount((short)0));
				
				// pathLimit counts bytes, two per step. A route longer than a short limit (15 or
				// less) is rejected outright, while longer limits only trim. Example: range 5
				// gives 10 bytes, so a 12-byte path is dropped. Range 10 gives 20 bytes, so a
				// 30-byte path is cut to 10 steps.
				if (pathBuffer == null || (pathLimit < pathBuffer.length && pathLimit <= 15)) {
					pathBuffer = null;
					advanceCursor();
				} else {
					// Trim the path for our movement limit
					if (pathBuffer.length > pathLimit) pathBuffer = resizeByteArray(pathBuffer, pathLimit);
					busy = true;
				}
			}
		} else {
			// Movement pauses while the unit is outside the 176 by 224 pixel view.
			if (cameraY2 - playerX < 0 ||
				cameraY2 - playerX > 176 ||
				cursorPixelY - playerY < 0 ||
				cursorPixelY - playerY > 224) {
				return;
			}
            if (pathBuffer != null) {
				if (frameCount2 <= pathBuffer.length - 2 && getItemRange(selection) > moveCount) {
                    boolean contactMet = false;
                    for (int j = 0; j <= cellIds.length - 1; ++j) {
                        short element;
                        if ((element = cellIds[j]) == -1 || (getScaledItemValue(element) < 0 && getScaledItemValue(element) >= 0) || element == selection || pathBuffer[frameCount2] != getItemLevel(element) || pathBuffer[frameCount2 + 1] != getItemCount(element) || (selection != 0 && element != 0)) continue;
                        currentCell = selection != 0 ? selection : element;
                        contactMet = true;
                        break;
                    }

					if (collisionTable[toUnsignedByte(mapGrid[pathBuffer[frameCount2]][pathBuffer[frameCount2 + 1]])] != 3 && !contactMet) {
                        if (frameCount2 == 0 && cameraY2 % 16 == 0 && cursorPixelY % 16 == 0) {
                            if (busyFlag == 0) {
                                if (cursorPixelY < pathBuffer[frameCount2 + 1] * 16) {
                                    actorFlags[busyFlag] = 2;
                                } else if (cursorPixelY > pathBuffer[frameCount2 + 1] * 16) {
                                    actorFlags[busyFlag] = 3;
                                } else if (cameraY2 > pathBuffer[frameCount2] * 16) {
                                    actorFlags[busyFlag] = 6;
                                } else if (cameraY2 < pathBuffer[frameCount2] * 16) {
                                    actorFlags[busyFlag] = 7;
                                }
                            } else {
                                actorFlags[busyFlag] = 1;
                            }
                        }

						cameraY2 = (short) stepToward(cameraY2, (short)(pathBuffer[frameCount2] * 16));
						cursorPixelY = (short) stepToward(cursorPixelY, (short)(pathBuffer[frameCount2 + 1] * 16));

						// Tiles are 16 pixels wide. The path index advances only once the unit
						// sits exactly on the tile, so partial moves span several frames.
						if (cameraY2 == pathBuffer[frameCount2] * 16 && cursorPixelY == pathBuffer[frameCount2 + 1] * 16) { // Goto the next index
							frameCount2 += 2;
							moveCount++;
						} else return;

						// If the next index exists, let's point our sprite in that direction
						if (frameCount2 <= pathBuffer.length - 2) {

							if (busyFlag == 0) {
								// First check y-axis for down or up
								if (pathBuffer[frameCount2 + 1] > pathBuffer[frameCount2 - 1]) {
									actorFlags[busyFlag] = (2); // down=2
								} else if (pathBuffer[frameCount2 + 1] < pathBuffer[frameCount2 - 1]) {
									actorFlags[busyFlag] = (3); // up=3
								// Then check x-axis for left or right
								} else if (pathBuffer[frameCount2] < pathBuffer[frameCount2 - 2]) {
									actorFlags[busyFlag] = (6); // left=6
								} else if (pathBuffer[frameCount2] > pathBuffer[frameCount2 - 2]) {
									actorFlags[busyFlag] = (7); // right=7
								}
							} else actorFlags[busyFlag] = (1);
						}
						return;
					}

					// Blocked tile or another unit reached: stop here
					frameCount2 = 0;
					pathBuffer = null;
					// Packed position: x in bits 0-4, y in bits 5-9, map index from bit 10.
					// Example: x 3, y 7, map 2 gives 3 | 224 | 2048 = 2275.
					itemData[selection*4 + 1] = (short)((cameraY2/16) | 
										  ((cursorPixelY/16) << 5) | 
										  (difficulty2 << 10));
					busy = false;
					moveCount++;
					cursorX2 = (cameraY2 - playerX) / 16;
					cursorY2 = (cursorPixelY - playerY) / 16;
					animFrame2 = -1;
					cursorCol3 = -1;

					int roll = randomInt(4);
					if (!contactMet && roll == 4) {
						currentCell = (short)(firstIndex + randomInt(itemData.length / 4 - 1 - firstIndex));
						if (indexOfValue(currentCell, cellIds) == -1 && currentCell != 341 && getScaledItemValue(currentCell) > 0) {
							showDialogue(321, (short)0, (byte)2);
							contactMet = true;
						} else {
							roll = randomInt(3);
						}
					}

					if (contactMet) {
						if (currentCell == 341) showDialogue(291, (short)0, (byte)2);
						// Bits from 5 up of the contacted item's third field select the current
						// item.
						currentItem = (short)(itemData[currentCell*4 + 2] >> 5);
						return;
					}

					showDialogue((short)(305 + roll), (short)0, (byte)2);
					return;
				} else {
					// Path finished or out of moves
					if (frameCount2 <= pathBuffer.length - 2 && selection == 0)
                        pathBuffer = findPath(mapGrid, blockMap = buildReachMap(mapGrid), (byte) (cameraY2 / 16), (byte) (cursorPixelY / 16), pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
					else pathBuffer = null;

					frameCount2 = 0;
					busy = false;
					if (busyFlag == 0) {
					if (getItemRange(selection) <= moveCount) 
						actorFlags[0]=0; 
					else
						actorFlags[0]=(short)((actorFlags[0]&7)-2);
					}
					
					dirty = true;

					// Leaving the map at an edge moves on to the neighbouring map
            if ((cameraY2 + playerX) / 16 <= 0) {
                cameraY2 = (short)((mapGrid.length - 2) * 16);
                cursorDir = (byte)(difficulty2 - 1);
            } else if (playerX == levelWidth
                    && cameraY2 >= (mapGrid.length - 1) * 16) {
						cameraY2 = 16;
						cursorDir = (byte)(difficulty2 + 1);
            } else if ((cursorPixelY + playerY) / 16 <= 0) {
						cursorPixelY = (short)(((mapGrid[0].length - 2) * 16));
						cursorDir = (byte)(difficulty2 - bossHealth);
            } else if (playerY == levelHeight && 
                        cursorPixelY >= (mapGrid[0].length - 1) * 16) {
						cursorPixelY = 16;
						cursorDir = (byte)(difficulty2 + bossHealth);
					}

					// Set new position for the active unit
					itemData[selection*4 + 1] = (short)((cameraY2/16) | 
										  ((cursorPixelY/16) << 5) | 
										  (itemData[selection*4 + 1] >> 10 << 10));

            cursorX2 = (cameraY2 - playerX) / 16;
            cursorY2 = (cursorPixelY - playerY) / 16;


            // The reach map is rebuilt because the previous search overwrote it.
            blockMap = buildReachMap(mapGrid);

					sortCellIds();

					if (selection != 0) advanceCursor();

                    if (selection == 0 && getItemRange(selection) <= moveCount) {
						cameraShake = 1;
					}
				}
			}
		}
	}

	// Moves units waiting on the opposite map onto the current one at random
	private static void activateWaitingUnits() { if (guardAe != Checksums.tileGrid[7]) return;
		for (int unit = firstIndex; unit < itemData.length / 4; ++unit) {
			// A map field equal to -difficulty2 marks a unit waiting for this map. The signed
			// shift keeps the negative value.
			if (difficulty2 > 0 && itemData[unit * 4 + 1] >> 10 == -difficulty2 && getScaledItemValue((short) unit) > 0 && randomInt(4) == 1) {
				boolean occupied = false;
				for (int other = firstIndex; other < itemData.length / 4; ++other) {
					if (itemData[other * 4 + 1] >> 10 == difficulty2 && getItemLevel((short) unit) == getItemLevel((short) other)
							&& getItemCount((short) unit) == getItemCount((short) other)) {
						occupied = true;
						break;
					}
				}
				// Only place it away from the map edges
				if (!occupied && getItemLevel((short) unit) > 1 && getItemLevel((short) unit) < mapGrid.length - 2 && getItemCount((short) unit) > 1
						&& getItemCount((short) unit) < mapGrid[0].length - 2) {
					// The mask 0x3ff keeps x and y and replaces only the map index.
					itemData[unit * 4 + 1] = (short) (itemData[unit * 4 + 1] & 0x3ff | difficulty2 << 10);
				}
			}
		}
	}

	private static void updateMovement() { if (guardAa != Checksums.tileGrid[3]) return;
		if (pathBuffer != null) { // Step along the current path
			// end reached, check collision
			short checkedIndex;

			// If the last path tile holds another actor, the mover stops one tile short. With a
			// one-step path its stored position stays unchanged.
			if (frameCount2 == pathBuffer.length-2 && (checkedIndex = findUnitIndex(busyFlag,pathBuffer[frameCount2],pathBuffer[frameCount2 + 1])) < 100 && checkedIndex != selectedIndex) {
				busy = false;
				exitRequested = true;

				if (pathBuffer.length > 2) {
					actorPositions[selectedIndex * 2] = pathBuffer[pathBuffer.length - 4];
					actorPositions[selectedIndex * 2 + 1] = pathBuffer[pathBuffer.length - 3];
				}

				frameCount2 = 0;
				pathBuffer = null;
				attackUnit(selectedIndex, checkedIndex, isBlockingTile(actorStates[checkedIndex * 2]) ? 3 : 0);
			} else { // continue movement
				if (frameCount2 > pathBuffer.length-2) {
					busy = false;

					// Save current position
					actorPositions[selectedIndex * 2] = pathBuffer[pathBuffer.length - 2];
					actorPositions[selectedIndex * 2 + 1] = pathBuffer[pathBuffer.length - 1];
				
					frameCount2 = 0;
					pathBuffer = null;
					advanceActor();
					buildMoveMap();
				} else {
					// Increment movement
					ballX = (short) stepToward(ballX, (short) getTileX(pathBuffer[frameCount2], pathBuffer[frameCount2 + 1]));
					ballY = (short) stepToward(ballY, (short) getRowY(pathBuffer[frameCount2 + 1]));

					if (ballX == getTileX(pathBuffer[frameCount2], pathBuffer[frameCount2 + 1]) && 
						ballY == getRowY(pathBuffer[frameCount2 + 1])) {
						frameCount2 += 2;
					}
				}
			}
		} else if (!hasTarget && ballVy == 100 && busyFlag == currentCell && actorStates[selectedIndex * 2 + 1] > 0 && (actorFlags[selectedIndex]&7) == 0) {

			short weapon = actorStates[selectedIndex * 2];

			if (isBlockingTile(weapon)) {
				ballVy = findTarget();
				hasTarget = true;
				actorFlags[selectedIndex] = 2;
			} else {
				attackMode = true;

				planPath();

				if (pathBuffer != null) {
					int limit;

					limit = (itemInfo[weapon * tileStride + 4] >> 1);
					// Half the range for the unit that spell 6 slowed (focusIndex)
					limit = 2 * (focusIndex != selectedIndex ? limit : limit / 2);

					if (limit < pathBuffer.length) pathBuffer = resizeByteArray(pathBuffer, limit);
					
					// Move along the path when it is short or one of its last tiles is free
                    if (pathBuffer.length <= 4 || (pathBuffer.length > 4 && (findUnitIndex(busyFlag,pathBuffer[pathBuffer.length - 2],pathBuffer[pathBuffer.length - 1]) == 100 || findUnitIndex(busyFlag,pathBuffer[pathBuffer.length - 4],pathBuffer[pathBuffer.length - 3]) == 100))) {
						busy = true;
						exitRequested = false;
						return;
					}
				}

				advanceActor();
				buildMoveMap();
			}
		}
	}


    /**
     * Returns an actor index, a findUnitIndex result when the planned path is a single cell pair,
     * or 100 when no living actor exists.
     */
    private static short findTarget() {
        // each method bails out when its guard value does not match the shared table
        if (guardY != Checksums.tileGrid[1]) {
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
        // Among living actors below getCellOffsetY(0), the first of a blocking type wins outright.
        // Otherwise the one with the largest value wins.
        for (short idx = 0; idx < getCellOffsetY(0); idx++) {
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
        if (checkTwo != Checksums.tileGrid[2]) {
            return;
        }
        // Only paths shorter than 127 steps can be chosen. bestIndex -1 means no living candidate
        // had a path.
        short bestLength = 127;
        short bestIndex = -1;
        // A nonzero busyFlag scans actors 0 to getCellOffsetY(0)-1. Zero scans the spawned actors from
        // getCellOffsetY(0) on.
        for (int i = busyFlag != 0 ? 0 : (int) getCellOffsetY(0); i < (busyFlag != 0 ? (int) getCellOffsetY(0) : actorPositions.length / 2); i++) {
            if (actorStates[i * 2 + 1] > 0) {
                // The map is rebuilt for each candidate so cells rewritten around the previous
                // candidate do not carry over.
                blockMap = buildAttackMap();
                if (isMarkedTile(actorStates[selectedIndex * 2])) {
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
            if (isMarkedTile(actorStates[selectedIndex * 2])) {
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
        if (guardAb != Checksums.tileGrid[4]) {
            return 0;
        }
        for (short idx = 0; idx <= activeUnits.length - 1; idx++) {
            if (cellX == actorPositions[idx * 2] && cellY == actorPositions[idx * 2 + 1] && actorStates[idx * 2 + 1] > 0) {
                if (side != -1 && (side != 0 || idx < getCellOffsetY(0)) && (side != currentCell || idx >= getCellOffsetY(0))) {
                    return (short) (110 + idx);
                }
                return idx;
            }
        }
        return 100;
    }

    private static void attackUnit(short attacker, short target, int mode) {
        if (guardAe != Checksums.tileGrid[7]) {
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
        if (checkTwo != Checksums.tileGrid[2]) {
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
        if (guardAa != Checksums.tileGrid[3]) {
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
        if (checkTwo != Checksums.tileGrid[2]) {
            return 0;
        }
        return (byte) (countA + (findEntryIndex(24, 1) == -1 ? 0 : 1));
    }

    private static void spawnEnemies(int mode, int baseType, int spread, int power) {
        if (checkFive != Checksums.tileGrid[5]) {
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
        activeUnits = new short[getCellOffsetY(0) + count];
        scoreBuffer = new byte[activeUnits.length + 1];
        actorPositions = new byte[activeUnits.length * 2];
        actorStates = new short[activeUnits.length * 2];
        blockedCells = new byte[8];
        for (int k = 0; k <= activeUnits.length - 1; k++) {
            activeUnits[k] = (byte) k;
            if (k < getCellOffsetY(0)) {
                if (mode == 0) {
                    actorPositions[k * 2] = 0;
                    actorPositions[k * 2 + 1] = (byte) k;
                } else {
                    actorPositions[k * 2] = (byte) (2 + k % 2);
                    actorPositions[k * 2 + 1] = (byte) (2 + k / 2);
                }
                byte type = cellData[k * 2 + getCellOffsetX(0)];
                actorStates[k * 2] = type;
                // The stored value is count times the per-unit amount, which attackUnit divides
                // back out.
                actorStates[k * 2 + 1] = (short) (cellData[k * 2 + 1 + getCellOffsetX(0)] * itemInfo[type * tileStride + 2]);
                continue;
            }
            // Mode 0 lines the spawned units along row 6, opposite the row 0 placement above.
            // Other modes draw random cells.
            if (mode == 0) {
                actorPositions[k * 2] = 6;
                actorPositions[k * 2 + 1] = (byte) (k - getCellOffsetY(0));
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
            actorStates[k * 2] = types[k - getCellOffsetY(0)];
            actorStates[k * 2 + 1] = values[k - getCellOffsetY(0)];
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
        if (checkTwo != Checksums.tileGrid[2]) {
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
        if (guardAa != Checksums.tileGrid[3]) {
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
        if (guardAb != Checksums.tileGrid[4]) {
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
                paintTiles(backGraphics, 393, copyByteRange(cellData, getCellOffsetX(1), getCellOffsetY(1), 2), animSequence, (byte) 4);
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
                drawFrame(backGraphics, 369, 0, 345);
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
                        drawFrame(screenGraphics, 341, 345, 341);
                    } else {
                        drawFrame(screenGraphics, 342, 345, 342);
                    }
                    drawFrame(screenGraphics, 364, cellsTypeOne, 4, 0);
                    drawFrame(screenGraphics, 365, cellsTypeOne, 2, 4);
                    drawFrame(screenGraphics, 366, cellsTypeOne, 3, 4);
                    if (ammoType == 0) {
                        // animSequence entries are four bytes, and fxData and bgmData hold pairs
                        // picked by itemIndex. Example: a stored 5 gives 32 here and 40 in the
                        // branch below.
                        bossY = (short) (animSequence[fxData[itemIndex * 2] * 4 + 3] * 8 * 4 / 5);
                    } else {
                        bossY = (short) (animSequence[bgmData[itemIndex * 2] * 4 + 3] * 8);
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
                    drawHintBox(backGraphics, animSequence[fxData[itemIndex * 2] * 4], fxData[itemIndex * 2 + 1], 0, 0);
                } else {
                    drawHintBox(backGraphics, animSequence[bgmData[itemIndex * 2] * 4], bgmData[itemIndex * 2 + 1], 0, 0);
                }
                drawLabel(backGraphics, toByteDigits(bossY), cellsTypeOne, 2, 6);
                drawLabel(backGraphics, toByteDigits(goldCost), cellsTypeOne, 3, 6);
                drawLabel(backGraphics, toByteDigits(actionAmount), cellsTypeOne, 5, 0);
                drawFrame(backGraphics, lavaLevel, cellsTypeOne, 6, 0);
                drawTextLines(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 7), 0, false);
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
                drawFrame(backGraphics, 396, 0, 0);
                drawFrame(backGraphics, 348, cellsTypeFour, 0, 0);
                // (a + b + 1) / 2 rounds the average up. Example: 10 and 15 give 13, then 15 after
                // the offset.
                cursorX2 = (getSlotType(cellsTypeFour, 0) + getSlotWidth(cellsTypeFour, 0) + 1) / 2 + 2;
                cursorY2 = getSlotHeight(cellsTypeFour, 0);
                drawPlayerMarker();
                if (aiEnabled) {
                    checkpoint = drawTextLines(backGraphics, highlightCells, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 1), 5, true);
                } else {
                    checkpoint = drawTextLines(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 1), 5, true);
                }
                needsRedraw = false;
                pendingKey = 0;
                break;
            }
            case 8: {
                drawFrame(backGraphics, 337, 0, 343);
                drawTextLines(backGraphics, colIndex, animationFrames, (short) 0, getCellBounds(cellsTypeOne, 1), 5, false);
                break;
            }
            case 9: {
                if (needsRedraw) {
                    drawFrame(screenGraphics, 336, 0, 343);
                }
                if (!needsRedraw && pendingKey == 0) {
                    break;
                }
                drawBoardView();
                checkpoint = drawTextLines(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 1), 0, true);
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
                    drawFrame(screenGraphics, 380, 0, 345);
                    drawFrame(screenGraphics, lavaLevel, cellsTypeOne, 2, 0);
                }
                drawBoardView();
                if (needsRedraw) {
                    needsRedraw = false;
                }
                drawHintBox(backGraphics, labelX, labelY, 0, 0);
                int[] bounds = getCellBounds(cellsTypeOne, 3);
                checkpoint = drawTextLines(backGraphics, colIndex, animationFrames, checkpoint, bounds, 0, true);
                drawTextLines(backGraphics, highlightCells, gemBuffer, checkpoint, bounds, 2, false);
                break;
            }
            case 17: {
                paintTiles(backGraphics, 392, copyByteRange(cellData, getCellOffsetX(0), getCellOffsetY(0), 2), itemInfo, tileStride);
                break;
            }
            case 18: {
                paintTiles(backGraphics, 371, copyByteRange(cellData, getCellOffsetX(2), getCellOffsetY(2), 2), animSequence, (byte) 4);
                break;
            }
            case 19: {
                cycleSelection(cellsTypeFour.length / 4, cellsTypeFour);
                drawFrame(backGraphics, defaultState != 17 ? 380 : 384, cellsTypeFour, 0, 0);
                drawFrame(backGraphics, defaultState == 18 && pageIndex == 6 ? 395 : defaultState != 17 ? 381 : 383, cellsTypeFour, 1, 0);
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
                drawFrame(backGraphics, 388, 0, 345);
                checkpoint = drawTextLines(backGraphics, highlightCells, gemBuffer, checkpoint, getCellBounds(cellsTypeOne, 1), 0, true);
                break;
            }
            case 22: {
                if (needsRedraw) {
                    applyClip(backGraphics, colorTable);
                    backGraphics.setColor(0);
                    backGraphics.fillRect(0, 0, 176, 224);
                    drawBoardView();
                    drawFrame(backGraphics, 396, 0, 0);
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
                checkpoint = drawTextLines(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 1), 5, true);
                pendingKey = 0;
                break;
            }
            case 23: {
                cycleSelection(cellsTypeFour.length / 4, cellsTypeFour);
                if (needsRedraw) {
                    drawImageClipped(backGraphics, 2, 88, 20, 1, colorTable);
                    drawFrame(backGraphics, 350, 350, 0);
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
                    checkpoint = drawTextLines(backGraphics, highlightCells, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 0), 5, true);
                    break;
                }
                checkpoint = drawTextLines(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 0), 5, true);
                break;
            }
            case 25: {
                drawSpriteParts(backGraphics, 273, 88, getSlotX(cellsTypeOne, 0) * 8, 0, activeIndices);
                drawScore(backGraphics, 0, 394);
                checkpoint = drawTextLines(backGraphics, colIndex, animationFrames, checkpoint, getCellBounds(cellsTypeOne, 0), 5, true);
                break;
            }
        }
        // Runs after every frame that reaches the end of the switch.
        System.gc();
    }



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
        if (screenState == 6 && isBlockingTile(actorStates[selectedIndex * 2])) {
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
            handleSelection(value);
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
            drawTile(g, texId, px, py, isMini, isAttacker, activeIndices);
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
            sortCellIds();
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
        // entry longer than activeUnits, and sets bossActive.
        selectedIndex++;
        if (selectedIndex >= activeUnits.length) {
            scoreBuffer = new byte[activeUnits.length + 1];
            bossActive = true;
            selectedIndex = 0;
        }
        // Actors with no health are skipped. As in advanceCursor, at least one must be alive, or
        // the recursion never ends.
        if (actorStates[selectedIndex * 2 + 1] <= 0) {
            advanceActor();
            return;
        }
        // hoverIndex is cleared when it is reached, so the hovered actor is skipped only once.
        if (hoverIndex == selectedIndex) {
            hoverIndex = -1;
            advanceActor();
            return;
        }
        // Actors at or beyond the getCellOffsetY(0) boundary act for currentCell, and the rest act for
        // cell 0.
        busyFlag = (selectedIndex >= getCellOffsetY(0)) ? currentCell : (short) 0;
        cursorX2 = actorPositions[selectedIndex * 2];
        cursorY2 = actorPositions[selectedIndex * 2 + 1];
        ballX = (short) getTileX(cursorX2, cursorY2);
        ballY = (short) getRowY(cursorY2);
        sortMenuIds();
        actorMoved = true;
    }

    private static void drawActors(Graphics g, boolean isMini, boolean isFocused, int[] clipRect) {
        if (guardAe != Checksums.tileGrid[7]) return;
        for (int i = 0; i <= activeUnits.length - 1; i++) {
            short cIdx = activeUnits[i];
            // An actor with no health is still drawn while any of the low three bits of its
            // actorFlags are set.
            if (actorStates[cIdx * 2 + 1] <= 0 && (actorFlags[cIdx] & 7) == 0) continue;
            // The turns shown is the health divided by stride, rounded up: health 25 with stride
            // 10 shows 3.
            byte stride = itemInfo[actorStates[cIdx * 2] * tileStride + 2];
            byte texIdx = itemInfo[actorStates[cIdx * 2] * tileStride];
            int isAttacker = (cIdx >= getCellOffsetY(0)) ? 1 : 0;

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
                drawActorLabel(g, texIdx, px + 11, py + 24, (actorStates[cIdx * 2 + 1] + stride - 1) / stride, isAttacker, true, cIdx, isFocused, clipRect);
            } else {
                px = getTileX(actorPositions[cIdx * 2], actorPositions[cIdx * 2 + 1]);
                py = getRowY(actorPositions[cIdx * 2 + 1]);
                drawActorLabel(g, texIdx, px + 11, py + 24, (actorStates[cIdx * 2 + 1] + stride - 1) / stride, isAttacker, false, cIdx, isFocused, clipRect);
            }
        }
    }

    private static void drawActorLabel(Graphics gg, int tex, int px, int py, int turns, int isAttacker, boolean isCursor, int cIdx, boolean isFocused, int[] clipRect) {
        if (guardX != Checksums.tileGrid[0]) return;
        if (!isFocused) {
            drawTile(gg, tex, px, py - 6 + boardTop, cIdx, isAttacker, clipRect);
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
                // those bits gives 45 bonusScore and 300 bonusGold.
                bonusScore += 15 * ((itemData[currentCell * 4] >> 5 & 7) + 1);
                bonusGold += 100 * ((itemData[currentCell * 4] >> 5 & 7) + 1);
                busyFlag = cameraZoom;
                if (busyFlag != 0) advanceCursor();
                showDialogue(310, (short) 0, (byte) 1);
            } else {
                graphicsMode = (byte) (recordExists("G") ? 1 : 0);
                showDialogue(309, (short) 1, (byte) 1);
            }
        } else {
            short boundary;
            // A boundary of 0 leads straight to state 25.
            if ((boundary = getCellOffsetY(0)) == 0) {
                graphicsMode = (byte) (recordExists("G") ? 1 : 0);
                menuCount = 2 - graphicsMode;
                short n_nextState = 25;
                nextState = n_nextState;
                defaultState = 1;
                Entity.playEffect(2);
                animationFrames = splitPathSegments(copyShortRange(colIndex, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 120);
                return;
            }

            for (int i = 0; i < activeUnits.length; i++) {
                // Only defeated actors trigger the end checks. A defeated actor below the boundary
                // checks that whole group, and one at or beyond it checks the other group.
                if (actorStates[i * 2 + 1] > 0) {
                    continue;
                }
                boolean isWin = true;
                // When every actor below the boundary is out and its flags are clear,
                // exitRequested is set and the game goes to state 25.
                if (i < boundary) {
                    for (int j = 0; j < boundary; j++) {
                        if ((actorStates[j * 2 + 1] > 0 || (actorFlags[j] & 7) != 0)) {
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
                        Entity.playEffect(2);
                        animationFrames = splitPathSegments(copyShortRange(colIndex, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 120);
                        return;
                    }
                } else {
                    // When every actor from the boundary onward is out and its flags are clear,
                    // the rewards are paid and the game goes to state 24.
                    for (int j = boundary; j <= activeUnits.length - 1; j++) {
                        if (actorStates[j * 2 + 1] > 0) {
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
                        bonusScore += 15 * ((itemData[currentCell * 4] >> 5 & 7) + 1);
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
                        highlightCells = copyShortRange(colIndex, textOffsets[310], 1, textOffsets[311] - textOffsets[310]);
                        if (mergedData.length != 0) {
                            for (int j = 0; j < mergedData.length / 2; j++) {
                                // Each entry adds a -2 marker, the item name text, the {-1, 118,
                                // -1} sequence, and then the digits of the merged count.
                                highlightCells = insertShorts(highlightCells, (new short[]{-2}), highlightCells.length, 1, 0);
                                byte idx = (itemInfo[mergedData[j * 2] * tileStride + 1]);
                                highlightCells = insertShorts(highlightCells, copyShortRange(colIndex, textOffsets[idx], 1, textOffsets[idx + 1] - textOffsets[idx]), highlightCells.length, 1, 0);
                                highlightCells = insertShorts(highlightCells, (new short[]{-1, 118, -1}), highlightCells.length, 1, 0);
                                highlightCells = insertShorts(highlightCells, toShortDigits(mergedData[j * 2 + 1]), highlightCells.length, 1, 0);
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
                            Entity.playEffect(1);
                            // For cell 341, the drop text is thrown away and fixed text 309 is
                            // shown instead.
                            highlightCells = null;
                            animationFrames = splitPathSegments(copyShortRange(colIndex, textOffsets[309], 1, textOffsets[310] - textOffsets[309]), textOffsets[309], 120);
                        } else {
                            nextState = 24;
                            defaultState = 0;
                            Entity.playEffect(1);
                            animationFrames = splitPathSegments(highlightCells, 0, 120);
                        }
                        return;
                    }
                }
            }

            // continue battle
            if (ballVy != 100 && !hasTarget && dragIndex == -1 && ((actorFlags[ballVy] & 7) == 0 && (actorFlags[selectedIndex] & 7) == 0 || actorStates[ballVy * 2 + 1] <= 0)) {
                if (actorStates[ballVy * 2 + 1] > 0 && scoreBuffer[ballVy] == 0) {
                    scoreBuffer[ballVy] = 0x02;
                    attackUnit(ballVy, selectedIndex, 0x02);
                }
                ballVy = 100;
                advanceActor();
                buildMoveMap();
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
            drawFrame(g, imageId, cellsTypeOne, 0, 0);
        }
        // State 18 shows coins. The listed states show no number, and every other state shows
        // bonusGold.
        if (screenState == 18) {
            drawLabel(g, toByteDigits(coins), cellsTypeOne, 1, 0);
        } else if (screenState != 21 && screenState != 8 && screenState != 12 && screenState != 10 && screenState != 9 && screenState != 7 && screenState != 11 && screenState != 22) {
            drawLabel(g, toByteDigits(bonusGold), cellsTypeOne, 1, 0);
        }
        drawScore(g, textId, labelId);
    }
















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
                    Entity.setSoundEnabled(!Entity.soundEnabled);
                }
                if (frameDelay == 2 || frameDelay == 3) {
                    Entity.setVibrationEnabled(!Entity.vibrationEnabled);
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
            drawFrame(screenGraphics, Entity.soundEnabled ? 353 : 354, cellsTypeOne, 2, 0);
            drawFrame(screenGraphics, Entity.vibrationEnabled ? 353 : 354, cellsTypeOne, 4, 0);
            // Frames 356..358 match difficulty 0..2, and 360..362 match cursorCol2 0..2.
            drawFrame(screenGraphics, 356 + difficulty, cellsTypeOne, 6, 0);
            drawFrame(screenGraphics, 360 + cursorCol2, cellsTypeOne, 8, 0);
            drawFrame(screenGraphics, exitRequested2 ? 353 : 354, cellsTypeOne, 10, 0);
        }
        if (needsRedraw) {
            drawFrame(screenGraphics, 335, 344, 343);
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

    private static void drawFrame(Graphics graphics, int textIndex, byte[] cells, int activeUnits, int anchor) {
        if (checkFive != Checksums.tileGrid[5]) {
            return;
        }
        // Entry textIndex covers textOffsets[textIndex] up to textOffsets[textIndex + 1], so
        // textOffsets needs one entry beyond the last index used.
        drawAnchoredTiles(graphics, colIndex, textOffsets[textIndex], textOffsets[textIndex + 1], cells, activeUnits, anchor);
    }

    private static void drawLabel(Graphics graphics, byte[] labelText, byte[] cells, int activeUnits, int anchor) {
        if (checkSix != Checksums.tileGrid[6]) {
            return;
        }
        drawAnchoredSprite(graphics, labelText, (short) 0, (short) labelText.length, cells, activeUnits, anchor);
    }

    private static void drawAnchoredSprite(Graphics graphics, byte[] labelText, short start, short end, byte[] cells, int activeUnits, int anchor) {
        if (checkSix != Checksums.tileGrid[6]) {
            return;
        }
        int[] bounds = getCellBounds(cells, activeUnits);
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

    private static void drawAnchoredTiles(Graphics graphics, short[] labelShorts, short start, short end, byte[] cells, int activeUnits, int anchor) {
        if (checkThree != Checksums.tileGrid[3]) {
            return;
        }
        int[] bounds = getCellBounds(cells, activeUnits);
        if (anchor == 4) {
            drawTextShorts(graphics, labelShorts, start, end, bounds[0] + tileWidth, (bounds[1] + bounds[3] + tileHeight) / 2, 4, activeIndices);
        } else if (anchor == 6) {
            drawTextShorts(graphics, labelShorts, start, end, bounds[2], (bounds[1] + bounds[3] + tileHeight) / 2, 6, activeIndices);
        } else {
            drawTextShorts(graphics, labelShorts, start, end, (bounds[0] + bounds[2] + tileWidth) / 2, (bounds[1] + bounds[3] + tileHeight) / 2, 5, activeIndices);
        }
    }

    private static void drawHintBox(Graphics graphics, short itemId, short count, int activeUnits, int y) {
        if (checkZero != Checksums.tileGrid[0]) {
            return;
        }
        int[] bounds = getCellBounds(cellsTypeSeven, activeUnits);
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
            drawFrame(graphics, 339, 350, 347);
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
        short[] keys = new short[activeUnits.length];
        for (int index = 0; index <= activeUnits.length - 1; index++) {
            // The key is the second byte of the item's pair in actorPositions.
            keys[index] = activeUnits[index] == -1 ? (short) 0 : (short) actorPositions[activeUnits[index] * 2 + 1];
        }
        sortParallel(activeUnits, keys);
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
                drawActor(graphics, cellIds[index], indexOfValue(cellIds[index], cellValues));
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
            drawTile(graphics, 116, 170 - getSpriteWidth(116), 14, 0, activeIndices);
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
            if (selectedIndex < getCellOffsetY(0) && ballVy == 100) {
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
                    for (int index = getCellOffsetY(0); index < GameCanvas.actorPositions.length / 2; index++) {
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
                if ((cell = findUnitIndex(busyFlag, cursorX2, cursorY2) % 110) == 100 && !firstStep) {
                    if (comboCount == 0) {
                        GameCanvas.blockedCells[6] = (byte) cursorX2;
                        GameCanvas.blockedCells[7] = (byte) cursorY2;
                        buildMoveMap();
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
                            GameCanvas.actorStates[cell * 2 + 1] = (short) (GameCanvas.cellData[getCellOffsetX(0) + cell * 2 + 1]
                                    * factor);
                            break;
                        case 4:
                            // Type 5 actors are exempt. The early return skips the exitRequested
                            // and comboCount reset below.
                            if (GameCanvas.actorStates[cell * 2] == 5) {
                                return;
                            }
                            // A type 6 actor with the target's value and position is inserted at
                            // index getCellOffsetY(0).
                            GameCanvas.actorStates = insertShorts(GameCanvas.actorStates,
                                    new short[]{6, GameCanvas.actorStates[cell * 2 + 1]}, getCellOffsetY(0) * 2, 0, 2);
                            GameCanvas.actorPositions = insertBytes(GameCanvas.actorPositions,
                                    copyByteRange(GameCanvas.actorPositions, cell * 2, 1, 2),
                                    getCellOffsetY(0) * 2, 0, 2);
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
                            // Puts every actor from getCellOffsetY(0) onward in column 6, one per row
                            // starting at row 1.
                            for (int index = getCellOffsetY(0); index < GameCanvas.actorPositions.length / 2; index++) {
                                GameCanvas.actorPositions[index * 2] = 6;
                                GameCanvas.actorPositions[index * 2 + 1] = (byte) (index - getCellOffsetY(0) + 1);
                            }
                            buildMoveMap();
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
                            for (int index = getCellOffsetY(0); index < GameCanvas.actorStates.length / 2; index++) {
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
                planPath();
                attackUnit(GameCanvas.selectedIndex, GameCanvas.ballVy,
                        pathBuffer != null && pathBuffer.length <= 2 ? 2 : 1);
                pathBuffer = null;
                advanceActor();
                buildMoveMap();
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
            drawTextLines(GameCanvas.backGraphics, GameCanvas.colIndex, GameCanvas.animationFrames,
                    GameCanvas.gravityScale, getCellBounds(GameCanvas.cellsTypeOne, 2), 0, false);
            GameCanvas.hasWon = false;
            if (menuCursor == 1) {
                hasLost = true;
            }
        }
        if (hasLost || needsRedraw) {
            byte firstRow = getSlotX(GameCanvas.cellsTypeOne, 3);
            byte rowSpan = frameSpan(GameCanvas.cellsTypeOne, 3);
            if (menuCursor == 0 || GameCanvas.gemBuffer == null) {
                drawFrame(backGraphics, 394, GameCanvas.cellsTypeOne, 3, 0);
            } else {
                GameCanvas.hasLost = false;
                // The clip starts one row higher, minus 2 px, so the tab strip above the list is
                // repainted too.
                backGraphics.setClip(0, (firstRow - 1) * tileHeight - 2, 176, (rowSpan + 1) * tileHeight);
                backGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                GameCanvas.lastTapY = drawTextLines(GameCanvas.backGraphics, GameCanvas.colIndex,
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
                            drawTile(backGraphics, 119, 10 + tab * tabWidth, tabY, 0, GameCanvas.activeIndices);
                            drawTile(backGraphics, 121, 10 + tab * tabWidth + tabWidth - getSpriteWidth(121),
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
                            drawTile(backGraphics, 118, 10 + tab * tabWidth, tabY, 0, GameCanvas.activeIndices);
                            drawTile(backGraphics, 120, 10 + tab * tabWidth + tabWidth - getSpriteWidth(120),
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
                if (baseCol > 0) {
                    baseCol--;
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
                if (baseCol < 1) {
                    baseCol++;
                } else {
                    GameCanvas.isLoaded = true;
                }
                break;
            default:
                break;
        }

        // Slots are laid out 6 per row in cellsTypeSeven.
        int slot = cardColumn + baseCol * 6;
        cursorX2 = getSlotWidth(GameCanvas.cellsTypeSeven, slot);
        cursorY2 = getSlotHeight(GameCanvas.cellsTypeSeven, slot);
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
        if ((GameCanvas.actorFlags[GameCanvas.cardColumn % 3 + GameCanvas.baseCol * 3
                + (cardColumn / 3 <= 0 ? 0 : 20) + (cursorX2 >= boardCols / 2 ? cursorY : blockCount) * 3] & 7) != 1) {
            GameCanvas.actorFlags[GameCanvas.cardColumn % 3 + GameCanvas.baseCol * 3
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
            GameCanvas.itemIndex = (byte) (GameCanvas.cardColumn + (GameCanvas.baseCol + GameCanvas.blockCount) * 3);
            // Entries are pairs, so the pair at itemIndex must lie inside the array.
            if (GameCanvas.itemIndex * 2 > GameCanvas.fxData.length - 1) {
                return;
            }
            lavaLevel = toUnsignedByte(animSequence[fxData[itemIndex * 2] * 4 + 1]);
            textId = toUnsignedByte(animSequence[fxData[itemIndex * 2] * 4 + 2]);
        } else {
            if (GameCanvas.bgmData == null || GameCanvas.bgmData.length == 0) {
                return;
            }
            // The right list's columns start at 3.
            GameCanvas.itemIndex = (byte) (GameCanvas.cardColumn - 3 + (GameCanvas.baseCol + GameCanvas.cursorY) * 3);
            if (GameCanvas.itemIndex * 2 > GameCanvas.bgmData.length - 1) {
                return;
            }
            lavaLevel = toUnsignedByte(animSequence[bgmData[itemIndex * 2] * 4 + 1]);
            textId = toUnsignedByte(animSequence[bgmData[itemIndex * 2] * 4 + 2]);
        }

        drawFrame(graphics, lavaLevel, GameCanvas.cellsTypeOne, 2, 1);
        GameCanvas.animationFrames = loadPathPoints(textId, 152);
        drawTextLines(GameCanvas.backGraphics, GameCanvas.colIndex, GameCanvas.animationFrames,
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
                                + GameCanvas.blockCount * ((span - 1) * tileHeight / pages),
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
            GameCanvas.cursorX2 = getSlotWidth(GameCanvas.cellsTypeSeven,
                    GameCanvas.animFrameIndex * GameCanvas.flashState + GameCanvas.colIndex2);
            GameCanvas.cursorY2 = getSlotHeight(GameCanvas.cellsTypeSeven,
                    GameCanvas.animFrameIndex * GameCanvas.flashState + GameCanvas.colIndex2);
            drawPlayerMarker();
        }

        // 当前描述指向的数据入口。
        byte dataSet = GameCanvas.screenState != 2 ? (byte) (GameCanvas.screenState != 18 ? 0 : 2) : (byte) 1;
        byte selected;
        // The selected index is animFrameIndex*(row + scroll) + column, e.g. 7*(1+2)+3 = 24. It is
        // only used while it is below that set's entry count.
        if ((selected = (byte) (GameCanvas.animFrameIndex * (GameCanvas.flashState + GameCanvas.blockCount)
                + GameCanvas.colIndex2)) <= getCellOffsetY(0 + dataSet) - 1) {
            GameCanvas.chosenSprite = (short) (selected * 2 + getCellOffsetX(0 + dataSet));
            byte item = GameCanvas.cellData[GameCanvas.chosenSprite];
            if (GameCanvas.screenState == 17) {
                loadTile(GameCanvas.cellData[GameCanvas.chosenSprite],
                        GameCanvas.cellData[GameCanvas.chosenSprite + 1],
                        GameCanvas.ammo, getBonusCount());
                drawTextLines(GameCanvas.backGraphics, GameCanvas.highlightCells, GameCanvas.gemBuffer,
                        GameCanvas.checkpoint, getCellBounds(GameCanvas.cellsTypeOne, 3), 2, false);
            } else {
                GameCanvas.lavaLevel = toUnsignedByte(GameCanvas.animSequence[item * 4 + 1]);
                GameCanvas.descTextId = toUnsignedByte(GameCanvas.animSequence[item * 4 + 2]);
                GameCanvas.animationFrames = loadPathPoints(GameCanvas.descTextId, 152);
            }
            drawFrame(GameCanvas.backGraphics, GameCanvas.lavaLevel, GameCanvas.cellsTypeOne, 2, 0);
            drawTextLines(GameCanvas.backGraphics, GameCanvas.colIndex, GameCanvas.animationFrames,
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
        labelX = GameCanvas.itemInfo[item * tileStride];
        labelY = amount;
        lavaLevel = GameCanvas.itemInfo[item * tileStride + 1];
        descTextId = 411;
        // Fields are the amount, byte 2, bits 1 to 3 of byte 3, byte 3 shifted right 4, and byte 4
        // shifted right 1. The last two entries are -1 or -2 flags, which pick text 353 or 354
        // instead of a number.
        byte[] parts = {(byte) labelY,
                GameCanvas.itemInfo[item * tileStride + 2],
                (byte) (itemInfo[item * tileStride + 3] >> 1 & 7),
                (byte) (itemInfo[item * tileStride + 3] >> 4),
                (byte) (itemInfo[item * tileStride + 4] >> 1),
                (byte) (isBlockingTile(item) ? -1 : -2),
                (byte) (isMarkedTile(item) ? -1 : -2)};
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


    /**
     * Returns null when checkTwo differs from its table entry. Otherwise it yields the
     * toByteDigits form of count, and when target exceeds count it appends a 0x74 byte and the
     * digits of the difference. For example, count 3 and target 10 gives digits(3), 0x74,
     * digits(7).
     */
    private static byte[] buildByteData(int count, int target) {
        if (checkTwo != Checksums.tileGrid[0x2]) return null;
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
        if (guardX != Checksums.tileGrid[0x0]) return null;
        short[] base = toShortDigits(count);
        if (target > count) {
            short[] t = insertShorts(base, new short[]{0x74}, base.length, 0, 1);
            short[] extra = toShortDigits(target - count);
            base = insertShorts(t, extra, t.length, 0, extra.length);
        }
        return base;
    }

    // Resets what a new game must not inherit from an earlier game in the same run, to the values of the static block.
    private static void initBoard() {
        objectState = new byte[0];
        animFrame2 = -1;
        cursorCol3 = -1;
        currentItem = -1;
    }

    private static void processStateA() {

        // Like every handler here, this does nothing unless its guard equals the matching
        // Checksums entry.
        if (guardAe != Checksums.tileGrid[0x7]) return;

        switch (screenState) {
        case 1:
            switch (animFrame + menuCount) {
                // The difficulty2 lives in the bits of itemData[1] above bit 10. The low 10 bits
                // belong to other data and are kept when it is written back.
                case 0: loadGame(true); difficulty2 = (byte)(itemData[1] >> 10); nextState = 0; break;
                case 1: busyFlag = 0; menuCount = 0; loadGame(false); difficulty2 = (byte)(itemData[1] >> 10); nextState = 0; break;
                case 2:
                    busy = false;
                    menuCount = 0;
                    loadTileData();
                    loadSpriteData();
                    moveCount = 0;
                    difficulty2 = (byte)(itemData[1] >> 10);
                    dialogText = new byte[8];
                    blockedFlags = new byte[21];
                    cachedGrids = new byte[21][][];
                    battleTurn = 0;
                    enemyCount = 0;
                    frameCount = 0;
                    // difficulty 0 starts with 1000 bonusGold, 1 with 500, and any other value with 0.
                    bonusGold = difficulty != 0 ? difficulty != 1 ? 0 : 500 : 1000;
                    bonusScore = 0;
                    coins = 0;
                    lives = 1;
                    enemiesKilled = 100;
                    countA = 0;
                    ammo = 0;
                    coinCount = 0;
                    ammoCount = 0;
                    initBoard();
                    busyFlag = 1;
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
            if (elapsedTicks == 0) { showDialogue(315, (short)23, (byte)2); return; }

            lives++;
            // Multiply before dividing so the integer result keeps precision: 100 -> 150 -> 225 ->
            // 337.
            enemiesKilled = 3 * enemiesKilled / 2;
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
            nextState = defaultState;
            return;
        case 17:
        case 18:
        case 2:
            handleState(false);
            // A nextState of -100 left by handleState stops the hand-off. Otherwise the current
            // screen is stored in defaultState so state 19 can return to it.
            if (nextState == -100) return;
            defaultState = screenState;
            nextState = 19;
            return;

        case 13:
            nextState = 6;
            return;

        // The left half of the board addresses fxData and the right half addresses bgmData.
        // Both lists hold (type, count) byte pairs, so length >> 1 is the entry count.
        case 3: if (cursorX2 < boardCols / 2) {
                ammoType = 0;
                // Three entries per row. On the right side cardColumn is offset by 3 because its
                // columns start after the left three.
                if ((itemIndex = (byte)(cardColumn + (baseCol + blockCount) * 3)) >= fxData.length >> 1)
                    return;
            } else {
                ammoType = 1;
                if ((itemIndex = (byte)(cardColumn - 3 + (baseCol + cursorY) * 3)) >= bgmData.length >> 1)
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

        if (guardAe != Checksums.tileGrid[0x7]) return;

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
            if (busyFlag != 0)
                advanceCursor();
            nextState = defaultState;
            return;
        case 16: highlightCells = null; gemBuffer = null; nextState = defaultState; return;
        case 13: nextState = 6; break;
        case 10: saveSettings(); nextState = 1; return;
        case 6: if (selectedIndex < getCellOffsetY(0)) { buildMoveMap(); chosenSprite = findUnitIndex(-1, cursorX2, cursorY2); nextState = 13; return; }
            return;
        case 12: saveSettings(); nextState = 0; return;
        // cellOffsets2 holds an (x, y) pair per slot, so slot n starts at index 2n.
        case 3: short x1 = cellOffsets2[(0 + playerHealthMax) * 2];
            short y1 = cellOffsets2[(0 + playerHealthMax) * 2 + 1];
            int top = (fxData.length / 2) - y1;

            cellData = insertBytes(cellData, fxData, x1, y1, 2);
            shiftSlots(0 + playerHealthMax, top, 2);

            // A negative stored x is read as x + 256. For example, -56 gives 200.
            int x2 = cellOffsets2[bossX * 2] + (cellOffsets2[bossX * 2] >= 0 ? 0 : 256);
            short y2 = cellOffsets2[bossX * 2 + 1];
            int bottom = (bgmData.length / 2) - y2;

            cellData = insertBytes(cellData, bgmData, x2, y2, 2);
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
            nextState = defaultState;
            return;
        // A zero amount leaves both lists, the cursors and bonusGold untouched.
        case 5: if (actionAmount == 0) return;
            // ammoType 0 moves items from fxData to bgmData and adds goldCost to bonusGold.
            // ammoType 1 moves them the other way and subtracts it.
            if (ammoType == 0) {
                boolean found = false;
                for (int j = 0; j < bgmData.length / 2; j++) {
                    // The amount is merged into an existing stack of the same type. Only when none
                    // exists is a new pair appended.
                    if (bgmData[j * 2] == fxData[itemIndex * 2]) { found = true; bgmData[j * 2 + 1] = (byte)(bgmData[j * 2 + 1] + actionAmount); break; }
                }
                if (!found) {
                    bgmData = resizeByteArray(bgmData, bgmData.length + 2);
                    bgmData[bgmData.length - 2] = fxData[itemIndex * 2];
                    bgmData[bgmData.length - 1] = actionAmount;
                }
                // When the whole stack is moved its pair is removed, and the cursor is reset to 0
                // so it does not point past the shortened list.
                if (actionAmount >= fxData[itemIndex * 2 + 1]) {
                    fxData = removeSlot(fxData, itemIndex, 2);
                    blockCount = 0;
                } else {
                    fxData[itemIndex * 2 + 1] = (byte)(fxData[itemIndex * 2 + 1] - actionAmount);
                }
                bonusGold += goldCost;
            } else {
                boolean found = false;
                for (int j = 0; j < fxData.length / 2; j++) {
                    // A stack in fxData takes the amount only if its count stays at or below
                    // 120. Otherwise a separate stack is appended.
                    if (fxData[j * 2] == bgmData[itemIndex * 2] && fxData[j * 2 + 1] + actionAmount <= 120) {
                        found = true; fxData[j * 2 + 1] = (byte)(fxData[j * 2 + 1] + actionAmount); break;
                    }
                }
                if (!found) {
                    fxData = resizeByteArray(fxData, fxData.length + 2);
                    fxData[fxData.length - 2] = bgmData[itemIndex * 2];
                    fxData[fxData.length - 1] = actionAmount;
                }
                if (actionAmount >= bgmData[itemIndex * 2 + 1]) {
                    bgmData = removeSlot(bgmData, itemIndex, 2);
                    cursorY = 0;
                } else {
                    bgmData[itemIndex * 2 + 1] = (byte)(bgmData[itemIndex * 2 + 1] - actionAmount);
                }
                bonusGold -= goldCost;
            }
            nextState = 3;
            return;
        }
    }

    private static void handleState(boolean quiet) {

        if (guardAd != Checksums.tileGrid[0x6]) return;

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
                    getItemLevel(busyFlag),
                    getItemCount(busyFlag),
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
                // Screen 2 reads list 1 and screen 18 reads list 2 through getCellOffsetX/getCellOffsetY.
                // Screen 17 below uses list 0. cellData entries are (type, count) pairs.
                byte cost = (byte)(screenState != 2 ? 2 : 1);
                if (slot > getCellOffsetY(0 + cost) - 1) return;
                chosenSprite = (short)(slot * 2 + getCellOffsetX(0 + cost));
                byte type = cellData[chosenSprite];
                labelY = cellData[chosenSprite + 1];
                // animSequence has 4 bytes per type. Bytes 1 and 2 are read as unsigned.
                labelX = animSequence[type * 4];
                lavaLevel = toUnsignedByte(animSequence[type * 4 + 1]);
                descTextId = toUnsignedByte(animSequence[type * 4 + 2]);
            } else {
                if (slot > getCellOffsetY(0) - 1) return;
                // comboCount -1 means no source stack is chosen yet. With one chosen, picking
                // another stack of the same type merges the two.
                if (!quiet && comboCount != -1) {
                    if (comboCount != slot && cellData[slot * 2] == cellData[comboCount * 2]) {
                        // The stack limit is 25 * (tier + 1), capped at 125 so it still fits in a
                        // byte. Tier 0 gives 25, tier 4 gives 125.
                        byte limit = (byte)(getAttackCount() <= 4 ? 25 * (getAttackCount() + 1) : 125);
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
                    chosenSprite = (short)(slot * 2 + getCellOffsetX(0));
                    loadTile(cellData[chosenSprite], cellData[chosenSprite + 1], ammo, getBonusCount());
                }
            }
            defaultState = screenState;
            nextState = 16;
            return;
        case 7:
        case 11: if (!needsRedraw) {
                nextState = defaultState;
                return;
            }
            break;
        case 3:
            byte itemType;
            if (cursorX2 < boardCols / 2) {
                if (fxData == null || fxData.length == 0) return;
                if ((itemIndex = (byte)(cardColumn + (baseCol + blockCount) * 3)) * 2 > fxData.length - 1) return;
                itemType = fxData[itemIndex * 2];
                labelY = fxData[itemIndex * 2 + 1];
            } else {
                if (bgmData == null || bgmData.length == 0) return;
                if ((itemIndex = (byte)(cardColumn - 3 + (baseCol + cursorY) * 3)) * 2 > bgmData.length - 1) return;
                itemType = bgmData[itemIndex * 2];
                labelY = bgmData[itemIndex * 2 + 1];
            }
            labelX = animSequence[itemType * 4];
            lavaLevel = toUnsignedByte(animSequence[itemType * 4 + 1]);
            descTextId = toUnsignedByte(animSequence[itemType * 4 + 2]);
            defaultState = 3;
            nextState = 16;
            return;
        case 5:
            // actionMode 1 counts down to no lower than 0. Otherwise the count rises up to the
            // stack size. When ammoType is 1 it rises only while bonusGold covers the price of one more
            // unit.
            if (actionMode == 1) {
                if (actionAmount > 0) actionAmount--;
            } else if (ammoType == 0 && actionAmount < fxData[itemIndex * 2 + 1]
                    || ammoType == 1 && actionAmount < bgmData[itemIndex * 2 + 1] && bossY * (actionAmount + 1) <= bonusGold) {
                actionAmount++;
            }
            // Total price is amount times unit price. For example, 3 at 40 costs 120.
            goldCost = (short)(actionAmount * bossY);
            return;
        case 6: if (actionPending) {
                short dist;
                // A findUnitIndex result of exactly 100 is handled apart from all other values.
                // Whether it qualifies depends on whether comboCount is 0.
                if ((dist = findUnitIndex(busyFlag, cursorX2, cursorY2)) != 100 && comboCount != 0 || dist == 100 && comboCount == 0) {
                    if ((comboCount == 4 && dist > 100) || (comboCount == 3 && dist < 100)) return;
                    actionPending = false;
                    bossActive = false;
                    actionAnimating = true;
                } else return;
            } else if (!busy && !hasTarget && actorMoved) {
                short unitType = actorStates[selectedIndex * 2];
                short dist = findUnitIndex(busyFlag, cursorX2, cursorY2);

                if (blockMap[cursorX2][cursorY2] > 0 || dist < 100) {
                    blockMap = buildAttackMap();
                    // Each path step takes two bytes. The move is allowed only if the steps fit
                    // within half of byte 4 of the unit's itemInfo row, which has tileStride bytes
                    // per type. For example, a value of 8 allows 4 steps.
                    if ((pathBuffer = findPath(null, blockMap, actorPositions[selectedIndex * 2], actorPositions[selectedIndex * 2 + 1], (byte)cursorX2, (byte)cursorY2)) != null && pathBuffer.length / 2 <= itemInfo[unitType * tileStride + 4] >> 1) {
                        busy = true;
                        exitRequested = actorMoved = false;
                    } else {
                        if (isBlockingTile(unitType)) {
                            planPath();
                            // A target closer than 100 that cannot be reached in one step is
                            // remembered in ballVy, and the actor is flagged with state 2.
                            if (dist < 100 && (pathBuffer == null || pathBuffer.length > 2)) {
                                ballVy = dist;
                                hasTarget = true;
                                actorFlags[selectedIndex] = 2;
                                exitRequested = actorMoved = false;
                            }
                        }
                        pathBuffer = null;
                        buildMoveMap();
                    }
                } else {
                    buildMoveMap();
                }
            } else break;
            return;
        case 13: if (animFrame == 0) {
                if (chosenSprite != 100) {
                    byte perTile = itemInfo[actorStates[chosenSprite * 2] * tileStride + 2];
                    // This is a ceiling division of the count by perTile. For example, count 10
                    // with perTile 3 gives 4.
                    loadTile(actorStates[chosenSprite * 2], (short)((actorStates[chosenSprite * 2 + 1] + perTile - 1) / perTile), fileBuffer[actorStates[chosenSprite * 2]],
                            pieceColor[actorStates[chosenSprite * 2]]);
                    defaultState = 6;
                    nextState = 16;
                    return;
                }
                break;
            }
            if (animFrame == 1) {
                if (currentCell > 44) {
                    collectDrops(2);
                    if ((busyFlag = cameraZoom) != 0) advanceCursor();
                    comboCount = -1;
                    nextState = 0;
                    return;
                }
                showDialogue(303, (short)6, (byte)2);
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
                if (defaultState == 17) {
                    for (int j = 0; j < getCellOffsetY(0); j++) {
                        if (cellData[j * 2] == cellData[chosenSprite] && j != chosenSprite / 2) {
                            comboCount = (byte)(chosenSprite / 2);
                            nextState = 17;
                        }
                    }
                } else {
                    nextState = 16;
                }
            } else if (animFrame == 1) {
                if (defaultState == 17) {
                    if (getCellOffsetY(0) < 5) {
                        // Splitting is allowed only while fewer than 5 stacks exist. The new
                        // stack's count is computed from the original before the original is
                        // halved, so this order matters.
                        cellData = insertBytes(cellData, copyByteRange(cellData, chosenSprite, 1, 2), cellOffsets2[0] + cellOffsets2[1] * 2, 0, 2);
                        shiftSlots(0, 1, 2);
                        // The new stack gets the larger half. For example, 7 splits into 4 new and
                        // 3 left.
                        cellData[(getCellOffsetY(0) - 1) * 2 + 1] = (byte)(cellData[chosenSprite + 1] / 2 + (cellData[chosenSprite + 1] % 2 == 1 ? 1 : 0));
                        cellData[chosenSprite + 1] = (byte)(cellData[chosenSprite + 1] / 2);
                        blockCount = 0;
                        nextState = 17;
                    } else {
                        showDialogue(313, (short)17, (byte)2);
                    }
                } else if (defaultState == 18 && pageIndex == 6) {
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
                            showDialogue(320, defaultState, (byte)2);
                        } else if (coins < 10 * (tier + 1 + 2 * tier)) {
                            showDialogue(319, defaultState, (byte)2);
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
                // The difficulty2 is written into the bits above bit 10 while the low 10 bits of
                // itemData[1] are kept.
                itemData[1] = (short)(itemData[1] & 1023 | difficulty2 << 10);
                menuCount = 2 - graphicsMode;
                nextState = 1;
            }
            if (animFrame == 0) {
                itemData[1] = (short)(itemData[1] & 1023 | difficulty2 << 10);
                saveGame();
                showDialogue(314, (short)0, (byte)2);
            }
            if (animFrame == 1) { loadGame(false); cursorDir = (byte)(itemData[1] >> 10); return; }
            break;
        case 22: if (animFrame == 0) {
                // defaultState selects the list the item is removed from: 2 for list 1, 18 for list 2
                // and 17 for list 0.
                if (defaultState == 2) {
                    removeRange(1, chosenSprite, 2);
                } else if (defaultState == 18) {
                    removeRange(2, chosenSprite, 2);
                } else if (defaultState == 17) {
                    blockCount = 0;
                    removeRange(0, chosenSprite, 2);
                }
            }
            nextState = defaultState;
            break;
        }
    }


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
            loadScreen(nextState);
            gameOver = false;
        }
        needsRedraw = true;
        // Settings are read back from the "S" store every time the canvas is shown again.
        loadSettings();
    }


    private static short[] collectDrops(int divisor) {
        if (gateFive != Checksums.tileGrid[5]) {
            return null;
        }
        boardChanged = false;
        int removed = 0;
        int keptCount = 0;
        byte kept[] = new byte[10];
        short drops[] = new short[0];

        for (int slot = 0; slot < getCellOffsetY(0); slot++) {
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
                stackSize = itemInfo[actorStates[slot * 2] * tileStride + 2];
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
        cellData = insertBytes(cellData, trimmed, getCellOffsetX(0), getCellOffsetY(0), 2);
        shiftSlots(0, keptCount - getCellOffsetY(0), 2);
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

                                    imageStream.close();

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
            } finally {
                recordstore.closeRecordStore();
            }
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
            // The record is a copy, so the store is closed before a short record can throw.
            recordstore.closeRecordStore();
            Entity.setSoundEnabled(datainputstream.readBoolean());
            Entity.setVibrationEnabled(datainputstream.readBoolean());
            difficulty = datainputstream.readByte();
            cursorCol2 = datainputstream.readByte();
            exitRequested2 = datainputstream.readBoolean();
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
            dataoutputstream.writeByte(countA);
            dataoutputstream.writeByte(ammo);
            dataoutputstream.writeByte(coinCount);
            dataoutputstream.writeByte(ammoCount);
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
            // The record is a copy, so the store is closed before a short record can throw.
            recordstore.closeRecordStore();
            difficulty = datainputstream.readByte();
            // A true flag only peeks at the saved difficulty. It skips the tile and sprite reload
            // and leaves the rest of the state untouched.
            if (flag) {
                return;
            }
            objectState = readBytes(datainputstream, datainputstream.readByte());
            bonusGold = datainputstream.readShort();
            coins = datainputstream.readShort();
            bonusScore = datainputstream.readShort();
            lives = datainputstream.readByte();
            enemiesKilled = datainputstream.readShort();
            countA = datainputstream.readByte();
            ammo = datainputstream.readByte();
            coinCount = datainputstream.readByte();
            ammoCount = datainputstream.readByte();
            moveCount = datainputstream.readShort();
            blockedFlags = readBytes(datainputstream, datainputstream.readByte());
            dialogText = readBytes(datainputstream, datainputstream.readByte());
            itemData = readShorts(datainputstream, datainputstream.readShort());
            cellData = readBytes(datainputstream, datainputstream.readShort());
            cellOffsets2 = readShorts(datainputstream, datainputstream.readShort());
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
            datainputstream.close();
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


}
