/*
 * Keeps the key state as two bit masks. keyDown sets a bit in both held and pressed, keyUp clears
 * it only from held, and endTick clears pressed, so a tap that comes and goes between two ticks
 * still reads as pressed for one tick. bitOf maps a canvas key code onto the bit layout given in
 * the class comment, and returns 0 for keys it does not know.
 */
import javax.microedition.lcdui.Canvas;

/**
 * 按键状态：held 为按住的键，pressed 为上一帧以来按下的键。
 * Bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, NUM0 16 ... NUM9 8192, STAR 16384, POUND 32768,
 * left soft 65536, right soft 131072, FIRE 262144.
 */
public final class KeyInput {
    public static int held;
    public static int pressed;

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public static void keyDown(int bit) {
        held |= bit;
        pressed |= bit;
    }

    public static void keyUp(int bit) {
        held &= ~bit;
    }

    // Called at the end of each tick.
    public static void endTick() {
        pressed = 0;
    }

    public static void clear() {
        held = 0;
        pressed = 0;
    }

    public static int bitOf(Canvas canvas, int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM0..KEY_NUM9 map to 16 << n; for example '3' gives 16 << 3 = 128.
            return 16 << (keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            case Canvas.KEY_STAR: return 16384;
            case Canvas.KEY_POUND: return 32768;
            case -6: return 65536;  // 左软键
            case -7: return 131072; // 右软键
        }
        int action;
        // getGameAction may throw for a code that is not a valid key; any exception maps to 0, so
        // the key sets no bit.
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 262144;
        }
        return 0;
    }
}
