import javax.microedition.lcdui.Graphics;

/**
 * Draws backgrounds, map tiles, in-world objects and animated text, and runs
 * the gameplay camera/rotation logic.
 */
public final class Renderer {

    public static void drawBackground(Graphics g) {
        int y = -GameState.aimOffset;
        while (y < 0) y += 240;
        while (y >= 240) y -= 240;
        GameState.iconA.drawFrame(g, 0, y, 0, 0);
        GameState.iconA.drawFrame(g, 0, y - 240, 0, 0);
    }

    static void update() {
        boolean moved = false;
        boolean wasRotating = false;

        if (GameState.aimDirty) {
            GameState.aimAngle = GameState.atan2(GameState.cameraPos[0] - GameState.currentPos[0], GameState.cameraPos[1] - GameState.currentPos[1]);
            GameState.aimDistance = GameState.aimDistanceBetween(GameState.currentPos, GameState.cameraPos);
            GameState.aimTurn = 0;
            GameState.aimZoom = 0;
        }

        if (GameState.isKeyDown(5)) {
            GameState.aimTurn = 0;
        }

        if (GameState.aimTurn != 0) wasRotating = true;

        int ang = GameState.aimAngle;
        GameLogic.updateRotation();

        GameState.aimDistance += GameState.aimZoom << 16;
        if (GameState.aimDistance < 65536) GameState.aimDistance = 65536;
        int maxZoom = GameState.getLaneRowValue(GameState.getMinColumn()) << 16;
        if (GameState.aimDistance > maxZoom) GameState.aimDistance = maxZoom;

        if (wasRotating || GameState.aimZoom != 0) moved = true;
        if (moved) {
            HitRect.chooseSlot(GameState.aimDistance >> 16);
            GameState.flagMask |= 2;
        }
        if (moved || GameState.aimDirty) {
            int oldX = GameState.cameraPos[0];
            int oldY = GameState.cameraPos[1];
            long zx = (long) GameState.cos(GameState.aimAngle) * GameState.aimDistance >> 11;
            long zy = (long) GameState.sin(GameState.aimAngle) * GameState.aimDistance >> 11;
            GameState.cameraPos[0] = GameState.currentPos[0] + (int) zx;
            GameState.cameraPos[1] = GameState.currentPos[1] - (int) zy;
            if (GameState.isAimBlocked()) {
                GameState.cameraPos[0] = oldX;
                GameState.cameraPos[1] = oldY;
                GameState.aimAngle = ang;
                GameState.aimDistance = GameState.aimDistanceBetween(GameState.currentPos, GameState.cameraPos);
            }
        }

        if (GameState.aimTurn != 0) {
            int limit = (GameState.isOnGreen(GameState.currentPos) ? 832 : 1500) * 120 / 480;
            int diff = GameState.baseAngle - GameState.aimAngle;
            if (diff < -limit) diff = (diff + 4096) % 4096;
            else if (diff > limit) diff = (diff - 4096) % 4096;
            GameState.aimOffset = diff * 480 / 1500;
            if (GameState.aimOffset < -120) GameState.aimOffset = -120;
            if (GameState.aimOffset > 120) GameState.aimOffset = 120;
            HitRect.updateAngle();
            GameState.cameraSettled = false;
            GameState.flagMask |= 2;
        }

        int ptAngle = GameState.pointDistanceInt(GameState.origin, GameState.cameraPos);
        if (GameState.screenId == 0 || GameState.screenId == 53 || GameState.screenId == 55) {
            int idx;
            for (idx = 83; ptAngle < (GameState.sinCache[idx] >> 16); idx--) {
                if (idx < 1) break;
            }
            int span = GameState.bandWidth * 3;
            int bandH = idx * 2;
            int baseX = span + 120;
            int baseY = 286 - (bandH - 30 + 2);
            GameState.pathPoints[0][0] = baseX;
            GameState.pathPoints[0][1] = baseY;
            int endX1A = span << 16;
            int endY1A = (bandH - 30 + 2) << 16;
            int h = GameState.halfPlus20(ptAngle);
            if (h < 45) h = 45;
            if (h > 140) h = 140;
            int peakPrev = -1;
            GameState.peakIndex = -1;
            for (int i = 1; i <= 128; i++) {
                int xi = (GameState.pathPoints[0][0] << 16) - endX1A * i / 128;
                xi >>= 16;
                int yi = (GameState.pathPoints[0][1] << 16) + endY1A * i / 128;
                yi >>= 16;
                int offY = h * GameState.sin((i << 11) / 128) >> 12;
                yi -= offY;
                if (peakPrev > offY && GameState.peakIndex < 0) GameState.peakIndex = i;
                peakPrev = offY;
                GameState.pathPoints[i][0] = xi;
                GameState.pathPoints[i][1] = yi;
            }
        }

        GameState.viewReady = false;
        GameState.aimDirty = false;
        GameState.bossSprite.startAnimation();
        GameState.needsRender = true;
        GameState.needsRedrawList = true;
    }

