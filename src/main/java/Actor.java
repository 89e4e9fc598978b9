/*
 * Base class for game actors. Each actor keeps its state in an attribute array that it shares with
 * the Game registry, plus a stats array, and works from that state to follow scripted paths, move
 * over the tile map, collide with other actors, draw its animation with floating overlays, clamp
 * HP and MP, and fire frame events. bindAttributes must run first: it adopts the array, registers
 * the actor and resets it. After that, updateByStatus sends each update to a hook chosen by
 * attrs[3], which setStatus and launch change. moveBy holds the actor's own cell in tile layer 1
 * at -1 while it tests a move and writes the cell back afterwards. The frame-event flags at the
 * bottom are static, so all actors share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    /**
     * Indices used here: [0] class index into Game tables, [1] actor id, [2] flag bits, [3]
     * status, [4] mode, [5] load marker, [6] animation id, [7] sequence, [8]/[9] x/y, [10..13]
     * bounds source, [15] direction, [16] flip.
     */
    public short[] attrs;
    /**
     * Indices used here: [2] move step, [4]/[5] HP and max HP, [6]/[7] MP and max MP, [8] attack
     * range.
     */
    public short[] stats;
    public short[] extraOffsets;
    /**
     * Scratch candidate position filled by moveBy; the committed position is attrs[8] and
     * attrs[9].
     */
    public short posX, posY;
    public int moveStep;
    public short prevStatus;
    public short stateTimer;
    /**
     * Filled by launch; moveStep is reset to 0 there.
     */
    public short moveTargetX, moveTargetY, moveTargetZ;
    public short tileIndex, groupId = 0;

    public byte[] aiData;
    public short flipFlag, faceDir;
    public Vector messages = new Vector();
    public Vector popups = new Vector();

    public byte[][] frameData;
    public byte[][] altFrameData;

    /**
     * frameIndex picks the row in Game.paths and is set to -1 when a keyframe ends the path;
     * keyframeIndex is the cursor kept between calls so the keyframe search starts from where it
     * last stopped.
     */
    public int frameIndex, keyframeIndex = 0;
    /**
     * checkLoaded reports success only when Game.loadActor turns animDone from false to true.
     */
    public boolean animDone, ready = false;

    public int lastAction, lastState;
    /**
     * -1 means no icon is pending.
     */
    public int pendingIcon = -1;

    // [frame, tick within frame]
    public short[] frameOffset = new short[2];
    // collision bounds
    public short[] bounds = new short[4];
    // reusable bounds array buffer
    public short[] boundsBuf = new short[4];

    // Counts launches started with the keep-moving flag
    public static byte pressCount = 0;
    public static final byte[] pressDirs = { 2, 3, 4, 7, 8, 9, 15 };
    /**
     * Cleared together with messages by clearSelection; paintSelection draws a marker while it is
     * set.
     */
    public boolean selected;
    // 特效格子的边沿标志
    public boolean effectActive;

    /**
     * Adopts the caller's array as this actor's attrs and zeroes status attrs[3], so
     * updateByStatus starts in the idle branch; registration and the subclass resetState follow,
     * in that order, on the bound array.
     */
    public void bindAttributes(short[] attrs) {
        this.attrs = attrs;
        this.attrs[3] = 0;
        Game.registerActor(this);
        resetState();
    }

    public final void clearSelection() {
        this.selected = false;
        this.messages.removeAllElements();
    }

    public abstract byte[][] getFrames();

    /**
     * Flags live in attrs[2]; the short cast keeps only the low 16 bits, so flags up to 8192 as
     * used here fit.
     */
    public final void addFlag(int f) {
        this.attrs[2] = (short) (this.attrs[2] | f);
    }

    public final void removeFlag(int f) {
        this.attrs[2] = (short) (this.attrs[2] & (~f));
    }

    /**
     * True when any bit of f is set, not only when all of them are.
     */
    public final boolean hasFlag(int f) {
        if ((this.attrs[2] & f) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Tests the class-wide flag table indexed by attrs[0], not this actor's own flags; in this
     * class mask 1 stops animation stepping, 2 enables actor collision and 4 selects offset
     * drawing.
     */
    public final boolean testMask(int mask) {
        return bitsSet((int) Game.classFlags[this.attrs[0]], mask);
    }

    public static final boolean bitsSet(int val, int mask) {
        if ((val & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null, after printing a message, when attrs[6] is negative or the slot is not loaded;
     * an exception such as an out-of-range id is printed and anim, still null, is returned.
     */
    public final Animation getAnimation() {
        Animation anim = null;
        try {
            short animId = this.attrs[6];
            if (animId < 0) {
                return null;
            }
            anim = Game.animations[animId];
            if (anim == null) {
                System.out.println(">>ERROR：动画资源没有载入 =null!! getAnimation(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + this.attrs[1] + "\n\tclassID=" + this.attrs[0]);
                return null;
            }
            return anim;
        } catch (Exception e) {
            e.printStackTrace();
            return anim;
        }
    }

    /**
     * Copies attrs[10..13] into one reused buffer, so each call overwrites the array a previous
     * caller received.
     */
    public final short[] getBoundsArray() {
        this.boundsBuf[0] = this.attrs[10];
        this.boundsBuf[1] = this.attrs[11];
        this.boundsBuf[2] = this.attrs[12];
        this.boundsBuf[3] = this.attrs[13];
        return this.boundsBuf;
    }

    /**
     * bounds holds two x,y corners; both move by the same delta, so the size stays the same.
     */
    public final void shiftBounds(int dx, int dy) {
        this.bounds[0] += dx;
        this.bounds[1] += dy;
        this.bounds[2] += dx;
        this.bounds[3] += dy;
    }

    /**
     * Needs attrs[5] >= 0 and animDone false; returns true only when this loadActor call sets
     * animDone.
     */
    public final boolean checkLoaded() {
        if (this.attrs[5] <= -1 || this.animDone) {
            return false;
        }
        Game.loadActor(this);
        if (this.animDone) {
            return true;
        }
        return false;
    }

    public final void setMode(short mode) {
        this.attrs[4] = mode;
    }

    /**
     * Flags 16 and 8 are cleared and set as a pair; tryMoveAxis only collides with actors that
     * have flag 16.
     */
    public final void clearBlockFlags() {
        removeFlag(16);
        removeFlag(8);
    }

    public final void setBlockFlags() {
        addFlag(16);
        addFlag(8);
    }

    /**
     * Statuses other than 0, 1, 6, 8 and 100 do nothing; the result is false on every path.
     */
    public boolean updateByStatus() {
        switch (this.attrs[3]) {
            case 0:
                onIdle();
                break;
            case 1:
                onStatusOne();
                break;
            case 6:
                onStatusSix();
                break;
            case 8:
                onStatusEight();
                break;
            case 100:
                onStatusHundred();
                break;
        }
        return false;
    }

    public void onIdle() {
    }

    public void onStatusOne() {
    }

    public void onStatusHundred() {
    }

    public void onStatusSix() {
    }

    public void onStatusEight() {
    }

    // Moves along the scripted path; each keyframe is 9 bytes: time(2), frame, action, x(2), y(2), flags
    public final void followAnimationPath() {
        // Row of 9-byte keyframes for this actor's path in the current path set; count is the
        // number of keyframes.
        byte[] keyframe = Game.paths[Game.pathSet][this.frameIndex];
        int count = keyframe.length / 9;
        int offset;
        // Walks keyframeIndex back or forward until it reaches the keyframe at Game.pathTime or
        // finds pathTime between two keyframes.
        while (true) {
            offset = this.keyframeIndex * 9;
            byte checkByte = keyframe[offset + 8];
            // On an exact time match the keyframe is applied only when pathTick is a multiple of
            // 3; the code below takes one time unit as 3 ticks.
            if (Game.pathTime == Game.toShort(keyframe[offset + 0], keyframe[offset + 0 + 1])) {
                if (Game.pathTick % 3 == 0) {
                    // Checkpoint actors skip the flag and facing updates but still take the
                    // keyframe position and frame.
                    if (!(this instanceof Checkpoint)) {
                        // Flag byte: neither bit 2 nor bit 4 sets flag 16; either one clears it,
                        // and bit 4 also clears flag 8; bit 1 picks facing and flip 1, otherwise
                        // 0.
                        if ((checkByte & 2) != 2 && (checkByte & 4) != 4) {
                            addFlag(16);
                        } else {
                            removeFlag(16);
                            if ((checkByte & 4) == 4) {
                                removeFlag(8);
                            }
                        }
                        if ((checkByte & 1) == 1) {
                            this.faceDir = 1;
                            syncDirection();
                            this.flipFlag = 1;
                        } else {
                            this.faceDir = 0;
                            syncDirection();
                            this.flipFlag = 0;
                        }
                        syncFlipState();
                        refresh();
                    }
                    // Bit 8 ends the path: frameIndex becomes -1 and no position is written.
                    if ((checkByte & 8) == 8) {
                        this.frameIndex = -1;
                        return;
                    }
                    // Byte 2 is read unsigned as the sequence, bytes 4-7 give the position, and
                    // byte 3 is an action that counts as none when negative; only class type 46
                    // passes it on to Game.pathAction.
                    int actionFrame = keyframe[offset + 2] & 255;
                    this.attrs[8] = Game.toShort(keyframe[offset + 4], keyframe[offset + 4 + 1]);
                    this.attrs[9] = Game.toShort(keyframe[offset + 6], keyframe[offset + 6 + 1]);
                    boolean action = keyframe[offset + 3] >= 0;
                    if (Game.classTypes[this.attrs[0]] == 46) {
                        if (action) {
                            Game.pathAction = keyframe[offset + 3];
                        } else {
                            Game.pathAction = -1;
                        }
                    }
                    setFrameIndex((short) actionFrame);
                }
                break;
            }
            // Stops without adjusting the cursor when the time is past the last keyframe, or
            // strictly between this keyframe and the next; the interpolation below then places the
            // actor.
            if (Game.pathTime > Game.toShort(keyframe[keyframe.length - 9 + 0], keyframe[keyframe.length - 9 + 0 + 1])
                    || Game.pathTime > Game.toShort(keyframe[offset + 0], keyframe[offset + 0 + 1])
                    && Game.pathTime < Game.toShort(keyframe[offset + 9 + 0], keyframe[offset + 9 + 0 + 1])) {
                break;
            }
            // Before this keyframe the cursor steps back; if it would go below 0, flag 16 is
            // cleared, the cursor is set to 0 and nothing is positioned.
            if (Game.pathTime < Game.toShort(keyframe[offset + 0], keyframe[offset + 0 + 1])) {
                this.keyframeIndex--;
                if (this.keyframeIndex < 0) {
                    removeFlag(16);
                    this.keyframeIndex = 0;
                    return;
                }
                continue;
            }
            // At or past the next keyframe's time the cursor steps forward and the loop checks
            // again.
            if (Game.pathTime >= Game.toShort(keyframe[offset + 9 + 0], keyframe[offset + 9 + 0 + 1])) {
                this.keyframeIndex++;
            }
        }
        // Linear interpolation between keyframe k and k+1 in ticks. Example: times 10 and 12, x
        // 100 and 160, pathTick 33 gives totalTick (12-10)*3=6 and curTick 33-30=3, so x =
        // 100+60*3/6 = 130.
        if (this.keyframeIndex < count - 1) {
            short x1 = Game.toShort(keyframe[offset + 4], keyframe[offset + 4 + 1]);
            short y1 = Game.toShort(keyframe[offset + 6], keyframe[offset + 6 + 1]);
            short x2 = Game.toShort(keyframe[offset + 4 + 9], keyframe[offset + 4 + 9 + 1]);
            short y2 = Game.toShort(keyframe[offset + 6 + 9], keyframe[offset + 6 + 9 + 1]);
            int totalTick = (Game.toShort(keyframe[offset + 9 + 0], keyframe[offset + 9 + 0 + 1]) - Game.toShort(keyframe[offset + 0], keyframe[offset + 0 + 1])) * 3;
            int curTick = Game.pathTick - (Game.toShort(keyframe[offset + 0], keyframe[offset + 0 + 1]) * 3);
            this.attrs[8] = (short) (x1 + (x2 - x1) * curTick / totalTick);
            this.attrs[9] = (short) (y1 + (y2 - y1) * curTick / totalTick);
        }
    }

    /**
     * Draws sequence attrs[7] at frame frameOffset[0] and passes attrs[16]==0 as the draw flag;
     * class mask 4 draws with extraOffsets. Flag 8192 hides the overlays: popups at yOffset, the
     * pending icon 50 pixels up and messages 55 pixels up.
     */
    public void paint(Graphics g, int xOffset, int yOffset) {
        Animation anim = getAnimation();
        if (anim == null) {
            return;
        }
        if (testMask(4)) {
            anim.drawWithOffsets(g, this.attrs[7], this.frameOffset[0], xOffset, yOffset, this.attrs[16] == 0, this.extraOffsets);
        } else {
            anim.draw(g, this.attrs[7], this.frameOffset[0], xOffset, yOffset, this.attrs[16] == 0);
        }
        if (!hasFlag(8192)) {
            paintPopups(g, xOffset, yOffset);
            paintPendingIcon(g, xOffset, yOffset - 50);
            paintMessages(g, xOffset, yOffset - 55);
        }
    }

    public final void setPendingIcon(int type) {
        if (this.pendingIcon != type) {
            this.pendingIcon = type;
        }
    }

    /**
     * The icon is cleared once drawIcon returns true; until then it is tried again on each paint.
     */
    public final void paintPendingIcon(Graphics g, int x, int y) {
        if (!Game.isPaintBlocked() && this.pendingIcon != -1 && Game.drawIcon(g, (byte) 0, this.pendingIcon, x, y)) {
            setPendingIcon(-1);
        }
    }

    public final void paintSelection(Graphics g, int xOffset, int yOffset) {
        if (!Game.isPaintBlocked() && this.selected) {
            // Manhattan distance to the player must be under 104: dx 60 and dy 40 (100) draws, dx
            // 60 and dy 44 (104) does not.
            if (Math.abs(Game.player.attrs[8] - this.attrs[8]) + Math.abs(Game.player.attrs[9] - this.attrs[9]) < 104) {
                Game.drawIcon(g, (byte) 0, -1, xOffset, yOffset);
            }
        }
    }

    /**
     * messages hold task indices as decimal strings that are looked up in Game.taskStates. The
     * scan runs backward so that removing an entry whose state is 100 does not shift entries not
     * yet visited. The highest remaining state decides the marker; negative states are ignored.
     */
    public final void paintMessages(Graphics g, int xOffset, int yOffset) {
        boolean modeWasPainted = false;
        if (this.messages.size() > 0) {
            short type = -1;
            int i = this.messages.size();
            while (true) {
                i--;
                if (i < 0) {
                    break;
                }
                int mode = Integer.parseInt((String) this.messages.elementAt(i));
                mode = Game.taskStates[mode];
                if (mode == 100) {
                    this.messages.removeElementAt(i);
                } else if (mode > type) {
                    type = (short) mode;
                }
            }
            // States 0 to 99 draw the marker; a higher state other than 100 draws nothing but
            // still counts as painted, which suppresses the selection marker.
            if (type != -1) {
                modeWasPainted = true;
                if (type == 0) {
                    Game.drawIcon(g, (byte) 0, -1, xOffset, yOffset);
                } else if (type < 1 || type >= 99) {
                    if (type == 99) {
                        Game.drawIcon(g, (byte) 0, -1, xOffset, yOffset);
                    }
                } else {
                    Game.drawIcon(g, (byte) 0, -1, xOffset, yOffset);
                }
            }
        }
        // The selection marker appears only when no message state was found, and 5 pixels lower.
        if (!modeWasPainted) {
            paintSelection(g, xOffset, yOffset + 5);
        }
    }

    /**
     * Each popup is {text, rise}. Text starting with "-" or "+" is drawn with digit images and
     * rises by 2 per paint; other text is drawn as a label, rises by 1 and shows only once rise is
     * positive. A popup is put back only while its rise is under 30.
     */
    public final void paintPopups(Graphics g, int xOffset, int yOffset) {
        for (int i = 0; i < this.popups.size(); i++) {
            String[] popup = (String[]) this.popups.elementAt(i);
            int disY = Integer.parseInt(popup[1]);
            if (popup[0].startsWith("-")) {
                disY += 2;
                // Half-width is 4 pixels per character, and the box is twice that, centred on
                // xOffset: "-15" gives 12, so the box starts at x-12 and is 24 wide.
                int stringWidth = String.valueOf(popup[0]).length() << 2;
                Collision.drawDigits(g, Game.minusDigits, String.valueOf(popup[0]), new int[] { 0, xOffset - stringWidth, (yOffset - 50) - disY - 8, stringWidth << 1, 8 }, 8, 10);
            } else if (popup[0].startsWith("+")) {
                disY += 2;
                int stringWidth2 = String.valueOf(popup[0]).length() << 2;
                Collision.drawDigits(g, Game.plusDigits, String.valueOf(popup[0]), new int[] { 0, xOffset - stringWidth2, ((yOffset - 50) - disY) - 13, stringWidth2 << 1, 13 }, 12, 15);
            } else {
                disY++;
                if (disY > 0) {
                    Collision.drawLabel(g, popup[0], xOffset, (yOffset - 20) - disY, 33, 15776265, 0);
                }
            }
            this.popups.removeElementAt(i);
            if (disY < 30) {
                popup[1] = String.valueOf(disY);
                this.popups.insertElementAt(popup, i);
            }
        }
    }

    public abstract void resetState();

    public abstract boolean canAct();

    public abstract boolean canMove();

    /**
     * By default the actor accepts collision with every actor in every direction.
     */
    public boolean canCollideWith(Actor actor, int direction) {
        return true;
    }

    /**
     * Starts from the committed position, and the own cell in tile layer 1 stays at -1 until the
     * restore before the single return. Directions 0-3 move left, right, up and down by stats[2],
     * and 4-7 move diagonally (up-left, up-right, down-left, down-right). An axis does not move
     * when the step would pass the map edge.
     */
    public final boolean moveBy(int direction, int dirX, int dirY) {
        short startX = this.posX = this.attrs[8];
        short startY = this.posY = this.attrs[9];
        int mapLayerBeforeMove = Game.tileMap.getLayerAtPixel((byte) 1, startX, startY);
        Game.tileMap.setLayerAtPixel((byte) 1, startX, startY, (byte) -1);
        if (direction != -1) {
            int moveStepPre = this.stats[2];
            switch (direction) {
                case 0:
                    // Step 6 from posX 6 is refused because 6 > 6 fails, so the coordinate stays
                    // positive.
                    if (this.posX > moveStepPre) {
                        this.posX = (short) (this.posX - moveStepPre);
                    }
                    break;
                case 1:
                    if (this.posX < Game.tileMap.pixelWidth - moveStepPre) {
                        this.posX = (short) (this.posX + moveStepPre);
                    }
                    break;
                case 2:
                    if (this.posY > moveStepPre) {
                        this.posY = (short) (this.posY - moveStepPre);
                    }
                    break;
                case 3:
                    if (this.posY < Game.tileMap.pixelHeight - moveStepPre) {
                        this.posY = (short) (this.posY + moveStepPre);
                    }
                    break;
                case 4:
                    if (this.posY > moveStepPre) {
                        this.posY = (short) (this.posY - moveStepPre);
                    }
                    if (this.posX > moveStepPre) {
                        this.posX = (short) (this.posX - moveStepPre);
                        break;
                    }
                    break;
                case 5:
                    if (this.posY > moveStepPre) {
                        this.posY = (short) (this.posY - moveStepPre);
                    }
                    if (this.posX < Game.tileMap.pixelWidth - moveStepPre) {
                        this.posX = (short) (this.posX + moveStepPre);
                        break;
                    }
                    break;
                case 6:
                    if (this.posY < Game.tileMap.pixelHeight - moveStepPre) {
                        this.posY = (short) (this.posY + moveStepPre);
                    }
                    if (this.posX > moveStepPre) {
                        this.posX = (short) (this.posX - moveStepPre);
                        break;
                    }
                    break;
                case 7:
                    if (this.posY < Game.tileMap.pixelHeight - moveStepPre) {
                        this.posY = (short) (this.posY + moveStepPre);
                    }
                    if (this.posX < Game.tileMap.pixelWidth - moveStepPre) {
                        this.posX = (short) (this.posX + moveStepPre);
                        break;
                    }
                    break;
            }
        } else {
            // Free move by dirX and dirY; a result at or past an edge is clamped 8 pixels inside,
            // for example posX 3 with dirX -5 gives -2 and then 8.
            this.posX = (short) (this.posX + dirX);
            this.posY = (short) (this.posY + dirY);
            if (this.posX <= 0) {
                this.posX = 8;
            } else if (this.posX >= Game.tileMap.pixelWidth) {
                this.posX = (short) (Game.tileMap.pixelWidth - 8);
            }
            if (this.posY <= 0) {
                this.posY = 8;
            } else if (this.posY >= Game.tileMap.pixelHeight) {
                this.posY = (short) (Game.tileMap.pixelHeight - 8);
            }
        }
        boolean blockedX = false;
        boolean blockedY = false;
        // Mode 100 in attrs[4] skips every blocking test. Each axis is tested on its own: the tile
        // at the new x with the old y, then actor overlap, and the same for y.
        if (this.attrs[4] != 100) {
            if (startX != this.posX && !(blockedX = Game.tileMap.isBlocked(this.posX, startY))) {
                blockedX = tryMoveAxis(true, this.posX - startX);
            }
            if (startY != this.posY && !(blockedY = Game.tileMap.isBlocked(startX, this.posY))) {
                blockedY = tryMoveAxis(false, this.posY - startY);
            }
        }
        // A Soldier may not leave Game.viewRect; both axes count as blocked.
        if ((this instanceof Soldier) && !Collision.inRect(this.posX, this.posY, Game.viewRect)) {
            blockedX = true;
            blockedY = true;
        }
        // Axes are committed separately, so an actor blocked in x still slides in y.
        if (!blockedX) {
            setPosition(this.posX, this.attrs[9]);
        }
        if (!blockedY) {
            setPosition(this.attrs[8], this.posY);
        }
        Game.tileMap.setLayerAtPixel((byte) 1, startX, startY, (byte) mapLayerBeforeMove);
        // Returns false only when both axes were blocked.
        return !blockedX || !blockedY;
    }

    /**
     * Only classes with mask 2 collide. The bounds are shifted by delta before the test; on an
     * overlap the shift is undone and true is returned, otherwise the shifted bounds are kept.
     */
    private boolean tryMoveAxis(boolean isHorizontal, int delta) {
        if (testMask(2)) {
            boolean hasCollision = false;
            shiftBounds(isHorizontal ? delta : 0, isHorizontal ? 0 : delta);

            // Check collision with player
            Actor player = Game.player;
            if (player != null && player != this && player.hasFlag(16) && player.testMask(2) && Collision.overlaps(this.bounds, player.bounds)) {
                hasCollision = true;
            }

            // Check collision with the other actors
            int actorIdx = Game.actors.length;
            // Walks Game.actors downward and stops at the first overlap; other actors count only
            // with flag 16 and class mask 2.
            while (!hasCollision) {
                actorIdx--;
                if (actorIdx <= 0) {
                    break;
                }
                Actor actor = Game.actors[actorIdx];
                if (actor != null && actor != this && actor.hasFlag(16) && actor.testMask(2)) {
                    if (Collision.overlaps(this.bounds, actor.bounds)) {
                        hasCollision = true;
                    }
                }
            }

            if (hasCollision) {
                hasCollision = true;
                shiftBounds(isHorizontal ? -delta : 0, isHorizontal ? 0 : -delta);
            }
            return hasCollision;
        }
        return false;
    }

    /**
     * With a null tip, type 0 turns disY 15 into "-15" and type 1 into "+15". If popups are
     * already queued, the new one starts at rise -lineHeight, which places it lower and staggers
     * the stack.
     */
    public final void addPopup(int disY, String tip, int type) {
        if (tip == null) {
            if (type == 0) {
                tip = String.valueOf(new StringBuffer().append(-disY).toString());
            } else if (type == 1) {
                tip = String.valueOf(new StringBuffer().append("+").append(disY).toString());
            }
        }
        int tempY = 0;
        if (this.popups.size() > 0) {
            Integer.parseInt(((String[]) this.popups.elementAt(this.popups.size() - 1))[1]);
            tempY = 0 - GameConfig.lineHeight;
        }
        String[] popup = new String[] { tip, String.valueOf(tempY) };
        this.popups.addElement(popup);
    }

    /**
     * Clamped to 0..stats[5]: HP 90 with max 100 plus 25 gives 100.
     */
    public final void addHp(int addHp) {
        this.stats[4] = (short) (this.stats[4] + addHp);
        clampStats();
    }

    public final void addMp(int addMp) {
        this.stats[6] = (short) (this.stats[6] + addMp);
        clampStats();
    }

    /**
     * Keeps HP in 0..stats[5] and MP in 0..stats[7]; a negative result becomes 0.
     */
    public final void clampStats() {
        if (this.stats[4] < 0) {
            this.stats[4] = 0;
        } else if (this.stats[4] > this.stats[5]) {
            this.stats[4] = this.stats[5];
        }
        if (this.stats[6] < 0) {
            this.stats[6] = 0;
        } else if (this.stats[6] > this.stats[7]) {
            this.stats[6] = this.stats[7];
        }
    }

    /**
     * The old status goes to lastState and prevStatus and the new one to lastAction; stateTimer
     * restarts and refresh runs after attrs[3] has changed.
     */
    public void setStatus(short status) {
        this.lastAction = status;
        this.lastState = this.attrs[3];
        this.prevStatus = this.attrs[3];
        this.attrs[3] = status;
        this.stateTimer = 0;
        refresh();
    }

    /**
     * Ignored while controls are blocked.
     */
    public final void setDirection(short i) {
        if (!Game.isControlBlocked()) {
            this.attrs[15] = i;
            refresh();
        }
    }

    public abstract void refresh();

    /**
     * Switches the sequence, restarts at frame 0 tick 0, and clears hold flag 4096 so
     * updateAnimation steps again.
     */
    public final void setFrameIndex(short i) {
        if (hasFlag(4096)) {
            removeFlag(4096);
        }
        this.attrs[7] = i;
        this.frameOffset[1] = 0;
        this.frameOffset[0] = 0;
    }

    /**
     * True at the first tick of the first frame, as right after setFrameIndex.
     */
    public final boolean isFrameIdle() {
        if (this.frameOffset[0] == 0 && this.frameOffset[1] == 0) {
            return true;
        }
        return false;
    }

    public void setPosition(short x, short y) {
        this.attrs[8] = x;
        this.attrs[9] = y;
    }

    /**
     * Jumps to the last tick of the sequence's last frame: 5 frames with a last frame of 3 ticks
     * gives offsets (4, 2). Passing true sets flag 4096, which stops updateAnimation there.
     */
    public final void advanceFrame(boolean loop) {
        Animation anim = getAnimation();
        int frame = anim.sequenceLength(this.attrs[7]);
        setFrameOffset((short) (frame - 1), (short) (anim.frameDuration(this.attrs[7], frame - 1) - 1));
        if (loop) {
            addFlag(4096);
        }
    }

    public final void setFrameOffset(short offsetX, short offsetY) {
        this.frameOffset[0] = offsetX;
        this.frameOffset[1] = offsetY;
    }

    /**
     * Steps frameOffset through the animation unless class mask 1 or flag 4096 is set; a negative
     * id or sequence, or an unloaded animation, skips the step.
     */
    public void updateAnimation() {
        if (!testMask(1) && !hasFlag(4096)) {
            short animIdx = this.attrs[6];
            short layer = this.attrs[7];
            if (animIdx >= 0 && layer >= 0) {
                Animation anim = Game.animations[animIdx];
                if (anim == null) {
                    return;
                }
                anim.advance(layer, this.frameOffset);
            }
        }
    }

    /**
     * Swaps 0 with 1 and 2 with 3; any other direction gives -1.
     */
    public static final byte invertDirection(int direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Takes the animation's kind-2 rectangle. When attrs[16] is 0 it is mirrored, so left -4 and
     * right 10 become -10 and 4, unless both are 0. It is then offset to the actor's x,y.
     */
    public short[] getBlowBox() {
        short[] rect = Game.animations[this.attrs[6]].getRect((byte) 2, this.attrs[7], this.frameOffset[0]);
        if ((rect[0] != 0 || rect[0] != rect[2]) && this.attrs[16] == 0) {
            short left = rect[0];
            rect[0] = (short) (-rect[2]);
            rect[2] = (short) (-left);
        }
        Collision.offsetBox(rect, this.attrs[8], this.attrs[9]);
        return rect;
    }

    /**
     * Same as getBlowBox but with the kind-1 rectangle.
     */
    public short[] getBodyBox() {
        short[] rect = Game.animations[this.attrs[6]].getRect((byte) 1, this.attrs[7], this.frameOffset[0]);
        if ((rect[0] != 0 || rect[0] != rect[2]) && this.attrs[16] == 0) {
            short left = rect[0];
            rect[0] = (short) (-rect[2]);
            rect[2] = (short) (-left);
        }
        Collision.offsetBox(rect, this.attrs[8], this.attrs[9]);
        return rect;
    }

    public int getFrameTime() {
        Animation anim = Game.animations[this.attrs[6]];
        return anim.timeOf(this.attrs[7]);
    }

    /**
     * True only outside paint blocking, on a frame the animation marks as an edge, and at that
     * frame's first tick.
     */
    public boolean isAtEdge() {
        if (Game.isPaintBlocked()) {
            return false;
        }
        boolean yes = Game.animations[this.attrs[6]].isEdgeFrame(this.attrs[7], this.frameOffset[0]);
        if (this.frameOffset[1] == 0 && yes) {
            return true;
        }
        return false;
    }

    public int getFrameAlt() {
        Animation anim = Game.animations[this.attrs[6]];
        return anim.altValue(this.attrs[7], this.frameOffset[0]);
    }

    public final int getFrameCount() {
        Animation anim = Game.animations[this.attrs[6]];
        return anim.countValue(this.attrs[7], this.frameOffset[0]);
    }

    public int getFrameLength() {
        Animation anim = Game.animations[this.attrs[6]];
        return anim.stepLength(this.attrs[7], this.frameOffset[0]);
    }

    public final int getAnimLength() {
        Animation anim = Game.animations[this.attrs[6]];
        return anim.lengthOf(this.attrs[7]);
    }

    public final int getAnimSteps() {
        Animation anim = Game.animations[this.attrs[6]];
        return anim.stepsOf((int) this.attrs[7], this.frameOffset);
    }

    /**
     * Applies the current frame's event. Returns true only on a frame's first tick with
     * an event of 1 to 7.
     */
    public boolean advanceAndCheckRange() {
        Animation anim = Game.animations[this.attrs[6]];
        int event = anim.eventOf(this.attrs[7], this.frameOffset[0]);
        // The event is applied on every call, before the first-tick test that decides the result.
        applyFrameEvent(event);
        if (this.frameOffset[1] != 0 || event <= 0 || event >= 8) {
            return false;
        }
        return true;
    }

    // Moves along the facing direction by the current frame's step length
    public final void fireAttack() {
        // stats[2] is swapped for the frame's step only for the call to moveBy in direction
        // attrs[15], then restored; a step of 0 means no move.
        short stepLength = (short) getFrameLength();
        if (stepLength != 0) {
            short originalMoveStep = this.stats[2];
            this.stats[2] = stepLength;
            moveBy(this.attrs[15], 0, 0);
            this.stats[2] = originalMoveStep;
        }
    }

    /**
     * Ignored while controls are blocked. Stores the target, resets moveStep and enters status
     * 100, which runs onStatusHundred; keep-moving also sets flag 2048.
     */
    public final void launch(int doDirX, int doDirY, int sign, boolean doKeepMoving) {
        if (!Game.isControlBlocked()) {
            this.moveTargetX = (short) doDirX;
            this.moveTargetY = (short) doDirY;
            this.moveTargetZ = (short) sign;
            this.moveStep = 0;
            setStatus((short) 100);
            if (doKeepMoving) {
                addFlag(2048);
                pressCount++;
            }
        }
    }

    /**
     * Busy while flag 256 or flag 512 is set.
     */
    public final boolean isBusy() {
        if (hasFlag(256) || hasFlag(512)) {
            return true;
        }
        return false;
    }

    /**
     * 0 gives 1, any other value gives 0; isZero below returns the same values.
     */
    public static short flipBinary(short b) {
        if (b == 0) {
            return 1;
        }
        return 0;
    }

    public static short isZero(short b) {
        int dest = 0;
        if (b == 0) {
            dest = 1;
        }
        return (short) dest;
    }

    public static short isOne(short b) {
        int dest = 0;
        if (b == 1) {
            dest = 1;
        }
        return (short) dest;
    }

    /**
     * 0, 4 and 6 give 0; 1, 5 and 7 give 1; any other value also gives 0.
     */
    public static short extractLowBit(short b) {
        int dest = 0;
        switch (b) {
            case 0:
            case 4:
            case 6:
                dest = 0;
                break;
            case 1:
            case 5:
            case 7:
                dest = 1;
                break;
        }
        return (short) dest;
    }

    /**
     * Compares only the y distance, within 12 pixels; x is ignored.
     */
    public final boolean isNear(Actor a) {
        boolean yes = false;
        if (Math.abs(a.attrs[9] - this.attrs[9]) <= 12) {
            yes = true;
        }
        return yes;
    }

    public final void syncFlipState() {
        this.attrs[16] = (short) this.flipFlag;
    }

    public final void syncDirection() {
        this.attrs[15] = (short) this.faceDir;
    }

    public final short getAttackRange() {
        return this.stats[8];
    }

    public static short isGreater(int i, int j) {
        if (i > j) {
            return (short) 1;
        }
        return (short) 0;
    }

    // ============================================================
    // Particle Effect Management
    // ============================================================

    public SpriteEffect[] effects = new SpriteEffect[9];

    /**
     * Fills the first empty slot of the nine and returns its index, or -1 when all are in use; the
     * index is what updateEffect expects.
     */
    public final int addEffect(short effectId, short animId, int param1, int param2,
                               int posX, int posY, boolean canCheckCollision, byte layer, int duration) {
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i] == null) {
                this.effects[i] = new SpriteEffect(effectId, animId, param1, param2, posX, posY,
                        canCheckCollision, layer, duration);
                return i;
            }
        }
        return -1;
    }

    public final void updateEffect(int slot, short effectId, short animId,
                                   int param1, int param2,
                                   boolean canCheckCollision, byte layer) {
        // A slot of -1, or an empty slot, is ignored.
        if (slot != -1 && this.effects[slot] != null) {
            this.effects[slot].reset(effectId, animId, param1, param2, canCheckCollision, layer);
        }
    }

    // ============================================================
    // Frame events 8 to 15
    // ============================================================

    public static boolean slowFrames = false;
    /**
     * These flags are static, so a frame event from one actor changes them for every actor.
     */
    public static boolean anyDepth = false;
    public static boolean holdCombo = false;
    public static boolean blackScreen = false;
    public static boolean redFlash = false;
    public static boolean whiteFlash = false;

    /**
     * Restores the normal frame delay only when the frames were slowed.
     */
    public static void resetFrameEvents() {
        // The delay is restored only when slowFrames had set it, so a delay set by other code
        // stays as it is.
        if (slowFrames) {
            Game.frameDelay = Game.msPerTick;
        }
        slowFrames = false;
        anyDepth = false;
        holdCombo = false;
        blackScreen = false;
        redFlash = false;
        whiteFlash = false;
    }

    /**
     * Events 8 to 15: 8 shakes the phone, 9 to 14 each flip a state, and 15 resets all of them.
     */
    public static void applyFrameEvent(int event) {
        // Events 1 to 7 and other values have no case here; event 9 switches Game.frameDelay
        // between 150 and Game.msPerTick.
        switch (event) {
            case 8:
                Game.vibrate(1, 400);
                break;
            case 9:
                slowFrames = !slowFrames;
                if (slowFrames) {
                    Game.frameDelay = 150;
                } else {
                    Game.frameDelay = Game.msPerTick;
                }
                break;
            case 10:
                anyDepth = !anyDepth;
                break;
            case 11:
                holdCombo = !holdCombo;
                break;
            case 12:
                blackScreen = !blackScreen;
                break;
            case 13:
                redFlash = !redFlash;
                break;
            case 14:
                whiteFlash = !whiteFlash;
                break;
            case 15:
                resetFrameEvents();
                break;
        }
    }
}
