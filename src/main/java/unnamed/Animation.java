package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One playable part (an action such as "idle" or "attack") of an Animation2 sprite set, with its
 * own playback state. Animation2.copyPart hands out copies, so every user plays its own instance.
 * <p>
 * Part record in the .ani file (after the frames and layers, read by load):
 * <pre>
 * u8  id            part id, the key Animation2.copyPart looks up
 * u8  frameCount
 * frameCount x {
 *     u8 layerIndex the pose (Animation2 layer) shown; an index with no layer draws nothing
 *     u8 duration   ticks the frame stays up (0 counts as 1)
 *     u8 flags      bit 0: hit frame (damage is dealt while it is shown)
 * }
 * </pre>
 * Playback: advance() moves one tick. After the last frame the part starts again while loops
 * remain (-1 = for ever); otherwise it is finished and keeps showing its last frame.
 */
public final class Animation {

    private Animation2 owner = null;
    private int id = 0;
    private byte[] layers = new byte[0];
    private byte[] durations = new byte[0];
    private byte[] flags = new byte[0];

    private int frame = 0;
    private int ticks = 0;
    /** Repeats left after the current pass; -1 repeats for ever. A new part plays once. */
    private int loops = 0;
    private boolean finished = false;
    /** Draw mirrored left to right. */
    private boolean mirror = false;

    public Animation() {
    }

    public final void load(DataInputStream in, Animation2 owner) throws IOException {
        this.owner = owner;
        id = in.readUnsignedByte();
        // Unsigned count, so a part has 0..255 frames. With 0 frames, advance marks it finished at
        // once and paint draws nothing.
        int n = in.readUnsignedByte();
        layers = new byte[n];
        durations = new byte[n];
        flags = new byte[n];
        for (int i = 0; i < n; i++) {
            layers[i] = in.readByte();
            durations[i] = in.readByte();
            flags[i] = in.readByte();
        }
    }

    /** An independent copy: shares the frame table, has its own playback state from frame 0. */
    public final Animation copy() {
        Animation a = new Animation();
        a.owner = owner;
        a.id = id;
        a.layers = layers;
        a.durations = durations;
        a.flags = flags;
        a.loops = loops;
        a.mirror = mirror;
        return a;
    }

    public final int getId() {
        return id;
    }

    /** Sets the mirror flag (drawn flipped left to right); Animation2.copyPart passes it. */
    public final void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Sets how many times the part repeats after this pass: -1 for ever, 0 plays it once. */
    public final void setLoops(int loops) {
        this.loops = loops;
        // Setting 0 leaves an already finished part finished. Only a nonzero count revives it.
        if (loops != 0) {
            finished = false;
        }
    }

    /** true repeats for ever, false plays to the end of the current pass. */
    public final void setLooping(boolean looping) {
        setLoops(looping ? -1 : 0);
    }

    public final boolean isLooping() {
        return loops < 0;
    }

    /** Restarts playback at the given frame. */
    public final void start(int frame) {
        // An out-of-range frame falls back to 0. The loop count is not reset.
        this.frame = frame >= 0 && frame < layers.length ? frame : 0;
        ticks = 0;
        finished = false;
    }

    /** Advances one tick. */
    public final void advance() {
        if (finished || layers.length == 0) {
            finished = true;
            return;
        }
        ticks++;
        // Duration is read unsigned (0..255). ticks is raised before the test, so a duration of 0
        // or 1 lasts one tick, and duration 3 lasts three advance calls.
        if (ticks < (durations[frame] & 0xFF)) {
            return;
        }
        ticks = 0;
        if (frame + 1 < layers.length) {
            frame++;
        } else if (loops != 0) {
            // loops = 2 gives three passes in all. Negative never counts down.
            if (loops > 0) {
                loops--;
            }
            frame = 0;
        } else {
            finished = true;
        }
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int currentFrame() {
        return frame;
    }

    /** The current frame is a hit frame. */
    public final boolean triggered() {
        // Bounds check keeps an empty part from throwing.
        return frame < flags.length && (flags[frame] & 1) != 0;
    }

    /** Number of hit frames in one pass (at least 1, as callers divide by it). */
    public final int getHitCount() {
        int n = 0;
        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & 1) != 0) {
                n++;
            }
        }
        return Math.max(1, n);
    }

    /** Draws the current frame with its origin (the feet) at (x, y). */
    public final void paint(Graphics g, int x, int y) {
        if (owner == null || frame >= layers.length) {
            return;
        }
        // Layer index is unsigned, 0..255.
        SpriteLayer layer = owner.getLayer(layers[frame] & 0xFF);
        if (layer != null) {
            layer.draw(g, x, y, mirror);
        }
    }
}
