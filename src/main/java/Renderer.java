import javax.microedition.lcdui.Graphics;

/**
 * Draws backgrounds, map tiles, in-world objects and animated text, and runs
 * the gameplay camera/rotation logic.
 */
public final class Renderer {

    public static void drawBackground(Graphics g) {
        int y = -GameState.bgScroll;
        while (y < 0) y += 240;
        while (y >= 240) y -= 240;
        GameState.backgroundSprite.drawImage(g, 0, y, 0, 0);
        GameState.backgroundSprite.drawImage(g, 0, y - 240, 0, 0);
    }

    static void update() {
        boolean moved = false;
        boolean wasRotating = false;

        if (GameState.dragging) {
            GameState.angle = GameState.angleOf(GameState.cursorPos[0] - GameState.centerPos[0], GameState.cursorPos[1] - GameState.centerPos[1]);
            GameState.zoom = GameState.vectorDistance(GameState.centerPos, GameState.cursorPos);
            GameState.rotateDir = 0;
            GameState.rotateSpeed = 0;
        }

        if (GameState.isKeyPressed(512)) {
            GameState.rotateDir = 0;
        }

        if (GameState.rotateDir != 0) wasRotating = true;

        int ang = GameState.angle;
        GameLogic.updateRotation();

        GameState.zoom += GameState.rotateSpeed << 16;
        if (GameState.zoom < 65536) GameState.zoom = 65536;
        int maxZoom = GameState.limitFor(GameState.currentLimit()) << 16;
        if (GameState.zoom > maxZoom) GameState.zoom = maxZoom;

        if (wasRotating || GameState.rotateSpeed != 0) moved = true;
        if (moved) {
            HitRect.chooseSlot(GameState.zoom >> 16);
            GameState.dirtyFlags |= 2;
        }
        if (moved || GameState.dragging) {
            int oldX = GameState.cursorPos[0];
            int oldY = GameState.cursorPos[1];
            long zx = (long) GameState.cos(GameState.angle) * GameState.zoom >> 11;
            long zy = (long) GameState.sin(GameState.angle) * GameState.zoom >> 11;
            GameState.cursorPos[0] = GameState.centerPos[0] + (int) zx;
            GameState.cursorPos[1] = GameState.centerPos[1] - (int) zy;
            if (GameState.isOutOfBounds()) {
                GameState.cursorPos[0] = oldX;
                GameState.cursorPos[1] = oldY;
                GameState.angle = ang;
                GameState.zoom = GameState.vectorDistance(GameState.centerPos, GameState.cursorPos);
            }
        }

        if (GameState.rotateDir != 0) {
            int limit = (GameState.isNarrow(GameState.centerPos) ? 832 : 1500) * 120 / 480;
            int diff = GameState.targetAngle - GameState.angle;
            if (diff < -limit) diff = (diff + 4096) % 4096;
            else if (diff > limit) diff = (diff - 4096) % 4096;
            GameState.bgScroll = diff * 480 / 1500;
            if (GameState.bgScroll < -120) GameState.bgScroll = -120;
            if (GameState.bgScroll > 120) GameState.bgScroll = 120;
            HitRect.updateAngle();
            GameState.cameraSettled = false;
            GameState.dirtyFlags |= 2;
        }

        int ptAngle = GameState.pointAngle(GameState.thresholdPos, GameState.cursorPos);
        if (GameState.screenId == 0 || GameState.screenId == 53 || GameState.screenId == 55) {
            int idx;
            for (idx = 83; ptAngle < (GameState.thresholds[idx] >> 16); idx--) {
                if (idx < 1) break;
            }
            int span = GameState.bandWidth * 3;
            int bandH = idx * 2;
            int baseX = span + 120;
            int baseY = 286 - (bandH - 30 + 2);
            GameState.wavePoints[0][0] = baseX;
            GameState.wavePoints[0][1] = baseY;
            int endX1A = span << 16;
            int endY1A = (bandH - 30 + 2) << 16;
            int h = GameState.heightAt(ptAngle);
            if (h < 45) h = 45;
            if (h > 140) h = 140;
            int peakPrev = -1;
            GameState.peakIndex = -1;
            for (int i = 1; i <= 128; i++) {
                int xi = (GameState.wavePoints[0][0] << 16) - endX1A * i / 128;
                xi >>= 16;
                int yi = (GameState.wavePoints[0][1] << 16) + endY1A * i / 128;
                yi >>= 16;
                int offY = h * GameState.sin((i << 11) / 128) >> 12;
                yi -= offY;
                if (peakPrev > offY && GameState.peakIndex < 0) GameState.peakIndex = i;
                peakPrev = offY;
                GameState.wavePoints[i][0] = xi;
                GameState.wavePoints[i][1] = yi;
            }
        }

        GameState.refreshView();
        GameState.dragging = false;
        GameState.targetObject.updateFrame();
        GameState.flagX = true;
        GameState.flagY = true;
    }

