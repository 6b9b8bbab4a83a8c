package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite: a sprite set (Animation2, /sprite/&lt;resource&gt;.ani), the part of it
 * being played (anim, an Animation instance), the facing, and movement on the map. Heroes,
 * monsters and map objects are Loaders; so are effects, the speech cursor and overlays.
 * <p>
 * Which part is played: the animation index (animIndex) plus a view offset of the facing, 0 for
 * down, 64 for left, 128 for up; right plays the left view mirrored. A set that has no part for
 * that view falls back to the part with the plain index, so sets that do not turn (effects,
 * battle sets, faces) just number their parts 0, 1, 2, ... In battle the heroes face left (1)
 * and the monsters use 0, the plain parts; BattleScene mirrors effects for facing 0.
 * <p>
 * Animation control: setAction plays an index a number of times, playAnimation queues one to
 * follow the current one-shot, setState shows an index looping (or hides the sprite with -1).
 * tick() advances the part and a pending walk step; a Loader that is not animating shows the
 * first frame of its part (the standing pose).
 */
public class Loader extends Meridian {

    /** View offsets of the part ids by direction code (down, left, up, right). */
    private static final int[] VIEW_BASE = {0, 64, 128, 64};

    /** The part being played; null when the sprite is hidden or not loaded. */
    public Animation anim = null;

    /** Index of the current animation (the part id before the view offset). */
    public int animIndex = 0;

    /** Facing, a Meridian direction code. */
    public int direction = 0;

    /** Always animates, moving or not (map data calls it "stationary"); such objects idle with part 0. */
    public boolean active = false;

    /** Present on the map: drawn, and in the way of others. */
    public boolean blocking = true;

    /** Battle: effects still running on this unit; waits end when it is empty. */
    public Vector effects = new Vector();

    /** Battle: label waiting to be shown over the unit, and the text of its current action. */
    public DrawableLabel pendingLabel = null;
    public String actionText = null;

    private String resource = null;
    private Animation2 spriteSet = null;
    /**
     * Starts true so a freshly built part plays; setAction and walk turn it back on after init or
     * setAnimating cleared it.
     */
    private boolean animating = true;
    /** Extra left-right mirror on top of the facing (set by play). */
    private boolean flip = false;
    /** Queued animation index and loop count (playAnimation); -1 when none. */
    private int nextAnim = -1;
    private int nextLoops = 0;
    /** Pixels left of the current walk step and the pixels per tick. */
    private int walkLeft = 0;
    private int walkSpeed = 0;

    public Loader() {
    }

    /** A Loader for the named sprite set; load() reads it. */
    public Loader(String resource) {
        this.resource = resource;
    }

    /** A Loader playing part 0 of a set already loaded. */
    public Loader(Animation2 set) {
        this.spriteSet = set;
        this.resource = set == null ? null : set.getName();
        // A null set leaves anim null, so the sprite is simply not drawn.
        rebuild(0, -1);
    }

    // ---- sprite set ----

    /** Names the sprite set (/sprite/&lt;name&gt;.ani) that load() reads. */
    public void setResource(String name) {
        this.resource = name;
    }

    /** The name of the sprite set. */
    public String getTypeKey() {
        return resource;
    }

    /** Loads the named sprite set and starts the current animation index, looping. */
    public void load() {
        spriteSet = Animation2.load(resource);
        rebuild(0, -1);
    }

    /** Drops the loaded sprite set (the name stays); the sprite is not drawn until load(). */
    public void unloadSprite() {
        spriteSet = null;
        anim = null;
        nextAnim = -1;
    }

    /** The loaded sprite set, null when not loaded. */
    public Animation2 getSprite() {
        return spriteSet;
    }

    /** Uses a set already loaded (the name is kept) and rebuilds the current part from it. */
    public void setSpriteAnim(Animation2 set) {
        this.spriteSet = set;
        rebuild(0, -1);
    }

