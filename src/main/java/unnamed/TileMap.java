package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

// One room. Owns the static tile layer (cached into an offscreen buffer
// for fast scrolling), the block-bit array for pathfinding, and the list
// of dynamic objects in the room.
public final class TileMap {

    // ---- Identity ----
    public int     mapId;
    public String  mapName   = null;
    private int    layerCount;         // number of tile layers in tileData
    public int     rows = 0, cols = 0; // map size in tiles
    public int     viewX = 0, viewY = 0;
    private int    lastViewX, lastViewY;
    private boolean fullRedraw;

    // Cached pre-rendered map background (only the static tile layer,
    // dynamic objects get drawn on top each frame).
    private int   offsetX = 0, offsetY = 0;     // wraparound scroll offsets
    private Image buffer  = null;
    private Graphics bufferGraphics = null;
    private byte[] drawnMask = null;  // bitmask of which tiles got drawn this frame

    // ---- Map data ----
    public  boolean outdoor = false;
    private byte[]  tileData  = null;       // {tileTypeIndex, frame, ...}
    private SpriteFrame2[] tileTypes = null;
    private byte[]  mapBytes  = null;       // raw .m2
    private byte[]  blockBits = null;       // pathing bits (1 bit per tile)
    public int     padX = 0, padY = 0;       // centers the map when smaller than screen

    // ---- Transition state ----
    // type 0 = none, 1 = shake, 2 = fill screen with a color
    public int  transitionType    = 0;
    public int  transitionLength  = 0;  // ticks of normal drawing between effect phases
    private int transitionTicks    = 0;
    public int  transitionFrames  = 0;  // ticks the effect is shown
    private int transitionCounter = 0;
    public int  transitionParam   = 0;  // per-type: shake magnitude or fill color

    // Objects placed on this map; null until load() reads them.
    public Enemy[] npcs = null;

    // Leaves every field at its default value.
    public TileMap() {}

    // The non-default field values are set only by this constructor.
    public TileMap(int id) {
        layerCount = 1;
        lastViewX = -999;
        lastViewY = -999;
        fullRedraw = true;
        mapId = id;
    }

    // ---- Tick & render ----

    public final void tickAll() {
        if (GameState.instance.followLeader) {
            // Following: tick every party member.
            for (int n = 0; n < GameState.instance.party.length; n++) {
                GameState.instance.party[n].tick();
            }
        } else {
            // Otherwise only the leader (slot 0) gets ticked here.
            GameState.instance.party[0].tick();
        }
        if (npcs != null) {
            for (int n = npcs.length - 1; n >= 0; n--) {
                npcs[n].tick();
            }
        }
    }