    static void drawIcon(Graphics g) {
        if (GameState.screen == 4) {
            if (!GameState.isReady()) return;
        }
        int xOff = 18;
        if ((GameState.flagA || GameState.flagB) && GameState.flagC) xOff++;
        GameState.iconSprites[9].drawFrame(g, xOff, 204, 1, 0, 0, 0);
        if (!GameState.iconShown) {
            int cx = GameState.iconSprites[9].textAscent(18, 0);
            int cy = GameState.iconSprites[9].frameHeight(18);
            GameState.setPlaneClip(184, cx, cy + 20, cy + 20, 100);
            GameState.iconShown = true;
        }
    }

    private static void setClip(int x, int y, int w, int h) {
        GameState.setClipRect(GameState.backBuffer, x, y, w, h);
    }

    static void drawTiles(int tx0, int ty0, int tw, int th) {
        int mapW = GameState.tileStride;
        int endTx = tx0 + tw;
        int endTy = ty0 + th;
        if (tx0 < GameState.tileX) tx0 = GameState.tileX;
        if (endTx > GameState.tileX + 12) endTx = GameState.tileX + 12;
        if (ty0 < GameState.tileY) ty0 = GameState.tileY;
        if (endTy > GameState.tileY + 16) endTy = GameState.tileY + 16;
        if (tx0 >= endTx || ty0 >= endTy) return;
        setClip(0, 0, 264, 352);
        int ty = ty0 * mapW;
        int baseX = GameState.wrap((tx0 + (GameState.tileOffsetX - GameState.tileX)) % 12);
        int baseY = GameState.wrap((ty0 + (GameState.tileOffsetY - GameState.tileY)) % 16);
        if (tw == 1) {
            int py = baseY;
            for (int y = ty0; y < endTy; y++) {
                if (py >= 352) py -= 352;
                GameState.drawTile(GameState.backBuffer, tx0 + ty, baseX, py);
                ty += mapW;
                py += 22;
            }
        } else if (th == 1) {
            int px = baseX;
            for (int x = tx0; x < endTx; x++) {
                if (px >= 264) px -= 264;
                GameState.drawTile(GameState.backBuffer, x + ty, px, baseY);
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
                    GameState.drawTile(GameState.backBuffer, x + idx, px, py);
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
        int wpx = GameState.wrap(tw);
        int hpx = GameState.wrap(th);
        int ox = GameState.wrap(tx0);
        int oy = GameState.wrap(ty0);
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
                int i0 = GameState.findIndexLow(py0 - 120 << 16);
                int i1 = GameState.findIndexLow(py0 + hpx + 120 << 16);
                int baseX = ox - GameState.screenX(px0);
                int baseY = oy - GameState.screenY(py0);
                for (int idx = i0; idx < i1; idx++) {
                    if ((GameState.objects[idx][4] & 1) == 0) continue;
                    if (GameState.objects[idx][3] == 31) continue;
                    int ox2 = GameState.objects[idx][0] >> 16;
                    int oy2 = GameState.objects[idx][1] >> 16;
                    if (x0 <= ox2 && ox2 <= x1) {
                        TextRenderer f = GameState.spriteFor(GameState.objects[idx][3]);
                        int fi;
                        if (GameState.objects[idx][3] == 1) fi = 2 + 24 + 3; else fi = GameState.objects[idx][9];
                        if (fi >= 0 && f != null) {
                            f.drawFrame(GameState.backBuffer, fi,
                                    baseX + GameState.screenX(ox2), baseY + GameState.screenY(oy2),
                                    GameState.objects[idx][10], 0, 0);
                        }
                    }
                }
                break;
            }
        }
    }

