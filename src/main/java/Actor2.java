import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite: a tile group's animations played frame by frame, drawn part by part,
 * with the hit, attack and body boxes that the current frame carries.
 */
public class Actor2 {
    /** the tile group (actor kind) whose animations this sprite plays */
    int kind;
    int layer;
    int x;
    int y;
    int groundY;
    /** 0 up, 1 right, 2 down, 3 left */
    int direction;
    int animIndex;
    /** draw transform: 0 as drawn, 2 mirrored */
    int variant;
    private int step;
    private int elapsed;
    private boolean loop;
    private boolean done;
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;
    int hitHeight;
    int atkOffsetX;
    int atkOffsetY;
    int atkWidth;
    int atkHeight;
    int boxWidth;
    int boxHeight;
    boolean active = true;
    boolean engaged;
    boolean showOnTop;
    int cooldown;

    Actor2() {
    }

    Actor2(int kind) {
        this.kind = kind;
    }

    public void setSprite(int group, int layer) {
        kind = group;
        this.layer = layer;
    }

    public void setAnimation(int anim, boolean loop) {
        setAnimation(anim, loop, 0);
    }

    /** Starts an animation from its first frame. */
    public void setAnimation(int anim, boolean loop, int transform) {
        animIndex = anim;
        this.loop = loop;
        variant = transform;
        step = 0;
        elapsed = 0;
        done = false;
        // Mask 7 reloads all three boxes for the first frame, so boxes from the previous animation
        // never linger.
        loadBoxes(7);
    }

    /** Changes the animation and the transform but keeps the looping and, where it still fits, the frame. */
    public void changeAnimation(int anim, int transform) {
        animIndex = anim;
        variant = transform;
        // The frame is kept only when the new animation has that many frames; otherwise play
        // restarts at its first frame. Elapsed time stays with a kept frame.
        if (step >= GameEngine.tileGroupFrames[kind][anim].length) {
            step = 0;
            elapsed = 0;
        }
        loadBoxes(7);
    }

    public boolean animDone() {
        return done;
    }

    /** Plays the animation on by the given milliseconds. */
    public void tick(int ms) {
        if (done) {
            return;
        }
        int[] delays = GameEngine.tileGroupDelays[kind][animIndex];
        int oldStep = step;
        elapsed += ms;
        // A large ms can pass several frames in one call: delays {100, 100, 100} from the start
        // and tick(250) leave step 2 with elapsed 50. A frame whose delay is zero or less never
        // ends, so the animation holds there.
        while (delays[step] > 0 && elapsed >= delays[step]) {
            elapsed -= delays[step];
            if (step + 1 < delays.length) {
                step++;
            } else if (loop) {
                step = 0;
            } else {
                // A one-shot animation stays on its last frame once done, and tick does nothing
                // until setAnimation starts another.
                done = true;
                elapsed = 0;
                break;
            }
        }
        // Boxes are reloaded only when the frame index changed, so a one-frame looping animation
        // keeps its boxes untouched.
        if (step != oldStep) {
            loadBoxes(7);
        }
    }

    public void update(int ms) {
        tick(ms);
    }

    private int currentFrame() {
        return GameEngine.tileGroupFrames[kind][animIndex][step];
    }

