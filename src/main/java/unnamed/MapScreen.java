/*
 * Shows the tile map screen: it reads a map of 24-pixel tiles from a stream, scrolls a view of it
 * across a 320x240 display, and draws tiles, sprites and screen effects each frame. update()
 * advances animated tile frames, sprite behaviours and the camera, which either runs a stepped
 * scroll toward a target point or recentres on the player. paint() turns originX/originY into a
 * window of visible cells and renders through two off-screen buffers. When the view moves by 24
 * pixels or less, it reuses the previous frame and redraws only the exposed edges. readMap() must
 * run before painting, and loadResources() creates the buffers paint() needs; pointer presses
 * along the bottom 20 pixels act as a toolbar.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance keeps the map data, view position and effect flags across frames; the cell window
 * and buffer fields are rewritten by every paint().
 */
public final class MapScreen extends BaseScreen implements Listener {
    
    public int mode;
    
    /**
     * Name of the 24x24 tile sheet handed to FontLoader; paint() draws no tiles while
     * FontLoader.load(mapName) returns null.
     */
    public String mapName = null;
    /**
     * When true, paint() blacks out 48-pixel bands at the top and bottom of the screen.
     */
    public boolean showBars = false;
    /**
     * When true, paint() covers the frame with GameUtil.fadeColor, completely at fadeLevel 255 and
     * through EffectDrawer.drawFade otherwise.
     */
    public boolean showFade = false;
    /**
     * When true, paint() darkens everything outside a window around the player; player and
     * barTiles must then be set.
     */
    public boolean showCheckBar = false;
    
    /**
     * Margin of that window in cells on each side of the player's cell.
     */
    public int barRows = 2;
    public BitmapFont barTiles;
    
    private Image toolbarImage;
    
    /**
     * Map size in cells; each layer array holds mapCols * mapRows bytes in row-major order, so
     * cell (col, row) sits at row * mapCols + col.
     */
    public int mapCols;
    public int mapRows;
    /**
     * Taken from the map header; only a value above 2 makes readMap read an overlay layer.
     */
    private int layerCount;
    public int[] tileLookup = null;
    /**
     * Base layer: positive bytes are sheet tiles, zero is empty, and negative bytes pick
     * animFrames slots when the map has animations.
     */
    public byte[] tileLayer;
    /**
     * Drawn above the sprites; null unless layerCount is above 2.
     */
    public byte[] overlayLayer;
    public byte[] triggerIds;
    
    /**
     * Holds one byte sequence per animated tile: element 0 is how many ticks each frame lasts, the
     * rest are sheet tile indices.
     */
    CommandQueue animator = new CommandQueue();
    /**
     * Current sheet tile of each animated sequence; slot 0 is unused, so a tile byte of -k reads
     * slot k, which update() fills from sequence k-1.
     */
    private byte[] animFrames;
    public Vector unusedList;
    public short[] unusedShorts;
    public int baseY;
    public boolean useBgColor;
    public short[] shortTable;
    public Object[] objectCache;
    
    public Vector spriteCache = new Vector();
    public Vector sprites = new Vector();
    
    /**
     * Screen position of the map's top-left pixel, kept by scrollMap at 0 or below when the map is
     * larger than the screen, or at a centring offset when smaller.
     */
    public int originX;
    public int originY;
    
    /**
     * Sprite the view follows when no scroll is running; it also anchors the showCheckBar window.
     */
    MapSprite player;
    /**
     * While scrolling is true, update() moves the view toward targetDx/targetDy instead of
     * following the player; a scrollSpeed of 0 or less jumps in one step.
     */
    boolean scrolling;
    int scrollSpeed;
    
    private Vector visibleSprites = new Vector();
    private int animTick;
    /**
     * Map pixel position to bring to the screen centre (160, 120) during a scroll.
     */
    int targetDx;
    int targetDy;
    
    /**
     * Remaining offset seen on the previous scroll step; if the same offset comes back, the view
     * did not move because it is clamped, and the scroll ends.
     */
    private int lastDx;
    private int lastDy;
    
    /**
     * Visible cell window, first inclusive and end exclusive, recomputed by paint() and read by
     * drawLayer and drawTileRange.
     */
    private int firstCol;
    private int endCol;
    private int firstRow;
    private int endRow;
    
    /**
     * Two 320x240 images used in turn: bufferIndex names the one drawn this frame, while the other
     * still holds the previous frame to copy from.
     */
    private Image[] backBuffers = null;
    public Graphics[] backGraphics = null;
    
    /**
     * Forces paint() to draw the whole base layer instead of shifting the previous frame.
     */
    public boolean needRedraw = true;
    int bufferIndex = 0;
    