    public final void paint(Graphics g) {

        if (transitionType != 0) {
            // Effect phase: for transitionFrames ticks the effect is shown and the map is not
            // drawn. Once the counter reaches transitionFrames, transitionTicks is reset so the
            // pause phase runs. The pause phase then resets the counter, so the cycle repeats
            // until transitionType is set back to 0. Example: frames 3, length 5 gives 3 effect
            // ticks, 5 normal ticks, then 3 effect ticks again.
            if (transitionCounter < transitionFrames) {    // effect phase: the map is not drawn
                transitionCounter++;
                Graphics scr = GameScreen.graphics;
                switch (transitionType) {
                    case 1 :    // shake: jitter the screen translation
                        // The translation is first moved back to the origin so that jitter from
                        // earlier ticks does not add up. Then a fresh random offset based on
                        // transitionParam is applied.
                        scr.translate(-scr.getTranslateX(), -scr.getTranslateY());
                        scr.translate(GraphicsUtils.randomSigned(transitionParam), GraphicsUtils.randomSigned(transitionParam));
                        break;
                    case 2 :    // fill the screen with a solid color
                        GameScreen.fillScreen(scr, transitionParam);
                        break;
                    default :
                        break;
                }
                // This runs in the same tick as the last effect frame, so the next paint begins
                // the pause phase.
                if (transitionCounter >= transitionFrames) {
                    transitionTicks = 0;
                }
                return;
            }
            if (transitionTicks < transitionLength) {     // pause phase: the map draws normally
                transitionTicks++;
                if (transitionTicks >= transitionLength) {
                    transitionCounter = 0;
                }
            }
        }
        // While SaveManager.blackScreen is set, the screen is cleared to black. Neither the map nor any
        // entity is drawn.
        if (SaveManager.blackScreen) {
            GameScreen.fillScreen(g, 0);
            return;
        }

        // There is nothing to draw until loadTiles() has created the offscreen buffer.
        if (buffer == null) return;

        // Did we scroll since last frame?
        int bufW = buffer.getWidth();
        int bufH = buffer.getHeight();
        int dx = viewX - lastViewX;
        int dy = viewY - lastViewY;

        // The buffer can be reused only if some of its pixels are still on screen. A forced
        // redraw, or a jump of at least one buffer width or height, repaints it all and resets the
        // wrap offsets to 0.
        if (fullRedraw || Math.abs(dx) >= bufW || Math.abs(dy) >= bufH) {
            // Big jump (room change, level entry) -- redraw the whole buffer
            Graphics bg = buffer.getGraphics();
            bg.setColor(0);
            bg.fillRect(0, 0, bufW, bufH);
            drawTiles(bg, viewX, viewY, bufW, bufH, 0, 0);
            offsetX = 0;
            offsetY = 0;
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            fullRedraw = false;
        } else {
            // Incremental scroll -- shift buffer and redraw only the new edges
            int prevViewX = viewX;
            int prevViewY = viewY;
            int effOffsetX = dx;
            // A horizontal scroll that crosses the buffer edge is split at that edge. Example:
            // bufW 176, offsetX 170, dx 10. Six columns are drawn up to the edge, offsetX wraps to
            // 0, and the remaining 4 are added by the offsetX += dx below.
            if (effOffsetX > 0 && offsetX + effOffsetX > bufW) {
                int dx1 = bufW - offsetX;
                offsetX = bufW;
                // viewX is moved back by the part not yet drawn, so scrollY() and drawWrapped()
                // render the first part at the right map position. It is restored further down.
                viewX -= effOffsetX - dx1;
                dy = scrollY(dy, bufH, dx1);
                dx = effOffsetX - dx1;
                offsetX = 0;
            } else if (effOffsetX < 0 && offsetX + effOffsetX < 0) {
                int dx1 = -offsetX;
                offsetX = 0;
                viewX -= effOffsetX - dx1;
                dy = scrollY(dy, bufH, dx1);
                dx = effOffsetX - dx1;
                offsetX = bufW;
            } else {
                // There is no wrap, so the whole horizontal shift is drawn at once and no
                // remainder is left.
                offsetX += effOffsetX;
                int dx1 = effOffsetX;
                dy = scrollY(dy, bufH, dx1);
                dx = 0;
            }
            offsetX += dx;
            offsetY += dy;

            // The branches above and scrollY() shift viewX/viewY for their partial draws. The real
            // view position is restored before the remainder is drawn.
            viewX = prevViewX;
            viewY = prevViewY;
            drawWrapped(buffer, offsetX, offsetY, dx, dy, viewX, viewY);

            // Stitch the four wrapped quadrants to the screen
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // The buffer wraps on both axes. The part left of offsetX and above offsetY belongs at
            // the bottom-right of the screen, so four regions are drawn, each with its own corner
            // anchor.
            GraphicsUtils.drawImageRegion(g, buffer, 0, 0,          offsetX,                offsetY,                Sprite.TRANS_NONE, GameScreen.screenWidth + padX, GameScreen.screenHeight + padY, Graphics.BOTTOM | Graphics.RIGHT);
            GraphicsUtils.drawImageRegion(g, buffer, offsetX, 0,          GameScreen.screenWidth - offsetX, offsetY,                Sprite.TRANS_NONE, padX, GameScreen.screenHeight + padY, Graphics.BOTTOM | Graphics.LEFT);
            GraphicsUtils.drawImageRegion(g, buffer, 0, offsetY,          offsetX,                GameScreen.screenHeight - offsetY, Sprite.TRANS_NONE, GameScreen.screenWidth + padX, padY, Graphics.TOP | Graphics.RIGHT);
            GraphicsUtils.drawImageRegion(g, buffer, offsetX, offsetY, GameScreen.screenWidth - offsetX, GameScreen.screenHeight - offsetY, Sprite.TRANS_NONE, padX, padY, Graphics.TOP | Graphics.LEFT);
        }

        // ---- Now draw the tall tiles + entities on top of the static layer ----
        lastViewX = viewX;
        lastViewY = viewY;
        int typeIndex;
        // drawnMask is rebuilt every frame. It has one bit per tile, in the same layout as
        // blockBits.
        for (int i = 0; i < drawnMask.length; i++) {
            drawnMask[i] = 0;
        }
        int tileX1 = Math.max(0, viewX / 16);
        int tileY1 = Math.max(0, viewY / 16);
        int tileX2 = Math.min(cols, tileX1 + GameScreen.screenWidth / 16 + 1);
        // Five extra rows are included so that tall tiles rooted below the visible area can still
        // be reached.
        int tileY2 = Math.min(rows, tileY1 + GameScreen.screenHeight / 16 + 5);
        // This is the byte offset of layer index 1 in tileData, which holds two bytes per cell per
        // layer. Only that layer is checked for tall tiles.
        int layerSize = rows * cols * 2;
        // The +16 matches the +16 that drawTiles() adds to every tile's y position.
        int y = (tileY1 << 4) - viewY + 16 + padY;
        for (int tileY = tileY1; tileY < tileY2; y += 16, tileY++) {
            int x = (tileX1 << 4) - viewX + padX;
            for (int tileX = tileX1; tileX < tileX2; x += 16, tileX++) {
                int b = layerSize + ((tileY * cols + tileX) << 1);
                if ((typeIndex = GraphicsUtils.toUnsigned(tileData[b])) == 255 ||
                     typeIndex >= tileTypes.length) {
                    continue;
                }
                if (tileTypes[typeIndex].frameHeight > 16) {
                    byte frameNumber = tileData[b + 1];
                    if (tileTypes[typeIndex].image != null) {
                        // A tall tile is redrawn only if something was drawn on one of the rows it covers above.
                        int tileHeight = tileTypes[typeIndex].frameHeight;
                        boolean shouldDraw = false;
                        // This checks one row above for each extra 16 pixels of height. Example:
                        // frameHeight 48 checks tileY-1 and tileY-2.
                        for (int m = 1; tileHeight > 16; tileHeight -= 16, m++) {
                            int checkY = tileY - m;
                            if ((tileX < 0 || tileX >= cols
                                    || checkY < 0 || checkY >= rows)) {
                                continue;
                            }
                            int bitIndex = (checkY * cols + tileX) / 8;
                            int bitOffset = (checkY * cols + tileX) % 8;
                            if (bitIndex < 0 || bitIndex >= drawnMask.length) {
                                continue;
                            }
                            if ((drawnMask[bitIndex] & 1 << bitOffset) != 0) {
                                shouldDraw = true;
                                break;
                            }
                        }
                        if (shouldDraw) {
                            SpriteFrame2 type = tileTypes[typeIndex];
                            int resolved = 0;
                            // pixelData is a table of (frame, value, offset) triples. The offset
                            // of the first triple whose frame matches is added to the frame
                            // number. readMap() stores 0 for every offset.
                            if (type.pixelData != null && type.pixelData.length >= 3) {
                                for (int idx = 0; idx < type.pixelData.length; idx += 3) {
                                    if (type.pixelData[idx] == frameNumber) {
                                        resolved = type.pixelData[idx + 2];
                                        break;
                                    }
                                }
                            }
                            tileTypes[typeIndex].drawFrame(g, frameNumber + resolved, 1, x, y);
                            markTile(tileX, tileY);
                        }
                    }
                }
            }

            // Sprites are drawn after each tile row, so objects on lower rows are painted over the
            // tall tiles of rows above them.
            int vX = viewX;
            int vY = viewY;

            // NPCs that live on this row
            if (npcs != null) {
                int i = npcs.length - 1;
                while (i >= 0) {
                    Enemy o = npcs[i];
                    // Only blocking objects with a non-null anim are drawn.
                    if (o != null && o.blocking && o.anim != null
                            && (o.getTileY() == tileY)) {
                        o.drawSprite(g, o.posX - vX + 8 + padX, o.posY - vY + 16 + padY);
                        // A sprite is marked on its own column and on both neighbours, because it
                        // may overlap tiles on either side.
                        markTile(o.getTileX(),     tileY);
                        markTile(o.getTileX() - 1, tileY);
                        markTile(o.getTileX() + 1, tileY);
                    }
                    i--;
                }
            }

            // Party members on this row (only slot 0 unless following).
            if (GameState.instance.party != null) {
                // Without following only slot 0 is drawn. With it every slot is drawn, from the
                // last one down.
                int member = GameState.instance.followLeader ? GameState.instance.party.length - 1 : 0;
                while (member >= 0) {
                    Player pl = GameState.instance.party[member];
                    if (pl != null && pl.getTileY() == tileY) {
                        pl.drawSprite(g, pl.posX - vX + 8 + padX, pl.posY - vY + 16 + padY);
                        markTile(pl.getTileX(),     tileY);
                        markTile(pl.getTileX() - 1, tileY);
                        markTile(pl.getTileX() + 1, tileY);
                    }
                    member--;
                }
            }
        }
    }