    /** The set has a part for this animation index. */
    public boolean hasAnimation(int animId) {
        // Tries the facing's view, then the plain index, the same fallback rebuild uses; a
        // negative index never counts.
        return spriteSet != null && animId >= 0
                && (spriteSet.copyPart(animId + VIEW_BASE[direction & 3], false) != null
                || spriteSet.copyPart(animId, false) != null);
    }

    // ---- animation control ----

    /**
     * Plays animation index animId now, loops more times after the first (-1 for ever, 0 once),
     * and animates. A negative index hides the sprite. Drops any queued animation.
     */
    public void setAction(int animId, int loops) {
        nextAnim = -1;
        animating = true;
        if (animId < 0) {
            anim = null;
            return;
        }
        animIndex = animId;
        rebuild(0, loops);
    }

    /** setAction with a facing (dir, ignored when negative) and an extra mirror. */
    public void play(int animId, int loops, int dir, boolean mirror) {
        if (dir >= 0) {
            direction = dir & 3;
        }
        flip = mirror;
        setAction(animId, loops);
    }

    /**
     * Plays animId after the current one-shot ends; starts it at once when nothing is playing,
     * the current part has ended or loops for ever. A later call replaces the queued one.
     */
    public void playAnimation(int animId, int loops) {
        // A looping part never ends, so queuing behind it would wait for ever; it is replaced at
        // once instead.
        if (anim == null || anim.isFinished() || anim.isLooping()) {
            setAction(animId, loops);
        } else {
            nextAnim = animId;
            nextLoops = loops;
        }
    }

    /** Shows animation index looping for ever; -1 hides the sprite (the index is kept). */
    public void setState(int index) {
        nextAnim = -1;
        if (index < 0) {
            anim = null;
            return;
        }
        animIndex = index;
        rebuild(0, -1);
    }

    /** Plays the attack of combo step 1..3 once: index 11 + step, or 1 when the set lacks it. */
    public void setPhase(int step) {
        // Step 2 asks for index 13; a set without it plays index 1 once.
        setAction(hasAnimation(11 + step) ? 11 + step : 1, 0);
    }

    /**
     * Restores a saved state: animation index (negative hides), frame, facing (ignored when
     * negative), looping for ever or once, and whether it is shown (false hides it too). A part
     * played once runs on; a looping one runs only on an active sprite, the others stand in it.
     */
    public void init(int index, int frame, int dir, boolean loop, boolean shown) {
        if (dir >= 0) {
            direction = dir & 3;
        }
        // Set before the early return, so a hidden sprite keeps the right flag for when it is
        // shown again.
        animating = !loop || active;
        nextAnim = -1;
        if (index < 0 || !shown) {
            anim = null;
            return;
        }
        animIndex = index;
        rebuild(frame, loop ? -1 : 0);
    }

    /**
     * Back to the resting pose: drops the queued animation and the extra mirror and plays the
     * current index again for the current facing, looping, from the frame it shows.
     */
    public void resetSprite() {
        nextAnim = -1;
        flip = false;
        // Keeps the shown frame, so the pose does not jump back to frame 0.
        rebuild(anim == null ? 0 : anim.currentFrame(), -1);
    }

    /**
     * Clears what one battle round leaves behind: queued animation, effects, labels, walk, and the
     * link into the battle's drawing list (BattleScene starts the next one from party member 0).
     */
    public void resetRound() {
        // Drops the link from the previous round's drawing list so that list is not walked again.
        next = null;
        nextAnim = -1;
        flip = false;
        walkLeft = 0;
        effects.removeAllElements();
        pendingLabel = null;
        actionText = null;
    }

    /** No one-shot animation is playing or queued (true when hidden or looping). */
    public boolean isFinished() {
        // A looping part counts as finished since it never ends; a finished one-shot with a queued
        // part does not, because tick() will start the queued one.
        return anim == null || anim.isLooping() || (anim.isFinished() && nextAnim < 0);
    }

    /** The current frame deals damage. */
    public boolean isHitFrame() {
        return anim != null && anim.triggered();
    }

    /** The current frame number, -1 when nothing is shown. */
    public int frameIndex() {
        return anim == null ? -1 : anim.currentFrame();
    }

