/*
 * Runs a turn-based strategy game on a full-screen MIDP canvas. It covers a scrolling tile map
 * where the hero (item 0) and other items take turns walking along flood-fill paths, a 7 by 7
 * battle board with offset rows, and menu, list, trade, choice and dialogue screens built from
 * tile layouts whose special tiles mark text, menu and list areas. Key callbacks mostly store
 * pendingKey or set flags, and each paint call is one frame: updateGame runs queued script events,
 * applies a requested screen change, moves units, and then paintScreen draws the screen named by
 * screenState. A thread started by runCommand either loads resources one step per pass or repaints
 * every 50 ms. Handlers only request screens through nextState or pendingLevel, and
 * applyStateChange carries the change out on a later frame. Every method first compares one of its
 * own fields with an entry of Checksums.guardValues and returns a default value or does nothing
 * when they differ.
 */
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

/**
 * Keeps nearly all game state in static fields. The one instance made in the static block is both
 * the Canvas that receives keys and paints, and the Runnable that runCommand runs on worker
 * threads.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Compared in keyPressed with cheatBuffer masked by the cheatMasks entry of the same index.
     * All five are tested after each digit, but only a match at index 0 changes anything.
     */
    private static final int[] cheatCodes = new int[]{3704372, 120751204, 3511862, 418649, 7807539};
    /**
     * Every mask is 0x0FFFFFFF, so only the low 28 bits of cheatBuffer count, which are the last
     * seven digit nibbles shifted in by keyPressed.
     */
    private static final int[] cheatMasks;
    /**
     * Width and height in pixels of glyphs drawn from fontBitmap for codes above 126. It also
     * serves as the row stride of the pixel array in drawGlyph.
     */
    static int bigGlyphSize;
    /**
     * The single canvas. runCommand starts each worker thread on it, and run() calls its repaint
     * and serviceRepaints.
     */
    public static final GameCanvas instance;
    /**
     * Set when a screen must redraw its static parts, such as frames, labels and buffered tiles.
     * Most screen painters draw those parts once and then clear it. applyStateChange sets it on
     * every transition.
     */
    public static boolean   needsRedraw;
    /**
     * Set when the battle board in the back buffer must be redrawn with tiles, obstacles and the
     * reach grid. paintBattle clears it and calls redrawBoard.
     */
    public static boolean   boardDirty;
    /**
     * Set by applyStateChange for one call when entering certain screens, so one more frame is
     * drawn before the switch. While set, updateGame skips input and movement and drawCursor draws
     * nothing.
     */
    public static boolean   paused;
    /**
     * True while screen 0 shows the world overview of neighbouring maps instead of the board. The
     * next key press or showNotify closes it.
     */
    public static boolean   overviewShown;
    /**
     * When true, buildReachMap treats every tile type as walkable. It still blocks cells that hold
     * items.
     */
    public static boolean   wallsIgnored;
    /**
     * Ranges over 0 to 2 and is cycled on the options screen. It scales enemy power in
     * spawnEnemies and the starting gold of a new game, and it is saved both with the settings and
     * at the start of the game record.
     */
    public static byte      difficulty;
    /**
     * Ranges over 0 to 2 and is cycled on the options screen. startLevel turns it into stepSize.
     */
    public static byte      moveSpeed;
    /**
     * Number of extra main-menu entries and the choice of menu layout. It is 0 without a saved
     * game and 1 with one, and startLevel sets it to 2. loadMap picks layout 20 for 1 and 21 for
     * 2.
     */
    public static byte      menuVariant;
    /**
     * Id of the screen being shown: -2 intro, -1 loading, 0 map, 6 battle, and the others are
     * menus, lists, trade, dialogue and info screens.
     */
    public static short     screenState;
    /**
     * Screen requested for the next applyStateChange, or -100 when none is pending.
     */
    public static short     nextState;
    /**
     * Map level to switch to, or -100. applyStateChange moves it into currentLevel and routes
     * through screen -1.
     */
    public static byte      pendingLevel;
    /**
     * Line start offsets into a glyph array, as built by splitLines, with the end offset of the
     * last line as the final entry.
     */
    public static short[]   textLines;
    /**
     * Second set of line offsets, used for option texts, unit statistics and the quest list.
     */
    public static short[]   detailLines;
    /**
     * Scroll position in rows for paintList and for the left trade list. One row is listCols
     * entries on lists and three entries in trade.
     */
    public static int       listScroll;
    public static int       rightListScroll;
    /**
     * Set by paintTrade when UP is pressed on the top row, and consumed and cleared by
     * applyListScroll.
     */
    public static boolean   scrollUpRequested;
    /**
     * Set by paintTrade when DOWN is pressed on the bottom row, and consumed and cleared by
     * applyListScroll.
     */
    public static boolean   scrollDownRequested;
    /**
     * On the map, the index into turnOrder of the item whose turn it is, where 0 is the hero. In
     * battle, nextActor sets it to 0 or contactItem to name the acting side, and findActorAt and
     * planPath use it that way.
     */
    private static short    turnOwner;
    /**
     * Pixel x of the item that is moving or whose turn it is on the map. It uses 16-pixel tiles
     * and is compared with scrollX by centerView.
     */
    private static short    moverX;
    private static short    moverY;
    /**
     * Path as (column, row) byte pairs from the first step to the destination, or null. pathStep
     * walks through it two bytes at a time.
     */
    private static byte[]   pathBuffer;
    /**
     * Map column of the hero's remembered destination, or -1. It is kept when leaving screen 0 or
     * ending a turn, and re-planned when the map is entered again.
     */
    private static byte     targetX;
    private static byte     targetY;
    /**
     * Pixel x of the selected battle actor while it walks. stepToward moves it toward the next
     * cell's getTileX.
     */
    private static short    actorX;
    private static short    actorY;
    /**
     * Index of the battle actor whose turn it is. Indices below getSlotCount(0) are the player's
     * units and the rest are the spawned enemies.
     */
    private static short    selectedIndex;
    /**
     * Actor being shot at or just struck in melee, or 100 for none. checkBattleEnd uses it to
     * start a single counterattack.
     */
    private static short    targetActor;
    /**
     * True while a ranged shot is animating in paintBattle. The shot's damage is applied when the
     * animation ends.
     */
    private static boolean  shooting;
    /**
     * True while a spell effect animates. keyPressed drops game keys for as long as it is set.
     */
    private static boolean  spellAnimating;
    /**
     * Spell hits every living enemy instead of the cell under the cursor. It is set only for
     * spells 7 and 10.
     */
    private static boolean  spellOnAll;
    /**
     * A spell has been paid for and waits for the player to pick its target with fire.
     */
    private static boolean  spellPending;
    /**
     * Set at the start of each battle round. The left soft key opens the spell list only while it
     * is set, and casting a spell clears it.
     */
    private static boolean  roundStart;
    /**
     * True while the star key is held in battle. paintBattle then overlays every actor's unit
     * count and drops the flag after 2000 ms.
     */
    private static boolean  starHeld;
    private static long     starHeldSince;
    /**
     * Spell id chosen in battle, or, on screen 17, the index of the army stack picked for merging.
     * -1 means none.
     */
    private static short    pickedEntry;
    /**
     * Map scroll saved when leaving screen 0 and restored by startLevel. A saved 0,0 is read as
     * nothing saved.
     */
    private static int      savedScrollX;
    private static int      savedScrollY;
    /**
     * Pixel scroll of the view. On the map it is kept within 0 to maxScrollX, and on layout
     * screens applyStateChange resets it to 0.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Pixels moved per frame by stepToward and centerView. startLevel derives it from moveSpeed.
     */
    public static int stepSize;
    /**
     * First map column currently drawn in the back buffer, as last seen by updateScrollWindow or
     * set by redrawTiles.
     */
    private static int viewCol;
    private static int viewRow;
    /**
     * Back-buffer column that holds map column viewCol. The buffer is a ring, so scrolling redraws
     * only one column and advances this index.
     */
    private static int ringCol;
    private static int ringRow;
    /**
     * Largest allowed scrollX, which is the map width minus the 176-pixel screen. It is negative
     * for narrow maps, and scrollView then never scrolls.
     */
    private static int maxScrollX;
    private static int maxScrollY;
    /**
     * Map cursor cell saved when leaving screen 0 and restored by startLevel when a saved scroll
     * exists.
     */
    private static int savedCursorX;
    private static int savedCursorY;
    /**
     * Battle cursor saved when leaving screen 6. startLevel sets it to 0,0, which means use the
     * selected actor's cell.
     */
    private static int savedBattleX;
    private static int savedBattleY;
    /**
     * Tile size in pixels: 8 on layout screens and 16 on the map and battle screens, set by
     * loadMap.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Screen y of the board or layout's top row. On the map and in battle it is 8, leaving room
     * for the header strip.
     */
    public static int boardTop;
    public static int boardLeft;
    /**
     * Sheet positions of UI tiles: [0][tile] is x and [1][tile] is y inside image 4.
     */
    public static short[][] uiTileEdges;
    public static short[][] mapTileEdges;
    public static short[][] laterMapTileEdges;
    /**
     * Active edge table used by drawTileImage and drawScrollBar. loadMap points it at one of the
     * three loaded tables.
     */
    public static short[][] tileEdges;
    /**
     * Number of tile columns in the back buffer. The static block's value sizes ringColumns, and
     * loadMap recomputes it and limits it to the map width.
     */
    private static int boardCols;
    private static int boardRows;
    /**
     * For each back-buffer column, the map column drawn into it.
     */
    private static int[] ringColumns;
    private static int[] ringRows;
    /**
     * Number of levels per row of the world grid. Walking off the top or bottom edge changes the
     * level by this amount, and the overview uses it as maps per row.
     */
    public static short levelsPerRow;
    /**
     * Id of the current map level, an index into the 21-entry per-level arrays. A new game reads
     * it from bits 10 and up of itemData[1].
     */
    public static byte currentLevel;
    /**
     * Overview arrangement byte stored in the level file: 0 pairs maps side by side, 1 and 2 stack
     * them, and higher values show four.
     */
    public static byte levelLayout;
    /**
     * Tile grid of the current screen, indexed [column][row] with unsigned tile ids.
     */
    public static byte[][] mapGrid;
    /**
     * Path map used by findDistance. On the map it is [column][row] with 0 blocked and 100 open,
     * in battle it is 7 by 7, and after a flood it holds distances until it is rebuilt.
     */
    public static byte[][] reachMap;
    public static short mapCols;
    public static short mapRows;
    /**
     * Layout grids for every non-map screen and the battle boards, read from resource i0 at load
     * step 5.
     */
    public static byte[][][] layouts;
    /**
     * Cache of loaded level grids. loadMap reuses an entry only once levelVisited marks the level.
     */
    public static byte[][][] levelMaps;
    public static byte[] levelLayouts;
    private static short tileImage;
    /**
     * Offscreen image the board is drawn into. On the map it is a ring of tiles that
     * drawBoardLayer copies to the screen in up to four pieces.
     */
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    /**
     * Graphics passed to the current paint call, stored so that every drawing helper can reach the
     * display.
     */
    public static Graphics screenGraphics;
    /**
     * Rectangles found by findAreas, four bytes each {start column, start row, end column, end
     * row}. textAreas come from tile type 1, menuAreas from 4, listAreas from 7, and pointAreas
     * from 10 and 11 as single cells.
     */
    private static byte[] textAreas;
    private static byte[] menuAreas;
    private static byte[] listAreas;
    /**
     * Cells of up to two scroll bars: bytes 0 to 3 are the first bar's top and bottom cells, and
     * bytes 4 to 7 are the second bar's.
     */
    private static byte[] scrollBarEnds;
    private static byte[] pointAreas;
    /**
     * Game key waiting to be handled (UP, DOWN, LEFT, RIGHT, or 120 on the options screen), or 0.
     * Painters and handleKeys act on it and usually clear it.
     */
    private static int pendingKey;
    /**
     * Millisecond timestamp for intro slides and for the stat-upgrade delay on screen 23. 0 means
     * no timer.
     */
    public static long timerStart;
    /**
     * True while a unit follows pathBuffer, on the map or in battle. Input and several screen
     * actions wait until it clears.
     */
    public static boolean busy;
    /**
     * True while centerView scrolls the map toward the mover. It clears once the view stops
     * moving.
     */
    public static boolean centering;
    /**
     * Set after a flood fill has overwritten reachMap on the map. drawPathSteps then rebuilds
     * reachMap once.
     */
    public static boolean reachMapStale;
    public static int gold;
    public static int mana;
    public static byte heroLevel;
    public static int experience;
    /**
     * Experience needed for the next level-up dialogue. Each raise multiplies it by 1.5.
     */
    public static int nextLevelExperience;
    /**
     * One of four hero stats (leadership, attackBonus, defenseBonus, magic), each raised to at
     * most 5 on screen 23.
     */
    public static byte leadership;
    public static byte attackBonus;
    public static byte defenseBonus;
    public static byte magic;
    /**
     * Non-hero item involved in the current encounter or battle. Its packed data sets the enemy
     * army, and its event id runs when it is met.
     */
    public static short contactItem;
    /**
     * Event id that runEvent will run on the next frame, or -1.
     */
    public static short pendingEvent;
    /**
     * Ids of the items on the current level, with item 0 first from listLevelItems. sortLevelItems
     * orders it by row for drawing, and -1 marks removed entries.
     */
    public static short[] levelItems;
    /**
     * Copy of levelItems in listing order, which sorting does not change. turnOwner indexes it to
     * pick whose map turn it is.
     */
    public static short[] turnOrder;
    /**
     * Event program as shorts. eventOffsets maps an event id (0 to 255) to the index of its
     * opcode, or -1.
     */
    public static short[] script;
    public static short[] eventOffsets;
    /**
     * Four shorts per item. Word 0 packs enemy data, word 1 packs column (bits 0 to 4), row (bits
     * 5 to 9) and level (bits 10 and up), word 2 packs range (bits 0 to 4) and event id (bits 5
     * and up), and word 3 is the animation id or -1.
     */
    public static short[] itemData;
    /**
     * Four bytes per goods type: icon animation, name text, description text and a price byte that
     * paintScreen scales by 8.
     */
    public static byte[] goodsInfo;
    public static byte unitInfoSize;
    /**
     * unitInfoSize bytes per unit type: byte 0 animation, 1 name text, 2 per-unit value, 3 ranged
     * flag and attack bits, 4 free-move flag and move range, 5 defence bits.
     */
    public static byte[] unitInfo;
    /**
     * All army, item and spell slots stored back to back as (type, amount) byte pairs. Slot 0 is
     * the player's army, slot 1 the carried items, slot 2 the spells, and higher slots are reward
     * and shop stocks.
     */
    public static byte[] slotEntries;
    /**
     * (start offset, entry count) pairs into slotEntries, one pair per slot. shiftSlots keeps them
     * consistent after inserts and deletes.
     */
    public static short[] slotOffsets;
    /**
     * One byte per quest: 0 unknown, 1 started, 2 done. Screen 21 lists every nonzero one.
     */
    public static byte[] questStates;
    /**
     * Set to 1 once a level's file has been read and its extra item records appended. It is saved
     * with the game.
     */
    public static byte[] levelVisited;
    /**
     * Battle draw order. sortActors sorts the actor indices by row so lower actors are drawn over
     * upper ones.
     */
    public static short[] actorOrder;
    /**
     * Two shorts per battle actor: type, then a value equal to the unit count times the type's
     * per-unit byte. The actor is out once the value drops to 0 or below.
     */
    public static short[] actorStats;
    /**
     * Two bytes per battle actor: column, then row, as taken by getTileX and getRowY.
     */
    public static byte[] actorPositions;
    /**
     * Four (column, row) pairs of blocked battle cells. A pair of 0,0 counts as empty, and the
     * fourth pair is filled by spell 0.
     */
    public static byte[] obstacles;
    /**
     * Highlighted row on menu screens. cycleSelection, drawMainMenu and the handlers read and move
     * it.
     */
    public static int menuRow;
    /**
     * Offset added to menuRow on the main menu, both for the entry texts and for the actions in
     * handleLeftSoftKey.
     */
    public static int menuOffset;
    /**
     * Cursor cell. On the map it is in screen tiles relative to the scroll, in battle it is a
     * board cell, and on layout screens it is the corner cell of an area.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Clip rectangles as {left, top, right, bottom}. screenClip covers the display and bufferClip
     * the back buffer.
     */
    public static final int[] screenClip;
    public static final int[] bufferClip;
    public static int[] activeClip;
    public static byte[] screenLayouts;
    /**
     * Tile type per tile id for the active sheet. loadMap picks it, and findAreas, buildReachMap,
     * findPath and the overview colours read it.
     */
    private static byte[] tileTypes;
    private static byte[] uiTileTypes;
    private static byte[] mapTileTypes;
    private static byte[] laterMapTileTypes;
    /**
     * Image cache indexed by image id. loadImage fills slots on demand, and load step 6 fills
     * slots 4 and up from resource im.
     */
    public static Image[] images;
    /**
     * Per frame, the image id that holds it. frameRects gives four shorts per frame {source x,
     * source y, width, height}, and frameMirrored gives a flag per frame.
     */
    public static byte[] frameImages;
    public static short[] frameRects;
    /**
     * Per sprite, the index of its first part in spriteParts. Parts are four shorts {frame, dx,
     * dy, unused}, and the list ends at a negative frame.
     */
    public static short[] spriteStarts;
    public static short[] spriteParts;
    public static short[] frameMirrored;
    /**
     * Shift counts used by anchorShift: mode 0 gives no offset, 1 gives minus half the size, and 2
     * gives minus the whole size.
     */
    private static final int[] anchorShifts;
    /**
     * Per glyph code 0 to 126, the x and y of the glyph in font image 3 and its width.
     */
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    private static byte[] glyphWidths;
    private static byte glyphHeight;
    private static byte spaceWidth;
    private static byte glyphKerning;
    /**
     * Start offset of each text in textGlyphs. Text n is glyphs textOffsets[n] up to textOffsets[n
     * + 1].
     */
    private static short[] textOffsets;
    private static short[] textGlyphs;
    /**
     * UI tile ids for scroll-bar top, middle and bottom, found from tile types 14, 16 and 15 in
     * loadTileTables.
     */
    public static byte[] scrollBarTiles;
    /**
     * Time of the last direction key press on the map or battle screen. handleKeys waits 500 ms
     * from it before repeating a held key.
     */
    public static long lastKeyTime;
    /**
     * Set by each direction press so that handleKeys moves once at once. Later moves of the same
     * hold wait out the 500 ms delay.
     */
    public static boolean keyHeld;
    /**
     * turnOwner saved when a battle starts and restored after it, so the map turn order resumes
     * where it stopped.
     */
    public static short turnBeforeBattle;
    /**
     * Script index of the running event block (opcode 13), with its length and the next listed
     * entry. runEvent starts one listed event per frame.
     */
    public static int eventBlock;
    public static int eventBlockLength;
    public static int eventBlockIndex;
    /**
     * Text id for the next dialogue screen, or -1. applyStateChange wraps it into textLines and
     * then sets it back to -1.
     */
    public static int dialogueText;
    /**
     * True when textLines was built from detailText rather than from a text id, so the dialogue
     * draws from detailText.
     */
    public static boolean prebuiltDialogue;
    /**
     * Option for drawing battle reach markers, saved with the settings.
     */
    public static boolean gridShown;
    /**
     * Byte index into pathBuffer of the cell currently being walked to. It steps by 2.
     */
    public static int pathStep;
    /**
     * Asks paintMap to redraw the moves-left number in the header.
     */
    public static boolean movesDirty;
    /**
     * Steps taken this turn by the item whose turn it is. It is compared with getItemRange.
     */
    public static int movesUsed;
    /**
     * First item id that wanders between maps and can be met at random. Lower ids are fixed items.
     */
    public static int firstRandomItem;
    /**
     * Per unit type, a bonus added to the 0 to 7 attack and defence from unitInfo. spawnEnemies
     * fills them for each battle.
     */
    public static byte[] attackBonuses;
    public static byte[] defenseBonuses;
    /**
     * Intro slide being shown: images 0 and 1 for 3000 ms each, then 2 while loading runs.
     */
    public static short introImage;
    /**
     * Per battle actor, nonzero once it has struck back this round. nextActor replaces it at every
     * wrap.
     */
    public static byte[] counterUsed;
    /**
     * When set, checkBattleEnd ends the current battle at once with the enemy removed and the
     * rewards given.
     */
    public static boolean debugMode;
    public static int menuEntries;
    public static int savedMenuRow;
    /**
     * First visible line of the current text box, updated by drawTextLines from UP and DOWN.
     */
    public static short textScroll;
    /**
     * Highlighted row on the options screen, an index into pointAreas.
     */
    public static int optionRow;
    /**
     * Per animation id, three shorts per state: (frame count << 4 | ticks per frame), first sprite
     * id, and the state to switch to when the last frame ends.
     */
    public static short[][] animTable;
    /**
     * Packed animation slots used by drawAnimation. Battle actors use their own index, list cells
     * use their entry index (with 20 added on the right trade list), 49 is the hit marker and 50
     * and up are spell effects.
     */
    public static short[] animStates;
    /**
     * Glyph codes of the hero's name, at most 6, typed on screen 12 and saved with the game.
     */
    public static byte[] playerName;
    /**
     * Last eight digit keys pressed on the map, one per nibble, with the newest lowest.
     * drawNameEntry also stores the previous grid column here.
     */
    public static int cheatBuffer;
    /**
     * Previous highlighted cell of the name grid, so its outline can be redrawn when the cursor
     * moves.
     */
    public static int lastCursorRow;
    public static int cursorCol;
    public static int cursorRow;
    /**
     * Frame counter for the name-entry caret. It runs from 0 to 20 and the caret shows while it is
     * below 10.
     */
    public static int blinkCounter;
    /**
     * Asks paintMap to copy the board again, and the overview to draw more map pieces.
     */
    public static boolean viewDirty;
    /**
     * While set, drawMapTile leaves out the border frame on the map's outer cells.
     */
    public static boolean hideBorders;
    /**
     * Turn-end sequence on the map: 1 shows the end-turn icon, 2 ends the turn on the next frame,
     * 0 means idle.
     */
    public static int endTurnStep;
    /**
     * Overview progress. Each frame draws one quarter of one map's rows until overviewStep reaches
     * overviewSteps.
     */
    public static int overviewStep;
    public static int overviewSteps;
    /**
     * Frame counter shared by the spell effect (up to 5) and the ranged shot (up to 11).
     */
    public static int animStep;
    /**
     * Set once spell 4 has added a copied actor to the player's side. getSlotCount(0) then counts
     * one more, and collectLosses clears it.
     */
    public static boolean cloneCast;
    /**
     * Actor that nextActor passes over once, set by spells 5 and 27, or -1.
     */
    public static int skippedActor;
    /**
     * Actor whose move range is halved, set by spell 6, or -1.
     */
    public static int slowedActor;
    /**
     * Actor showing the hit marker animation after a type 6 or 10 attack, or -1.
     */
    public static int markedActor;
    /**
     * Text id of the choice screen's prompt and title sprite. optionTexts and optionEvents hold
     * one text and one event per option, taken from script opcode 6.
     */
    public static short choicePromptId;
    public static short[] optionTexts;
    public static short[] optionEvents;
    /**
     * Scroll of the prompt text and of the option text on the choice screen.
     */
    public static short promptScroll;
    public static short optionScroll;
    /**
     * 0 while the prompt is being paged through and 1 once options can be picked.
     */
    public static int choicePhase;
    public static boolean promptDirty;
    public static boolean optionsDirty;
    public static int optionIndex;
    public static int choiceSprite;
    /**
     * Trade cursor: tradeCol 0 to 5 over both lists, tradeRow 0 to 1, and tradeSide 0 for the left
     * list or 1 for the right, which picks the soft-key label.
     */
    public static int tradeCol;
    public static int tradeRow;
    public static int tradeSide;
    public static boolean headingDirty;
    /**
     * Rows of three entries in each trade list, rounded up. Scroll bars appear when a list has
     * more than two rows.
     */
    public static int leftRows;
    public static int rightRows;
    /**
     * Working copies of the two trade slots as (type, amount) pairs. The right soft key writes
     * them back into slotEntries.
     */
    public static byte[] leftGoods;
    public static byte[] rightGoods;
    /**
     * Slot numbers of the two trade lists, decoded from the script operand.
     */
    public static short leftSlot;
    public static short rightSlot;
    /**
     * Trade direction on the amount screen: 0 moves goods from the left list for gold, and 1 moves
     * them from the right list for gold.
     */
    public static byte tradeFrom;
    /**
     * Entry index of the picked goods in leftGoods or rightGoods.
     */
    public static byte tradeIndex;
    /**
     * Highlighted amount row: 0 raises tradeAmount on fire and 1 lowers it.
     */
    public static byte amountRow;
    public static byte tradeAmount;
    /**
     * Price of one unit, and tradeCost is tradeAmount times unitPrice.
     */
    public static short unitPrice;
    public static short tradeCost;
    /**
     * Grid shape of the current list screen: listSize cells in listCols columns. listCol and
     * listRow are the cursor inside the visible page.
     */
    public static byte listSize;
    public static byte listCols;
    public static byte listCol;
    public static byte listRow;
    /**
     * Screen to go back to after the spell list: 6 when opened from battle, 0 from the map menu.
     */
    public static byte spellsReturnState;
    /**
     * Index of the picked entry. On lists it is a byte offset into slotEntries, and in battle it
     * is an actor index (100 for none).
     */
    public static short chosenIndex;
    /**
     * Icon animation and count shown on the info screen 16, with nameTextId as its heading.
     */
    public static short infoIcon;
    public static short infoCount;
    public static short nameTextId;
    /**
     * Screen that an info, confirm or dialogue screen returns to.
     */
    public static short returnState;
    /**
     * Glyph array built at run time (unit statistics, battle results, quest list) for text that
     * does not come from textGlyphs.
     */
    private static short[] detailText;
    /**
     * Description text id wrapped for the info screen.
     */
    private static short descTextId;
    /**
     * False from the moment the player commits a battle move or shot until nextActor. handleFire
     * accepts battle orders only while it is true.
     */
    public static boolean actorMoved;
    /**
     * Pairs of (key code, game key). Digits 2, 4, 6, 8 and 5 map to UP, LEFT, RIGHT, DOWN and
     * FIRE, and the negative device codes map to the same keys or to 120 and 121, the left and
     * right soft-key actions.
     */
    private static final byte[] keyMap;
    /**
     * Command handed from runCommand to the new thread. It is volatile so the spin loop in
     * runCommand sees run() reset it to 0.
     */
    private static volatile int threadCommand;
    /**
     * Loading progress step. -1 means not started, drawIntro sets it to 0, run advances it by one
     * per pass, and at 12 the main menu opens.
     */
    public static int loadStep;
    /**
     * Entity objects made from 0.mid to 6.mid by loadMusic.
     */
    public static Entity[] tracks;
    /**
     * Bitmap for glyph codes above 126, read from resource p0. Each glyph is 2 bytes per row for
     * bigGlyphSize rows.
     */
    private static byte[] fontBitmap;
    public static int seedX = 65182;
    public static int seedY = 14146;
    public static int seedZ = 309;
    public static int seedW = 54460;
    public static int resetSeedX = 65182;
    public static int resetSeedY = 3641;
    public static int resetSeedZ = 46020;
    public static int resetSeedW = 13916;
   /**
    * The gate, guard, check, checksum and expectedCheck fields are each compared with one
    * Checksums.guardValues entry at the start of the methods that use them. expectedCheckN,
    * checksumN, checkN and the spelled-out checkN names use index N.
    */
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
    /**
     * guardX, guardY, guardAa, guardAb, guardAd and guardAe are compared with table entries 0, 1,
     * 3, 4, 6 and 7. gateSix and gateSeven use entries 7 and 6, while the other gate fields use
     * the index in their names.
     */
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
    * Takes the whole display, so the 176 by 224 layout drawing has no system bars over it.
    */
   public GameCanvas() {
      this.setFullScreenMode(true);
   }

   // Each lookup yields 0 unless its guard value matches the integrity table.
   private static short getSlotStart(int index) {
      // slotOffsets holds (start, count) pairs, so the start of slot index is at 2 * index. The
      // value may be stored negative, and some callers add 256 to it.
      return guardAd != Checksums.guardValues[6]?0:slotOffsets[index * 2];
   }

   /**
    * Index 0 gets one extra unit while cloneCast is set. For example, a stored count of 5 comes
    * back as 6. The sum is cast back to short, and the guard is tested before the array is read.
    */
   private static short getSlotCount(int index) {
      return (short)(gateOne != Checksums.guardValues[1]?0:slotOffsets[index * 2 + 1] + (index == 0 && cloneCast?1:0));
   }

   /**
    * itemData holds four shorts per item, and only the high byte of the first one is used. It is
    * scaled by (5 + currentLevel) / 5, multiplying before dividing so that only the final step
    * truncates. With currentLevel at 12, a high byte of 10 gives 10 * 17 / 5 = 34, and 3 gives 51 /
    * 5 = 10. A negative first entry keeps its sign through the shift.
    */
   private static int getItemPower(short item) {
      return gateZero != Checksums.guardValues[0]?0:(itemData[item * 4] >> 8) * (5 + currentLevel) / 5;
   }

   static {
      // All five masks are equal, so every code is compared on the same seven trailing digits.
      cheatMasks = new int[]{268435455, 268435455, 268435455, 268435455, 268435455};
      bigGlyphSize = 10;
      instance = new GameCanvas();
      needsRedraw = true;
      boardDirty = true;
      paused = false;
      overviewShown = false;
      wallsIgnored = false;
      difficulty = 1;
      moveSpeed = 1;
      menuVariant = 0;
      // The first frame therefore shows the intro, and run's loading steps advance loadStep behind
      // it.
      screenState = -2;
      nextState = -100;
      pendingLevel = -100;
      textLines = null;
      detailLines = null;
      listScroll = 0;
      rightListScroll = 0;
      scrollUpRequested = false;
      scrollDownRequested = false;
      turnOwner = 0;
      moverX = 0;
      moverY = 0;
      pathBuffer = null;
      targetX = -1;
      targetY = -1;
      actorX = 0;
      actorY = 0;
      selectedIndex = 0;
      // 100 is the "no actor" value used by targetActor, findActorAt and findTarget.
      targetActor = 100;
      shooting = false;
      spellAnimating = false;
      spellOnAll = false;
      spellPending = false;
      roundStart = false;
      starHeld = false;
      starHeldSince = 0L;
      pickedEntry = 0;
      savedScrollX = 0;
      savedScrollY = 0;
      scrollX = 0;
      scrollY = 0;
      stepSize = 8;
      maxScrollX = 0;
      maxScrollY = 0;
      savedCursorY = 0;
      savedBattleY = 0;
      // boardTop and boardLeft are overwritten by applyStateChange on the first transition.
      boardTop = 8;
      boardLeft = 112;
      mapTileEdges = null;
      laterMapTileEdges = null;
      levelsPerRow = 2;
      // New games replace this with the level stored in bits 10 and up of itemData[1].
      currentLevel = 12;
      levelLayout = 0;
      // 17 by 17 is the room given before a real map is loaded. loadMap and buildReachMap replace
      // both arrays with ones the size of each map.
      mapGrid = new byte[17][17];
      reachMap = new byte[17][17];
      mapCols = 0;
      mapRows = 0;
      levelMaps = new byte[21][][];
      levelLayouts = new byte[21];
      tileImage = 0;
      textAreas = new byte[0];
      menuAreas = new byte[0];
      listAreas = new byte[0];
      scrollBarEnds = new byte[0];
      pointAreas = new byte[0];
      pendingKey = 0;
      timerStart = 0L;
      busy = false;
      centering = false;
      reachMapStale = false;
      // The starting gold of a new game is set again from difficulty in handleLeftSoftKey.
      gold = 1000;
      mana = 0;
      heroLevel = 1;
      experience = 0;
      nextLevelExperience = 100;
      leadership = 0;
      attackBonus = 0;
      defenseBonus = 0;
      magic = 0;
      // contactItem must name a valid item before the first encounter, because several methods
      // index itemData with it.
      contactItem = 1;
      pendingEvent = -1;
      unitInfoSize = 6;
      questStates = new byte[8];
      levelVisited = new byte[21];
      menuRow = 0;
      menuOffset = 2;
      cursorX = 0;
      cursorY = 0;
      // The screen is 176 by 224 pixels. The buffer rectangle is 192 wide, 12 columns of 16
      // pixels, to hold the extra ring column.
      screenClip = new int[]{0, 0, 176, 224};
      bufferClip = new int[]{0, 0, 192, 224};
      // This shares the screenClip array rather than copying it, so a write through either name
      // shows through the other.
      activeClip = screenClip;
      // Values run from 0 to 20, the same span as the 21-entry levelMaps, levelLayouts and
      // levelVisited arrays.
      screenLayouts = new byte[]{0, 1, 6, 5, 9, 7, 16, 14, 4, 3, 2, 15, 4, 13, 11, 12, 10, 8, 6, 13, 13, 3, 17, 19, 20, 20};
      tileTypes = null;
      uiTileTypes = null;
      mapTileTypes = null;
      laterMapTileTypes = null;
      // Slots 0 to 2 are intro images, 3 is the font, 4 to 6 are tile sheets, and 33 and 34 are
      // the alternate sprite sheets.
      images = new Image[35];
      // Shift counts: 31 gives 0 for any non-negative size, 1 halves it, and 0 keeps it whole.
      anchorShifts = new int[]{31, 1, 0};
      lastKeyTime = 0L;
      // Starting true lets the very first direction key act without waiting for the repeat delay.
      keyHeld = true;
      turnBeforeBattle = 0;
      eventBlock = 0;
      eventBlockLength = 0;
      eventBlockIndex = 0;
      dialogueText = -1;
      prebuiltDialogue = false;
      gridShown = true;
      pathStep = 0;
      movesDirty = false;
      movesUsed = 0;
      firstRandomItem = 51;
      introImage = 0;
      debugMode = false;
      menuEntries = 5;
      savedMenuRow = 0;
      textScroll = 0;
      optionRow = 0;
      // Example entry {18, 0, 0}: 18 is 1 frame of 2 ticks (18 >> 4 = 1, 18 & 15 = 2), the first
      // sprite is 0, and the state loops back to 0. A value of 50 would be 3 frames of 2 ticks.
      animTable = new short[][]{{18, 0, 0, 18, 3, 1, 50, 0, 2, 50, 3, 3, 18, 9, 4, 18, 6, 5, 50, 9, 6, 50, 6, 7}, {38, 12, 0, 38, 12, 0, 49, 14, 0, 20, 15, 0, 65, 15, 0}, {18, 19, 0, 34, 19, 0, 49, 38, 0, 20, 24, 0, 35, 24, 0}, {18, 26, 0, 34, 26, 0, 33, 28, 0, 20, 26, 0, 19, 30, 0}, {18, 31, 0, 34, 31, 0, 17, 33, 0, 20, 34, 0, 35, 34, 0}, {18, 41, 0, 34, 41, 0, 33, 43, 0, 20, 45, 0, 51, 45, 0}, {18, 48, 0, 34, 48, 0, 49, 50, 0, 20, 53, 0, 51, 53, 0}, {18, 56, 0, 34, 56, 0, 65, 58, 0, 20, 62, 0, 35, 62, 0}, {18, 64, 0, 34, 64, 0, 49, 66, 0, 20, 70, 0, 35, 70, 0}, {18, 72, 0, 34, 72, 0, 33, 74, 0, 20, 76, 0, 35, 76, 0}, {18, 78, 0, 34, 78, 0, 49, 80, 0, 20, 83, 0, 51, 83, 0}, {18, 86, 0, 34, 86, 0, 65, 88, 0, 20, 92, 0, 99, 92, 0}, {50, 98, 0}, {18, 101, 0, 35, 101, 0}, {18, 103, 0, 51, 103, 0}, {18, 106, 0, 83, 106, 0}, {18, 111, 0, 67, 111, 0}, {18, 115, 0, 51, 115, 0}, {18, 118, 0, 51, 118, 0}, {18, 121, 0, 51, 121, 0}, {18, 124, 0, 51, 124, 0}, {18, 127, 0, 51, 127, 0}, {18, 130, 0, 51, 130, 0}, {18, 133, 0, 51, 133, 0}, {18, 138, 0, 69, 138, 0}, {18, 142, 0, 69, 142, 0}, {18, 146, 0, 69, 146, 0}, {18, 150, 0, 53, 150, 0}, {18, 153, 0, 69, 153, 0}, {18, 157, 0, 69, 157, 0}, {18, 161, 0, 69, 161, 0}, {18, 165, 0, 69, 165, 0}, {18, 169, 0, 69, 169, 0}, {18, 173, 0, 69, 173, 0}, {18, 177, 0, 53, 177, 0}, {18, 180, 0, 53, 180, 0}, {18, 183, 0, 69, 183, 0}, {18, 187, 0, 21, 187, 0}, {18, 188, 0, 85, 188, 0}, {18, 193, 0, 21, 193, 0}, {18, 194, 0, 21, 194, 0}, {18, 195, 0, 21, 195, 0}, {18, 196, 0, 21, 196, 0}, {18, 197, 0, 21, 197, 0}, {18, 198, 0, 21, 198, 0}, {18, 199, 0}, {18, 200, 0}, {69, 205, 0}, {131, 209, 0}, {99, 217, 0}, {54, 223, 0}, {323, 226, 0}, {18, 203, 0}, {18, 204, 0}, {18, 202, 0}, {18, 201, 0}};
      // 100 slots cover battle actors, list cells (up to 20 plus an offset of 20), the marker in
      // slot 49 and spell effects from 50.
      animStates = new short[100];
      playerName = new byte[0];
      cheatBuffer = 0;
      lastCursorRow = 0;
      cursorCol = 0;
      cursorRow = 0;
      blinkCounter = 0;
      viewDirty = false;
      hideBorders = false;
      endTurnStep = 0;
      overviewStep = 0;
      overviewSteps = 1;
      animStep = 0;
      cloneCast = false;
      skippedActor = -1;
      slowedActor = -1;
      markedActor = -1;
      choicePromptId = -1;
      optionTexts = null;
      optionEvents = null;
      promptScroll = 0;
      optionScroll = 0;
      choicePhase = 0;
      promptDirty = false;
      optionsDirty = false;
      optionIndex = 0;
      choiceSprite = -1;
      tradeCol = 0;
      tradeRow = 0;
      tradeSide = 0;
      headingDirty = false;
      leftRows = 0;
      rightRows = 0;
      tradeFrom = 0;
      tradeIndex = 0;
      amountRow = 0;
      tradeAmount = 0;
      unitPrice = 0;
      tradeCost = 0;
      listSize = 0;
      listCols = 0;
      listCol = 0;
      listRow = 0;
      spellsReturnState = 0;
      actorMoved = true;
      // toGameKey scans these pairs in order and returns 0 for any key code not listed.
      keyMap = new byte[]{-3, 2, -4, 5, -1, 1, -2, 6, -6, 120, -7, 121, -5, 8, 52, 2, 54, 5, 50, 1, 56, 6, 53, 8};
      threadCommand = 0;
      // A negative value makes drawIntro skip the progress bar and run skip its loading work until
      // the second slide starts loading.
      loadStep = -1;
      tracks = null;
      tileWidth = 8;
      tileHeight = 8;
      uiTileEdges = null;
      // This copies the reference uiTileEdges holds right now, which is null. Assigning uiTileEdges
      // later does not update tileEdges.
      tileEdges = uiTileEdges;
      // Integer division with the tile width of 8 gives 175 / 8 + 3 = 21 + 3 = 24 columns. This
      // sizes ringColumns.
      boardCols = 175 / tileWidth + 3;
      // With the tile height of 8 this gives 207 / 8 + 3 = 25 + 3 = 28 rows, which sizes
      // ringRows. Changing tileWidth or tileHeight later does not resize either array.
      boardRows = 207 / tileHeight + 3;
      // 24 ring columns and 28 ring rows leave room for every board loadMap can set up, since it
      // only lowers boardCols and boardRows from these sizes.
      ringColumns = new int[boardCols];
      ringRows = new int[boardRows];
   }


    /**
     * Scans levelItems in order and returns the first listed item whose packed cell equals (x, y),
     * or -100 when none is found. Removed entries (-1) are skipped. Item 0 can be returned, so
     * callers that want other items test for it.
     */
    private static short findItemAt(final short x, final short y) {
        if (expectedCheck1 != Checksums.guardValues[1]) {
            return 0;
        }
        for (short i = 0; i <= levelItems.length - 1; ++i) {
            if (levelItems[i] != -1 && x == getItemX(levelItems[i]) && y == getItemY(levelItems[i])) {
                return levelItems[i];
            }
        }
        return -100;
    }

    /**
     * x is a map column from 0 to 31, read from the low 5 bits of the item's word 1.
     */
    private static byte getItemX(final short item) {
        if (expectedCheck3 != Checksums.guardValues[3]) {
            return 0;
        }
        // itemData holds 4 shorts per item. Word 1 packs two 5-bit fields: bits 0 to 4 here, bits
        // 5 to 9 in getItemY. For example, 0x0143 gives 3 here and 10 there.
        return (byte) (itemData[4 * item + 1] & 0x1F);
    }

    private static byte getItemY(final short item) {
        if (expectedCheck0 != Checksums.guardValues[0]) {
            return 0;
        }
        return (byte) (itemData[4 * item + 1] >> 5 & 0x1F);
    }

    /**
     * The range is the number of map steps the item may take per turn. nextMapTurn skips items
     * whose range is 0.
     */
    private static short getItemRange(final short item) {
        if (expectedCheck0 != Checksums.guardValues[0]) {
            return 0;
        }
        // Range is the low 5 bits of word 2. Item 0 alone gets 3 more while findEntryIndex(18, 1) is not
        // -1.
        return (short) ((itemData[4 * item + 2] & 0x1F) + ((item == 0 && findEntryIndex(18, 1) != -1) ? 3 : 0));
    }

    private static boolean isRanged(final int type) {
        if (expectedCheck5 != Checksums.guardValues[5]) {
            return false;
        }
        // unitInfo holds unitInfoSize bytes per unit type, and bit 0 of byte 3 is the ranged flag.
        return (unitInfo[type * unitInfoSize + 3] & 0x1) > 0;
    }

    /**
     * The bits of byte 4 above bit 0 hold the battle move range, read as byte 4 >> 1 by
     * buildMoveMap and updateBattleActor.
     */
    private static boolean movesFreely(final int type) {
        if (expectedCheck4 != Checksums.guardValues[4]) {
            return false;
        }
        return (unitInfo[type * unitInfoSize + 4] & 0x1) > 0;
    }

    private static byte getAttack(final int type) {
        if (expectedCheck6 != Checksums.guardValues[6]) {
            return 0;
        }
        // Bits 1 to 3 of byte 3 give a base of 0 to 7, and the per-type attackBonuses value is added
        // to it.
        return (byte) ((unitInfo[type * unitInfoSize + 3] >> 1 & 0x7) + attackBonuses[type]);
    }

    private static byte getDefense(final int type) {
        if (expectedCheck2 != Checksums.guardValues[2]) {
            return 0;
        }
        // Bits 4 to 6 of byte 5 give a base of 0 to 7, and the per-type defenseBonuses value is added
        // to it.
        return (byte) ((unitInfo[type * unitInfoSize + 5] >> 4 & 0x7) + defenseBonuses[type]);
    }

    /**
     * Runs on the system event thread. Direction keys are only stored in pendingKey for the next
     * frame, while fire and soft keys call their handlers here, which mostly request a screen
     * through nextState.
     */
    @Override
    public final void keyPressed(final int keyCode) {
        if (expectedCheck4 != Checksums.guardValues[4]) {
            return;
        }
        // Keys are ignored on the loading screen, which always moves on to screen 0 by itself.
        if (screenState == -1) {
            return;
        }
        // While the world overview is shown, the first key on screen 0 only closes it: levelsPerRow goes back to 2,
        // state 0 is prepared again, and the key does nothing else.
        if (screenState == 0 && overviewShown) {
            levelsPerRow = 2;
            loadScreen(nextState = 0);
            overviewShown = false;
            return;
        }
        // Digit collection runs before the checks below, so it continues while other input is
        // blocked.
        if (screenState == 0) {
            if (keyCode >> 4 == 3) {
                // Digit keys have codes 48 to 57, which all satisfy keyCode >> 4 == 3. Their low nibble,
                // 0 to 9, is shifted into the buffer, so the last eight digits sit in its nibbles,
                // newest lowest. For example, typing 1 then 2 leaves ...0x12 in the low byte.
                cheatBuffer = (cheatBuffer << 4) + (keyCode & 0xF);
                System.out.println("(cheat_data & cheatMask[i]) : " + (cheatBuffer & cheatMasks[0]));
                for (int i = 0; i < 5; ++i) {
                    // Only the masked low bits take part in the test, so any longer history in
                    // cheatBuffer does not matter.
                    if ((cheatBuffer & cheatMasks[i]) == cheatCodes[i]) {
                        System.out.println("cheat " + i);
                        // Code 0 sets gold to 100000 and asks for a redraw.
                        if (i == 0) {
                            gold = 100000;
                            needsRedraw = true;
                        }
                    }
                }
            } else {
                // A non-digit key sets all bits to 1, so a code needs seven fresh digits before
                // the masked part can match again.
                cheatBuffer = -1;
            }
        }
        // Cheat digits are still collected above, but game keys are dropped while spellAnimating is
        // set or while screen 6 has a nonzero turnOwner.
        if ((screenState == 6 && turnOwner != 0) || spellAnimating) {
            return;
        }
        final int gameKey;
        switch (gameKey = toGameKey(keyCode)) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN: {
                // Only the map and battle screens use the key-repeat timing. Other screens take
                // one step per press in their own painters.
                if (screenState == 0 || screenState == 6) {
                    lastKeyTime = System.currentTimeMillis();
                    keyHeld = true;
                }
                // keyReleased clears pendingKey, so a held direction keeps being handled each
                // frame only while the key is down.
                pendingKey = gameKey;
                return;
            }
            case FIRE: {
                handleFire(false);
                return;
            }
            case 120: {
                handleLeftSoftKey();
                return;
            }
            case 121: {
                handleRightSoftKey();
                return;
            }
            default: {
                switch (screenState) {
                    case 0: {
                        if (busy || centering) {
                            break;
                        }
                        if (keyCode == KEY_STAR) {
                            endTurnStep = 1;
                        }
                        // Digit 0 on the map looks up the item under the cursor in map coordinates
                        // (screen cell plus scroll in tiles) and shows a hint chosen by that
                        // item's power.
                        if (keyCode == KEY_NUM0) {
                            final short item;
                            if ((item = findItemAt((short) (cursorX + scrollX / tileWidth), (short) (cursorY + scrollY / tileHeight))) != -100 && item != 0) {
                                final int value;
                                if ((value = getItemPower(item)) > 0) {
                                    // A power from 1 to 29 starts scene 408, 30 to 49 starts
                                    // 409, and 50 or more starts 410.
                                    showDialogue((value >= 30) ? ((value >= 50) ? 410 : 409) : 408, (short) 0, (byte) 2);
                                }
                            }
                        }
                        // '#' starts a drag only when nothing is busy and a path exists. Setting
                        // busy and centering makes later screen-0 keys break out at the check
                        // above.
                        if (keyCode == KEY_POUND && turnOwner == 0 && !busy && pathBuffer != null) {
                            busy = true;
                            centering = true;
                            break;
                        }
                        break;
                    }
                    case 6: {
                        if (keyCode == KEY_NUM0) {
                            // findActorAt adds 110 for actors on the asking side, so % 110 gives
                            // the raw actor index for either side, and 100 stays 100 for an empty
                            // cell.
                            if ((chosenIndex = (short) (findActorAt(turnOwner, cursorX, cursorY) % 110)) == 100) {
                                break;
                            }
                            // b is the per-unit value of the actor's type, and dividing the stored
                            // value by it gives the unit count shown on the info screen.
                            final byte b = unitInfo[actorStats[chosenIndex * 2] * unitInfoSize + 2];
                            if (chosenIndex != 100) {
                                // This is a ceiling division of the count by the per-unit value b,
                                // which must not be 0. For example, a count of 7 with b = 3 gives
                                // 3.
                                buildUnitInfo(actorStats[chosenIndex * 2], (short) ((actorStats[chosenIndex * 2 + 1] + b - 1) / b), attackBonuses[actorStats[chosenIndex * 2]], defenseBonuses[actorStats[chosenIndex * 2]]);
                                // returnState brings the info screen back to battle.
                                returnState = screenState;
                                nextState = 16;
                                break;
                            }
                            break;
                        } else {
                            if (keyCode != KEY_STAR) {
                                break;
                            }
                            // Holding star in battle shows all unit counts. paintBattle drops the
                            // flag 2000 ms after this time.
                            starHeld = true;
                            starHeldSince = System.currentTimeMillis();
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void keyReleased(final int keyCode) {
        if (expectedCheck4 != Checksums.guardValues[4]) {
            return;
        }
        // Any release cancels the pending direction, so keys are not repeated after they are let
        // go. Star also ends the count overlay.
        pendingKey = 0;
        if (keyCode == KEY_STAR) {
            starHeld = false;
            starHeldSince = 0L;
        }
    }

    /**
     * One call is one frame. run's repaint loop asks for a repaint about every 50 ms, and
     * updateGame then paintScreen advance and draw the game.
     */
    @Override
    public final void paint(final Graphics g) {
        if (expectedCheck3 != Checksums.guardValues[3]) {
            return;
        }
        // The frame's Graphics is stored before updating, so updateGame and paintScreen draw through
        // the same object. Each step has its own catch, so a failed update still renders.
        screenGraphics = g;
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

    /**
     * Frees a cached image once it is no longer shown. The next loadImage for the same id reads it
     * from the jar again.
     */
    private static void unloadImage(final int imageId) {
        if (expectedCheck6 != Checksums.guardValues[6]) {
            return;
        }
        if (images[imageId] != null) {
            images[imageId] = null;
            System.gc();
        }
    }

    private static Image loadImage(final int imageId) {
        if (expectedCheck5 != Checksums.guardValues[5]) {
            return null;
        }
        if (images[imageId] == null) {
            try {
                // Images load from "/<imageId>.png". If the load fails, the slot stays null, the method
                // returns null, and the next call tries again.
                images[imageId] = Image.createImage("/" + imageId + ".png");
            } catch (IOException ignored) {
            }
        }
        return images[imageId];
    }

    /**
     * Draws a whole image at (x, y) moved by the anchor bits (1 centres x, 8 right-aligns, 2
     * centres y, 32 bottom-aligns) and clipped to both clip and the image's own rectangle.
     */
    private static void drawImageClipped(final Graphics graphics, final int imageId, final int x, final int y, final int anchor, final int[] clip) {
        if (expectedCheck5 != Checksums.guardValues[5]) {
            return;
        }
        final Image image = loadImage(imageId);
        applyClip(graphics, clip);
        final int left = x + anchorOffsetX(image.getWidth(), anchor);
        final int top = y + anchorOffsetY(image.getHeight(), anchor);
        graphics.clipRect(left, top, image.getWidth(), image.getHeight());
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, left, top, 0);
        }
    }

    /**
     * Frame width is the third of the frame's four shorts in frameRects, and the height the
     * fourth.
     */
    private static short getFrameWidth(final int frame) {
        if (expectedCheck0 != Checksums.guardValues[0]) {
            return 0;
        }
        return frameRects[(frame << 2) + 2];
    }

    private static short getFrameHeight(final int frame) {
        if (expectedCheck7 != Checksums.guardValues[7]) {
            return 0;
        }
        return frameRects[(frame << 2) + 3];
    }

    /**
     * A frame of -1 draws nothing, so callers can pass "no frame" without checking.
     */
    private static void drawFrameImage(final Graphics graphics, final int frame, final int x, final int y, final int anchor, final int[] clip) {
        if (expectedCheck6 != Checksums.guardValues[6]) {
            return;
        }
        if (frame == -1) {
            return;
        }
        final Image image = loadImage(frameImages[frame]);
        final int rect = frame << 2;
        // frameRects holds 4 shorts per frame: source x, source y, width, height. The image is drawn
        // shifted by minus the source position, so only that region shows through the clip.
        drawImageAt(graphics, image, frameRects[rect + 0], frameRects[rect + 1], frameRects[rect + 2], frameRects[rect + 3], x, y, anchor, clip);
    }

    /**
     * Shows only the width by height region of a sheet that starts at (srcX, srcY). The clipRect
     * cuts off the rest of the sheet, which is drawn shifted so that region lands at the anchored
     * position.
     */
    private static void drawImageAt(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final int anchor, final int[] clip) {
        if (expectedCheck7 != Checksums.guardValues[7]) {
            return;
        }
        applyClip(graphics, clip);
        final int left = x + anchorOffsetX(width, anchor);
        final int top = y + anchorOffsetY(height, anchor);
        graphics.clipRect(left, top, width, height);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, left - srcX, top - srcY, 0);
        }
    }

    /**
     * Draws every part of a composite sprite, each with its own frame and (dx, dy) offset from (x,
     * y). A flip of 1 mirrors the layout around x.
     */
    private static void drawSprite(final Graphics graphics, final int sprite, final int x, final int y, final int flip, final int[] clip) {
        if (expectedCheck1 != Checksums.guardValues[1]) {
            return;
        }
        if (sprite == -1) {
            return;
        }
        int frame = 0;
        // spriteStarts[sprite] is the first part of the sprite. spriteParts holds 4 shorts per part (frame,
        // dx, dy, ...), and the list ends at a negative frame id.
        for (int part = spriteStarts[sprite]; (frame = spriteParts[(part << 2) + 0]) >= 0; ++part) {
            // The clip is reset for every part because clipRect below narrows it to that part's
            // box.
            graphics.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            final int rect = frame << 2;
            final byte imageId;
            final Image image = loadImage(imageId = frameImages[frame]);
            final short width = frameRects[rect + 2];
            final short height = frameRects[rect + 3];
            final short mirrored = frameMirrored[frame];
            // With flip == 1, the part is mirrored: its x is reflected across x using the width
            // and twice dx.
            final int partX = (flip == 1) ? (x - (width + (spriteParts[(part << 2) + 1] << 1))) : x;
            // For a flipped part the source x is measured from the sheet's right edge (sheet width
            // minus source x minus frame width), as the sheet is read right to left.
            final int drawX = (flip == 1) ? (partX - (loadImage(imageId).getWidth() - frameRects[rect + 0] - width) + anchorOffsetX(width, 0)) : (partX - frameRects[rect + 0] + anchorOffsetX(width, 0));
            final int drawY = y - frameRects[rect + 1] + anchorOffsetY(height, 0);
            // The visible height is min(height, -dy), so a part shows only where it lies above y.
            // A part with dy of 0 or more gets zero height and is not drawn.
            graphics.clipRect(partX + spriteParts[(part << 2) + 1], y + spriteParts[(part << 2) + 2], width, Math.min(height, Math.max(-spriteParts[(part << 2) + 2], 0)));
            if ((graphics.getClipWidth() | graphics.getClipHeight()) > 0) {
                // When the flip == 1 test and the frameMirrored flag disagree, image 33 replaces image 7
                // and image 34 replaces any other image.
                if ((flip == 1 && mirrored == 0) || (flip == 0 && mirrored != 0)) {
                    graphics.drawImage((imageId != 7) ? loadImage(34) : loadImage(33), drawX + spriteParts[(part << 2) + 1], drawY + spriteParts[(part << 2) + 2], 0);
                } else {
                    graphics.drawImage(image, drawX + spriteParts[(part << 2) + 1], drawY + spriteParts[(part << 2) + 2], 0);
                }
            }
        }
    }

    /**
     * Bit 1 (HCENTER) centres and bit 8 (RIGHT) right-aligns. Centring wins when both are set, and
     * any other anchor keeps x as the left edge.
     */
    private static int anchorOffsetX(final int size, final int anchor) {
        if (expectedCheck4 != Checksums.guardValues[4]) {
            return 0;
        }
        if ((anchor & 0x1) == 0x1) {
            return -(size >>> 1);
        }
        if ((anchor & 0x8) == 0x8) {
            return -size;
        }
        return 0;
    }

    /**
     * Bit 2 (VCENTER) centres and bit 32 (BOTTOM) bottom-aligns. Otherwise y is the top edge.
     */
    private static int anchorOffsetY(final int size, final int anchor) {
        if (expectedCheck1 != Checksums.guardValues[1]) {
            return 0;
        }
        if ((anchor & 0x2) == 0x2) {
            return -(size >>> 1);
        }
        if ((anchor & 0x20) == 0x20) {
            return -size;
        }
        return 0;
    }

    /**
     * The file starts with a count byte and then that many int sizes. The sizes before entry, plus 1
     * each when isLevel is set, are summed, and the remaining size ints are skipped with them. For
     * example, a count of 3, entry = 1, size 10 and isLevel set give offset = 11, so 19 bytes are skipped.
     */
    private static byte[][] loadLevelMap(final String name, final byte entry, final boolean isLevel) {
        if (expectedCheck7 != Checksums.guardValues[7]) {
            return null;
        }
        int offset = 0;
        try {
            final DataInputStream dataInputStream = openResource(name);
            final byte entryCount = dataInputStream.readByte();
            for (int i = 0; i < entry; ++i) {
                offset += dataInputStream.readInt() + (isLevel ? 1 : 0);
            }
            // Skipping the later size ints and the earlier entries' bytes lands the stream on this
            // entry's header.
            dataInputStream.skip((entryCount - entry) * 4 + offset);
            if (isLevel) {
                // The level's byte is always consumed to keep the stream aligned. While the world
                // overview is shown the current levelLayout is kept instead.
                if (!overviewShown) {
                    levelLayout = dataInputStream.readByte();
                } else {
                    dataInputStream.readByte();
                }
                levelLayouts[currentLevel] = levelLayout;
            }
            // The entry header gives columns then rows, so map[column] is one column of row bytes,
            // matching the [x][y] indexing used everywhere.
            final byte[][] map = new byte[dataInputStream.readShort()][dataInputStream.readShort()];
            int row = 0;
            while (true) {
                if (row >= map.length) {
                    // levelVisited marks levels whose extra item records were already appended, so
                    // loading a level again does not append them twice.
                    if (isLevel && levelVisited[currentLevel] == 0) {
                        levelVisited[currentLevel] = 1;
                        final short itemCount = dataInputStream.readShort();
                        for (int j = 0; j < itemCount; ++j) {
                            // Each extra record is four shorts appended as a new item, so item ids
                            // past the file's own list belong to levels in the order they are
                            // first entered.
                            itemData = insertShorts(itemData, readShorts(dataInputStream, 4), itemData.length, 0, 4);
                        }
                    }
                    dataInputStream.close();
                    return map;
                }
                // Columns are stored one after another, each as mapRows bytes.
                map[row] = readBytes(dataInputStream, map[0].length);
                ++row;
            }
        } catch (Exception ex) {
            // Any read error gives null. loadMap stores that null and returns before using it.
            return null;
        }
    }

    /**
     * Resource t holds three tile tables, for the UI, levels 0 and 1, and later levels. Each table
     * is a count byte read unsigned, then count x positions, count y positions and count tile-type
     * bytes.
     */
    private static void loadTileTables() throws Exception {
        if (expectedCheck3 != Checksums.guardValues[3]) {
            return;
        }
        final DataInputStream stream = openResource("t");
        for (int i = 0; i < 3; ++i) {
            final short count;
            final short[][] table = new short[2][count = toUnsignedByte(stream.readByte())];
            table[0] = readShorts(stream, count);
            table[1] = readShorts(stream, count);
            if (i == 0) {
                uiTileTypes = readBytes(stream, count);
                // When several tiles share a scroll-bar type, the last one found is kept.
                scrollBarTiles = new byte[3];
                for (int j = 0; j < uiTileTypes.length; ++j) {
                    if (uiTileTypes[j] == 14) {
                        scrollBarTiles[0] = (byte) j;
                    }
                    if (uiTileTypes[j] == 15) {
                        scrollBarTiles[2] = (byte) j;
                    }
                    if (uiTileTypes[j] == 16) {
                        scrollBarTiles[1] = (byte) j;
                    }
                }
            } else if (i == 1) {
                mapTileTypes = readBytes(stream, count);
            } else {
                laterMapTileTypes = readBytes(stream, count);
            }
            switch (i) {
                case 0: {
                    uiTileEdges = table;
                    break;
                }
                case 1: {
                    mapTileEdges = table;
                    break;
                }
                case 2: {
                    laterMapTileEdges = table;
                    break;
                }
            }
        }
    }

    /**
     * Copies the whole jar resource into memory and returns a stream over the copy, so callers can
     * skip and read freely. If the resource cannot be read it returns null, and callers fail on
     * their first read, which their own catch blocks absorb.
     */
    private static DataInputStream openResource(final String name) {
        if (expectedCheck3 != Checksums.guardValues[3]) {
            return null;
        }
        final InputStream resourceAsStream = GameMidlet.midlet.getClass().getResourceAsStream("/" + name);
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = resourceAsStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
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

    /**
     * The stream wraps openResource's byte array, so one read fills the array unless the data runs
     * out first.
     */
    private static byte[] readBytes(final DataInputStream dataInputStream, final int count) throws Exception {
        if (expectedCheck2 != Checksums.guardValues[2]) {
            return null;
        }
        final byte[] array = new byte[count];
        dataInputStream.read(array);
        return array;
    }

    /**
     * Reads count big-endian 16-bit values in order.
     */
    private static short[] readShorts(final DataInputStream dataInputStream, final int count) throws Exception {
        if (expectedCheck1 != Checksums.guardValues[1]) {
            return null;
        }
        final short[] array = new short[count];
        for (int i = 0; i < count; ++i) {
            array[i] = dataInputStream.readShort();
        }
        return array;
    }

    /**
     * Mode 0 leaves the position as it is, mode 1 moves it back by half the size, and mode 2 by
     * the whole size.
     */
    private static int anchorShift(final int mode, final int size) {
        if (expectedCheck0 != Checksums.guardValues[0]) {
            return 0;
        }
        // anchorShifts[mode] is used as a shift count. For example, a shift of 1 on a width of 20
        // returns -10.
        return -(size >>> GameCanvas.anchorShifts[mode]);
    }

    /**
     * Both rectangles are {left, top, right, bottom}. The result is true only when their overlap
     * has positive width and height.
     */
    private static boolean clipIntersects(final int[] rect) {
        if (expectedCheck1 != Checksums.guardValues[1]) {
            return false;
        }
        final int left = Math.max(rect[0], GameCanvas.activeClip[0]);
        final int top = Math.max(rect[1], GameCanvas.activeClip[1]);
        final int right = Math.min(rect[2], GameCanvas.activeClip[2]);
        final int bottom = Math.min(rect[3], GameCanvas.activeClip[3]);
        return right > left && bottom > top;
    }

    /**
     * A rectangle outside activeClip leaves the Graphics clip as it was, so the following draw
     * uses whatever clip was set before.
     */
    private static void applyClip(final Graphics graphics, final int[] rect) {
        if (expectedCheck2 != Checksums.guardValues[2]) {
            return;
        }
        if (clipIntersects(rect)) {
            graphics.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        }
    }

    /**
     * Draws one glyph and returns how far to advance. Codes 0 to 126 are cut from font image 3
     * using glyphOffsetX, glyphOffsetY and glyphWidths. Larger codes are built from fontBitmap as
     * a bigGlyphSize square of white pixels drawn with alpha.
     */
    private static int drawGlyph(final Graphics graphics, final int code, final int x, final int y, final int anchor, final int[] clip) {
        if (expectedCheck3 != Checksums.guardValues[3]) {
            return 0;
        }
        // Masks test the bits from most significant to least, so bit 7 of a row byte is the
        // leftmost pixel.
        final int[] masks = {128, 64, 32, 16, 8, 4, 2, 1};
        final int width = getGlyphWidth(code);
        // Negative codes draw nothing and only advance by spaceWidth.
        if (code >= 0) {
            // The low two anchor bits select the horizontal mode and the higher bits the vertical
            // mode, as in anchorShift.
            final int left = x + anchorShift(anchor & 0x3, width);
            final int top = y + anchorShift(anchor >>> 2, tradeAmount);
            if (code <= 126) {
                // Glyphs from the font image are clipped to their own width and a fixed 10-pixel
                // height.
                graphics.setClip(left, top, GameCanvas.glyphWidths[code], 10);
                graphics.drawImage(GameCanvas.images[3], left - GameCanvas.glyphOffsetX[code], top - GameCanvas.glyphOffsetY[code], Graphics.TOP | Graphics.LEFT);
            } else {
                try {
                    final int[] pixels = new int[100];
                    // Larger codes come from fontBitmap: 2 bytes per row and bigGlyphSize rows,
                    // where the first byte covers 8 columns and the second the rest. bigGlyphSize
                    // must stay at most 10 to fit pixels. For example, with 10, code 127 starts at
                    // byte 20.
                    int pos = (code - 126) * 2 * GameCanvas.bigGlyphSize;
                    for (int i = 0; i < GameCanvas.bigGlyphSize; ++i) {
                        final byte bits = GameCanvas.fontBitmap[pos++];
                        for (int j = 0; j < 8; ++j) {
                            if ((bits & masks[j]) == masks[j]) {
                                pixels[i * GameCanvas.bigGlyphSize + j] = -1;
                            } else {
                                pixels[i * GameCanvas.bigGlyphSize + j] = 0;
                            }
                        }
                        final byte moreBits = GameCanvas.fontBitmap[pos++];
                        for (int k = 0; k < GameCanvas.bigGlyphSize - 8; ++k) {
                            if ((moreBits & masks[k]) == masks[k]) {
                                pixels[i * GameCanvas.bigGlyphSize + k + 8] = -1;
                            } else {
                                pixels[i * GameCanvas.bigGlyphSize + k + 8] = 0;
                            }
                        }
                    }
                    graphics.setClip(left, top, GameCanvas.bigGlyphSize, GameCanvas.bigGlyphSize);
                    graphics.drawRGB(pixels, 0, GameCanvas.bigGlyphSize, left, top, GameCanvas.bigGlyphSize, GameCanvas.bigGlyphSize, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return GameCanvas.bigGlyphSize;
            }
        }
        return width;
    }

    /**
     * Resource d holds four length-prefixed blocks: unitInfo, goodsInfo, slotEntries and
     * slotOffsets. Calling it again replaces all slots with the file's starting contents, which a
     * new game relies on.
     */
    private static void loadUnitData() {
        if (Checksums.guardValues[1] != expectedCheck1) {
            return;
        }
        try {
            final DataInputStream dataInputStream = openResource("d");
            GameCanvas.unitInfo = readBytes(dataInputStream, dataInputStream.readShort());
            GameCanvas.goodsInfo = readBytes(dataInputStream, dataInputStream.readShort());
            GameCanvas.slotEntries = readBytes(dataInputStream, dataInputStream.readShort());
            GameCanvas.slotOffsets = readShorts(dataInputStream, dataInputStream.readShort());
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Resource q holds eventOffsets, script and itemData. Reloading it resets every item's
     * position, range and event to the file's starting state.
     */
    private static void loadScriptData() {
        if (expectedCheck4 != Checksums.guardValues[4]) {
            return;
        }
        try {
            final DataInputStream dataInputStream = openResource("q");
            GameCanvas.eventOffsets = readShorts(dataInputStream, dataInputStream.readShort());
            GameCanvas.script = readShorts(dataInputStream, dataInputStream.readShort());
            GameCanvas.itemData = readShorts(dataInputStream, dataInputStream.readShort());
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Negative codes, the markers -1 and -2 used in texts, take spaceWidth.
     */
    private static int getGlyphWidth(final int code) {
        if (expectedCheck2 != Checksums.guardValues[2]) {
            return 0;
        }
        if (code < 0) {
            return GameCanvas.spaceWidth;
        }
        return GameCanvas.glyphWidths[code];
    }

    private static int getTextWidth(final int textId) {
        if (expectedCheck0 != Checksums.guardValues[0]) {
            return 0;
        }
        // Text textId spans textOffsets[textId] up to textOffsets[textId + 1], so textOffsets needs one more
        // entry than there are strings.
        return measureShortsWidth(GameCanvas.textGlyphs, GameCanvas.textOffsets[textId], GameCanvas.textOffsets[textId + 1]);
    }

    private static int measureBytesWidth(final byte[] text, final int from, final int to) {
        if (expectedCheck3 != Checksums.guardValues[3]) {
            return 0;
        }
        int width = 0;
        if (from < to) {
            // Glyphs are separated by 1 - glyphKerning pixels, and the trailing gap is removed. For
            // example, widths 5 and 6 with glyphKerning 0 give 12. An empty range gives 0.
            final int gap = 1 - GameCanvas.glyphKerning;
            for (int i = from; i < to; ++i) {
                width += getGlyphWidth(text[i]) + gap;
            }
            width -= gap;
        }
        return width;
    }

    /**
     * Same measurement as measureBytesWidth, for glyph arrays stored as shorts.
     */
    private static int measureShortsWidth(final short[] text, final int from, final int to) {
        if (expectedCheck4 != Checksums.guardValues[4]) {
            return 0;
        }
        int width = 0;
        if (from < to) {
            final int gap = 1 - GameCanvas.glyphKerning;
            for (int i = from; i < to; ++i) {
                width += getGlyphWidth(text[i]) + gap;
            }
            width -= gap;
        }
        return width;
    }

    private static int getLineHeight() {
        if (expectedCheck6 != Checksums.guardValues[6]) {
            return 0;
        }
        // Line height is glyphHeight plus 2 pixels of spacing.
        return GameCanvas.glyphHeight + 2;
    }

    /**
     * Draws text textId from textGlyphs as a single line without wrapping. An id of -1 draws
     * nothing.
     */
    private static void drawTextLine(final Graphics graphics, final int textId, final int x, final int y, final int anchor, final int[] clip) {
        if (expectedCheck2 != Checksums.guardValues[2]) {
            return;
        }
        if (textId == -1) {
            return;
        }
        drawTextShorts(graphics, GameCanvas.textGlyphs, GameCanvas.textOffsets[textId], GameCanvas.textOffsets[textId + 1], x, y, anchor, clip);
    }

    /**
     * Measures the whole range once to place it by the anchor (low two bits horizontal, higher
     * bits vertical), then draws the glyphs left to right, each advanced by its width plus 1 -
     * glyphKerning.
     */
    private static void drawTextBytes(final Graphics graphics, final byte[] text, final int from, final int to, int x, int y, final int anchor, final int[] clip) {
        if (expectedCheck2 != Checksums.guardValues[2]) {
            return;
        }
        if ((anchor & 0x3) != 0x0) {
            x += anchorShift(anchor & 0x3, measureBytesWidth(text, from, to));
        }
        if (anchor >>> 2 != 0x0) {
            y += anchorShift(anchor >>> 2, GameCanvas.glyphHeight);
        }
        for (int i = from; i < to; ++i) {
            x += 1 - GameCanvas.glyphKerning + drawGlyph(graphics, text[i], x, y, 0, clip);
        }
    }

    /**
     * Same as drawTextBytes for glyph arrays stored as shorts, such as textGlyphs and detailText.
     */
    private static void drawTextShorts(final Graphics graphics, final short[] text, final int from, final int to, int x, int y, final int anchor, final int[] clip) {
        if (expectedCheck4 != Checksums.guardValues[4]) {
            return;
        }
        if ((anchor & 0x3) != 0x0) {
            x += anchorShift(anchor & 0x3, measureShortsWidth(text, from, to));
        }
        if (anchor >>> 2 != 0x0) {
            y += anchorShift(anchor >>> 2, GameCanvas.glyphHeight);
        }
        for (int i = from; i < to; ++i) {
            x += 1 - GameCanvas.glyphKerning + drawGlyph(graphics, text[i], x, y, 0, clip);
        }
    }



    /**
     * Draws the window of lines starting at line first and returns the possibly adjusted first, which the
     * caller keeps for the next frame. It returns first unchanged when either array is null, and 0
     * when checksum7 does not match.
     */
    private static short drawTextLines(Graphics g, short[] glyphs, short[] lines, short first, int[] box, int anchor,
        boolean scrollBar) {
        if (checksum7 != Checksums.guardValues[7]) {
            return 0;
        }
        if (lines == null || glyphs == null) {
            return first;
        }
        int spaceBetweenLines = 0;
        // The visible line count is box height over line height, minus one; e.g. height 100 with
        // line height 12 gives 7. Line count is lines.length-1, since lines ends with an end offset.
        int maxVisibleLines = (box[3] - box[1]) / GameCanvas.getLineHeight() - 1;
        if (maxVisibleLines < lines.length - 1) {
            // When the text does not fit, lines are packed with only 2 pixels of extra space. When
            // it fits, the spare height is split so the centred layout (other anchors) sits in the
            // middle of the box.
            spaceBetweenLines = 2;
        } else {
            spaceBetweenLines = (box[3] - box[1] - (lines.length - 1) * GameCanvas.getLineHeight()) / 2;
        }
        // UP moves first back and DOWN moves it forward, by one line normally and by a whole page
        // in state 9.
        if (pendingKey == UP) {
            if (first - 1 >= 0) {
                first = (short) (first - ((screenState != 9) ? 1 : maxVisibleLines));
            }
        } else if (pendingKey == DOWN) {
            if (first <= lines.length - 2 - maxVisibleLines) {
                first = (short) (first + ((screenState != 9) ? 1 : maxVisibleLines));
            }
        }
        // A page step back from a small first can go negative, so first is clamped to 0.
        if (first < 0) {
            first = 0;
        }
        if (maxVisibleLines >= lines.length - 1) {
            first = 0;
            maxVisibleLines = lines.length - 1;
        } else if (scrollBar) {
            // Thumb top is the track top plus first's share of the track, and thumb length is the
            // track scaled by visible/total lines plus 1; e.g. track 80px, 20 lines, 5 visible,
            // first=10 gives offset 40 and length 21.
            int sl = (scrollBarEnds[1] + 1) * tileHeight + first * ((scrollBarEnds[3] - scrollBarEnds[1] - 1) * tileHeight)
                / (lines.length - 1);
            int sw = (scrollBarEnds[3] - scrollBarEnds[1] - 1) * tileHeight * maxVisibleLines / (lines.length - 1)
                + 1;
            // The thumb top is clamped so the thumb never runs past row scrollBarEnds[3].
            drawScrollBar(g,
                boardTop + ((sl <= scrollBarEnds[3] * tileHeight - sw) ? sl
                : scrollBarEnds[3] * tileHeight - sw),
                sw,
                boardLeft + scrollBarEnds[0] * tileWidth);
        }
        // Draws at most maxVisibleLines lines, starting at first and placed one line height apart
        // from one tile below the box top.
        for (int i = first; i <= first + maxVisibleLines - 1; i++) {
            // Each line reads lines[i+1] as its end offset, so the last offset never starts a line.
            if (i + 1 < lines.length) {
                if (anchor == 0) {
                    drawTextShorts(g,
                        glyphs, lines[i], lines[i + 1],
                        box[0] + tileWidth,
                        box[1] + tileHeight + GameCanvas.getLineHeight() * (i - first),
                        anchor, box);
                } else if (anchor == 2) {
                    drawTextShorts(g,
                        glyphs, lines[i], lines[i + 1],
                        box[2],
                        box[1] + tileHeight + GameCanvas.getLineHeight() * (i - first),
                        anchor, box);
                } else {
                    // Any anchor other than 0 or 2 centres x between the box edges and adds
                    // the vertical centring spacing.
                    drawTextShorts(g,
                        glyphs, lines[i], lines[i + 1],
                        (box[2] + tileWidth + box[0]) / 2,
                        spaceBetweenLines + box[1] + tileHeight + GameCanvas.getLineHeight()
                        * (i - first), anchor,
                        box);
                }
            }
        }
        return first;
    }

    // Scroll bar
    private static void drawScrollBar(Graphics g, int y, int height, int x) {
        // Draws a vertical scroll-bar thumb at column x from y with the given pixel height, using
        // the three scroll-bar tiles of the UI sheet.
        if (checksum4 != Checksums.guardValues[4]) {
            return;
        }
        // Bars taller than two tiles get a top tile, repeated middle tiles and a bottom tile.
        // Shorter bars show the top half of the top tile and the bottom half of the bottom tile.
        if (height > 2 * tileHeight) {
            drawTileImage(g, GameCanvas.scrollBarTiles[0], (short) 4, x,
                y);
            int yOffset = y;
            // Middle tiles are added until the next one would reach the bottom tile, which is
            // drawn at the bar's end.
            while (y + tileHeight * 2 < yOffset + height) {
                y += tileHeight;
                drawTileImage(g, GameCanvas.scrollBarTiles[1], (short) 4, x,
                    y);
            }
            drawTileImage(g, GameCanvas.scrollBarTiles[2], (short) 4, x,
                yOffset + height - tileHeight - 1);
        } else {
            g.setClip(x, y,
                GameCanvas.tileWidth, height / 2);
            g.drawImage(
                GameCanvas.loadImage(4),
                x - GameCanvas
                    .getEdgeX(GameCanvas.scrollBarTiles[0],
                        GameCanvas.tileEdges),
                y - GameCanvas.getEdgeY(GameCanvas.scrollBarTiles[0],
                    GameCanvas.tileEdges),
                0);
            g.setClip(x,
                y + height / 2,
                GameCanvas.tileWidth, height / 2);
            g.drawImage(
                GameCanvas.loadImage(4),
                x - GameCanvas.getEdgeX(GameCanvas.scrollBarTiles[2],
                    GameCanvas.tileEdges),
                y + height - GameCanvas.tileHeight
                - GameCanvas.getEdgeY(GameCanvas.scrollBarTiles[2],
                    GameCanvas.tileEdges),
                0);
        }
    }

    /**
     * Index -1 means no text. Entry index spans textOffsets[index] up to
     * textOffsets[index+1], so index+1 must be inside the table. Returned offsets are shifted
     * by charStart.
     */
    private static short[] wrapText(int index, int boxWidth) {
        if (checksum5 != Checksums.guardValues[5]) {
            return null;
        }
        if (index == -1) {
            return null;
        }
        short charStart = textOffsets[index];
        // The copy makes the glyph range zero-based for splitLines, which adds charStart back to
        // every offset it returns.
        short[] textArray = copyShortRange(textGlyphs, charStart,
            1, textOffsets[index + 1] - charStart);
        return splitLines(textArray, charStart, boxWidth);
    }

    // Splits a text into lines
    private static short[] splitLines(short[] text, int offset, int boxWidth) {
        // Returns line start offsets plus a final end offset, all shifted by offset. A -2 glyph
        // forces a break, and otherwise a line ends once the glyphs from its start are wider than
        // boxWidth, so breaks fall between glyphs rather than at spaces. Example: {A, B, -2, C, D}
        // in a wide box gives {0, 3, 5}.
        if (checksum2 != Checksums.guardValues[2]) {
            return null;
        }
        if (text == null || boxWidth == 0) {
            return null;
        }

        // Up to 100 line starts fit.
        short[] curSegment = new short[100];
        short tmp = 0;
        short ed = 0;
        short st = 0;
        short segmentIndex = 0;
        int idx;
        for (; st < text.length; st++) {
            // A glyph code of 0xfffe (-2) ends a line
            if (text[st] == -2) {
                if (measureShortsWidth(text, tmp, st) > boxWidth) {
                    curSegment[segmentIndex++] = tmp;
                    curSegment[segmentIndex++] = (short) (ed + 1);
                } else {
                    curSegment[segmentIndex++] = tmp;
                }
                tmp = (short) (st + 1);
                ed = (short) (st + 1);
            } else {
                if (measureShortsWidth(text, tmp, st) > boxWidth) {
                    curSegment[segmentIndex++] = tmp;
                    tmp = (short) (ed + 1);
                }
                ed = st;
            }
        }
        if (measureShortsWidth(text, tmp, st) > boxWidth) {
            curSegment[segmentIndex++] = tmp;
            curSegment[segmentIndex++] = (short) (ed + 1);
        } else {
            curSegment[segmentIndex++] = tmp;
        }
        short[] returnSegment = new short[segmentIndex + 1];
        for (idx = 0; idx < segmentIndex; idx += 1) {
            returnSegment[idx] = (short) (curSegment[idx] + offset);
        }
        returnSegment[idx] = (short) (text.length + offset);
        return returnSegment;
    }

    /**
     * Linear search that returns the first index holding value, or -1 when absent.
     */
    private static int indexOfValue(short value, short[] values) {
        if (checksum3 != Checksums.guardValues[3]) {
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
        if (checksum2 != Checksums.guardValues[2]) {
            return;
        }
        // Events run only on the map and choice screens, so battles and menus are never
        // interrupted by a queued event.
        if ((screenState == 0 || screenState == 14) && nextState != 7) {
            runEvent();
        }
        // This dialogue fires only once experience reaches nextLevelExperience with no script block
        // running, no pending state (-100) and no queued event.
        if (screenState == 0 && experience >= nextLevelExperience
            && eventBlockLength == 0 && nextState == -100 && pendingEvent == -1) {
            // followState 23 returns this dialogue to the stat screen, where the left soft key
            // raises one stat and heroLevel.
            showDialogue(318, (short) 23, (byte) 2);
        }
        applyStateChange();
        if (!paused) {
            if (screenState == 0) {
                // Key input is ignored while busy or centering is set.
                if (!busy && !centering) {
                    handleKeys();
                }
                // centerView scrolls first, and then updateScrollWindow draws the newly exposed
                // column and row into the ring buffer in the same frame.
                centerView();
                updateScrollWindow();
            }
            if (screenState == 6) {
                handleKeys();
                // The order matters: keys move the cursor, the actor then steps along its path or
                // the enemy side plans, and only then is the result checked.
                updateBattleActor();
                checkBattleEnd();
            }
        }
    }

    // Runs the pending script event
    private static void runEvent() {
        if (checksum2 != Checksums.guardValues[2]) {
            return;
        }
        // While a block is active, each frame takes its next listed event id as pendingEvent. The
        // block fields are cleared after the last one, so a nested block cannot start in the
        // middle of it.
        if (eventBlockLength != 0) {
            pendingEvent =
                toUnsignedByte(script[eventBlock + 2 + eventBlockIndex]);
            eventBlockIndex++;
            if (eventBlockIndex >= eventBlockLength) {
                eventBlock = 0;
                eventBlockLength = 0;
                eventBlockIndex = 0;
            }
        }
        if (pendingEvent == -1) {
            return;
        }
        // Starting any event asks for the map screen and stops current movement. The cases below
        // replace nextState when they open a different screen.
        nextState = 0;
        busy = false;
        // Event ids are read as unsigned bytes into eventOffsets; an offset of -1 means the
        // id has no event.
        short wordIdx =
            eventOffsets[toUnsignedByte(pendingEvent)];
        pendingEvent = -1;
        // Opcode 13: an event block, whose listed events run one per frame
        if (wordIdx != -1 && script[wordIdx] == 13) {
            eventBlock = wordIdx;
            eventBlockLength = script[wordIdx + 1];
            // The block's first listed event runs now, which is why eventBlockIndex starts at 1.
            wordIdx = eventOffsets[toUnsignedByte(script[eventBlock + 2])];
            eventBlockIndex = 1;
        }
        // Opcodes: 2 starts a battle, 3 rewrites an item's event id, 4 gives gold or mana or runs
        // a numbered check, 5 moves an item, 6 opens a choice, 7 opens a trade, 8 merges a slot
        // into the army, 9 removes an item, 10 and 11 set a quest to 1 or 2, 12 shows a dialogue,
        // 14 removes a carried entry.
        switch (GameCanvas.script[wordIdx]) {
            case 2:
                shooting = false;
                spellAnimating = false;
                roundStart = true;
                cloneCast = false;
                skippedActor = -1;
                slowedActor = -1;
                // spawnEnemies below gets mode 1 when a non-hero item reached the hero outside a
                // choice screen. The player's units then form a two-column block instead of a line
                // in column 0.
                turnBeforeBattle = turnOwner;
                // Three fields are packed in itemData[cell*4]: bits 1-4, bits 5-7 and bits 8 and
                // up. E.g. 422 gives 3, 5 and 1 before the random terms are added.
                spawnEnemies(turnOwner != 0 && screenState != 14 ? 1 : 0,
                    itemData[contactItem
                        * 4] >> 1 & 15,
                    (itemData[contactItem
                        * 4] >> 5 & 7) + randomInt(leadership + getDefenseBonus() + 1),
                    (itemData[contactItem
                        * 4] >> 8) + randomInt(currentLevel * 2) - randomInt(5));
                sortActors();
                // When an item came to the hero, turnOwner becomes the enemy side and the first
                // enemy actor (index getSlotCount(0)) acts first. Otherwise the player's first
                // actor starts.
                if (turnOwner != 0
                    && screenState != 14) {
                    turnOwner = contactItem;
                    selectedIndex = getSlotCount(0);
                } else {
                    turnOwner = 0;
                    selectedIndex = 0;
                }
                cursorX = 0;
                cursorY = 0;
                Entity.playEffect(5);
                nextState = 6;
                return;
            case 3:
                // -1 as the item operand means contactItem. The new event id fills bits 5 and up
                // of word 2, keeping the range bits 0 to 4.
                if (script[wordIdx + 2] == -1) {
                    itemData[contactItem
                        * 4 + 2] =
                        (short) ((itemData[contactItem
                            * 4 + 2]
                            & 31)
                            | (script[wordIdx + 1]
                            << 5));
                    return;
                }
                itemData[script[wordIdx + 2]
                    * 4 + 2] =
                    (short) ((itemData[script[wordIdx + 2]
                        * 4 + 2]
                        & 31)
                        | (script[wordIdx + 1]
                        << 5));
                return;
            case 4:
                // Gain resources
                short amount;
                // A positive amount is a resource pickup, and the giving item is sent away
                // afterwards. A zero or negative amount runs the numbered checks below.
                if ((amount =
                    GameCanvas.script[wordIdx + 1]) > 0) {
                    short gained;
                    // Amounts over 50 raise the maximum tenfold instead of adding to the resource;
                    // e.g. 60 adds 600 to gold.
                    if ((gained = toUnsignedByte(amount)) > 50) {
                        gold += gained * 10;
                    } else {
                        mana += gained;
                    }
                    sendItemAway(contactItem);
                    return;
                }
                // Negative values
                switch (-amount) {
                    // Most numbered checks test slot 1 for an entry of a given type. When it is
                    // found, they remove it, mark the quest done, add experience, merge a reward
                    // slot into the army and queue a follow-up event. Otherwise they queue a
                    // different event.
                    case 1:
                        if (questStates[0] == 2) {
                            pendingEvent = 281;
                        } else if (findEntryIndex(12, 1)
                            == -1) {
                            pendingEvent = 279;
                        } else {
                            removeEntry(12, 1);
                            mergeEntries((short) 0,
                                (short) 9, 1);
                            questStates[0] =
                                (byte) 2;
                            experience += 40;
                            pendingEvent = 280;
                        }
                        break;
                    case 3:
                        if (questStates[2] == 2) {
                            pendingEvent = 284;
                        } else if (findEntryIndex(16, 1)
                            == -1) {
                            pendingEvent = 282;
                        } else {
                            removeEntry(16, 1);
                            questStates[2] =
                                (byte) 2;
                            experience += 50;
                            mergeEntries((short) 0,
                                (short) 14, 2);
                            pendingEvent = 283;
                        }
                        break;
                    case 4:
                        if (questStates[3] != 2) {
                            showDialogue(
                                157, (short) 0, (byte) 2);
                            mergeEntries((short) 0,
                                (short) 15, 1);
                            questStates[3] =
                                (byte) 2;
                            experience += 50;
                            sendItemAway(23);
                            if (questStates[4] == 1) {
                                sendItemAway(31);
                                pendingEvent =
                                    185;
                            }
                        }
                        break;
                    case 5:
                        if (findEntryIndex(19, 1)
                            == -1) {
                            pendingEvent = 285;
                        } else {
                            removeEntry(19, 1);
                            questStates[4] =
                                (byte) 2;
                            experience += 50;
                            mergeEntries((short) 0,
                                (short) 20, 1);
                            sendItemAway(30);
                            pendingEvent = 286;
                        }
                        break;
                    case 6:
                        if (findEntryIndex(26, 1)
                            == -1) {
                            pendingEvent = 278;
                        } else {
                            removeEntry(26, 1);
                            questStates[5] =
                                (byte) 2;
                            experience += 50;
                            mergeEntries((short) 0,
                                (short) 23, 2);
                            sendItemAway(32);
                            pendingEvent = 277;
                        }
                        break;
                    case 7:
                        if (findEntryIndex(11, 1)
                            == -1) {
                            pendingEvent = 287;
                        } else {
                            removeEntry(11, 1);
                            questStates[6] =
                                (byte) 2;
                            experience += 50;
                            setItemEvent(34, (short) 213);
                            pendingEvent = 213;
                        }
                        break;
                    case 8:
                        // Checks 8 and 9 need at least 5 units of type 31 in slot 1. They then
                        // remove the type 29 and type 31 entries.
                        if (findEntryIndex(31, 1)
                            != -1 && slotEntries[findEntryIndex(31, 1) + 1]
                            >= 5) {
                            removeEntry(29, 1);
                            removeEntry(31, 1);
                            pendingEvent = 260;
                        } else {
                            pendingEvent = 259;
                        }
                        break;
                    case 9:
                        if (findEntryIndex(31, 1)
                            != -1 && slotEntries[findEntryIndex(31, 1) + 1]
                            >= 5) {
                            removeEntry(29, 1);
                            removeEntry(31, 1);
                            experience += 50;
                            pendingEvent = 264;
                        } else {
                            pendingEvent = 263;
                        }
                        break;
                    case 10:
                        // Every army count drops to two thirds, at least 1
                        for (int i = 0; i
                            < getSlotCount(
                            0);
                            ++i) {
                            byte stackCount =
                                slotEntries[getSlotStart(
                                    0)
                                    + i * 2 + 1];
                            // Example: 9 becomes 6, 2 becomes 1, and 1 is kept at 1.
                            slotEntries[getSlotStart(
                                0) + i * 2 + 1] =
                                (byte) (stackCount
                                    != 1 ? stackCount * 2 / 3 : 1);
                        }
                        break;
                    case 11:
                        if (findEntryIndex(20, 1)
                            == -1) {
                            pendingEvent = 293;
                        } else {
                            removeEntry(20, 1);
                            setItemEvent(25, (short) 300);
                            setItemEvent(23, (short) 187);
                            pendingEvent = 294;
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
                                    < getSlotCount(
                                    0);
                                    ++i) {
                                    // The id 6 to 10 rewrite scans pairs from index 0, not from
                                    // getSlotStart(0).
                                    if (slotEntries[i
                                        * 2] == 6) {
                                        slotEntries[i
                                            * 2] = 10;
                                    }
                                }
                            }
                            pendingEvent = 267;
                        } else {
                            pendingEvent = 268;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                short cell = GameCanvas.script[wordIdx + 1];
                short area = GameCanvas.script[wordIdx + 2];
                short column = GameCanvas.script[wordIdx + 3];
                short row = GameCanvas.script[wordIdx + 4];
                // The packed word holds column in bits 0 to 4, row in bits 5 to 9 and area in bits
                // 10 and up, the same layout that getItemX, getItemY and listLevelItems read.
                itemData[cell * 4 + 1] =
                    (short) (column | (row << 5) | (area
                        << 10));
                // Item 0 moves the mover in pixels and starts centering instead of listing the
                // level's items again.
                if (cell == 0) {
                    moverX = (short) (column * tileWidth);
                    moverY = (short) (row * tileHeight);
                    centering = true;
                    pendingLevel = (byte) (GameCanvas.script[wordIdx + 2]);
                    return;
                }
                // Moving another item to a different level rebuilds levelItems so it disappears
                // from this map. If a non-hero turn is running, the turn passes on.
                if (area != currentLevel) {
                    listLevelItems();
                    if (turnOwner != 0) {
                        nextMapTurn();
                        return;
                    }
                }
                break;
            case 6:
                choicePromptId =
                    GameCanvas.script[wordIdx + 2];
                choiceSprite = script[wordIdx + 1];
                // A title of -1 falls back to 265 or 264 depending on currentLevel.
                if (choiceSprite == -1) {
                    choiceSprite = currentLevel >= 2 ? 265 : 264;
                }
                short optionCount;
                // The option count is at +3, followed by text/target pairs from +4. At least one
                // option is needed, because optionTexts[0] is read unconditionally.
                optionTexts =
                    new short[(optionCount =
                        GameCanvas.script[wordIdx + 3])];
                optionEvents =
                    new short[optionCount];
                for (int i = 0;
                    i < optionCount;
                    ++i) {
                    if (GameCanvas.script[wordIdx + 4 + i * 2] != -1) {
                        // Text and event ids are bytes stored in shorts, so toUnsignedByte turns
                        // negative values into 128 to 255. -1 is kept as the "no text" marker.
                        optionTexts[i] = toUnsignedByte(GameCanvas.script[wordIdx + 4 + i * 2]);
                    } else {
                        optionTexts[i] = -1;
                    }
                    optionEvents[i] =
                        toUnsignedByte(GameCanvas.script[wordIdx + 4 + i * 2 + 1]);
                }
                if (choicePromptId != -1) {
                    // 152 pixels is the wrap width of the choice screen's text boxes.
                    textLines = wrapText(choicePromptId, 152);
                } else {
                    textLines = null;
                }
                if (optionTexts[0]
                    != -1) {
                    detailLines = wrapText(
                        optionTexts[0], 152);
                } else {
                    detailLines = null;
                }
                optionIndex = 0;
                nextState = 14;
                return;
            case 7:
                // The operand packs the left slot in its low two bits and the right slot in the
                // bits above.
                leftSlot =
                    (short) (GameCanvas.script[wordIdx + 1] & 3);
                rightSlot =
                    (short) (GameCanvas.script[wordIdx + 1] >> 2);
                // slotOffsets holds (start, count) pairs, and each group copies count*2 bytes of
                // slotEntries starting at start.
                leftGoods =
                    new byte[slotOffsets[(0 + leftSlot) * 2
                        + 1]
                        * 2];
                System.arraycopy(
                    slotEntries,
                    slotOffsets[(0 + leftSlot)
                        * 2],
                    leftGoods, 0,
                    leftGoods.length);
                // A negative right slot is wrapped by adding 64. For example, -3 becomes 61.
                rightSlot +=
                    rightSlot >= 0 ? 0 : 64;
                rightGoods =
                    new byte[slotOffsets[rightSlot
                        * 2 + 1]
                        * 2];
                // A negative start offset is read as unsigned by adding 256.
                System.arraycopy(
                    slotEntries,
                    slotOffsets[rightSlot * 2]
                        + (slotOffsets[rightSlot
                        * 2] >= 0 ? 0 : 256),
                    rightGoods, 0,
                    rightGoods.length);
                nextState = 3;
                return;
            case 8:
                // The operand packs the source slot in bits 2 and up and the target slot index (0
                // to 3) in the low two bits. The target is passed to mergeEntries as its third
                // argument.
                int slot =
                    GameCanvas.script[wordIdx + 1] >> 2;
                int count = GameCanvas.script[wordIdx + 1] & 3;
                // Dialogue 313 is shown only when mergeEntries returns false and contactItem is
                // at or above firstRandomItem.
                if (!mergeEntries((short) 0, (short) (slot + (slot >= 0 ? 0 : 64)), count) &&
                    contactItem >= firstRandomItem) {
                    if (turnOwner != 0) {
                        nextMapTurn();
                    }
                    showDialogue(313, (short) 0, (byte) 2);
                } else {
                    sendItemAway(contactItem);
                    if (count == 1) {
                        showDialogue(
                            322, (short) 0, (byte) 2);
                    }
                }
                // Once slot 1 holds type 30, every type 6 army entry is rewritten to type 10,
                // scanning pairs from index 0 as in check 12.
                if (findEntryIndex(30, 1) == -1) {
                    break;
                }
                for (int i = 0; i < getSlotCount(0);
                    ++i) {
                    if (slotEntries[i * 2] == 6) {
                        slotEntries[i * 2] = 10;
                    }
                }
                return;
            case 9:
                // -1 means contactItem.
                sendItemAway(GameCanvas.script[wordIdx + 1] != -1 ? GameCanvas.script[wordIdx + 1]
                    : contactItem);
                return;
            case 10:
                // The quest index is used directly as an index into the 8-entry questStates.
                questStates[GameCanvas.script[wordIdx + 1]] = 1;
                return;
            case 11:
                questStates[GameCanvas.script[wordIdx + 1]] = 2;
                // The experience reward grows with the slot; e.g. slot 3 adds 40*5/2 = 100.
                experience += 40 * (2 + GameCanvas.script[wordIdx + 1]) / 2;
                break;
            // Dialogue
            case 12:
                showDialogue(toUnsignedByte(GameCanvas.script[wordIdx + 1]), (short) 0,
                    (byte) 2);
                return;
            case 14:
                // Removes the first entry of that type from slot 1.
                removeEntry(GameCanvas.script[wordIdx + 1], 1);
                return;
            default:
                break;
        }
    }

    /**
     * Maps -128 to -1 onto 128 to 255 and leaves 0 to 255 unchanged. Ids stored in signed bytes or
     * shorts go through it before they index a table.
     */
    private static short toUnsignedByte(int value) {
        if (checksum3 != Checksums.guardValues[3]) {
            return 0;
        }
        return (short) (value + (value < 0 ? 256 : 0));
    }

    /**
     * A dialogue of -1 does nothing and a sound of -1 plays nothing. followState is stored in
     * returnState while nextState becomes 7.
     */
    private static void showDialogue(int dialogue, short followState, byte sound) {
        if (checksum5 != Checksums.guardValues[5]) {
            return;
        }
        if (dialogue != -1) {
            dialogueText = dialogue;
            prebuiltDialogue = false;
            nextState = 7;
            returnState = followState;
            if (sound != -1) {
                Entity.playEffect(sound);
            }
        }
    }

    /**
     * Sets the item's event id, kept in bits 5 and up of word 2, while keeping its range in bits 0
     * to 4. Meeting the item later queues this id as pendingEvent.
     */
    private static void setItemEvent(int cell, short state) {
        if (checksum3 != Checksums.guardValues[3]) {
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
     * Takes an item off the current map by rewriting its level field. Items below 44 get level 31.
     * From 44 on, a positive level p becomes -p, which activateWaitingUnits can later turn back
     * into p, and a level of 0 or below becomes 31.
     */
    private static void sendItemAway(int cell) {
        if (checksum2 != Checksums.guardValues[2]) {
            return;
        }
        int prevPower = itemData[cell * 4 + 1] >> 10;
        itemData[cell * 4 + 1] =
            (short) ((itemData[cell * 4 + 1]
                & 1023)
                | ((cell >= 44 ? (prevPower
                <= 0 ? 31 : -prevPower) : 31)
                << 10));
        // levelItems is rebuilt so the item stops being drawn, and an active non-hero turn moves
        // on.
        listLevelItems();
        if (turnOwner != 0) {
            nextMapTurn();
        }
    }



   private static void applyStateChange()
   {
      if (check0 != Checksums.guardValues[0]) return;
      // A pending level change becomes currentLevel and cancels any pending screen. screenState -1
      // makes the next transition run activateWaitingUnits and reload the screen.
      if (pendingLevel != -100)
      {
         currentLevel = pendingLevel;
         screenState = -1;
         nextState = -100;
         pendingLevel = -100;
      }
      if (nextState == -100) return;
      // these screens are entered on the following call, after one more redraw
      if (!paused && (nextState == 15 || nextState == 20 || nextState == 19 || nextState == 13 || nextState == 7 || nextState == 11 || nextState == 22))
      {
         needsRedraw = true;
         paused = true;
         return;
      }
      // From here the transition is carried out: the leaving screen saves its cursor, shared view
      // state is reset, the new screen's grid is loaded, and its own setup runs.
      paused = false;
      switch (screenState)
      {
         case -1:
            activateWaitingUnits();
            break;
         // Leaving screens 0, 1 and 6 keeps the cursor, scroll and menuRow values that are
         // restored on the way back in.
         case 0:
            savedCursorX = cursorX;
            savedCursorY = cursorY;
            savedScrollX = scrollX;
            savedScrollY = scrollY;
            break;
         case 1:
            savedMenuRow = menuRow;
            break;
         case 6:
            savedBattleX = cursorX;
            savedBattleY = cursorY;
            break;
         default:
            break;
      }
      // Every transition starts with the scroll at the origin and a zeroed animStates array.
      scrollX = 0;
      scrollY = 0;
      boardTop = 0;
      boardLeft = 0;
      needsRedraw = true;
      activeClip = screenClip;
      animStates = new short[100];
      textScroll = 0;
      // Screens 0 and 6 drop the text and area arrays built for other screens. activeClip
      // becomes {0, 8, 176, 212}.
      if (nextState == 0 || nextState == 6)
      {
         textLines = null;
         detailLines = null;
         detailText = null;
         textAreas = null;
         menuAreas = null;
         listAreas = null;
         scrollBarEnds = null;
         pointAreas = null;
         busy = false;
         pathBuffer = null;
         boardTop = 8;
         int[] indices = new int[4];
         indices[1] = boardTop;
         indices[2] = 176; indices[3] = 212;
         activeClip = indices;
      }
      // Requesting the screen that is already shown skips reloading the grid, but its setup below
      // still runs.
      if (screenState != nextState) loadScreen(nextState);
      switch (nextState)
      {
         case 0:
            listLevelItems();
            // Order matters: listLevelItems rebuilds the item lists that startLevel uses to place
            // the mover and sort by row.
            startLevel();
            if (turnOwner == 0 && targetX != -1 && targetY != -1)
            {
               reachMapStale = true;
               // The remembered destination is planned again from the hero's current cell. If it
               // has become unreachable, it is forgotten.
               pathBuffer = findPath(mapGrid, reachMap, getItemX((short) 0), getItemY((short) 0), targetX, targetY);
               if (pathBuffer == null)
               {
                  targetX = -1;
                  targetY = -1;
               }
            }
            break;
         case 1:
            // While menuVariant is 0, the key check is repeated on each entry. Once it is
            // nonzero, it is kept.
            if (menuVariant == 0)
               menuVariant = (byte) (recordExists("G") ? 1 : 0);
            menuRow = savedMenuRow;
            // The main menu cursor sits at the bottom-right cell of the selected menu area.
            cursorX = getAreaRight(menuAreas, menuRow);
            cursorY = getAreaBottom(menuAreas, menuRow);
            pathBuffer = null;
            Entity.playEffect(0);
            break;
         case 2:
         case 18:
            // pickedEntry -1 cancels any half-finished stack merge when the item or spell list
            // opens.
            pickedEntry = -1;
            listScroll = 0;
            break;
         case 3:
            if (screenState != 5 && screenState != 16)
            {
               listScroll = 0;
               rightListScroll = 0;
            }
            // Areas are numbered six per row. Example: tradeCol 2, tradeRow 1 selects record 8.
            cursorX = getAreaRight(listAreas, tradeCol + 6 * tradeRow);
            cursorY = getAreaBottom(listAreas, tradeCol + 6 * tradeRow);
            break;
         case 4:
         case 23:
            // Slot 0 shows the hero animation in state 1 on the stats screens, and the upgrade
            // timer starts unset.
            animStates[0] = 1;
            timerStart = 0L;
            menuRow = 0;
            break;
         case 5:
            tradeAmount = 0;
            tradeCost = 0;
            amountRow = 0;
            centering = false;
            break;
         case 6:
            boardTop = 8;
            centering = false;
            targetActor = 100;
            // The actor's pixel position starts on its own cell, so updateBattleActor's stepping
            // starts from rest.
            actorX = (short) getTileX(actorPositions[selectedIndex * 2], actorPositions[selectedIndex * 2 + 1]);
            actorY = (short) getRowY(actorPositions[selectedIndex * 2 + 1]);
            if (savedBattleX == 0 && savedBattleY == 0)
            {
               cursorX = actorPositions[selectedIndex * 2];
               cursorY = actorPositions[selectedIndex * 2 + 1];
            }
            else
            {
               cursorX = savedBattleX;
               cursorY = savedBattleY;
            }
            // buildMoveMap must run after selectedIndex and positions are final, because it floods
            // from the selected actor.
            buildMoveMap();
            markedActor = -1;
            actorMoved = true;
            break;
         case 7:
         case 11:
         case 22:
            // The text for dialogueText is split once and then marked used with -1.
            if (!prebuiltDialogue && dialogueText != -1)
            {
               textLines = splitLines(copyShortRange(textGlyphs, textOffsets[dialogueText], 1, textOffsets[dialogueText + 1] - textOffsets[dialogueText]), textOffsets[dialogueText], 120);
               dialogueText = -1;
            }
            // textLines must already be set here when nextState is 7. More than 5 lines
            // switches to screen 11 and loads its map.
            if (nextState == 7 && textLines.length > 5)
            {
               nextState = 11;
               loadScreen(nextState);
            }
            textScroll = 0;
            menuRow = 0;
            // The dialogue layout is 16 pixels from the left and centred vertically in 220 pixels
            // of height.
            boardLeft = 16;
            boardTop = (220 - mapRows * tileHeight) / 2;
            break;
         case 8:
            textLines = wrapText(412, 152);
            break;
         case 9:
            textLines = wrapText(414, 152);
            break;
         case 10:
            centering = false;
            // The options cursor starts on the top-left cell of the current option's point area.
            cursorX = getAreaLeft(pointAreas, optionRow);
            cursorY = getAreaTop(pointAreas, optionRow);
            break;
         case 13:
         case 20:
            // These menus hug the right edge of the 176-pixel screen and the bottom of the
            // 220-pixel area above the soft-key line.
            boardLeft = 176 - 8 * mapCols;
            menuRow = 0;
            boardTop = 220 - (mapRows + 1) * tileHeight;
            break;
         case 14:
            // The choice screen starts on its prompt, and options become selectable when
            // choicePhase reaches 1.
            promptDirty = true;
            optionsDirty = false;
            promptScroll = 0;
            optionScroll = 0;
            choicePhase = 0;
            break;
         case 15:
         case 19:
            menuRow = 0;
            boardTop = 220 - (mapRows + 1) * tileHeight;
            break;
         case 16:
            textLines = wrapText(descTextId, 152);
            textScroll = 0;
            break;
         case 17:
            textLines = wrapText(411, 152);
            break;
         case 21:
            detailText = new short[0];
            // Builds one entry per started or finished quest: glyph 116 when its state is not 1 or
            // 118 when it is, then -1, then the quest's text 324 + i.
            for (int i = 0; i < questStates.length; i++)
            {
               if (questStates[i] != 0)
               {
                  short[] text = copyShortRange(textGlyphs, textOffsets[324 + i], 1, textOffsets[324 + i + 1] - textOffsets[324 + i]);
                  detailText = insertShorts(detailText, new short[]{(short) (questStates[i] != 1 ? 116 : 118), -1}, detailText.length, 0, 2);
                  detailText = insertShorts(detailText, text, detailText.length, 0, text.length);
               }
            }
            detailLines = splitLines(detailText, 0, 152);
            break;
         default:
            break;
      }
      // screenState is updated before redrawBoard, which checks it for screen 6.
      screenState = nextState;
      nextState = -100;
      // redrawBoard fills the back buffer for the new screen, so the first frame after the switch
      // has tiles to copy.
      redrawBoard();
   }

   private static void loadScreen(short screen)
   {
      if (check3 != Checksums.guardValues[3]) return;
      // Levels come from resource files named by level / 11, holding entry level % 11. Every other
      // screen uses a layout and then has its areas found, except the battle board.
      if (screen == 0)
      {
         // Example: currentLevel 23 reads map "2", part 1.
         loadMap(screen, new StringBuffer().append(currentLevel / 11).toString(), (byte) (currentLevel % 11));
         return;
      }
      // Example: screenLayouts value 9 reads "i1", part 1. Screen 6 at currentLevel 2 or more always
      // uses part 3.
      loadMap(screen, new StringBuffer("i").append((screenLayouts[screen] - 1) / 7).toString(),
              (byte) (screen == 6 && currentLevel >= 2 ? 3 : (screenLayouts[screen] - 1) % 7));
      // Battle boards have no text or menu areas, so their area arrays from the last screen are
      // not replaced here.
      if (screen != 6) findAreas(mapGrid);
   }

   private static void loadMap(short screen, String name, byte part)
   {
      if (check3 != Checksums.guardValues[3]) return;
      // Layout screens use 8-pixel UI tiles from image 4. The map and battle use 16-pixel tiles
      // from image 5 for levels 0 and 1, and image 6 with its own tables from level 2.
      if (screen != 0 && screen != 6)
      {
         tileWidth = 8;
         tileHeight = 8;
         tileImage = 4;
         // tileEdges is assigned here on every grid load, which is where it picks up a table
         // filled by loadTileTables.
         tileEdges = uiTileEdges;
         tileTypes = uiTileTypes;
      }
      else
      {
         tileWidth = 16;
         tileHeight = 16;
         if (currentLevel < 2)
         {
            tileImage = 5;
            tileEdges = mapTileEdges;
            tileTypes = mapTileTypes;
         }
         else
         {
            tileImage = 6;
            tileEdges = laterMapTileEdges;
            tileTypes = laterMapTileTypes;
         }
      }
      // Screen 0 reuses the cached grid once the level is marked visited, and otherwise reads the
      // level file. Other screens take layout 17 for battles from level 2, layout 20 or 21 for the
      // main menu when menuVariant is 1 or 2, and otherwise screenLayouts[screen] - 1.
      mapGrid = screen != 0 ? layouts[screen == 6 && currentLevel >= 2 ? 17 : screen == 1 && menuVariant != 0 ? menuVariant != 2 ? 20 : 21 : screenLayouts[screen] - 1]
              : levelMaps[currentLevel] != null && levelVisited[currentLevel] != 0 ? levelMaps[currentLevel] : loadLevelMap(name, part, true);
      if (screen == 0)
      {
         levelMaps[currentLevel] = mapGrid;
         levelLayout = levelLayouts[currentLevel];
      }
      if (mapGrid == null) return;
      mapCols = (short) mapGrid.length;
      mapRows = (short) mapGrid[0].length;
      // maxScrollX can be negative for narrow maps. scrollView then refuses every step, which
      // keeps the view at 0.
      maxScrollX = mapCols * tileWidth - 176;
      maxScrollY = mapRows * tileHeight - (224 - tileHeight);
      // One more column and row than the screen needs lets partial tiles show at both edges. With
      // 16-pixel tiles this gives 175 / 16 + 2 = 12 columns and (224 - 17) / 16 + 2 = 14 rows.
      boardCols = 175 / tileWidth + 2;
      boardRows = (224 - tileHeight - 1) / tileHeight + 2;
      if (mapCols < boardCols) boardCols = mapCols;
      if (mapRows < boardRows) boardRows = mapRows;
   }

/**
 * Only one column and one row are redrawn per call, so scrollX and scrollY must move by at most
 * one tile between calls. A larger jump needs redrawTiles.
 */
static final private void updateScrollWindow()
{
  if (check4 != Checksums.guardValues[4]) return;
  // Only whole tiles matter here. drawBoardLayer applies the remaining pixels when it copies the
  // buffer.
  int newCol = scrollX / tileWidth;
  int newRow = scrollY / tileHeight;
  if (newCol != viewCol)
  {
    int mapCol, tilesCol;
    if (newCol < viewCol)
    {
      // Scrolling left: the ring start steps back, wrapping to the last ring column, and that
      // column now holds the new first map column newCol.
      ringCol --; if (ringCol < 0) ringCol = boardCols - 1;
      mapCol = ringCol; tilesCol = newCol;
    }
    else
    {
      // Scrolling right: the old first ring column is reused for the new last map column, then the
      // start advances. Example: boardCols 4, ringCol 1, newCol 6: ring column 1 gets map column
      // 9 and ringCol becomes 2.
      mapCol = ringCol; ringCol ++; if (ringCol >= boardCols) ringCol = 0;
      tilesCol = newCol + boardCols - 1;
    }
    // ringColumns records the map column now held by that buffer column, so row draws and later
    // column draws use the new mapping.
    ringColumns [mapCol] = tilesCol;
    for (int r = 0; r < boardRows; r ++)
      drawMapTile (bufferGraphics, mapGrid, tileImage, mapCol * tileWidth, r * tileHeight, tilesCol, ringRows [r]);
  }
  // The row step runs after the column step so that, on a diagonal move, the new row is drawn with
  // ringColumns already updated.
  if (newRow != viewRow)
  {
    int mapRow, tilesRow;
    if (newRow < viewRow)
    {
      ringRow --; if (ringRow < 0) ringRow = boardRows - 1;
      mapRow = ringRow; tilesRow = newRow;
    }
    else
    {
      mapRow = ringRow; ringRow ++; if (ringRow >= boardRows) ringRow = 0;
      tilesRow = newRow + boardRows - 1;
    }
    ringRows [mapRow] = tilesRow;
    for (int c = 0; c < boardCols; c ++)
      drawMapTile (bufferGraphics, mapGrid, tileImage, c * tileWidth, mapRow * tileHeight, ringColumns [c], tilesRow);
  }
  viewCol = newCol;
  viewRow = newRow;
}

/**
 * Redraws every buffer tile from the current scroll. On the battle screen it also draws the
 * obstacle sprites and, when gridShown, one cell marker for every reachMap cell.
 */
static final private void redrawBoard()
{
   if (check3 != Checksums.guardValues[3]) return;

   short[] area = new short[4];

   area [2] = (short) (boardCols - 1); area [3] = (short) (boardRows - 1);
   redrawTiles(area);

   if  (screenState == 6)
   {
      // A pair is drawn when either coordinate is above 0, so empty pairs (0,0) are skipped.
      for (int i=0; i < obstacles.length / 2; i++)
         if (obstacles [i*2] > 0 || obstacles [i*2 + 1] > 0)
            drawSprite(bufferGraphics, currentLevel >= 2 ? 137 : 136, getTileX(obstacles [i*2], obstacles [i*2+1]) + 11, getRowY(obstacles [i*2 + 1]) + 24 - 5, 0, screenClip);
      if (gridShown)
         for (byte c=0; c < reachMap.length; c++)
            for (byte r=0; r < reachMap [0].length; r++)
               if (reachMap [c][r] != -100)
                  drawCell(bufferGraphics, c, r, 0, 0, 0);
   }
}

   /**
    * Resets the ring so ring column c holds map column viewCol + c and the start is 0. Every
    * mapping is rewritten, but only tiles inside the inclusive area {col0, row0, col1, row1} are
    * drawn.
    */
   static final private void redrawTiles(short[] area)
   {
      if (check5 != Checksums.guardValues[5]) return;
      // Repaints the whole back buffer into a fresh ring starting at 0, so it is used after screen
      // loads and for any jump larger than one tile.
      viewCol = scrollX / tileWidth;
      viewRow = scrollY / tileHeight;
      ringCol = ringRow = 0;
      for (int c = 0; c < boardCols; c ++)
      {
         ringColumns [c] = viewCol + c;
         for (int r = 0; r < boardRows; r ++)
         {
            // The row mapping is written again for each column, with the same values each time.
            ringRows [r] = viewRow + r;
            if ((c >= area [0] && c <= area [2]) && (r >= area [1] && r <= area [3]))
               drawMapTile(bufferGraphics, mapGrid, tileImage, c * tileWidth, r * tileHeight, ringColumns [c], ringRows [r]);
         }
      }
   }

    /**
     * edges[0] holds the x of each tile in its sheet and edges[1] holds the y.
     */
    private static int getEdgeX (int tile, short[][] edges)
   	   { if (check7 != Checksums.guardValues[7]) return 0;
   	     return edges [0][tile];
   }

   private static int getEdgeY (int tile, short[][] edges)
   	   { if (check4 != Checksums.guardValues[4]) return 0;
   	     return edges [1][tile];
   	}

   /**
    * Reads a cell as an unsigned tile id. An index one past the last column or row is pulled back
    * by one, so the extra buffer column and row repeat the map's edge tiles.
    */
   private static short tileValueAt (byte[][] mapArray, int x, int y)
   	   {
   	    if (check0 != Checksums.guardValues[0]) return 0;
   	    return toUnsignedByte (mapArray [x - (x <= mapCols - 1 ? 0 : 1)]
   	   	   	   	   	   	   	    [y - (y <= mapRows - 1 ? 0 : 1)]);
   	}

	 /**
	  * On the map, cells on the outer ring of the map also get frame 114 on top, unless
	  * hideBorders is set.
	  */
	 private static void drawMapTile(Graphics graphicsContext, byte[][] mapArray, short image, int x, int y, int tilesX, int tilesY)
	   { if (check1 != Checksums.guardValues[1]) return;
	     drawTileImage(graphicsContext, tileValueAt(mapArray, tilesX, tilesY), image, x, y);

   	if (screenState == 0 && !hideBorders)
   		if (tilesX==0 || tilesY==0 || tilesX>=mapArray.length-1 || tilesY>=mapArray[0].length-1)
   			drawFrameImage(graphicsContext, 114, x, y, 0, bufferClip);
	   }

  	/**
  	 * Clips to one tile and draws the whole sheet shifted, so only the tile at its edge-table
  	 * position lands at (x, y).
  	 */
  	private static void drawTileImage(Graphics graphicsContext, short tile, short image, int x, int y)
  	{
  		 if (check0 != Checksums.guardValues[0]) return;
  		 graphicsContext.setClip(x, y, tileWidth, tileHeight);
  	   graphicsContext.drawImage(loadImage(image), x - getEdgeX(tile, tileEdges),
  			   	   	   	   	   	   	  	  	  	  y - getEdgeY(tile, tileEdges), 0);
  	}

  	/**
  	 * Scans the layout row by row and rebuilds the area arrays and scroll-bar ends. Tile types 1,
  	 * 4 and 7 start text, menu and list areas, 10 and 11 are single-cell points, and 12 and 13 are
  	 * scroll-bar ends.
  	 */
  	private static void findAreas (byte[][] mapArray)
  	{
  	   if (check1 != Checksums.guardValues[1]) return;
  	   scrollBarEnds = new byte[8];
  	   // All four names share one empty array until the first insert, which returns a new array
  	   // for that name alone.
  	   textAreas = listAreas = menuAreas = pointAreas = new byte[0];
  	   for (byte y=0; y < mapRows; y++)
  	      for (byte x=0; x < mapCols; x++)
  	      {
  	         if (tileTypes [mapArray [x][y]] == 1 || tileTypes [mapArray [x][y]] == 4 || tileTypes [mapArray [x][y]] == 7)
  	         {
  	            // walk down to the type 2 cell, then right to the type 3 cell that close the area
  	            byte startX = x, startY = y;
  	            while (tileTypes [mapArray [startX][startY]] != 2) startY ++;
  	            while (tileTypes [mapArray [startX][startY]] != 3) startX ++;
  	                  // Areas are appended in scan order, so area 0 is the one whose start cell
  	                  // comes first row by row.
  	                  if (tileTypes [mapArray [x][y]] == 1)
  	                     textAreas = insertBytes(textAreas, new byte[]{x, y, startX, startY}, textAreas.length, 0, 4);
   	                  else if (tileTypes [mapArray [x][y]] == 7)
   	                     listAreas = insertBytes(listAreas, new byte[]{x, y, startX, startY}, listAreas.length, 0, 4);
   	                  else if (tileTypes [mapArray [x][y]] == 4)
   	                     menuAreas = insertBytes(menuAreas, new byte[]{x, y, startX, startY}, menuAreas.length, 0, 4);
   	            	}
  	         	else if (tileTypes [mapArray [x][y]] == 10 || tileTypes [mapArray [x][y]] == 11)
  	            pointAreas = insertBytes(pointAreas, new byte[]{x, y, x, y}, pointAreas.length, 0, 4);
  	         else if (tileTypes [mapArray [x][y]] == 12)
  	         { 	if (scrollBarEnds[0] == 0 && scrollBarEnds[1] == 0){
  	            	// The first type 12 cell fills the first bar while its bytes 0 and 1 are still
  	            	// both 0. A later one fills the second bar.
  	            	scrollBarEnds[0] = x; scrollBarEnds[1] = y;
  	            	}
  	            else{
  	            	scrollBarEnds[4] = x; scrollBarEnds[5] = y;
  	            	}
  	         	}
  	         else if (tileTypes [mapArray [x][y]] == 13)
  	         {	if (scrollBarEnds[2] == 0 && scrollBarEnds[3] == 0)	{
  	            	scrollBarEnds[2] = x; scrollBarEnds[3] = y;
  	         		}
  	            else
  	            	{
  	            	scrollBarEnds[6] = x; scrollBarEnds[7] = y;
  	            	}
  	         }
  	      }
  		}

  	/**
  	 * Copies into a new array of newSize, cutting off or padding with zeros. For example, {1, 2,
  	 * 3} to 2 gives {1, 2} and to 5 gives {1, 2, 3, 0, 0}.
  	 */
  	private static byte[] resizeByteArray(byte[] srcArray, int newSize) {
  		if (check4 != Checksums.guardValues[4]) return null;
  		{ // negative size keeps the array
  	      if (newSize < 0) return srcArray;
 	      byte[] dstArray = new byte[newSize];
  	      System.arraycopy(srcArray, 0, dstArray, 0, srcArray.length <= newSize? srcArray.length : newSize);
 	      return dstArray;
  	}}

  /**
   * Same as resizeByteArray for shorts.
   */
  private static short[] resizeShortArray(short[] srcArray, int newSize) {
	  if (check1 != Checksums.guardValues[1]) return null;
	  { // negative size keeps the array
      if (newSize < 0) return srcArray;
      short[] dstArray = new short[newSize];
      System.arraycopy(srcArray, 0, dstArray, 0, srcArray.length <= newSize? srcArray.length : newSize);
      return dstArray;
}}

	/**
	 * Removes record slot of slotSize bytes by closing the gap. For example, {5, 3, 7, 2} with
	 * slot 0 and size 2 gives {7, 2}. A slot outside 0 to length - 1 returns the array as it is.
	 */
	private static byte[] removeRecord (byte[] srcArray, int slot, int slotSize)
	{
	   if (check2 != Checksums.guardValues[2]) return null;
 	   int srcArrayLen = srcArray.length;
	   if (slot >= 0 && slot <= srcArrayLen - 1)
	   {
		    byte[] dstArray = resizeByteArray(srcArray, srcArrayLen -  slotSize);
		    System.arraycopy(srcArray, (slot + 1) * slotSize, dstArray, slot * slotSize, srcArrayLen - (slot + 1) * slotSize);
		    return dstArray;
		}
	   else
		    return srcArray;
	}

	/**
	 * Copies dstLength * dstIdxInc elements starting at srcPos. Example: (slotEntries, p, 1, 2)
	 * copies one 2-byte entry.
	 */
	private static byte[] copyByteRange (byte[] srcArray, int srcPos, int dstLength, int dstIdxInc)
	{
	   if (check1 != Checksums.guardValues[1]) return null;
 	   byte[] dstArray = new byte[dstLength * dstIdxInc];
 	   System.arraycopy(srcArray, srcPos, dstArray, 0, dstArray.length);
 	   return dstArray;
	}

	/**
	 * Same as copyByteRange for shorts. wrapText and the text builders pass dstLength 1 and the
	 * glyph count as dstIdxInc.
	 */
	private static short[] copyShortRange (short[] srcArray, int srcPos, int dstLength, int dstIdxInc)
	{
	   if (check5 != Checksums.guardValues[5]) return null;
	   short[] dstArray = new short[dstLength * dstIdxInc];
	   System.arraycopy(srcArray, srcPos, dstArray, 0, dstArray.length);
	   return dstArray;
	}

	/**
	 * Replaces newItemLen records of dstLen bytes at dstPos with all of srcArray. A newItemLen of
	 * 0 inserts, and an empty srcArray with newItemLen 1 deletes. Example: dst {1, 2, 3, 4}, src
	 * {9}, dstPos 2, newItemLen 1, dstLen 2 gives {1, 2, 9}.
	 */
	private static byte[] insertBytes(byte[] dstArray, byte[] srcArray, int dstPos, int newItemLen, int dstLen)
	{
	   if (check4 != Checksums.guardValues[4]) return null;
	   int srcArrayLen = srcArray.length;
	   byte[] insertedArray = resizeByteArray(dstArray, dstArray.length - dstLen * newItemLen + srcArrayLen);
	   System.arraycopy(srcArray, 0, insertedArray, dstPos, srcArrayLen);
	   System.arraycopy(dstArray, dstPos + newItemLen * dstLen, insertedArray, dstPos + srcArrayLen, dstArray.length - (dstPos + newItemLen * dstLen));
	   return insertedArray;
	}

	/**
	 * Same as insertBytes for shorts. Callers that append pass newItemLen 1 with dstLen 0, which
	 * replaces nothing.
	 */
	private static short[] insertShorts(short[] dstArray, short[] srcArray, int dstPos, int newItemLen, int dstLen)
	{
	   if (check2 != Checksums.guardValues[2]) return null;
	   int srcArrayLen = srcArray.length;
	   short[] insertedArray = resizeShortArray(dstArray, dstArray.length - dstLen * newItemLen + srcArrayLen);
	   System.arraycopy(srcArray, 0, insertedArray, dstPos, srcArrayLen);
	   System.arraycopy(dstArray, dstPos + newItemLen * dstLen, insertedArray, dstPos + srcArrayLen, dstArray.length - (dstPos + newItemLen * dstLen));
	   return insertedArray;
	}

	/**
	 * slotOffsets holds a pair {offset into slotEntries, entry count} per slot, and each entry is
	 * two bytes {type, amount}. This merges the entries of slot source into slot base +
	 * target and returns true if anything changed.
	 */
	private static boolean mergeEntries(short base, short source, int target)
	{
	   if (check2 != Checksums.guardValues[2]) return false;
	   boolean inserted = false;
	   // The source start is read as unsigned, since offsets above 127 may be stored negative.
	   short srcPos = toUnsignedByte (slotOffsets [source * 2]);
	   // Cap per entry: 25 times (leadership + 1), and 125 from leadership 5. For example,
	   // getLeadership 2 gives 75.
	   int maxNumMembers = getLeadership() <= 4 ? 25 * (getLeadership() + 1) : 125;
	   for (int i=0; i < slotOffsets [source * 2 + 1]; i++)
	   {
	      boolean objectExists = false;
	      for (int j=0; j < slotOffsets [(base + target) * 2 + 1]; j++)
	      {
	         // With target 0, type 6 is matched as type 10 while slot 1 has an entry of type 30.
	         byte matchType = (byte)(slotEntries [srcPos + i*2] + (target == 0 && slotEntries [srcPos + i*2] == 6 && findEntryIndex(30, 1) != -1 ? 4 : 0));
	         if (slotEntries [slotOffsets [(base + target) * 2] + j * 2] == matchType)
	         {
	            int increment = target != 0 ? 0 : randomInt(currentLevel);
	            // An entry already at the cap is not grown. The search goes on, and with no other
	            // match a new entry may be appended. With target 0 the random increment is added to
	            // the stored amount as well.
	            if (slotEntries [slotOffsets [(base + target) * 2] + j * 2 + 1] + increment < maxNumMembers)
	            {
	               int oldNumMembers = slotEntries [slotOffsets [(base + target) * 2] + j * 2 + 1] + increment, addedNumMembers = slotEntries [srcPos + i*2 + 1];
	               slotEntries [slotOffsets [(base + target) * 2] + j * 2 + 1] = oldNumMembers + addedNumMembers >= maxNumMembers ? (byte)maxNumMembers : (byte)(oldNumMembers + addedNumMembers);
	               objectExists = true; inserted = true;
	               break;
	            }
	         }
	      }
	      // A new entry copies the source type unchanged, without the +4 above. With target 0 it is
	      // only added while slot base holds fewer than 5 entries.
	      if (!objectExists && (target != 0 || getSlotCount(base) < 5))
	      {
	         byte[] dataToInsert = copyByteRange(slotEntries, srcPos + i * 2, 1, 2);
	         slotEntries = insertBytes(slotEntries, dataToInsert, slotOffsets [(base + target) * 2] + slotOffsets [(base + target) * 2 + 1] * 2, 0, 2);
	         // shiftSlots moves the offsets of later slots up by 2 bytes and adds one to the
	         // target's count, so the next source entry sees the grown slot.
	         shiftSlots(base + target, 1, 2);
	         inserted = true;
	      }
	   }
	   return inserted;
	}

	// position in "slotEntries" of the entry of the given type within a slot, or -1

	private static int findEntryIndex (int type, int slot)
	{
	   // slot is added to 0, so slot 1 reads slotOffsets pair 1. The returned value is a byte
	   // offset of the entry's type byte, which callers use directly with slotEntries.
	   if (check0 != Checksums.guardValues[0]) return 0;
	   for (int i=0; i < getSlotCount(0 + slot); i++)
	   {
	      int pos = i * 2 + getSlotStart(0 + slot);
	      if (slotEntries [pos] == type)
	         return pos;
	   }
	   return -1;
	}

	/**
	 * Deletes the first entry of type in slot row and shrinks that slot. The offsets of later
	 * slots move down by 2.
	 */
	private static void removeEntry (int type, int row)
	{
	   if (check4 != Checksums.guardValues[4]) return;
	   int pos;
	   if ((pos = findEntryIndex(type, row)) != -1)
	   {
	      slotEntries = insertBytes(slotEntries, new byte[0], pos, 1, 2);
	      shiftSlots(0 + row, -1, 2);
	   }
	}

	private static void removeRange (int slot, int idx, int len) // delete "len" bytes of "slotEntries" starting at "idx"
	{
	   if (check3 != Checksums.guardValues[3]) return;
	   slotEntries = insertBytes(slotEntries, new byte[0], idx, 1, len);
	   shiftSlots(slot, -1, len);
	}

	/**
	 * Slots are stored back to back in slotEntries in slot order. Every insert or delete in a slot
	 * must be followed by this call, or later offsets point at the wrong bytes.
	 */
	private static void shiftSlots (int slot, int amount, int slotSize) // moves the offsets of the slots after "slot" and changes its count by "amount"
	{
	   // Moves the start offsets of every slot after slot by amount times slotSize bytes and
	   // changes slot's own count by amount. Example: removing one 2-byte entry from slot 1 lowers
	   // slot 2's start and later starts by 2.
	   if (check5 != Checksums.guardValues[5]) return;
	   for (int i=0; i < slotOffsets.length / 2; i++)
	      if (i > slot) slotOffsets [i * 2] += amount * slotSize;
	   slotOffsets [slot * 2 + 1] += amount;
	}

	// fields of the 4-byte records stored in flat arrays

	private static byte getAreaLeft(byte[] data, int slot) { if (check2 != Checksums.guardValues[2]) return 0; return data[slot * 4]; }
	/**
	 * For records from findAreas, bytes 0 to 3 are start column, start row, end column and end
	 * row.
	 */
	private static byte getAreaTop(byte[] data, int slot) { if (check7 != Checksums.guardValues[7]) return 0; return data[slot * 4 + 1]; }
	/**
	 * For records from findAreas, the end column is the rightmost cell and the end row is the
	 * bottom cell of the area.
	 */
	private static byte getAreaRight (byte[] data, int slot) { if (check5 != Checksums.guardValues[5]) return 0; return data[slot * 4 + 2]; }
	private static byte getAreaBottom (byte[] data, int slot) { if (check5 != Checksums.guardValues[5]) return 0; return data[slot * 4 + 3]; }



















	/**
	 * Inclusive span between the bytes at offsets 1 and 3 of record slot. Example: 3 and 5 give 3.
	 */
	private static byte getAreaHeight(byte[] data, int slot) { if (guardAa != Checksums.guardValues[3]) return 0; return (byte)(data[slot*4+3]-data[slot*4+1]+1); }

	/**
	 * Builds a [column][row] grid the size of the map for findDistance on screen 0.
	 */
	private static byte[][] buildReachMap(byte[][] layer) { if (checkFive != Checksums.guardValues[5]) return null;
		byte[][] dist = new byte[mapCols][mapRows];
        for (byte y = 0; y < mapRows; ++y) {
            for (byte x = 0; x < mapCols; ++x) {
                // Reach map values: 0 blocks a cell and 100 leaves it open for findDistance. The
                // collision rule is ignored once wallsIgnored is set.
                dist[x][y] = (tileTypes[toUnsignedByte(layer[x][y])] >= 2 && !wallsIgnored) ? (byte)0 : (byte)100;
                // A cell holding an item whose power is not negative is also blocked. The
                // value -100 means no item.
                if (dist[x][y] == 0 || findItemAt(x, y) == -100 || getItemPower(findItemAt(x, y)) < 0) continue;
                dist[x][y] = 0;
            }
        }
	
		return dist;
	}

	private static byte[][] buildBattleMap() {
		if (guardAb != Checksums.guardValues[4]) return null;
		// Every cell is 100 (open) when the selected actor's type moves freely. Otherwise
		// it is cellCost's 0 or 100.
		byte[][] attackMap = new byte[7][7];
        for (int y = 0; y < 7; ++y) {
            for (int x = 0; x < 7; ++x) {
                // Each cell [a][b] gets cellCost(a, b), so the first index is the column as in
                // actorPositions, matching how findPath indexes the grid.
                attackMap[y][x] = movesFreely(actorStats[selectedIndex * 2]) ? 100 : cellCost(y, x);
            }
        }
        return attackMap;
	}

	/**
	 * Returns 0 for a cell that holds a living actor or an obstacle, and 100 for a free one. Dead
	 * actors (value 0 or below) do not block.
	 */
	private static byte cellCost(int x, int y) { if (checkFive != Checksums.guardValues[5]) return 0;
		// Check actors
		for (int i = 0; i < actorOrder.length; ++i) {
            if (x != actorPositions[actorOrder[i] * 2] || y != actorPositions[actorOrder[i] * 2 + 1] || actorStats[actorOrder[i] * 2 + 1] <= 0) continue;
            return 0;
        }
		// Check blocked cells
		for (int i = 0; i < obstacles.length / 2; ++i) {
            if (x != obstacles[i * 2] || y != obstacles[i * 2 + 1]) continue;
            return 0;
        }
		
		return 100;
	}

	private static final void centerView() { if (checkFive != Checksums.guardValues[5]) return;
		// Scrolls only while the mover walks or the view is centring on it, so idle frames leave
		// the scroll alone.
		if (!busy && !centering) return;

		int prevX = scrollX, prevY = scrollY;

		// Scrolls the view until the cursor is centred on screen

		if ((scrollX > 0) && (moverX - scrollX) < (88 / tileWidth) * tileWidth)
			scrollX -= stepSize;

		if ((scrollX < maxScrollX) && (moverX - scrollX) > (88 / tileWidth) * tileWidth)
			scrollX += stepSize;

		if ((scrollY > 0) && (moverY - scrollY) < (110 / tileHeight) * tileHeight)
			scrollY -= stepSize;

		if ((scrollY < maxScrollY) && (moverY - scrollY) > (110 / tileHeight) * tileHeight)
			scrollY += stepSize;

		// Once neither axis moves, centering ends and the cursor cell is re-derived from turnOwner's
		// item position minus the view offset in tiles.
		if (prevX == scrollX && prevY == scrollY && centering) {
			centering = false;
			cursorX = (getItemX(turnOwner) - (scrollX / tileWidth));
			cursorY = (getItemY(turnOwner) - (scrollY / tileHeight));
		}
	}

	private static final void scrollView(int dx, int dy) { if (guardAb != Checksums.guardValues[4]) return;
		// A step that would leave 0..maxScrollX (or 0..maxScrollY) is dropped whole, not clamped.
		if ((scrollX + dx >= 0) && (scrollX + dx <= maxScrollX))
			scrollX += dx;
		if ((scrollY + dy >= 0) && (scrollY + dy <= maxScrollY))
			scrollY += dy;
	}


	// Cycle through the highlighted items

	private static final boolean cycleSelection(int count, byte[] areas) { if (guardAa != Checksums.guardValues[3]) return false;
		// moved tells callers whether UP or DOWN changed the row, although the cursor is placed on
		// the row either way.
		boolean moved = false;
		// UP steps back and DOWN steps forward, both wrapping around count entries. The key is
		// consumed either way.
		if (pendingKey == UP) {
			if (menuRow > 0)
				menuRow--;
			else menuRow = count - 1;

			moved = true;
		} else if (pendingKey == DOWN) {
			if (menuRow < count - 1)
				menuRow++;
			else menuRow = 0;

			moved = true;
		}

		pendingKey = 0;

		if (areas != null) {
			cursorX = getAreaRight(areas, menuRow);
			cursorY = getAreaBottom(areas, menuRow);
		}

		return moved;
	}

	// Receives Keypresses and moves the cursor accordingly
	private static final void handleKeys() { if (guardAd != Checksums.guardValues[6]) return;
		// The first press moves at once because keyPressed sets keyHeld. A held key then moves
		// again every frame once 500 ms have passed since lastKeyTime.
		if (pendingKey == 0 || (System.currentTimeMillis() - lastKeyTime < 500 && !keyHeld))
			return;

		keyHeld = false;
		switch (pendingKey) {
		case UP:
			if (cursorY > 0) {
				cursorY--;
			} else if (scrollY > 0) {
				scrollView(0, -1 * tileHeight);
				viewDirty = true;
			}
			break;
		case DOWN:
			// The cursor moves down freely to boardRows - 4, and after that the view scrolls. Once
			// the view is fully scrolled, the cursor may step one more row. The battle screen
			// lowers the limit by 3 more.
			if (cursorY < boardRows - 1 - 1 - 1 + (screenState == 6 ? -3 : 0))
				cursorY++;
			else if (cursorY == boardRows - 1 - 1 - 1 && scrollY == maxScrollY) {
				cursorY++;
			} else if (scrollY < maxScrollY) {
				scrollView(0, 1 * tileHeight);
				viewDirty = true;
			}
			break;
		case LEFT:
			if (cursorX > 0) {
				cursorX--;
			} else if (scrollX > 0) {
				scrollView(-1 * tileWidth, 0);
				viewDirty = true;
			}
			break;
		case RIGHT:
			// The cursor moves right up to boardCols - 3 (3 fewer in battle), and beyond that the
			// view scrolls instead.
			if (cursorX < boardCols - 1 - 1 + (screenState == 6 ? -3 : 0))
				cursorX++;
			else if (scrollX < maxScrollX) {
				scrollView(1 * tileWidth, 0);
				viewDirty = true;
			}
			break;
		}
	}

	// Find out whether a given flow grid cell is within bounds
	private static boolean inBounds(byte[][] grid, int x, int y) { if (guardY != Checksums.guardValues[1]) return false;
		// True when (x, y) is a valid index of grid, whose first index is x.
		return x <= grid.length - 1 && x >= 0 && y <= grid[0].length - 1 && y >= 0;
	}

	// Marks one neighbouring cell with the next distance;
	// returns 2 once the start cell is reached
	private static byte floodStep(byte[][] flow, int x, int y, int distance, byte status) { if (checkFive != Checksums.guardValues[5]) return 0;
		// Returns the updated status: 2 once the start cell is touched, 1 when a new cell was
		// marked, and the unchanged status otherwise.
		if (inBounds(flow,x,y)) {
			// Any value above distance is unvisited (100 from the reach map) or the start (99). Zero is
			// blocked, and already marked cells are smaller than or equal to distance.
			if (flow[x][y] > distance) {
				if (flow[x][y] == 99) { // 99 is our start, so this is a valid route
					status = 2;
				} else {
					flow[x][y] = (byte) (distance + 1);
					status = 1;
				}
			} else if (flow[x][y] == 0 && (screenState == 6 || nextState == 6) && findActorAt(turnOwner,x,y) < 100)  {
				// In state 6 an occupied cell that findActorAt still scores below 100 gets a negative
				// mark. That records its distance, but it is never expanded, since only cells
				// equal to the positive distance are swept.
				flow[x][y] = (byte)-(distance+1);
			}
		}
		return status;
	}

	// Fill board with increasing numbers indicating the distances to a target point.
	// Diagonal neighbours alternate between -1 and +1 horizontally depending on whether the row is even or odd
	private static byte findDistance(byte[][] tiles, byte fromX, byte fromY, byte toX, byte toY, boolean hex) { if (guardAa != Checksums.guardValues[3]) return 0;
		// Floods outward from the target, writing distances into tiles in place, so the caller's
		// reachMap holds distances afterwards until it is rebuilt. Example on a 1 by 4 strip with
		// start 0 and target 3: cell 2 gets 2, cell 1 gets 3, and the next pass touches the start
		// from cell 1 and returns 3 steps.
		tiles[fromX][fromY] = 99; // Start position
		tiles[toX][toY] = 1;  // Target position
		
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
                        if (hex) {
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

            // The loop ends when the start is reached (returns the distance) or a pass marks
            // nothing new (returns 0, unreachable).
            if (g == 2) return i;
            if (g != 1) return 0;
            ++i;
        }

        return i;
	}

	/**
	 * Looks for a neighbour of (cx, cy) whose distance equals index, checking up, down, left,
	 * right and then the two diagonals for the row's parity. It writes it into path slot
	 * path.length / 2 - index and returns null when none is found.
	 */
	private static byte[] tracePathStep(byte[] path, byte[][] tiles, byte cx, byte cy, int index) { if (guardAa != Checksums.guardValues[3]) return null;
		// Find next breadcrumb for our step, and mark it in the path
		int x = 0, y = 0;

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
	private static byte[] findPath(byte[][] tiles, byte[][] distanceMap, byte fromX, byte fromY, byte toX, byte toY) { if (guardAd != Checksums.guardValues[6]) return null;
		// End early if destination is blocked or is the start
		if (screenState != 6 && (tileTypes[toUnsignedByte(tiles[toX][toY])] >= 4 || (toX == fromX && toY == fromY))) { 
			// On the hero's own map turn, dialogue 317 is shown when the chosen cell cannot be
			// entered. Choosing the hero's own cell shows nothing.
			if (screenState == 0 && (turnOwner == 0)) {
				if (toX != fromX || toY != fromY)
					showDialogue(317, (short)0, (byte)2);
			}

			return null;
		// End early if destination is adjacent
		} else if (screenState != 6 && 
			((Math.abs(fromX - toX) == 1 && fromY == toY) || (Math.abs(fromY - toY) == 1 && fromX == toX))) {
			byte[] path = {toX, toY};
			return path;
		} else if (screenState == 6 && 
			((fromX == toX && toY - fromY == 1) || (fromX == toX && fromY - toY == 1) || (fromX - toX == 1 && toY == fromY) || (toX - fromX == 1 && fromY == toY) || 
			(fromY%2 == 0 && ((fromX - toX == 1 && toY - fromY == 1) || (fromX - toX == 1 && fromY - toY == 1))) || (fromY%2 == 1 && 
			((toX - fromX == 1 && fromY - toY == 1) || (toX - fromX == 1 && toY - fromY == 1))))) {
			byte[] path = {toX, toY};
			return path;
		}

		// Otherwise flood the distance map
		byte i = findDistance(distanceMap, fromX, fromY, toX, toY, screenState == 6);
		byte[] path = null;

		// Only a distance from 1 to 63 produces a path. 0 means unreachable, and longer floods are
		// dropped.
		if (i != 0 & i <= 63) {
			try {
			// The path holds i steps. The tile nearest the start has distance i, and the target
			// itself (distance 1) is written last. Example: i = 3 gives 6 bytes. Slot 0 is traced
			// at index 3, the loop fills slot 1 at index 2, and slot 2 receives toX, toY.
			path = tracePathStep(new byte[i*2], distanceMap, fromX, fromY, i);

			// Trace backwards from the start, one breadcrumb per step
			while (i-- > 2) {
				path = tracePathStep(path, distanceMap, path[(path.length / 2 - (i+1))*2], path[(path.length / 2 - (i+1))*2 + 1], i);
			}

			path[path.length - 2] = toX;
			path[path.length - 1] = toY;
			
			} catch (Exception e){
				return null;
			}
		} else  if (turnOwner == 0 && screenState == 0)
			showDialogue(316, screenState, (byte)2);

		return path;
	}

	/**
	 * Handles one map turn step for item selection. When idle, a non-hero item with range plans a
	 * path toward the hero and starts moving. While busy, each call moves one stepToward and
	 * handles arrival, contact with another item, random encounters and leaving the map at an
	 * edge.
	 */
	private static void moveMapItem(short selection) { if (guardAb != Checksums.guardValues[4]) return;
		if (!busy) {
			int pathLimit;
			// pathLimit is the range counted in path bytes, two per step.
			if (selection != 0 && (pathLimit = getItemRange(selection) * 2) != 0) { // Unit has a movement range
				pathBuffer = findPath(mapGrid, reachMap = buildReachMap(mapGrid), getItemX(selection), getItemY(selection), getItemX((short)0), getItemY((short)0));
				
				// A path longer than the limit is dropped only when the limit is 15 bytes or less.
				// Longer limits trim the path to the limit below instead.
				if (pathBuffer == null || (pathLimit < pathBuffer.length && pathLimit <= 15)) {
					pathBuffer = null;
					nextMapTurn();
				} else {
					// Trim the path for our movement limit
					if (pathBuffer.length > pathLimit) pathBuffer = resizeByteArray(pathBuffer, pathLimit);
					busy = true;
				}
			}
		} else {
			// The mover only advances while it is inside the 176 by 224 view, so off-screen
			// walkers wait until the view reaches them.
			if (moverX - scrollX < 0 ||
				moverX - scrollX > 176 ||
				moverY - scrollY < 0 ||
				moverY - scrollY > 224) {
				return;
			}
            if (pathBuffer != null) {
				if (pathStep <= pathBuffer.length - 2 && getItemRange(selection) > movesUsed) {
                    boolean contactMet = false;
                    for (int j = 0; j <= levelItems.length - 1; ++j) {
                        short element;
                        // A contact is an item, other than the mover, on the next path cell. When
                        // a non-hero moves, only the hero counts.
                        if ((element = levelItems[j]) == -1 || (getItemPower(element) < 0 && getItemPower(element) >= 0) || element == selection || pathBuffer[pathStep] != getItemX(element) || pathBuffer[pathStep + 1] != getItemY(element) || (selection != 0 && element != 0)) continue;
                        // Both branches leave the non-hero item in contactItem, whichever of the
                        // two moved.
                        contactItem = selection != 0 ? selection : element;
                        contactMet = true;
                        break;
                    }

					// Tile type 3, like a contact, stops the walk on the current cell.
					if (tileTypes[toUnsignedByte(mapGrid[pathBuffer[pathStep]][pathBuffer[pathStep + 1]])] != 3 && !contactMet) {
                        // Facing is set when a walk starts from a tile-aligned position. The hero
                        // uses 2 down, 3 up, 6 left and 7 right, and other items use state 1.
                        if (pathStep == 0 && moverX % 16 == 0 && moverY % 16 == 0) {
                            if (turnOwner == 0) {
                                if (moverY < pathBuffer[pathStep + 1] * 16) {
                                    animStates[turnOwner] = 2;
                                } else if (moverY > pathBuffer[pathStep + 1] * 16) {
                                    animStates[turnOwner] = 3;
                                } else if (moverX > pathBuffer[pathStep] * 16) {
                                    animStates[turnOwner] = 6;
                                } else if (moverX < pathBuffer[pathStep] * 16) {
                                    animStates[turnOwner] = 7;
                                }
                            } else {
                                animStates[turnOwner] = 1;
                            }
                        }

						// Map positions use 16-pixel tiles here, the tile size of screen 0.
						moverX = stepToward(moverX, (short)(pathBuffer[pathStep] * 16));
						moverY = stepToward(moverY, (short)(pathBuffer[pathStep + 1] * 16));

						if (moverX == pathBuffer[pathStep] * 16 && moverY == pathBuffer[pathStep + 1] * 16) { // Goto the next index
							pathStep += 2;
							movesUsed++;
						} else return;

						// If the next index exists, let's point our sprite in that direction
						if (pathStep <= pathBuffer.length - 2) {

							if (turnOwner == 0) {
								// First check y-axis for down or up
								if (pathBuffer[pathStep + 1] > pathBuffer[pathStep - 1]) {
									animStates[turnOwner] = (2); // down=2
								} else if (pathBuffer[pathStep + 1] < pathBuffer[pathStep - 1]) {
									animStates[turnOwner] = (3); // up=3
								// Then check x-axis for left or right
								} else if (pathBuffer[pathStep] < pathBuffer[pathStep - 2]) {
									animStates[turnOwner] = (6); // left=6
								} else if (pathBuffer[pathStep] > pathBuffer[pathStep - 2]) {
									animStates[turnOwner] = (7); // right=7
								}
							} else animStates[turnOwner] = (1);
						}
						return;
					}

					// Blocked tile or another unit reached: stop here
					pathStep = 0;
					pathBuffer = null;
					// The stop cell is stored with currentLevel in the level bits, so the item
					// stays on this map.
					itemData[selection*4 + 1] = (short)((moverX/16) | 
										  ((moverY/16) << 5) | 
										  (currentLevel << 10));
					busy = false;
					movesUsed++;
					cursorX = (moverX - scrollX) / 16;
					cursorY = (moverY - scrollY) / 16;
					targetX = -1;
					targetY = -1;

					// randomInt(4) returns 0 to 4, and 4 starts a random-encounter attempt.
					int roll = randomInt(4);
					if (!contactMet && roll == 4) {
						// Picks an item id from firstRandomItem up to the last item.
						contactItem = (short)(firstRandomItem + randomInt(itemData.length / 4 - 1 - firstRandomItem));
						// The encounter is accepted only for an item that is not on this level, is
						// not 341 and has positive power. Otherwise a new 0 to 3 roll picks the
						// message.
						if (indexOfValue(contactItem, levelItems) == -1 && contactItem != 341 && getItemPower(contactItem) > 0) {
							showDialogue(321, (short)0, (byte)2);
							contactMet = true;
						} else {
							roll = randomInt(3);
						}
					}

					if (contactMet) {
						if (contactItem == 341) showDialogue(291, (short)0, (byte)2);
						// The met item's event id runs on the next frame through runEvent.
						pendingEvent = (short)(itemData[contactItem*4 + 2] >> 5);
						return;
					}

					// roll is 0 to 3 here, giving one of dialogues 305 to 308.
					showDialogue((short)(305 + roll), (short)0, (byte)2);
					return;
				} else {
					// Path finished or out of moves
					if (pathStep <= pathBuffer.length - 2 && selection == 0)
                        pathBuffer = findPath(mapGrid, reachMap = buildReachMap(mapGrid), (byte) (moverX / 16), (byte) (moverY / 16), pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
					else pathBuffer = null;

					pathStep = 0;
					busy = false;
					if (turnOwner == 0) {
					// Out of moves sets the hero's animation to 0. Otherwise the facing state
					// drops by 2 (2, 3, 6, 7 become 0, 1, 4, 5).
					if (getItemRange(selection) <= movesUsed) 
						animStates[0]=0; 
					else
						animStates[0]=(short)((animStates[0]&7)-2);
					}
					
					movesDirty = true;

					// Leaving the map at an edge moves on to the neighbouring map
            if ((moverX + scrollX) / 16 <= 0) {
                // The mover reappears one column inside the opposite edge of the neighbouring map.
                // Levels to the left and right differ by 1, and levels above and below by
                // levelsPerRow.
                moverX = (short)((mapGrid.length - 2) * 16);
                pendingLevel = (byte)(currentLevel - 1);
            } else if (scrollX == maxScrollX
                    && moverX >= (mapGrid.length - 1) * 16) {
						moverX = 16;
						pendingLevel = (byte)(currentLevel + 1);
            } else if ((moverY + scrollY) / 16 <= 0) {
						moverY = (short)(((mapGrid[0].length - 2) * 16));
						pendingLevel = (byte)(currentLevel - levelsPerRow);
            } else if (scrollY == maxScrollY && 
                        moverY >= (mapGrid[0].length - 1) * 16) {
						moverY = 16;
						pendingLevel = (byte)(currentLevel + levelsPerRow);
					}

					// Set new position for the active unit
					itemData[selection*4 + 1] = (short)((moverX/16) | 
										  ((moverY/16) << 5) | 
										  (itemData[selection*4 + 1] >> 10 << 10));

            cursorX = (moverX - scrollX) / 16;
            cursorY = (moverY - scrollY) / 16;


            reachMap = buildReachMap(mapGrid);

					sortLevelItems();

					if (selection != 0) nextMapTurn();

                    // The hero running out of moves starts the end-turn sequence in paintMap.
                    if (selection == 0 && getItemRange(selection) <= movesUsed) {
						endTurnStep = 1;
					}
				}
			}
		}
	}

	// Moves units waiting on the opposite map onto the current one at random
	private static void activateWaitingUnits() { if (guardAe != Checksums.guardValues[7]) return;
		for (int unit = firstRandomItem; unit < itemData.length / 4; ++unit) {
			// A map field equal to -currentLevel marks a unit waiting for this map. The signed
			// shift keeps the negative value.
			if (currentLevel > 0 && itemData[unit * 4 + 1] >> 10 == -currentLevel && getItemPower((short) unit) > 0 && randomInt(4) == 1) {
				boolean occupied = false;
				// Looks for an item already on this level at the same cell, in which case the
				// waiting unit stays where it is.
				for (int other = firstRandomItem; other < itemData.length / 4; ++other) {
					if (itemData[other * 4 + 1] >> 10 == currentLevel && getItemX((short) unit) == getItemX((short) other)
							&& getItemY((short) unit) == getItemY((short) other)) {
						occupied = true;
						break;
					}
				}
				// Only place it away from the map edges
				if (!occupied && getItemX((short) unit) > 1 && getItemX((short) unit) < mapGrid.length - 2 && getItemY((short) unit) > 1
						&& getItemY((short) unit) < mapGrid[0].length - 2) {
					itemData[unit * 4 + 1] = (short) (itemData[unit * 4 + 1] & 0x3ff | currentLevel << 10);
				}
			}
		}
	}

	/**
	 * Each frame either moves the selected actor one step along pathBuffer, attacking when the
	 * last cell holds an opponent, or, when it is the enemy side's idle turn, lets that actor
	 * shoot or walk toward the nearest player unit.
	 */
	private static void updateBattleActor() { if (guardAa != Checksums.guardValues[3]) return;
		if (pathBuffer != null) { // Step along the current path
			// end reached, check collision
			short checkedIndex;

			// checkedIndex below 100 is an opponent of the moving side, since findActorAt adds 110
			// for the mover's own side.
			if (pathStep == pathBuffer.length-2 && (checkedIndex = findActorAt(turnOwner,pathBuffer[pathStep],pathBuffer[pathStep + 1])) < 100 && checkedIndex != selectedIndex) {
				busy = false;
				boardDirty = true;

				// The attacker stops on the path cell before the target.
				if (pathBuffer.length > 2) {
					actorPositions[selectedIndex * 2] = pathBuffer[pathBuffer.length - 4];
					actorPositions[selectedIndex * 2 + 1] = pathBuffer[pathBuffer.length - 3];
				}

				pathStep = 0;
				pathBuffer = null;
				// Mode 3 halves a ranged target's defence, and mode 0 is a plain melee hit.
				attackUnit(selectedIndex, checkedIndex, isRanged(actorStats[checkedIndex * 2]) ? 3 : 0);
			} else { // continue movement
				// Arrival saves the last path cell as the actor's position and passes the turn.
				if (pathStep > pathBuffer.length-2) {
					busy = false;

					// Save current position
					actorPositions[selectedIndex * 2] = pathBuffer[pathBuffer.length - 2];
					actorPositions[selectedIndex * 2 + 1] = pathBuffer[pathBuffer.length - 1];
				
					pathStep = 0;
					pathBuffer = null;
					nextActor();
					buildMoveMap();
				} else {
					// Increment movement
					actorX = stepToward(actorX, (short) getTileX(pathBuffer[pathStep], pathBuffer[pathStep + 1]));
					actorY = stepToward(actorY, (short) getRowY(pathBuffer[pathStep + 1]));

					if (actorX == getTileX(pathBuffer[pathStep], pathBuffer[pathStep + 1]) && 
						actorY == getRowY(pathBuffer[pathStep + 1])) {
						pathStep += 2;
					}
				}
			}
		} else if (!shooting && targetActor == 100 && turnOwner == contactItem && actorStats[selectedIndex * 2 + 1] > 0 && (animStates[selectedIndex]&7) == 0) {

			short weapon = actorStats[selectedIndex * 2];

			if (isRanged(weapon)) {
				targetActor = findTarget();
				shooting = true;
				animStates[selectedIndex] = 2;
			} else {
				reachMapStale = true;

				planPath();

				if (pathBuffer != null) {
					int limit;

					// Byte 4 >> 1 is the move range in steps, and doubling it converts it to path
					// bytes.
					limit = (unitInfo[weapon * unitInfoSize + 4] >> 1);
					// Half the range for the unit that spell 6 slowed (slowedActor)
					limit = 2 * (slowedActor != selectedIndex ? limit : limit / 2);

					if (limit < pathBuffer.length) pathBuffer = resizeByteArray(pathBuffer, limit);
					
					// Move along the path when it is short or one of its last tiles is free
                    if (pathBuffer.length <= 4 || (pathBuffer.length > 4 && (findActorAt(turnOwner,pathBuffer[pathBuffer.length - 2],pathBuffer[pathBuffer.length - 1]) == 100 || findActorAt(turnOwner,pathBuffer[pathBuffer.length - 4],pathBuffer[pathBuffer.length - 3]) == 100))) {
						busy = true;
						boardDirty = false;
						return;
					}
				}

				nextActor();
				buildMoveMap();
			}
		}
	}


    /**
     * Returns an actor index, a findActorAt result when the planned path is a single cell pair,
     * or 100 when no living actor exists.
     */
    private static short findTarget() {
        // each method bails out when its guard value does not match the shared table
        if (guardY != Checksums.guardValues[1]) {
            return 0;
        }
        planPath();
        if (pathBuffer != null && pathBuffer.length <= 2) {
            return findActorAt(turnOwner, pathBuffer[0], pathBuffer[1]);
        }
        pathBuffer = null;
        short fallback = 100;
        short bestHealth = 0;
        // Among living actors below getSlotCount(0), the first of a ranged type wins outright.
        // Otherwise the one with the largest value wins.
        for (short idx = 0; idx < getSlotCount(0); idx++) {
            if (actorStats[idx * 2 + 1] > 0) {
                if (isRanged(actorStats[idx * 2])) {
                    return idx;
                }
                if (bestHealth < actorStats[idx * 2 + 1]) {
                    bestHealth = actorStats[idx * 2 + 1];
                    fallback = idx;
                }
            }
        }
        return fallback;
    }

    /**
     * Leaves in pathBuffer the shortest path from the selected actor to any living opponent, or
     * null when none can be reached. Every candidate rebuilds the battle map, because findDistance
     * overwrites it.
     */
    private static void planPath() {
        if (checkTwo != Checksums.guardValues[2]) {
            return;
        }
        short bestLength = 127;
        short bestIndex = -1;
        // A nonzero turnOwner scans actors 0 to getSlotCount(0)-1. Zero scans the spawned actors from
        // getSlotCount(0) on.
        for (int i = turnOwner != 0 ? 0 : getSlotCount(0); i < (turnOwner != 0 ? getSlotCount(0) : actorPositions.length / 2); i++) {
            if (actorStats[i * 2 + 1] > 0) {
                reachMap = buildBattleMap();
                if (movesFreely(actorStats[selectedIndex * 2])) {
                    // For free-moving actors, the cells around the candidate are scored again with
                    // cellCost so actors and obstacles there still block. The window runs from one
                    // before to two after the candidate's position.
                    for (byte row = (byte) Math.max(actorPositions[i * 2] - 1, 0); row < Math.min(reachMap.length - 1, actorPositions[i * 2] + 3); row++) {
                        for (byte col = (byte) Math.max(actorPositions[i * 2 + 1] - 1, 0); col < Math.min(reachMap[0].length - 1, actorPositions[i * 2 + 1] + 3); col++) {
                            reachMap[row][col] = cellCost(row, col);
                        }
                    }
                }
                // On screen 6 findPath reads only the distance map, so no tile grid is passed.
                pathBuffer = findPath(null, reachMap, actorPositions[selectedIndex * 2], actorPositions[selectedIndex * 2 + 1], actorPositions[i * 2], actorPositions[i * 2 + 1]);
                if (pathBuffer != null && pathBuffer.length / 2 < bestLength) {
                    bestLength = (short) (pathBuffer.length / 2);
                    bestIndex = (short) i;
                }
            }
        }
        if (bestIndex != -1) {
            reachMap = buildBattleMap();
            if (movesFreely(actorStats[selectedIndex * 2])) {
                for (byte row = (byte) Math.max(0, actorPositions[bestIndex * 2] - 1); row < Math.min(reachMap.length - 1, actorPositions[bestIndex * 2] + 3); row++) {
                    for (byte col = (byte) Math.max(0, actorPositions[bestIndex * 2 + 1] - 1); col < Math.min(reachMap[0].length - 1, actorPositions[bestIndex * 2 + 1] + 3); col++) {
                        reachMap[row][col] = cellCost(row, col);
                    }
                }
            }
            pathBuffer = findPath(null, reachMap, actorPositions[selectedIndex * 2], actorPositions[selectedIndex * 2 + 1], actorPositions[bestIndex * 2], actorPositions[bestIndex * 2 + 1]);
            return;
        }
        pathBuffer = null;
    }

    /**
     * Returns 100 for an empty cell, the raw index of a living actor that opposes side, or 110 +
     * index for one on side's own team. Side 0 owns indices below getSlotCount(0), side
     * contactItem owns the rest, and side -1 always gets the raw index.
     */
    private static short findActorAt(int side, int cellX, int cellY) {
        if (guardAb != Checksums.guardValues[4]) {
            return 0;
        }
        for (short idx = 0; idx <= actorOrder.length - 1; idx++) {
            if (cellX == actorPositions[idx * 2] && cellY == actorPositions[idx * 2 + 1] && actorStats[idx * 2 + 1] > 0) {
                if (side != -1 && (side != 0 || idx < getSlotCount(0)) && (side != contactItem || idx >= getSlotCount(0))) {
                    return (short) (110 + idx);
                }
                return idx;
            }
        }
        return 100;
    }

    /**
     * Resolves one hit from attacker on target and sets the hit animations and facing. Modes: 0
     * melee, 1 ranged from afar, 2 with attack halved (adjacent shots and counterattacks), 3 melee
     * on a ranged target with its defence halved.
     */
    private static void attackUnit(short attacker, short target, int mode) {
        if (guardAe != Checksums.guardValues[7]) {
            return;
        }
        short attackerType = actorStats[attacker * 2];
        short targetType = actorStats[target * 2];
        // Values are stored as count times the per-unit amount at unitInfo offset 2, so this
        // recovers the count. Example: value 50 with per-unit 10 gives 5 hits.
        int hits = actorStats[attacker * 2 + 1] / unitInfo[attackerType * unitInfoSize + 2];
        // Example: 10 hits, attack 4 and defence 2 give 10 * 4 * (24 - 2) / (12 + 4) = 55 damage,
        // subtracted from the target's value.
        int attackFactor = getAttack(attackerType) / (mode != 2 ? 1 : 2);
        int defenseFactor = getDefense(targetType) / (mode != 3 ? 1 : 2);
        // damage grows with the attacker's strength and shrinks against the target's defence
        int damage = hits * attackFactor * (6 * attackFactor - defenseFactor) / (3 * attackFactor + 2 * defenseFactor) / (targetType == 5 && attackerType != 10 ? 40 : 1);
        actorStats[target * 2 + 1] = (short) (actorStats[target * 2 + 1] - (damage < 2 && targetType != 5 ? hits + 2 : damage));
        if (attackerType == 0) {
            // Type 0 attackers gain half the damage dealt.
            actorStats[attacker * 2 + 1] = (short) (actorStats[attacker * 2 + 1] + damage / 2);
        }
        // Modes 0 and 3 remember the target in targetActor. Other modes store 100, the same "none"
        // value findActorAt returns.
        if (mode == 0 || mode == 3) {
            // Keeping the target makes checkBattleEnd answer with one counterattack once both
            // animations end. Ranged hits and counterattacks clear it, so they get no answer.
            targetActor = target;
        } else {
            targetActor = 100;
        }
        if (mode != 1) {
            // State 2 on the attacker, 3 on a target that survives and 4 on one that drops to 0 or
            // below. drawActors keeps drawing a dead actor until its state returns to 0.
            animStates[attacker] = 2;
        }
        if (actorStats[target * 2 + 1] > 0) {
            animStates[target] = 3;
        } else {
            animStates[target] = 4;
        }
        if (mode != 1) {
            // The attacker standing to the right gets 1024 (flip 1) and the target 2048 (flip 0),
            // so the two face each other. The flags are cleared when the animation state changes.
            if (getTileX(actorPositions[attacker * 2], actorPositions[attacker * 2 + 1]) > getTileX(actorPositions[target * 2], actorPositions[target * 2 + 1])) {
                animStates[attacker] = (short) (animStates[attacker] | 1024);
                animStates[target] = (short) (animStates[target] | 2048);
            } else {
                animStates[attacker] = (short) (animStates[attacker] | 2048);
                animStates[target] = (short) (animStates[target] | 1024);
            }
        }
        // Type 6 and 10 attacks start the hit marker on the target.
        if (attackerType == 6 || attackerType == 10) {
            markedActor = target;
        }
        Entity.trigger(3);
    }

    private static void listLevelItems() {
        if (checkTwo != Checksums.guardValues[2]) {
            return;
        }
        // At most 100 items fit, item 0 included.
        levelItems = new short[100];
        // Item 0 is always listed first whatever its level field holds.
        levelItems[0] = 0;
        int count = 1;
        for (int i = 1; i < itemData.length / 4; i++) {
            // The bits from 10 up are compared. Example: 3077 >> 10 = 3, so that record matches
            // currentLevel 3.
            if (itemData[i * 4 + 1] >> 10 == currentLevel) {
                levelItems[count] = (short) i;
                count++;
            }
        }
        // turnOrder ends up as a separate array with the same ids as the trimmed levelItems.
        levelItems = resizeShortArray(levelItems, count);
        turnOrder = new short[count];
        System.arraycopy(levelItems, 0, turnOrder, 0, count);
    }

    /**
     * defenseBonus plus one for each of entries 13, 14 and 23 that findEntryIndex finds.
     */
    private static byte getDefenseBonus() {
        if (guardAa != Checksums.guardValues[3]) {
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
        return (byte) (defenseBonus + count);
    }

    /**
     * leadership plus one when slot 1 holds an entry of type 24.
     */
    private static byte getLeadership() {
        if (checkTwo != Checksums.guardValues[2]) {
            return 0;
        }
        return (byte) (leadership + (findEntryIndex(24, 1) == -1 ? 0 : 1));
    }

    /**
     * Builds a new battle: enemy types and values from the packed data passed in, per-type
     * bonuses, actor arrays with the player's slot 0 units first and the enemies after them, and
     * up to three obstacles.
     */
    private static void spawnEnemies(int mode, int baseType, int spread, int power) {
        if (checkFive != Checksums.guardValues[5]) {
            return;
        }
        int count;
        // Item 341 always gets 5 units, which must match the length of the fixed arrays assigned
        // below.
        byte[] types = new byte[count = 1 + (contactItem != 341 ? randomInt(4) : 4)];
        short[] values = new short[count];
        types[0] = (byte) baseType;
        int sameCount = 1;
        for (int i = 1; i < types.length; i++) {
            // Other units take the base type minus 0 to baseType % 6.
            types[i] = (byte) (baseType - randomInt(baseType % 6));
            if (types[i] == baseType) {
                sameCount++;
            }
        }
        // difficulty 0 halves the power, 1 keeps it and 2 multiplies it by 3/2, and the result is
        // scaled by 10. Example: power 12 at difficulty 2 gives 180.
        int total = 10 * (difficulty != 0 ? difficulty != 1 ? power * 3 / 2 : power : power / 2);
        for (int k = 0; k < count; k++) {
            if (types[k] == baseType) {
                // Units of the base type share the total equally, and each other unit gets 40% of
                // the total divided by their number. Example: total 180 with three base units
                // gives 60 each, and one other unit gets 72.
                values[k] = (short) (total / sameCount);
            } else {
                values[k] = (short) (total * 40 / 100 / (count - sameCount));
            }
        }
        if (contactItem == 341) {
            types = new byte[]{5, 5, 4, 3, 2};
            values = new short[]{1000, 1000, 1500, 1000, 1050};
        }
        // The first six entries are random, or fixed 6 and 10 for item 341. The last five copy
        // attackBonus and the defence bonus.
        attackBonuses = new byte[11];
        defenseBonuses = new byte[11];
        for (int k = 0; k < attackBonuses.length; k++) {
            if (k < 6) {
                attackBonuses[k] = (byte) (contactItem != 341 ? randomInt(spread / 2) : 6);
                defenseBonuses[k] = (byte) (contactItem != 341 ? randomInt(spread) : 10);
            } else {
                attackBonuses[k] = attackBonus;
                defenseBonuses[k] = getDefenseBonus();
            }
        }
        // One actor per slotEntries entry plus one per spawned unit. counterUsed gets one extra slot.
        actorOrder = new short[getSlotCount(0) + count];
        counterUsed = new byte[actorOrder.length + 1];
        actorPositions = new byte[actorOrder.length * 2];
        actorStats = new short[actorOrder.length * 2];
        obstacles = new byte[8];
        for (int k = 0; k <= actorOrder.length - 1; k++) {
            actorOrder[k] = (byte) k;
            if (k < getSlotCount(0)) {
                if (mode == 0) {
                    actorPositions[k * 2] = 0;
                    actorPositions[k * 2 + 1] = (byte) k;
                } else {
                    actorPositions[k * 2] = (byte) (2 + k % 2);
                    actorPositions[k * 2 + 1] = (byte) (2 + k / 2);
                }
                byte type = slotEntries[k * 2 + getSlotStart(0)];
                actorStats[k * 2] = type;
                // A player actor's value is its army count times the type's per-unit byte, so
                // attackUnit can divide it back into hits.
                actorStats[k * 2 + 1] = (short) (slotEntries[k * 2 + 1 + getSlotStart(0)] * unitInfo[type * unitInfoSize + 2]);
                continue;
            }
            if (mode == 0) {
                actorPositions[k * 2] = 6;
                actorPositions[k * 2 + 1] = (byte) (k - getSlotCount(0));
            } else {
                short row;
                short col;
                // Enemies placed at random get a first coordinate 0 to 6 and a second 1 to 5. A
                // cell is drawn again while cellCost reports it taken.
                do {
                    row = (short) randomInt(6);
                    col = (short) (1 + randomInt(4));
                } while (cellCost(row, col) == 0);
                actorPositions[k * 2] = (byte) row;
                actorPositions[k * 2 + 1] = (byte) col;
            }
            actorStats[k * 2] = types[k - getSlotCount(0)];
            actorStats[k * 2 + 1] = values[k - getSlotCount(0)];
        }
        // Up to three obstacles at 1 to 5 by 1 to 6, each skipped when its cell is taken.
        // obstacles[6] and [7] stay 0 for spell 0.
        for (int k = 0; k < 3; k++) {
            int row = 1 + randomInt(4);
            int col = 1 + randomInt(5);
            if (cellCost(row, col) != 0) {
                obstacles[k * 2] = (byte) row;
                obstacles[k * 2 + 1] = (byte) col;
            }
        }
    }

    /**
     * Marks which battle cells the selected actor can reach this turn. Reachable free cells keep
     * cellCost, reachable cells holding an opponent become 100 so they can be attacked, and
     * everything else becomes 0.
     */
    private static void buildMoveMap() {
        if (checkTwo != Checksums.guardValues[2]) {
            return;
        }
        boardDirty = true;
        reachMap = buildBattleMap();
        byte startRow = actorPositions[selectedIndex * 2];
        byte startCol = actorPositions[selectedIndex * 2 + 1];
        // Using the actor's cell as both start and target floods outward until nothing new is
        // marked, leaving every reachable cell with its step count plus 1.
        findDistance(reachMap, startRow, startCol, startRow, startCol, true);
        // The range is half the value at unitInfo offset 4. Example: 7 gives 3, so cells marked 1
        // to 4 stay reachable.
        int limit = unitInfo[actorStats[selectedIndex * 2] * unitInfoSize + 4] >> 1;
        for (byte col = 0; col < reachMap[0].length; col++) {
            for (byte row = 0; row < reachMap.length; row++) {
                if (reachMap[row][col] > 0 && reachMap[row][col] <= limit + 1) {
                    reachMap[row][col] = cellCost(row, col);
                } else if (reachMap[row][col] < 0 && reachMap[row][col] >= -(limit + 1)) {
                    reachMap[row][col] = 100;
                } else if (reachMap[row][col] != -100) {
                    reachMap[row][col] = 0;
                }
            }
        }
    }

    /**
     * Moves at most stepSize per call and snaps to the target once within it. Example: stepSize 8
     * from 0 toward 20 gives 8, 16, 20.
     */
    private static short stepToward(short current, short target) {
        if (guardAa != Checksums.guardValues[3]) {
            return 0;
        }
        if (Math.abs(current - target) > stepSize) {
            return (short) (current + (current <= target ? stepSize : -stepSize));
        }
        return target;
    }

    /**
     * Draws the frame for screenState. Many screens draw their static parts into the back buffer
     * only while needsRedraw is set and then copy the buffer each frame. Some screens also read
     * keys here, since painting runs once per frame.
     */
    private static void paintScreen() {
        if (guardAb != Checksums.guardValues[4]) {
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
                drawLoadingScreen();
                break;
            case 0:
                paintMap(screenGraphics);
                break;
            case 1:
                drawMainMenu();
                drawCursor();
                break;
            case 2: {
                // Screen 2 lists slot 1 with goodsInfo, 17 lists slot 0 with unitInfo and 18 lists
                // slot 2 with goodsInfo. Each takes a copy of the slot's entry pairs.
                paintList(screenGraphics, 393, copyByteRange(slotEntries, getSlotStart(1), getSlotCount(1), 2), goodsInfo, (byte) 4);
                break;
            }
            case 3: {
                drawBoardView();
                paintTrade(screenGraphics, leftGoods, rightGoods, leftSlot);
                drawCursor();
                break;
            }
            case 4:
                // The hero animation in slot 0 is reset to state 0.
                if ((animStates[0] & 7) != 0) {
                    animStates[0] = 0;
                }
                // The hero's animation, id 0, is drawn in list area 0 with no count, every frame
                // so it animates.
                drawListEntry(screenGraphics, (short) 0, (short) -1, 0, 0);
                // The rest of the stats screen is static and drawn once per entry.
                if (!needsRedraw) {
                    return;
                }
                drawBoardView();
                drawFrame(screenGraphics, 369, 0, 345);
                drawAreaText(screenGraphics, 367, textAreas, 2, 0);
                if (playerName != null) {
                    drawLabel(screenGraphics, playerName, textAreas, 3, 0);
                }
                drawAreaText(screenGraphics, 398, textAreas, 4, 0);
                // Picks one of three icons. Example: heroLevel 7 gives 401, and heroLevel 15 or more gives
                // 402.
                drawAreaText(screenGraphics, 400 + (heroLevel / 5 >= 3 ? 2 : heroLevel / 5), textAreas, 5, 0);
                drawAreaText(screenGraphics, 403, textAreas, 6, 0);
                drawLabel(screenGraphics, toByteDigits(experience), textAreas, 7, 0);
                drawAreaText(screenGraphics, 397, textAreas, 8, 0);
                drawLabel(screenGraphics, toByteDigits(nextLevelExperience), textAreas, 9, 0);
                drawAreaText(screenGraphics, 391, textAreas, 10, 0);
                drawLabel(screenGraphics, toByteDigits(heroLevel), textAreas, 11, 0);
                drawAreaText(screenGraphics, 404, textAreas, 12, 0);
                // The range shows as the stored base, plus a suffix for the extra from
                // getItemRange when it is larger.
                drawLabel(screenGraphics, toBonusDigits(itemData[2] & 31, getItemRange((short) 0)), textAreas, 13, 0);
                drawAreaText(screenGraphics, 405, textAreas, 14, 0);
                drawLabel(screenGraphics, toBonusDigits(leadership, getLeadership()), textAreas, 15, 0);
                drawAreaText(screenGraphics, 406, textAreas, 16, 0);
                drawLabel(screenGraphics, toByteDigits(attackBonus), textAreas, 17, 0);
                drawAreaText(screenGraphics, 407, textAreas, 18, 0);
                drawLabel(screenGraphics, toBonusDigits(defenseBonus, getDefenseBonus()), textAreas, 19, 0);
                drawAreaText(screenGraphics, 371, textAreas, 20, 0);
                drawLabel(screenGraphics, toByteDigits(magic), textAreas, 21, 0);
                needsRedraw = false;
                break;
            case 5: {
                // UP and DOWN toggle amountRow between 0 and 1. pendingKey is then cleared so a
                // key acts only once.
                switch (pendingKey) {
                    case UP:
                    case DOWN:
                        amountRow = (byte) (amountRow <= 0 ? 1 : 0);
                        break;
                    default:
                        break;
                }
                pendingKey = 0;
                if (needsRedraw) {
                    // The title and left soft-key text depend on which list the goods come from.
                    if (tradeFrom == 0) {
                        drawFrame(bufferGraphics, 341, 345, 341);
                    } else {
                        drawFrame(bufferGraphics, 342, 345, 342);
                    }
                    drawAreaText(bufferGraphics, 364, textAreas, 4, 0);
                    drawAreaText(bufferGraphics, 365, textAreas, 2, 4);
                    drawAreaText(bufferGraphics, 366, textAreas, 3, 4);
                    if (tradeFrom == 0) {
                        // goodsInfo entries are four bytes, and leftGoods and rightGoods hold pairs
                        // picked by tradeIndex. Example: a stored 5 gives 32 here and 40 in the
                        // branch below.
                        unitPrice = (short) (goodsInfo[leftGoods[tradeIndex * 2] * 4 + 3] * 8 * 4 / 5);
                    } else {
                        unitPrice = (short) (goodsInfo[rightGoods[tradeIndex * 2] * 4 + 3] * 8);
                    }
                    needsRedraw = false;
                }
                drawBoardView();
                if ((animStates[0] & 7) != 1) {
                    animStates[0] = 1;
                }
                if (tradeFrom == 0) {
                    drawListEntry(screenGraphics, goodsInfo[leftGoods[tradeIndex * 2] * 4], leftGoods[tradeIndex * 2 + 1], 0, 0);
                } else {
                    drawListEntry(screenGraphics, goodsInfo[rightGoods[tradeIndex * 2] * 4], rightGoods[tradeIndex * 2 + 1], 0, 0);
                }
                drawLabel(screenGraphics, toByteDigits(unitPrice), textAreas, 2, 6);
                drawLabel(screenGraphics, toByteDigits(tradeCost), textAreas, 3, 6);
                drawLabel(screenGraphics, toByteDigits(tradeAmount), textAreas, 5, 0);
                drawAreaText(screenGraphics, nameTextId, textAreas, 6, 0);
                drawTextLines(screenGraphics, textGlyphs, textLines, textScroll, getAreaBounds(textAreas, 7), 0, false);
                // The cursor follows the amount row's point area.
                cursorX = getAreaRight(pointAreas, amountRow);
                cursorY = getAreaBottom(pointAreas, amountRow);
                // Clearing paused lets drawCursor draw on this screen.
                paused = false;
                drawCursor();
                break;
            }
            case 6: {
                paintBattle(screenGraphics);
                break;
            }
            case 7:
            case 11: {
                // The dialogue is redrawn only when needed or when a key may scroll it.
                if (!needsRedraw && pendingKey == 0) {
                    break;
                }
                drawBoardView();
                drawFrame(screenGraphics, 396, 0, 0);
                drawAreaText(screenGraphics, 348, menuAreas, 0, 0);
                // The cursor sits centred under the dialogue's single menu area.
                cursorX = (getAreaLeft(menuAreas, 0) + getAreaRight(menuAreas, 0) + 1) / 2 + 2;
                cursorY = getAreaBottom(menuAreas, 0);
                drawCursor();
                if (prebuiltDialogue) {
                    textScroll = drawTextLines(screenGraphics, detailText, textLines, textScroll, getAreaBounds(textAreas, 1), 5, true);
                } else {
                    textScroll = drawTextLines(screenGraphics, textGlyphs, textLines, textScroll, getAreaBounds(textAreas, 1), 5, true);
                }
                needsRedraw = false;
                pendingKey = 0;
                break;
            }
            case 8: {
                drawFrame(screenGraphics, 337, 0, 343);
                drawTextLines(screenGraphics, textGlyphs, textLines, (short) 0, getAreaBounds(textAreas, 1), 5, false);
                break;
            }
            case 9: {
                if (needsRedraw) {
                    drawFrame(bufferGraphics, 336, 0, 343);
                }
                if (!needsRedraw && pendingKey == 0) {
                    break;
                }
                drawBoardView();
                textScroll = drawTextLines(screenGraphics, textGlyphs, textLines, textScroll, getAreaBounds(textAreas, 1), 0, true);
                needsRedraw = false;
                pendingKey = 0;
                break;
            }
            case 10:
                updateOptions();
                drawBoardView();
                drawCursor();
                break;
            case 12:
                drawNameEntry(screenGraphics);
                break;
            case 13: {
                cycleSelection(menuAreas.length / 4, menuAreas);
                drawAreaText(screenGraphics, 380, menuAreas, 0, 0);
                drawAreaText(screenGraphics, 372, menuAreas, 1, 0);
                drawAreaText(screenGraphics, 373, menuAreas, 2, 0);
                drawCursorMarks();
                drawSoftKeys(screenGraphics, 0, 343);
                drawCursor();
                break;
            }
            case 14:
                paintChoice();
                break;
            case 15: {
                cycleSelection(menuAreas.length / 4, menuAreas);
                drawAreaText(screenGraphics, 385, menuAreas, 0, 0);
                drawAreaText(screenGraphics, 386, menuAreas, 1, 0);
                drawAreaText(screenGraphics, 371, menuAreas, 2, 0);
                drawAreaText(screenGraphics, 392, menuAreas, 3, 0);
                drawAreaText(screenGraphics, 388, menuAreas, 4, 0);
                drawAreaText(screenGraphics, 387, menuAreas, 5, 0);
                drawAreaText(screenGraphics, 346, menuAreas, 6, 0);
                drawCursorMarks();
                drawCursor();
                break;
            }
            case 16: {
                if (needsRedraw) {
                    drawFrame(bufferGraphics, 380, 0, 345);
                    drawAreaText(bufferGraphics, nameTextId, textAreas, 2, 0);
                }
                drawBoardView();
                if (needsRedraw) {
                    needsRedraw = false;
                }
                drawListEntry(screenGraphics, infoIcon, infoCount, 0, 0);
                int[] bounds = getAreaBounds(textAreas, 3);
                textScroll = drawTextLines(screenGraphics, textGlyphs, textLines, textScroll, bounds, 0, true);
                // The detail lines share the box and the scroll with the text lines and are drawn
                // right-aligned.
                drawTextLines(screenGraphics, detailText, detailLines, textScroll, bounds, 2, false);
                break;
            }
            case 17: {
                paintList(screenGraphics, 392, copyByteRange(slotEntries, getSlotStart(0), getSlotCount(0), 2), unitInfo, unitInfoSize);
                break;
            }
            case 18: {
                paintList(screenGraphics, 371, copyByteRange(slotEntries, getSlotStart(2), getSlotCount(2), 2), goodsInfo, (byte) 4);
                break;
            }
            case 19: {
                cycleSelection(menuAreas.length / 4, menuAreas);
                drawAreaText(screenGraphics, returnState != 17 ? 380 : 384, menuAreas, 0, 0);
                drawAreaText(screenGraphics, returnState == 18 && spellsReturnState == 6 ? 395 : returnState != 17 ? 381 : 383, menuAreas, 1, 0);
                drawAreaText(screenGraphics, 382, menuAreas, 2, 0);
                drawCursorMarks();
                drawCursor();
                break;
            }
            case 20: {
                cycleSelection(menuAreas.length / 4, menuAreas);
                drawAreaText(screenGraphics, 389, menuAreas, 0, 0);
                drawAreaText(screenGraphics, 333, menuAreas, 1, 0);
                drawAreaText(screenGraphics, 390, menuAreas, 2, 0);
                drawCursorMarks();
                drawSoftKeys(screenGraphics, 0, 338);
                drawCursor();
                break;
            }
            case 21: {
                drawFrame(screenGraphics, 388, 0, 345);
                textScroll = drawTextLines(screenGraphics, detailText, detailLines, textScroll, getAreaBounds(textAreas, 1), 0, true);
                break;
            }
            case 22: {
                if (needsRedraw) {
                    applyClip(screenGraphics, screenClip);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 224);
                    drawBoardView();
                    drawFrame(screenGraphics, 396, 0, 0);
                    drawAreaText(screenGraphics, 353, menuAreas, 0, 0);
                    drawAreaText(screenGraphics, 354, menuAreas, 1, 0);
                }
                // LEFT and RIGHT switch menuRow between the two slots, and the cursor then follows
                // that slot.
                if (needsRedraw || pendingKey != 0) {
                    switch (pendingKey) {
                        case LEFT:
                        case RIGHT:
                            menuRow = menuRow != 0 ? 0 : 1;
                            break;
                        default:
                            break;
                    }
                }
                cursorX = (getAreaLeft(menuAreas, menuRow) + getAreaRight(menuAreas, menuRow) + 1) / 2 + 1;
                cursorY = getAreaBottom(menuAreas, menuRow);
                drawCursor();
                textScroll = drawTextLines(screenGraphics, textGlyphs, textLines, textScroll, getAreaBounds(textAreas, 1), 5, true);
                pendingKey = 0;
                break;
            }
            case 23: {
                cycleSelection(menuAreas.length / 4, menuAreas);
                if (needsRedraw) {
                    // The logo image 2 is drawn centred at the top.
                    drawImageClipped(screenGraphics, 2, 88, 20, 1, screenClip);
                    drawFrame(screenGraphics, 350, 350, 0);
                    drawAreaText(screenGraphics, 399, textAreas, 2, 0);
                    drawAreaText(screenGraphics, 405, textAreas, 3, 0);
                    drawAreaText(screenGraphics, 406, textAreas, 4, 0);
                    drawAreaText(screenGraphics, 407, textAreas, 5, 0);
                    drawAreaText(screenGraphics, 371, textAreas, 6, 0);
                    drawLabel(screenGraphics, toBonusDigits(leadership, getLeadership()), menuAreas, 0, 0);
                    drawLabel(screenGraphics, toByteDigits(attackBonus), menuAreas, 1, 0);
                    drawLabel(screenGraphics, toBonusDigits(defenseBonus, getDefenseBonus()), menuAreas, 2, 0);
                    drawLabel(screenGraphics, toByteDigits(magic), menuAreas, 3, 0);
                }
                // timerStart holds a millisecond timestamp, with 0 meaning unset. Once 500 ms
                // pass, state 0 is requested.
                if (timerStart != 0L && System.currentTimeMillis() - timerStart > 500L) {
                    nextState = 0;
                }
                drawCursor();
                break;
            }
            case 24: {
                // Screens 24 and 25 show sprite 272 or 273 at the first text area's top, then the
                // result text. Screen 24 draws from detailText when it was built.
                drawSprite(screenGraphics, 272, 88, getAreaTop(textAreas, 0) * 8, 0, activeClip);
                drawSoftKeys(screenGraphics, 0, 394);
                if (detailText != null) {
                    textScroll = drawTextLines(screenGraphics, detailText, textLines, textScroll, getAreaBounds(textAreas, 0), 5, true);
                    break;
                }
                textScroll = drawTextLines(screenGraphics, textGlyphs, textLines, textScroll, getAreaBounds(textAreas, 0), 5, true);
                break;
            }
            case 25: {
                drawSprite(screenGraphics, 273, 88, getAreaTop(textAreas, 0) * 8, 0, activeClip);
                drawSoftKeys(screenGraphics, 0, 394);
                textScroll = drawTextLines(screenGraphics, textGlyphs, textLines, textScroll, getAreaBounds(textAreas, 0), 5, true);
                break;
            }
        }
        // Requests a collection every frame, since many painters allocate small arrays.
        System.gc();
    }



    /**
     * Draws UI tile 2 on the bottom row under the cursor's column and the next one.
     * frameRects[470] is the width of frame 117, the cursor frame, as getFrameWidth(117) in
     * drawCursor.
     */
    private static void drawCursorMarks() {
        if (guardX != Checksums.guardValues[0]) return;
        drawTileImage(screenGraphics, (short) 2, (short) 4, ((cursorX + 1) * tileWidth - frameRects[470]) + boardLeft, 220 - tileHeight);
        drawTileImage(screenGraphics, (short) 2, (short) 4, (cursorX * tileWidth - frameRects[470]) + boardLeft, 220 - tileHeight);
    }

    /**
     * Decimal digits, most significant first, which are also glyph codes 0 to 9. 305 gives {3, 0,
     * 5}, and 0 gives {0}.
     */
    private static byte[] toByteDigits(int value) {
        if (guardAb != Checksums.guardValues[4]) return null;
        byte[] digits = new byte[7];
        int count = 0;
        for (int place = 1; place <= value; place *= 10) {
            digits[count++] = (byte) ((value % (place * 10)) / place);
        }
        byte[] result = new byte[(value != 0 ? count : 1)];
        for (int j = 0; j < count; j++) {
            result[j] = digits[count - j - 1];
        }
        return result;
    }

    /**
     * Same digits as toByteDigits, as shorts for glyph arrays.
     */
    private static short[] toShortDigits(int value) {
        if (guardAd != Checksums.guardValues[6]) return null;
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
        if (guardAe != Checksums.guardValues[7]) return;
        // A negative loadStep skips both the background fill and the progress bar.
        if (loadStep >= 0x00) {
            screenGraphics.setColor(0x252525);
            screenGraphics.fillRect(0, 0, 176, 224);
        }
        // The slide is centred on the 176 by 220 area.
        drawImageClipped(screenGraphics, introImage, 88, 110 - (loadImage(introImage).getHeight() / 2), 0x01, activeClip);
        if (loadStep >= 0x00) {
            screenGraphics.setClip(9, 208, 0x9F, 7);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawRect(9, 208, 0x9D, 6);
            screenGraphics.setColor(0x636DBC);
            // The progress bar grows 13 pixels per step, so 12 steps fill 156 pixels.
            screenGraphics.fillRect(10, 209, 0x0D * loadStep, 5);
        }
        // introImage steps through 0, 1, 2. Each of the first two images stays up for 3000 ms and is
        // then unloaded. The second step also starts the progress count at 0.
        if (System.currentTimeMillis() - timerStart >= 3000 && introImage == 0x00) {
            unloadImage(0x00);
            introImage = 1;
            timerStart = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - timerStart >= 3000 && introImage == 0x01) {
            unloadImage(0x01);
            introImage = 2;
            loadStep = 0;
        }
        if (loadStep >= 12) {
            timerStart = 0;
            // menuOffset is 2 when no "G" record exists and 1 when it does.
            menuVariant = (byte) (recordExists("G") ? 1 : 0);
            menuOffset = 2 - menuVariant;
            nextState = 1;
        }
    }

    /**
     * Screen -1 shows text 304 in a framed box for one frame, then requests screen 0. The
     * transition from -1 runs activateWaitingUnits and loads the new level.
     */
    private static void drawLoadingScreen() {
        if (checkFive != Checksums.guardValues[5]) return;
        applyClip(screenGraphics, activeClip);
        screenGraphics.setColor(0xFFFFFF);
        screenGraphics.fillRect(8, 16, 0xA0, 0xC0);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(10, 18, 156, 188);
        drawTextLine(screenGraphics, 304, 88, 110, 5, screenClip);
        // Clearing targetX and targetY to -1 means nextMapTurn will not compute a path
        // until a new target is set.
        nextState = 0;
        targetX = -1;
        targetY = -1;
    }

    /**
     * Copies the back buffer to the screen with no extra offset.
     */
    private static final void drawBoardView() {
        if (checkFive != Checksums.guardValues[5]) return;
        drawBoardLayer(0, 0);
    }

    private static final void drawBoardLayer(int offsetX, int offsetY) {
        if (guardY != Checksums.guardValues[1]) return;
        applyClip(screenGraphics, activeClip);
        // The board origin is the map offset in whole tiles plus the sub-tile remainder of the
        // player position. For example, scrollX 37 with tileWidth 16, ringCol 2 and offsetX 0
        // gives baseX 5 + 32 = 37.
        int baseX = (((offsetX + (scrollX % tileWidth))) + (ringCol * tileWidth)), baseY = ((offsetY + (scrollY % tileHeight))) + (((ringRow * tileHeight)) - boardTop);
        switch (screenState) {
            default:
                // Layout screens copy the buffer unshifted at boardLeft and boardTop, clipped to
                // the layout's size.
                screenGraphics.clipRect(boardLeft, boardTop, mapCols * tileWidth, mapRows * tileHeight);
                screenGraphics.drawImage(backBuffer, boardLeft, boardTop, 0);
                break;
            case 0:
                // The map buffer is a ring, so the screen is covered by up to four copies shifted
                // by the buffer's size, which makes the wrapped parts meet. A map no larger than
                // the screen needs only the first copy.
                screenGraphics.drawImage(backBuffer, -baseX, -baseY, 0);
                if (mapCols * tileWidth <= 176 && mapRows * tileHeight <= 224) break;
                screenGraphics.drawImage(backBuffer, (backBuffer.getWidth() - baseX), -baseY, 0);
                screenGraphics.drawImage(backBuffer, -baseX, (backBuffer.getHeight() - baseY), 0);
                screenGraphics.drawImage(backBuffer, (backBuffer.getWidth() - baseX), (backBuffer.getHeight() - baseY), 0);
                break;
            case 6:
                screenGraphics.clipRect(0, 8, 176, 208);
                screenGraphics.drawImage(backBuffer, -baseX, -baseY, 0);
                break;
        }
    }

    /**
     * Turns cursorX and cursorY into pixels in the units of the current screen and draws the
     * cursor frame: 117 normally, 304 for a ranged battle actor, or the raised 115 while a merge
     * or spell target is being picked.
     */
    private static void drawCursor() {
        if (guardAa != Checksums.guardValues[3]) return;
        if (paused) {
            return;
        }
        int markX, markY, cx = cursorX, cy = cursorY;
        if ((screenState == 10 || screenState == 5 || screenState == 0)) {
            markX = (cx * tileWidth) + tileWidth / 2;
            markY = (cy * tileHeight) + tileHeight / 2;
            // The map cursor is hidden while the view moves.
            if (busy || centering) return;
        } else if (screenState == 6) {
            // Battle cursors point at the centre of the cell in the offset-row layout.
            markX = getTileX(cx, cy) + 11;
            markY = getRowY(cy) + 12;
        } else {
            markX = (cx * tileWidth) + (tileWidth / 2) - getFrameWidth(117) + 3;
            markY = ((cy * tileHeight) - tileHeight / 2) + 2;
        }
        // In state 17 with a stack picked for merging, or in state 6 with an action pending, only the raised
        // marker is drawn.
        if (screenState == 17 && pickedEntry != -1 || screenState == 6 && spellPending) {
            drawFrameImage(screenGraphics, 115, markX + boardLeft, ((markY - 7)) + boardTop, 1, activeClip);
            return;
        }
        if (screenState == 6 && isRanged(actorStats[selectedIndex * 2])) {
            drawFrameImage(screenGraphics, 304, markX + boardLeft, (markY + boardTop) - (getFrameHeight(304) / 2), 1, activeClip);
        }
        else {
            drawFrameImage(screenGraphics, 117, markX + boardLeft, markY + boardTop, 0, activeClip);
        }
    }

    /**
     * Draws one level item. For the item whose turn it is, it also advances movement through
     * moveMapItem, so map movement runs once per frame.
     */
    private static void drawMapItem(Graphics g, short item, int animSlot) {
        if (guardX != Checksums.guardValues[0]) return;
        // The base offsets centre the sprite horizontally in its tile and place its foot at the
        // tile's bottom.
        int baseX = -scrollX + tileWidth / 2, baseY = ((-scrollY + boardTop) + tileHeight);
        short anim = itemData[item * 4 + 3];
        // Only the cell whose turn it is, turnOrder[turnOwner], is animated and drawn at its pixel
        // position rather than on its tile.
        if (item == turnOrder[turnOwner]) {
            moveMapItem(item);
        }
        int px, py, flip = 0;
        if (item == turnOrder[turnOwner]) { 
            px = baseX + moverX;
            py = baseY + moverY;
            // A moving non-hero is flipped (1) when its next cell lies to the left and unflipped
            // when it lies to the right.
            if (turnOwner != 0 && busy) {
                if (pathStep + 2 < pathBuffer.length) {
                    if (moverX > pathBuffer[pathStep + 2] * 16) {
                        flip = 1;
                    } else if (moverX < pathBuffer[pathStep + 2] * 16) {
                        flip = 0;
                    }
                } else if (pathStep < pathBuffer.length) {
                    if (moverX > pathBuffer[pathStep] * 16) {
                        flip = 1;
                    } else if (moverX < pathBuffer[pathStep] * 16) {
                        flip = 0;
                    }
                }
            }
        } else {
            px = baseX + getItemX(item) * tileWidth;
            py = baseY + getItemY(item) * tileHeight;
        }
        // Items with no animation (-1) or outside the screen are not drawn.
        if (anim != -1 && px > -tileWidth && py > -tileHeight && px < 176 && py < 224) {
            drawAnimation(g, anim, px, py, animSlot, flip, activeClip);
        }
    }

    private static void nextMapTurn() {
        if (checkTwo != Checksums.guardValues[2]) return;
        // Advance Cursor Logic
        turnOwner++;
        if (turnOwner >= levelItems.length) turnOwner = 0;
        short item;
        // Cells with a range of 0, or cells no longer listed in levelItems, are skipped by recursion.
        // At least one cell must qualify, or the recursion never ends.
        if (getItemRange(item = turnOrder[turnOwner]) == 0 || indexOfValue(item, levelItems) == -1) {
            nextMapTurn();
            return;
        }

        // Reset cursor position
        moverX = (short) (getItemX(item) * tileWidth);
        moverY = (short) (getItemY(item) * tileHeight);
        movesUsed = 0;
        centering = false;
        busy = false;

        // When the turn comes back to item 0, the reach map is rebuilt and centering is enabled. A
        // path is computed only when both target coordinates are set, that is, not -1.
        if (item == 0) {
            reachMap = buildReachMap(mapGrid);
            sortLevelItems();
            centering = true;
            needsRedraw = true;
            if (targetX != -1 && targetY != -1) {
                reachMapStale = true;
                pathBuffer = findPath(mapGrid, reachMap, getItemX((short) 0), getItemY((short) 0), targetX, targetY);
            }
        }
    }

    private static void nextActor() {
        if (guardAb != Checksums.guardValues[4]) return;
        // selectedIndex wraps after the last actor. Each wrap starts a fresh counterUsed, one
        // entry longer than actorOrder, and sets roundStart.
        selectedIndex++;
        if (selectedIndex >= actorOrder.length) {
            counterUsed = new byte[actorOrder.length + 1];
            roundStart = true;
            selectedIndex = 0;
        }
        // Actors with no health are skipped. As in nextMapTurn, at least one must be alive, or
        // the recursion never ends.
        if (actorStats[selectedIndex * 2 + 1] <= 0) {
            nextActor();
            return;
        }
        // skippedActor is cleared when it is reached, so the hovered actor is skipped only once.
        if (skippedActor == selectedIndex) {
            skippedActor = -1;
            nextActor();
            return;
        }
        // Actors at or beyond the getSlotCount(0) boundary act for contactItem, and the rest act for
        // item 0.
        turnOwner = (selectedIndex >= getSlotCount(0)) ? contactItem : (short) 0;
        cursorX = actorPositions[selectedIndex * 2];
        cursorY = actorPositions[selectedIndex * 2 + 1];
        actorX = (short) getTileX(cursorX, cursorY);
        actorY = (short) getRowY(cursorY);
        sortActors();
        actorMoved = true;
    }

    /**
     * Draws actors in actorOrder, sorted by row so lower actors overlap upper ones. Enemies (index
     * from getSlotCount(0)) get flip 1. countsOnly draws just the count labels for the star
     * overlay.
     */
    private static void drawActors(Graphics g, boolean withSelected, boolean countsOnly, int[] clip) {
        if (guardAe != Checksums.guardValues[7]) return;
        for (int i = 0; i <= actorOrder.length - 1; i++) {
            short actor = actorOrder[i];
            // An actor with no health is still drawn while any of the low three bits of its
            // animStates are set.
            if (actorStats[actor * 2 + 1] <= 0 && (animStates[actor] & 7) == 0) continue;
            byte stride = unitInfo[actorStats[actor * 2] * unitInfoSize + 2];
            byte anim = unitInfo[actorStats[actor * 2] * unitInfoSize];
            int flip = (actor >= getSlotCount(0)) ? 1 : 0;

            int px, py;
            if (actor == selectedIndex) {
                // The selected actor is drawn only in the pass where withSelected is true, at its moving
                // pixel position.
                if (!withSelected) continue;
                px = actorX;
                py = actorY;
                if (busy) {
                    if (pathStep + 2 < pathBuffer.length) {
                        if (px > getTileX(pathBuffer[pathStep + 2], pathBuffer[pathStep + 2 + 1])) {
                            flip = 1;
                        } else if (px < getTileX(pathBuffer[pathStep + 2], pathBuffer[pathStep + 2 + 1])) {
                            flip = 0;
                        }
                    } else if (pathStep < pathBuffer.length) {
                        if (px > getTileX(pathBuffer[pathStep], pathBuffer[pathStep + 1])) {
                            flip = 1;
                        } else if (px < getTileX(pathBuffer[pathStep], pathBuffer[pathStep + 1])) {
                            flip = 0;
                        }
                    }
                }
                // A targetActor of 100 means there is no target. When there is one, the actor faces
                // toward it.
                if (shooting && targetActor != 100) {
                    if (px > getTileX(actorPositions[targetActor * 2], actorPositions[targetActor * 2 + 1])) {
                        flip = 1;
                    } else if (px < getTileX(actorPositions[targetActor * 2], actorPositions[targetActor * 2 + 1])) {
                        flip = 0;
                    }
                }
                if ((animStates[actor] & 7) == 0) {
                    if (busy) {
                        animStates[actor] = 1;
                    }
                }
                // The shown count is the value divided by the per-unit byte, rounded up. For
                // example, value 25 with per-unit 10 shows 3.
                drawActorLabel(g, anim, px + 11, py + 24, (actorStats[actor * 2 + 1] + stride - 1) / stride, flip, true, actor, countsOnly, clip);
            } else {
                px = getTileX(actorPositions[actor * 2], actorPositions[actor * 2 + 1]);
                py = getRowY(actorPositions[actor * 2 + 1]);
                drawActorLabel(g, anim, px + 11, py + 24, (actorStats[actor * 2 + 1] + stride - 1) / stride, flip, false, actor, countsOnly, clip);
            }
        }
    }

    /**
     * Draws the actor's animation, then a green arc under the selected one, then, while nothing is
     * moving, a box with the unit count above the actor.
     */
    private static void drawActorLabel(Graphics g, int anim, int px, int py, int count, int flip, boolean isSelected, int actor, boolean countsOnly, int[] clip) {
        if (guardX != Checksums.guardValues[0]) return;
        if (!countsOnly) {
            drawAnimation(g, anim, px, py - 6 + boardTop, actor, flip, clip);
            if (isSelected) {
                applyClip(g, clip);
                g.setColor(0x01FF00);
                g.drawArc(px - 10, py - 6 - 6 + boardTop, 21, 6, 120, 300);
            }
        }

        if (!busy && count > 0) { // draw the count above the actor
            byte[] digits = toByteDigits(count);
            applyClip(g, clip);
            int fx, fy;
            if (flip != 0) {
                fx = px + 4;
                fy = py - 25;
            } else {
                fx = px - 5;
                fy = py - 25;
            }
            // The box is 5 pixels per digit, or 4 when the first digit is 1, plus 1.
            int rectWidth = (digits[0] != 1 ? 5 : 4) * digits.length + 1;
            int offsetX = 0;
            // The box is moved left so it ends inside the 176-pixel screen.
            if ((fx + rectWidth + 1 > 176)) {
                offsetX = 176 - fx - rectWidth - 1;
            }
            g.clipRect((fx - 1) + offsetX, (fy - 7), rectWidth + 2, 7);
            // Box colour: 0x7E1010 for the selected actor, 0x141A8E for flip 0 and black for flip
            // 1.
            g.setColor(isSelected ? 0x7E1010 : flip != 1 ? 0x141A8E : 0x000000);
            g.fillRect(((fx - 1) + offsetX), (fy - 7), rectWidth + 2, 7);
            drawTextBytes(g, digits, 0, digits.length, fx + offsetX, fy, 0x08, clip);
        }
    }

    /**
     * Checks for the end of a battle each frame. No units in slot 0, or every player actor out,
     * leads to screen 25 with text 311 and back to the main menu. Every enemy out removes
     * contactItem, gives rewards and lists the losses on screen 24. Otherwise it finishes an
     * exchange of blows.
     */
    private static void checkBattleEnd() {
        if (guardX != Checksums.guardValues[0]) return;
        if (debugMode) {
            debugMode = false;
            // Item 341 is handled separately and starts scene 309 instead of 310.
            if (contactItem != 341) {
                short cell = contactItem;
                for (int i = 0; i < levelItems.length; i++) {
                    if (levelItems[i] == cell) {
                        levelItems[i] = -1;
                    }
                }
                collectLosses(1);
                sendItemAway(contactItem);
                // The reward scales with bits 5 to 7 of the item's first word. A value of 2 in
                // those bits gives 45 experience and 300 gold.
                experience += 15 * ((itemData[contactItem * 4] >> 5 & 7) + 1);
                gold += 100 * ((itemData[contactItem * 4] >> 5 & 7) + 1);
                turnOwner = turnBeforeBattle;
                if (turnOwner != 0) nextMapTurn();
                showDialogue(310, (short) 0, (byte) 1);
            } else {
                menuVariant = (byte) (recordExists("G") ? 1 : 0);
                showDialogue(309, (short) 1, (byte) 1);
            }
        } else {
            short boundary;
            // An empty slot 0 means the player has no army left at all.
            if ((boundary = getSlotCount(0)) == 0) {
                menuVariant = (byte) (recordExists("G") ? 1 : 0);
                menuOffset = 2 - menuVariant;
                nextState = 25;
                returnState = 1;
                Entity.playEffect(2);
                textLines = splitLines(copyShortRange(textGlyphs, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 120);
                return;
            }

            // The first actor with no health decides which side is checked: player actors below
            // the boundary, enemies at or above it.
            for (int i = 0; i < actorOrder.length; i++) {
                if (actorStats[i * 2 + 1] > 0) {
                    continue;
                }
                boolean isWin = true;
                // When every actor below the boundary is out and its flags are clear,
                // boardDirty is set and the game goes to state 25.
                if (i < boundary) {
                    for (int j = 0; j < boundary; j++) {
                        if ((actorStats[j * 2 + 1] > 0 || (animStates[j] & 7) != 0)) {
                            isWin = false;
                        }
                    }
                    if (isWin) {
                        menuVariant = (byte) (recordExists("G") ? 1 : 0);
                        menuOffset = 2 - menuVariant;
                        boardDirty = true;
                        nextState = 25;
                        returnState = 1;
                        Entity.playEffect(2);
                        textLines = splitLines(copyShortRange(textGlyphs, textOffsets[311], 1, textOffsets[312] - textOffsets[311]), textOffsets[311], 120);
                        return;
                    }
                } else {
                    for (int j = boundary; j <= actorOrder.length - 1; j++) {
                        if (actorStats[j * 2 + 1] > 0) {
                            isWin = false;
                        } else if ((animStates[j] & 7) != 0) {
                            isWin = false;
                        }
                    }
                    if (isWin) {
                        short cell = contactItem;
                        for (int j = 0; j < levelItems.length; j++) {
                            if (levelItems[j] == cell) {
                                levelItems[j] = -1;
                            }
                        }
                        // collectLosses(1) keeps each surviving stack's unit count and returns the
                        // units lost.
                        short[] losses = collectLosses(1);
                        sendItemAway(contactItem);
                        experience += 15 * ((itemData[contactItem * 4] >> 5 & 7) + 1);
                        gold += 100 * ((itemData[contactItem * 4] >> 5 & 7) + 1);
                        turnOwner = turnBeforeBattle;
                        paused = true;
                        short[] mergedData = new short[0]; // sums the counts of equal ids
                        // The losses are read as (id, count) pairs. {5,1, 7,2, 5,3} merges to {5,4,
                        // 7,2}, with ids kept in the order they first appear.
                        for (int j = 0; j < losses.length / 2; j++) {
                            boolean found = false;
                            if (j > 0) {
                                for (int k = 0; k < mergedData.length / 2; k++) {
                                    if (mergedData[k * 2] == losses[j * 2]) {
                                        found = true;
                                        mergedData[k * 2 + 1] = (short) (mergedData[k * 2 + 1] + losses[j * 2 + 1]);
                                        break;
                                    }
                                }
                            }
                            if (!found) {
                                mergedData = insertShorts(mergedData, (new short[]{losses[j * 2], losses[j * 2 + 1]}), mergedData.length, 1, 0);
                            }
                        }

                        // build the result text
                        detailText = copyShortRange(textGlyphs, textOffsets[310], 1, textOffsets[311] - textOffsets[310]);
                        if (mergedData.length != 0) {
                            for (int j = 0; j < mergedData.length / 2; j++) {
                                // Each entry adds a -2 marker, the item name text, the {-1, 118,
                                // -1} sequence, and then the digits of the merged count.
                                detailText = insertShorts(detailText, (new short[]{-2}), detailText.length, 1, 0);
                                byte idx = (unitInfo[mergedData[j * 2] * unitInfoSize + 1]);
                                detailText = insertShorts(detailText, copyShortRange(textGlyphs, textOffsets[idx], 1, textOffsets[idx + 1] - textOffsets[idx]), detailText.length, 1, 0);
                                detailText = insertShorts(detailText, (new short[]{-1, 118, -1}), detailText.length, 1, 0);
                                detailText = insertShorts(detailText, toShortDigits(mergedData[j * 2 + 1]), detailText.length, 1, 0);
                            }
                        } else {
                            // When there are no losses, {-1, 0} is added after the header text.
                            detailText = insertShorts(detailText, (new short[]{-1, 0}), detailText.length, 1, 0);
                        }
                        if (contactItem == 341) {
                            menuVariant = (byte) (recordExists("G") ? 1 : 0);
                            menuOffset = 2 - menuVariant;
                            turnOwner = 0;
                            nextState = 24;
                            returnState = 1;
                            Entity.playEffect(1);
                            // For item 341, the losses text is thrown away and fixed text 309 is
                            // shown instead.
                            detailText = null;
                            textLines = splitLines(copyShortRange(textGlyphs, textOffsets[309], 1, textOffsets[310] - textOffsets[309]), textOffsets[309], 120);
                        } else {
                            nextState = 24;
                            returnState = 0;
                            Entity.playEffect(1);
                            textLines = splitLines(detailText, 0, 120);
                        }
                        return;
                    }
                }
            }

            // continue battle
            if (targetActor != 100 && !shooting && markedActor == -1 && ((animStates[targetActor] & 7) == 0 && (animStates[selectedIndex] & 7) == 0 || actorStats[targetActor * 2 + 1] <= 0)) {
                if (actorStats[targetActor * 2 + 1] > 0 && counterUsed[targetActor] == 0) {
                    counterUsed[targetActor] = 0x02;
                    attackUnit(targetActor, selectedIndex, 0x02);
                }
                targetActor = 100;
                nextActor();
                buildMoveMap();
            }
        }
    }

    private static void drawCell(Graphics g, byte x, byte y, int ox, int oy, int subIdx) {
        if (guardX != Checksums.guardValues[0]) return;
        // Sprite ids start at 249 when currentLevel is above 1, except for subIdx 2, and at 246
        // otherwise.
        drawSprite(g, ((currentLevel > 1 && subIdx != 2) ? 249 : 246) + subIdx, getTileX(x, y) + ox, getRowY(y) + 24 + oy, 0, screenClip);
    }

    /**
     * Marks every cell with a positive reachMap value using cell sprite 1.
     */
    private static void drawReachableCells(Graphics g) {
        if (guardX != Checksums.guardValues[0]) return;
        for (byte x = 0; x < reachMap.length; x++) {
            for (byte y = 0; y < reachMap[0].length; y++) {
                if (reachMap[x][y] <= 0) {
                    continue;
                }
                drawCell(g, x, y, 0, 0, 1);
            }
        }
    }

    private static final void drawPathSteps(Graphics g) {
        if (guardAe != Checksums.guardValues[7]) return;
        // The path is shown only when idle on item 0's turn. reachMapStale triggers a single
        // reach-map rebuild and is then cleared.
        if (!busy && !centering && turnOwner == 0) {
            if (pathBuffer != null) {
                for (int i = 0; i <= pathBuffer.length / 2 - 1; i++) {
                    drawPathNodes(g, pathBuffer, i, getItemRange(turnOwner) - movesUsed, getItemRange(turnOwner));
                }
            }
            if (reachMapStale) {
                reachMapStale = false;
                reachMap = buildReachMap(mapGrid);
            }
        }
    }

    /**
     * Draws one path node. Inner nodes are arrows toward the next node, and the last node is a
     * marker with the number of turns the path needs. Nodes past the remaining moves use frames 5
     * ids higher.
     */
    private static void drawPathNodes(Graphics g, byte[] path, int index, int movesLeft, int range) {
        if (guardAd != Checksums.guardValues[6]) return;
        int px = pathBuffer[index * 2] * tileWidth - scrollX + tileWidth / 2;
        int py = pathBuffer[index * 2 + 1] * tileHeight - scrollY + boardTop + (tileHeight - 10) / 2;
        if (px < -tileWidth || py < -tileHeight || px > 176 || py > 224) {
            return;
        }
        byte tileOffset = (byte) (index >= movesLeft ? 0x05 : 0);
        // The last node shows the number of turns the path takes, rounded up. For 7 steps with
        // movesUsed 0 and range 3, that is (7+0+2)/3 = 3.
        if (path.length / 2 - 1 == index) {
            drawFrameImage(g, 231 + tileOffset, px, py, 5, activeClip);
            g.setColor(0x000000);
            applyClip(g, activeClip);
            // The turn count is shown only when its box stays above the bottom bar.
            if (py < 224 - 22 - tileHeight + getLineHeight()) {
                g.clipRect(px - 1, py + 6 + tileHeight - getLineHeight(), 13, getLineHeight());
                g.fillRect(px - 1, py + 6 + tileHeight - getLineHeight(), 13, getLineHeight());
                drawTextLine(g, 379, px, py + 6 + tileHeight, 0x08, activeClip);
                byte[] digits = toByteDigits((pathBuffer.length / 2 + movesUsed + range - 1) / range);
                drawTextBytes(g, digits, 0, digits.length, px + tileWidth / 2, py + 6 + tileHeight, 0x08, activeClip);
            }
        } else {
            int tileId = 0;
            int prevX, prevY;
            prevX = pathBuffer[index * 2 + 2] * tileWidth - scrollX + tileWidth / 2;
            prevY = pathBuffer[index * 2 + 3] * tileHeight - scrollY + boardTop + (tileHeight - 10) / 2;

            // The arrow frame is picked by the direction to the next node: 227 and 228 vertical,
            // 229 and 230 horizontal.
            if (prevX == px && prevY < py) {
                tileId = 228 + tileOffset;
            } else if (prevX == px && prevY > py) {
                tileId = 227 + tileOffset;
            } else if (prevX < px && prevY == py) {
                tileId = 230 + tileOffset;
            } else if (prevX > px && prevY == py) {
                tileId = 229 + tileOffset;
            }
            drawFrameImage(g, tileId, px, py, 5, activeClip);
        }
    }

    /**
     * Draws a layout screen's title in text area 0, a money value in text area 1, and the soft-key
     * labels.
     */
    private static void drawFrame(Graphics g, int titleText, int leftText, int rightText) {
        if (checkTwo != Checksums.guardValues[2]) return;
        if (titleText != -1) {
            drawAreaText(g, titleText, textAreas, 0, 0);
        }
        // State 18 shows mana. The listed states show no number, and every other state shows
        // gold.
        if (screenState == 18) {
            drawLabel(g, toByteDigits(mana), textAreas, 1, 0);
        } else if (screenState != 21 && screenState != 8 && screenState != 12 && screenState != 10 && screenState != 9 && screenState != 7 && screenState != 11 && screenState != 22) {
            drawLabel(g, toByteDigits(gold), textAreas, 1, 0);
        }
        drawSoftKeys(g, leftText, rightText);
    }
















    private static void drawSoftKeys(Graphics graphics, int leftText, int rightText) {
        if (checkThree != Checksums.guardValues[3]) {
            return;
        }
        if (leftText != 0) {
            drawTextLine(graphics, leftText, 2, 220, 8, screenClip);
        }
        if (rightText != 0) {
            drawTextLine(graphics, rightText, 174, 220, 10, screenClip);
        }
    }

    private static final void drawMainMenu() {
        if (checkSeven != Checksums.guardValues[7]) {
            return;
        }
        // The list has 5 + menuVariant entries. The cursor stops at either end instead of
        // wrapping.
        menuEntries = 5 + menuVariant;
        if (pendingKey == UP) {
            if (menuRow > 0) {
                menuRow--;
            }
        } else if (pendingKey == DOWN && menuRow < menuEntries - 1) {
            menuRow++;
        }
        pendingKey = 0;
        cursorY = getAreaBottom(menuAreas, menuRow);
        if (needsRedraw) {
            // The logo image 2 is centred above the first menu area.
            drawImageClipped(bufferGraphics, 2, 88, (getAreaTop(menuAreas, 0) * tileWidth - loadImage(2).getHeight()) / 2, 1, screenClip);
            // Only the tiles around the menu column are repainted, clearing old entry texts before
            // they are drawn again.
            redrawTiles(new short[]{getAreaLeft(menuAreas, 0),
                (short) (getAreaTop(menuAreas, 0) - 1),
                (short) (getAreaRight(menuAreas, 4) + 1),
                (short) (getAreaBottom(menuAreas, 4) + 3)});
            for (int index = 0; index <= menuEntries - 1; index++) {
                // Entry texts start at 332 + menuOffset, the same offset handleLeftSoftKey adds to
                // menuRow, so each label matches its action.
                drawAreaText(bufferGraphics, 332 + menuOffset + index, menuAreas, index, 0);
            }
            needsRedraw = false;
        }
        applyClip(screenGraphics, activeClip);
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
    }

    private static void updateOptions() {
        if (checkSix != Checksums.guardValues[6]) {
            return;
        }
        if (pendingKey == 120 || needsRedraw) {
            // Key 120 acts on the highlighted row. Each setting has two rows: 0/1 sound, 2/3
            // vibration, 4/5 difficulty down/up, 6/7 moveSpeed down/up, 8/9 gridShown.
            if (pendingKey == 120) {
                if (optionRow == 0 || optionRow == 1) {
                    Entity.setSoundEnabled(!Entity.soundEnabled);
                }
                if (optionRow == 2 || optionRow == 3) {
                    Entity.setVibrationEnabled(!Entity.vibrationEnabled);
                }
                if (optionRow == 4) {
                    if (difficulty > 0) {
                        difficulty--;
                    } else {
                        difficulty = 2;
                    }
                }
                if (optionRow == 5) {
                    if (difficulty < 2) {
                        difficulty++;
                    } else {
                        difficulty = 0;
                    }
                }
                if (optionRow == 6) {
                    if (moveSpeed > 0) {
                        moveSpeed--;
                    } else {
                        moveSpeed = 2;
                    }
                }
                if (optionRow == 7) {
                    if (moveSpeed < 2) {
                        moveSpeed++;
                    } else {
                        moveSpeed = 0;
                    }
                }
                if (optionRow == 8 || optionRow == 9) {
                    gridShown = !gridShown;
                }
            }
            // The value column's tiles are repainted before the new values are written over them.
            redrawTiles(new short[]{getAreaLeft(textAreas, 2),
                (short) (getAreaTop(textAreas, 2) - 1),
                getAreaRight(textAreas, 10),
                getAreaBottom(textAreas, 10)});
            drawAreaText(bufferGraphics, Entity.soundEnabled ? 353 : 354, textAreas, 2, 0);
            drawAreaText(bufferGraphics, Entity.vibrationEnabled ? 353 : 354, textAreas, 4, 0);
            // Frames 356..358 match difficulty 0..2, and 360..362 match moveSpeed 0..2.
            drawAreaText(bufferGraphics, 356 + difficulty, textAreas, 6, 0);
            drawAreaText(bufferGraphics, 360 + moveSpeed, textAreas, 8, 0);
            drawAreaText(bufferGraphics, gridShown ? 353 : 354, textAreas, 10, 0);
        }
        if (needsRedraw) {
            drawFrame(bufferGraphics, 335, 344, 343);
            drawAreaText(bufferGraphics, 351, textAreas, 1, 0);
            drawAreaText(bufferGraphics, 352, textAreas, 3, 0);
            drawAreaText(bufferGraphics, 355, textAreas, 5, 0);
            drawAreaText(bufferGraphics, 359, textAreas, 7, 0);
            drawAreaText(bufferGraphics, 363, textAreas, 9, 0);
            drawImageClipped(bufferGraphics, 2, 88, 20, 1, screenClip);
            needsRedraw = false;
        }
        if (pendingKey != 0) {
            switch (pendingKey) {
                case UP:
                    if (optionRow > 0) {
                        optionRow--;
                        break;
                    }
                    // pointAreas holds four bytes per row, so the row count is its length / 4.
                    // Moving up from the first row wraps to the last.
                    optionRow = pointAreas.length / 4 - 1;
                    break;
                case DOWN:
                    if (optionRow < pointAreas.length / 4 - 1) {
                        optionRow++;
                        break;
                    }
                    optionRow = 0;
                    break;
                default:
                    break;
            }
            pendingKey = 0;
            cursorX = getAreaRight(pointAreas, optionRow);
            cursorY = getAreaBottom(pointAreas, optionRow);
        }
    }

    /**
     * Converts area index of cells into pixels {left, top, right, bottom}, where right and bottom
     * are the top-left pixel of the area's last cell.
     */
    private static int[] getAreaBounds(byte[] cells, int index) {
        if (checkFive != Checksums.guardValues[5]) {
            return null;
        }
        return new int[]{
            getAreaLeft(cells, index) * tileWidth + boardLeft,
            getAreaTop(cells, index) * tileHeight + boardTop,
            getAreaRight(cells, index) * tileWidth + boardLeft,
            getAreaBottom(cells, index) * tileHeight + boardTop
        };
    }

    /**
     * Draws text textIndex from textGlyphs inside area areaIndex, placed as in drawAreaShorts.
     */
    private static void drawAreaText(Graphics graphics, int textIndex, byte[] cells, int areaIndex, int anchor) {
        if (checkFive != Checksums.guardValues[5]) {
            return;
        }
        drawAreaShorts(graphics, textGlyphs, textOffsets[textIndex], textOffsets[textIndex + 1], cells, areaIndex, anchor);
    }

    /**
     * Draws a whole byte glyph array, such as a number from toByteDigits, inside an area.
     */
    private static void drawLabel(Graphics graphics, byte[] labelText, byte[] cells, int areaIndex, int anchor) {
        if (checkSix != Checksums.guardValues[6]) {
            return;
        }
        drawAreaBytes(graphics, labelText, (short) 0, (short) labelText.length, cells, areaIndex, anchor);
    }

    /**
     * Anchor 4 left-aligns one tile in from the area's left edge, 6 right-aligns at its last cell,
     * and any other value centres. The text is always centred on the area's middle row.
     */
    private static void drawAreaBytes(Graphics graphics, byte[] labelText, short start, short end, byte[] cells, int areaIndex, int anchor) {
        if (checkSix != Checksums.guardValues[6]) {
            return;
        }
        int[] bounds = getAreaBounds(cells, areaIndex);
        if (anchor == 4) {
            drawTextBytes(graphics, labelText, start, end, bounds[0] + tileWidth, (bounds[1] + bounds[3] + tileHeight) / 2, 4, activeClip);
        } else if (anchor == 6) {
            drawTextBytes(graphics, labelText, start, end, bounds[2], (bounds[1] + bounds[3] + tileHeight) / 2, 6, activeClip);
        } else {
            drawTextBytes(graphics, labelText, start, end, (bounds[0] + bounds[2] + tileWidth) / 2, (bounds[1] + bounds[3] + tileHeight) / 2, 5, activeClip);
        }
    }

    /**
     * Same placement as drawAreaBytes, for short glyph arrays.
     */
    private static void drawAreaShorts(Graphics graphics, short[] labelShorts, short start, short end, byte[] cells, int areaIndex, int anchor) {
        if (checkThree != Checksums.guardValues[3]) {
            return;
        }
        int[] bounds = getAreaBounds(cells, areaIndex);
        if (anchor == 4) {
            drawTextShorts(graphics, labelShorts, start, end, bounds[0] + tileWidth, (bounds[1] + bounds[3] + tileHeight) / 2, 4, activeClip);
        } else if (anchor == 6) {
            drawTextShorts(graphics, labelShorts, start, end, bounds[2], (bounds[1] + bounds[3] + tileHeight) / 2, 6, activeClip);
        } else {
            drawTextShorts(graphics, labelShorts, start, end, (bounds[0] + bounds[2] + tileWidth) / 2, (bounds[1] + bounds[3] + tileHeight) / 2, 5, activeClip);
        }
    }

    /**
     * Draws an icon animation centred at the bottom of list area areaIndex, and for a count of 0
     * or more, the count below it.
     */
    private static void drawListEntry(Graphics graphics, short itemId, short count, int areaIndex, int animSlot) {
        if (checkZero != Checksums.guardValues[0]) {
            return;
        }
        int[] bounds = getAreaBounds(listAreas, areaIndex);
        drawAnimation(graphics, itemId, (bounds[0] + bounds[2] + tileWidth) / 2, bounds[3] + tileHeight - 4, animSlot, 0, screenClip);
        if (count >= 0) {
            byte[] digits = toByteDigits(count);
            drawTextBytes(graphics, digits, 0, digits.length, (bounds[0] + bounds[2] + tileWidth) / 2, bounds[3] + tileHeight * 3 / 2 - 2, 5, activeClip);
        }
    }

    private static void drawAnimation(Graphics graphics, int animId, int drawX, int drawY, int actorIndex, int flip, int[] clip) {
        if (checkFive != Checksums.guardValues[5]) {
            return;
        }
        // Slot -1 draws the animation id as a plain sprite, with no animation state.
        if (actorIndex == -1) {
            drawSprite(graphics, animId, drawX, drawY, flip, clip);
            return;
        }
        // animStates packs the animation state (bits 0-2), the frame timer (bits 3-9) and a flip override (bits 10+)
        int state = animStates[actorIndex] & 7;
        int timer = animStates[actorIndex] >> 3 & 127;
        int flipFlag;
        if ((flipFlag = animStates[actorIndex] >> 10) != 0) {
            flip = flipFlag != 1 ? 0 : 1;
        }
        // Example: the value 50 means 3 frames (50 >> 4) of 2 ticks each (50 & 15), so the sprite
        // goes through first, first + 1 and first + 2 over 6 frames.
        int frameLen = animTable[animId][state * 3] & 15;
        int frames = animTable[animId][state * 3] >> 4;
        drawSprite(graphics, animTable[animId][state * 3 + 1] + timer / frameLen, drawX, drawY, flip, clip);
        timer++;
        // When the state's last tick ends, it jumps to the state named by its third entry and the
        // flip override is cleared. The timer is stored in 7 bits, so frames * frameLen must
        // stay at or below 128 or it spills into the flip bits.
        if (timer >= frames * frameLen) {
            timer = 0;
            state = animTable[animId][state * 3 + 2];
            flipFlag = 0;
        }
        animStates[actorIndex] = (short) (state | timer << 3 | flipFlag << 10);
    }

    /**
     * Name entry: a grid of 7 columns and 4 or 5 rows holding the glyphs of text 413. The static
     * parts are drawn once, and later frames blink the caret and move the highlight.
     */
    private static void drawNameEntry(Graphics graphics) {
        if (checkZero != Checksums.guardValues[0]) {
            return;
        }
        // Text 413 with 28 glyphs or fewer gives 4 rows, otherwise 5.
        byte rowCount = (byte) (textOffsets[414] - textOffsets[413] <= 28 ? 4 : 5);
        if (pendingKey != 0) {
            // cheatBuffer keeps the previous column here, so the old highlight can be redrawn in
            // the grid colour.
            cheatBuffer = cursorCol;
            lastCursorRow = cursorRow;
            switch (pendingKey) {
                case UP:
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = rowCount - 1;
                    }
                    break;
                case LEFT:
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 6;
                    }
                    break;
                case RIGHT:
                    cursorCol++;
                    if (cursorCol > 6) {
                        cursorCol = 0;
                    }
                    break;
                case DOWN:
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
        // Rows share 162 pixels, and each row gets its line height plus the gap.
        int rowGap = 162 / rowCount - getLineHeight();
        if (needsRedraw) {
            drawFrame(graphics, 339, 350, 347);
            applyClip(graphics, screenClip);
            graphics.setColor(0);
            graphics.fillRect(10, 22, 156, getLineHeight() + 6);
            if (playerName != null) {
                drawTextBytes(graphics, playerName, 0, playerName.length, 88, 28, 5, activeClip);
            }
            int slot = 0;
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < 7; col++) {
                    // Columns sit at x = 8 + 160 * (col + 1) / 8, from 28 for column 0 to 148 for
                    // column 6.
                    drawGlyph(graphics, textGlyphs[textOffsets[413] + slot], 8 + 160 * (col + 1) / 8, rowY, 5, activeClip);
                    slot++;
                }
                rowY += getLineHeight() + rowGap;
            }
            needsRedraw = false;
            return;
        }
        blinkCounter++;
        applyClip(graphics, screenClip);
        // The caret shows for 10 of every 21 frames while the name is shorter than 6 glyphs.
        if (blinkCounter < 10 && playerName.length < 6) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        int caretX = 89 + measureBytesWidth(playerName, 0, playerName.length) / 2;
        graphics.drawLine(caretX, 23, caretX, 33);
        if (blinkCounter > 20) {
            blinkCounter = 0;
        }
        graphics.setColor(793687);
        graphics.drawRect(8 + 160 * (cheatBuffer + 1) / 8 - 7 - 1, 54 + (getLineHeight() + rowGap) * lastCursorRow - 7, 17, 14);
        graphics.setColor(16777215);
        graphics.drawRect(8 + 160 * (cursorCol + 1) / 8 - 7 - 1, 54 + (getLineHeight() + rowGap) * cursorRow - 7, 17, 14);
    }

    /**
     * Sorts levelItems by row, so items lower on the map are drawn later and overlap those above.
     * Removed entries sort as row 0.
     */
    private static void sortLevelItems() {
        if (checkZero != Checksums.guardValues[0]) {
            return;
        }
        short[] ids = new short[levelItems.length];
        for (int index = 0; index <= levelItems.length - 1; index++) {
            ids[index] = levelItems[index] == -1 ? 0 : getItemY(levelItems[index]);
        }
        sortParallel(levelItems, ids);
    }

    /**
     * Sorts the battle draw order by row. Entries of -1 sort as row 0.
     */
    private static void sortActors() {
        if (checkSeven != Checksums.guardValues[7]) {
            return;
        }
        short[] keys = new short[actorOrder.length];
        for (int index = 0; index <= actorOrder.length - 1; index++) {
            keys[index] = actorOrder[index] == -1 ? 0 : actorPositions[actorOrder[index] * 2 + 1];
        }
        sortParallel(actorOrder, keys);
    }

    /**
     * Bubble sort that moves smaller keys forward and swaps items with them. Only larger keys
     * swap, so equal keys keep their order.
     */
    private static void sortParallel(short[] items, short[] keys) {
        if (checkFive != Checksums.guardValues[5]) {
            return;
        }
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

    /**
     * Prepares the map after a level load or a return from another screen. It places the mover and
     * view, sets stepSize, rebuilds the reach map and sorts items. menuVariant 2 makes the main
     * menu use layout 21 with 7 entries.
     */
    private static void startLevel() {
        if (checkFour != Checksums.guardValues[4]) {
            return;
        }
        viewDirty = true;
        menuVariant = 2;
        savedBattleX = 0;
        savedBattleY = 0;
        moverX = (short) (getItemX(turnOrder[turnOwner]) * tileWidth);
        moverY = (short) (getItemY(turnOrder[turnOwner]) * tileHeight);
        // This maps moveSpeed 0, 1 and 2 to stepSize 2, 4 and 8.
        stepSize = 2 * moveSpeed + (moveSpeed != 2 ? 2 : 4);
        if (screenState == -1) {
            // Coming from loading, the view scrolls so that the mover sits in the last buffer
            // column and row, never below 0.
            scrollX = moverX - (boardCols - 1) * 16 <= 0 ? 0 : moverX - (boardCols - 1) * 16;
            scrollY = moverY - (boardRows - 1) * 16 <= 0 ? 0 : moverY - (boardRows - 1) * 16;
        } else if (savedScrollX == 0 && savedScrollY == 0) {
            cursorX = (moverX - scrollX) / tileWidth;
            cursorY = (moverY - scrollY) / tileHeight;
        } else {
            cursorX = savedCursorX;
            cursorY = savedCursorY;
            scrollX = savedScrollX;
            scrollY = savedScrollY;
        }
        reachMap = buildReachMap(mapGrid);
        sortLevelItems();
        if (turnOwner == 0) {
            centering = true;
        }
    }

    private static void paintMap(Graphics graphics) {
        if (checkThree != Checksums.guardValues[3]) {
            return;
        }
        // Header: text 375 followed by the moves left, and text 378 followed by the gold,
        // right-aligned at the screen edge.
        if (needsRedraw) {
            hideBorders = true;
            drawPanel(343, 338);
            hideBorders = false;
            drawTextLine(graphics, 375, 1, -1, 0, screenClip);
            byte[] scoreText = toByteDigits(gold);
            drawTextLine(graphics, 378, 176 - (scoreText.length + 1) * 6 - getTextWidth(378), -1, 0, screenClip);
            drawTextBytes(graphics, scoreText, 0, scoreText.length, 175, -1, 2, screenClip);
            byte[] bonusText = toByteDigits(getItemRange(turnOwner) - movesUsed);
            drawTextBytes(graphics, bonusText, 0, bonusText.length, getTextWidth(375) + 5, -1, 0, screenClip);
            // No moves left starts the end of the hero's turn.
            if (turnOwner == 0 && bonusText[0] == 0) {
                endTurnStep = 1;
            }
        }
        if (overviewShown) {
            centering = false;
            if (!viewDirty) {
                return;
            }
            // The overview draws each map at 2 px per cell. Maps sit 48 px apart, levelsPerRow maps
            // per row.
            int areaW = 4 * mapGrid.length;
            int areaH = 4 * mapGrid[0].length;
            levelsPerRow = 1;
            // levelLayout 0..2 shows two maps and higher values show four. overviewSteps is the number of
            // frames needed, at four frames per map.
            byte[] choices = new byte[levelLayout <= 2 ? 2 : 4];
            overviewSteps = 8;
            if (levelLayout == 0) {
                areaH = 2 * mapGrid[0].length;
                // levelLayout 0 pairs the even/odd neighbours side by side. For example, currentLevel
                // 5 gives maps 4 and 5.
                choices[0] = (byte) (currentLevel + (currentLevel % 2 != 0 ? -1 : 0));
                choices[1] = (byte) (currentLevel + (currentLevel % 2 != 0 ? 0 : 1));
                levelsPerRow = 2;
            } else if (levelLayout == 1) {
                areaW = 2 * mapGrid.length;
                // levelLayout 1 and 2 stack the current map above or below the one two ids away.
                choices[0] = currentLevel;
                choices[1] = (byte) (currentLevel + 2);
            } else if (levelLayout == 2) {
                areaW = 2 * mapGrid.length;
                choices[0] = (byte) (currentLevel - 2);
                choices[1] = currentLevel;
            } else if (levelLayout > 2) {
                if (levelLayout == 3) {
                    choices[0] = (byte) (currentLevel + (currentLevel % 2 != 1 ? 0 : -1));
                    choices[1] = (byte) (currentLevel + (currentLevel % 2 != 0 ? 0 : 1));
                    choices[2] = (byte) (choices[0] + 2);
                    choices[3] = (byte) (choices[1] + 2);
                } else {
                    choices[2] = (byte) (currentLevel + (currentLevel % 2 != 1 ? 0 : -1));
                    choices[3] = (byte) (currentLevel + (currentLevel % 2 != 0 ? 0 : 1));
                    choices[0] = (byte) (choices[2] - 2);
                    choices[1] = (byte) (choices[3] - 2);
                }
                levelsPerRow = 2;
                overviewSteps = 16;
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
            // Each frame draws a quarter of one map's rows. For example, overviewStep 6 draws the
            // third quarter of the second map.
            int pick = overviewStep / 4;
            if (levelVisited[choices[pick]] != 0) {
                // A map id splits into a table name (id / 11) and an entry within it (id % 11).
                // Grids already in levelMaps are not reloaded.
                mapGrid = levelMaps[choices[pick]] != null ? levelMaps[choices[pick]] : loadLevelMap(new StringBuffer().append(choices[pick] / 11).toString(), (byte) (choices[pick] % 11), true);
                int[] pickColors = new int[]{
                    choices[pick] >= 2 ? 11899973 : 6070564, 8158617, 263172, 16118188,
                    choices[pick] >= 2 ? 4862739 : 3696403, 4427237, 16118188
                };
                for (int gx = 0; gx < mapGrid.length; gx++) {
                    for (int gy = overviewStep % 4 * mapGrid[0].length / 4; gy < overviewStep % 4 * mapGrid[0].length / 4 + mapGrid[0].length / 4; gy++) {
                        graphics.setColor(pickColors[tileTypes[toUnsignedByte(mapGrid[gx][gy])]]);
                        graphics.fillRect(originX + gx * 2 + pick % levelsPerRow * 48, originY + gy * 2 + pick / levelsPerRow * 48, 2, 2);
                    }
                }
            }
            overviewStep++;
            if (choices[pick] == currentLevel) {
                graphics.setColor(16186673);
                graphics.fillRect(originX + moverX / tileWidth * 2 + pick % levelsPerRow * 48, originY + moverY / tileHeight * 2 + pick / levelsPerRow * 48, 3, 3);
            }
            // viewDirty is cleared once every map has been drawn, and later calls return early.
            if (overviewStep >= overviewSteps) {
                viewDirty = false;
            }
            return;
        }
        // The board is copied only while it may have changed.
        if (viewDirty || busy || centering) {
            drawBoardView();
            drawPathSteps(graphics);
        }
        if (needsRedraw || movesDirty) {
            needsRedraw = false;
            movesDirty = false;
            byte[] moveText = toByteDigits(getItemRange(turnOwner) - movesUsed);
            graphics.setClip(getTextWidth(375) + 5, -1, 16, 9);
            graphics.setColor(2306668);
            graphics.fillRect(getTextWidth(375) + 5, -1, 16, 9);
            drawTextBytes(graphics, moveText, 0, moveText.length, getTextWidth(375) + 5, -1, 0, screenClip);
        }
        // Items are drawn in levelItems order, which sortLevelItems keeps by row. Each uses its
        // turnOrder index as its animation slot.
        for (short index = 0; index <= levelItems.length - 1; index++) {
            if (levelItems[index] != -1) {
                drawMapItem(graphics, levelItems[index], indexOfValue(levelItems[index], turnOrder));
            }
        }
        if (turnOwner == 0 && nextState == -100 && endTurnStep == 0) {
            drawCursor();
        }
        // endTurnStep runs 1 -> 2 -> 0 over successive frames. The icon below is drawn while it is
        // 1, and the turn ends on the following frame.
        if (endTurnStep == 2) {
            endTurnStep = 0;
            if (turnOwner == 0) {
                if (pathBuffer != null) {
                    targetX = pathBuffer[pathBuffer.length - 2];
                    targetY = pathBuffer[pathBuffer.length - 1];
                } else {
                    targetX = -1;
                    targetY = -1;
                }
            }
            pathBuffer = null;
            movesUsed = 0;
            nextState = 0;
            nextMapTurn();
            movesDirty = true;
            // Mana grows by magic + 1 per turn until it reaches the cap of 50 times that. For
            // example, magic 1 adds 2 per turn up to 100.
            int limit = (magic + 1) * 50;
            mana = mana < limit ? mana + (magic + 1) : limit;
            // Each turn end has chances of 1 in 71, 91 and 101 to merge slots 31, 33 and 35 into
            // slots 30, 32 and 34.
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
        if (turnOwner != 0 || endTurnStep == 1) {
            if (endTurnStep == 1) {
                endTurnStep = 2;
            }
            // Frame 116 in the top right shows while a non-hero item moves or the turn is ending.
            drawFrameImage(graphics, 116, 170 - getFrameWidth(116), 14, 0, activeClip);
        }
    }

    /**
     * Battle cells are 22 pixels wide, with odd rows shifted 11 pixels right after a 3-pixel
     * margin. Example: column 2, row 1 gives 3 + 44 + 11 = 58.
     */
    private static int getTileX(int column, int row) {
        if (checkFour != Checksums.guardValues[4]) {
            return 0;
        }
        return 3 + column * 22 + (row % 2 == 0 ? 0 : 11);
    }

    /**
     * Battle rows are 18 pixels apart, and row 0 starts at y 22.
     */
    private static int getRowY(int row) {
        if (checkSix != Checksums.guardValues[6]) {
            return 0;
        }
        return 4 + (row + 1) * 18;
    }

    /**
     * Fills the header strip (0 to boardTop) and the footer strip (212 to 220) with the panel
     * colour, draws a line at 212 and the soft-key labels.
     */
    private static void drawPanel(int leftText, int rightText) {
        if (checkZero != Checksums.guardValues[0]) {
            return;
        }
        screenGraphics.setColor(2306668);
        screenGraphics.setClip(0, 0, 176, boardTop);
        screenGraphics.fillRect(0, 0, 176, boardTop);
        screenGraphics.setClip(0, 212, 176, 8);
        screenGraphics.fillRect(0, 212, 176, 8);
        screenGraphics.setColor(6516156);
        screenGraphics.drawLine(0, 212, 176, 212);
        drawSoftKeys(screenGraphics, leftText, rightText);
    }

    private static void paintBattle(Graphics graphics) {
        // Does nothing when the guard does not match the table.
        if (GameCanvas.guardX != Checksums.guardValues[0]) {
            return;
        }
        // While paused, boardDirty is set again every frame, so the tile borders are redrawn
        // every frame.
        if (GameCanvas.paused) {
            GameCanvas.boardDirty = true;
        }
        // A held down key only counts for 2000 ms after starHeldSince.
        if (starHeld && System.currentTimeMillis() - starHeldSince > 2000L) {
            starHeld = false;
            starHeldSince = 0L;
        }
        if (GameCanvas.needsRedraw) {
            GameCanvas.needsRedraw = false;
            // Battle header: the panel, soft keys 371 and 343, and title text 370 centred at the
            // top.
            drawPanel(371, 343);
            drawTextLine(graphics, 370, 88, tileHeight / 4, 5, screenClip);
        }
        if (GameCanvas.boardDirty) {
            GameCanvas.boardDirty = false;
            redrawBoard();
            // targetActor of 100 means there is no target actor, and the projectile code below does
            // nothing then.
            if (selectedIndex < getSlotCount(0) && targetActor == 100) {
                drawReachableCells(bufferGraphics);
            }
        }
        drawBoardView();
        // pathBuffer holds (x, y) byte pairs, and the path is only shown while pathStep is
        // between 1 and 7.
        if (pathBuffer != null && pathStep > 0 && pathStep < 8) {
            for (int index = 0; index < pathBuffer.length / 2; index++) {
                drawCell(graphics, pathBuffer[index * 2], pathBuffer[index * 2 + 1], GameCanvas.boardLeft,
                        GameCanvas.boardTop, 2);
            }
        }
        randomInt(3);
        randomInt(3);

        drawActors(graphics, true, false, GameCanvas.screenClip);
        // While the player can choose, the cursor cell is marked.
        if (!shooting && !busy && turnOwner == 0) {
            drawCell(graphics, (byte) cursorX, (byte) cursorY, GameCanvas.boardLeft, GameCanvas.boardTop, 2);
            drawCursor();
        }

        // Only pickedEntry 7 and 10 start from the pending state, and both use spellOnAll to hit
        // every actor. This frame returns early, so the animation starts drawing on the next call.
        if (spellPending) {
            if (pickedEntry == 7 || pickedEntry == 10) {
                spellPending = false;
                spellAnimating = true;
                roundStart = false;
                spellOnAll = true;
                animStep = 0;
                return;
            }
        }
        if (spellAnimating) {
            if (animStep == 0) {
                Entity.playEffect(6);
            }
            animStep++;
            if (animStep < 5) {
                // goodsInfo rows are 4 bytes long, and byte 0 of the row for pickedEntry is the
                // icon.
                byte icon = GameCanvas.goodsInfo[GameCanvas.pickedEntry * 4];
                if (spellOnAll) {
                    // A spell on all draws its icon animation on every living enemy, each in slot
                    // 50 + index.
                    for (int index = getSlotCount(0); index < GameCanvas.actorPositions.length / 2; index++) {
                        if (GameCanvas.actorStats[index * 2 + 1] > 0) {
                            drawAnimation(screenGraphics, icon,
                                    getTileX(GameCanvas.actorPositions[index * 2],
                                            GameCanvas.actorPositions[index * 2 + 1]) + 11,
                                    getRowY(GameCanvas.actorPositions[index * 2 + 1]) + 24,
                                    50 + index, 0, activeClip);
                        }
                    }
                } else {
                    drawAnimation(screenGraphics, icon, getTileX(cursorX, cursorY) + 11,
                            getRowY(cursorY) + 24, 50, 0, GameCanvas.activeClip);
                }
            } else {
                spellAnimating = false;
                animStep = 0;
                int cell;
                // A cell index of 100 modulo 110 takes the non-actor branch, and only pickedEntry 0
                // then stores the cursor in obstacles[6] and [7].
                if ((cell = findActorAt(turnOwner, cursorX, cursorY) % 110) == 100 && !spellOnAll) {
                    if (pickedEntry == 0) {
                        GameCanvas.obstacles[6] = (byte) cursorX;
                        GameCanvas.obstacles[7] = (byte) cursorY;
                        buildMoveMap();
                    }
                } else {
                    // spellOnAll is set only together with pickedEntry 7 or 10 in this method, so
                    // cases 1, 2 and 17 never get the zero factor from this branch. Otherwise the
                    // factor is byte 2 of the actor type's unitInfo row.
                    byte factor = spellOnAll ? (byte) 0
                            : GameCanvas.unitInfo[GameCanvas.actorStats[cell * 2] * GameCanvas.unitInfoSize + 2];
                    spellOnAll = false;
                    switch (GameCanvas.pickedEntry) {
                        case 1:
                        case 2:
                        case 17:
                            // Rounds the value up to a whole multiple of the per-unit value. For
                            // example, 23 with per-unit 10 becomes 30.
                            GameCanvas.actorStats[cell * 2 + 1] = (short) (
                                    ((GameCanvas.actorStats[cell * 2 + 1] - 1) / factor + 1) * factor);
                            break;
                        case 3:
                            // Resets the value to the stored army count times the per-unit value.
                            GameCanvas.actorStats[cell * 2 + 1] = (short) (GameCanvas.slotEntries[getSlotStart(0) + cell * 2 + 1]
                                    * factor);
                            break;
                        case 4:
                            // Type 5 actors are exempt. The early return skips the boardDirty
                            // and pickedEntry reset below.
                            if (GameCanvas.actorStats[cell * 2] == 5) {
                                return;
                            }
                            // A type 6 actor with the target's value and position is inserted at
                            // index getSlotCount(0).
                            GameCanvas.actorStats = insertShorts(GameCanvas.actorStats,
                                    new short[]{6, GameCanvas.actorStats[cell * 2 + 1]}, getSlotCount(0) * 2, 0, 2);
                            GameCanvas.actorPositions = insertBytes(GameCanvas.actorPositions,
                                    copyByteRange(GameCanvas.actorPositions, cell * 2, 1, 2),
                                    getSlotCount(0) * 2, 0, 2);
                            // actorOrder is rebuilt as 0, 1, 2 and so on, one longer than before.
                            GameCanvas.actorOrder = new short[GameCanvas.actorOrder.length + 1];
                            for (byte unit = 0; unit < GameCanvas.actorOrder.length; unit++) {
                                GameCanvas.actorOrder[unit] = (short) unit;
                            }
                            // The insert at getSlotCount(0) pushes the original target one index
                            // later, and its value is set to 0.
                            GameCanvas.actorStats[(cell + 1) * 2 + 1] = 0;
                            GameCanvas.cloneCast = true;
                            sortActors();
                            GameCanvas.boardDirty = true;
                            break;
                        case 5:
                        case 27:
                            GameCanvas.skippedActor = cell;
                            break;
                        case 6:
                            GameCanvas.slowedActor = cell;
                            break;
                        case 7:
                            // Puts every actor from getSlotCount(0) onward in column 6, one per row
                            // starting at row 1.
                            for (int index = getSlotCount(0); index < GameCanvas.actorPositions.length / 2; index++) {
                                GameCanvas.actorPositions[index * 2] = 6;
                                GameCanvas.actorPositions[index * 2 + 1] = (byte) (index - getSlotCount(0) + 1);
                            }
                            buildMoveMap();
                            break;
                        case 8:
                            if (GameCanvas.actorStats[cell * 2] == 5) {
                                return;
                            }
                            // Spells 8 and 9 take a fixed 50 or 150 from the target's value, and
                            // spell 10 takes 50 from every enemy not of type 5.
                            GameCanvas.actorStats[cell * 2 + 1] -= 50;
                            break;
                        case 9:
                            if (GameCanvas.actorStats[cell * 2] == 5) {
                                return;
                            }
                            GameCanvas.actorStats[cell * 2 + 1] -= 150;
                            break;
                        case 10:
                            for (int index = getSlotCount(0); index < GameCanvas.actorStats.length / 2; index++) {
                                if (GameCanvas.actorStats[index * 2] != 5) {
                                    GameCanvas.actorStats[index * 2 + 1] -= 50;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // boardDirty makes the next frame redraw the board
                GameCanvas.boardDirty = true;
                pickedEntry = -1;
            }
        }
        if (shooting) {
            if (animStep < 11) {
                if (targetActor != 100) {
                    int fromX = getTileX(GameCanvas.actorPositions[GameCanvas.selectedIndex * 2],
                            GameCanvas.actorPositions[GameCanvas.selectedIndex * 2 + 1]) + 22;
                    int fromY = getRowY(GameCanvas.actorPositions[GameCanvas.selectedIndex * 2 + 1]) + 12;
                    int toX = getTileX(GameCanvas.actorPositions[GameCanvas.targetActor * 2],
                            GameCanvas.actorPositions[GameCanvas.targetActor * 2 + 1]) + 11;
                    int toY = getRowY(GameCanvas.actorPositions[GameCanvas.targetActor * 2 + 1]) + 12;
                    if (GameCanvas.actorStats[GameCanvas.selectedIndex * 2] == 1) {
                        graphics.setColor(16777215);
                        // A tile-sized clip window slides along the line, so one piece of it shows
                        // per step.
                        graphics.setClip(fromX + (toX - fromX) / 10 * animStep,
                                fromY + (toY - fromY) / 10 * animStep - tileHeight / 2, tileWidth, tileHeight);
                        graphics.drawLine(fromX, fromY, toX, toY);
                    } else {
                        // A parabolic flight path.
                        byte arc = (byte) (GameCanvas.actorStats[GameCanvas.selectedIndex * 2] != 10 ? -15 : -5);
                        drawSprite(graphics,
                                GameCanvas.actorStats[GameCanvas.selectedIndex * 2] != 10 ? 268 : 267,
                                (toX * animStep + fromX * (10 - animStep)) / 10,
                                (toY * animStep + fromY * (10 - animStep)) / 10 + arc
                                        - 4 * arc * (animStep - 5) * (animStep - 5) / 100,
                                5, GameCanvas.activeClip);
                    }
                    if (animStep == 0) {
                        Entity.playEffect(4);
                    }
                    animStep++;
                }
            } else {
                animStep = 0;
                shooting = false;
                // planPath checks whether the target is adjacent. Adjacent shots use mode 2
                // (attack halved), and distant ones mode 1.
                planPath();
                attackUnit(GameCanvas.selectedIndex, GameCanvas.targetActor,
                        pathBuffer != null && pathBuffer.length <= 2 ? 2 : 1);
                pathBuffer = null;
                nextActor();
                buildMoveMap();
            }
        }

        if (GameCanvas.starHeld) {
            GameCanvas.drawActors(GameCanvas.screenGraphics, true, true, GameCanvas.activeClip);
        }
        // The marker plays in slot 49 over the marked actor.
        if (!paused && markedActor != -1) {
            drawAnimation(graphics, 12,
                    getTileX(GameCanvas.actorPositions[markedActor * 2], GameCanvas.actorPositions[markedActor * 2 + 1]) + 11,
                    getRowY(GameCanvas.actorPositions[markedActor * 2 + 1]) - 6 + 24,
                    49, 0, GameCanvas.activeClip);
            // The marker is drawn with slot 49, and markedActor is cleared once animStates[49] drops
            // to 0.
            if (GameCanvas.animStates[49] == 0) {
                GameCanvas.markedActor = -1;
            }
        }
    }

    /**
     * Returns a number from 0 to bound inclusive, from a Random seeded with the current time after
     * a 1 ms sleep. A bound of 0 or below gives 0.
     */
    private static int randomInt(int bound) {
        if (GameCanvas.guardAb != Checksums.guardValues[4]) {
            return 0;
        }
        if (bound <= 0) {
            return 0;
        }
        try {
            Thread.sleep(1L);
        } catch (InterruptedException ignored) {
        }
        return (new Random(System.currentTimeMillis()).nextInt() & 2147483647) % (bound + 1);
    }

    /**
     * Draws the info panel: a description list and, when choicePhase is set, tabbed option pages
     * that LEFT and RIGHT switch between.
     */
    private static void paintChoice() {
        // Draws the choice screen: title sprite, prompt text, and either a prompt-to-continue
        // label or the current option's text with one tab per option.
        if (GameCanvas.guardAe != Checksums.guardValues[7]) {
            return;
        }
        if (choicePhase != 0) {
            // Any key that changes the option page sets optionsDirty, so the option area is redrawn.
            // Changing tabs also resets its scroll to the top.
            if (GameCanvas.pendingKey == UP || GameCanvas.pendingKey == DOWN) {
                GameCanvas.optionsDirty = true;
            }
            if (GameCanvas.pendingKey == LEFT && GameCanvas.optionIndex > 0) {
                GameCanvas.optionIndex--;
                GameCanvas.optionScroll = 0;
                GameCanvas.detailLines = wrapText(GameCanvas.optionTexts[GameCanvas.optionIndex], 152);
                GameCanvas.optionsDirty = true;
            }
            if (GameCanvas.pendingKey == RIGHT && GameCanvas.optionIndex < GameCanvas.optionTexts.length - 1) {
                GameCanvas.optionIndex++;
                GameCanvas.optionScroll = 0;
                GameCanvas.detailLines = wrapText(GameCanvas.optionTexts[GameCanvas.optionIndex], 152);
                GameCanvas.optionsDirty = true;
            }
        }
        if (GameCanvas.needsRedraw) {
            drawFrame(screenGraphics, 374, 0, 0);
            drawSprite(screenGraphics, GameCanvas.choiceSprite, 88, getAreaTop(GameCanvas.textAreas, 2) * 8 + 1,
                    9, GameCanvas.activeClip);
            int[] bounds;
            // Lines that fit in the prompt box, less one, as in drawTextLines.
            int visibleLines = ((bounds = getAreaBounds(GameCanvas.textAreas, 2))[3] - bounds[1])
                    / getLineHeight() - 1;
            // When the description fits, or there is none, choicePhase switches to the option area.
            if (GameCanvas.textLines == null || GameCanvas.textLines.length - 1 <= visibleLines) {
                choicePhase = 1;
            }
        }
        if (promptDirty || needsRedraw) {
            screenGraphics.setClip(0, getAreaTop(GameCanvas.textAreas, 2) * tileHeight,
                    176, getAreaHeight(GameCanvas.textAreas, 2) * tileHeight);
            screenGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
            drawTextLines(GameCanvas.screenGraphics, GameCanvas.textGlyphs, GameCanvas.textLines,
                    GameCanvas.promptScroll, getAreaBounds(GameCanvas.textAreas, 2), 0, false);
            GameCanvas.promptDirty = false;
            if (choicePhase == 1) {
                optionsDirty = true;
            }
        }
        if (optionsDirty || needsRedraw) {
            byte firstRow = getAreaTop(GameCanvas.textAreas, 3);
            byte rowSpan = getAreaHeight(GameCanvas.textAreas, 3);
            if (choicePhase == 0 || GameCanvas.detailLines == null) {
                drawAreaText(screenGraphics, 394, GameCanvas.textAreas, 3, 0);
            } else {
                GameCanvas.optionsDirty = false;
                screenGraphics.setClip(0, (firstRow - 1) * tileHeight - 2, 176, (rowSpan + 1) * tileHeight);
                screenGraphics.drawImage(GameCanvas.backBuffer, 0, 0, 0);
                GameCanvas.optionScroll = drawTextLines(GameCanvas.screenGraphics, GameCanvas.textGlyphs,
                        GameCanvas.detailLines, GameCanvas.optionScroll, getAreaBounds(GameCanvas.textAreas, 3), 5, true);
                GameCanvas.pendingKey = 0;
                if (GameCanvas.optionTexts.length > 1) {
                    // With several options, tabs are drawn.
                    int tabY = firstRow * 8 - 10 + 1;
                    int tabWidth = 164 / GameCanvas.optionTexts.length;
                    for (int tab = 0; tab < GameCanvas.optionTexts.length; tab++) {
                        screenGraphics.setClip(10 + getFrameWidth(119) + tab * tabWidth, tabY,
                                tabWidth - getFrameWidth(121) - getFrameWidth(119), 11);
                        if (tab == GameCanvas.optionIndex) {
                            screenGraphics.setColor(793687);
                            screenGraphics.fillRect(10 + getFrameWidth(119) + tab * tabWidth, tabY + 1,
                                    tabWidth - 2 * getFrameWidth(121), getFrameHeight(119));
                            screenGraphics.setClip(10 + getFrameWidth(119) + tab * tabWidth, tabY + 1,
                                    tabWidth - getFrameWidth(121) - getFrameWidth(119), 1);
                            screenGraphics.setColor(7632133);
                            screenGraphics.drawLine(0, tabY + 1, 176, tabY + 1);
                            drawFrameImage(screenGraphics, 119, 10 + tab * tabWidth, tabY, 0, GameCanvas.activeClip);
                            drawFrameImage(screenGraphics, 121, 10 + tab * tabWidth + tabWidth - getFrameWidth(121),
                                    tabY, 0, GameCanvas.activeClip);
                            drawTextBytes(screenGraphics, new byte[]{(byte) (10 + tab)}, 0, 1,
                                    10 + tab * tabWidth + tabWidth / 2, tabY + 3, 0, GameCanvas.activeClip);
                        } else {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(10 + getFrameWidth(118) + tab * tabWidth, tabY,
                                    tabWidth - 2 * getFrameWidth(120), getFrameHeight(118));
                            screenGraphics.setClip(10 + getFrameWidth(119) + tab * tabWidth, tabY,
                                    tabWidth - getFrameWidth(120) - getFrameWidth(118), 1);
                            screenGraphics.setColor(7632133);
                            screenGraphics.drawLine(0, tabY, 176, tabY);
                            drawFrameImage(screenGraphics, 118, 10 + tab * tabWidth, tabY, 0, GameCanvas.activeClip);
                            drawFrameImage(screenGraphics, 120, 10 + tab * tabWidth + tabWidth - getFrameWidth(120),
                                    tabY, 0, GameCanvas.activeClip);
                            drawTextBytes(screenGraphics, new byte[]{(byte) (10 + tab)}, 0, 1,
                                    10 + tab * tabWidth + tabWidth / 2, tabY + 1, 0, GameCanvas.activeClip);
                        }
                    }
                }
            }

            // The cursor sits at a fixed cell near the right edge, four rows below the option
            // area's top.
            GameCanvas.cursorX = 176 / tileWidth - 2;
            GameCanvas.cursorY = firstRow + 4;
            drawCursor();
            GameCanvas.needsRedraw = false;
        }
    }

    /**
     * The screen has two lists side by side, each 3 columns by 2 rows. tradeCol 0 to 2 is the
     * left list and 3 to 5 is the right.
     */
    private static void paintTrade(Graphics graphics, byte[] leftEntries, byte[] rightEntries, short useGoodsInfo) {
        // Handles trade-screen keys and draws both lists, their scroll bars and the name and
        // description of the goods under the cursor.
        if (GameCanvas.guardAd != Checksums.guardValues[6]) {
            return;
        }
        int leftCount = leftEntries.length / 2;
        int rightCount = rightEntries.length / 2;
        if (GameCanvas.needsRedraw) {
            drawFrame(GameCanvas.bufferGraphics, 340, 0, 0);
            headingDirty = true;
            // Rows of three entries, rounded up. For example, 7 entries need 3 rows.
            leftRows = leftCount / 3 + (leftCount % 3 > 0 ? 1 : 0);
            rightRows = rightCount / 3 + (rightCount % 3 > 0 ? 1 : 0);
            needsRedraw = false;
        }

        switch (pendingKey) {
            case UP:
                // UP on the top row and DOWN on the bottom row do not move the cursor. They ask
                // applyListScroll to scroll the list under the cursor.
                if (tradeRow > 0) {
                    tradeRow--;
                } else {
                    GameCanvas.scrollUpRequested = true;
                }
                break;
            case LEFT:
                if (tradeCol > 0) {
                    if (tradeCol >= 3 && tradeCol - 1 < 3) {
                        tradeSide = 0;
                        headingDirty = true;
                    }
                    tradeCol--;
                }
                break;
            case RIGHT:
                if (tradeCol < 5) {
                    if (tradeCol < 3 && tradeCol + 1 >= 3) {
                        tradeSide = 1;
                        headingDirty = true;
                    }
                    tradeCol++;
                }
                break;
            case DOWN:
                if (tradeRow < 1) {
                    tradeRow++;
                } else {
                    GameCanvas.scrollDownRequested = true;
                }
                break;
            default:
                break;
        }

        // Slots are laid out 6 per row in listAreas.
        int slot = tradeCol + tradeRow * 6;
        cursorX = getAreaRight(GameCanvas.listAreas, slot);
        cursorY = getAreaBottom(GameCanvas.listAreas, slot);
        GameCanvas.pendingKey = 0;
        if (GameCanvas.headingDirty) {
            GameCanvas.headingDirty = false;
            // The soft-key row is repainted when the cursor crosses between the lists, showing
            // text 341 or 342.
            redrawTiles(new short[]{0, (short) (boardRows - 2), (short) (boardCols / 2), (short) (boardRows - 1)});
            if (GameCanvas.tradeSide == 0) {
                drawSoftKeys(bufferGraphics, 341, 338);
            } else {
                drawSoftKeys(bufferGraphics, 342, 338);
            }
        }

        // The half of the board holding the cursor decides which list receives the scroll request.
        if (cursorX < boardCols / 2) {
            GameCanvas.listScroll = applyListScroll(GameCanvas.listScroll, leftEntries);
        } else {
            GameCanvas.rightListScroll = applyListScroll(GameCanvas.rightListScroll, rightEntries);
        }

        // animStates uses base 0 for the left list and 20 for the right, plus 3 per row and per
        // scrolled row, plus the column.
        if ((GameCanvas.animStates[GameCanvas.tradeCol % 3 + GameCanvas.tradeRow * 3
                + (tradeCol / 3 <= 0 ? 0 : 20) + (cursorX >= boardCols / 2 ? rightListScroll : listScroll) * 3] & 7) != 1) {
            GameCanvas.animStates[GameCanvas.tradeCol % 3 + GameCanvas.tradeRow * 3
                    + (tradeCol / 3 <= 0 ? 0 : 20) + (cursorX >= boardCols / 2 ? rightListScroll : listScroll) * 3] = 1;
        }

        drawTradeList(0, leftEntries, useGoodsInfo, GameCanvas.listScroll);
        drawTradeList(1, rightEntries, useGoodsInfo, GameCanvas.rightListScroll);

        if (GameCanvas.leftRows > 2) {
            // The thumb's top follows the scroll as a share of the rows, and its length is 2 rows'
            // share of the track.
            drawScrollBar(graphics, (scrollBarEnds[1] + 1) * tileHeight
                            + GameCanvas.listScroll * ((scrollBarEnds[3] - scrollBarEnds[1] - 1) * tileHeight) / GameCanvas.leftRows,
                    (scrollBarEnds[3] - scrollBarEnds[1] - 1) * tileHeight * 2 / GameCanvas.leftRows + 1,
                    scrollBarEnds[0] * tileWidth);
        }

        if (GameCanvas.rightRows > 2) {
            drawScrollBar(graphics, (scrollBarEnds[5] + 1) * tileHeight
                            + GameCanvas.rightListScroll * ((scrollBarEnds[7] - scrollBarEnds[5] - 1) * tileHeight) / GameCanvas.rightRows,
                    (scrollBarEnds[7] - scrollBarEnds[5] - 1) * tileHeight * 2 / GameCanvas.rightRows + 1,
                    scrollBarEnds[4] * tileWidth);
        }

        short textId;
        if (GameCanvas.cursorX < boardCols / 2) {
            if (GameCanvas.leftGoods == null || GameCanvas.leftGoods.length == 0) {
                return;
            }
            GameCanvas.tradeIndex = (byte) (GameCanvas.tradeCol + (GameCanvas.tradeRow + GameCanvas.listScroll) * 3);
            // Entries are pairs, so the pair at tradeIndex must lie inside the array.
            if (GameCanvas.tradeIndex * 2 > GameCanvas.leftGoods.length - 1) {
                return;
            }
            nameTextId = toUnsignedByte(goodsInfo[leftGoods[tradeIndex * 2] * 4 + 1]);
            textId = toUnsignedByte(goodsInfo[leftGoods[tradeIndex * 2] * 4 + 2]);
        } else {
            if (GameCanvas.rightGoods == null || GameCanvas.rightGoods.length == 0) {
                return;
            }
            GameCanvas.tradeIndex = (byte) (GameCanvas.tradeCol - 3 + (GameCanvas.tradeRow + GameCanvas.rightListScroll) * 3);
            if (GameCanvas.tradeIndex * 2 > GameCanvas.rightGoods.length - 1) {
                return;
            }
            nameTextId = toUnsignedByte(goodsInfo[rightGoods[tradeIndex * 2] * 4 + 1]);
            textId = toUnsignedByte(goodsInfo[rightGoods[tradeIndex * 2] * 4 + 2]);
        }

        drawAreaText(graphics, nameTextId, GameCanvas.textAreas, 2, 1);
        GameCanvas.textLines = wrapText(textId, 152);
        drawTextLines(GameCanvas.screenGraphics, GameCanvas.textGlyphs, GameCanvas.textLines,
                GameCanvas.textScroll, getAreaBounds(GameCanvas.textAreas, 3), 0, false);
    }

    /**
     * Applies the scroll request set by paintTrade and clears both flags. e.g. with 10 entries the
     * page stops at 2, which shows entries 6 to 9.
     */
    private static int applyListScroll(int index, byte[] entries) {
        if (GameCanvas.guardAb != Checksums.guardValues[4]) {
            return 0;
        }
        if (GameCanvas.scrollUpRequested) {
            if (index - 1 >= 0) {
                index--;
            }
            GameCanvas.scrollUpRequested = false;
        } else if (GameCanvas.scrollDownRequested) {
            if ((index + 1) * 3 + 6 < entries.length / 2 + 3) {
                index++;
            }
            GameCanvas.scrollDownRequested = false;
        }
        return index;
    }

    /**
     * entries holds (id, amount) byte pairs. Rows are 4 bytes in goodsInfo and unitInfoSize bytes
     * in unitInfo.
     */
    private static void drawTradeList(int side, byte[] entries, short useGoodsInfo, int page) {
        // Draws one trade list. Six entries or fewer are shown unscrolled. List areas are numbered
        // row * 6 + column, plus 3 for the right list, and the right list's animation slots start
        // at 20.
        if (GameCanvas.guardAa != Checksums.guardValues[3]) {
            return;
        }
        if (entries == null) {
            return;
        }
        int count = entries.length / 2;
        byte[] table = useGoodsInfo != 0 ? GameCanvas.goodsInfo : GameCanvas.unitInfo;
        byte stride = useGoodsInfo != 0 ? (byte) 4 : GameCanvas.unitInfoSize;
        if (6 >= count) {
            for (int index = 0; index <= count - 1; index++) {
                drawListEntry(GameCanvas.screenGraphics, table[entries[index * 2] * stride], entries[index * 2 + 1],
                        index / 3 * 6 + index % 3 + (side > 0 ? 3 : 0), index + (side != 0 ? 20 : 0));
            }
            return;
        }
        // Draws one page of up to six entries starting at 3 * page.
        for (int index = 3 * page; index <= (6 + 3 * page <= count - 1 ? 6 + 3 * page - 1 : count - 1); index++) {
            drawListEntry(GameCanvas.screenGraphics, table[entries[index * 2] * stride], entries[index * 2 + 1],
                    (index - 3 * page) / 3 * 6 + (index - 3 * page) % 3 + (side > 0 ? 3 : 0),
                    index + (side != 0 ? 20 : 0));
        }
    }

    /**
     * Grid list for screens 2, 17 and 18: 14 cells in 7 columns, or 5 rows of one column on screen
     * 17. It moves the cursor, scrolls by whole rows and shows the selected entry's name and
     * description.
     */
    private static void paintList(Graphics graphics, int titleText, byte[] entries, byte[] table, byte stride) {
        if (GameCanvas.guardY != Checksums.guardValues[1]) {
            return;
        }

        if (GameCanvas.needsRedraw) {
            drawFrame(GameCanvas.bufferGraphics, titleText, 343, 345);
            if (GameCanvas.screenState == 17) {
                GameCanvas.listSize = 5;
                GameCanvas.listCols = 1;
            } else {
                GameCanvas.listSize = 14;
                GameCanvas.listCols = 7;
            }
        }

        if (GameCanvas.listCol >= GameCanvas.listCols) {
            GameCanvas.listCol = (byte) (GameCanvas.listCols - 1);
        }
        if (GameCanvas.listRow >= GameCanvas.listSize / GameCanvas.listCols) {
            GameCanvas.listRow = (byte) (GameCanvas.listSize / GameCanvas.listCols - 1);
        }
        if (entries.length <= 0) {
            return;
        }

        int count = entries.length / 2;
        int rows = GameCanvas.listSize / GameCanvas.listCols;
        // pages counts rows in the whole list, rounded up, and it scales the scroll bar.
        int pages = count / GameCanvas.listCols + (count % GameCanvas.listCols > 0 ? 1 : 0);

        // Previous cell.
        if (GameCanvas.pendingKey == LEFT && GameCanvas.listCol > 0) {
            GameCanvas.listCol--;
        }
        // Next cell.
        if (GameCanvas.pendingKey == RIGHT && GameCanvas.listCol < GameCanvas.listCols - 1) {
            GameCanvas.listCol++;
        }
        // Previous row, or scroll up.
        if (GameCanvas.pendingKey == UP) {
            if (GameCanvas.listRow > 0) {
                GameCanvas.listRow--;
            } else if (GameCanvas.listScroll - 1 >= 0) {
                GameCanvas.listScroll--;
            }
        }
        // Next row, or scroll down.
        if (GameCanvas.pendingKey == DOWN) {
            if (GameCanvas.listRow < rows - 1) {
                GameCanvas.listRow++;
            } else if ((GameCanvas.listScroll + 1) * GameCanvas.listCols
                    + GameCanvas.listSize < count + GameCanvas.listCols) {
                GameCanvas.listScroll++;
            }
        }

        if ((GameCanvas.animStates[GameCanvas.listCol
                + GameCanvas.listCols * (GameCanvas.listRow + GameCanvas.listScroll)] & 7) != 1) {
            GameCanvas.animStates[GameCanvas.listCol
                    + GameCanvas.listCols * (GameCanvas.listRow + GameCanvas.listScroll)] = 1;
        }

        if (GameCanvas.pendingKey != 0 || GameCanvas.needsRedraw) {
            GameCanvas.pendingKey = 0;
            drawBoardView();
            if (GameCanvas.listSize < count) {
                int span = scrollBarEnds[3] - scrollBarEnds[1];
                drawScrollBar(graphics, (scrollBarEnds[1] + 1) * tileHeight
                                + GameCanvas.listScroll * ((span - 1) * tileHeight / pages),
                        (span - 1) * tileHeight * rows / pages + 1,
                        scrollBarEnds[0] * tileWidth);
            }
            // Draws the visible entries, listSize cells from the scroll position.
            for (int index = GameCanvas.listCols * GameCanvas.listScroll;
                    index <= (GameCanvas.listSize + GameCanvas.listCols * GameCanvas.listScroll <= count - 1
                            ? GameCanvas.listSize + GameCanvas.listCols * GameCanvas.listScroll - 1
                            : count - 1); index++) {
                drawListEntry(graphics, table[entries[index * 2] * stride], entries[index * 2 + 1],
                        index - GameCanvas.listCols * GameCanvas.listScroll, index);
            }
            GameCanvas.cursorX = getAreaRight(GameCanvas.listAreas,
                    GameCanvas.listCols * GameCanvas.listRow + GameCanvas.listCol);
            GameCanvas.cursorY = getAreaBottom(GameCanvas.listAreas,
                    GameCanvas.listCols * GameCanvas.listRow + GameCanvas.listCol);
            drawCursor();
        }

        // The slot the description is read from.
        byte dataSet = GameCanvas.screenState != 2 ? (byte) (GameCanvas.screenState != 18 ? 0 : 2) : (byte) 1;
        byte selected;
        // The selected index is listCols*(row + scroll) + column, e.g. 7*(1+2)+3 = 24. It is
        // only used while it is below that set's entry count.
        if ((selected = (byte) (GameCanvas.listCols * (GameCanvas.listRow + GameCanvas.listScroll)
                + GameCanvas.listCol)) <= getSlotCount(0 + dataSet) - 1) {
            GameCanvas.chosenIndex = (short) (selected * 2 + getSlotStart(0 + dataSet));
            byte item = GameCanvas.slotEntries[GameCanvas.chosenIndex];
            // On the army list, the selected stack's statistics are rebuilt every frame and drawn
            // next to the text.
            if (GameCanvas.screenState == 17) {
                buildUnitInfo(GameCanvas.slotEntries[GameCanvas.chosenIndex],
                        GameCanvas.slotEntries[GameCanvas.chosenIndex + 1],
                        GameCanvas.attackBonus, getDefenseBonus());
                drawTextLines(GameCanvas.screenGraphics, GameCanvas.detailText, GameCanvas.detailLines,
                        GameCanvas.textScroll, getAreaBounds(GameCanvas.textAreas, 3), 2, false);
            } else {
                GameCanvas.nameTextId = toUnsignedByte(GameCanvas.goodsInfo[item * 4 + 1]);
                GameCanvas.descTextId = toUnsignedByte(GameCanvas.goodsInfo[item * 4 + 2]);
                GameCanvas.textLines = wrapText(GameCanvas.descTextId, 152);
            }
            drawAreaText(GameCanvas.screenGraphics, GameCanvas.nameTextId, GameCanvas.textAreas, 2, 0);
            drawTextLines(GameCanvas.screenGraphics, GameCanvas.textGlyphs, GameCanvas.textLines,
                    GameCanvas.textScroll, getAreaBounds(GameCanvas.textAreas, 3), 0, false);
        }
    }

    /**
     * Builds detailText from the type's unitInfo row and splits the result into detailLines
     * lines.
     */
    private static void buildUnitInfo(short type, short amount, byte extraAttack, byte extraDefense) {
        // Builds detailText from the type's unitInfo row and splits it into detailLines. It also
        // sets the icon, count and name shown on the info screen.
        if (GameCanvas.guardX != Checksums.guardValues[0]) {
            return;
        }
        infoIcon = GameCanvas.unitInfo[type * unitInfoSize];
        infoCount = amount;
        nameTextId = GameCanvas.unitInfo[type * unitInfoSize + 1];
        descTextId = 411;
        // Seven parts: count, per-unit value, attack bits, the bits of byte 3 from bit 4 up, move
        // range, and the ranged and free-move flags as -1 (text 353) or -2 (text 354).
        byte[] parts = {(byte) infoCount,
                GameCanvas.unitInfo[type * unitInfoSize + 2],
                (byte) (unitInfo[type * unitInfoSize + 3] >> 1 & 7),
                (byte) (unitInfo[type * unitInfoSize + 3] >> 4),
                (byte) (unitInfo[type * unitInfoSize + 4] >> 1),
                (byte) (isRanged(type) ? -1 : -2),
                (byte) (movesFreely(type) ? -1 : -2)};
        int length = 0;
        GameCanvas.detailText = new short[500];
        int part = 0;
        while (part < parts.length) {
            short[] chunk;
            if (parts[part] >= 0) {
                // Numbers are drawn as digits. Part 2 adds extraAttack and part 3 extraDefense as
                // a suffix when the sum is larger.
                chunk = toShortBonusDigits(parts[part],
                        parts[part] + (part != 2 ? part != 3 ? (byte) 0 : extraDefense : extraAttack));
            } else {
                int textIndex = parts[part] != -1 ? 354 : 353;
                chunk = copyShortRange(GameCanvas.textGlyphs, GameCanvas.textOffsets[textIndex], 1,
                        GameCanvas.textOffsets[textIndex + 1] - GameCanvas.textOffsets[textIndex]);
            }
            System.arraycopy(chunk, 0, GameCanvas.detailText, length, chunk.length);
            length += chunk.length;
            part++;
            // The last part ends with -1, and the others are separated by -2.
            GameCanvas.detailText[length] = (byte) (part >= parts.length ? -1 : -2);
            length++;
            // An extra -2 break follows the first, second and fifth parts, grouping the values
            // into blocks.
            if (part != 1 && part != 2 && part != 5) {
                continue;
            }
            GameCanvas.detailText[length] = -2;
            length++;
        }
        GameCanvas.detailText = resizeShortArray(GameCanvas.detailText, length);
        GameCanvas.detailLines = splitLines(GameCanvas.detailText, 0, 152);
    }


    /**
     * Digits of count and, when target is larger, glyph 0x74 followed by the digits of target -
     * count. For example, 3 and 5 give {3, 0x74, 2}.
     */
    private static byte[] toBonusDigits(int count, int target) {
        if (checkTwo != Checksums.guardValues[0x2]) return null;
        byte[] base = toByteDigits(count);
        if (target > count) {
            byte[] t = insertBytes(base, new byte[]{0x74}, base.length, 0, 1);
            byte[] extra = toByteDigits(target - count);
            base = insertBytes(t, extra, t.length, 0, extra.length);
        }
        return base;
    }

    /**
     * Same layout as toBonusDigits but in shorts, guarded by guardX instead.
     */
    private static short[] toShortBonusDigits(int count, int target) {
        if (guardX != Checksums.guardValues[0x0]) return null;
        short[] base = toShortDigits(count);
        if (target > count) {
            short[] t = insertShorts(base, new short[]{0x74}, base.length, 0, 1);
            short[] extra = toShortDigits(target - count);
            base = insertShorts(t, extra, t.length, 0, extra.length);
        }
        return base;
    }

    // Resets what a new game must not inherit from an earlier game in the same run, to the values of the static block.
    private static void resetGameState() {
        // The other per-game fields are reset by the caller before this.
        playerName = new byte[0];
        targetX = -1;
        targetY = -1;
        pendingEvent = -1;
    }

    /**
     * Left soft key for each screen. handleFire also calls it for the menu, name, options and
     * stats screens.
     */
    private static void handleLeftSoftKey() {

        if (guardAe != Checksums.guardValues[0x7]) return;

        switch (screenState) {
        case 1:
            switch (menuRow + menuOffset) {
                // The currentLevel lives in the bits of itemData[1] above bit 10. The low 10 bits
                // belong to other data and are kept when it is written back.
                case 0: loadGame(true); currentLevel = (byte)(itemData[1] >> 10); nextState = 0; break;
                case 1: turnOwner = 0; menuOffset = 0; loadGame(false); currentLevel = (byte)(itemData[1] >> 10); nextState = 0; break;
                // New game: reloads unit and script data from the jar, clears per-game state,
                // saves once so a "G" record exists, and opens name entry.
                case 2:
                    busy = false;
                    menuOffset = 0;
                    loadUnitData();
                    loadScriptData();
                    movesUsed = 0;
                    currentLevel = (byte)(itemData[1] >> 10);
                    questStates = new byte[8];
                    levelVisited = new byte[21];
                    levelMaps = new byte[21][][];
                    eventBlock = 0;
                    eventBlockLength = 0;
                    eventBlockIndex = 0;
                    // difficulty 0 starts with 1000 gold, 1 with 500, and any other value with 0.
                    gold = difficulty != 0 ? difficulty != 1 ? 0 : 500 : 1000;
                    experience = 0;
                    mana = 0;
                    heroLevel = 1;
                    nextLevelExperience = 100;
                    leadership = 0;
                    attackBonus = 0;
                    defenseBonus = 0;
                    magic = 0;
                    resetGameState();
                    // turnOwner 1 makes the first map turn after name entry start past the hero.
                    turnOwner = 1;
                    saveGame();
                    nextState = 12;
                    break;
                // Options: reads the settings and the saved difficulty before opening screen 10.
                case 3: loadSettings(); loadGame(true); nextState = 10; break;
                case 4: nextState = 9; break;
                case 5: nextState = 8; break;
                case 6: GameMidlet.midlet.destroyApp(true); break;
                default: break;
            }
            return;
        // On the options screen the soft key acts on the highlighted row through the 120 key
        // handled in updateOptions.
        case 10: pendingKey = 120; return;
        case 12: needsRedraw = true;
            int slot = cursorCol + cursorRow * 7;
            if (playerName == null) playerName = new byte[0];

            // The last grid cell deletes the last glyph. With an empty name, resizeByteArray gets
            // -1 and returns the array as it is.
            if (slot == 7 * (textOffsets[414] - textOffsets[413] > 28 ? 5 : 4) - 1) {
                playerName = resizeByteArray(playerName, playerName.length - 1);
                return;
            }
            if (playerName.length < 6) {
                playerName = resizeByteArray(playerName, playerName.length + 1);
                playerName[playerName.length - 1] = (byte)textGlyphs[textOffsets[413] + slot];
                return;
            }
            break;
        case 23:
            // A nonzero timerStart means an upgrade is already running, so input is ignored
            // until it is cleared.
            if (timerStart != 0) return;
            switch (menuRow) {
                case 0: if (leadership < 5) { leadership++; timerStart = System.currentTimeMillis(); } break;
                case 1: if (attackBonus < 5) { attackBonus++; timerStart = System.currentTimeMillis(); } break;
                case 2: if (defenseBonus < 5) { defenseBonus++; timerStart = System.currentTimeMillis(); } break;
                case 3: if (magic < 5) { magic++; timerStart = System.currentTimeMillis(); } break;
                default: break;
            }
            // Nothing was raised, either because the stat is already at its cap of 5 or menuRow
            // is outside 0..3. Scene 315 is shown instead of charging a life.
            if (timerStart == 0) { showDialogue(315, (short)23, (byte)2); return; }

            // Each raise adds a hero level and multiplies the next threshold by 1.5: 100, 150,
            // 225.
            heroLevel++;
            nextLevelExperience = 3 * nextLevelExperience / 2;
            // itemData[97] is word 1 of item 24. When its level field is positive, that item's
            // event becomes 108.
            if (itemData[97] >> 10 > 0) setItemEvent(24, (short)108);
            break;

        case 15:
        case 20:
            nextState = 0;
            return;
        case 5:
            nextState = 3;
            return;
        // The spell list opens in battle only at round start with no spell pending.
        // spellsReturnState brings it back to battle.
        case 6: if (roundStart && !spellPending) { nextState = 18; spellsReturnState = 6; return; }
            break;

        case 19:
            nextState = returnState;
            return;
        case 17:
        case 18:
        case 2:
            handleFire(false);
            // A nextState of -100 left by handleFire stops the hand-off. Otherwise the current
            // screen is stored in returnState so state 19 can return to it.
            if (nextState == -100) return;
            returnState = screenState;
            nextState = 19;
            return;

        case 13:
            nextState = 6;
            return;

        // The left half of the board addresses leftGoods and the right half addresses rightGoods.
        // Both lists hold (type, count) byte pairs, so length >> 1 is the entry count.
        case 3: if (cursorX < boardCols / 2) {
                tradeFrom = 0;
                // Three entries per row. On the right side tradeCol is offset by 3 because its
                // columns start after the left three.
                if ((tradeIndex = (byte)(tradeCol + (tradeRow + listScroll) * 3)) >= leftGoods.length >> 1)
                    return;
            } else {
                tradeFrom = 1;
                if ((tradeIndex = (byte)(tradeCol - 3 + (tradeRow + rightListScroll) * 3)) >= rightGoods.length >> 1)
                    return;
            }
            nextState = 5;
            return;

        case 0:
            if (!busy && !centering && !overviewShown) {
                nextState = 15;
                // The last two bytes of pathBuffer are the path's end cell. They are kept in
                // targetX and targetY before the buffer is dropped.
                if (pathBuffer != null) {
                    targetX = pathBuffer[pathBuffer.length - 2];
                    targetY = pathBuffer[pathBuffer.length - 1];
                    pathBuffer = null;
                }
            }
            return;
        }
    }

    /**
     * Right soft key for each screen, mostly backing out to the map, menu or return screen. It
     * also commits trades and steps the trade amount.
     */
    private static void handleRightSoftKey() {

        if (guardAe != Checksums.guardValues[0x7]) return;

        switch (screenState) {
        case 0:
            if (!busy && !centering && !overviewShown) {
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
            // Leaving these screens clears the detail text and its lines so they are not redrawn
            // on the map.
            detailText = null;
            detailLines = null;
            nextState = 0;
            return;
        case 24:
        case 25:
            if (turnOwner != 0)
                nextMapTurn();
            nextState = returnState;
            return;
        case 16: detailText = null; detailLines = null; nextState = returnState; return;
        case 13: nextState = 6; break;
        case 10: saveSettings(); nextState = 1; return;
        // The battle menu opens only on a player actor's turn. chosenIndex takes the raw actor
        // index under the cursor (side -1 never adds 110).
        case 6: if (selectedIndex < getSlotCount(0)) { buildMoveMap(); chosenIndex = findActorAt(-1, cursorX, cursorY); nextState = 13; return; }
            return;
        case 12: saveSettings(); nextState = 0; return;
        // slotOffsets holds an (x, y) pair per slot, so slot n starts at index 2n.
        case 3: short x1 = slotOffsets[(0 + leftSlot) * 2];
            short y1 = slotOffsets[(0 + leftSlot) * 2 + 1];
            int top = (leftGoods.length / 2) - y1;

            // The edited leftGoods replace the slot's old entries, and shiftSlots moves later
            // offsets by the size change. The left side is written first, so the right slot's
            // offset read below already includes that shift.
            slotEntries = insertBytes(slotEntries, leftGoods, x1, y1, 2);
            shiftSlots(0 + leftSlot, top, 2);

            // A negative offset is read as unsigned by adding 256.
            int x2 = slotOffsets[rightSlot * 2] + (slotOffsets[rightSlot * 2] >= 0 ? 0 : 256);
            short y2 = slotOffsets[rightSlot * 2 + 1];
            int bottom = (rightGoods.length / 2) - y2;

            slotEntries = insertBytes(slotEntries, rightGoods, x2, y2, 2);
            shiftSlots(rightSlot, bottom, 2);
            nextState = 0;
            return;

        case 9:
        case 8:
            nextState = 1;
            return;

        case 18:
            nextState = spellsReturnState;
            return;
        case 19:
            nextState = returnState;
            return;
        case 5: if (tradeAmount == 0) return;
            // tradeFrom 0 moves items from leftGoods to rightGoods and adds tradeCost to gold.
            // tradeFrom 1 moves them the other way and subtracts it.
            if (tradeFrom == 0) {
                boolean found = false;
                for (int j = 0; j < rightGoods.length / 2; j++) {
                    if (rightGoods[j * 2] == leftGoods[tradeIndex * 2]) { found = true; rightGoods[j * 2 + 1] = (byte)(rightGoods[j * 2 + 1] + tradeAmount); break; }
                }
                if (!found) {
                    rightGoods = resizeByteArray(rightGoods, rightGoods.length + 2);
                    rightGoods[rightGoods.length - 2] = leftGoods[tradeIndex * 2];
                    rightGoods[rightGoods.length - 1] = tradeAmount;
                }
                // Moving the whole stack removes its pair and resets the list scroll.
                if (tradeAmount >= leftGoods[tradeIndex * 2 + 1]) {
                    leftGoods = removeRecord(leftGoods, tradeIndex, 2);
                    listScroll = 0;
                } else {
                    leftGoods[tradeIndex * 2 + 1] = (byte)(leftGoods[tradeIndex * 2 + 1] - tradeAmount);
                }
                gold += tradeCost;
            } else {
                boolean found = false;
                for (int j = 0; j < leftGoods.length / 2; j++) {
                    // A stack in leftGoods takes the amount only if its count stays at or below
                    // 120. Otherwise a separate stack is appended.
                    if (leftGoods[j * 2] == rightGoods[tradeIndex * 2] && leftGoods[j * 2 + 1] + tradeAmount <= 120) {
                        found = true; leftGoods[j * 2 + 1] = (byte)(leftGoods[j * 2 + 1] + tradeAmount); break;
                    }
                }
                if (!found) {
                    leftGoods = resizeByteArray(leftGoods, leftGoods.length + 2);
                    leftGoods[leftGoods.length - 2] = rightGoods[tradeIndex * 2];
                    leftGoods[leftGoods.length - 1] = tradeAmount;
                }
                if (tradeAmount >= rightGoods[tradeIndex * 2 + 1]) {
                    rightGoods = removeRecord(rightGoods, tradeIndex, 2);
                    rightListScroll = 0;
                } else {
                    rightGoods[tradeIndex * 2 + 1] = (byte)(rightGoods[tradeIndex * 2 + 1] - tradeAmount);
                }
                gold -= tradeCost;
            }
            nextState = 3;
            return;
        }
    }

    /**
     * Fire key for each screen. quiet is passed as false by every shown caller.
     */
    private static void handleFire(boolean quiet) {

        if (guardAd != Checksums.guardValues[0x6]) return;

        switch (screenState) {
        case 0:
            if (!centering && !busy) {
                // The end of the stored path is in map cells. Subtracting the scroll offset
                // (scrollX / tileWidth) compares it with the on-screen cursor. Tapping the same
                // end cell again starts the move instead of planning a new path.
                if (pathBuffer != null && cursorX == pathBuffer[pathBuffer.length - 2] - scrollX / tileWidth && cursorY == pathBuffer[pathBuffer.length - 1] - scrollY / tileHeight) {
                    busy = centering = true;
                }
                if (busy) break;
                reachMapStale = true;
                // Screen cursor plus scroll offset gives the map cell. For example, scrollX 64
                // with tileWidth 16 and cursor 3 gives column 7.
                if ((pathBuffer = findPath(
                    mapGrid, reachMap,
                    getItemX(turnOwner),
                    getItemY(turnOwner),
                    (byte)(cursorX + scrollX / tileWidth),
                    (byte)(cursorY + scrollY / tileHeight)
                )) != null) {
                    viewDirty = true;
                    return;
                }
                break;
            }
            return;

        case 23:
        case 12:
        case 10:
        // These screens treat fire as the left soft key.
        case 1: handleLeftSoftKey(); return;
        case 18:
        case 17:
        // The list index counts row by row from the scrolled position, with listScroll as the
        // scroll.
        case 2: byte slot = (byte)(listCols * (listRow + listScroll) + listCol);
            detailText = null;

            if (screenState == 2 || screenState == 18) {
                // Screen 2 reads list 1 and screen 18 reads list 2 through getSlotStart/getSlotCount.
                // Screen 17 below uses list 0. slotEntries entries are (type, count) pairs.
                byte list = (byte)(screenState != 2 ? 2 : 1);
                if (slot > getSlotCount(0 + list) - 1) return;
                chosenIndex = (short)(slot * 2 + getSlotStart(0 + list));
                byte type = slotEntries[chosenIndex];
                infoCount = slotEntries[chosenIndex + 1];
                // goodsInfo has 4 bytes per type. Bytes 1 and 2 are read as unsigned.
                infoIcon = goodsInfo[type * 4];
                nameTextId = toUnsignedByte(goodsInfo[type * 4 + 1]);
                descTextId = toUnsignedByte(goodsInfo[type * 4 + 2]);
            } else {
                if (slot > getSlotCount(0) - 1) return;
                // pickedEntry -1 means no source stack is chosen yet. With one chosen, picking
                // another stack of the same type merges the two.
                if (!quiet && pickedEntry != -1) {
                    // Merging two stacks of one type: the picked stack takes up to the leadership
                    // cap, and any overflow stays in the other. Example: cap 50 with 40 and 30
                    // leaves 50 and 20.
                    if (pickedEntry != slot && slotEntries[slot * 2] == slotEntries[pickedEntry * 2]) {
                        byte limit = (byte)(getLeadership() <= 4 ? 25 * (getLeadership() + 1) : 125);
                        if (slotEntries[pickedEntry * 2 + 1] + slotEntries[slot * 2 + 1] > limit) {
                            slotEntries[slot * 2 + 1] = (byte)(slotEntries[pickedEntry * 2 + 1] + slotEntries[slot * 2 + 1] - limit);
                            slotEntries[pickedEntry * 2 + 1] = limit;
                        } else {
                            slotEntries[pickedEntry * 2 + 1] += slotEntries[slot * 2 + 1];
                            removeRange(0, slot * 2, 2);
                            listScroll = 0;
                        }
                        pickedEntry = -1;
                        needsRedraw = true;
                    }
                    return;
                } else {
                    chosenIndex = (short)(slot * 2 + getSlotStart(0));
                    buildUnitInfo(slotEntries[chosenIndex], slotEntries[chosenIndex + 1], attackBonus, getDefenseBonus());
                }
            }
            returnState = screenState;
            nextState = 16;
            return;
        case 7:
        // A dialogue closes on fire only after it has been drawn once.
        case 11: if (!needsRedraw) {
                nextState = returnState;
                return;
            }
            break;
        case 3:
            byte itemType;
            if (cursorX < boardCols / 2) {
                if (leftGoods == null || leftGoods.length == 0) return;
                if ((tradeIndex = (byte)(tradeCol + (tradeRow + listScroll) * 3)) * 2 > leftGoods.length - 1) return;
                itemType = leftGoods[tradeIndex * 2];
                infoCount = leftGoods[tradeIndex * 2 + 1];
            } else {
                if (rightGoods == null || rightGoods.length == 0) return;
                if ((tradeIndex = (byte)(tradeCol - 3 + (tradeRow + rightListScroll) * 3)) * 2 > rightGoods.length - 1) return;
                itemType = rightGoods[tradeIndex * 2];
                infoCount = rightGoods[tradeIndex * 2 + 1];
            }
            infoIcon = goodsInfo[itemType * 4];
            nameTextId = toUnsignedByte(goodsInfo[itemType * 4 + 1]);
            descTextId = toUnsignedByte(goodsInfo[itemType * 4 + 2]);
            returnState = 3;
            nextState = 16;
            return;
        case 5:
            // amountRow 1 counts down to no lower than 0. Otherwise the count rises up to the
            // stack size. When tradeFrom is 1 it rises only while gold covers the price of one more
            // unit.
            if (amountRow == 1) {
                if (tradeAmount > 0) tradeAmount--;
            } else if (tradeFrom == 0 && tradeAmount < leftGoods[tradeIndex * 2 + 1]
                    || tradeFrom == 1 && tradeAmount < rightGoods[tradeIndex * 2 + 1] && unitPrice * (tradeAmount + 1) <= gold) {
                tradeAmount++;
            }
            tradeCost = (short)(tradeAmount * unitPrice);
            return;
        case 6: if (spellPending) {
                short actor;
                // A findActorAt result of exactly 100 is handled apart from all other values.
                // Whether it qualifies depends on whether pickedEntry is 0.
                if ((actor = findActorAt(turnOwner, cursorX, cursorY)) != 100 && pickedEntry != 0 || actor == 100 && pickedEntry == 0) {
                    if ((pickedEntry == 4 && actor > 100) || (pickedEntry == 3 && actor < 100)) return;
                    spellPending = false;
                    roundStart = false;
                    spellAnimating = true;
                } else return;
            } else if (!busy && !shooting && actorMoved) {
                short unitType = actorStats[selectedIndex * 2];
                short actor = findActorAt(turnOwner, cursorX, cursorY);

                // A move is tried when the cell is reachable or holds an opponent.
                if (reachMap[cursorX][cursorY] > 0 || actor < 100) {
                    reachMap = buildBattleMap();
                    // Each path step takes two bytes. The move is allowed only if the steps fit
                    // within half of byte 4 of the unit's unitInfo row, which has unitInfoSize bytes
                    // per type. For example, a value of 8 allows 4 steps.
                    if ((pathBuffer = findPath(null, reachMap, actorPositions[selectedIndex * 2], actorPositions[selectedIndex * 2 + 1], (byte)cursorX, (byte)cursorY)) != null && pathBuffer.length / 2 <= unitInfo[unitType * unitInfoSize + 4] >> 1) {
                        busy = true;
                        boardDirty = actorMoved = false;
                    } else {
                        if (isRanged(unitType)) {
                            planPath();
                            // A target closer than 100 that cannot be reached in one step is
                            // remembered in targetActor, and the actor is flagged with state 2.
                            if (actor < 100 && (pathBuffer == null || pathBuffer.length > 2)) {
                                targetActor = actor;
                                shooting = true;
                                animStates[selectedIndex] = 2;
                                boardDirty = actorMoved = false;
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
        // Battle menu: row 0 shows the info of the actor under the cursor, row 1 retreats, row 2
        // skips the current actor.
        case 13: if (menuRow == 0) {
                if (chosenIndex != 100) {
                    byte perTile = unitInfo[actorStats[chosenIndex * 2] * unitInfoSize + 2];
                    buildUnitInfo(actorStats[chosenIndex * 2], (short)((actorStats[chosenIndex * 2 + 1] + perTile - 1) / perTile), attackBonuses[actorStats[chosenIndex * 2]],
                            defenseBonuses[actorStats[chosenIndex * 2]]);
                    returnState = 6;
                    nextState = 16;
                    return;
                }
                break;
            }
            if (menuRow == 1) {
                // Retreat is allowed against items above 44. collectLosses(2) halves every
                // surviving stack larger than one, and the map turn resumes.
                if (contactItem > 44) {
                    collectLosses(2);
                    if ((turnOwner = turnBeforeBattle) != 0) nextMapTurn();
                    pickedEntry = -1;
                    nextState = 0;
                    return;
                }
                showDialogue(303, (short)6, (byte)2);
                return;
            }
            if (menuRow == 2) {
                nextState = 6;
                nextActor();
                savedBattleX = actorPositions[selectedIndex * 2];
                savedBattleY = actorPositions[selectedIndex * 2 + 1];
                return;
            }
            break;
        case 14:
            int[] bounds;
            // rows that fit on one page, less one
            int step = ((bounds = getAreaBounds(textAreas, 2))[3] - bounds[1]) / getLineHeight() - 1;
            // Each press scrolls one page. Once the next page would reach the end, choicePhase
            // moves on so the following press picks an option instead.
            if (choicePhase == 0) {
                if (promptScroll + step < textLines.length - step - 1) {
                    promptScroll += step;
                } else {
                    promptScroll += step;
                    choicePhase++;
                }
                promptDirty = true;
            } else {
                // The chosen option's event runs on the next frame through runEvent.
                pendingEvent = optionEvents[optionIndex];
            }
            return;
        // Map menu rows open stats, items, spells, army, quests, the overview, or end the turn.
        case 15: if (menuRow == 0) { nextState = 4; return; }
            if (menuRow == 1) { listScroll = 0; nextState = 2; return; }
            if (menuRow == 2) { listScroll = 0; nextState = 18; spellsReturnState = 0; return; }
            if (menuRow == 3) { pickedEntry = -1; listScroll = 0; nextState = 17; return; }
            if (menuRow == 4) { nextState = 21; return; }
            if (menuRow == 5) { overviewShown = true; overviewStep = 0; viewDirty = true; nextState = 0; return; }
            if (menuRow == 6) { endTurnStep = 1; nextState = 0; return; }
            break;
        case 19: if (menuRow == 0) {
                // Row 0 on the army confirm screen picks the stack for merging only when another
                // stack of the same type exists.
                if (returnState == 17) {
                    for (int j = 0; j < getSlotCount(0); j++) {
                        if (slotEntries[j * 2] == slotEntries[chosenIndex] && j != chosenIndex / 2) {
                            pickedEntry = (byte)(chosenIndex / 2);
                            nextState = 17;
                        }
                    }
                } else {
                    nextState = 16;
                }
            } else if (menuRow == 1) {
                if (returnState == 17) {
                    // Split: a new entry at the end of slot 0 gets half, rounded up, and the
                    // original keeps the rest. For example, 7 becomes 4 and 3.
                    if (getSlotCount(0) < 5) {
                        slotEntries = insertBytes(slotEntries, copyByteRange(slotEntries, chosenIndex, 1, 2), slotOffsets[0] + slotOffsets[1] * 2, 0, 2);
                        shiftSlots(0, 1, 2);
                        slotEntries[(getSlotCount(0) - 1) * 2 + 1] = (byte)(slotEntries[chosenIndex + 1] / 2 + (slotEntries[chosenIndex + 1] % 2 == 1 ? 1 : 0));
                        slotEntries[chosenIndex + 1] = (byte)(slotEntries[chosenIndex + 1] / 2);
                        listScroll = 0;
                        nextState = 17;
                    } else {
                        showDialogue(313, (short)17, (byte)2);
                    }
                } else if (returnState == 18 && spellsReturnState == 6) {
                    pickedEntry = slotEntries[chosenIndex];
                    if (!cloneCast || pickedEntry != 4) {
                        int tier = 0;
                        if (pickedEntry == 0 || pickedEntry == 1 || pickedEntry == 5 || pickedEntry == 8 || pickedEntry == 27) tier = 0;
                        if (pickedEntry == 2 || pickedEntry == 6 || pickedEntry == 9 || pickedEntry == 17) tier = 1;
                        if (pickedEntry == 3 || pickedEntry == 4 || pickedEntry == 7 || pickedEntry == 10) tier = 2;
                        // A tier needs at least 5 * tier hero levels and costs 10 * (3 * tier + 1)
                        // mana: 10, 40 or 70.
                        if (heroLevel / 5 < tier) {
                            showDialogue(320, returnState, (byte)2);
                        } else if (mana < 10 * (tier + 1 + 2 * tier)) {
                            showDialogue(319, returnState, (byte)2);
                        } else {
                            mana -= 10 * (tier + 1 + 2 * tier);
                            // The last charge removes the spell's entry, and otherwise one is used
                            // up.
                            if (infoCount == 1) {
                                removeRange(2, chosenIndex, 2);
                            } else {
                                slotEntries[chosenIndex + 1]--;
                            }
                            spellPending = true;
                            spellOnAll = false;
                            animStep = 0;
                            nextState = spellsReturnState;
                        }
                    }
                } else {
                    nextState = 16;
                }
            } else if (menuRow == 2) {
                // Text 312 is wrapped for the screen 22 confirmation.
                textLines = wrapText(312, 152);
                nextState = 22;
                return;
            }
            break;
        case 20: if (menuRow == 2) {
                // The currentLevel is written into the bits above bit 10 while the low 10 bits of
                // itemData[1] are kept.
                itemData[1] = (short)(itemData[1] & 1023 | currentLevel << 10);
                menuOffset = 2 - menuVariant;
                nextState = 1;
            }
            if (menuRow == 0) {
                itemData[1] = (short)(itemData[1] & 1023 | currentLevel << 10);
                saveGame();
                showDialogue(314, (short)0, (byte)2);
            }
            if (menuRow == 1) { loadGame(false); pendingLevel = (byte)(itemData[1] >> 10); return; }
            break;
        case 22: if (menuRow == 0) {
                // returnState selects the list the item is removed from: 2 for list 1, 18 for list 2
                // and 17 for list 0.
                if (returnState == 2) {
                    removeRange(1, chosenIndex, 2);
                } else if (returnState == 18) {
                    removeRange(2, chosenIndex, 2);
                } else if (returnState == 17) {
                    listScroll = 0;
                    removeRange(0, chosenIndex, 2);
                }
            }
            nextState = returnState;
            break;
        }
    }


    /**
     * Called by the platform when the canvas is shown again. It backs out of screens 19, 13, 15
     * and 20, closes the overview, forces a redraw and reads the settings again.
     */
    public final void showNotify() {
        if (gateFive != Checksums.guardValues[5]) {
            return;
        }
        if (screenState == 19) {
            nextState = returnState;
        }
        if (screenState == 13) {
            nextState = 6;
        }
        if (screenState == 15 || screenState == 20) {
            nextState = 0;
        }
        // Runs after the screen-state mapping, so an open world overview overrides any nextState set above.
        if (overviewShown) {
            levelsPerRow = 2;
            nextState = 0;
            loadScreen(nextState);
            overviewShown = false;
        }
        needsRedraw = true;
        loadSettings();
    }


    /**
     * Turns slot 0 into the surviving army after a battle and returns the lost units as (type,
     * amount) pairs. Dead stacks are dropped whole, and survivors keep their unit count divided by
     * divisor, except single units.
     */
    private static short[] collectLosses(int divisor) {
        if (gateFive != Checksums.guardValues[5]) {
            return null;
        }
        // Clearing the clone flag makes getSlotCount(0) count only the real stacks again.
        cloneCast = false;
        int removed = 0;
        int keptCount = 0;
        byte kept[] = new byte[10];
        short losses[] = new short[0];

        for (int slot = 0; slot < getSlotCount(0); slot++) {
            // actorStats and slotEntries hold two entries per slot: an id, then an amount. A slot
            // whose amount is 0 or less is dropped whole.
            if (actorStats[slot * 2 + 1] <= 0) {
                losses = insertShorts(losses, new short[]{
                    slotEntries[slot * 2],
                    slotEntries[slot * 2 + 1]
                }, losses.length, 1, 0);

                removed++;
            } else {
                kept[(slot - removed) * 2] = (byte) actorStats[slot * 2];
                byte stackSize = unitInfo[actorStats[slot * 2] * unitInfoSize + 2];
                int stacks = (actorStats[slot * 2 + 1] + stackSize - 1) / stackSize;
                // Example: value 45 with per-unit 10 gives 5 units, kept as 5 with divisor 1 and 2
                // with divisor 2.
                kept[(slot - removed) * 2 + 1] = (byte) (stacks <= 1 ? stacks : stacks / divisor);

                // Whatever the cell holds beyond the kept stacks is added to the losses.
                if (slotEntries[slot * 2 + 1] > kept[(slot - removed) * 2 + 1]) {
                    losses = insertShorts(losses, new short[]{
                        slotEntries[slot * 2],
                        (short) (slotEntries[slot * 2 + 1] - kept[(slot - removed) * 2 + 1] * 1)
                    }, losses.length, 1, 0);
                }
                keptCount++;
            }
        }

        byte trimmed[] = resizeByteArray(kept, keptCount * 2);
        // Slot 0's old entries are replaced by the kept ones, and the offsets of later slots move
        // by the change.
        slotEntries = insertBytes(slotEntries, trimmed, getSlotStart(0), getSlotCount(0), 2);
        shiftSlots(0, keptCount - getSlotCount(0), 2);
        return losses;
    }

    /**
     * Turns a raw key code into a game key using keyMap, or 0 for keys not listed.
     */
    private static int toGameKey(int keyCode) {
        if (gateFive != Checksums.guardValues[5]) {
            return 0;
        }
        // keyMap holds key/value byte pairs, and the first matching key wins. An odd trailing
        // byte is ignored.
        for (int j = 0; j < keyMap.length / 2 / 1; j++) {
            if (keyMap[j * 2] == keyCode) {
                return keyMap[j * 2 + 1];
            }
        }

        return 0;
    }

    public static final void runCommand(int command) {
        if (gateSeven != Checksums.guardValues[6]) {
            return;
        }
        threadCommand = command;
        (new Thread(instance)).start();
        // Spins until run() has copied threadCommand and reset it to zero, so a second call cannot
        // overwrite the value before the new thread has read it. If run() returns at its gate
        // check, threadCommand is never cleared and this loop does not end.
        while (threadCommand != 0) {
            Thread.yield();
        }
    }

    public final void run() {
        if (gateSix != Checksums.guardValues[7]) {
            return;
        }
        int i = threadCommand;
        threadCommand = 0;
        // Lowest thread priority, so loading and repainting yield to the event thread.
        Thread.currentThread().setPriority(1);
        while (!GameMidlet.quitting) {
            // -2 loads resources one step per pass, -1 keeps repainting
            switch (i) {
                // Each pass does one loading step for the current loadStep, then advances it.
                // Slots 2 and 3 do no work, and a negative loadStep stops loading. Any failure
                // here ends the application.
                case -2:
                    synchronized (this) {
                        try {
                            if (loadStep >= 0) {
                                if (loadStep == 0) {
                                    loadMusic();
                                }
                                if (loadStep == 1) {
                                    loadTextAndSprites();
                                }
                                if (loadStep == 4) {
                                    loadTileTables();
                                }
                                if (loadStep == 5) {
                                    // Resource i0: a count byte, then for each layout its columns,
                                    // rows and column bytes.
                                    DataInputStream datainputstream = openResource("i0");
                                    byte frameSets = datainputstream.readByte();
                                    layouts = new byte[frameSets][][];

                                    for (int j = 0; j < frameSets; j++) {
                                        byte frames[][] = layouts[j] = new byte[datainputstream.readShort()]
                                                [datainputstream.readShort()];

                                        for (int k = 0; k < frames.length; k++) {
                                            frames[k] = readBytes(datainputstream, frames[0].length);
                                        }

                                    }

                                    datainputstream.close();
                                }
                                if (loadStep == 6) {
                                    DataInputStream imageStream = openResource("im");
                                    // Resource im: an image count, count + 1 int offsets, then the
                                    // image files back to back. Image n goes to slot n + 4.
                                    int imageCount = imageStream.readUnsignedShort();
                                    int offsets[] = new int[imageCount + 1];

                                    for (int l = 0; l <= imageCount; l++) {
                                        offsets[l] = imageStream.readInt();
                                    }

                                    for (int image = 0; image < imageCount; image++) {
                                        byte imageBytes[] = new byte[offsets[image + 1] - offsets[image]];
                                        imageStream.read(imageBytes);
                                        images[image + 1 + 3] = Image.createImage(imageBytes, 0, imageBytes.length);
                                    }

                                    imageStream.close();

                                }
                                if (loadStep == 7) {
                                    loadSettings();
                                }
                                if (loadStep == 8) {
                                    // Loads the font image into slot 3.
                                    loadImage(3 + 1 - 1 + 0);
                                }
                                if (loadStep == 9) {
                                    // Created with the static block's sizes, 24 by 28 tiles of 8
                                    // pixels, so 192 by 224 pixels. That covers every board
                                    // loadMap can set up.
                                    backBuffer = Image.createImage(boardCols * tileWidth, boardRows * tileHeight);
                                    bufferGraphics = backBuffer.getGraphics();
                                    needsRedraw = true;
                                }
                                loadStep++;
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
                            Thread.sleep(50L);
                        } catch (InterruptedException e) {
                        }
                        break;
                    }
            }
            Thread.yield();
        }
    }

    /**
     * Writes the bytes as record 1 of storeName. If setRecord fails, as in a new store, the bytes
     * are added instead, and the first added record gets id 1.
     */
    private static void saveRecord(ByteArrayOutputStream bytearrayoutputstream, String storeName) {
        if (gateSeven != Checksums.guardValues[6]) {
            return;
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
            try {
                recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            } catch (RecordStoreException e) {
                recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            } finally {
                recordstore.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Settings record S: sound, vibration, difficulty, moveSpeed and gridShown, in the order
     * loadSettings reads them.
     */
    private static void saveSettings() {
        if (gateFour != Checksums.guardValues[4]) {
            return;
        }
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeBoolean(Entity.soundEnabled);
            dataoutputstream.writeBoolean(Entity.vibrationEnabled);
            dataoutputstream.writeByte(difficulty);
            dataoutputstream.writeByte(moveSpeed);
            dataoutputstream.writeBoolean(gridShown);
            saveRecord(bytearrayoutputstream, "S");
        } catch (IOException e) {
        }
    }

    /**
     * A missing store leaves the current settings. A short or broken record applies whatever was
     * read before the error.
     */
    private static void loadSettings() {
        if (gateFour != Checksums.guardValues[4]) {
            return;
        }
        if (!recordExists("S")) {
            return;
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore("S", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            // The record is a copy, so the store is closed before a short record can throw.
            recordstore.closeRecordStore();
            Entity.setSoundEnabled(datainputstream.readBoolean());
            Entity.setVibrationEnabled(datainputstream.readBoolean());
            difficulty = datainputstream.readByte();
            moveSpeed = datainputstream.readByte();
            gridShown = datainputstream.readBoolean();
        } catch (Exception exception) {
        }
    }

    /**
     * Game record G: difficulty, name, stats, moves used, the visited and quest arrays, all of
     * itemData, slotEntries and slotOffsets, in the order loadGame reads them. The numbers are
     * written as 16-bit values.
     */
    private static void saveGame() {
        if (gateZero != Checksums.guardValues[0]) {
            return;
        }
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(difficulty);
            dataoutputstream.writeByte(playerName.length);
            dataoutputstream.write(playerName);
            dataoutputstream.writeShort(gold);
            dataoutputstream.writeShort(mana);
            dataoutputstream.writeShort(experience);
            dataoutputstream.writeByte(heroLevel);
            dataoutputstream.writeShort(nextLevelExperience);
            dataoutputstream.writeByte(leadership);
            dataoutputstream.writeByte(attackBonus);
            dataoutputstream.writeByte(defenseBonus);
            dataoutputstream.writeByte(magic);
            dataoutputstream.writeShort(movesUsed);
            dataoutputstream.writeByte(levelVisited.length);
            dataoutputstream.write(levelVisited);
            dataoutputstream.writeByte(questStates.length);
            dataoutputstream.write(questStates);
            // Keeps the low 10 bits (0..1023) and puts currentLevel above them. For example, 300
            // with currentLevel 2 becomes 300 | 2048 = 2348.
            itemData[1] = (short) (itemData[1] & 1023 | currentLevel << 10);
            dataoutputstream.writeShort(itemData.length);

            for (int i = 0; i < itemData.length; i++) {
                dataoutputstream.writeShort(itemData[i]);
            }

            dataoutputstream.writeShort(slotEntries.length);
            dataoutputstream.write(slotEntries);
            dataoutputstream.writeShort(slotOffsets.length);

            for (int i = 0; i < slotOffsets.length; i++) {
                dataoutputstream.writeShort(slotOffsets[i]);
            }

            saveRecord(bytearrayoutputstream, "G");
        } catch (IOException e) {
        }
    }

    /**
     * Reads the G record. difficultyOnly reads just the first byte, and otherwise the jar data is
     * reloaded first and then replaced by the saved values.
     */
    private static void loadGame(boolean difficultyOnly) {
        if (gateThree != Checksums.guardValues[3]) {
            return;
        }
        if (!recordExists("G")) {
            return;
        }
        if (!difficultyOnly) {
            loadUnitData();
            loadScriptData();
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore("G", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            // The record is a copy, so the store is closed before a short record can throw.
            recordstore.closeRecordStore();
            difficulty = datainputstream.readByte();
            // A true difficultyOnly only peeks at the saved difficulty. It skips the tile and sprite reload
            // and leaves the rest of the state untouched.
            if (difficultyOnly) {
                return;
            }
            playerName = readBytes(datainputstream, datainputstream.readByte());
            gold = datainputstream.readShort();
            mana = datainputstream.readShort();
            experience = datainputstream.readShort();
            heroLevel = datainputstream.readByte();
            nextLevelExperience = datainputstream.readShort();
            leadership = datainputstream.readByte();
            attackBonus = datainputstream.readByte();
            defenseBonus = datainputstream.readByte();
            magic = datainputstream.readByte();
            movesUsed = datainputstream.readShort();
            levelVisited = readBytes(datainputstream, datainputstream.readByte());
            questStates = readBytes(datainputstream, datainputstream.readByte());
            itemData = readShorts(datainputstream, datainputstream.readShort());
            slotEntries = readBytes(datainputstream, datainputstream.readShort());
            slotOffsets = readShorts(datainputstream, datainputstream.readShort());
            eventBlock = 0;
            eventBlockLength = 0;
            eventBlockIndex = 0;
        } catch (Exception exception) {
        }
    }

    /**
     * Opens the store without creating it. A missing store throws, which gives false.
     */
    private static boolean recordExists(String storeName) {
        if (gateOne != Checksums.guardValues[1]) {
            return false;
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore(storeName, false);
            recordstore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resource r holds, in order: text offsets, glyphs, glyph tables, glyph height, space width,
     * kerning, frames, sprite starts and sprite parts. The large-glyph bitmap comes from p0.
     */
    private static void loadTextAndSprites() {
        if (gateFive != Checksums.guardValues[5]) {
            return;
        }
        DataInputStream datainputstream = null;
        try {
            datainputstream = openResource("r");
            textOffsets = readShorts(datainputstream, datainputstream.readUnsignedShort());
            textGlyphs = readShorts(datainputstream, datainputstream.readUnsignedShort());
            int i = datainputstream.readUnsignedShort();
            System.out.println("number : " + i);
            glyphOffsetX = readBytes(datainputstream, i);
            glyphOffsetY = readBytes(datainputstream, i);
            glyphWidths = readBytes(datainputstream, i);
            glyphHeight = datainputstream.readByte();
            spaceWidth = datainputstream.readByte();
            glyphKerning = datainputstream.readByte();
            images[0] = loadImage(0);
            int j = datainputstream.readShort();
            int k = 0;
            frameImages = new byte[j];
            frameRects = new short[j << 2];
            frameMirrored = new short[j];
            for (k = 0; k < j; k++) {
                frameImages[k] = datainputstream.readByte();
                frameRects[(k << 2) + 0] = datainputstream.readShort();
                frameRects[(k << 2) + 1] = datainputstream.readShort();
                frameRects[(k << 2) + 2] = datainputstream.readShort();
                frameRects[(k << 2) + 3] = datainputstream.readShort();
                frameMirrored[k] = datainputstream.readShort();
            }

            spriteStarts = new short[datainputstream.readShort()];
            for (k = 0; k < spriteStarts.length; k++) {
                spriteStarts[k] = datainputstream.readShort();
            }

            // Each part keeps four slots, but three shorts are read per part and the fourth stays
            // 0.
            spriteParts = new short[datainputstream.readShort() << 2];

            for (k = 0; k < spriteParts.length >> 2; k++) {
                spriteParts[(k << 2) + 0] = datainputstream.readShort();
                spriteParts[(k << 2) + 1] = datainputstream.readShort();
                spriteParts[(k << 2) + 2] = datainputstream.readShort();
            }

            datainputstream.close();
            datainputstream = openResource("p0");
            fontBitmap = readBytes(datainputstream, datainputstream.available());
            datainputstream.close();
            System.out.println(fontBitmap.length);
        } catch (Exception exception) {
        }
    }

    /**
     * Creates one Entity for each of the files 0.mid to 6.mid. A failure leaves tracks partly
     * filled.
     */
    private static void loadMusic() {
        if (gateTwo != Checksums.guardValues[2]) {
            return;
        }
        try {
            GameCanvas.tracks = new Entity[7];

            for (int i = 0; i < 7; i++) {
                GameCanvas.tracks[i] = new Entity(
                    String.valueOf(i) + ".mid");
            }

        } catch (Exception e) {
        }
    }


}
