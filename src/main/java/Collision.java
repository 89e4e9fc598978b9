import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 碰撞与绘制的小工具：矩形 {左, 上, 右, 下}，随机数，整数数学，图片与文字
 */
public final class Collision {
    private static final Random random = new Random();
    // 数字图条中字形的顺序
    private static final String GLYPHS = "0123456789+-";

    // Boxes that only touch at an edge do not overlap; an empty box overlaps nothing.
    public static boolean overlaps(short[] a, short[] b) {
        return a[0] < a[2] && b[0] < b[2] && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // Edges count as inside.
    public static boolean inRect(int x, int y, short[] r) {
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    // True n times in outOf.
    public static boolean chance(int n, int outOf) {
        return randomBelow(outOf) < n;
    }

    public static int randomBelow(int n) {
        // Clearing the sign bit keeps the remainder in 0..n-1. With n of 0 or less the result is
        // 0, so chance(n, 0) is true exactly when n > 0.
        return n <= 0 ? 0 : (random.nextInt() & 0x7fffffff) % n;
    }

    public static boolean isNonZero(int v) {
        return v != 0;
    }

    // Integer square root, rounded down.
    public static int isqrt(int n) {
        int r = 0;
        // Counts up from 0, so the cost grows with the root. isqrt(10) is 3, and negative input
        // gives 0.
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    /**
     * The direction of (dx, dy) as 0..255 of a turn: 0 right, 64 down, 128 left, 192 up.
     */
    public static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        // atan on an octant by a rational approximation, in 256ths of a turn (32 = 45 degrees)
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int a;
        if (ax >= ay) {
            // Exact at 0 and 45 degrees. Here dx 2, dy 1 gives 16 + 11/4 = 18, close to the true
            // 18.9.
            a = 32 * ay / ax + (ay * (ax - ay) * 11) / (ax * ax); // 0..32
        } else {
            // The steep case is mirrored about 45 degrees: dx 1, dy 2 gives 64 - 18 = 46.
            a = 64 - (32 * ax / ay + (ax * (ay - ax) * 11) / (ay * ay));
        }
        // Mirror into the left half, then the upper half: (-2, -1) goes 18, then 110, then 146.
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        // A shallow upward vector such as (100, -1) comes out as 256 - 0; the mask folds that to
        // 0.
        return a & 255;
    }

    public static void offsetBox(short[] r, int dx, int dy) {
        r[0] += dx;
        r[1] += dy;
        r[2] += dx;
        r[3] += dy;
    }

    // "/name.png"; null when it cannot be read.
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 描边文字
    public static void drawLabel(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.setFont(Font.getDefaultFont());
        g.setColor(outline);
        // Four copies shifted one pixel in the outline colour form the border. The text colour is
        // drawn last, on top.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws text from a glyph strip ("0123456789+-", w x h each) inside rect {-, x, y, w, h};
     * other characters leave a gap.
     */
    public static void drawDigits(Graphics g, Image strip, String text, int[] rect, int w, int h) {
        if (strip == null) {
            return;
        }
        // rect[0] is not read. Afterwards the clip goes back to the full 176 x 208 screen, not to
        // the clip that was set before.
        g.setClip(rect[1], rect[2], rect[3], rect[4]);
        for (int i = 0; i < text.length(); i++) {
            int glyph = GLYPHS.indexOf(text.charAt(i));
            // A character outside the strip still takes its slot, since each glyph is placed at i
            // * w.
            if (glyph >= 0 && (glyph + 1) * w <= strip.getWidth()) {
                g.drawRegion(strip, glyph * w, 0, w, h, 0, rect[1] + i * w, rect[2], Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 176, 208);
    }

    public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // A one-row image with alpha is drawn once per row. It is rebuilt on every call.
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }
}
