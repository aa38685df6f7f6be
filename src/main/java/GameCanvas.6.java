import javax.microedition.lcdui.Canvas;

/**
 * Shared static game state. Each method first compares one guard field with a Checksums.tileGrid
 * entry and returns 0, false or null on mismatch.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static final int[] cellOffsets;
    private static final int[] TABLE_INDEX;

    public static final GameCanvas instance;
    public static boolean needsRedraw;
    public static boolean exitRequested;
    public static boolean paused;
    public static boolean levelComplete;

    public static byte difficulty;
    public static byte cursorCol2;

    public static short screenState;
    public static short nextState;
    public static byte cursorDir;

    private static short busyFlag;

    private static short cursorPixelX;
    private static short cursorPixelY;
    private static byte[] pathBuffer;
    private static byte animFrame2;
    private static byte cursorCol3;

    private static short ballX;
    private static short ballY;
    private static short selectedIndex;
    private static short ballVy;
    private static boolean hasTarget;
    private static long startTime;

    // Pixel offset of the visible part of the map,
    // always from 0 to levelWidth / levelHeight
    public static int playerX;
    public static int playerY;
    public static int tileSize;
    private static int levelWidth;
    private static int levelHeight;
    public static int tileWidth;
    public static int tileHeight;

    public static int boardTop;
    public static int boardLeft;
    public static short[][] collisionGrid;

    private static int boardCols;
    private static int boardRows;
    public static short bossHealth;
    public static byte difficulty2;
    public static byte[][] mapGrid;
    public static byte[][] blockMap;
    public static short mapOffsetX;
    public static short mapHeight2;

    private static int pendingKey;
    public static boolean busy;
    public static boolean dragging;
    public static boolean attackMode;
    public static int bonusGold;
    public static int coins;
    public static int bonusScore;

    public static short currentCell;
    public static short currentItem;

    public static short[] cellIds;
    public static short[] itemData;

    public static byte tileStride;
    public static byte[] itemInfo;

    public static short[] activeUnits;
    public static short[] actorStates;
    public static byte[] actorPositions;
    public static byte[] blockedCells;
    public static int animFrame;
    public static int cursorX2;
    public static int cursorY2;
    private static byte[] collisionTable;

    public static long lastKeyTime;
    public static boolean keyHeld;

    public static int frameCount2;
    public static boolean dirty;
    public static int moveCount;
    public static int firstIndex;
    public static short[] actorFlags;
    public static boolean fadeActive;
    public static int cameraShake;
    public static int focusIndex;

    public static int guardY = 14146;
    public static int guardAa = 54460;
    public static int guardAb = 65182;
    public static int checkFive = 3641;
    public static int guardAd = 46020;
    public static int guardAe = 13916;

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
                if (dist[x][y] == 0 || findSpriteIndex((short)x, (short)y) == -100 || getSlopeHeight(findSpriteIndex((short)x, (short)y)) < 0) continue;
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
                attackMap[y][x] = (byte)((isTriggerTile(actorStates[selectedIndex * 2]) ? 100 : cellCost(y, x)));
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

		if ((playerX > 0) && (cursorPixelX - playerX) < (88 / tileWidth) * tileWidth)
			playerX -= tileSize;

		if ((playerX < levelWidth) && (cursorPixelX - playerX) > (88 / tileWidth) * tileWidth)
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
			} else if (flow[p][q] == 0 && (screenState == 6 || nextState == 6) && pathCost(busyFlag,p,q) < 100)  {
				// In state 6 an occupied cell that pathCost still scores below 100 gets a negative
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
					startScene(317, (short)0, (byte)2);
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
			startScene(316, screenState, (byte)2);

		return path;
	}

	private static void handleSelection(short selection) { if (guardAb != Checksums.tileGrid[4]) return;
		if (!busy) {
			int pathLimit;
			if (selection != 0 && (pathLimit = getItemRange(selection) * 2) != 0) { // Unit has a movement range
				pathBuffer = findPath(mapGrid, blockMap, getItemLevel(selection), getItemCount(selection), getItemLevel((short)0), getItemCount((short)0));
				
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
			if (cursorPixelX - playerX < 0 ||
				cursorPixelX - playerX > 176 ||
				cursorPixelY - playerY < 0 ||
				cursorPixelY - playerY > 224) {
				return;
			}
            if (pathBuffer != null) {
				if (frameCount2 <= pathBuffer.length - 2 && getItemRange(selection) > moveCount) {
                    boolean contactMet = false;
                    for (int j = 0; j <= cellIds.length - 1; ++j) {
                        short element;
                        if ((element = cellIds[j]) == -1 || (getSlopeHeight(element) < 0 && getSlopeHeight(element) >= 0) || element == selection || pathBuffer[frameCount2] != getItemLevel(element) || pathBuffer[frameCount2 + 1] != getItemCount(element) || (selection != 0 && element != 0)) continue;
                        currentCell = selection != 0 ? selection : element;
                        contactMet = true;
                        break;
                    }

					if (collisionTable[toUnsignedByte(mapGrid[pathBuffer[frameCount2]][pathBuffer[frameCount2 + 1]])] != 3 && !contactMet) {
                        if (frameCount2 == 0 && cursorPixelX % 16 == 0 && cursorPixelY % 16 == 0) {
                            if (busyFlag == 0) {
                                if (cursorPixelY < pathBuffer[frameCount2 + 1] * 16) {
                                    actorFlags[busyFlag] = 2;
                                } else if (cursorPixelY > pathBuffer[frameCount2 + 1] * 16) {
                                    actorFlags[busyFlag] = 3;
                                } else if (cursorPixelX > pathBuffer[frameCount2] * 16) {
                                    actorFlags[busyFlag] = 6;
                                } else if (cursorPixelX < pathBuffer[frameCount2] * 16) {
                                    actorFlags[busyFlag] = 7;
                                }
                            } else {
                                actorFlags[busyFlag] = 1;
                            }
                        }

						cursorPixelX = (short) getOffsetY(cursorPixelX, (short)(pathBuffer[frameCount2] * 16));
						cursorPixelY = (short) getOffsetY(cursorPixelY, (short)(pathBuffer[frameCount2 + 1] * 16));

						// Tiles are 16 pixels wide. The path index advances only once the unit
						// sits exactly on the tile, so partial moves span several frames.
						if (cursorPixelX == pathBuffer[frameCount2] * 16 && cursorPixelY == pathBuffer[frameCount2 + 1] * 16) { // Goto the next index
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
					itemData[selection*4 + 1] = (short)((cursorPixelX/16) | 
										  ((cursorPixelY/16) << 5) | 
										  (difficulty2 << 10));
					busy = false;
					moveCount++;
					cursorX2 = (cursorPixelX - playerX) / 16;
					cursorY2 = (cursorPixelY - playerY) / 16;
					animFrame2 = -1;
					cursorCol3 = -1;

					int roll = randomInt(4);
					if (!contactMet && roll == 4) {
						currentCell = (short)(firstIndex + randomInt(itemData.length / 4 - 1 - firstIndex));
						if (indexOfValue(currentCell, cellIds) == -1 && currentCell != 341 && getSlopeHeight(currentCell) > 0) {
							startScene(321, (short)0, (byte)2);
							contactMet = true;
						} else {
							roll = randomInt(3);
						}
					}

					if (contactMet) {
						if (currentCell == 341) startScene(291, (short)0, (byte)2);
						// Bits from 5 up of the contacted item's third field select the current
						// item.
						currentItem = (short)(itemData[currentCell*4 + 2] >> 5);
						return;
					}

					startScene((short)(305 + roll), (short)0, (byte)2);
					return;
				} else {
					// Path finished or out of moves
					if (frameCount2 <= pathBuffer.length - 2 && selection == 0)
                        pathBuffer = findPath(mapGrid, blockMap, (byte) (cursorPixelX / 16), (byte) (cursorPixelY / 16), pathBuffer[pathBuffer.length - 2], pathBuffer[pathBuffer.length - 1]);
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
            if ((cursorPixelX + playerX) / 16 <= 0) {
                cursorPixelX = (short)((mapGrid.length - 2) * 16);
                cursorDir = (byte)(difficulty2 - 1);
            } else if (playerX == levelWidth
                    && cursorPixelX >= (mapGrid.length - 1) * 16) {
						cursorPixelX = 16;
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
					itemData[selection*4 + 1] = (short)((cursorPixelX/16) | 
										  ((cursorPixelY/16) << 5) | 
										  (itemData[selection*4 + 1] >> 10 << 10));

            cursorX2 = (cursorPixelX - playerX) / 16;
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
			if (difficulty2 > 0 && itemData[unit * 4 + 1] >> 10 == -difficulty2 && getSlopeHeight((short) unit) > 0 && randomInt(4) == 1) {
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
			if (frameCount2 == pathBuffer.length-2 && (checkedIndex = pathCost(busyFlag,pathBuffer[frameCount2],pathBuffer[frameCount2 + 1])) < 100 && checkedIndex != selectedIndex) {
				busy = false;
				exitRequested = true;

				if (pathBuffer.length > 2) {
					actorPositions[selectedIndex * 2] = pathBuffer[pathBuffer.length - 4];
					actorPositions[selectedIndex * 2 + 1] = pathBuffer[pathBuffer.length - 3];
				}

				frameCount2 = 0;
				pathBuffer = null;
				assignActor(selectedIndex, checkedIndex, isBlockingTile(actorStates[checkedIndex * 2]) ? 3 : 0);
			} else { // continue movement
				if (frameCount2 > pathBuffer.length-2) {
					busy = false;

					// Save current position
					actorPositions[selectedIndex * 2] = pathBuffer[pathBuffer.length - 2];
					actorPositions[selectedIndex * 2 + 1] = pathBuffer[pathBuffer.length - 1];
				
					frameCount2 = 0;
					pathBuffer = null;
					advanceActor();
					finishMove();
				} else {
					// Increment movement
					ballX = (short) getOffsetY(ballX, (short) getTileX(pathBuffer[frameCount2], pathBuffer[frameCount2 + 1]));
					ballY = (short) getOffsetY(ballY, (short) getRowY(pathBuffer[frameCount2 + 1]));

					if (ballX == getTileX(pathBuffer[frameCount2], pathBuffer[frameCount2 + 1]) && 
						ballY == getRowY(pathBuffer[frameCount2 + 1])) {
						frameCount2 += 2;
					}
				}
			}
		} else if (!hasTarget && ballVy == 100 && busyFlag == currentCell && actorStates[selectedIndex * 2 + 1] > 0 && (actorFlags[selectedIndex]&7) == 0) {

			short weapon = actorStates[selectedIndex * 2];

			if (isBlockingTile(weapon)) {
				ballVy = nextBallVy();
				hasTarget = true;
				actorFlags[selectedIndex] = 2;
			} else {
				attackMode = true;

				clearPathState();

				if (pathBuffer != null) {
					int limit;

					limit = (itemInfo[weapon * tileStride + 4] >> 1);
					// Half the range unless this is the focused unit
					limit = 2 * (focusIndex != selectedIndex ? limit : limit / 2);

					if (limit < pathBuffer.length) pathBuffer = resizeByteArray(pathBuffer, limit);
					
					// Move along the path when it is short or one of its last tiles is free
                    if (pathBuffer.length <= 4 || (pathBuffer.length > 4 && (pathCost(busyFlag,pathBuffer[pathBuffer.length - 2],pathBuffer[pathBuffer.length - 1]) == 100 || pathCost(busyFlag,pathBuffer[pathBuffer.length - 4],pathBuffer[pathBuffer.length - 3]) == 100))) {
						busy = true;
						exitRequested = false;
						return;
					}
				}

				advanceActor();
				finishMove();
			}
		}
	}

}