    /**
     * Origin as of the last paint() or from just before the last scrollMap step; its difference to
     * originX is the shift applied to the cached frame.
     */
    private int prevOriginX;
    private int prevOriginY;
    
    /**
     * 0 is normal play; 1 to 3 are steps of the dialog sequence at the top of update(), and each
     * of those steps skips the rest of that frame's update.
     */
    public int state;
    
    private BitmapFont hudFont;
    private Animation sparkle = null;
    
    /**
     * Id of a sprite to mark with the sparkle animation on the next paint(); -1 means none, and it
     * is reset to -1 once drawn.
     */
    public int pendingEffectSprite = -1;
    
    /**
     * Prepares the sparkle animation drawn over pendingEffectSprite, starting on sequence 0.
     */
    public MapScreen() {
        sparkle = new Animation("/system/ani/5.sp2", "/system/ani/5", true);
        sparkle.setSequence(0);
    }
    
    /**
     * Restores what releaseResources may have dropped. The two back buffers and the toolbar image
     * are made only when absent, and the map sheet is loaded with 24x24 cells. needRedraw is set
     * because the buffers may be new or stale. Any exception is swallowed, so a failed step leaves
     * the later ones undone.
     */
    public final void loadResources() {
        try {
            state = 0;
            hudFont = FontLoader.load("system_12");
            GameUtil.iconSheet = FontLoader.load("system_14", 16, 16);
            
            if (backBuffers == null) {
                backBuffers = new Image[2];
                backBuffers[0] = Image.createImage(320, 240);
                backBuffers[1] = Image.createImage(320, 240);
                backGraphics = new Graphics[2];
                backGraphics[0] = backBuffers[0].getGraphics();
                backGraphics[1] = backBuffers[1].getGraphics();
            }
            
            if (toolbarImage == null) {
                toolbarImage = GameScreen.loadImage("/toolbar.png");
            }
            
            if (mapName != null) FontLoader.load(mapName, 24, 24);
            // the map's track, once the title's has stopped (MainMenu.releaseResources); a battle's end asks for it again
            if (this.app.session.track == -1) {
                this.app.session.play(0, -1);
            }
            
            needRedraw = true;
        } catch (Exception e) {
        }
    }
    
    /**
     * When the controller's pendingScene is 2 or 3, nothing is freed; otherwise the map sheet and
     * both buffers go, and loadResources must run again before paint().
     */
    public final void releaseResources() {
        if (this.app.controller.pendingScene != 3 && this.app.controller.pendingScene != 2) {
            FontLoader.unload(mapName);
            backBuffers = null;
            backGraphics = null;
            System.gc();
        }
    }
    
