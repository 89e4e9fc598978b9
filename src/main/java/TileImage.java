/*
 * Reads one texture entry from the stream: two unsigned size bytes, an int length, then that many
 * PNG bytes, decoded into an Image. It draws one frame of a horizontal strip by drawing only that
 * frame's region of the image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图纹理：map.bin 中的一项 = 帧宽(byte) 帧高(byte) PNG 长度(int) PNG 数据；帧在图中横向排列
 */
public final class TileImage {
    private Image image;
    private int frameW;
    private int frameH;

    public static TileImage read(DataInputStream in) throws java.io.IOException {
        TileImage t = new TileImage();
        t.frameW = in.readByte() & 0xFF;
        t.frameH = in.readByte() & 0xFF;
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        t.image = Image.createImage(png, 0, png.length);
        return t;
    }

    // transform: the MIDP Sprite transforms 0..7
    public final void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        // Frame n starts at x = n * frameW; for example, frame 2 of 16-pixel frames is the region
        // x 32..47.
        g.drawRegion(image, frame * frameW, 0, frameW, frameH, transform, x, y, anchor);
    }
}