    // Mark a tile as drawn so tall tiles below it know to redraw over it.
    private void markTile(int x, int y) {
        // Coordinates outside the map are ignored, so callers may pass x-1 or x+1 at the edges.
        if (x < 0 || x >= cols || y < 0 || y >= rows) return;
        int bitIndex  = (y * cols + x) / 8;
        int bitOffset = (y * cols + x) % 8;
        if (bitIndex >= 0 && bitIndex < drawnMask.length) {
            drawnMask[bitIndex] |= (1 << bitOffset);
        }
    }

    // Shift the buffer wrapping vertically.
    private int scrollY(int dy, int bufH, int stripWidth) {
        int realShift;
        // Example: bufH 208, offsetY 200, dy 12. Eight rows are drawn up to the edge, offsetY
        // wraps to 0, and 4 is returned for paint() to add.
        if (dy > 0 && offsetY + dy > bufH) {
            // Scrolling down past the bottom of the buffer -- wrap to top.
            int firstPart = bufH - offsetY;
            offsetY = bufH;
            // viewY is moved back by the part not drawn here. paint() restores viewY afterwards.
            viewY -= dy - firstPart;
            drawWrapped(buffer, offsetX, offsetY, stripWidth, firstPart, viewX, viewY);
            offsetY = 0;
            realShift = firstPart;
        } else if (dy < 0 && offsetY + dy < 0) {
            // Scrolling up past the top -- wrap to bottom.
            int firstPart = -offsetY;
            offsetY = 0;
            viewY -= dy - firstPart;
            drawWrapped(buffer, offsetX, offsetY, stripWidth, firstPart, viewX, viewY);
            offsetY = bufH;
            realShift = firstPart;
        } else {
            realShift = dy;
            offsetY += dy;
            drawWrapped(buffer, offsetX, offsetY, stripWidth, dy, viewX, viewY);
        }
        // The result is 0 when no wrap happened. Otherwise it is the part of dy that is still to
        // be drawn.
        return dy - realShift;  // remainder we didn't draw this frame
    }

