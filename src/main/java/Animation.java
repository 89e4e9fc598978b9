import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画：从资源 "anim<N>.txt" 读入（# 之后是注释）。第一行是精灵图名，其后每行一个动作，16 个整数：
 * step frames duration, body box (4), blow box (4), key frame, event, alt, count, step length,
 * then any number of "frame event" pairs: other frames that act (events 8..15 switch effects).
 * A frame draws its body box (and on the key frame its blow box) cut from the sheet, placed
 * relative to the foot point; positions are short[2] {frame, tick in frame}.
 */
public final class Animation {
    /**
     * Column indexes into an action row; BODY and BLOW each start four values {left, top, right,
     * bottom} measured from the foot point.
     */
    private static final int STEP = 0, FRAMES = 1, DURATION = 2, BODY = 3, BLOW = 7, KEY = 11,
            EVENT = 12, ALT = 13, COUNT = 14, STEP_LENGTH = 15;

    private Image sheet;
    private short[][] actions;

    public static Animation load(int id) {
        try {
            String[] lines = Game.readLines("anim" + id + ".txt");
            Animation anim = new Animation();
            anim.sheet = Collision.loadImage(lines[0]);
            // One action per line after the sheet name. An unreadable file gives no lines, so
            // lines[0] throws and load returns null.
            anim.actions = new short[lines.length - 1][];
            for (int i = 1; i < lines.length; i++) {
                anim.actions[i - 1] = Game.parseShorts(lines[i]);
            }
            return anim;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void draw(Graphics g, int action, int frame, int x, int y, boolean flipped) {
        short[] a = actions[action];
        drawBox(g, a, BODY, x, y, flipped);
        if (frame == a[KEY]) {
            drawBox(g, a, BLOW, x, y, flipped);
        }
    }

    public final void drawWithOffsets(Graphics g, int action, int frame, int x, int y, boolean flipped, short[] offsets) {
        if (offsets != null) {
            x += offsets[0];
            y += offsets[1];
        }
        draw(g, action, frame, x, y, flipped);
    }

    private void drawBox(Graphics g, short[] a, int at, int x, int y, boolean flipped) {
        // Flipping mirrors the box about the foot point: {-10, -40, 6, 0} drawn flipped starts at
        // x - 6 and keeps its width of 16.
        int left = flipped ? -a[at + 2] : a[at];
        int w = a[at + 2] - a[at];
        int h = a[at + 3] - a[at + 1];
        if (sheet == null || w <= 0 || h <= 0) {
            return;
        }
        // The region is always cut from the sheet's top-left corner and clipped to the sheet size.
        // Transform 0 means flipping moves the box but never mirrors its pixels.
        g.drawRegion(sheet, 0, 0, Math.min(w, sheet.getWidth()), Math.min(h, sheet.getHeight()), 0,
                x + left, y + a[at + 1], Graphics.TOP | Graphics.LEFT);
    }

    // One tick on; after the last tick of the last frame back to {0, 0}.
    public final void advance(int action, short[] pos) {
        short[] a = actions[action];
        // With 3 frames of 4 ticks the cycle is 12 ticks. A duration of 0 or less moves to the
        // next frame every tick.
        if (++pos[1] >= a[DURATION]) {
            pos[1] = 0;
            if (++pos[0] >= a[FRAMES]) {
                pos[0] = 0;
            }
        }
    }

    public final int sequenceLength(int action) {
        return actions[action][FRAMES];
    }

    public final int frameDuration(int action, int frame) {
        return actions[action][DURATION];
    }

    public final int lengthOf(int action) {
        return actions[action][FRAMES] * actions[action][DURATION];
    }

    public final int stepsOf(int action, short[] pos) {
        // Ticks since the action began: position {2, 1} with duration 4 gives 9.
        return pos[0] * actions[action][DURATION] + pos[1];
    }

    // kind 1 the body, kind 2 the blow (only on the key frame); a new box each call.
    public final short[] getRect(byte kind, int action, int frame) {
        short[] a = actions[action];
        short[] r = new short[4];
        // Otherwise the box stays all zero, which Collision.overlaps treats as empty.
        if (kind == 1 || frame == a[KEY]) {
            System.arraycopy(a, kind == 1 ? BODY : BLOW, r, 0, 4);
        }
        return r;
    }

    public final int timeOf(int action) {
        return actions[action][STEP];
    }

    public final boolean isEdgeFrame(int action, int frame) {
        return frame == actions[action][KEY] || eventOf(action, frame) != 0;
    }

    public final int eventOf(int action, int frame) {
        short[] a = actions[action];
        if (frame == a[KEY]) {
            return a[EVENT];
        }
        // Pairs begin after the 16 fixed values, and a lone trailing value is ignored. The key
        // frame's own event wins over a pair naming the same frame.
        for (int i = STEP_LENGTH + 1; i + 1 < a.length; i += 2) {
            if (a[i] == frame) {
                return a[i + 1];
            }
        }
        return 0;
    }

    public final int altValue(int action, int frame) {
        return actions[action][ALT];
    }

    public final int countValue(int action, int frame) {
        return actions[action][COUNT];
    }

    public final int stepLength(int action, int frame) {
        return frame == actions[action][KEY] ? actions[action][STEP_LENGTH] : 0;
    }
}