    static void drawIcon(Graphics g) {
        if (GameState.gameState == 4) {
            if (!GameState.isSwingDone()) return;
        }
        int xOff = 18;
        if ((GameState.needsRender || GameState.needsRedrawList) && GameState.flagC) xOff++;
        GameState.sprites[9].drawFrame(g, xOff, 204, 1, 0, 0, 0);
        if (!GameState.dialogButtonsLocked) {
            int cx = GameState.sprites[9].textAscent(18, 0);
            int cy = GameState.sprites[9].frameHeight(18);
            GameState.addDialogButton(184, cx, cy + 20, cy + 20, 100);
            GameState.dialogButtonsLocked = true;
        }
    }

    private static void setClip(int x, int y, int w, int h) {
        GameState.setClipRect(GameState.backGraphics, x, y, w, h);
    }

    static void drawTiles(int tx0, int ty0, int tw, int th) {
        int mapW = GameState.mapWidth;
        int endTx = tx0 + tw;
        int endTy = ty0 + th;
        if (tx0 < GameState.tileX) tx0 = GameState.tileX;
        if (endTx > GameState.tileX + 12) endTx = GameState.tileX + 12;
        if (ty0 < GameState.tileY) ty0 = GameState.tileY;
        if (endTy > GameState.tileY + 16) endTy = GameState.tileY + 16;
        if (tx0 >= endTx || ty0 >= endTy) return;
        setClip(0, 0, 264, 352);
        int ty = ty0 * mapW;
        int baseX = GameState.tileToScreen((tx0 + (GameState.tileOffsetX - GameState.tileX)) % 12);
        int baseY = GameState.tileToScreen((ty0 + (GameState.tileOffsetY - GameState.tileY)) % 16);
        if (tw == 1) {
            int py = baseY;
            for (int y = ty0; y < endTy; y++) {
                if (py >= 352) py -= 352;
                GameState.drawTile(GameState.backGraphics, tx0 + ty, baseX, py);
                ty += mapW;
                py += 22;
            }
        } else if (th == 1) {
            int px = baseX;
            for (int x = tx0; x < endTx; x++) {
                if (px >= 264) px -= 264;
                GameState.drawTile(GameState.backGraphics, x + ty, px, baseY);
                px += 22;
            }
        } else {
            int px = baseX;
            for (int x = tx0; x < endTx; x++) {
                if (px >= 264) px -= 264;
                int idx = ty;
                int py = baseY;
                for (int y = ty0; y < endTy; y++) {
                    if (py >= 352) py -= 352;
                    GameState.drawTile(GameState.backGraphics, x + idx, px, py);
                    idx += mapW;
                    py += 22;
                }
                px += 22;
            }
        }
        // The buffer wraps around, so the redrawn area may be split into up to four parts
        int sx0 = (tx0 + GameState.tileOffsetX - GameState.tileX) % 12;
        int sx1 = (endTx - 1 + GameState.tileOffsetX - GameState.tileX) % 12 + 1;
        int sy0 = (ty0 + GameState.tileOffsetY - GameState.tileY) % 16;
        int sy1 = (endTy - 1 + GameState.tileOffsetY - GameState.tileY) % 16 + 1;
        if (sx0 < sx1) {
            if (sy0 < sy1) {
                drawSprites(sx0, sy0, sx1 - sx0, sy1 - sy0);
            } else {
                drawSprites(sx0, sy0, sx1 - sx0, 16 - sy0);
                drawSprites(sx0, 0, sx1 - sx0, sy1);
            }
        } else {
            if (sy0 < sy1) {
                drawSprites(sx0, sy0, 12 - sx0, sy1 - sy0);
                drawSprites(0, sy0, sx1, sy1 - sy0);
            } else {
                drawSprites(sx0, sy0, 12 - sx0, 16 - sy0);
                drawSprites(sx0, 0, 12 - sx0, sy1);
                drawSprites(0, sy0, sx1, 16 - sy0);
                drawSprites(0, 0, sx1, sy1);
            }
        }
    }