    /** Starts or stops the animation; a stopped sprite shows the first frame of its part. */
    public void setAnimating(boolean animating) {
        this.animating = animating;
        if (!animating && anim != null) {
            // Rewinds to frame 0, the standing pose.
            anim.start(0);
        }
    }

    // ---- facing and movement ----

    /** Turns to a direction code; the current part is rebuilt for the new view. */
    public void setDirection(int dir) {
        // Masked to 0..3, so any int is a valid code: 5 becomes 1 (left). An unchanged facing
        // returns early and the part runs on without a rebuild.
        dir &= 3;
        if (dir == direction) {
            return;
        }
        direction = dir;
        if (anim != null) {
            // Keeps the frame and looping; a one-shot is rebuilt to play once, so any repeats it
            // had left are lost.
            rebuild(anim.currentFrame(), anim.isLooping() ? -1 : 0);
        }
    }

    public int getFacing() {
        return direction;
    }

    /** {tileX, tileY} of the tile in front. */
    public int[] getFrontTile() {
        // Facing 1 (left) at tile (5, 3) gives (4, 3).
        return new int[]{getTileX() + DX[direction & 3], getTileY() + DY[direction & 3]};
    }

    /** Moves pixels at once in direction dir (the facing is not changed). */
    public void move(int dir, int pixels) {
        posX += DX[dir & 3] * pixels;
        posY += DY[dir & 3] * pixels;
    }

    /**
     * Starts a one-tile step (16 px) in dir at speed px per tick: faces dir and animates; tick()
     * moves it, and at the end of the step a sprite that is not active stops animating.
     */
    public void walk(int dir, int speed) {
        setDirection(dir);
        // At least 1 px per tick, so a zero or negative speed still finishes the step.
        walkSpeed = Math.max(1, speed);
        // One tile is 16 px, matching tile = pos >> 4.
        walkLeft = 16;
        setAnimating(true);
    }

    /** A walk step is under way. */
    public boolean isWalking() {
        return walkLeft > 0;
    }

    // ---- frame loop ----

    /** Advances a pending walk step and, when animating, the current part (then the queued one). */
    public void tick() {
        if (walkLeft > 0) {
            // Clamped to the pixels left, so the step ends exactly on the tile: speed 5 moves 5,
            // 5, 5, then 1.
            int step = Math.min(walkSpeed, walkLeft);
            move(direction, step);
            walkLeft -= step;
            // Active sprites keep animating after the step; the others freeze into the standing
            // pose.
            if (walkLeft == 0 && !active) {
                setAnimating(false);
            }
        }
        // The walk is advanced before this check, so a stopped or hidden sprite still moves.
        if (anim == null || !animating) {
            return;
        }
        anim.advance();
        if (anim.isFinished() && nextAnim >= 0) {
            // Copied first because setAction clears nextAnim.
            int id = nextAnim;
            setAction(id, nextLoops);
        }
    }

    /** Draws the current part with its origin (the feet) at (x, y). */
    public void paint(Graphics g, int x, int y) {
        if (anim != null) {
            anim.paint(g, x, y);
        }
    }

    /**
     * Builds anim for animIndex and the facing from the set, at frame, with loops repeats;
     * null when there is no set or no such part.
     */
    private void rebuild(int frame, int loops) {
        // Cleared first, so a failed lookup hides the sprite instead of leaving the old part on
        // screen.
        anim = null;
        if (spriteSet == null || animIndex < 0) {
            return;
        }
        // Right (3) mirrors the left view and flip mirrors again, so right with flip draws
        // unmirrored.
        boolean mirror = ((direction & 3) == 3) != flip;
        anim = spriteSet.copyPart(animIndex + VIEW_BASE[direction & 3], mirror);
        // Falls back only when a view offset was added; facing down already looked up the plain
        // index.
        if (anim == null && VIEW_BASE[direction & 3] != 0) {
            anim = spriteSet.copyPart(animIndex, mirror);
        }
        if (anim != null) {
            anim.setLoops(loops);
            anim.start(frame);
        }
    }
}