    static void drawImage(int x, int y, int w, int h, int dx, int dy) {
        GameState.setClipRect(GameState.overlayGraphics, x, y, w, h);
        try { GameState.overlayGraphics.drawImage(GameState.overlayImage, dx, dy, 0); } catch (Exception e) {}
    }

    static void showMessage(TextRenderer f, int val) {
        GameState.currentFont = f;
        GameState.msgLen = 1;
        GameState.msgIds[0] = val;
        GameState.popupFont = null;
    }

    static void setPopup(TextRenderer f, int a) {
        GameState.popupFont = f;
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
                GameState.textX[GameState.textCount] = px;
                GameState.textY[GameState.textCount] = yy;
                GameState.textGlyph[GameState.textCount] = glyph;
                GameState.textCount++;
                px += f.advance(glyph, 0);
            } else if (c == 32) {
                px += f.advance(1, 0);
            } else if (c == '\u0001') {
                // Style change: marker 255 followed by the style code
                i++;
                GameState.textGlyph[GameState.textCount++] = 255;
                GameState.textGlyph[GameState.textCount++] = s.charAt(i);
            }
        }
    }

    private static void initParticles(int mode) {
        GameState.particleLimit = 36 * 1000;
        GameState.particleCount = 0;
        GameState.particleMax = 34 * 1000;
        for (int i = 0; i < GameState.textCount; i++) {
            switch (mode) {
                case 0: {
                    int ang = GameState.randomRange(0, 4095);
                    int dist = GameState.randomRange(240, 320);
                    GameState.posX[i] = 120 + (dist * GameState.cos(ang) >> 12);
                    GameState.posY[i] = 160 + (dist * GameState.sin(ang) >> 12);
                    GameState.speed[i] = 2;
                    break;
                }
                case 3:
                    GameState.posX[i] = GameState.textX[i];
                    if (i < GameState.textCount >> 1) GameState.posY[i] = -GameState.randomRange(1, 320);
                    else GameState.posY[i] = 320 + GameState.randomRange(0, 320);
                    GameState.speed[i] = 2;
                    break;
                case 4:
                    GameState.posX[i] = -GameState.randomRange(1, 240);
                    GameState.posY[i] = GameState.textY[i];
                    GameState.speed[i] = 2;
                    break;
                case 6:
                    if (i < GameState.textCount >> 1) GameState.posX[i] = -GameState.randomRange(1, 240);
                    else GameState.posX[i] = 240 + GameState.randomRange(0, 240);
                    GameState.posY[i] = GameState.textY[i];
                    GameState.speed[i] = 2;
                    break;
                case 7:
                    GameState.posX[i] = GameState.textX[i] - 240;
                    GameState.posY[i] = GameState.textY[i];
                    GameState.speed[i] = 2;
                    break;
                case 102:
                    GameState.textX[i] = GameState.posX[i];
                    GameState.textY[i] = 320 + GameState.randomRange(0, 320);
                    GameState.speed[i] = 2;
                    break;
                case 104:
                    GameState.textX[i] = -GameState.randomRange(1, 240);
                    GameState.textY[i] = GameState.posY[i];
                    GameState.speed[i] = 2;
                    break;
                case 105:
                    GameState.textX[i] = 240 + GameState.randomRange(0, 240);
                    GameState.textY[i] = GameState.posY[i];
                    GameState.speed[i] = 2;
                    break;
                case 106:
                    if (i < GameState.textCount >> 1) {
                        GameState.textX[i] = -GameState.randomRange(1, 240);
                        GameState.textY[i] = GameState.posY[i];
                        GameState.speed[i] = 2;
                    } else {
                        GameState.textX[i] = 240 + GameState.randomRange(0, 240);
                        GameState.textY[i] = GameState.posY[i];
                        GameState.speed[i] = 2;
                    }
                    break;
            }
            GameState.posX[i] <<= 16;
            GameState.posY[i] <<= 16;
            GameState.textX[i] <<= 16;
            GameState.textY[i] <<= 16;
            GameState.velX[i] = 0;
            GameState.velY[i] = 0;
            GameState.accX[i] = 0;
            GameState.accY[i] = 0;
        }
    }

    static void runScene() {
        switch (GameState.sceneState) {
            case 0:
                initParticles(GameState.sceneStart);
                GameState.sceneState = 1;
            case 1:
                if (GameState.isTransitionDone()) {
                    GameState.sceneState = 2;
                    if (GameState.sceneLabel.compareTo(GameState.textOf(141)) == 0) {
                        GameState.switchScreen(-1);
                        break;
                    }
                    if (GameState.sceneLabel.compareTo(GameState.textOf(138)) == 0) {
                        GameState.switchScreen(-1);
                    }
                }
                break;
            case 2:
                if (++GameState.msgFrame >= GameState.msgLen) GameState.msgFrame = 0;
                if (GameState.sceneTimer != -1000 * 10 && GameState.sceneTimer-- <= 0) {
                    for (int i = 0; i < GameState.textCount; i++) {
                        GameState.posX[i] >>= 16;
                        GameState.posY[i] >>= 16;
                        GameState.textX[i] >>= 16;
                        GameState.textY[i] >>= 16;
                    }
                    initParticles(GameState.sceneEnd);
                    GameState.sceneState = 3;
                }
                break;
            case 3:
                if (GameState.isTransitionDone()) GameState.sceneState = 4;
                break;
        }
    }

    static void drawDialog(Graphics g) {
        if (GameState.currentFont == null) return;
        if (GameState.sceneState >= 4 || GameState.sceneState <= 0) return;
        boolean prev = GameState.savedFlag;
        GameState.setClipRect(g, 0, 0, 240, 320);
        int h = GameState.currentFont.height();
        int id = GameState.msgIds[GameState.msgFrame];
        GameState.currentFont.applyStyle(id);
        if (GameState.popupIndex >= 0 && GameState.popupFont != null) GameState.popupFont.applyStyle(GameState.popupOrder);
        for (int i = 0; i < GameState.textCount; i++) {
            if (GameState.textGlyph[i] == 255) {
                i++;
                int c = GameState.textGlyph[i];
                if (c == ' ') c = id;
                GameState.currentFont.applyStyle(c);
            } else if (GameState.popupIndex >= 0 && i >= GameState.popupIndex) {
                GameState.popupFont.drawFrame(g, GameState.textGlyph[i], GameState.posX[i] >> 16, (GameState.posY[i] >> 16) + 5, 0, 0, 0);
            } else {
                if (GameState.mode == 0 && GameState.auxMode == 0) {
                    GameState.sceneState = 4;
                    GameLogic.drawHud(g);
                    break;
                }
                GameState.currentFont.drawFrame(g, GameState.textGlyph[i], GameState.posX[i] >> 16, (GameState.posY[i] >> 16) - 3, 0, 0, 0);
            }
        }
        GameState.currentFont.applyStyle(h);
        GameState.setClipRect(g, 0, 0, 240, 320);
    }

    static void finish() {
        GameState.sceneState = 4;
    }
}