    private static void drawSprites(int tx0, int ty0, int tw, int th) {
        int wpx = GameState.tileToScreen(tw);
        int hpx = GameState.tileToScreen(th);
        int ox = GameState.tileToScreen(tx0);
        int oy = GameState.tileToScreen(ty0);
        setClip(ox, oy, wpx, hpx);
        // Map position of the buffer region's top-left tile
        int tileX = tx0 - GameState.tileOffsetX;
        if (tileX < 0) tileX += 12;
        int px0 = tileX + GameState.tileX << 4;
        int tileY = ty0 - GameState.tileOffsetY;
        if (tileY < 0) tileY += 16;
        int py0 = tileY + GameState.tileY << 4;
        switch (GameState.mode) {
            case 1: {
                int x0 = px0 - 120;
                int x1 = px0 + wpx + 120;
                int i0 = GameState.rowIndexForY(py0 - 120 << 16);
                int i1 = GameState.rowIndexForY(py0 + hpx + 120 << 16);
                int baseX = ox - GameState.projectX(px0);
                int baseY = oy - GameState.projectY(py0);
                for (int idx = i0; idx < i1; idx++) {
                    if ((GameState.objects[idx][4] & 1) == 0) continue;
                    if (GameState.objects[idx][3] == 31) continue;
                    int ox2 = GameState.objects[idx][0] >> 16;
                    int oy2 = GameState.objects[idx][1] >> 16;
                    if (x0 <= ox2 && ox2 <= x1) {
                        TextRenderer f = GameState.getObject(GameState.objects[idx][3]);
                        int fi;
                        if (GameState.objects[idx][3] == 1) fi = 2 + 24 + 3; else fi = GameState.objects[idx][9];
                        if (fi >= 0 && f != null) {
                            f.drawFrame(GameState.backGraphics, fi,
                                    baseX + GameState.projectX(ox2), baseY + GameState.projectY(oy2),
                                    GameState.objects[idx][10], 0, 0);
                        }
                    }
                }
                break;
            }
        }
    }

    static void drawImage(int x, int y, int w, int h, int dx, int dy) {
        GameState.setClipRect(GameState.targetGraphics, x, y, w, h);
        try { GameState.targetGraphics.drawImage(GameState.backBuffer, dx, dy, 0); } catch (Exception e) {}
    }

    static void showMessage(TextRenderer f, int val) {
        GameState.bodyFont = f;
        GameState.msgLen = 1;
        GameState.msgIds[0] = val;
        GameState.titleFont = null;
    }

    static void setPopup(TextRenderer f, int a) {
        GameState.titleFont = f;
        GameState.popupOrder = 0;
    }

