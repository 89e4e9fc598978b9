/*
 * Loads one level's layers, tile and sprite frame tables and the textures it needs from map.bin,
 * then draws the map each frame on a 176x208 screen. Ground tiles are painted into a static
 * ring-buffer image larger than the screen; render copies the visible window out of it, splitting
 * at the wrap seam, then draws screen overlays and calls drawWorld. drawWorld walks the object and
 * aux layers around the camera and paints animated terrain, cell-attached actors and bullets, some
 * at once and some through three queues drawn afterwards. Camera, queue and buffer state are
 * static, so every instance shares them, and loadLevel calls initViewport to size the buffer and
 * mark it for a full repaint on the next render.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    // 每个对象格子挂载的角色数量
    public static byte[] spriteCounts = new byte[121];
    // 每个对象格子挂载的角色ID（每格最多5个）
    public static short[] spriteIndices = new short[605];
    /**
     * Indexed by texture id; loadLevel fills only the ids set in its mask, and entries for ids the
     * current level does not use are left as they were.
     */
    public static TileImage[] tileImages; // 按类型加载的图块图像
    // 尺寸
    private short cols;
    private short rows;
    /**
     * Tile size in pixels, read as signed bytes; the viewport and renderer divide by these, so
     * zero would throw.
     */
    public byte tileW;
    public byte tileH;
    public short pixelWidth;   // cols * tileW
    public short pixelHeight;  // rows * tileH
    // 图层数据
    private byte[] groundLayer;        // 地面层
    /**
     * Cell codes: -1 empty, 0..127 an animFrames index, -2 and below a sprite cell whose index is
     * -(value+2).
     */
    private byte[] objectLayer;        // 对象层
    private byte[] collisionLayer;     // 碰撞层
    /**
     * Allocated zeroed at load rather than read from the file; values below -87 name bullet slots
     * as value+127, e.g. -127 is slot 0 and -88 slot 39.
     */
    private byte[] auxLayer;           // 辅助层
    // 图块数据段索引
    private byte tileSet;
    // 本段引用的图像ID及其数据
    private byte tileTextureCount;             // ID数量
    private short[] tileTextureIds;            // 图像ID
    private short[][] tileTextureData;         // 每个ID对应的数据
    // 地面块帧数据
    private byte[] tileFrames;       // (imageIdx, frameNo) 对
    /**
     * Indexed by ground gid times two; its frameRef in turn indexes pairs in tileFrames.
     */
    private byte[] tileFrameIndex;               // (frameRef, transform) 对

    // 精灵数据段索引
    private byte spriteSet;
    private byte spriteTextureCount;               // 图像ID数量
    private short[] spriteTextureIds;              // 图像ID
    private short[][] spriteTextureData;           // 每个ID对应的数据
    // 精灵引用表
    private byte[] spriteTable;      // (spriteType, frameIdx) 对
    /**
     * Each row holds groups of four bytes (spriteTable entry, transform, dx, dy), one group per
     * frame drawn in that cell.
     */
    private byte[][] animFrames;               // 动画帧参数 [n][4]
    // 渲染器状态
    private static int cameraX;                // 当前镜头X
    private static int cameraY;                // 当前镜头Y
    private static int tileStartX;             // 第一个可见tile的X索引
    private static int tileStartY;             // 第一个可见tile的Y索引
    private static int offsetX;                // 渲染X偏移（负数，像素级）
    private static int offsetY;                // 渲染Y偏移（负数，像素级）
    private static int tileEndX;               // 最后一个可见tile的X索引（结束索引）
    private static int tileEndY;               // 最后一个可见tile的Y索引（结束索引）
    private static byte tilesPerViewW;         // 视口内行方向可见tile数量
    private static byte tilesPerViewH;         // 视口内列方向可见tile数量
    private static int[] actorQueue = new int[120]; // 延后绘制的子弹队列（索引, x, y），40 个子弹槽各 3 项
    private static short actorQueueCount;      // 队列大小
    // 延后绘制的角色队列（id, x, y）
    private static short[] foregroundQueue = new short[120];
    // 队列大小
    private static short foregroundQueueCount;
    // 最后绘制的角色队列（渲染层为100）
    private static short[] backgroundQueue = new short[120];
    // 队列大小
    private static short backgroundQueueCount;
    /**
     * Ring-buffer size, always a whole number of tiles on each axis so no tile straddles the wrap
     * seam; see updateBuffer.
     */
    private static int bufferW;
    private static int bufferH;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * These bounds are inclusive tile indices, matching how renderTiles treats its range.
     */
    private static int lastTileX0; // 缓冲区中已绘制的图块范围
    private static int lastTileX1;
    private static int lastTileY0;
    private static int lastTileY1;
    /**
     * Set by initViewport; render consumes it to repaint the whole visible range once.
     */
    private static boolean needsInit;    // 是否需要初始化

    //------------------
    // 渲染器引擎（一次遍历）
    //------------------
    private void drawWorld(Graphics g) {
        Actor a = null;
        // While Game.isFrozen() holds, no actors, objects or bullets are drawn over the copied
        // buffer.
        if(Game.isFrozen()) return;
        actorQueueCount = 0;  // 重置队列

        // 重置角色队列
        foregroundQueueCount = 0;
        backgroundQueueCount = 0;
        // These keep the unexpanded start indices so screen positions stay relative to the real
        // camera. Example: tileW 16 and camX 40 give tileStartX 2 and offsetX -8, so tile 3 lands
        // at (3-2)*16-8 = 8, which equals 3*16-40.
        int camindexElemY = tileStartY;  // 相机从上到下 计算用
        int camindexElemX = tileStartX;  // 相机从左到右 计算用

        // 向四周各扩展4格
        tileStartY -=4;tileEndY+=4;
        tileStartX -=4;tileEndX+=4;

        // 遍历所有可见单元格
        for (int ty = tileStartY; ty < tileEndY; ty++) {
            // 运行到地图边界就退出
            if (ty < 0) continue;
            // Rows are visited top to bottom and columns left to right, so among immediately
            // painted items later cells overlap earlier ones.
            if (ty >= rows) break;

            int rowStart = ty * cols; // 本行起始下标

            for (int tx = tileStartX; tx < tileEndX; tx++) {
                if (tx < 0) continue;
                if (tx >= cols) break;

                int pos = rowStart + tx; // 当前地图tile下标

                // --- 对象层 ---
                byte objValue = objectLayer[pos];
                if (objValue != -1) {
                    if (objValue > -1) {
                        // 正数 = 动画地形块索引
                        int py = (ty - camindexElemY) * tileH + offsetY;

                        int px = (tx - camindexElemX) * tileW + offsetX;
                        drawAnimFrames(g, px, py, objValue);
                    }else if (objValue > -128) {
                        // 负数 = 对象格子标记：-(spriteRef+2)
                        int spriteRef = -objValue - 2;
                        // Cell code -2 maps to spriteRef 0. Each actor in the cell is handled by
                        // its render layer attrs[4]: 0 is painted now, 100 goes to
                        // backgroundQueue, anything else to foregroundQueue, each queue entry
                        // being id, screen x, screen y.
                        for(int i = 0; i < spriteCounts[spriteRef];i++) {
                            Actor actor = Game.getActor(spriteIndices[spriteRef*5+i]);
                            // Actors are placed by their own pixel position in attrs[8] and
                            // attrs[9], not by the cell's position.
                            int ex = actor.attrs[8] - cameraX;
                            int ey = actor.attrs[9] - cameraY;
                            if(actor.attrs[4]==0) {
                                actor.paint(g, ex, ey);
                            }
                            else if(actor.attrs[4]==100){
                                backgroundQueue[backgroundQueueCount++] = actor.attrs[1];
                                backgroundQueue[backgroundQueueCount++] = (short)ex;
                                backgroundQueue[backgroundQueueCount++] = (short)ey;
                            }else{
                                foregroundQueue[foregroundQueueCount++] = actor.attrs[1];
                                foregroundQueue[foregroundQueueCount++] = (short)ex;
                                foregroundQueue[foregroundQueueCount++] = (short)ey;
                            }
                        }
                    }
                }

                // --- 辅助层 ---
                byte auxValue = auxLayer[pos];

                if (auxValue < -87) {
                    // 小于 -87 的值表示子弹索引（值 + 127）
                    int bulletRef = auxValue+127;
                    // Bullets with bit 2 of stats[2] set are painted now, under later actors; the
                    // rest are queued and painted after every actor.
                    if((Bullet.pool[bulletRef].stats[2]&2)==2){
                        Bullet.pool[bulletRef].paint(g, Bullet.pool[bulletRef].stats[6] - cameraX,
                            Bullet.pool[bulletRef].stats[7] - cameraY);
                    }else{
                        actorQueue[actorQueueCount++] = (bulletRef);
                        actorQueue[actorQueueCount++] = Bullet.pool[bulletRef].stats[6] - cameraX;
                        actorQueue[actorQueueCount++] = Bullet.pool[bulletRef].stats[7] - cameraY;
                    }
                }
            }
        }
        // Draw order: inline terrain, actors and flagged bullets, then Game.visibleObjects, then
        // foregroundQueue, then backgroundQueue (layer 100, so it ends up over the foreground
        // queue), and queued bullets last on top.
        drawObjects(g);

        // --- 统一绘制队列中的精灵 ---
        for (int i = 0; i < foregroundQueueCount; i += 3) {
            // Example: -1 selects animFrames[0] and -3 selects animFrames[2].
            if (foregroundQueue[i] < 0) {
                // 负值：动画地形块，索引 = -(值+1)
                drawAnimFrames(g, foregroundQueue[i+1], foregroundQueue[i+2], -(foregroundQueue[i] + 1));
            } else {
                // 正值：真实精灵 spriteIndex
                a = Game.getActor(foregroundQueue[i]);
                if (a != null) a.paint(g, foregroundQueue[i+1], foregroundQueue[i+2]);
            }
        }
        for (int i = 0; i < backgroundQueueCount; i += 3) {
            // 正值：真实精灵 spriteIndex
            a = Game.getActor(backgroundQueue[i]);
            if (a != null) a.paint(g, backgroundQueue[i+1], backgroundQueue[i+2]);
        }
        for (int i = 0; i < actorQueueCount; ) {
            // The three post-increments run left to right: slot index, then x, then y.
            Bullet.pool[actorQueue[i++]].paint(g, actorQueue[i++], actorQueue[i++]);
        }
    }

    // 绘制附加对象列表
    private static void drawObjects(Graphics g) {
        // Each listed actor is painted at its pixel position minus the camera, with no visibility
        // test here.
        for (int i = 0; i < Game.visibleObjects.size(); i++) {
            Actor a = (Actor) Game.visibleObjects.elementAt(i);
            int ex = a.attrs[8] - cameraX;
            a.paint(g, ex, a.attrs[9] - cameraY);
        }
    }

    private void drawAnimFrames(Graphics g, int px, int py, int frameRef) {
        // Row length divided by four gives the frame count; each frame is drawn at the cell
        // position plus its signed byte offsets, so offsets range from -128 to 127 pixels.
        int count = animFrames[frameRef].length >> 2;
        for (int j = 0; j < count; j++) {
            int offset = j << 2;
            byte a = animFrames[frameRef][offset++];  // spriteIdx
            byte b = animFrames[frameRef][offset++];  // trfIdx
            byte c = animFrames[frameRef][offset++];  // px
            byte d = animFrames[frameRef][offset];  // py
            // Example: spriteTable entry 3 reads imageIdx from spriteTable[6] and frameIdx from
            // spriteTable[7].
            offset = a << 1;
            byte imageIdx = spriteTable[offset++];
            byte frameIdx = spriteTable[offset];
            tileImages[imageIdx].drawFrame(g, frameIdx, px + c, py + d, Graphics.TOP | Graphics.LEFT, b);
        }
    }
    /**
     * Reads map.bin as a series of offset-indexed sections. It keeps only this level's slices and
     * loads only the textures that the tile and sprite sets list. On any exception it prints the
     * trace and returns null.
     */
    public static TileMap loadLevel(int levelIdx) {
        DataInputStream stream = null;

        try {
            // Bitset of texture ids this level needs, 64 ids per long; id 70 sets bit 6 of word 1.
            long[] loadedSpriteMask = new long[Game.spriteTypeCount / 64 +1];

            // === [1] 读地图头 ===
            stream = Game.openResource("map.bin");
            // Each offset table has one more entry than its count byte, the last marking the end
            // of all sections. After the table, skipping offsets[k] reaches section k, and once
            // that section is read, skipping offsets[last] - offsets[k+1] reaches the next table;
            // this stays aligned only if each reader consumes exactly its section's bytes.
            int[] levelOffsets = new int[stream.readByte()+1];
            for (int i = 0; i < levelOffsets.length; i++) {
                levelOffsets[i] = stream.readInt();
            }
            int[] secondOffsets = new int[stream.readByte()+1];
            for (int i = 0; i < secondOffsets.length; i++) {
                secondOffsets[i] = stream.readInt();
            }
            TileMap map = new TileMap();
            stream.skip(secondOffsets[levelIdx]);
            // Sizes are read unsigned, so a map can be up to 255 by 255 tiles.
            map.cols = (short) (stream.readByte() & 0xFF);
            map.rows = (short) (stream.readByte() & 0xFF);
            map.tileW = stream.readByte();
            map.tileH = stream.readByte();
            map.pixelWidth = (short) (map.cols * map.tileW);
            map.pixelHeight = (short) (map.rows * map.tileH);
            // tileSet and spriteSet choose which shared tile and sprite sections this level reads.
            map.tileSet = stream.readByte();
            map.spriteSet = stream.readByte();

            // === [2] IO阶段1：基础层 ===
            map.groundLayer = new byte[map.cols * map.rows];
            stream.readFully(map.groundLayer);
            map.objectLayer = new byte[map.cols * map.rows];
            stream.readFully(map.objectLayer);
            map.collisionLayer = new byte[map.cols * map.rows];
            stream.readFully(map.collisionLayer);
            map.auxLayer = new byte[map.collisionLayer.length];
            stream.skip(secondOffsets[secondOffsets.length - 1] - secondOffsets[levelIdx + 1]);

            // === [3] IO阶段2：图块数据 + 帧表 ===
            int[] tileSetOffsets = new int[(stream.readByte() & 0xFF) + 1];
            for (int i = 0; i < tileSetOffsets.length; i++) {
                tileSetOffsets[i] = stream.readInt();
            }
            stream.skip(tileSetOffsets[map.tileSet]);
            map.tileTextureCount = stream.readByte();
            map.tileTextureIds = new short[map.tileTextureCount];
            map.tileTextureData = new short[map.tileTextureCount][];
            for (int i = 0; i < map.tileTextureCount; i++) {
                map.tileTextureIds[i] = (stream.readShort());
                loadedSpriteMask[map.tileTextureIds[i] / 64] |= 1L << (map.tileTextureIds[i] % 64);
            }
            for (int i = 0; i < map.tileTextureCount; i++) {
                short count = (stream.readShort());
                map.tileTextureData[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    map.tileTextureData[i][j] = (stream.readShort());
                }
            }
            // Counts are stored as entries of two bytes each, hence the shift.
            map.tileFrames = new byte[(stream.readByte() & 0xFF) << 1];
            stream.readFully(map.tileFrames);
            map.tileFrameIndex = new byte[(stream.readByte() & 0xFF) << 1];
            stream.readFully(map.tileFrameIndex);
            stream.skip(tileSetOffsets[tileSetOffsets.length - 1] - tileSetOffsets[map.tileSet + 1]);

            // === [4] IO阶段3：精灵表 + 动画帧 ===
            int[] spriteOffsets = new int[stream.readByte()+1];
            for (int i = 0; i < spriteOffsets.length; i++) {
                spriteOffsets[i] = stream.readInt();
            }
            stream.skip(spriteOffsets[map.spriteSet]);
            map.spriteTextureCount = stream.readByte();
            map.spriteTextureIds = new short[map.spriteTextureCount];
            map.spriteTextureData = new short[map.spriteTextureCount][];
            for (int i = 0; i < map.spriteTextureCount; i++) {
                map.spriteTextureIds[i] = (stream.readShort());
                loadedSpriteMask[map.spriteTextureIds[i] / 64] |= 1L << (map.spriteTextureIds[i] % 64);
            }
            for (int i = 0; i < map.spriteTextureCount; i++) {
                short count = (stream.readShort());
                map.spriteTextureData[i] = new short[count];
                for (int j = 0; j < count; j++) {
                    map.spriteTextureData[i][j] = (stream.readShort());
                }
            }
            // 读取 spriteTable（变长）
            map.spriteTable = new byte[stream.readByte() << 1];
            stream.readFully(map.spriteTable);

            // 读取 animFrames
            map.animFrames = new byte[stream.readByte()][];
            for (int i = 0; i < map.animFrames.length; i++) {
                // Each row stores its own frame count, and the row holds four bytes per frame.
                map.animFrames[i] = new byte[stream.readByte() << 2];
                stream.readFully(map.animFrames[i]);
            }
            stream.skip(spriteOffsets[spriteOffsets.length - 1] - spriteOffsets[map.spriteSet + 1]);

            // === [5] IO阶段4：只加载用到的纹理 ===
            int[] textureOffsets = new int[Game.spriteTypeCount + 1];
            for (int i = 0; i < textureOffsets.length; i++) {
                textureOffsets[i] = stream.readInt();
            }
            for (int i = 0; i < Game.spriteTypeCount; i++) {
                if ((loadedSpriteMask[i / 64] & (1L << (i % 64))) != 0) {
                    map.tileImages[i] = TileImage.read(stream);
                } else {
                    stream.skip(textureOffsets[i + 1] - textureOffsets[i]);
                }
            }

            stream.close();

            // 初始化视口
            map.initViewport();

            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initViewport() {
        // Visible tiles per axis are ceil(screen / tile) plus one, since a scroll offset can
        // expose part of one more tile. Example: tileW 24 gives 176/24 = 7, remainder 8 raises it
        // to 8, then 9.
        tilesPerViewW = (byte) (176 / tileW);
        tilesPerViewH = (byte) (208 / tileH);

        if (176 % tileW != 0) tilesPerViewW++;
        if (208 % tileH != 0) tilesPerViewH++;
        tilesPerViewW++; // 再多加一格
        tilesPerViewH++;
        // The next render repaints the whole visible range into the buffer.
        needsInit = true;

        // 创建缓冲区
        updateBuffer();
    }

    //------------------
    // 图层统一读写
    //------------------

    public final int getLayerAtPixel(byte layer, int px, int py) {
        // Pixel coordinates are divided by the tile size to get a flat index; the point must lie
        // inside the map, since the index is not range-checked.
        int tx = py / tileW;
        int ty = px / tileH;
        int pos = tx * cols + ty;
        return readLayer(layer, pos);
    }

    private int readLayer(byte layer, int pos) {
        switch (layer) {
            // Ground values are returned unsigned 0..255; the other layers keep their sign, and an
            // unknown layer code gives -1.
            case 0:    return groundLayer[pos]& 0xFF;
            case 1:  return objectLayer[pos];
            case 2: return collisionLayer[pos];
            case 3:     return auxLayer[pos];
            default:            return -1;
        }
    }

    public final short setLayerAtPixel(byte layer, int px, int py, byte value) {
        int tx = py / tileW;
        int ty = px / tileH;
        int pos = tx * cols + ty;
        writeLayer(layer, value, pos);
        // Returns the flat cell index that was written.
        return (short) pos;
    }

    public final short setLayerAtTile(byte layer, int tx, int ty, byte value) {
        int pos = ty * cols + tx;
        writeLayer(layer, value, pos);
        return (short) pos;
    }

    private void writeLayer(byte layer, byte value, int pos) {
        byte[] data;
        switch (layer) {
            case 0:    data = groundLayer;      break;
            case 1:  data = objectLayer;      break;
            case 2: data = collisionLayer; break;
            case 3:     data = auxLayer;         break;
            // Unknown layer codes write nothing.
            default:            return;
        }
        data[pos] = value;
    }

    //------------------
    // 地图查询（超出地图范围时返回 true）
    //------------------

    public final boolean isBlocked(int px, int py ) {
        int ty = py / tileW;
        int tx = px / tileH;
        int pos = ty * cols + tx;
        if(pos<0||pos>=groundLayer.length)
            return true;
        if(collisionLayer[pos]==1)
            return true;
        // An empty object cell with no collision flag is passable.
        if(objectLayer[pos]==-1)
            return false;
        // Codes 0..127 (animated terrain) and -123..-128 block, leaving -2..-122, i.e. sprite
        // cells 0..120, which matches the 121 entries of spriteCounts and the five slots per cell
        // at spriteIndices[cell*5 + i].
        if(objectLayer[pos]>-2||objectLayer[pos]<=-123)
            return true;
        Actor a = null;
        int objectId = -objectLayer[pos]-2;
        if(spriteCounts[objectId]==5) // 格子已挂满5个角色
            return true;
        // A cell is passable when its actors are on layer 0 or 100; the first actor on another
        // layer blocks it, and a missing actor ends the scan as passable.
        for(int i = 0; i < spriteCounts[objectId];i++) {
            a = Game.getActor(spriteIndices[objectId*5+i]);
            if(a==null)return false;
            else if(a.attrs[4]!=0 &&
                a.attrs[4]!=100 )
                return true;
        }
        return false;
    }

    //------------------
    // 内存管理
    //------------------

    public final void unload() {
        // 清空所有数据
        groundLayer = null;
        // Only this map's arrays are released; the static buffer, queues, tileImages and sprite
        // cell tables keep their contents.
        objectLayer = null;
        collisionLayer = null;
        auxLayer = null;

        tileTextureIds = null;
        tileTextureData = null;
        tileFrames = null;
        tileFrameIndex = null;

        spriteTextureIds = null;
        spriteTextureData = null;
        spriteTable = null;
        animFrames = null;
    }

    //------------------
    // 主渲染方法
    //------------------

    public final void render(Graphics g, int camX, int camY) {
        cameraX = camX;
        cameraY = camY;
        // 计算要绘制的单位格区间
        tileStartY = camY / tileH;
        // Example: camY 50 with tileH 16 gives tileStartY 3 and offsetY -2, so row 3 starts 2
        // pixels above the screen; the X axis works the same way.
        tileStartX = camX / tileW;
        tileEndY = tileStartY + tilesPerViewH;
        tileEndX = tileStartX + tilesPerViewW;

        // 计算绘制偏移
        offsetY = -(camY % tileH);
        offsetX = -(camX % tileW);
        // 获取移动之后的buffer绘制点
        int startX =  (camX%bufferW);
        int startY =  (camY%bufferH);
        int endX =   ((camX+176)%bufferW);
        int endY =   ((camY+208)%bufferH);
        // Only the first frame after initViewport repaints tiles here; otherwise render just
        // copies whatever the buffer holds, so updateVisibleRange must keep it current.
        if(needsInit){
            updateVisibleRange(camX, camY, needsInit);
            needsInit = ! needsInit;
        }
        // A wrapping window is split at the seam. Example: bufferW 192 and camX 100 give startX
        // 100 and endX 84, so screen x 0..91 comes from buffer x 100..191 and screen x 92..175
        // from buffer x 0..83.
        if (endX>startX) {
            if (endY > startY)
                copyBuffer(g, startX, startY, 176,208, 0, 0);
            else {
                copyBuffer(g, startX, startY, 176, 208 - endY, 0, 0);
                copyBuffer(g, startX, 0, 176, endY, 0, 208 - endY);
            }
        }else{
            if(endY>startY){
                copyBuffer(g,  startX, startY, 176 - endX, 208,0, 0);
                copyBuffer(g,  0, startY, endX, 208, 176 - endX, 0);
            }else{
                // 顺时针第一个矩形块
                copyBuffer(g, startX, startY, 176 - endX, 208 - endY, 0, 0);
                // 第二个矩形块
                copyBuffer(g, startX, 0, 176 - endX, endY, 0, 208 - endY);
                // 第三个矩形块
                copyBuffer(g, 0, startY, endX, 208 - endY, 176 - endX, 0);
                // 第四个矩形块
                copyBuffer(g, 0, 0, endX, endY, 176 - endX, 208 - endY);
            }
        }
        // 标志置位时用黑色填满画面
        if(Actor.blackScreen){
            // Overlays are drawn before drawWorld, so they hide the tiles while actors and bullets
            // still appear over them.
            g.setColor(0x000000);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
        }
        // 隔帧用红色填满画面（闪烁）
        if(Actor.redFlash&&Game.frameTick%2==0){
            // frameTick parity makes the red and white overlays show only on alternate frames.
            g.setColor(0xFF0000);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
        }
        // 隔帧用白色填满画面（闪烁）
        if(Actor.whiteFlash&&Game.frameTick%2==0){
            g.setColor(0xFFFFFF);
            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
        }

        drawWorld(g);
    }
    /**
     按图块尺寸计算并创建环形缓冲区
     */
    private void updateBuffer(){
        // The size is at least one screen plus one tile and always a whole number of tiles.
        // Example: tileW 16 gives 192, tileW 24 gives (7+2)*24 = 216, and tileH 16 gives 208+32 =
        // 240.
        int widthExtra = 176%tileW==0? 176+tileW: (176/tileW+2)*tileW;
        int highExtra = 208%tileH==0? 208+2*tileH: (208/tileH+2)*tileH;
        // The buffer is rebuilt when the width or the height differs from the current size.
        if(widthExtra!=bufferW||highExtra!=bufferH) {
            // A new image is cleared to black; when the size already matches, the existing image
            // and its pixels are kept.
            bufferW = widthExtra;
            bufferH = highExtra;
            bufferImage = Image.createImage(bufferW, bufferH);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setColor(0x000000);
            bufferGraphics.fillRect(0, 0, bufferW, bufferH);
        }
    }
//------------------
    // 缓冲区
//------------------
    public static void resetBuffer(){
        // Clears the whole ring buffer to black without touching needsInit or the recorded tile
        // range.
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, bufferW, bufferH);
    }

    public final void updateVisibleRange(int camX, int camY,boolean needsInit) {
        // endX adds ceil(176/tileW) and endY adds 208/tileH + 1 to the start tiles, and both ends
        // are inclusive.
        int startX = camX /tileW ;
        int startY = camY /tileH ;
        int endX = startX + (176 + tileW - 1) / tileW;
        int endY = startY + 208 / tileH + 1;

        // The parameter shadows the static needsInit; when true the full range is painted and
        // recorded, so the checks below see no change.
        if(needsInit) {
            renderTiles(startX, startY, endX, endY);
            lastTileX0 = startX;
            lastTileY0 = startY;
            lastTileX1 = endX;
            lastTileY1 = endY;
        }
        // 处理水平方向变化
        if (lastTileX0 != startX || lastTileX1 != endX) {
            int xStart, xEnd;
            // Moving right paints only new columns after the old end, over all rows; moving left
            // paints from the new start to the old start minus one. Example: tileW 16, camX 0 to
            // 16 moves startX 0 to 1 and endX 11 to 12, so only column 12 is painted.
            if (lastTileX0 < startX) {
                xStart = lastTileX1 + 1;
                xEnd = endX;
            } else {
                xStart = startX;
                xEnd = lastTileX0 - 1;
            }
            renderTiles(xStart, startY, xEnd, endY);
            lastTileX0 = startX;
            lastTileX1 = endX;
        }

        // 处理垂直方向变化
        if (lastTileY0 != startY || lastTileY1 != endY) {
            int yStart, yEnd;
            // Rows follow the same rule, painted across the current column range.
            if (lastTileY0 < startY) {
                yStart = lastTileY1 + 1;
                yEnd = endY;
            } else {
                yStart = startY;
                yEnd = lastTileY0 - 1;
            }
            renderTiles(startX, yStart, endX, yEnd);
            lastTileY0 = startY;
            lastTileY1 = endY;
        }
    }

    private void renderTiles(int startX, int startY, int endX, int endY) {
        // Bounds are inclusive and clamped to the map.
        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;
        if (endX >= cols) endX = cols-1;
        if (endY >= rows) endY = rows-1;
        // A tile's buffer position is its map pixel modulo the buffer size; because the buffer is
        // a whole number of tiles, stepping one tile and subtracting the size on overflow stays
        // aligned.
        int renderY = (startY*tileH)%bufferH;

        for (int y = startY; y <= endY; y++) {
            int renderX = (startX*tileW)%bufferW;
            for (int x = startX; x <= endX; x++) {
                int gid = (groundLayer[y * cols + x]&0xFF);
                // Gid 255 means no ground tile, and the buffer keeps whatever was there.
                if (gid != 255) {
                    // Lookup chain: the gid picks a (frameRef, transform) pair in tileFrameIndex,
                    // and frameRef picks an (image, frame) pair in tileFrames. Example: gid 5
                    // reads tileFrameIndex[10] and [11].
                    int  frameIdx = (  tileFrameIndex[(gid<<1)]&0xFF);
                    int trfIdx =  (  tileFrameIndex[(gid<<1)+1]&0xFF);
                    int offset = frameIdx<<1;
                    int a = (  tileFrames[offset++]&0xFF);
                    int b = (  tileFrames[offset]&0xFF);
                    tileImages[a].drawFrame(bufferGraphics, b, renderX, renderY, Graphics.TOP | Graphics.LEFT, trfIdx);
                }
                renderX += tileW;
                if (renderX >= bufferW) renderX -= bufferW;
            }
            renderY += tileH;
            if (renderY >= bufferH) renderY -= bufferH;
        }
    }
    private static void copyBuffer( Graphics g,  int xs,  int ys, int w, int h, int firstx, int firsty) {
        // The clip limits drawing to the destination rectangle, and the whole buffer image is
        // shifted so buffer point (xs, ys) lands at (firstx, firsty); the clip is then reset to
        // the full screen.
        g.setClip(firstx, firsty, w, h);
        g.drawImage(bufferImage, firstx - xs, firsty - ys, Graphics.TOP | Graphics.LEFT);
        g.setClip(0,0,176, 208);
    }
}
