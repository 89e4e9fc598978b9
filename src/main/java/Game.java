/*
 * Runs the game on one canvas: run() loops update, repaint and a sleep of frameDelay plus any
 * hitStop, while paint, the key handlers and the static synchronized update all lock Game.class,
 * so a key press never lands in the middle of a tick. startStage reads "stage<N>.txt": "a" rows
 * become actors, and "p" rows become 9-byte keyframe paths. updateStage plays paths, starts waves,
 * updates each live actor and files actors into object-layer cells for TileMap to draw. Progress
 * and the ranking table are each kept as the single record of the record stores "save" and
 * "records".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * 游戏中枢：画布、主循环、关卡、角色表、镜头、存档与排行榜
 */
public final class Game extends Canvas implements Runnable {
    public static MIDlet midlet;
    private static boolean running;
    /**
     * One tick of the main loop: startStage resets frameDelay to this value.
     */
    public static final int msPerTick = 70;
    public static long frameDelay = msPerTick;
    // 打击停顿：下一帧多等的毫秒数
    public static int hitStop;
    /**
     * Raised once per updateStage call.
     */
    public static int frameTick;

    /*-------- 地图与镜头 ----------*/
    public static TileMap tileMap;
    /**
     * Length of the TileMap.tileImages array that startStage creates the first time it runs.
     */
    public static final int spriteTypeCount = 2;
    /**
     * startStage sets only entries 2 and 3, to the map's pixel size; entries 0 and 1 stay 0.
     */
    public static short[] mapRect = new short[4];
    // 镜头显示的矩形 {左, 上, 右, 下}
    public static short[] viewRect = new short[4];
    public static int cameraX;
    public static int offsetY;
    // 挂了角色的对象层格子 (tx, ty)
    private static short[] cellTiles = new short[121 * 2];
    /**
     * Number of (tx, ty) pairs in cellTiles that are in use. It is capped at 121, and fileCells
     * resets their layer cells before refiling.
     */
    private static int cellsUsed;
    /**
     * Actors that fileCells could not hang on a cell, because no cell was free, the cell already
     * held 5 actors, or it held some other layer value. The list is rebuilt on each call.
     */
    public static Vector visibleObjects = new Vector();

    /*-------- 角色 ----------*/
    // 类型：0 主角 1 敌人 2 野兽 3 道具 4 波次 5 存档点 6 炮台 7 空物体 46 剧情物体
    public static final byte[] classTypes = {0, 1, 2, 3, 4, 5, 6, 7, 46};
    // 1 不推进动画，2 与其他实体角色相撞，4 带额外偏移绘制
    public static final byte[] classFlags = {2, 2, 0, 0, 1, 0, 0, 0, 0};
    /**
     * Indexed by actor id (attrs[1]). Slot 0 is never used: getActor rejects id 0, and the loops
     * start at 1.
     */
    public static Actor[] actors = new Actor[1];
    public static Soldier player;
    public static Soldier[] players = new Soldier[0];
    /**
     * registerActor fills these id lists in the order actors register. Each list holds up to 64
     * ids, and releaseGame sets its count back to 0.
     */
    public static short[] actorIndex = new short[64];
    public static int actorCount;
    public static short[] npcIds = new short[64];
    public static int npcCount;
    public static short[] hitIndex = new short[64];
    public static int hitCount;
    /**
     * fileCells rebuilds this list on each call from the live Enemy actors.
     */
    public static short[] enemyIndex = new short[64];
    public static int enemyCount;
    private static Vector waves = new Vector();
    private static Vector checkpoints = new Vector();
    public static WaveSpawner activeWave;
    public static Checkpoint activeCheckpoint;
    /**
     * Index into the checkpoints vector, or -1 for none. saveProgress writes it, and startStage
     * reads it to place the player.
     */
    public static short savedCheckpoint = -1;

    /*-------- 动画与剧情 ----------*/
    public static Animation[] animations = new Animation[16];
    /**
     * Animation ids that startStage loads for every stage.
     */
    public static short effectType = 6;
    public static int bulletAnim = 5;
    public static final int STAGE_COUNT = 2;
    /**
     * For each stage, the packed paths in the order their "p" rows appear.
     */
    public static byte[][][] paths = new byte[STAGE_COUNT][][];
    public static int pathSet;
    /**
     * While a path scene runs, pathTime is pathTick / 3; for example, tick 7 gives time 2.
     */
    public static int pathTick;
    public static int pathTime;
    public static int pathAction = -1;
    private static boolean pathScene;

