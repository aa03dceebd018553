/*
 * Runs an animated 16-pixel tile actor as a small state machine: 0 at rest, 1 moving, 2 waiting, 3
 * landing, 4 dropping, 5 gone, 6 dropped, 7 dying, 8 ascending. Callers set a direction with move
 * and call update once per tick with a step count; the sprite slides four pixels a tick and snaps
 * to the next tile on step 4. Callers then call land, startDrop or startDying, and the end of each
 * animation drives the next state change. loadImages must run before spawn, because the idle timer
 * uses the shared Random. render draws the current frame from a shared sprite sheet or from the
 * ascension sheet.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * In each row, the leading byte says what happens at the end: 0 lets the finished animation
     * change state, and any other value holds the last frame. The remaining bytes are sheet cell
     * numbers. Each type owns frameCount+12 consecutive rows starting at frameBase. Row frameBase
     * is the rest pose, the next frameCount-1 rows are random idle variations, and then come
     * animation codes 1 to 12. Example: type 2 has base 19 and count 5, so code 1 is row 24 and
     * code 12 is row 35.
     */
    private static byte[][] animFrames = {
		{0, 2},
        {0, 2, 3, 2, 3, 2},
        {0, 0, 7, 2},
        {0, 0, 6, 2},
        {0, 0, 4, 2, 0},
        {0, 0, 5, 2, 0},
        {0, 4, 5, 4, 5, 2},
        {1, 14, 15},
        {1, 12, 13},
        {1, 8, 9},
        {1, 10, 11},
        {0, 16, 17, 18, 19, 0},
        {0, 20, 21, 22, 23, 0},
        {0, 24, 25, 26, 27, 0},
        {0, 28, 29, 30, 31, 0},
        {0, 0, 32, 33, 34, 35, 34, 35, 34, 34, 36, 37, 38},
        {0, 0, 32, 33, 34, 34, 34, 35, 34, 35, 34, 36, 37, 38},
        {0, 39, 40, 39, 40, 39, 40, 39, 40},
        {0, 2, 41, 42, 43, 44, 44, 44, 44, 45, 44, 45, 44},
        {0, 0},
        {0, 0, 4, 0},
        {0, 0, 3, 0},
        {0, 0, 1, 0},
        {0, 0, 2, 0},
        {1, 12, 11},
        {1, 9, 10},
        {1, 6, 5},
        {1, 8, 7},
        {0, 13, 14, 15, 16, 0},
        {0, 17, 18, 19, 20, 0},
        {0, 21, 22, 23, 24, 0},
        {0, 25, 26, 27, 28, 0},
        {0, 30, 31, 32, 33, 34, 35, 36},
        {0, 30, 31, 32, 33, 34, 35, 36, 40},
        {0, 29, 30, 39, 29, 30, 39, 29, 30},
        {0, 37, 38, 37, 38},
        {0, 0},
        {0, 0, 4},
        {0, 0, 3, 0},
        {0, 0, 1, 0},
        {0, 0, 2, 0},
        {1, 12, 11},
        {1, 9, 10},
        {1, 6, 5},
        {1, 8, 7},
        {0, 13, 14, 15, 16, 0},
        {0, 17, 18, 19, 20, 0},
        {0, 21, 22, 23, 24, 0},
        {0, 25, 26, 27, 28, 0},
        {0, 29, 30, 31, 32, 34},
        {0, 29, 30, 31, 32, 34, 41},
        new byte[0],
        {0, 35, 36, 37, 38, 38, 38, 39, 0},
		{0, 0},
		{0, 0, 25, 0, 25, 0},
		{0, 0, 1, 0},
		{0, 0, 2, 0},
		new byte[0],
		new byte[0],
		{1, 4, 3},
		{1, 6, 5},
		new byte[0],
		new byte[0],
		{0, 7, 8, 9, 10, 0},
		{0, 11, 12, 13, 14, 0},
		{0, 15, 16, 17, 18, 19, 20},
		{0, 15, 16, 17, 18, 19, 20, 26},
		new byte[0],
		{0, 21, 22, 23, 23, 23, 23, 24, 0, 25, 0, 25},
		{0, 0},
		{0, 0, 26, 0, 26, 0},
		{0, 0, 1, 0},
		{0, 0, 2, 0},
		{1, 6, 5},
		{1, 3, 4},
		new byte[0],
		new byte[0],
		{0, 7, 8, 9, 10, 0},
		{0, 11, 12, 13, 14, 0},
		new byte[0],
		new byte[0],
		{0, 15, 16, 17, 18, 17, 18, 17, 19, 20, 21},
		{0, 15, 16, 17, 18, 17, 18, 17, 19, 20, 21, 27},
		new byte[0],
		{0, 22, 23, 24, 24, 24, 24, 25, 0},
		{0, 0},
		{0, 0, 24, 0, 24, 0},
		{0, 0, 1, 0},
		{0, 0, 2, 0},
		new byte[0],
		new byte[0],
		{1, 4, 3},
		{1, 6, 5},
		new byte[0],
		new byte[0],
		{0, 7, 8, 9, 10, 0},
		{0, 11, 12, 13, 14, 0},
		{0, 17, 18, 19, 20, 21},
		{0, 17, 18, 19, 20, 21, 25},
		{0, 15, 16, 15, 16, 15, 16, 15, 16},
		{0, 22, 23, 24, 22, 23, 24, 22, 23, 24},
		{0, 0},
		{0, 0, 22, 0, 22, 0},
		{0, 0, 1, 0},
		{0, 0, 2, 0},
		{1, 6, 5},
		{1, 3, 4},
		new byte[0],
		new byte[0],
		{0, 7, 8, 9, 0},
		{0, 10, 11, 12, 0},
		new byte[0],
		new byte[0],
		{0, 15, 16, 17, 18, 19},
		{0, 15, 16, 17, 18, 19, 23},
		{0, 20, 21, 22, 21, 20, 21, 20, 21},
		{0, 13, 14, 13, 14, 13, 14}
    };
    private static Random random;
    private static Image[] spriteImages;
    private static Image ascensionImage;
    public int pixelX;
    public int pixelY;
    private int startRow;
    private int startCol;
    public int tileRow;
    public int tileCol;
    public int moveDx;
    public int moveDy;
    public int type;
    private int state;
    private int frameBase;
    private int frameCount;
    private byte[] frames;
    private int frameIndex;
    private int animCode;
    private boolean waiting;
    public boolean active;
    private long lastFrameTime;
    private long idleStart;
    private int idleDelay;
    private int stepCount;
    public boolean hitWall;

    public static void loadImages() {
        try {
            // Load failures are swallowed, so entries may stay null; render and renderSprite check
            // for that.
            spriteImages = new Image[7];
            spriteImages[0] = Image.createImage("/hero.png");
            spriteImages[1] = Image.createImage("/unger.png");
            spriteImages[2] = Image.createImage("/boffo.png");
            spriteImages[3] = Image.createImage("/hroller.png");
            spriteImages[4] = Image.createImage("/vroller.png");
            spriteImages[5] = Image.createImage("/ehroller.png");
            spriteImages[6] = Image.createImage("/evroller.png");
            ascensionImage = Image.createImage("/ascension.png");
        } catch (Exception ignored) {}
        // Created outside the try, so the idle timers still work even if an image failed to load.
        random = new Random();
    }
    
    public Sprite(int row, int col, int type) {
        startRow = row;
        startCol = col;
        this.type = type;
        hitWall = false;
        // A type outside 1 to 7 leaves frameBase and frameCount at 0.
        switch (this.type) {
            case 1:
                frameBase = 0;
                frameCount = 7;
                break;
            case 2:
                frameBase = 19;
                frameCount = 5;
                break;
            case 3:
                frameBase = 36;
                frameCount = 5;
                break;
            case 4:
                frameBase = 53;
                frameCount = 4;
                break;
            case 5:
                frameBase = 69;
                frameCount = 4;
                break;
            case 6:
                frameBase = 85;
                frameCount = 4;
                break;
            case 7:
                frameBase = 101;
                frameCount = 4;
                break;
        }
    }
    
    public final void spawn() {
        // Returns the sprite to its stored start tile, so setTile only takes effect at the next
        // spawn.
        tileRow = startRow;
        tileCol = startCol;
        pixelX = tileCol * 16;
        pixelY = tileRow * 16;
        moveDx = 0;
        moveDy = 0;
        lastFrameTime = System.currentTimeMillis();
        state = 0;
        active = true;
        resetIdle();
    }
    
    public final void setTile(int row, int col) {
        startRow = row;
        startCol = col;
    }
    
    public final void setType(int tp) {
        // Only the roller types 4 to 7 are remapped here; any other value keeps the previous frame
        // layout.
        type = tp;
        switch (type) {
            case 4:
                frameBase = 53;
                frameCount = 4;
                break;
            case 5:
                frameBase = 69;
                frameCount = 4;
                break;
            case 6:
                frameBase = 85;
                frameCount = 4;
                break;
            case 7:
                frameBase = 101;
                frameCount = 4;
                break;
        }
    }
    
    public final boolean isMoving() {
        return moveDx != 0 || moveDy != 0;
    }
    
    public final boolean isReady() {
        // An inactive sprite counts as ready, so callers waiting for all sprites to settle are not
        // held up by ones that are gone or dropped.
        return state == 0 || !active;
    }
    
    public final boolean isDropped() {
        return state == 6;
    }
    
    public final boolean isAscending() {
        return state == 8;
    }
    
    public final boolean isDying() {
        return state == 7;
    }
    
    private void setAnimation(int animType) {
        animCode = animType;
        if (animCode == 0) {
            // Code 0 picks an idle variation. Non-hero sprites take the special row, which is the
            // same row as code 12, about one time in five: residues -1, 0 and 1 of nextInt%10 pass
            // the check.
            boolean special = false;
            if (type != 1) {
                int roll = random.nextInt() % 10;
                special = Math.abs(roll) < 2;
            }
            if (special) {
                frames = animFrames[frameBase + frameCount + 12 - 1];
            } else {
                // abs of nextInt%(frameCount-1) gives 0 to frameCount-2, so the row is one of the
                // idle variations. Example: frameCount 4 gives rows frameBase+1 to frameBase+3.
                int rand = random.nextInt() % (frameCount - 1);
                frames = animFrames[frameBase + Math.abs(rand) + 1];
            }
        } else {
            frames = animFrames[frameBase + frameCount + animCode - 1];
        }
        // Index 0 holds the end flag, so playback starts at 1. Clearing waiting lets advanceFrame
        // step through the frames.
        frameIndex = 1;
        waiting = false;
        lastFrameTime = System.currentTimeMillis();
    }
    
    private void advanceFrame() {
        // Frames advance only after more than 100 ms. While waiting is true, the rest pose stays
        // frozen.
        if (!waiting && System.currentTimeMillis() - lastFrameTime > 100L) {
            if (frameIndex < frames.length - 1) {
                frameIndex++;
            } else if (frames[0] == 0) {
                if (state == 3) {
                    state = 0;
                } else if (state == 4) {
                    // At the end of a drop, the hero switches to the ascension sheet. Its cells
                    // are 32 wide, so it moves 8 pixels left to stay centred over the 16-pixel
                    // tile.
                    if (type == 1) {
                        state = 8;
                        frameIndex = 0;
                        pixelX -= 8;
                        stepCount = 0;
                    } else if (animCode == 10) {
                        state = 6;
                    } else {
                        state = 5;
                    }
                } else if (state == 7) {
                    state = 5;
                    // Dying ends with the sprite inactive, so the resetIdle below is skipped. The
                    // same happens after a drop, because startDrop already cleared active.
                    active = false;
                }
                if (active) {
                    resetIdle();
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }
    
    private void ascend() {
        // Every 100 ms the sprite rises one pixel and sways sideways by -1, -2, -1, +1, +2, +1.
        // Each offset is used for four steps, so one 24-step cycle has zero net horizontal drift.
        // frameIndex also selects the ascension cell drawn.
        if (System.currentTimeMillis() - lastFrameTime > 100L) {
            pixelY--;
            switch (frameIndex) {
                case 0:
                    pixelX--;
                    break;
                case 1:
                    pixelX -= 2;
                    break;
                case 2:
                    pixelX--;
                    break;
                case 3:
                    pixelX++;
                    break;
                case 4:
                    pixelX += 2;
                    break;
                case 5:
                    pixelX++;
                    break;
            }
            stepCount++;
            if (stepCount == 4) {
                frameIndex++;
                if (frameIndex == 6) {
                    frameIndex = 0;
                }
                stepCount = 0;
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }
    
    private void resetIdle() {
        frames = animFrames[frameBase];
        frameIndex = 1;
        waiting = true;
        idleStart = System.currentTimeMillis();
        // Gives a wait of 5000 to 9750 ms, in 250 ms steps, before the next idle variation plays.
        idleDelay = 5000 + Math.abs(random.nextInt() % 20) * 250;
    }
    
    public final void move(int direction) {
        // Also ignored while dying. Direction 1 is up, 2 left, 5 right and 6 down; any other value
        // changes nothing.
        if (!active || isDying()) return;
        
        switch (direction) {
            case 1:
                // Types 4 and 6 cannot move vertically, and types 5 and 7 cannot move
                // horizontally. A blocked direction leaves the state and velocity as they were.
                if (type != 4 && type != 6) {
                    moveDx = 0;
                    moveDy = -4;
                    state = 1;
                    setAnimation(1);
                }
                break;
            case 2:
                if (type != 5 && type != 7) {
                    moveDx = -4;
                    moveDy = 0;
                    state = 1;
                    setAnimation(3);
                }
                break;
            case 5:
                if (type != 5 && type != 7) {
                    moveDx = 4;
                    moveDy = 0;
                    state = 1;
                    setAnimation(4);
                }
                break;
            case 6:
                if (type != 4 && type != 6) {
                    moveDx = 0;
                    moveDy = 4;
                    state = 1;
                    setAnimation(2);
                }
                break;
        }
    }
    
    public final void startMoving() {
        state = 1;
    }
    
    public final void startWaiting() {
        state = 2;
    }
    
    public final boolean isWaiting() {
        return state == 2;
    }
    
    public final void land() {
        // The landing animation is picked from the direction of travel: left gives code 7, right
        // 8, up 5 and down 6.
        if (moveDx < 0) {
            setAnimation(7);
        } else if (moveDx > 0) {
            setAnimation(8);
        } else if (moveDy < 0) {
            setAnimation(5);
        } else if (moveDy > 0) {
            setAnimation(6);
        }
        moveDy = 0;
        moveDx = 0;
        state = 3;
        // Records in the shared static flag that the hero, whose hitWall was set by the caller,
        // has just landed. hitWall is then cleared for the next move.
        if (type == 1 && hitWall) {
            heroHitWall = true;
        }
        hitWall = false;
    }
    
    public final void startDrop(int animType) {
        moveDy = 0;
        moveDx = 0;
        state = 4;
        // Marked inactive right away, so move ignores the sprite while the drop animation plays.
        // advanceFrame then decides whether it ends gone, dropped or ascending.
        active = false;
        setAnimation(animType);
    }
    
    public final void startCelebrate() {
        moveDy = 0;
        moveDx = 0;
        // The state is left as it is, so the celebration plays in whatever state the sprite is
        // already in.
        setAnimation(11);
    }
    
    public final void startDying() {
        moveDy = 0;
        moveDx = 0;
        state = 7;
        setAnimation(12);
    }
    
    public final void update(int step) {
        if (state == 8) {
            ascend();
        } else if (state == 5) {
            return;
        } else {
            advanceFrame();
            switch (state) {
                case 0:
                    // Once the random idle delay has passed since resetIdle, an idle variation
                    // plays. When it finishes, advanceFrame calls resetIdle again.
                    if (waiting && System.currentTimeMillis() - idleStart >= idleDelay) {
                        setAnimation(0);
                    }
                    break;
                case 1:
                    pixelX += moveDx;
                    pixelY += moveDy;
                    // The caller counts steps from 1. At 4 px per step, step 4 completes a
                    // 16-pixel tile. Example: tileCol 2 moving left goes pixelX 32, 28, 24, 20,
                    // 16, then tileCol becomes 1 and the position snaps to 16.
                    if (step == 4) {
                        if (moveDx < 0) {
                            tileCol--;
                        } else if (moveDx > 0) {
                            tileCol++;
                        } else if (moveDy < 0) {
                            tileRow--;
                        } else if (moveDy > 0) {
                            tileRow++;
                        }
                        pixelX = tileCol * 16;
                        pixelY = tileRow * 16;
                    }
                    break;
                case 3:
                    // If land was called with no motion, no landing animation was set, so waiting
                    // can still be true from the rest pose and the sprite returns to rest at once.
                    if (waiting) {
                        state = 0;
                        lastFrameTime = System.currentTimeMillis();
                    }
                    break;
            }
        }
    }
    
    public final void render(Graphics g, int offsetX, int offsetY) {
        if (state == 8) {
            int drawX = offsetX + pixelX;
            int drawY = offsetY + pixelY;
            int frame = frameIndex;
            // Ascension sheet cells are 32x16, four per row. Clipping to one cell and shifting the
            // whole image by its offset draws only that cell.
            int srcX = frame % 4 * 32;
            int srcY = frame / 4 * 16;
            g.setClip(drawX, drawY, 32, 16);
            if (ascensionImage != null) {
                g.drawImage(ascensionImage, drawX - srcX, drawY - srcY, Graphics.LEFT | Graphics.TOP);
            }
            // Once the sprite has risen more than 16 pixels above the offset origin, it becomes
            // gone.
            if (drawY < -16) {
                state = 5;
            }
        } else if (state != 5) {
            int drawX = offsetX + pixelX;
            int drawY = offsetY + pixelY;
            int frame = frames[frameIndex];
            int srcX = -1;
            int srcY = -1;
            if (type >= 1 && type <= 7) {
                // Sprite sheets are seven 16x16 cells wide. Example: frame 9 gives srcX 32 and
                // srcY 16.
                srcX = frame % 7 * 16;
                srcY = frame / 7 * 16;
            }
            if (srcX != -1 && srcY != -1) {
                g.setClip(drawX, drawY, 16, 16);
                if (spriteImages != null && spriteImages[type - 1] != null) {
                    g.drawImage(spriteImages[type - 1], drawX - srcX, drawY - srcY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
    
    public static void renderSprite(Graphics g, int type, int x, int y) {
        // type is 1-based here too. Only the sheet's top-left 16x16 cell, frame 0, falls inside
        // the clip.
        if (spriteImages != null && spriteImages[type - 1] != null) {
            g.setClip(x, y, 16, 16);
            g.drawImage(spriteImages[type - 1], x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * Shared by all sprites. It is set only by land on the hero, and this class never clears it.
     */
    public static boolean heroHitWall = false;
}
