/*
 * Renders the pseudo-3D course view and its screen furniture. buildLandscape casts rays from a
 * camera set behind the ball to fill a 46-row by 65-column grid of terrain types in
 * GameState.viewCells. It then derives sorted ridge points, places world objects on screen rows
 * with a size class, and draws each row into the landscape buffer as 2-pixel-high textured strips.
 * paint is the per-frame entry: it builds the landscape while landscapeReady is false, then draws
 * background, overlays, aiming arc, icons, gauge and text as the redraw flags and game state
 * select, and clears those flags. computeCamera fills aimPath, which paintRoad reads to draw the
 * dashed arc.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LandscapeRenderer {
	private static void setCell(final int row, final int col, final int type) {
		// Rows are 65 bytes apart, so row 2, column 3 is index 133.
		GameState.viewCells[row * 65 + col] = (byte) type;
	}

	private static void clearPoints() {
		GameState.edgeCount = 0;
	}

	private static void addPoint(final int x, final int y, final int z) {
		// Every new point starts with type 0, which sortPoints later overwrites.
		GameState.edgeX[GameState.edgeCount] = (short) x;
		GameState.edgeY[GameState.edgeCount] = (short) y;
		GameState.edgeHeight[GameState.edgeCount] = (short) z;
		GameState.edgeType[GameState.edgeCount] = 0;
		++GameState.edgeCount;
	}

	/**
	 * edgeType is not swapped along with the others, because addPoint left every entry 0 and the
	 * second pass below rewrites all of them.
	 */
	private static void sortPoints() {
        // bubble sort by y, then by x
        boolean sorted;
        do {
            sorted = false;
            for (int pass = 0; pass < GameState.edgeCount - 1; ++pass) {
                if (GameState.edgeY[pass] > GameState.edgeY[pass+1]
                        || (GameState.edgeY[pass] == GameState.edgeY[pass+1]
                        && GameState.edgeX[pass] > GameState.edgeX[pass+1])) {
                    final short tempY = GameState.edgeY[pass];
                    GameState.edgeY[pass] = GameState.edgeY[pass+1];
                    GameState.edgeY[pass+1] = tempY;
                    final short tempX = GameState.edgeX[pass];
                    GameState.edgeX[pass] = GameState.edgeX[pass+1];
                    GameState.edgeX[pass+1] = tempX;
                    final short tempEl = GameState.edgeHeight[pass];
                    GameState.edgeHeight[pass] = GameState.edgeHeight[pass+1];
                    GameState.edgeHeight[pass+1] = tempEl;
                    sorted = true;
                }
            }
        } while (sorted);

        // mark the first and last point of every row holding several points
        short lastY = -1;
        int groupStart = -1;
        int idx = 0;
        while (idx < GameState.edgeCount) {
            // Closing a group of two or more points marks its first point 2 and its last 3, while
            // points inside get their index parity. Three points at one y in slots 0 to 2 end as
            // 2, 1, 3, and a lone point keeps 0 or its earlier value.
            if (GameState.edgeY[idx] != lastY) {
                final int groupEnd = idx - 1;
                if (groupStart != -1 && groupEnd != -1 && (groupEnd - groupStart + 1) > 1) {
                    GameState.edgeType[groupStart] = 2;
                    GameState.edgeType[groupEnd]   = 3;
                }
                groupStart = idx;
                lastY = GameState.edgeY[idx];
            } else {
                GameState.edgeType[idx] = (byte)(idx & 0x01);
            }
            idx++;
        }
        // The group still open when the loop ends is closed with the same rule.
        final int finalEnd = GameState.edgeCount - 1;
        if (groupStart != -1 && finalEnd != -1 && (finalEnd - groupStart + 1) > 1) {
            GameState.edgeType[groupStart] = 2;
            GameState.edgeType[finalEnd]   = 3;
        }
    }

	/**
	 * Each column is scanned downward for a cell of type 4 followed by a cell that is neither 4
	 * nor 5. Screen x is 352 minus col times 5.5 (360448 / 65536), so column 64 lands at 0 and
	 * column 0 at 352. Screen y rises 2 pixels per row from 90.
	 */
	private static void buildEdges() {
		clearPoints();
        final int FP1M = 360448;
        final int REFY = 92;
        final int REFX = 352;

        for (int col = 0; col <= 64; col++) {
            int offset = col;
            byte prev = GameState.viewCells[offset];
            offset += 65;

            for (int row = 1; row < 46; row++) {
                byte cur = GameState.viewCells[offset];
                if (cur != 4 && cur != 5 && prev == 4) {
                    int probe = offset;
                    int searchRow = row - 1;
                    // walk back over the rows that are still of type 4 (at most 14)
                    while (searchRow > 0 && searchRow > row - 15) {
                        probe -= 65;
                        if (GameState.viewCells[probe] != 4) break;
                        searchRow--;
                    }
                    final int screenX = REFX - ((col * FP1M) >> 16);
                    final int screenY = REFY - 2 * (row + 1);
                    addPoint(screenX, screenY, (row - searchRow) * 2);
                }
                prev = cur;
                offset += 65;
            }
        }
        sortPoints();
    }


	/**
	 * For each row, y falls from 90 to 0 in steps of 2, and the cells are read from column 64
	 * toward 0 as runs of equal type. A run's width is runLen * 5.5 truncated and is drawn as
	 * whole 49-pixel strips, so 20 cells give 110 pixels and three strips covering 147 pixels. The
	 * overhang is overdrawn by the next run. The two 5-pixel edge strips for a boundary are
	 * computed there but drawn only after the following run's strips, so they stay on top of them.
	 */
	private static void fillStrips() {
        int y = 92, r;
        final int FP1M = 360448;
        try {
            for (r = 0; r < 46; r++) {
                y -= 2;
                byte prev = GameState.viewCell(r, 64), t;
                int runLen = 1;

                final int EDGE1 = 5;
                final int EDGE2 = 5;
                final int NO_EDGE = -1;
                int e0type = NO_EDGE, e1type = NO_EDGE;
                int run0 = 0;
                int currX = 0;

                // Runs go from column 64 (x 0) down to column 0; runLen counts equal cells.
                for (int col = 63; col >= 0; col--) {
                    t = GameState.viewCell(r, col);
                    if (t != prev) {
                        int spr = (int) GameState.terrainTile(prev);
                        int len = (int) ((runLen * FP1M) >> 16);

                        int segments = (len + (49 - 1)) / 49;
                        int startX = currX;

                        for (int i = 0; i < segments; i++) {
                            drawStrip(y, spr, startX, 49);
                            startX += 49;
                        }
                        if (e1type != NO_EDGE) {
                            drawStrip(y, e0type, run0, EDGE1);
                            drawStrip(y, e1type, run0, EDGE2);
                        }
                        e0type = (((int) GameState.terrainTile(prev)) << 1) + 7;
                        e1type = (((int) GameState.terrainTile(t)) << 1) + 6;
                        run0 = (currX += len);
                        runLen = 1;
                        prev = t;
                    } else {
                        runLen++;
                    }
                }
                int spr = (int) GameState.terrainTile(prev);
                int len = (int) ((runLen * FP1M) >> 16);
                int segments = (len + (49 - 1)) / 49;
                int startX = currX;
                for (int i = 0; i < segments; i++) {
                    drawStrip(y, spr, startX, 49);
                    startX += 49;
                }
                if (e1type != NO_EDGE) {
                    drawStrip(y, e0type, run0, EDGE1);
                    drawStrip(y, e1type, run0, EDGE2);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // the buffer is 192 wide; strips past it wrap to the upper half
    private static void drawStrip(int screenY,
                                  int spriteIndex,
                                  int baseX,
                                  int stripWidth) {
        // The source row is screenY mod 14, so tile images repeat every 14 pixels down the view.
        // Example: baseX 170 and width 49 straddle the edge, giving 22 pixels at x 170 in the
        // lower half and the remaining 27 pixels from source x 22 at x 0 in the upper half.
        try {
            final int dispY = screenY % 14;

            Image img = GameState.terrainSprite.createImage(spriteIndex,
                               GameState.paletteTable[GameState.paletteIndex]);

            if (baseX + stripWidth < 192) {
                GameState.landscapeGraphics.drawRegion(
                    img,
                    0,                 dispY,
                    stripWidth,        2,
                    0,
                    baseX,             screenY + 116,
                    0
                );

            } else if (baseX >= 192) {
                int offset = baseX - 192;
                GameState.landscapeGraphics.drawRegion(
                    img,
                    0,          dispY,
                    stripWidth, 2,
                    0,
                    offset,     screenY,
                    0
                );

            } else {
                int w1 = 192 - baseX;
                GameState.landscapeGraphics.drawRegion(
                    img,
                    0,        dispY,
                    w1,       2,
                    0,
                    baseX,    screenY + 116,
                    0
                );

                int w2 = stripWidth - w1;
                GameState.landscapeGraphics.drawRegion(
                    img,
                    w1,        dispY,
                    w2,        2,
                    0,
                    0,         screenY,
                    0
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * The camera stands behind the ball, offset along viewDir scaled by -1638400. leftRay and
	 * rightRay are viewDir rotated either way by angle 750. For each row the left ray is scaled to
	 * that row's distance and then rotated by an angle growing 1536000 >> 16 = 23.4375 per column.
	 * Column 64 uses the left ray and column 0 uses 64 * 23.4375 = 1500, the full 2 * 750 spread.
	 * The grid must be complete before buildEdges, computeShading and fillStrips run, in that
	 * order.
	 */
	private static void buildLandscape() {
		int ix, jx, ch;
		long u0x, u0z, u1x, u1z, col;
		GameState.setClip(GameState.landscapeGraphics, 0, 0, 192, 208);
		ch = GameState.viewAngle;
		GameState.viewDir[0] = GameState.cos(ch) << 4;
		GameState.viewDir[1] = -GameState.sin(ch) << 4;
		GameState.viewDir[2] = 0;
		col = GameState.sin(750);
		u1z = GameState.cos(750);
		GameState.copyVector(GameState.leftRay, GameState.viewDir);
		GameState.rotateVector(GameState.leftRay, (int) u1z, (int) -col);
		GameState.copyVector(GameState.rightRay, GameState.viewDir);
		GameState.rotateVector(GameState.rightRay, (int) u1z, (int) col);
		GameState.copyVector(GameState.cameraOffset, GameState.viewDir);
		GameState.scaleVector(GameState.cameraOffset, -1638400);
		GameState.setVector(GameState.cameraPos, GameState.ballPos[0] + GameState.cameraOffset[0],
				GameState.ballPos[1] + GameState.cameraOffset[1], 0);
		// sample the terrain for every row, sweeping the left ray across the view
		for (ix = 0; ix < 46; ++ix) {
			ch = GameState.rowDistance(ix);
			GameState.copyVector(GameState.rowLeft, GameState.leftRay);
			GameState.scaleVector(GameState.rowLeft, ch);
			int angle = 0;
			final int angleStep = 1536000;
			for (jx = 64; jx >= 0; --jx) {
				u0x = (long) GameState.rowLeft[0] << 1;
				u0z = (long) GameState.rowLeft[1] << 1;
				final int step = angle >> 16;
				u1x = GameState.cos(step);
				u1z = GameState.sin(step);
				setCell(ix, jx, GameState.terrainAt(
						GameState.cameraPos[0] + (int) (u0x * u1x - u0z * u1z >> 12) >> 16,
						GameState.cameraPos[1] + (int) (u0z * u1x + u0x * u1z >> 12) >> 16));
				angle += angleStep;
			}
		}
		buildEdges();
		computeShading();
		fillStrips();
		GameState.landscapeReady = true;
	}

	/**
	 * Objects are visited in the order sortByDistance leaves in objectOrder, and only those whose
	 * field 8 is still 0. fa starts at 0 and is updated after the vectors are scaled, so each
	 * row's vectors use the previous row's distance. That makes them zero on the first row, where
	 * the cross product falls back to 65536. An object whose field 5 exceeds fa squared >> 32 gets
	 * screen position 0,0 and is retried on a later row. Otherwise field 6 becomes its projected
	 * screen x, field 7 the row's y, and field 8 a size class.
	 */
	private static void computeShading() {
		MapRenderer.collectVisible();
		MapRenderer.sortByDistance();
		GameState.skipAimFrame = true;
		int fa = 0;
		int col = 92;
		for (int stripIdx = 0; stripIdx < 46; ++stripIdx) {
			col -= 2;
			GameState.copyVector(GameState.rowLeft, GameState.leftRay);
			GameState.scaleVector(GameState.rowLeft, fa);
			GameState.copyVector(GameState.rowRight, GameState.rightRay);
			GameState.scaleVector(GameState.rowRight, fa);
			fa = GameState.rowDistance(stripIdx);
			long sd = GameState.crossProduct(GameState.rowLeft, GameState.rowRight);
			if (sd == 0) {
				sd = 65536L;
			}
			final long fo = fa;
			final long ff = fo * fo >> 32;
			for (int pXX = 0; pXX < GameState.objectCount; ++pXX) {
				final int px = GameState.objectOrder[pXX];
				if (GameState.objects[px][8] == 0) {
					if (GameState.objects[px][5] > ff) {
						GameState.objects[px][6] = 0;
						GameState.objects[px][7] = 0;
					} else {
						final long v = GameState.objects[px][0]
								- GameState.cameraPos[0] - (GameState.rowLeft[0] << 1);
						long u = GameState.objects[px][1]
								- GameState.cameraPos[1]
								- (GameState.rowLeft[1] << 1);
						u = u * GameState.viewDir[0] - v * GameState.viewDir[1] >> 1;
						int calc = GameState.normalize((int) (u / sd * 352L >> 16));
						GameState.objects[px][6] = calc;
						GameState.objects[px][7] = col;
						// size class by screen row; -1 when too far down
						calc = -1;
						if (col < 4) {
							calc = 0;
						} else if (col < 8) {
							calc = 2;
						} else if (col < 15) {
							calc = 4;
						} else if (col < 25) {
							calc = 6;
						} else if (col < 40) {
							calc = 8;
						} else if (col < 60) {
							calc = 10;
						} else if (col < 90) {
							calc = 12;
						}
						// An object whose field 3 is 1 also sets ballSizeIndex, with 12 replacing
						// -1.
						if (GameState.objects[px][3] == 1) {
							if (calc < 0) {
								calc = 12;
							}
							GameState.ballSizeIndex = calc;
						}
						GameState.objects[px][8] = calc;
					}
				}
			}
		}
		GameState.landscapeReady = true;
	}

	/**
	 * The scan stops at the first row from 46 downward whose depth >> 16 is at most distance, or
	 * at 0. With row 20, sy is 26 and the path starts at (88 + aimShift * 3, 178). Its 128 points
	 * move linearly back toward (88, 204) and are raised by h times a sine term. arcPeak records
	 * the first step where that lift shrinks.
	 */
	static void computeCamera(final int distance) {
		int lx2;
		for (lx2 = 46; distance < GameState.rowDepths[lx2]
				>> 16 && lx2 >= 1; --lx2) {
		}
		final int sx = GameState.aimShift * 3;
		final int py = 2 * lx2 - 16;
		final int sy = py + 2 + 0;
		GameState.aimPath[0][0] = 88 + sx;
		GameState.aimPath[0][1] = 204 - sy;
		final int lx3 = sx << 16;
		final int ly2 = sy << 16;
		int h = GameState.arcHeight(distance);
		if (h < 30) {
			h = 30;
		}
		if (h > 96) {
			h = 96;
		}
		GameState.arcPeak = -1;
		int lh = -1;
		// 128 points along the arc; the first point past the apex is remembered
		for (int step = 1; step <= 128; ++step) {
			final int px2 = (GameState.aimPath[0][0] << 16) - lx3 * step
					/ 128 >> 16;
			int py2 = (GameState.aimPath[0][1] << 16) + ly2 * step
					/ 128 >> 16;
			final int lly = GameState.sin(
					2048 * step / 128);
			final int off = h * lly >> 12;
			py2 -= off;
			if (lh > off && GameState.arcPeak < 0) {
				GameState.arcPeak = step;
			}
			lh = off;
			GameState.aimPath[step][0] = px2;
			GameState.aimPath[step][1] = py2;
		}
	}

	/**
	 * computeShading sets skipAimFrame, so the arc is left out for the one frame after a landscape
	 * rebuild.
	 */
	private static void paintRoad(final Graphics g) {
		if (!GameState.isHumanPlayer(GameState.currentPlayer)) {
			return;
		}
		if (GameState.skipAimFrame) {
			GameState.skipAimFrame = false;
			return;
		}
		int nBlocked = 1;
		boolean blocked = false;
		nBlocked = GameState.normalize(GameState.ballLie);
		if (nBlocked == 4 || GameState.isSpecialLie(nBlocked)
				|| GameState.showMessage) {
			blocked = true;
		}
		final int x = GameState.aimPath[0][0];
		final int y = GameState.aimPath[0][1];
		GameState.sprites[10].paintFrame(g, 0, x, y + 0,
				0, 0, 0);
		GameState.altFont.setPalette(0);
		String info = null;
		if (blocked) {
			if (GameState.showMessage) {
				info = GameState.getString(160);
			} else if (GameState.isSpecialLie(nBlocked)) {
				info = GameState.getString(149);
			} else {
				info = GameState.getString(92
						+ GameState.lieTextOffset(nBlocked));
			}
		}
		else if (3 == nBlocked) {
			info = GameState.getString(95);
		}
		if (info != null) {
			GameState.font.setPalette(1);
			if (GameState.fullRedraw || GameState.sceneRedraw) {
				int rx = (x > 88) ? 88 : x;
				int ry = (y > 140) ? 140 : y;
				GameState.font.drawString(g, info, rx - 10, ry - 15, 40);
			}
		}
		// dashed arc, the dashes scroll with the frame counter
		for (int mark = 4 + (-GameState.frameCount & 3); mark < 47; mark += 4) {
			final int xx = GameState.aimPath[mark * 128 / 48][0];
			final int yy = GameState.aimPath[mark * 128 / 48][1];
			final int y2l = GameState.aimPath[(mark == 47
					? 128 : ((mark + 1) * 128 / 48))][1];
			final int y2r = GameState.aimPath[(mark > 44
					? 128 : ((mark + 4) * 128 / 48))][1];
			int hh = mark / 12 * 2;
			if (hh == 0) {
				hh = 1;
			}
			int col2 = 16777068;
			int col3 = 2659567;
			if (blocked) {
				col3 = 16198724;
			}
			if (yy < y2l) {
				GameState.fillRect(g, xx - mark / 12, yy, hh, y2l
						- yy, col2);
			} else {
				GameState.fillRect(g, xx - mark / 12, y2l, hh, yy
						- y2l, col2);
			}
			if (y2l < y2r) {
				GameState.fillRect(g, xx - mark / 12, y2l, hh, y2r
						- y2l, col3);
			} else {
				GameState.fillRect(g, xx - mark / 12, y2r, hh, y2l
						- y2r, col3);
			}
		}
	}

	/**
	 * The buffer is copied to screen rows 128 to 219 in 12-pixel bands, with an 8-pixel last band.
	 * Each band starts at buffer column o = 88 plus the integer part of accum, and accum drops by
	 * scrollPos / 76 per pixel row. The strip at o comes from the lower half, and the remaining
	 * screen width comes from the upper half from x 0, matching drawStrip's wrap. With scrollPos
	 * 0, 104 pixels come from x 88 below and 72 from the upper half, filling 176.
	 */
	private static void paintBackground() {
		try {
			int accum = GameState.scrollPos << 16;
			final int rowWidth = 12;
			final int increment = -(accum / 76);
			int o = 0;
			final int h2 = 92;

			for (int y = 0, h; y < h2; y += h) {
				final int shift = GameState.fixedToInt(accum);
				o = 88 + shift;

				if (o < 0) o = 0;
				h = rowWidth;
				if (y + rowWidth > h2) {
					h = h2 - y;
				}

				if (192 - o > 0) {
					GameState.drawRegion(
							GameState.landscapeImage,
							o,
							y + 116,
							192 - o,
							h,
							0,
							0,
							128 + y,
							20);
				}

				if (192 - o < 176) {
					GameState.drawRegion(
							GameState.landscapeImage,
							0,
							y,
							176 - (192 - o),
							h,
							0,
							192 - o,
							128 + y,
							20);
				}

				accum += (increment * rowWidth);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void clearMessageFlag(final boolean preserve) {
		if (preserve) {
			return;
		}
		GameState.showMessage = false;
	}

	/**
	 * Sprite.lastTextWidth is read after drawString, so the icon lands 2 pixels left of the string
	 * just drawn.
	 */
	static void paintLabel(final Graphics g, final int xx) {
		GameState.font.setPalette(0);
		GameState.font.drawString(g, GameState.getString(159),
				174, xx, 10);
		GameState.sprites[8].paintFrame(g, 30,
				174 - Sprite.lastTextWidth() - 2, xx, 0,
				0, 0);
	}

	/**
	 * An exception from buildLandscape is swallowed and, if thrown before the flag is set, the
	 * build is retried next frame.
	 */
	static void paint(final Graphics g) {
		if (!GameState.landscapeReady) {
			try {
				buildLandscape();
			} catch (Exception ex) {
			}
		}
		if (!GameState.bufferCleared) {
			GameState.setClip(GameState.landscapeGraphics, 0, 0, 176, 220);
			GameState.bufferCleared = true;
		}
		GameState.setClip(g, 0, 16, 176, 188);
		if (GameState.fullRedraw) {
			if (GameState.hudDrawn) {
				GameState.setClip(g, 0, 35, 176, 97);
			} else {
				GameState.setClip(g, 0, 0, 176, 132);
			}
			MapRenderer.drawScrollingBackground(g);
		}
		GameState.setClip(g, 0, 0, 176, 220);
		if (GameState.sceneRedraw || GameState.state == 2
				|| GameState.state == 18) {
			paintBackground();
		}
		if (GameState.fullRedraw || GameState.sceneRedraw
				|| GameState.state == 2
				|| GameState.state == 18) {
			MapRenderer.drawOverlay(g);
		}
		if (GameState.fullRedraw
				&& GameState.isHumanPlayer(GameState.currentPlayer)
				&& GameState.overlayMode != 11) {
			MapRenderer.drawCompass(g);
		}
		if (0 == GameState.overlayMode && GameState.state == 0
				&& GameState.landscapeReady && GameState.aimLength > 0) {
			paintRoad(g);
		}
		if (GameState.state == 0
				|| (GameState.state == 19 && GameState.subState != 3)
				|| GameState.state == 13
				|| GameState.state == 2) {
			ShotLogic.paintIcon(g, 40, 88, 206);
			ShotLogic.paintIcon(g, 24, 88, 204);
		}
		if (GameState.softkeyActive) {
			GameState.softkeyFlags[0] |= 1;
		} else {
			GameState.softkeyFlags[0] &= ~1;
		}
		GameState.drawSoftkey(0, g, 108, 204);
		if ((GameState.fullRedraw || GameState.sceneRedraw
				|| GameState.state == 2
				|| GameState.state == 18)
				&& GameState.isHumanPlayer(GameState.currentPlayer)
				&& GameState.overlayMode != 11) {
			if (GameState.fullRedraw) {
				GameState.updateGauge();
			}
			GameState.drawGauge(g, GameState.gaugeValue, 115);
		}
		GameState.setClip(g, 0, 0, 176, 220);
		ShotLogic.paintTopBar(g);
		if (GameState.fullRedraw) {
			// one of eight directions
			GameLoop.drawStatusPanel(g, (GameState.windDirection * 10 + 225) / 450 & 0x7);
		}
		if (GameState.state == 0 || GameState.state == 2) {
			GameLoop.drawTransition(g);
		}
		if (GameState.overlayMode == 0) {
			GameState.drawInfo(g);
		}
		if (!GameState.hudDrawn) {
			GameState.setClip(g, 0, 0, 125, 35);
			GameScreens.drawHud(g);
			GameState.hudDrawn = true;
		}
		if (0 == GameState.overlayMode
				&& GameState.isHumanPlayer(GameState.currentPlayer)) {
			paintLabel(g, 115 + GameState.labelOffset / 2 + 14);
		}
		if (GameState.centerMessage != null) {
			GameState.font.setPalette(1);
			GameState.font.drawString(g, GameState.centerMessage, 88, 113, 17);
		}
		MapRenderer.drawStatusBar(g);
		// In state 52 the redraw flags survive and hudDrawn is reset, so the HUD is drawn again
		// next frame.
		if (GameState.state != 52) {
			GameState.fullRedraw = false;
			GameState.sceneRedraw = false;
		}
		if (GameState.state == 52) {
			GameState.hudDrawn = false;
		}
	}
}
