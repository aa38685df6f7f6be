import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen drawn through the MIDP Canvas; as a Runnable it also supplies a run() body that a
 * Thread can execute. Nearly all state is static, so it is shared by every instance and persists
 * beyond any one of them.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * A blank static final like this must be assigned exactly once during class initialization and
     * can never be reassigned afterwards. The array's elements, however, stay writable.
     */
    private static final int[] baseColors;
    private static final int[] shadeColors;
    static int tickCount;
    /**
     * Blank final: it is set once during class initialization, so every reader sees the same
     * object for the life of the class.
     */
    public static final GameCanvas instance;
    public static boolean   needsRedraw;
    public static boolean   exitRequested;
    public static boolean   paused;
    public static boolean   gameOver;
    public static boolean   levelComplete;
    /**
     * Byte fields hold only -128..127. Storing an int here needs a cast that wraps silently, so
     * (byte)200 becomes -56.
     */
    public static byte      difficulty;
    public static byte      cursorCol2;
    public static byte      graphicsMode;
    /**
     * Short fields hold only -32768..32767. A cast wraps silently, so (short)40000 becomes -25536.
     */
    public static short     viewX;
    public static short     viewY;
    public static byte      gameState;
    /**
     * Array fields with no initializer start as null. Each must be allocated before it is first
     * indexed, or the access throws NullPointerException.
     */
    public static short[]   xPositions;
    public static short[]   yPositions;
    public static int       score;
    public static int       highScore;
    public static boolean   soundEnabled;
    public static boolean   vibrationEnabled;
    private static short    cameraY2;
    private static short    cursorPixelY;
    private static short    scrollSpeed;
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
    public static short[] visibleList;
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
    /**
     * colorTable and borderIndices follow the same once-only assignment rule as baseColors, and so
     * do keyMap and levelOrder below.
     */
    public static final int[] colorTable;
    public static final int[] borderIndices;
    public static int[] activeIndices;
    public static byte[] levelTypeMap;
    private static byte[] resourceData;
    private static byte[] spriteData;
    private static byte[] paletteData;
    private static byte[] stringData;
    public static Image[] images;
    public static byte[] cacheBuffer;
    public static short[] boxData;
    public static short[] animStart;
    public static short[] animFrames2;
    public static short[] bulletYs;
    private static final int[] keyMap;
    private static byte[] rowBuffer;
    private static byte[] columnBuffer;
    private static byte[] swapBuffer;
    private static byte bgIndex;
    private static byte bgDelay;
    private static byte bgCounter;
    private static short[] animTable;
    private static short[] actorFlags;
    public static byte[] objectState;
    public static long lastFrameTime;
    public static boolean loading;
    public static short frameDelay;
    public static int frameIndex2;
    public static int animStep;
    public static int hoverIndex;
    public static int focusIndex;
    public static boolean menuVisible;
    public static boolean dialogVisible;
    public static int dragIndex;
    public static boolean scrolling;
    public static int scrollX;
    public static int scrollY;
    public static byte[] saveData;
    public static byte[] settingsData;
    public static short messageTimer;
    public static byte[] messageBuffer;
    public static boolean messageShown;
    public static int targetX;
    public static int targetY;
    public static short targetTimer;
    public static int targetIndex;
    public static short[][] waveTable;
    public static short[] enemyIds;
    public static byte[] enemyTypes;
    public static int enemyCount;
    public static int spawnTimer;
    public static int spawnIndex;
    public static int waveIndex;
    public static int waveTimer;
    public static boolean waveActive;
    public static boolean waveCleared;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int shakePower;
    public static boolean shaking;
    public static int bossPhase;
    public static int bossTimer;
    public static int bossPattern;
    public static short optionCount;
    public static short[] optionIds;
    public static short[] optionRows;
    public static short optionTop;
    public static short optionScroll;
    public static int menuCursor;
    public static boolean menuOpen;
    public static boolean menuLocked;
    public static int menuIndex;
    public static int menuScene;
    public static int shotCount;
    public static int baseCol;
    public static int missCount;
    public static boolean confirmPending;
    public static int confirmX;
    public static int confirmY;
    public static byte[] fxData;
    public static byte[] bgmData;
    public static short playerHealthMax;
    public static short bossX;
    public static byte ammoType;
    public static byte actionMode;
    public static byte actionAmount;
    public static byte actionTarget;
    public static short bossY;
    public static short cloudY;
    public static byte weaponLevel;
    public static byte shieldLevel;
    public static byte speedLevel;
    public static byte powerLevel;
    public static byte rangeLevel;
    public static short weaponCost;
    public static short shieldCost;
    public static short speedCost;
    public static short powerCost;
    public static short rangeCost;
    private static short[] highlightCells;
    private static short highlightCount;
    public static boolean highlightVisible;
    private static final byte[] levelOrder;
    private static int levelCursor;
    public static int levelNumber;
    public static Entity[] entities;
    private static byte[] fontBitmap;
    /**
     * These are the working seeds. The resetSeed fields are separate ints, so changing these
     * leaves the reset values untouched. Only X starts equal to its reset counterpart; Y, Z and W
     * start at different values.
     */
    public static int seedX = 65182;
    public static int seedY = 14146;
    public static int seedZ = 309;
    public static int seedW = 54460;
    public static int resetSeedX = 65182;
    public static int resetSeedY = 3641;
    public static int resetSeedZ = 46020;
    public static int resetSeedW = 13916;

}