    /**
     * Takes the boxes from the current frame's box rectangles: bit 1 the hit box, bit 2 the attack box,
     * bit 4 the body size. A box that the frame does not have is left at zero.
     */
    public void loadBoxes(int mask) {
        if ((mask & 1) != 0) {
            hitOffsetX = hitOffsetY = hitWidth = hitHeight = 0;
        }
        if ((mask & 2) != 0) {
            atkOffsetX = atkOffsetY = atkWidth = atkHeight = 0;
        }
        if ((mask & 4) != 0) {
            boxWidth = boxHeight = 0;
        }
        // Only special tiles carry boxes; when several parts have the same role, the last one
        // wins.
        int frame = currentFrame();
        short[] gids = GameEngine.framePartIds[kind][frame];
        int[] offsets = GameEngine.framePartOffsets[kind][frame];
        for (int p = 0; p < gids.length; p++) {
            int gid = gids[p];
            if (!GameEngine.isSpecialTile(gid)) {
                continue;
            }
            int size = GameEngine.getTileSize(gid);
            // Width sits in the high 16 bits and height in the low 16, both unsigned.
            int w = size >>> 16;
            int h = size & 0xFFFF;
            // Offsets pack a signed x in the high half and a signed y in the low half.
            int ox = offsets[p] >> 16;
            int oy = (short) offsets[p];
            // Mirroring flips the part about the sprite's point: a part at x 4 with width 10 spans
            // 4..14 and, mirrored, -14..-4.
            if (variant == 2) {
                ox = -ox - w;
            }
            int role = GameEngine.getTileFlags(gid);
            if (role == 1 && (mask & 1) != 0) {
                hitOffsetX = ox;
                hitOffsetY = oy;
                hitWidth = w;
                hitHeight = h;
            } else if (role == 2 && (mask & 2) != 0) {
                atkOffsetX = ox;
                atkOffsetY = oy;
                atkWidth = w;
                atkHeight = h;
            } else if (role == 3 && (mask & 4) != 0) {
                boxWidth = w;
                boxHeight = h;
            }
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSpawnPosition(int x, int y) {
        setPosition(x, y);
        // groundY keeps the spawn height; setPosition alone leaves it unchanged.
        groundY = y;
    }

    /** Returns the area that the given rectangle shares with the hit box. */
    public int hitTest(int left, int top, int width, int height) {
        // Overlap is taken in level coordinates, the hit box being relative to the sprite's point.
        // A hit box at x 10 width 20 against a rectangle at left 25 width 10 overlaps 5 wide.
        int overlapW = Math.min(left + width, x + hitOffsetX + hitWidth) - Math.max(left, x + hitOffsetX);
        int overlapH = Math.min(top + height, y + hitOffsetY + hitHeight) - Math.max(top, y + hitOffsetY);
        // A sprite whose frame has no hit box is never hit.
        if (hitWidth <= 0 || hitHeight <= 0 || overlapW <= 0 || overlapH <= 0) {
            return 0;
        }
        return overlapW * overlapH;
    }

    public boolean overlaps(int left, int top, int width, int height) {
        return hitTest(left, top, width, height) > 0;
    }

    /** True when the sprite's own point lies in the rectangle. */
    public boolean touches(int left, int top, int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /** True when the hit box lies wholly inside the rectangle. */
    public boolean withinBox(int left, int top, int width, int height) {
        // Edges lying on the rectangle's edges count as inside.
        return hitWidth > 0 && x + hitOffsetX >= left && y + hitOffsetY >= top
                && x + hitOffsetX + hitWidth <= left + width && y + hitOffsetY + hitHeight <= top + height;
    }

    /** Returns {left, top, right, bottom} of the drawn parts of a frame, relative to the sprite's point. */
    private int[] bounds(int frame) {
        // A frame with no drawn parts keeps these extremes, so right stays below left.
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        short[] gids = GameEngine.framePartIds[kind][frame];
        for (int p = 0; p < gids.length; p++) {
            int gid = gids[p];
            // Same skip rule as drawFrame, so the bounds cover exactly the parts that are drawn.
            if (GameEngine.isSpecialTile(gid) || GameEngine.isMapTile(gid) && GameEngine.getTileSprite(gid, false) == null) {
                continue;
            }
            int size = GameEngine.getTileSize(gid);
            int ox = GameEngine.framePartOffsets[kind][frame][p] >> 16;
            int oy = (short) GameEngine.framePartOffsets[kind][frame][p];
            b[0] = Math.min(b[0], ox);
            b[1] = Math.min(b[1], oy);
            b[2] = Math.max(b[2], ox + (size >>> 16));
            b[3] = Math.max(b[3], oy + (size & 0xFFFF));
        }
        return b;
    }

    /** Returns the height (0) or the width (1) of the animation's first frame. */
    public int frameSize(int anim, int which) {
        int[] b = bounds(GameEngine.tileGroupFrames[kind][anim][0]);
        // An empty frame has size 0 in both directions.
        if (b[2] < b[0]) {
            return 0;
        }
        return which == 0 ? b[3] - b[1] : b[2] - b[0];
    }

    /** True when the current frame lies at least partly in the camera's view. */
    public boolean isVisible() {
        int[] b = bounds(currentFrame());
        // bounds ignores the transform, so a mirrored frame's extent is negated and its ends
        // swapped.
        if (variant == 2) {
            int left = -b[2];
            b[2] = -b[0];
            b[0] = left;
        }
        return x + b[2] > GameScreen.cameraX && x + b[0] < GameScreen.cameraX + GameScreen.viewWidth
                && y + b[3] > GameScreen.cameraY && y + b[1] < GameScreen.cameraY + GameScreen.viewHeight;
    }

    /** Draws the current frame at the sprite's place in the level, below the 25-pixel HUD bar. */
    public void draw(Graphics g, int offX, int offY) {
        if (!active) {
            return;
        }
        // showOnTop draws without the 25-pixel drop.
        drawFrame(g, currentFrame(), x + offX, y + offY + (showOnTop ? 0 : 25));
    }

    public void paint(Graphics g) {
        drawFrame(g, currentFrame(), x, y);
    }

    /** Draws the given frame of the group at a screen position. */
    public void drawWithAnchor(Graphics g, int screenX, int screenY, int frame) {
        drawFrame(g, frame, screenX, screenY);
    }

    private void drawFrame(Graphics g, int frame, int px, int py) {
        // Nothing is drawn for a frame out of range or a group whose parts are not loaded.
        if (frame < 0 || GameEngine.framePartIds[kind] == null || frame >= GameEngine.framePartIds[kind].length) {
            return;
        }
        short[] gids = GameEngine.framePartIds[kind][frame];
        for (int p = 0; p < gids.length; p++) {
            int gid = gids[p];
            GameEngine sprite = null;
            // sprite is assigned only for map tiles; a map tile with no loaded sprite is skipped.
            if (GameEngine.isSpecialTile(gid) || GameEngine.isMapTile(gid) && (sprite = GameEngine.getTileSprite(gid, false)) == null) {
                continue;
            }
            int size = GameEngine.getTileSize(gid);
            int ox = GameEngine.framePartOffsets[kind][frame][p] >> 16;
            int oy = (short) GameEngine.framePartOffsets[kind][frame][p];
            if (variant == 2) {
                ox = -ox - (size >>> 16);
            }
            if (sprite != null) {
                sprite.drawFrame(g, px + ox, py + oy, Graphics.TOP | Graphics.LEFT, GameEngine.hashFlags(GameEngine.getTileType(gid), variant));
            } else {
                // Any other part is a solid rectangle whose colour comes from boxColors, indexed
                // from gid 928.
                g.setColor(GameEngine.boxColors[gid - 928]);
                g.fillRect(px + ox, py + oy, size >>> 16, size & 0xFFFF);
            }
        }
    }

    public void unloadSprite() {
        GameEngine.unloadTileGroup(kind, layer);
    }
}