    static void drawText(String s, int x, int y, int flags, TextRenderer f) {
        int yy = y - f.textAscent(0, 0);
        if ((flags & (1 | 2 | 8 | 32)) != 0) {
            f.setText(s);
            if ((flags & 8) != 0) x -= TextRenderer.width;
            else if ((flags & 1) != 0) x -= TextRenderer.width >> 1;
            if ((flags & 32) != 0) yy -= TextRenderer.height;
            else if ((flags & 2) != 0) yy -= TextRenderer.height >> 1;
        }
        int px = x;
        int start = TextRenderer.clipStart >= 0 ? TextRenderer.clipStart : 0;
        int end = TextRenderer.clipEnd >= 0 ? TextRenderer.clipEnd : s.length();
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c > 32) {
                int glyph = f.glyphIndex(c);
                GameState.targetPosX[GameState.particleCount] = px;
                GameState.targetPosY[GameState.particleCount] = yy;
                GameState.typeCode[GameState.particleCount] = glyph;
                GameState.particleCount++;
                px += f.advance(glyph, 0);
            } else if (c == 32) {
                px += f.advance(1, 0);
            } else if (c == '\u0001') {
                // Style change: marker 255 followed by the style code
                i++;
                GameState.typeCode[GameState.particleCount++] = 255;
                GameState.typeCode[GameState.particleCount++] = s.charAt(i);
            }
        }
    }

    private static void initParticles(int mode) {
        GameState.zoom = 36 * 1000;
        GameState.particleDelay = 0;
        GameState.speedScale = 34 * 1000;
        for (int i = 0; i < GameState.particleCount; i++) {
            switch (mode) {
                case 0: {
                    int ang = GameState.randomRange(0, 4095);
                    int dist = GameState.randomRange(240, 320);
                    GameState.posX[i] = 120 + (dist * GameState.cos(ang) >> 12);
                    GameState.posY[i] = 160 + (dist * GameState.sin(ang) >> 12);
                    GameState.lifeTicks[i] = 2;
                    break;
                }
                case 3:
                    GameState.posX[i] = GameState.targetPosX[i];
                    if (i < GameState.particleCount >> 1) GameState.posY[i] = -GameState.randomRange(1, 320);
                    else GameState.posY[i] = 320 + GameState.randomRange(0, 320);
                    GameState.lifeTicks[i] = 2;
                    break;
                case 4:
                    GameState.posX[i] = -GameState.randomRange(1, 240);
                    GameState.posY[i] = GameState.targetPosY[i];
                    GameState.lifeTicks[i] = 2;
                    break;
                case 6:
                    if (i < GameState.particleCount >> 1) GameState.posX[i] = -GameState.randomRange(1, 240);
                    else GameState.posX[i] = 240 + GameState.randomRange(0, 240);
                    GameState.posY[i] = GameState.targetPosY[i];
                    GameState.lifeTicks[i] = 2;
                    break;
                case 7:
                    GameState.posX[i] = GameState.targetPosX[i] - 240;
                    GameState.posY[i] = GameState.targetPosY[i];
                    GameState.lifeTicks[i] = 2;
                    break;
                case 102:
                    GameState.targetPosX[i] = GameState.posX[i];
                    GameState.targetPosY[i] = 320 + GameState.randomRange(0, 320);
                    GameState.lifeTicks[i] = 2;
                    break;
                case 104:
                    GameState.targetPosX[i] = -GameState.randomRange(1, 240);
                    GameState.targetPosY[i] = GameState.posY[i];
                    GameState.lifeTicks[i] = 2;
                    break;
                case 105:
                    GameState.targetPosX[i] = 240 + GameState.randomRange(0, 240);
                    GameState.targetPosY[i] = GameState.posY[i];
                    GameState.lifeTicks[i] = 2;
                    break;
                case 106:
                    if (i < GameState.particleCount >> 1) {
                        GameState.targetPosX[i] = -GameState.randomRange(1, 240);
                        GameState.targetPosY[i] = GameState.posY[i];
                        GameState.lifeTicks[i] = 2;
                    } else {
                        GameState.targetPosX[i] = 240 + GameState.randomRange(0, 240);
                        GameState.targetPosY[i] = GameState.posY[i];
                        GameState.lifeTicks[i] = 2;
                    }
                    break;
            }
            GameState.posX[i] <<= 16;
            GameState.posY[i] <<= 16;
            GameState.targetPosX[i] <<= 16;
            GameState.targetPosY[i] <<= 16;
            GameState.velX[i] = 0;
            GameState.velY[i] = 0;
            GameState.dirX[i] = 0;
            GameState.dirY[i] = 0;
        }
    }

    static void runScene() {
        switch (GameState.exitReason) {
            case 0:
                initParticles(GameState.boxX);
                GameState.exitReason = 1;
            case 1:
                if (GameState.updateParticles()) {
                    GameState.exitReason = 2;
                    if (GameState.textContent.compareTo(GameState.describeCode(141)) == 0) {
                        GameState.pressKey(-1);
                        break;
                    }
                    if (GameState.textContent.compareTo(GameState.describeCode(138)) == 0) {
                        GameState.pressKey(-1);
                    }
                }
                break;
            case 2:
                if (++GameState.lastLine >= GameState.msgLen) GameState.lastLine = 0;
                if (GameState.lineWidth != -1000 * 10 && GameState.lineWidth-- <= 0) {
                    for (int i = 0; i < GameState.particleCount; i++) {
                        GameState.posX[i] >>= 16;
                        GameState.posY[i] >>= 16;
                        GameState.targetPosX[i] >>= 16;
                        GameState.targetPosY[i] >>= 16;
                    }
                    initParticles(GameState.boxY);
                    GameState.exitReason = 3;
                }
                break;
            case 3:
                if (GameState.updateParticles()) GameState.exitReason = 4;
                break;
        }
    }

    static void drawDialog(Graphics g) {
        if (GameState.bodyFont == null) return;
        if (GameState.exitReason >= 4 || GameState.exitReason <= 0) return;
        boolean prev = GameState.textMode;
        GameState.setClipRect(g, 0, 0, 240, 320);
        int h = GameState.bodyFont.getColor();
        int id = GameState.msgIds[GameState.lastLine];
        GameState.bodyFont.setColor(id);
        if (GameState.firstLineY >= 0 && GameState.titleFont != null) GameState.titleFont.setColor(GameState.popupOrder);
        for (int i = 0; i < GameState.particleCount; i++) {
            if (GameState.typeCode[i] == 255) {
                i++;
                int c = GameState.typeCode[i];
                if (c == ' ') c = id;
                GameState.bodyFont.setColor(c);
            } else if (GameState.firstLineY >= 0 && i >= GameState.firstLineY) {
                GameState.titleFont.drawFrame(g, GameState.typeCode[i], GameState.posX[i] >> 16, (GameState.posY[i] >> 16) + 5, 0, 0, 0);
            } else {
                if (GameState.mode == 0 && GameState.subState == 0) {
                    GameState.exitReason = 4;
                    GameLogic.drawHud(g);
                    break;
                }
                GameState.bodyFont.drawFrame(g, GameState.typeCode[i], GameState.posX[i] >> 16, (GameState.posY[i] >> 16) - 3, 0, 0, 0);
            }
        }
        GameState.bodyFont.setColor(h);
        GameState.setClipRect(g, 0, 0, 240, 320);
    }

    static void finish() {
        GameState.exitReason = 4;
    }
}