    // Redraw the strips of the wrapped tile buffer uncovered by a scroll of (dx, dy).
    private void drawWrapped(Image fb, int startX, int startY, int dx, int dy, int vx, int vy) {
        int fbW = fb.getWidth();
        int fbH = fb.getHeight();
        if (dx != 0) {
            if (dx > 0) {
                // Newly uncovered strip on the right edge -- clear it first
                bufferGraphics.setColor(0);
                // The strip is cleared to black first, so empty cells (type 255) do not keep stale
                // pixels.
                bufferGraphics.fillRect(startX - dx, 0, dx, fbH);
                drawTiles(bufferGraphics, vx + fbW - dx, vy,                 dx, fbH - startY, startX - dx, startY);
                drawTiles(bufferGraphics, vx + fbW - dx, vy + fbH - startY,  dx, startY,       startX - dx, 0);
            } else {
                // From the left edge
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(startX, 0, -dx, fbH);
                drawTiles(bufferGraphics, vx, vy,               -dx, fbH - startY, startX, startY);
                drawTiles(bufferGraphics, vx, vy + fbH - startY, -dx, startY,       startX, 0);
            }
        }
        if (dy != 0) {
            if (dy > 0) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, startY - dy, fbW, dy);
                drawTiles(bufferGraphics, vx, vy + fbH - dy, fbW - startX, dy, startX,        startY - dy);
                drawTiles(bufferGraphics, vx + fbW - startX, vy + fbH - dy, startX, dy,        0,              startY - dy);
            } else {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, startY, fbW, -dy);
                drawTiles(bufferGraphics, vx,            vy, fbW - startX, -dy, startX, startY);
                drawTiles(bufferGraphics, vx + fbW - startX, vy, startX,        -dy, 0,      startY);
            }
        }
    }

    // Draw the full tile layer into g at (vx, vy) for a region (w, h) starting at (startX, startY).
    private void drawTiles(Graphics g, int vx, int vy, int w, int h, int startX, int startY) {
        // An empty region returns at once. clipRect with zero size would draw nothing anyway.
        if (w == 0 || h == 0) return;

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The clip is narrowed to the target region and restored at the end, so tiles that
        // overhang the strip cannot paint over cached pixels outside it.
        g.clipRect(startX, startY, w, h);
        int tileStartX = vx / 16;
        int tileStartY = vy / 16;
        int viewEndX  = vx + w;
        // The extra 96 pixels (six rows) let tiles whose rows start below the region still draw
        // their tall upper parts into it.
        int viewEndY  = vy + h + 96;    // overscan: tall tiles need a few rows above

        for (int layerIdx = 0; layerIdx < layerCount; layerIdx++) {
            int layerOffset = (layerIdx << 1) * cols * rows;       // pairs of bytes per tile
            int baseTileY = tileStartY << 4;
            for (int tileY = baseTileY; tileY < viewEndY; ) {
                int baseTileX = tileStartX << 4;
                for (int tileX = baseTileX; tileX < viewEndX; ) {
                    int col = tileX / 16;
                    int row = tileY / 16;
                    if (col < 0 || col >= cols || row < 0 || row >= rows) {
                        tileX += 16;
                        continue;
                    }
                    int idx = layerOffset + ((row * cols + col) << 1);
                    int typeIndex = GraphicsUtils.toUnsigned(tileData[idx]);
                    byte frameIndex = tileData[idx + 1];
                    if (typeIndex != 255 && typeIndex < tileTypes.length) {
                        // The +16 sets the tile's y position 16 pixels below its row's top edge;
                        // paint() adds the same 16.
                        tileTypes[typeIndex].drawFrame(g, frameIndex, 1, tileX - vx + startX, tileY - vy + startY + 16);
                    }
                    tileX += 16;
                }
                tileY += 16;
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ---- Camera ----

    // Center the view on a given entity, clamped to the map bounds.
    public final void centerOn(Meridian target) {
        if (target == null) return;
        // The view is set from the target's pixel position minus the screen centre. The limit
        // passed is the map size in pixels minus the screen size.
        viewX = GraphicsUtils.clampNonNegative(target.posX + 8 - GameScreen.centerX, (cols << 4) - GameScreen.screenWidth);
        viewY = GraphicsUtils.clampNonNegative(target.posY - 8 - GameScreen.centerY, (rows << 4) - GameScreen.screenHeight);
    }

    public final void updateCamera() {
        // Only pending action 1 (centre on SaveManager.cameraTarget) is handled here. Every other
        // value does nothing.
        switch (SaveManager.cameraMode) {
            case 1 :
                centerOn((Meridian) SaveManager.cameraTarget);
                return;
            default :
                return;
        }
    }

    // Run wander() on every object, then tick everything.
    public final void updateObjects() {
        if (npcs != null && npcs.length != 0) {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].wander();
            }
        }
        tickAll();
    }

    // ---- Loading ----

    // Read this room's header + object list from /map/<id>.m2.
    public final void load() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            if (mapBytes == null) {
                // The bytes are kept in mapBytes, so loadScript() can read the node table later
                // without reloading. Example path: mapId 3 gives "/map/3.m2".
                mapBytes = GraphicsUtils.readResource(new StringBuffer().append("/map/").append(mapId).append(".m2").toString());
            }
            if (mapBytes == null) return;

            bais = new ByteArrayInputStream(mapBytes);
            dis  = new DataInputStream(bais);

            mapName = dis.readUTF();
            // Any value other than 1 marks the room as outdoor.
            outdoor = dis.readByte() != 1;
            // The first int is the size of the node table that follows. The second int is read and
            // discarded.
            int mapDataLen = dis.readInt();
            dis.readInt();

            // The node table is skipped here. loadScript() reads it later from mapBytes.
            dis.skip(mapDataLen);            // skip the node-table blob

            // readMap() must run first: readObjects() starts reading where the map body ends.
            readMap(dis);
            npcs = readObjects(dis);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            GraphicsUtils.closeQuietly(bais);
            GraphicsUtils.closeQuietly(dis);
        }

    }

    // Load tile images lazily, reusing already-loaded sprites if another
    // tile in the room references the same art. Tries /m0.pak first, then
    // /m1.pak for any tiles still missing.
    public final void loadTiles() {
        ResourcePack pack = null;       // currently-open m0/m1 sprite pack
        // Pack m0 is tried first, then m1, but only for tiles that m0 did not supply. The loop
        // stops early once every tile has an image. If a pack is null, loose files under /map/ are
        // used instead.
        for (int packIdx = 0; packIdx < 2; packIdx++) {
            pack = ResourcePack.open(new StringBuffer().append("/m").append(packIdx).append(".pak").toString());
            boolean allLoaded = true;

            for (int i = 0; i < tileTypes.length; i++) {
                if (tileTypes[i].image != null) continue;
                allLoaded = false;

                SpriteFrame2 st = tileTypes[i];
                TileMap map = st.map;
                String spriteName = st.imageName;
                String palette    = st.palette;
                Image loaded = null;

                if (spriteName != null && spriteName.length() != 0) {
                    // Step 1: reuse an already-loaded tile with the same name
                    Image reuse = null;
                    // Two tile types share an image only if both their names and their palettes
                    // match. A null palette and a blank palette count as equal.
                    if (map.tileTypes != null && spriteName != null && spriteName.trim().length() != 0) {
                        for (int k = 0; k < map.tileTypes.length; k++) {
                            if (map.tileTypes[k] == null) continue;
                            if (map.tileTypes[k].image == null) continue;
                            String loadedName = map.tileTypes[k].imageName;
                            if (loadedName == null || !loadedName.equals(spriteName)) continue;

                            String loadedPal = map.tileTypes[k].palette;
                            // Both null/blank, OR both equal -- palette matches
                            if (((palette == null || palette.trim().length() == 0) &&
                                 (loadedPal == null || loadedPal.trim().length() == 0)) ||
                                 (palette != null && loadedPal != null && loadedPal.equals(palette))) {
                                reuse = map.tileTypes[k].image;
                                break;
                            }
                        }
                    }

                    // Step 2: if reuse didn't fire, load from the .pak or a
                    // loose .png with palette patched in
                    if (reuse != null) {
                        loaded = reuse;
                    } else if (palette == null || palette.trim().length() == 0) {
                        loaded = pack != null ? pack.readImage(new StringBuffer().append(spriteName).append(".png").toString()) : GraphicsUtils.loadImage(new StringBuffer().append("/map/").append(spriteName).append(".png").toString());
                    } else if (pack != null) {
                        byte[] raw   = pack.readEntry(new StringBuffer().append(spriteName).append(".png").toString());
                        if (raw == null) {
                            loaded = null;
                        } else {
                            // The palette patch is applied to a copy, so the array returned by
                            // readEntry is not passed to patchImageData.
                            byte[] copy  = new byte[raw.length];
                            System.arraycopy(raw, 0, copy, 0, raw.length);
                            byte[] patch = GraphicsUtils.readResource(new StringBuffer().append("/map/").append(palette).append(".pl").toString());
                            loaded = GraphicsUtils.patchImageData(copy, patch);
                        }
                    } else {
                        loaded = GraphicsUtils.loadImageWithPatch(new StringBuffer().append("/map/").append(spriteName).append(".png").toString(), new StringBuffer().append("/map/").append(palette).append(".pl").toString());
                    }
                }

                st.image = loaded;
                // A tile whose image could not be loaded is left null. The next pack gets a chance
                // to supply it.
                if (st.image == null) continue;

                // High nibble of flags: modes 1 and 4 count 16-pixel steps
                // down the image height, all others across its width.
                int layoutMode = tileTypes[i].flags >> 4 & 0xf;
                switch (layoutMode) {
                    case 1 : case 4 : {
                        tileTypes[i].columns = tileTypes[i].image.getHeight() / 16;
                        tileTypes[i].image.getWidth();
                        break;
                    }
                    default : {
                        tileTypes[i].columns = tileTypes[i].image.getWidth() / 16;
                        tileTypes[i].image.getHeight();
                        break;
                    }
                }
            }
            if (allLoaded) break;
        }

        // A new screen-sized buffer is made on every call, and the next paint redraws it
        // completely.
        buffer         = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        bufferGraphics = buffer.getGraphics();
        fullRedraw = true;          // force full redraw on the next paint
    }

    // Read the map body of a .m2 file: layer count, size, tile types,
    // tile layers and the block bits.
    private void readMap(DataInputStream dis) throws IOException {
        if (dis == null) return;

        // layerCount is read as a signed byte. Cols, rows and the type count are read unsigned,
        // from 0 to 255.
        layerCount = dis.readByte();
        cols = GraphicsUtils.toUnsigned(dis.readByte());     // tiles across
        rows = GraphicsUtils.toUnsigned(dis.readByte());     // tiles down
        // Example: screen width 240 and 10 columns give (240 - 160) / 2 = 40 pixels of padding. A
        // map wider than the screen gets 0.
        padX = Math.max(0, (GameScreen.screenWidth - (cols << 4)) / 2); // <<4 = *16
        padY = Math.max(0, (GameScreen.screenHeight - (rows << 4)) / 2);  // centers small maps
        // Tile types; each one covers a consecutive range of frame ids
        // starting at its offsetX.
        tileTypes = new SpriteFrame2[GraphicsUtils.toUnsigned(dis.readByte())];
        int id = 0;
        for (int i = 0; i < tileTypes.length; i++) {
            tileTypes[i] = new SpriteFrame2(this);
            // firstFrameId holds the first global frame id of this type. Example: frameCounts 4 and 6
            // give ids 0-3 to type 0 and ids 4-9 to type 1.
            tileTypes[i].firstFrameId = id;
            tileTypes[i].imageName     = dis.readUTF();
            tileTypes[i].frameCount = GraphicsUtils.toUnsigned(dis.readByte());
            tileTypes[i].frameWidth  = dis.readShort();
            tileTypes[i].frameHeight = dis.readShort();

            // Flags byte: the transform is resolved from the low nibble
            // (base) combined with the high nibble (modifier).
            int flags = tileTypes[i].flags = dis.readByte();
            int base = flags & 0xf;
            int flip = flags >> 4 & 0xf;
            switch (base) {
                default:
                case 0 :
                    switch (flip) {
                        default:
                        case 0 : tileTypes[i].transform = Sprite.TRANS_NONE; break;
                        case 1 : tileTypes[i].transform = Sprite.TRANS_ROT90; break;
                        case 2 : tileTypes[i].transform = Sprite.TRANS_ROT180; break;
                        case 4 : tileTypes[i].transform = Sprite.TRANS_ROT270; break;
                    }
                    break;
                case 1 :
                    switch (flip) {
                        default:
                        case 0 : tileTypes[i].transform = Sprite.TRANS_MIRROR_ROT180; break;
                        case 1 : tileTypes[i].transform = Sprite.TRANS_MIRROR_ROT270; break;
                        case 2 : tileTypes[i].transform = Sprite.TRANS_MIRROR; break;
                        case 4 : tileTypes[i].transform = Sprite.TRANS_MIRROR_ROT90; break;
                    }
                    break;
                case 2 :
                    switch (flip) {
                        default:
                        case 0 : tileTypes[i].transform = Sprite.TRANS_MIRROR; break;
                        case 1 : tileTypes[i].transform = Sprite.TRANS_MIRROR_ROT90; break;
                        case 2 : tileTypes[i].transform = Sprite.TRANS_MIRROR_ROT180; break;
                        case 4 : tileTypes[i].transform = Sprite.TRANS_MIRROR_ROT270; break;
                    }
                    break;
            }

            tileTypes[i].palette = dis.readUTF();   // palette patch name

            // Optional frame table: triples of (frame, value, offset); the
            // offset starts at 0 and is added to the frame when drawing.
            int frameEntryCount = GraphicsUtils.toUnsigned(dis.readByte());
            if (frameEntryCount > 0) {
                tileTypes[i].pixelData = new byte[frameEntryCount * 3];
                for (int j = 0; j < frameEntryCount; j++) {
                    tileTypes[i].pixelData[j * 3]     = dis.readByte();
                    tileTypes[i].pixelData[j * 3 + 1] = dis.readByte();
                    // The offset byte is not part of the file. Only two bytes are read for each
                    // entry.
                    tileTypes[i].pixelData[j * 3 + 2] = 0;
                }
            }
            id += tileTypes[i].frameCount;
        }
        tileData = new byte[(rows * cols << 1) * layerCount];
        for (int layer = 0; layer < layerCount; layer++) {
            int layerOffset = layer * rows * cols << 1;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // Each layer is stored row by row as one byte per cell, holding a global frame
                    // id.
                    byte slot = dis.readByte();
                    byte[] stored = null;
                    int frameId = GraphicsUtils.toUnsigned(slot);
                    // Id 255 marks an empty cell. An id that falls in no type's range is stored as
                    // empty too, as {-1, -1}, which reads back as type 255 and is skipped when
                    // drawing.
                    if (frameId != 255) {
                        for (int k = 0; k < tileTypes.length; k++) {
                            if (frameId >= tileTypes[k].firstFrameId &&
                                frameId < tileTypes[k].firstFrameId + tileTypes[k].frameCount) {
                                int frame = frameId - tileTypes[k].firstFrameId;
                                stored = new byte[]{(byte) k, GraphicsUtils.toSignedByte(frame)};
                                break;
                            }
                        }
                    }
                    if (stored == null) {
                        stored = new byte[]{-1, -1};    // empty cell
                    }

                    tileData[layerOffset + ((row * cols + col) << 1)]     = stored[0];
                    tileData[layerOffset + ((row * cols + col) << 1) + 1] = stored[1];
                }
            }
        }
        // One bit per tile, rounded up to whole bytes. Example: 10x7 = 70 tiles needs 9 bytes.
        blockBits = new byte[rows * cols / 8 + (rows * cols % 8 != 0 ? 1 : 0)];
        for (int i = 0; i < blockBits.length; i++) {
            blockBits[i] = dis.readByte();
        }
        // drawnMask uses the same bit layout as blockBits, so it gets the same length.
        drawnMask = new byte[blockBits.length];
    }

    // Deserialize the list of map objects from the .m2 body; null if
    // there are none.
    private static Enemy[] readObjects(DataInputStream dis) throws IOException {
        // If no bytes are left after the map body, the room has no objects and npcs stays null.
        if (dis == null || dis.available() == 0) return null;
        short   count = dis.readShort();
        if (count <= 0) return null;
        Enemy[] out = new Enemy[count];
        for (int i = 0; i < count; i++) {
            out[i] = new Enemy();
            out[i].load(dis);
        }
        return out;
    }

    // ---- Pathing & queries ----

    // Is this tile passable (entity-resolved version)?
    public final boolean isEntityPassable(Meridian obj) {
        if (obj == null) return false;
        int[] pos = obj.getPosition();
        return isPassable(pos[0], pos[1]);
    }

    // Is the tile at (x, y) free of permanent blockers and any object
    // placed there?
    public final boolean isPassable(int x, int y) {
        if (x < 0 || y < 0 || y >= rows || x >= cols) return false;
        Enemy blocker = findObject(x, y, false);
        // An object on the tile blocks it unless it is passable.
        if (blocker != null && !blocker.passable) return false;

        int bitIndex  = (y * cols + x) / 8;
        int bitOffset = (y * cols + x) % 8;
        // A bit index outside blockBits counts as passable. The map bounds are already checked
        // above.
        if (bitIndex < 0 || bitIndex >= blockBits.length) return true;
        return (blockBits[bitIndex] & 1 << bitOffset) == 0;
    }

    // Linear search of npcs[] for an object at (x, y). If dialogReady is
    // true, only objects with talkable set count.
    public final Enemy findObject(int x, int y, boolean dialogReady) {
        if (npcs == null || npcs.length <= 0) return null;
        for (int i = 0; i < npcs.length; i++) {
            Enemy obj = npcs[i];
            if (obj.getTileX() != x || obj.getTileY() != y) continue;
            if (dialogReady && !obj.talkable) continue;
            return obj;
        }
        return null;
    }

    // Refresh and re-place every blocking object, and every kind-2 object
    // with talkable set.
    public final void refreshObjects() {
        if (npcs == null) return;
        for (int i = 0; i < npcs.length; i++) {
            Enemy obj = npcs[i];
            if (!obj.blocking) {
                if (obj.kind != 2 || !obj.talkable) continue;
            }
            obj.load();
            obj.init(obj.savedAnim, obj.savedFrame, obj.direction, obj.savedLoop, obj.blocking);
        }
    }

    // Look up an Enemy by its numeric id (used by save/load).
    public final Enemy getObject(int id) {
        Meridian found = GameState.findEntityById(npcs, id);
        return found != null ? (Enemy) found : null;
    }

    // Look up the local player or an object of this room by id.
    public final Player findEntity(int id) {
        if (GameState.instance != null && GameState.instance.party != null
                && GameState.instance.party[0].id == id) {
            return GameState.instance.party[0];
        }
        return getObject(id);
    }

    // A* pathing from (startX, startY) to (goalX, goalY). Returns an array
    // of direction-code bytes (produced by Meridian.encodeDirection()) or
    // null if no path exists or start and goal are the same tile.
    public final byte[] findPath(int startX, int startY, int goalX, int goalY) {
        // Start equal to goal returns null, the same result as "no path".
        if (startX == goalX && startY == goalY) return null;       // already there

        Vector open   = new Vector();   // candidates to expand
        Vector closed = new Vector();   // already expanded

        // Each node is an int[] : {x, y, f, dirCameFromInbound}.
        int[] start = { startX, startY, GraphicsUtils.manhattanDistance(startX, startY, goalX, goalY), 4 };  // dir=4 = "no incoming dir"
        closed.addElement(start);

        int[] last;
        do {
            // Expand neighbors of the last node pushed onto closed.
            int lastX    = start[0];
            int lastY    = start[1];

            //   dir 0 = left, 1 = right, 2 = up, 3 = down
            addNeighbor(lastX, lastY - 1, startX, startY, goalX, goalY, open, closed, 2);
            addNeighbor(lastX, lastY + 1, startX, startY, goalX, goalY, open, closed, 3);
            addNeighbor(lastX - 1, lastY, startX, startY, goalX, goalY, open, closed, 0);
            addNeighbor(lastX + 1, lastY, startX, startY, goalX, goalY, open, closed, 1);

            // Pop the cheapest open node. If there's none, no path.
            int[] best = cheapest(open);
            // An empty open list means every reachable tile has been expanded without reaching the
            // goal.
            if (best == null) return null;
            open.removeElement(best);
            closed.addElement(best);

            last = best;
            start = best;
        } while (last[0] != goalX || last[1] != goalY);

        return buildPath(closed, last, startX, startY);
    }

    // Try to add the neighboring tile (x, y) as a node. Skip if invalid,
    // already in open/closed. Cost is Manhattan from start + Manhattan to goal.
    private void addNeighbor(int x, int y, int startX, int startY, int goalX, int goalY, Vector open, Vector closed, int dir) {
        if (!isPassable(x, y)) return;              // wall or occupied
        if (findNode(x, y, open)   != null) return;  // already pending
        if (findNode(x, y, closed) != null) return;  // already expanded
        int[] node = new int[4];
        node[0] = x;
        node[1] = y;
        // f is the Manhattan distance from the start plus the Manhattan distance to the goal. It
        // is fixed when the node is first added and is never updated.
        node[2] = GraphicsUtils.manhattanDistance(x, y, startX, startY) + GraphicsUtils.manhattanDistance(x, y, goalX, goalY);
        node[3] = dir;
        open.addElement(node);
    }

    // Scan the open list for the cheapest node (lowest f).
    private static int[] cheapest(Vector openList) {
        if (openList.size() == 0) return null;
        int[] best = (int[]) openList.elementAt(0);
        for (int i = 1; i < openList.size(); i++) {
            int[] candidate = (int[]) openList.elementAt(i);
            // On equal cost the earliest node added to the open list wins.
            if (candidate[2] < best[2]) best = candidate;
        }
        return best;
    }

    // Walk the closed list backwards from `last` to (startX, startY),
    // collecting the direction codes needed to reach the goal.
    private byte[] buildPath(Vector closed, int[] last, int startX, int startY) {
        if (last == null) return null;
        if (last[0] == startX && last[1] == startY) return null;

        // Each node's direction is the move that entered it, so stepping back against it leads to
        // its parent. The direction codes are collected from the goal back towards the start.
        int[] cur = step(last[0], last[1], last[3]);
        Vector dirs = new Vector();
        dirs.addElement(new Integer(Meridian.encodeDirection(last[3])));
        while (cur[0] != startX || cur[1] != startY) {              // walk back until we hit the start
            int[] next = findNode(cur[0], cur[1], closed);
            if (next == null) return null;          // bail if link broken
            cur = step(next[0], next[1], next[3]);
            dirs.addElement(new Integer(Meridian.encodeDirection(next[3])));
        }
        byte[] result = new byte[dirs.size()];
        for (int i = 0; i < result.length; i++) {
            // The list is reversed so the result runs from the start to the goal.
            result[i] = ((Integer) dirs.elementAt(result.length - 1 - i)).byteValue();
        }
        return result;
    }

    // Linear-scan a Vector for a node at (x, y). Returns the int[] if found, null otherwise.
    private static int[] findNode(int x, int y, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            int[] n = (int[]) list.elementAt(i);
            if (n[0] == x && n[1] == y) return n;
        }
        return null;
    }

    // Given a node and the dir that brought us there,
    // reverse direction to find the neighbor we came from.
    private static int[] step(int x, int y, int dir) {
        switch (dir) {
            case 0 : return new int[]{ x + 1, y };
            case 1 : return new int[]{ x - 1, y };
            case 2 : return new int[]{ x, y + 1 };
            case 3 : return new int[]{ x, y - 1 };
            default: return null;
        }
    }

    // ---- Save / load ----

    // Read the ActionNode tree with the given index from the node table
    // embedded in this room's .m2 data. Walks the table linearly to
    // position the stream, calls ActionNode.read() and stores `world`
    // in ActionNode.gameState.
    public final ActionNode loadScript(int index, GameState world) {
        ByteArrayInputStream bais = null;
        DataInputStream      dis  = null;
        try {
            if (mapBytes == null) return null;
            bais = new ByteArrayInputStream(mapBytes);
            dis  = new DataInputStream(bais);
            dis.readUTF();                  // room name
            dis.readByte();                 // outdoor flag
            // These are the two length ints written after the outdoor byte. The next byte is the
            // node table's entry count.
            dis.skip(8);                    // skip the two length ints
            int nodeCount = GraphicsUtils.toUnsigned(dis.readByte());
            if (nodeCount <= 0) return null;

            int skipBytes = 0;
            boolean found = false;
            // Each entry is an index byte and an int size. skipBytes adds up the sizes of all
            // entries before the match. Example: entries (0, 40), (1, 25), (2, 30) with index 2
            // skip 65 bytes past the table.
            for (int i = 0; i < nodeCount; i++) {
                byte nodeIndex = dis.readByte();
                int  nodeSize  = dis.readInt();
                if (!found) {
                    if (index == nodeIndex) {
                        found = true;
                    } else {
                        skipBytes += nodeSize;
                    }
                }
            }
            if (!found) return null;
            dis.skip(skipBytes);
            // read() starts at the matching node's data, because skip() moved past the table
            // and all earlier nodes.
            ActionNode root = ActionNode.read(dis, null);
            ActionNode.gameState = world;
            return root;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            GraphicsUtils.closeQuietly(dis);
            GraphicsUtils.closeQuietly(bais);
        }
    }

    // Serialize the state of this room's objects; read back by restore().
    public final byte[] serialize() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream      dos  = new DataOutputStream(baos);
        try {
            // Format: a mapId byte, a count byte, then for each object a short id followed by
            // the object's toBytes() data. restore() reads the same layout.
            dos.writeByte(GraphicsUtils.toSignedByte(mapId));
            int count = npcs == null ? 0 : npcs.length;
            // writeByte keeps only the low 8 bits of the count.
            dos.writeByte(count);
            if (count > 0) {
                for (int i = 0; i < npcs.length; i++) {
                    Enemy obj = npcs[i];
                    dos.writeShort(obj.id);
                    dos.write(obj.toBytes());
                }
            }
            return baos.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            GraphicsUtils.closeQuietly(baos);
            GraphicsUtils.closeQuietly(dos);
        }
    }

    // Restore per-object state for the current room from a previously
    // serialized blob.
    public final void restore(byte[] state) {
        if (state == null) return;
        ByteArrayInputStream bais = new ByteArrayInputStream(state);
        DataInputStream      dis  = new DataInputStream(bais);
        try {
            dis.readByte();                 // mapId (ignored)
            // The count is read unsigned, so it is never negative.
            short count = GraphicsUtils.toUnsignedShort(dis.readByte());
            if (count < 0) return;
            for (int i = 0; i < count; i++) {
                // The whole short id is looked up. An object that is not found has its record
                // read past: two positions and four bytes, its name, then three bytes.
                Enemy obj = getObject(dis.readShort());
                if (obj == null) {
                    dis.skipBytes(8);
                    dis.readUTF();
                    dis.skipBytes(3);
                    continue;
                }
                try {
                    // The stored position is multiplied by 16 (<< 4) to get pixels.
                    obj.posX = dis.readShort() << 4;
                    obj.posY = dis.readShort() << 4;
                    byte flags = dis.readByte();
                    // Bit 4 of the flags is blocking, bit 2 is passable and bit 1 is talkable.
                    obj.blocking = (flags & 4) != 0;
                    obj.passable  = (flags & 2) != 0;
                    obj.talkable  = (flags & 1) != 0;
                    obj.setDirection(dis.readByte());
                    obj.savedAnim = dis.readByte();
                    obj.triggerMode = dis.readByte();
                    obj.setResource(dis.readUTF());
                    obj.savedFrame = dis.readByte();
                    obj.savedLoop = dis.readBoolean();
                    obj.speed  = dis.readByte();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            GraphicsUtils.closeQuietly(bais);
            GraphicsUtils.closeQuietly(dis);
        }
    }

    // ---- Lifecycle ----

    // Release the offscreen buffer AND null every tile type image to free memory
    public final void unloadTiles() {
        // loadTiles() must run again before the map can be painted.
        buffer = null;
        if (tileTypes == null) return;
        for (int i = tileTypes.length - 1; i >= 0; i--) {
            tileTypes[i].image = null;
        }
    }

    // Reset every dynamic object's runtime state.
    public final void resetObjects() {
        if (npcs == null) return;
        for (int i = npcs.length - 1; i >= 0; i--) {
            npcs[i].unloadSprite();
        }
    }

    // ---- Static text helpers ----

    public static void drawText(Graphics g, int color, String text, int x, int y) {
        if (text == null) return;
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawOutlinedText(Graphics g, int outlineColor, int textColor, String text, int x, int y, int anchor) {
        if (text == null) return;
        // The outline is the text drawn one pixel left, right, below and above. The main text is
        // drawn last, on top.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
}
