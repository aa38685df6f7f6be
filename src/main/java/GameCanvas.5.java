import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static final int[] primaryTable;
    private static final int[] secondaryTable;
    public static final GameCanvas instance;
    public static boolean needsRedraw;            // if screen wants to be repainted
    public static boolean paused;
    public static byte    graphicsMode;
    public static short   screenState;            // current screen
    public static short   nextState;              // the next screen to be assigned to "screenState" (-100 when none is pending)
    public static byte    cursorDir;              // -100 when unset
    public static short[] animationFrames;
    public static short[] summaryLines;
    public static int     listScroll;
    public static int     listCursor;
    public static boolean isRunning;
    public static boolean isLoaded;
    private static short  busyFlag;
    private static byte[] pathBuffer;             // result of "findPath()"
    private static byte   targetCol;
    private static byte   targetRow;
    private static short  ballX;
    private static short  ballY;
    private static short  selectedIndex;
    private static short  ballVy;
    private static long   startTime;
    private static short  comboCount;
    private static int    savedPlayerX;
    private static int    savedPlayerY;
    public static int     playerX;               // scroll position of the board in pixels
    public static int     playerY;
    private static int    cameraX;               // first tile column / row currently drawn into the back buffer
    private static int    cameraY;
    private static int    mapWidth;              // ring buffer column / row that holds the first tile
    private static int    mapHeight;
    private static int    levelWidth;
    private static int    levelHeight;
    private static int    savedCursorX;
    private static int    savedCursorY;
    private static int    savedGameCursorX;
    private static int    savedGameCursorY;
    public static int     tileWidth;             // width of each tile
    public static int     tileHeight;            // height of each tile
    public static int     boardTop;
    public static int     boardLeft;
    public static short[][] dataTableA;
    public static short[][] collisionGrid;
    public static short[][] dataTableC;
    public static short[][] activeEdgeTable;
    private static int    boardCols;             // number of columns of tiles on the board
    private static int    boardRows;             // number of rows of tiles on the board
    private static int[]  columnHeights;         // map column held by each ring buffer column
    private static int[]  frameTimes;            // map row held by each ring buffer row
    public static byte    difficulty2;
    public static byte    friction;
    public static byte[][] mapGrid;              // map data
    public static byte[][] blockMap;
    public static short   mapOffsetX;            // map columns
    public static short   mapHeight2;            // map rows
    public static byte[][][] animFrames;
    public static byte[][][] cachedGrids;
    public static byte[]  tileData;
    private static short  bossHp;
    public static Image   backBuffer;            // back buffer image (used with double buffering)
    public static Graphics screenGraphics;       // double buffering graphics object
    private static byte[] cellsTypeOne;
    private static byte[] cellsTypeFour;
    private static byte[] cellsTypeSeven;
    private static byte[] frameData;
    private static byte[] fontData;
    public static long    elapsedTicks;
    public static boolean busy;
    public static boolean dragging;
    public static boolean attackMode;
    public static int     bonusGold;
    public static int     enemiesKilled;
    public static byte[]  cellData;
    public static short[] cellOffsets2;
    public static byte[]  itemStates;
    public static byte[]  levelVisited;
    public static byte[]  startPositions;
    public static byte[]  blockedCells;
    public static int     selection;
    public static int     cursorX;
    public static int     cursorY;
    public static final int[] paletteColors;
    public static final int[] borderIndices;
    public static int[]   activeIndices;
    public static byte[]  levelTypeMap;
    private static byte[] collisionTable;
    private static byte[] collisionTableNormal;
    private static byte[] collisionTableLow;
    private static byte[] collisionTableHigh;
    public static Image[] images;
    private static short[] textOffsets;
    private static short[] frameSprites;
    public static int     currentFrame;
    public static boolean aiEnabled;
    public static boolean exitRequested2;
    public static int     savedSelection;
    public static short   lineOffset;
    public static int     segmentIndex;
    public static short[] actorFlags;
    public static boolean hideOverlay;
    public static int     pendingAction;
    public static short   menuRow;
    public static short   menuCol;
    public static int     menuTimer;
    public static boolean menuOpen;
    public static boolean menuClosing;
    public static int     gridCol;
    public static int     gridRow;
    public static byte    phase;
    public static byte    subPhase;
    public static short   phaseTimer;
    private static short[] inventoryText;
    private static short  messageId;
    public static boolean actorMoved;
    public static Entity[] buttons;

    // values matched against "Integrity.checks"; a method does nothing when its value does not match
    public static int check0 = 65182;
    public static int check1 = 14146;
    public static int check2 = 309;
    public static int check3 = 54460;
    public static int check4 = 65182;
    public static int check5 = 3641;
    public static int check7 = 13916;

   private static void applyStateChange()
   {
      if (check0 != Integrity.checks[0]) return;
      // A pending cursorDir becomes difficulty2 and cancels any pending screen. screenState -1
      // makes the next transition run initGame and reload the screen.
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
            initGame();
            break;
         // Leaving screens 0, 1 and 6 keeps the cursor, scroll and selection values that are
         // restored on the way back in.
         case 0:
            savedCursorX = cursorX;
            savedCursorY = cursorY;
            savedPlayerX = playerX;
            savedPlayerY = playerY;
            break;
         case 1:
            savedSelection = selection;
            break;
         case 6:
            savedGameCursorX = cursorX;
            savedGameCursorY = cursorY;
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
      activeIndices = paletteColors;
      actorFlags = new short[100];
      lineOffset = 0;
      // Screens 0 and 6 drop the text and area arrays built for other screens. activeIndices
      // becomes {0, 8, 176, 212}.
      if (nextState == 0 || nextState == 6)
      {
         animationFrames = null;
         summaryLines = null;
         inventoryText = null;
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
            resetActors();
            placeCamera();
            // A target with no path is cleared to -1, so the search is not repeated on the next
            // entry.
            if (busyFlag == 0 && targetCol != -1 && targetRow != -1)
            {
               attackMode = true;
               pathBuffer = findPath(mapGrid, blockMap, getActorX((short) 0), getActorY((short) 0), targetCol, targetRow);
               if (pathBuffer == null)
               {
                  targetCol = -1;
                  targetRow = -1;
               }
            }
            break;
         case 1:
            // While graphicsMode is 0, the key check is repeated on each entry. Once it is
            // nonzero, it is kept.
            if (graphicsMode == 0)
               graphicsMode = (byte) (checkKey("G") ? 1 : 0);
            selection = savedSelection;
            // The cursor starts at the end cell of the selected area record.
            cursorX = getSlotWidth(cellsTypeFour, selection);
            cursorY = getSlotHeight(cellsTypeFour, selection);
            pathBuffer = null;
            Entity.reset(0);
            break;
         case 2:
         case 18:
            comboCount = -1;
            listScroll = 0;
            break;
         case 3:
            // The list position is kept when returning from screens 5 and 16.
            if (screenState != 5 && screenState != 16)
            {
               listScroll = 0;
               listCursor = 0;
            }
            // Areas are numbered six per row. Example: gridCol 2, gridRow 1 selects record 8.
            cursorX = getSlotWidth(cellsTypeSeven, gridCol + 6 * gridRow);
            cursorY = getSlotHeight(cellsTypeSeven, gridCol + 6 * gridRow);
            break;
         case 4:
         case 23:
            actorFlags[0] = 1;
            elapsedTicks = 0L;
            selection = 0;
            break;
         case 5:
            subPhase = 0;
            phaseTimer = 0;
            phase = 0;
            dragging = false;
            break;
         case 6:
            boardTop = 8;
            dragging = false;
            ballVy = 100;
            ballX = (short) getTileX(startPositions[selectedIndex * 2], startPositions[selectedIndex * 2 + 1]);
            ballY = (short) getRowY(startPositions[selectedIndex * 2 + 1]);
            // A saved cursor of (0,0) counts as unset, so the cursor falls back to the start
            // position pair for selectedIndex.
            if (savedGameCursorX == 0 && savedGameCursorY == 0)
            {
               cursorX = startPositions[selectedIndex * 2];
               cursorY = startPositions[selectedIndex * 2 + 1];
            }
            else
            {
               cursorX = savedGameCursorX;
               cursorY = savedGameCursorY;
            }
            setupGameScreen();
            pendingAction = -1;
            actorMoved = true;
            break;
         case 7:
         case 11:
         case 22:
            // The text for currentFrame is split once and then marked used with -1.
            if (!aiEnabled && currentFrame != -1)
            {
               animationFrames = splitPathSegments(copyShortRange(frameSprites, textOffsets[currentFrame], 1, textOffsets[currentFrame + 1] - textOffsets[currentFrame]), textOffsets[currentFrame], 120);
               currentFrame = -1;
            }
            // animationFrames must already be set here when nextState is 7. More than 5 lines
            // switches to screen 11 and loads its map.
            if (nextState == 7 && animationFrames.length > 5)
            {
               nextState = 11;
               loadScreen(nextState);
            }
            lineOffset = 0;
            selection = 0;
            boardLeft = 16;
            // Centres the map vertically. Example: 20 rows of 8 pixels give (220 - 160) / 2 = 30.
            boardTop = (220 - mapHeight2 * tileHeight) / 2;
            break;
         case 8:
            animationFrames = loadTextLines(412, 152);
            break;
         case 9:
            animationFrames = loadTextLines(414, 152);
            break;
         case 10:
            dragging = false;
            cursorX = getSlotType(fontData, segmentIndex);
            cursorY = getSlotX(fontData, segmentIndex);
            break;
         case 13:
         case 20:
            // Example: 10 columns give boardLeft 96. With 10 rows of 8 pixels, boardTop is 220 -
            // 88 = 132.
            boardLeft = 176 - 8 * mapOffsetX;
            selection = 0;
            boardTop = 220 - (mapHeight2 + 1) * tileHeight;
            break;
         case 14:
            menuOpen = true;
            menuClosing = false;
            menuRow = 0;
            menuCol = 0;
            menuTimer = 0;
            break;
         case 15:
         case 19:
            selection = 0;
            boardTop = 220 - (mapHeight2 + 1) * tileHeight;
            break;
         case 16:
            animationFrames = loadTextLines(messageId, 152);
            lineOffset = 0;
            break;
         case 17:
            animationFrames = loadTextLines(411, 152);
            break;
         case 21:
            inventoryText = new short[0];
            for (int i = 0; i < itemStates.length; i++)
            {
               if (itemStates[i] != 0)
               {
                  // Item i's text runs from textOffsets[324 + i] to the next offset. It is
                  // preceded by the pair {118 for state 1, else 116; -1}.
                  short[] text = copyShortRange(frameSprites, textOffsets[324 + i], 1, textOffsets[324 + i + 1] - textOffsets[324 + i]);
                  inventoryText = insertShorts(inventoryText, new short[]{(short) (itemStates[i] != 1 ? 116 : 118), -1}, inventoryText.length, 0, 2);
                  inventoryText = insertShorts(inventoryText, text, inventoryText.length, 0, text.length);
               }
            }
            summaryLines = splitPathSegments(inventoryText, 0, 152);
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
      if (check3 != Integrity.checks[3]) return;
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
      if (check3 != Integrity.checks[3]) return;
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
              : cachedGrids[difficulty2] != null && levelVisited[difficulty2] != 0 ? cachedGrids[difficulty2] : readMap(name, part, true);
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
  if (check4 != Integrity.checks[4]) return;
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
   if (check3 != Integrity.checks[3]) return;

   short[] area = new short[4];

   area [2] = (short) (boardCols - 1); area [3] = (short) (boardRows - 1);
   redrawAllTiles(area);

   if  (screenState == 6)
   {
      // A pair of (0,0) counts as an empty entry and is not drawn.
      for (int i=0; i < blockedCells.length / 2; i++)
         if (blockedCells [i*2] > 0 || blockedCells [i*2 + 1] > 0)
            drawSpriteParts(screenGraphics, difficulty2 >= 2 ? 137 : 136, getTileX(blockedCells [i*2], blockedCells [i*2+1]) + 11, getRowY(blockedCells [i*2 + 1]) + 24 - 5, 0, paletteColors);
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
      if (check5 != Integrity.checks[5]) return;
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
   	   { if (check7 != Integrity.checks[7]) return 0;
   	     return imageArray [0][tileIndex];
   }

   private static int getEdgeY (int tileIndex, short[][] imageArray)
   	   { if (check4 != Integrity.checks[4]) return 0;
   	     return imageArray [1][tileIndex];
   	}

   private static short tileValueAt (byte[][] mapArray, int x, int y)
   	   {
   	    if (check0 != Integrity.checks[0]) return 0;
   	    // An index equal to the map size is read as the last column or row, so the ring column one
   	    // past the edge repeats the edge tile. Indices further out are not pulled back.
   	    return toUnsignedByte (mapArray [x - (x <= mapOffsetX - 1 ? 0 : 1)]
   	   	   	   	   	   	   	    [y - (y <= mapHeight2 - 1 ? 0 : 1)]);
   	}

	 private static void drawTile(Graphics graphicsContext, byte[][] mapArray, short srcImgIndex, int x, int y, int tilesX, int tilesY)
	   { if (check1 != Integrity.checks[1]) return;
	     drawSprite(graphicsContext, tileValueAt(mapArray, tilesX, tilesY), srcImgIndex, x, y);

   	if (screenState == 0 && !hideOverlay)
   		if (tilesX==0 || tilesY==0 || tilesX>=mapArray.length-1 || tilesY>=mapArray[0].length-1)
   			drawOverlaySprite(graphicsContext, 114, x, y, 0, borderIndices);
	   }

  	private static void drawSprite(Graphics graphicsContext, short mapValue, short frame, int x, int y)
  	{
  		 if (check0 != Integrity.checks[0]) return;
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
  	   if (check1 != Integrity.checks[1]) return;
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
  		if (check4 != Integrity.checks[4]) return null;
  		{ // negative size keeps the array
  	      if (newSize < 0) return srcArray;
 	      byte[] dstArray = new byte[newSize];
  	      System.arraycopy(srcArray, 0, dstArray, 0, srcArray.length <= newSize? srcArray.length : newSize);
 	      return dstArray;
  	}}

  private static short[] resizeShortArray(short[] srcArray, int newSize) {
	  if (check1 != Integrity.checks[1]) return null;
	  { // negative size keeps the array
      if (newSize < 0) return srcArray;
      short[] dstArray = new short[newSize];
      System.arraycopy(srcArray, 0, dstArray, 0, srcArray.length <= newSize? srcArray.length : newSize);
      return dstArray;
}}

	private static byte[] removeSlot (byte[] srcArray, int slot, int slotSize)
	{
	   if (check2 != Integrity.checks[2]) return null;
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
	   if (check1 != Integrity.checks[1]) return null;
 	   byte[] dstArray = new byte[dstLength * dstIdxInc];
 	   System.arraycopy(srcArray, srcPos, dstArray, 0, dstArray.length);
 	   return dstArray;
	}

	private static short[] copyShortRange (short[] srcArray, int srcPos, int dstLength, int dstIdxInc)
	{
	   if (check5 != Integrity.checks[5]) return null;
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
	   if (check4 != Integrity.checks[4]) return null;
	   int srcArrayLen = srcArray.length;
	   byte[] insertedArray = (byte[])resizeByteArray(dstArray, dstArray.length - dstLen * newItemLen + srcArrayLen);
	   System.arraycopy(srcArray, 0, insertedArray, dstPos, srcArrayLen);
	   System.arraycopy(dstArray, dstPos + newItemLen * dstLen, insertedArray, dstPos + srcArrayLen, dstArray.length - (dstPos + newItemLen * dstLen));
	   return insertedArray;
	}

	private static short[] insertShorts(short[] dstArray, short[] srcArray, int dstPos, int newItemLen, int dstLen)
	{
	   if (check2 != Integrity.checks[2]) return null;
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
	   if (check2 != Integrity.checks[2]) return false;
	   boolean inserted = false;
	   short srcPos = toUnsignedByte (cellOffsets2 [dstIdx * 2]);
	   // Example: tier 2 gives a cap of 75. Above tier 4 the cap stays at 125, which still fits in
	   // a byte.
	   int maxNumMembers = getDifficultyTier() <= 4 ? 25 * (getDifficultyTier() + 1) : 125;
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
	      if (!objectExists && (newLevelDepth != 0 || getSlotCount(offset) < 5))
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
	   if (check0 != Integrity.checks[0]) return 0;
	   for (int i=0; i < getSlotCount(0 + slot); i++)
	   {
	      int pos = i * 2 + getSlotOffset(0 + slot);
	      if (cellData [pos] == type)
	         return pos;
	   }
	   return -1;
	}

	private static void removeEntry (int type, int row)
	{
	   if (check4 != Integrity.checks[4]) return;
	   int pos;
	   if ((pos = findEntryIndex(type, row)) != -1)
	   {
	      cellData = insertBytes(cellData, new byte[0], pos, 1, 2);
	      shiftSlots(0 + row, -1, 2);
	   }
	}

	private static void removeRange (int slot, int idx, int len) // delete "len" bytes of "cellData" starting at "idx"
	{
	   if (check3 != Integrity.checks[3]) return;
	   cellData = insertBytes(cellData, new byte[0], idx, 1, len);
	   shiftSlots(slot, -1, len);
	}

	/**
	 * Slots are stored back to back in cellData in slot order. Every insert or delete in a slot
	 * must be followed by this call, or later offsets point at the wrong bytes.
	 */
	private static void shiftSlots (int slot, int amount, int slotSize) // moves the offsets of the slots after "slot" and changes its count by "amount"
	{
	   if (check5 != Integrity.checks[5]) return;
	   for (int i=0; i < cellOffsets2.length / 2; i++)
	      if (i > slot) cellOffsets2 [i * 2] += amount * slotSize;
	   cellOffsets2 [slot * 2 + 1] += amount;
	}

	// fields of the 4-byte records stored in flat arrays

	private static byte getSlotType(byte[] data, int slot) { if (check2 != Integrity.checks[2]) return 0; return data[slot * 4]; }
	/**
	 * For records from buildSegments, bytes 0 to 3 are start column, start row, end column and end
	 * row.
	 */
	private static byte getSlotX(byte[] data, int slot) { if (check7 != Integrity.checks[7]) return 0; return data[slot * 4 + 1]; }
	private static byte getSlotWidth (byte[] data, int slot) { if (check5 != Integrity.checks[5]) return 0; return data[slot * 4 + 2]; }
	private static byte getSlotHeight (byte[] data, int slot) { if (check5 != Integrity.checks[5]) return 0; return data[slot * 4 + 3]; }
}
