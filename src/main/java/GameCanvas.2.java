import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Static game state, its table initialisation in the static block, and small helpers
// that look up cell and item values.
public final class GameCanvas extends Canvas implements Runnable {
   private static final int[] cellOffsets = new int[]{3704372, 120751204, 3511862, 418649, 7807539};
   private static final int[] TABLE_INDEX;
   static int frameCounter;
   public static final GameCanvas instance;
   public static boolean needsRedraw;
   public static boolean exitRequested;
   public static boolean paused;
   public static boolean gameOver;
   public static boolean levelComplete;
   public static byte difficulty;
   public static byte cursorCol2;
   public static byte graphicsMode;
   public static short screenState;
   public static short nextState;
   public static byte cursorDir;
   public static short[] animationFrames;
   public static short[] gemBuffer;
   public static int blockCount;
   public static int cursorY;
   public static boolean isRunning;
   public static boolean isLoaded;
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
   private static boolean hasTarget;
   private static boolean actionAnimating;
   private static boolean firstStep;
   private static boolean actionPending;
   private static boolean bossActive;
   private static boolean downHeld;
   private static long startTime;
   private static short comboCount;
   private static int frameCounter2;
   private static int idleTicks;
   public static int playerX;
   public static int playerY;
   public static int tileSize;
   private static int levelWidth;
   private static int levelHeight;
   private static int keyState;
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
   public static byte[][][] cachedGrids;
   public static byte[] tileData;
   private static short bossHp;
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
   public static byte gridScale;
   public static int bonusScore;
   public static int enemiesKilled;
   public static byte countA;
   public static byte ammo;
   public static byte coinCount;
   public static byte ammoCount;
   public static short currentCell;
   public static short currentItem;
   public static short[] itemData;
   public static byte tileStride;
   public static short[] cellOffsets2;
   public static byte[] dialogText;
   public static byte[] blockedFlags;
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
   private static final int[] comboWindow;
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
   public static short cursorX;
   public static boolean debugMode;
   public static int hudScale;
   public static int hudOffset;
   public static short checkpoint;
   public static int frameDelay;
   public static short[][] animTable;
   public static short[] cellStatus;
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
   public static short backgroundId;
   public static short[] optionIds;
   public static short[] optionRows;
   public static short gravityScale;
   public static short lastTapY;
   public static int menuCursor;
   public static boolean hasWon;
   public static boolean hasLost;
   public static int menuIndex;
   public static int menuScene;
   public static int statusCode;
   public static int baseCol;
   public static int bonusMultiplier;
   public static boolean bonusActive;
   public static int bonusTimer;
   public static int missCount;
   public static byte activeSide;
   public static byte itemIndex;
   public static byte toggleFlag;
   public static byte statusIcon;
   public static short pendingCost;
   public static short goldCost;
   public static byte animTimer;
   public static byte animFrameIndex;
   public static byte colIndex2;
   public static byte flashState;
   public static byte pageIndex;
   public static boolean actorMoved;
   private static final byte[] tableBytes;
   private static int mapIndex;
   public static int activeSlot;
   public static Entity[] buttons;
   /**
    * Each guard here must equal its Checksums.tileGrid entry: gateTwo for entry 0, gateOne for
    * entry 1 and guardAd for entry 6. If one differs, the lookup it guards returns 0 for every
    * index.
    */
   public static int gateTwo = 65182;
   public static int gateOne = 14146;
   public static int guardAd = 46020;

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
      return gateTwo != Checksums.tileGrid[0]?0:(itemData[slot * 4] >> 8) * (5 + difficulty2) / 5;
   }

   static {
      TABLE_INDEX = new int[]{268435455, 268435455, 268435455, 268435455, 268435455};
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
      gridScale = 1;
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
      hudOffset = 0;
      checkpoint = 0;
      frameDelay = 0;
      // Every row is a whole number of three-value groups: the first row holds eight, and the
      // shortest rows hold one.
      animTable = new short[][]{{18, 0, 0, 18, 3, 1, 50, 0, 2, 50, 3, 3, 18, 9, 4, 18, 6, 5, 50, 9, 6, 50, 6, 7}, {38, 12, 0, 38, 12, 0, 49, 14, 0, 20, 15, 0, 65, 15, 0}, {18, 19, 0, 34, 19, 0, 49, 38, 0, 20, 24, 0, 35, 24, 0}, {18, 26, 0, 34, 26, 0, 33, 28, 0, 20, 26, 0, 19, 30, 0}, {18, 31, 0, 34, 31, 0, 17, 33, 0, 20, 34, 0, 35, 34, 0}, {18, 41, 0, 34, 41, 0, 33, 43, 0, 20, 45, 0, 51, 45, 0}, {18, 48, 0, 34, 48, 0, 49, 50, 0, 20, 53, 0, 51, 53, 0}, {18, 56, 0, 34, 56, 0, 65, 58, 0, 20, 62, 0, 35, 62, 0}, {18, 64, 0, 34, 64, 0, 49, 66, 0, 20, 70, 0, 35, 70, 0}, {18, 72, 0, 34, 72, 0, 33, 74, 0, 20, 76, 0, 35, 76, 0}, {18, 78, 0, 34, 78, 0, 49, 80, 0, 20, 83, 0, 51, 83, 0}, {18, 86, 0, 34, 86, 0, 65, 88, 0, 20, 92, 0, 99, 92, 0}, {50, 98, 0}, {18, 101, 0, 35, 101, 0}, {18, 103, 0, 51, 103, 0}, {18, 106, 0, 83, 106, 0}, {18, 111, 0, 67, 111, 0}, {18, 115, 0, 51, 115, 0}, {18, 118, 0, 51, 118, 0}, {18, 121, 0, 51, 121, 0}, {18, 124, 0, 51, 124, 0}, {18, 127, 0, 51, 127, 0}, {18, 130, 0, 51, 130, 0}, {18, 133, 0, 51, 133, 0}, {18, 138, 0, 69, 138, 0}, {18, 142, 0, 69, 142, 0}, {18, 146, 0, 69, 146, 0}, {18, 150, 0, 53, 150, 0}, {18, 153, 0, 69, 153, 0}, {18, 157, 0, 69, 157, 0}, {18, 161, 0, 69, 161, 0}, {18, 165, 0, 69, 165, 0}, {18, 169, 0, 69, 169, 0}, {18, 173, 0, 69, 173, 0}, {18, 177, 0, 53, 177, 0}, {18, 180, 0, 53, 180, 0}, {18, 183, 0, 69, 183, 0}, {18, 187, 0, 21, 187, 0}, {18, 188, 0, 85, 188, 0}, {18, 193, 0, 21, 193, 0}, {18, 194, 0, 21, 194, 0}, {18, 195, 0, 21, 195, 0}, {18, 196, 0, 21, 196, 0}, {18, 197, 0, 21, 197, 0}, {18, 198, 0, 21, 198, 0}, {18, 199, 0}, {18, 200, 0}, {69, 205, 0}, {131, 209, 0}, {99, 217, 0}, {54, 223, 0}, {323, 226, 0}, {18, 203, 0}, {18, 204, 0}, {18, 202, 0}, {18, 201, 0}};
      cellStatus = new short[100];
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
      backgroundId = -1;
      optionIds = null;
      optionRows = null;
      gravityScale = 0;
      lastTapY = 0;
      menuCursor = 0;
      hasWon = false;
      hasLost = false;
      menuIndex = 0;
      menuScene = -1;
      statusCode = 0;
      baseCol = 0;
      bonusMultiplier = 0;
      bonusActive = false;
      bonusTimer = 0;
      missCount = 0;
      activeSide = 0;
      itemIndex = 0;
      toggleFlag = 0;
      statusIcon = 0;
      pendingCost = 0;
      goldCost = 0;
      animTimer = 0;
      animFrameIndex = 0;
      colIndex2 = 0;
      flashState = 0;
      pageIndex = 0;
      actorMoved = true;
      tableBytes = new byte[]{-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8, 52, 2, 54, 5, 50, 1, 56, 6, 53, 8};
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
}