    /*-------- 流程 ----------*/
    public static int stageIndex;
    /**
     * Set by setMode and cleared to 0 when the active wave ends or the game is released.
     */
    public static int mode;
    public static boolean hardMode;
    public static int bestCombo;
    public static short[] taskStates = new short[16];
    public static Image digitImage;
    public static Image fontImage;
    public static Image minusDigits;
    public static Image plusDigits;
    public static String[][] records = new String[0][];
    public static PageIndex rankings;
    private static String message;
    private static int messageTicks;
    private static int messageColor;
    private static int messageOutline;
    /**
     * Indexed by the type given to showMessage; the caller's text is appended to the entry.
     */
    private static final String[] MESSAGES = {"得分", "奖励生命", "", "生命", "连击奖励", "没有可换的装备", "没有可选的装备", "", "能量不足"};

    public Game(MIDlet owner) {
        midlet = owner;
        // The run loop goes on while this stays true; exitGame clears it.
        running = true;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            // Whatever the tick used of the budget is taken off the sleep. For example, with
            // frameDelay 70 and hitStop 30, a tick of 40 ms sleeps 60 ms, and a tick of 120 ms
            // sleeps the 1 ms minimum.
            long wait = frameDelay + hitStop - (System.currentTimeMillis() - start);
            // A hit stop lengthens only the one frame that follows it.
            hitStop = 0;
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        // Same monitor as the static synchronized update, so painting never sees a half-done tick.
        synchronized (Game.class) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setClip(0, 0, 176, 208);
            // Screen -1 means no menu is open and the stage is shown.
            if (MenuController.currentScreen != -1) {
                MenuController.paint(g);
            } else if (!isFrozen()) {
                paintStage(g);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (Game.class) {
            int bit = KeyInput.bitOf(this, keyCode);
            // The bits already pressed are kept, so that they can be merged back after the player
            // handles this key.
            int pressed = KeyInput.pressed;
            KeyInput.keyDown(bit);
            // The player reacts at once on a key press, not at the next tick, unless a menu is
            // open or a path scene holds control.
            if (player != null && MenuController.currentScreen == -1 && !isControlBlocked()) {
                // 连按序列只看这一次按下的键
                KeyInput.pressed = bit;
                player.tickActions();
                // Restores the earlier bits, so this tick's KeyInput state holds both the old keys
                // and the new one.
                KeyInput.pressed |= pressed;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (Game.class) {
            KeyInput.keyUp(KeyInput.bitOf(this, keyCode));
        }
    }

    // 一帧
    public static synchronized void update() {
        if (MenuController.currentScreen != -1) {
            MenuController.update();
        } else if (!isFrozen()) {
            updateStage();
        }
        // Runs every tick, whether a menu, the stage or neither was updated.
        KeyInput.endTick();
        if (messageTicks > 0) {
            messageTicks--;
        }
    }

    public static void exitGame() {
        // The loop ends after the tick that is running now.
        running = false;
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    /*-------- 关卡 ----------*/

    public static void startStage(int n) {
        // Clears the previous stage first, so the lists, counters and vectors start empty.
        releaseGame();
        stageIndex = n;
        pathSet = n;
        if (TileMap.tileImages == null) {
            TileMap.tileImages = new TileImage[spriteTypeCount];
        }
        // The digit strips are loaded once and kept across stages.
        if (minusDigits == null) {
            minusDigits = Collision.loadImage("num_minus");
            plusDigits = Collision.loadImage("num_plus");
        }
        tileMap = TileMap.loadLevel(n);
        mapRect[2] = tileMap.pixelWidth;
        mapRect[3] = tileMap.pixelHeight;
        loadAnimation(bulletAnim);
        loadAnimation(effectType);
        // 每行：a 路径 波次 attrs... 或 p 路径号 关键帧(时间 帧 动作 x y 标志)...
        String[] lines = readLines("stage" + n + ".txt");
        Vector rows = new Vector();
        Vector keyframes = new Vector();
        int maxId = 0;
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            // An "a" row is: path frame index, owning wave id, then attrs. row[3] is attrs[1], the
            // actor id, so maxId gives the size of the actor table.
            if (line.startsWith("a ")) {
                short[] row = parseShorts(line.substring(2));
                rows.addElement(row);
                maxId = Math.max(maxId, row[3]);
            } else if (line.startsWith("p ")) {
                short[] p = parseShorts(line.substring(2));
                // Each keyframe of 6 shorts after the path number packs into 9 bytes: time (2
                // bytes, high byte first), frame, action, x (2), y (2), flag. For example, "0 10 1
                // 2 300 40 0" gives 0,10,1,2,1,44,0,40,0. A trailing group of fewer than 6 values
                // is dropped by the integer division.
                byte[] path = new byte[(p.length - 1) / 6 * 9];
                for (int k = 0, o = 0; o < path.length; k += 6, o += 9) {
                    path[o] = (byte) (p[k + 1] >> 8);
                    path[o + 1] = (byte) p[k + 1];
                    path[o + 2] = (byte) p[k + 2];
                    path[o + 3] = (byte) p[k + 3];
                    path[o + 4] = (byte) (p[k + 4] >> 8);
                    path[o + 5] = (byte) p[k + 4];
                    path[o + 6] = (byte) (p[k + 5] >> 8);
                    path[o + 7] = (byte) p[k + 5];
                    path[o + 8] = (byte) p[k + 6];
                }
                keyframes.addElement(path);
            }
        }
        // Paths are stored by the order of their rows, and p[0] is not read.
        paths[n] = new byte[keyframes.size()][];
        keyframes.copyInto(paths[n]);
        actors = new Actor[maxId + 1];
        for (int i = 0; i < rows.size(); i++) {
            short[] row = (short[]) rows.elementAt(i);
            // attrs are the row from column 2 on, padded with zeros to 49 entries.
            short[] attrs = new short[49];
            System.arraycopy(row, 2, attrs, 0, row.length - 2);
            Actor a;
            // attrs[0] is a class index into classTypes. Types 7 and 46 both fall to the default
            // case and become EmptyObject.
            switch (classTypes[attrs[0]]) {
                case 0: a = new Soldier(); break;
                case 1: a = new EnemyBrain(); break;
                case 2: a = new Enemy2(); break;
                case 3: a = new Enemy(); break;
                case 4: a = new WaveSpawner(); break;
                case 5: a = new Checkpoint(); break;
                case 6: a = new Turret(); break;
                default: a = new EmptyObject(); break;
            }
            // While frameIndex is 0 or more, updateStage moves this actor along its path.
            a.frameIndex = row[0];
            loadAnimation(attrs[6]);
            a.bindAttributes(attrs);
        }
        // 波次成员：第二列是所属 WaveSpawner 的编号
        for (int i = 0; i < rows.size(); i++) {
            short[] row = (short[]) rows.elementAt(i);
            // Runs after every actor is built, so a wave member may come before or after its
            // spawner in the file. The id in column 2 must belong to a WaveSpawner.
            if (row[1] > 0) {
                ((WaveSpawner) actors[row[1]]).addMember(actors[row[3]]);
            }
        }
        // player is the last Soldier that was registered, so the stage has to contain one.
        players = new Soldier[] {player};
        // A saved checkpoint moves the player to that checkpoint's position (attrs 8 and 9).
        if (savedCheckpoint >= 0 && savedCheckpoint < checkpoints.size()) {
            Actor c = (Actor) checkpoints.elementAt(savedCheckpoint);
            player.setPosition(c.attrs[8], c.attrs[9]);
        }
        updateCamera();
        fileCells();
        // 主角登场：回到画面中央并补满能量
        player.setStatus((short) 38);
        Actor.resetFrameEvents();
        frameDelay = msPerTick;
    }

    // 放下关卡，下次开局按新的设置重建
    public static void releaseGame() {
        // Bullets and map data are released only when a stage was loaded.
        if (tileMap != null) {
            Bullet.destroyAll();
            tileMap.unload();
        }
        tileMap = null;
        player = null;
        players = new Soldier[0];
        actors = new Actor[1];
        actorCount = npcCount = hitCount = enemyCount = 0;
        waves.removeAllElements();
        checkpoints.removeAllElements();
        visibleObjects.removeAllElements();
        activeWave = null;
        activeCheckpoint = null;
        cellsUsed = 0;
        mode = 0;
        pathScene = false;
        pathTick = pathTime = 0;
        pathAction = -1;
        KeyInput.clear();
    }

    // 按类别登记角色
    public static void registerActor(Actor a) {
        // The table grows when an id goes past its end. For example, length 1 and id 5 give a new
        // length of 6, and the existing entries are copied over.
        short id = a.attrs[1];
        if (id >= actors.length) {
            Actor[] grown = new Actor[id + 1];
            System.arraycopy(actors, 0, grown, 0, actors.length);
            actors = grown;
        }
        actors[id] = a;
        // A Soldier replaces player, EnemyBrain and Enemy2/Turret ids go to their index lists, and
        // waves and checkpoints go to their vectors.
        if (a instanceof Soldier) {
            player = (Soldier) a;
        } else if (a instanceof EnemyBrain) {
            actorIndex[actorCount++] = id;
            npcIds[npcCount++] = id;
        } else if (a instanceof Enemy2 || a instanceof Turret) {
            npcIds[npcCount++] = id;
            hitIndex[hitCount++] = id;
        } else if (a instanceof WaveSpawner) {
            waves.addElement(a);
        } else if (a instanceof Checkpoint) {
            checkpoints.addElement(a);
        }
    }

    /**
     * Id 0, a negative id or an id past the table gives null.
     */
    public static Actor getActor(int id) {
        return id > 0 && id < actors.length ? actors[id] : null;
    }

    public static void loadActor(Actor a) {
        loadAnimation(a.attrs[6]);
        // Marks the actor's animation as finished once its sheet is loaded.
        a.animDone = true;
    }

    private static void loadAnimation(int id) {
        // Negative ids are skipped. Loaded animations are cached. A failed load leaves null, so
        // the load is tried again on the next call.
        if (id >= 0 && animations[id] == null) {
            animations[id] = Animation.load(id);
        }
    }

    /**
     * Order each tick: paths, then wave starts, then actor updates, bullets, camera, cell filing,
     * then checks for death and for stage end.
     */
    private static void updateStage() {
        // 剧情路径
        boolean scene = false;
        for (int i = 1; i < actors.length; i++) {
            Actor a = actors[i];
            if (a != null && a.frameIndex >= 0) {
                a.followAnimationPath();
                // The scene goes on while any actor still has a path frame after its step.
                scene |= a.frameIndex >= 0;
            }
        }
        pathScene = scene;
        if (scene) {
            pathTick++;
            pathTime = pathTick / 3;
        }
        for (int i = 0; i < waves.size(); i++) {
            WaveSpawner w = (WaveSpawner) waves.elementAt(i);
            // A wave starts when the player's foot point is inside its bounds, with the edges
            // counted, and the wave has neither flag 8 nor flag 8192 yet.
            if (!w.hasFlag(8) && !w.hasFlag(8192) && Collision.inRect(player.attrs[8], player.attrs[9], w.getBoundsArray())) {
                w.startWave();
            }
        }
        for (int i = 1; i < actors.length; i++) {
            Actor a = actors[i];
            if (a == null || !a.hasFlag(8) || a.hasFlag(8192)) {
                continue;
            }
            // 先推进动画再更新状态：别的角色设下的状态也像自己设的一样，先播一帧再判断播完
            a.updateAnimation();
            // The player's own status update is skipped while a path scene runs. A checkpoint
            // whose update returns true saves progress, and the save uses activeCheckpoint.
            if (!(a == player && pathScene) && a.updateByStatus() && a instanceof Checkpoint) {
                saveProgress();
            }
        }
        // The pause is cleared each tick after all actors have run.
        Soldier.paused = false;
        Bullet.updateBullets();
        // A finished wave lets the camera follow the player again.
        if (activeWave != null && activeWave.hasFlag(8192)) {
            activeWave = null;
            mode = 0;
        }
        updateCamera();
        tileMap.updateVisibleRange(cameraX, offsetY, false);
        fileCells();
        frameTick++;
        // When the player has flag 8192, the game ends before the stage-clear check.
        if (player.hasFlag(8192)) {
            endGame();
            return;
        }
        // The stage is cleared only when every wave has flag 8192. A stage with no waves never
        // ends this way.
        for (int i = 0; i < waves.size(); i++) {
            if (!((Actor) waves.elementAt(i)).hasFlag(8192)) {
                return;
            }
        }
        if (waves.size() > 0) {
            if (stageIndex + 1 < STAGE_COUNT) {
                // 分数与命数带到下一关
                int score = Soldier.score;
                short lives = player.stats[20];
                // The next stage starts at its default position, not at a checkpoint.
                savedCheckpoint = -1;
                startStage(stageIndex + 1);
                Soldier.score = score;
                player.stats[20] = lives;
            } else {
                endGame();
            }
        }
    }

    // 镜头跟随主角，波次进行中不动
    private static void updateCamera() {
        // The player is kept 88 px from the left and 120 px from the top, and the view is clamped
        // to the map. For example, with a map 500 wide and x 450, min(362, 324) gives 324. A map
        // narrower than the screen gives 0.
        if (activeWave == null) {
            cameraX = Math.max(0, Math.min(player.attrs[8] - 88, tileMap.pixelWidth - 176));
            offsetY = Math.max(0, Math.min(player.attrs[9] - 120, tileMap.pixelHeight - 208));
        }
        // viewRect is updated even while a wave holds the camera still.
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) offsetY;
        viewRect[2] = (short) (cameraX + 176);
        viewRect[3] = (short) (offsetY + 208);
    }

    // 把每个活着的角色挂到脚下的对象层格子，TileMap 按格子逐行绘制
    private static void fileCells() {
        // Clears last tick's cells back to -1 in layer 1, so no actor stays filed at a place it
        // has left.
        for (int r = 0; r < cellsUsed; r++) {
            tileMap.setLayerAtTile((byte) 1, cellTiles[r * 2], cellTiles[r * 2 + 1], (byte) -1);
            TileMap.spriteCounts[r] = 0;
        }
        cellsUsed = 0;
        visibleObjects.removeAllElements();
        // the items lying in the stage
        enemyCount = 0;
        for (int i = 1; i < actors.length; i++) {
            Actor a = actors[i];
            if (a == null || !a.hasFlag(8) || a.hasFlag(8192)) {
                continue;
            }
            if (a instanceof Enemy) {
                enemyIndex[enemyCount++] = a.attrs[1];
            }
            // 实体角色的碰撞框是身体脚下两像素高的一条：纵深差两像素以上就左右互不阻挡，敌人才走得到同一水平线上出拳；
            // 这条挪进别人的框时（比如被抓到跟前）留着自己走出来的框，两边才走得开
            if (a.testMask(2) && a.attrs[6] >= 0) {
                short[] body = a.getBodyBox();
                body[1] = (short) (body[3] - 2);
                if (!overlapsSolid(a, body)) {
                    System.arraycopy(body, 0, a.bounds, 0, 4);
                }
            }
            int x = a.attrs[8];
            int y = a.attrs[9];
            // An actor whose foot point is outside the map is neither filed nor added to
            // visibleObjects.
            if (x < 0 || y < 0 || x >= tileMap.pixelWidth || y >= tileMap.pixelHeight) {
                continue;
            }
            int v = tileMap.getLayerAtPixel((byte) 1, x, y);
            int r;
            // An empty cell takes the next free slot r and stores -(r+2) in layer 1. For example,
            // slot 0 stores -2 and slot 3 stores -5. Values -2 to -122 lead back to slot -v-2.
            if (v == -1 && cellsUsed < 121) {
                r = cellsUsed++;
                TileMap.spriteCounts[r] = 0;
                cellTiles[r * 2] = (short) (x / tileMap.tileW);
                cellTiles[r * 2 + 1] = (short) (y / tileMap.tileH);
                tileMap.setLayerAtPixel((byte) 1, x, y, (byte) -(r + 2));
            } else if (v <= -2 && v > -123 && TileMap.spriteCounts[-v - 2] < 5) {
                r = -v - 2;
            } else {
                visibleObjects.addElement(a);
                continue;
            }
            // Each slot holds up to 5 actor ids, kept in spriteIndices from r*5.
            TileMap.spriteIndices[r * 5 + TileMap.spriteCounts[r]++] = a.attrs[1];
        }
    }

    /**
     * Only other actors with flag 16 and mask 2 block, and only where the boxes overlap; boxes
     * that just touch at an edge do not.
     */
    private static boolean overlapsSolid(Actor a, short[] box) {
        for (int i = 1; i < actors.length; i++) {
            Actor b = actors[i];
            if (b != null && b != a && b.hasFlag(16) && b.testMask(2) && Collision.overlaps(box, b.bounds)) {
                return true;
            }
        }
        return false;
    }

    private static void paintStage(Graphics g) {
        tileMap.render(g, cameraX, offsetY);
        g.setClip(0, 0, 176, 208);
        drawHealthBar(g, player.attrs[0], player.stats[4], player.stats[5], false);
        g.setColor(0x2060ff);
        // The energy bar is 80 px at full. For example, 30 of 60 draws 40 px, and a maximum of 0
        // draws nothing.
        g.fillRect(2, 9, player.stats[7] > 0 ? 80 * player.stats[6] / player.stats[7] : 0, 2);
        Collision.drawLabel(g, "x" + player.stats[20] + "  " + Soldier.score, 174, 2, Graphics.TOP | Graphics.RIGHT, 0xffffff, 0);
        if (messageTicks > 0) {
            Collision.drawLabel(g, message, 88, 60, Graphics.TOP | Graphics.HCENTER, messageColor, messageOutline);
        }
    }

    /**
     * Stage update and painting are skipped until both a map and a player exist.
     */
    public static boolean isFrozen() {
        return tileMap == null || player == null;
    }

    public static boolean isPaintBlocked() {
        return pathScene;
    }

    public static boolean isControlBlocked() {
        return pathScene;
    }

    public static boolean isPaused() {
        return Soldier.paused;
    }

    public static void setMode(int m) {
        mode = m;
    }

    // 波次开始时区域内的存档点被激活
    public static void triggerEvent(short[] rect, int type) {
        // Only event type 15 activates checkpoints whose position lies in rect, with the edges
        // counted.
        if (type != 15) {
            return;
        }
        for (int i = 0; i < checkpoints.size(); i++) {
            Checkpoint c = (Checkpoint) checkpoints.elementAt(i);
            if (Collision.inRect(c.attrs[8], c.attrs[9], rect)) {
                c.activate();
            }
        }
    }

    /**
     * The checkpoint's index in the checkpoints vector, or -1 when the id is not a registered
     * checkpoint.
     */
    public static short lookupCheckpoint(int id) {
        return (short) checkpoints.indexOf(getActor(id));
    }

    /*-------- 提示与界面 ----------*/

    public static void showMessage(int type, String text, int color, int outline) {
        message = MESSAGES[type] + text;
        // 20 ticks, about 1.4 s at 70 ms per tick.
        messageTicks = 20;
        messageColor = color;
        messageOutline = outline;
    }

    public static void vibrate(int kind, int ms) {
        if (midlet != null) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    // 顶部的血条：主角左上，武器在其下，敌人右上；flag 为已打空
    public static void drawHealthBar(Graphics g, int classId, int value, int max, boolean flag) {
        // classId indexes classTypes. Types 1 and 2 are drawn at the top right, type 3 one row
        // lower, and the others at the top left.
        int type = classTypes[classId];
        int x = type == 1 || type == 2 ? 94 : 2;
        int y = type == 3 ? 13 : 2;
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(x, y, 80, 6);
        g.setColor(flag ? 0x808080 : (type == 3 ? 0x20a0ff : 0xff2020));
        // The fill is clamped to 0..max out of 78 px. For example, 50 of 200 gives 19 px. A
        // maximum of 0 or less fills the whole bar.
        g.fillRect(x + 1, y + 1, max <= 0 ? 78 : 78 * Math.max(0, Math.min(value, max)) / max, 4);
    }

    /**
     * A yellow triangle pointing down, with its tip 2 px below (x, y).
     */
    public static void drawCursor(Graphics g, byte kind, int dimAlpha, int x, int y) {
        g.setColor(0xffff00);
        g.fillTriangle(x - 5, y - 4, x + 5, y - 4, x, y + 2);
    }

    /**
     * Draws the cursor and returns true on every call.
     */
    public static boolean drawIcon(Graphics g, byte kind, int type, int x, int y) {
        drawCursor(g, kind, 0, x, y);
        return true;
    }

    public static void drawBackground(Graphics g, int index) {
        if (MenuController.images != null && MenuController.images[index] != null) {
            g.drawImage(MenuController.images[index], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The glyph width is the strip width divided by its 12 glyphs, "0".."9", "+" and "-".
     */
    public static void drawRecordValue(Graphics g, String value, int[] rect, int anchor) {
        if (fontImage != null) {
            Collision.drawDigits(g, fontImage, value, rect, fontImage.getWidth() / 12, fontImage.getHeight());
        }
    }

    /*-------- 存档与排行榜 ----------*/

    private static void saveProgress() {
        // Requires activeCheckpoint to be set. The record holds the stage as a byte, then the
        // checkpoint index as a short.
        savedCheckpoint = lookupCheckpoint(activeCheckpoint.attrs[1]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(stageIndex);
            out.writeShort(savedCheckpoint);
            writeStore("save", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no saved record, the game starts at stage 0 with no checkpoint. A read that fails
     * partway keeps whatever was read before it failed.
     */
    public static void loadSavedGame() {
        stageIndex = 0;
        savedCheckpoint = -1;
        DataInputStream in = readStore("save");
        try {
            if (in != null) {
                stageIndex = in.readByte();
                savedCheckpoint = in.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 读出排行榜：{名次, 最高连击, 得分}，最好的在前
    public static void loadRecords() {
        // Layout: a count byte, then a combo int and a score int for each entry. The rank is the
        // position plus 1.
        records = new String[0][];
        DataInputStream in = readStore("records");
        try {
            if (in != null) {
                records = new String[in.readByte()][];
                for (int i = 0; i < records.length; i++) {
                    records[i] = new String[] {String.valueOf(i + 1), String.valueOf(in.readInt()), String.valueOf(in.readInt())};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges the final score into at most 5 ranked entries, then returns to menu screen 0.
     */
    private static void endGame() {
        loadRecords();
        int count = Math.min(records.length + 1, 5);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(count);
            boolean placed = false;
            for (int i = 0, written = 0; written < count; i++, written++) {
                // The new entry goes before the first lower score. For example, [900, 500] with
                // 700 writes 900, 700, 500. Equal scores keep the older entry first. With 5
                // entries and a lower score, the new one is dropped.
                if (!placed && (i >= records.length || Soldier.score > Integer.parseInt(records[i][2]))) {
                    out.writeInt(bestCombo);
                    out.writeInt(Soldier.score);
                    placed = true;
                    // Undoes the loop's increment, so the record that was passed over is written
                    // next.
                    i--;
                } else {
                    out.writeInt(Integer.parseInt(records[i][1]));
                    out.writeInt(Integer.parseInt(records[i][2]));
                }
            }
            writeStore("records", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        savedCheckpoint = -1;
        bestCombo = 0;
        releaseGame();
        MenuController.pushScreen(0);
    }

    /**
     * Only record 1 is read. The store is created if it is missing, and an empty store or any
     * error gives null.
     */
    private static DataInputStream readStore(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first write adds the record and later writes overwrite record 1, so each store keeps a
     * single record.
     */
    private static void writeStore(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /*-------- 资源 ----------*/

    public static DataInputStream openResource(String name) {
        return new DataInputStream(Game.class.getResourceAsStream("/" + name));
    }

    // 文本资源的各行：# 之后是注释，空行略去；读不到时没有行
    public static String[] readLines(String name) {
        Vector lines = new Vector();
        try {
            DataInputStream in = openResource(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            int lineStart = 0;
            while (lineStart < text.length()) {
                int lineEnd = text.indexOf('\n', lineStart);
                if (lineEnd < 0) {
                    lineEnd = text.length();
                }
                String line = text.substring(lineStart, lineEnd);
                lineStart = lineEnd + 1;
                if (line.indexOf('#') >= 0) {
                    line = line.substring(0, line.indexOf('#'));
                }
                line = line.trim();
                if (line.length() > 0) {
                    lines.addElement(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // 以空白分隔的整数
    public static short[] parseShorts(String line) {
        short[] values = new short[line.length() / 2 + 1];
        int count = 0;
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > start) {
                values[count++] = Short.parseShort(line.substring(start, i));
            }
        }
        short[] result = new short[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * Joins a big-endian pair, the reverse of the path packing. For example, hi 1 and lo 44 give
     * 300. The & 0xFF stops a negative low byte from sign-extending, so a low byte of -1 counts as
     * 255.
     */
    public static short toShort(byte hi, byte lo) {
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }
}