    /**
     * Reads, in order: int columns, int rows, byte layer count, and columns*rows base-layer bytes.
     * The same amount follows for the overlay when the count exceeds 2, then columns*rows trigger
     * ids, then a byte with the number of animated sequences. Each sequence is a byte n followed
     * by n+1 bytes; for example 3,4,10,11,12 shows tiles 10, 11 and 12 for four ticks each. The
     * stream is closed here, and an exception stops reading silently.
     */
    final void readMap(DataInputStream stream) {
        try {
            mapCols = stream.readInt();
            mapRows = stream.readInt();
            layerCount = stream.readByte();
            
            tileLayer = new byte[mapCols * mapRows];
            stream.readFully(tileLayer, 0, mapCols * mapRows);
            
            overlayLayer = null;
            if (layerCount > 2) {
                overlayLayer = new byte[mapCols * mapRows];
                stream.readFully(overlayLayer, 0, mapCols * mapRows);
            }
            
            triggerIds = new byte[mapCols * mapRows];
            stream.readFully(triggerIds, 0, mapCols * mapRows);
            
            byte count;
            // Cleared first so a map without animations leaves animFrames null, which also makes
            // toUnsignedTile read tile bytes as unsigned.
            animFrames = null;
            if ((count = stream.readByte()) > 0) {
                animator.reset();
                // One slot more than there are sequences, since slot 0 is never read.
                animFrames = new byte[count + 1];
                
                for (int i = 0; i < count; ++i) {
                    byte[] frame = new byte[stream.readByte() + 1];
                    
                    for (int i1 = 0; i1 < frame.length; ++i1) {
                        frame[i1] = stream.readByte();
                    }
                    
                    this.animator.add(frame);
                }
            }
            
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
    }
    
    public final void updateBaseY() {
        this.baseY = GameUtil.randomMod(GameUtil.encounterStepRange) + GameUtil.encounterStepMin;
    }
    
    /**
     * Does nothing for an unknown id; otherwise it stops the sprite, drops its animation reference
     * and removes it from sprites.
     */
    public final void removeSprite(int id) {
        MapSprite target;
        if ((target = findSprite(id)) == null) {
            return;
        }
        
        boolean shared = false;
        
        // Sharing is decided by equal group strings on sprites with a different id.
        for (int i = 0; i < this.sprites.size(); ++i) {
            MapSprite other;
            if ((other = (MapSprite)this.sprites.elementAt(i)).id != target.id && other.group.equals(target.group)) {
                shared = true;
                break;
            }
        }
        
        if (target != null) {
            target.stop();
            
            // the animation is only released when no other sprite of the same group still uses it
            if (!shared) {
                if (target.anim != null) {
                    target.anim.release();
                    target.anim = null;
                }
            } else {
                target.anim = null;
            }
            
            System.out.println(this.sprites.indexOf(target));
            this.sprites.removeElementAt(this.sprites.indexOf(target));
        }
    }
    
    /**
     * Linear search of the controller's heroes by id; returns null when none matches.
     */
    public final Fighter getEntity(int id) {
        int size = this.app.controller.heroes.size();
        
        for (int i = 0; i < size; ++i) {
            Fighter entity;
            if ((entity = (Fighter)this.app.controller.heroes.elementAt(i)).id == id) {
                return entity;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first matching hero's getStat(0, 0), or 0 when no hero has the id, so a missing
     * hero and a stat of 0 give the same result.
     */
    public final int getEntityValue(int id) {
        int size = this.app.controller.heroes.size();
        
        for (int i = 0; i < size; ++i) {
            Fighter entity;
            if ((entity = (Fighter)this.app.controller.heroes.elementAt(i)).id == id) {
                return entity.getStat(0, 0);
            }
        }
        
        return 0;
    }
    
    /**
     * Returns the first sprite with the id, or null; a null sprites vector counts as empty.
     */
    public final MapSprite findSprite(int id) {
        if (sprites == null) {
            return null;
        }
        
        for (int i = 0; i < this.sprites.size(); ++i) {
            MapSprite sprite;
            if ((sprite = (MapSprite)this.sprites.elementAt(i)).id == id) {
                return sprite;
            }
        }
        
        return null;
    }
    
    /**
     * The active flag gates only the behaviour call in update(); inactive sprites still animate
     * and draw.
     */
    public final void setSpritesActive(boolean flag) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            ((MapSprite)this.sprites.elementAt(i)).active = flag;
        }
    }
    
    /**
     * Applies a pixel shift and then clamps it per axis. A map narrower than 320 pixels is centred
     * instead: 10 columns give width 240, so originX = (320-240)/2 = 40 whatever dx is. With 20
     * columns (480 pixels), originX stays between 320-480 = -160 and 0. The old origin is saved
     * first so paint() knows how far the view moved.
     */
    private void scrollMap(int dx, int dy) {
        this.prevOriginX = this.originX;
        this.prevOriginY = this.originY;
        int width;
        if ((width = this.mapCols * 24) <= 320) {
            this.originX = (320 - width) / 2;
        } else {
            this.originX += dx;
            
            if (this.originX > 0) {
                this.originX = 0;
            }
            
            if (this.originX + width < 320) {
                this.originX = 320 - width;
            }
        }
        
        int height;
        if ((height = this.mapRows * 24) <= 240) {
            this.originY = (240 - height) / 2;
        } else {
            this.originY += dy;
            
            if (this.originY > 0) {
                this.originY = 0;
            }
            
            if (this.originY + height < 240) {
                this.originY = 240 - height;
            }
        }
    }
    
    final void centerOnPlayer() {
        // Asks for the shift that puts the middle of the player's 24-pixel cell at x 160, and the
        // middle of GameUtil.spriteHeight at y 120. For example, originX -100 and player.x 300
        // give 160+100-300-12 = -52, so originX becomes -152 before clamping.
        this.scrollMap(160 - this.originX - this.player.x - 12, 120 - this.originY - this.player.y - GameUtil.spriteHeight / 2);
    }
    
    /**
     * Redraws one strip of base-layer cells: with horizontal set, row index across columns from to
     * to-1; otherwise column index across rows from to to-1. Only positive tiles are drawn;
     * animated ones are left to paint()'s per-frame pass.
     */
    private void drawTileRange(Graphics graphics, BitmapFont font, boolean horizontal, int from, int to, int index) {
        int offset = index * 24;
        
        for (int k = from; k < to; ++k) {
            int tile;
            if (horizontal) {
                if ((tile = this.toUnsignedTile(this.tileLayer[index * this.mapCols + k])) > 0) {
                    font.drawTile(graphics, tile, this.originX + k * 24, this.originY + offset);
                }
            } else {
                if ((tile = this.toUnsignedTile(this.tileLayer[k * this.mapCols + index])) > 0) {
                    font.drawTile(graphics, tile, this.originX + offset, this.originY + k * 24);
                }
            }
        }
    }
    
    /**
     * Draws each cell of the given layer inside the window from paint(), 24 pixels apart, row by
     * row. Negative tiles come from animFrames only when the map has animations; pass is 0 for the
     * base layer and 1 for the overlay.
     */
    private void drawLayer(Graphics graphics, BitmapFont font, byte[] layer, int pass) {
        int x = this.firstCol * 24;
        int y = this.originY + this.firstRow * 24;
        
        for (int row = this.firstRow; row < this.endRow; ++row) {
            int x1 = this.originX + x;
            int i = row * this.mapCols + this.firstCol;
            
            for (int col = this.firstCol; col < this.endCol; ++col) {
                int tile;
                if ((tile = this.toUnsignedTile(layer[i++])) > 0) {
                    font.drawTile(graphics, tile, x1, y);
                }
                
                // negative tiles index the current frame of an animated tile
                if (pass == 0 && tile > 0) {
                    font.drawTile(graphics, tile, x1, y);
                } else if (tile < 0 && this.animFrames != null) {
                    font.drawTile(graphics, this.animFrames[-tile], x1, y);
                }
                
                x1 += 24;
            }
            
            y += 24;
        }
    }
    
    /**
     * Runs once per frame: first the dialog states, then tile animation, then sprite behaviours
     * and animations, then the camera. Exceptions go to GameUtil.handleError with an "S_Main err:"
     * prefix.
     */
    public final void update() {
        try {
            // State 1 opens a choice dialog using the SMS-Cheat-Text1 property, or a built-in text
            // when that property is absent, and moves to state 2.
            if (this.state == 1) {
                this.state = 2;
                String text;
                if ((text = Midlet.getProperty("SMS-Cheat-Text1")) == null) {
                    text = "\u53d1\u9001\u77ed\u4fe1\u5168\u56de\u590d\uff1f";
                }
                
                this.app.controller.checkConditional(new String[] { "choose", "-1", text, "\u5426|\u662f" }, false);
                return;
            }
            
            // Waits until the dialog is ready; resultCode 1 shows an info message and moves to
            // state 3, and any other result returns to state 0.
            if (this.state == 2) {
                if (!this.app.controller.sayBox.isReady()) {
                    return;
                }
                
                if (((GameApp)this.app).controller.resultCode == 1) {
                    this.app.controller.checkConditional(new String[] { "info", "\u53d1\u9001\u4e2d..", "2", "1" }, true);
                    this.state = 3;
                } else {
                    this.state = 0;
                }
                return;
            }
            
            // State 3 always returns to 0; only when GameUtil.checkCheatCode(1) succeeds are a
            // state command and a follow-up info message issued.
            if (this.state == 3) {
                this.state = 0;
                
                if (GameUtil.checkCheatCode(1)) {
                    this.app.controller.checkConditional(new String[] { "state", "-1", "-1" }, false);
                    this.app.controller.checkConditional(new String[] { "info", "\u5168\u4f53\u56de\u590d" }, false);
                }
                return;
            }
            
            if (this.animFrames != null) {
                // For sequence i, the frame shown is element animTick / delay % (length-1) + 1.
                // With {4, 10, 11, 12}, ticks 0-3 give 10, 4-7 give 11, 8-11 give 12, and tick 12
                // wraps back to 10.
                for (int i = 0; i < this.animator.sequence.length; ++i) {
                    this.animFrames[i + 1] = ((byte[])this.animator.sequence.items[i % this.animator.sequence.length])[this.animTick / ((byte[])this.animator.sequence.items[i % this.animator.sequence.length])[0] % (((byte[])this.animator.sequence.items[i % this.animator.sequence.length]).length - 1) + 1];
                }
                
                ++this.animTick;
            }
            
            // Inactive sprites skip their behaviour but still advance their animation.
            if (this.sprites != null) {
                for (int i = 0; i < this.sprites.size(); ++i) {
                    MapSprite sprite;
                    if ((sprite = (MapSprite)this.sprites.elementAt(i)).active && sprite.behavior != null) {
                        sprite.behavior.update(sprite);
                    }
                    
                    if (sprite.anim != null) {
                        sprite.anim.update();
                    }
                }
            }
            
            // dx/dy is the offset still needed to put the target at the screen centre. The longer
            // axis moves at most scrollSpeed and the other moves in proportion: dx -50, dy 20 and
            // speed 8 give a step of -8 and 20*-8/-50 = 3. The scroll ends once the offset is zero
            // or unchanged from the last step.
            if (this.scrolling) {
                int dx = 160 - this.originX - this.targetDx;
                int dy = 120 - this.originY - this.targetDy;
                boolean done;
                
                if (this.scrollSpeed > 0) {
                    if ((this.lastDx != dx || this.lastDy != dy) && (dx != 0 || dy != 0)) {
                        int stepX;
                        int stepY;
                        
                        if (Math.abs(dx) >= Math.abs(dy)) {
                            stepX = Math.abs(dx) > this.scrollSpeed ? GameUtil.sign(dx) * this.scrollSpeed : dx;
                            stepY = dy * stepX / dx;
                        } else {
                            stepY = Math.abs(dy) > this.scrollSpeed ? GameUtil.sign(dy) * this.scrollSpeed : dy;
                            stepX = dx * stepY / dy;
                        }
                        
                        this.scrollMap(stepX, stepY);
                        this.lastDx = dx;
                        this.lastDy = dy;
                        done = false;
                    } else {
                        done = true;
                    }
                } else {
                    this.scrollMap(dx, dy);
                    done = true;
                }
                
                if (done) {
                    this.scrolling = false;
                    // Each finished scroll lowers the controller's busyCount by one.
                    this.app.controller.busyCount--;
                    return;
                }
            } else if (this.player != null) {
                this.centerOnPlayer();
            }
        } catch (Exception e) {
            GameUtil.handleError(new StringBuffer().append("S_Main err:").append(e).toString());
        }
    }
    
    /**
     * Renders one frame in layers. The base layer goes into the current back buffer, and that
     * buffer is copied to the screen, or a solid colour is used when useMapColor is set. Animated
     * tiles, depth-sorted sprites, the overlay and icons follow, then bars, fade, check window and
     * toolbar. Exceptions are swallowed, so a frame may end partly drawn.
     */
    public final void paint(Graphics graphics) {
        try {
            // next is the other buffer, which still holds the previous frame.
            int next = (bufferIndex + 1) % backGraphics.length;
            Graphics buffer;
            (buffer = backGraphics[bufferIndex]).setClip(0, 0, 320, 240);
            buffer.setColor(0, 0, 0);
            buffer.fillRect(0, 0, 320, 240);
            BitmapFont font;
            if ((font = FontLoader.load(this.mapName)) != null) {
                // Example: 30 columns with originX -100 give firstCol 100/24 = 4 and endCol 30 -
                // (26*24-320)/24 + 1 = 30 - 304/24 + 1 = 19. That is columns 4 to 18, covering
                // screen x -4 to 356.
                this.firstCol = (0 - this.originX) / 24;
                if (this.firstCol < 0) {
                    this.firstCol = 0;
                }
                
                this.endCol = this.mapCols - ((this.mapCols - this.firstCol) * 24 - 320) / 24 + 1;
                if (this.endCol > this.mapCols) {
                    this.endCol = this.mapCols;
                }
                
                this.firstRow = (0 - this.originY) / 24;
                if (this.firstRow < 0) {
                    this.firstRow = 0;
                }
                
                this.endRow = this.mapRows - ((this.mapRows - this.firstRow) * 24 - 240) / 24 + 1;
                if (this.endRow > this.mapRows) {
                    this.endRow = this.mapRows;
                }
                
                // A shift larger than one cell exposes more than the two-strip patch covers, so
                // the whole layer is drawn instead.
                if (Math.abs(this.prevOriginX - this.originX) > 24 || Math.abs(this.prevOriginY - this.originY) > 24) {
                    this.needRedraw = true;
                }
                
                if (this.needRedraw) {
                    this.drawLayer(buffer, font, this.tileLayer, 0);
                    // a frame painted under the menu or the shop is not kept (bufferIndex stays), so the redraw waits
                    this.needRedraw = this.keepsScreen(graphics);
                } else {
                    // reuse the previous frame shifted by the scroll delta and only redraw the exposed edges
                    int dx = this.originX - this.prevOriginX;
                    int dy = this.originY - this.prevOriginY;
                    // The previous frame is drawn at the shift; anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    buffer.drawImage(backBuffers[next], dx, dy, 20);
                    
                    // A negative dx means the map moved left, exposing its right edge, so the last
                    // two visible columns are redrawn; two strips cover a shift of up to one cell
                    // when the edge cell is only partly visible, and the other three cases mirror
                    // this.
                    if (dx < 0) {
                        this.drawTileRange(buffer, font, false, this.firstRow, this.endRow, this.endCol - 1);
                        this.drawTileRange(buffer, font, false, this.firstRow, this.endRow, this.endCol - 2);
                    }
                    
                    if (dx > 0) {
                        this.drawTileRange(buffer, font, false, this.firstRow, this.endRow, this.firstCol);
                        this.drawTileRange(buffer, font, false, this.firstRow, this.endRow, this.firstCol + 1);
                    }
                    
                    if (dy < 0) {
                        this.drawTileRange(buffer, font, true, this.firstCol, this.endCol, this.endRow - 1);
                        this.drawTileRange(buffer, font, true, this.firstCol, this.endCol, this.endRow - 2);
                    }
                    
                    if (dy > 0) {
                        this.drawTileRange(buffer, font, true, this.firstCol, this.endCol, this.firstRow);
                        this.drawTileRange(buffer, font, true, this.firstCol, this.endCol, this.firstRow + 1);
                    }
                }
                
                // Recorded here so the next frame's shift is measured from this one.
                this.prevOriginX = this.originX;
                this.prevOriginY = this.originY;
            }
            
            if (!this.app.controller.useMapColor) {
                synchronized (backBuffers) {
                    graphics.drawImage(backBuffers[bufferIndex], 0, 0, 20);
                }
                
                if (font != null) {
                    // animated tiles are drawn on top of the cached buffer every frame
                    byte[] layer = this.tileLayer;
                    int x = this.firstCol * 24;
                    int y = this.originY + this.firstRow * 24;
                    
                    for (int row = this.firstRow; row < this.endRow; ++row) {
                        int x1 = this.originX + x;
                        int rowStart = row * this.mapCols;
                        
                        for (int col = this.firstCol; col < this.endCol; ++col) {
                            byte tile;
                            if ((tile = layer[rowStart + col]) < 0 && this.animFrames != null) {
                                font.drawTile(graphics, this.animFrames[-tile], x1, y);
                            }
                            
                            x1 += 24;
                        }
                        
                        y += 24;
                    }
                }
            } else {
                graphics.setClip(0, 0, 320, 240);
                // The map is replaced by one colour from the controller's mapColor RGB triple, and
                // its animated tiles and overlay are skipped.
                graphics.setColor(this.app.controller.mapColor[0], this.app.controller.mapColor[1], this.app.controller.mapColor[2]);
                graphics.fillRect(0, 0, 320, 240);
            }
            // Rebuilt every frame from the sprites whose bounds overlap the screen.
            this.visibleSprites.removeAllElements();
            
            for (int i = 0; i < this.sprites.size(); ++i) {
                MapSprite sprite;
                int spriteW = (sprite = (MapSprite)this.sprites.elementAt(i)).width;
                int spriteH = sprite.height;
                int sx = this.originX + sprite.x;
                int sy = this.originY + sprite.y;
                
                // A sprite counts as on screen while any part of its width-by-height box overlaps
                // the 320x240 area; e.g. width 24 at sx -23 is kept, at sx -24 it is not.
                if (sx > -spriteW && sx < 320 && sy > -spriteH && sy < 240) {
                    // keep visible sprites sorted by y so lower ones are drawn last
                    int pos;
                    // The scan passes every sprite with an equal or smaller y, so sprites with
                    // equal y keep their order from the sprites vector.
                    for (pos = 0; pos < this.visibleSprites.size() && ((MapSprite)this.visibleSprites.elementAt(pos)).y <= sprite.y; ++pos) {
                    }
                    this.visibleSprites.insertElementAt(sprite, pos);
                }
            }
            
            int size = this.visibleSprites.size();
            
            for (int i = 0; i < size; ++i) {
                MapSprite sprite = (MapSprite)this.visibleSprites.elementAt(i);
                
                // Sprites with visible false or no animation are not drawn, but still take part in
                // the icon pass below.
                if (sprite.visible && sprite.anim != null) {
                    sprite.anim.draw(graphics, this.originX + sprite.x, this.originY + sprite.y);
                }
            }
            
            // The overlay comes after the sprites so it covers them.
            if (font != null && this.overlayLayer != null && !this.app.controller.useMapColor) {
                this.drawLayer(graphics, font, this.overlayLayer, 1);
            }
            
            if (GameUtil.iconSheet != null) {
                GameUtil.iconSheet.getHeight();
                int labelWidth = GameUtil.iconSheet.getWidth();
                int visible = this.visibleSprites.size();
                
                for (int i = 0; i < visible; ++i) {
                    MapSprite sprite;
                    if ((sprite = (MapSprite)this.visibleSprites.elementAt(i)).iconId != -1 && GameUtil.iconSheet != null && sprite.hideTicks <= 0) {
                        // The icon is centred over the 24-pixel cell using the icon sheet's cell
                        // width and placed 48 pixels above the sprite, only while hideTicks is 0
                        // or less.
                        GameUtil.iconSheet.drawTile(graphics, sprite.iconId, this.originX + sprite.x + (24 - labelWidth) / 2, this.originY + sprite.y - 48);
                    }
                    
                    // The sparkle shows for one paint per request, since pendingEffectSprite is
                    // cleared once drawn; it needs the sprite to be on screen and the icon sheet
                    // to be loaded.
                    if (sprite.id == this.pendingEffectSprite) {
                        this.pendingEffectSprite = -1;
                        this.sparkle.update();
                        this.sparkle.draw(graphics, this.originX + sprite.x, this.originY + sprite.y - 48);
                    }
                }
            }
            
            graphics.setClip(0, 0, 320, 240);
            
            if (this.showBars) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 48);
                graphics.fillRect(0, 192, 320, 48);
            }
            
            if (this.showFade) {
                graphics.setColor(GameUtil.fadeColor[0], GameUtil.fadeColor[1], GameUtil.fadeColor[2]);
                
                if (GameUtil.fadeLevel == 255) {
                    graphics.setClip(0, 0, 320, 240);
                    graphics.fillRect(0, 0, 320, 240);
                } else {
                    EffectDrawer.drawFade(graphics, 0, GameUtil.fadeLevel);
                }
            }
            
            if (this.showCheckBar) {
                // darken everything outside a square window around the player
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                // The clear window spans barRows cells on each side of the player's cell. With
                // barRows 2 and the player at screen x 148, left is 100 and rightEdge is 148+24+48
                // = 220, so 120 pixels stay clear; barTiles draws the four rounded corners.
                int top = this.player.y + this.originY - this.barRows * 24;
                graphics.fillRect(0, 0, 320, top);
                int left = this.player.x + this.originX - this.barRows * 24;
                graphics.fillRect(0, top, left, 240);
                EffectDrawer.drawCorner(graphics, this.barTiles.sheet, left, top, 0);
                int rightEdge = this.player.x + this.originX + 24 + this.barRows * 24;
                graphics.fillRect(rightEdge, top, 320 - rightEdge, 240);
                EffectDrawer.drawCorner(graphics, this.barTiles.sheet, rightEdge - this.barTiles.getWidth(), top, 8192);
                int bottom = this.player.y + this.originY + 24 + this.barRows * 24;
                graphics.fillRect(0, bottom, 320, 240 - bottom);
                EffectDrawer.drawCorner(graphics, this.barTiles.sheet, rightEdge - this.barTiles.getWidth(), bottom - this.barTiles.getHeight(), 24576);
                EffectDrawer.drawCorner(graphics, this.barTiles.sheet, left, bottom - this.barTiles.getHeight(), 16384);
            }
            
            graphics.setClip(0, 0, 320, 240);
            
            // The toolbar image is drawn bottom-centred, only while the current scene is 4.
            if (this.toolbarImage != null && this.app.controller.currentScene == 4) {
                graphics.drawImage(this.toolbarImage, (320 - this.toolbarImage.getWidth()) / 2, 240 - this.toolbarImage.getHeight(), 20);
            }
            
            // In scenes 1 and 2 the index is held, matching keepsScreen, so the same buffer is
            // drawn into on the next frame.
            if (this.app.controller.currentScene != 1 && this.app.controller.currentScene != 2) {
                this.bufferIndex = next;
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * True while the controller's current scene is 1 or 2; paint() uses it to decide whether a
     * full redraw must be repeated.
     */
    public final boolean keepsScreen(Graphics graphics) {
        return this.app.controller.currentScene == 1 || this.app.controller.currentScene == 2;
    }
    
    /**
     * Draws one list entry for the say box and returns true only when its level is 20 and its kind
     * is 2, -1, 4 or 5. Otherwise it returns false and draws nothing. An ItemData entry shows its
     * name and price, or salePrice for kind 5, with margins from GameUtil.itemMargins; a String
     * shows its text with value 1. The say box's current element must be a ListMenu, whose arrow
     * width sets the 150-pixel layout.
     */
    public final boolean paintItem(Graphics graphics, Object target, int x, int y) {
        int kind = this.app.controller.sayBox.kind();
        
        if (this.app.controller.sayBox.level() == 20 && (kind == 2 || kind == -1 || kind == 4 || kind == 5)) {
            int[] is = new int[] { 0, 0, 0 };
            int value = 0;
            String text = null;
            Object current = this.app.controller.sayBox.current();
            graphics.setClip(0, 0, 320, 240);
            // Centres 11-pixel digits vertically in a row of DamageTable.rowHeight minus 2;
            // rowHeight 25 gives |25-2-11|/2 = 6.
            int pad = Math.abs(DamageTable.rowHeight - 2 - 11) / 2;
            
            if (target instanceof ItemData) {
                text = ((ItemData)target).name;
                value = ((ItemData)target).price;
                is = GameUtil.itemMargins(graphics, x, y, (ItemData)target);
                
                if (this.app.controller.sayBox.kind() == 5) {
                    value = ((ItemData)target).salePrice;
                }
            } else if (target instanceof String) {
                text = (String)target;
                value = 1;
            }
            
            graphics.setColor(GameUtil.textColor);
            // The name is centred in the width left after 21 pixels, the arrow and is[2] are taken
            // from 150.
            GameUtil.drawText(graphics, text, x + (150 - (21 + ((ListMenu)current).getArrowWidth() - is[2]) - GameUtil.textWidth(text)) / 2, y);
            
            // Kind 5 draws hudFont tile 0 before a number moved 12 pixels left; other kinds draw
            // the number at the right edge with different drawNumber flags.
            if (this.app.controller.sayBox.kind() == 5) {
                int pad2 = Math.abs(DamageTable.rowHeight - 2 - 12) / 2;
                this.hudFont.drawTile(graphics, 0, x + (150 - ((ListMenu)current).getArrowWidth() - this.hudFont.getWidth() - 1), y + pad2);
                GameUtil.drawNumber(graphics, "system_11", x + (150 - ((ListMenu)current).getArrowWidth() - 12), y + pad, value, false, false);
            } else {
                GameUtil.drawNumber(graphics, "system_11", x + (150 - ((ListMenu)current).getArrowWidth()), y + pad, value, true, false);
            }
            
            return true;
        }
        
        return false;
    }
    
    public final boolean skipBackground(Graphics graphics) {
        return false;
    }
    
    // tile bytes are unsigned unless the map has animated tiles, which use negative indices
    private int toUnsignedTile(int tile) {
        // Example: byte -1 reads as 255 without animations, but stays -1 with them and so selects
        // animFrames[1].
        if (tile >= 0) return tile;
        if (this.animFrames != null) return tile;
        if (tile + 256 < 256) tile += 256;
        return tile;
    }
    
    /**
     * Presses with y from 221 to 239 count as toolbar hits. x 1-47 and x 273-319 stop sprite 0's
     * walking, clear input and switch to scene 1. The three middle ranges fire the controller's
     * toolbarEvents[1] to [3] as trigger commands when set, not -1. Presses elsewhere do nothing,
     * and sprite 0 must exist for the outer two buttons.
     */
    public final void onPointerPressed(int x, int y) {
        MapSprite player0 = findSprite(0);
        
        if (x > 0 && x < 48 && 220 < y && y < 240) {
            player0.walkState = 0;
            InputState.reset();
            this.app.controller.switchScene(1);
            return;
        }
        
        if (272 < x && x < 320 && 220 < y && y < 240) {
            player0.walkState = 0;
            InputState.reset();
            this.app.controller.switchScene(1);
            
            String text;
            // Reads properties SMS-Intro31 up to SMS-Intro50 and stops at the first missing one.
            // Each must hold three spaces with a ';' after the fourth field, or substring throws;
            // "a b c d;x" gives the entry {a, b, c, d}.
            for (int i = 31; i < 51 && (text = Midlet.getProperty(new StringBuffer().append("SMS-Intro").append(i).toString())) != null; ++i) {
                this.app.menuScreen.introCount++;
                int sp1 = text.indexOf(32);
                int sp2 = text.indexOf(32, sp1 + 1);
                int sp3 = text.indexOf(32, sp2 + 1);
                int semi = text.indexOf(59);
                String s1 = text.substring(0, sp1);
                String s2 = text.substring(sp1 + 1, sp2);
                String s3 = text.substring(sp2 + 1, sp3);
                String s4 = text.substring(sp3 + 1, semi);
                this.app.menuScreen.entries.addElement(new String[] { s1, s2, s3, s4 });
            }
            
            this.app.menuScreen.state = 10;
            this.app.menuScreen.animPlayer.setSequence(8);
            return;
        }
        
        if (55 < x && x < 75 && 220 < y && y < 240) {
            int id;
            if ((id = this.app.controller.toolbarEvents[1]) != -1) {
                InputState.reset();
                this.app.controller.checkConditional(new String[] { "trigger", new StringBuffer().append("").append(id).toString() }, false);
            }
            return;
        }
        
        if (85 < x && x < 115 && 220 < y && y < 240) {
            int id;
            if ((id = this.app.controller.toolbarEvents[2]) != -1) {
                InputState.reset();
                this.app.controller.checkConditional(new String[] { "trigger", new StringBuffer().append("").append(id).toString() }, false);
            }
            return;
        }
        
        int id;
        // Here the region test and the event check share one condition, so a press with no event
        // set simply falls through.
        if (125 < x && x < 155 && 220 < y && y < 240 && (id = this.app.controller.toolbarEvents[3]) != -1) {
            InputState.reset();
            this.app.controller.checkConditional(new String[] { "trigger", new StringBuffer().append("").append(id).toString() }, false);
        }
    }
}
