/*
 * Runs the player character one tick at a time. updateByStatus first reads held keys and finished
 * key sequences into an action code and turns that code into a facing. It then keeps the combo
 * counter, the score-based extra lives and the blink countdown. Finally it either runs the
 * frame-set chooser or hands control to the handler for the status in attrs[3]. Handlers move the
 * soldier, land hits through attackNearby and change status only through setStatus, which clears
 * per-status state, charges energy for special moves and picks the new frame through STATE_MAP.
 * Key sequences advance in tickActions and are consumed in readInput through the shared
 * actionTable and keyCodes rows, while score, lives awarded, cooldown and the chooser flag are
 * static and shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled actor. While weapon is non-null, animation, hit boxes and drawing come from
 * the weapon's animation set, offset by Enemy.actionOffset(); otherwise they fall back to Actor.
 */
public final class Soldier extends Actor {

    /**
     * Maps a status (the value in attrs[3]) to the frame index that refresh passes to
     * setFrameIndex, read as row[0]. Most statuses map to themselves, but 12 and 13 are swapped,
     * 25 maps to 27, 29 to 31, both 33 and 34 to 34, 36 to 20, and 37 through 41 to 36 through 40.
     * Rows 26-28, 30-32 and 35 are empty, and status 100 lies past the 42 rows, which is why
     * refresh returns early for it.
     */
    public static final short[][] STATE_MAP = {
        {0},
        {1},
        {2},
        {3},
        {4},
        {5},
        {6},
        {7},
        {8},
        {9},
        {10},
        {11},
        {13},
        {12},
        {14},
        {15},
        {16},
        {17},
        {18},
        {19},
        {20},
        {21},
        {22},
        {23},
        {24},
        {27},
        {},
        {},
        {},
        {31},
        {},
        {},
        {},
        {34},
        {34},
        {},
        {20},
        {36},
        {37},
        {38},
        {39},
        {40}
    };

    /**
     * Action code for the current tick, rebuilt by readInput. It is 1-8 from held direction keys
     * (5-8 when two keys are held together), or the COL_ACTION of a finished key sequence, or 0
     * when nothing applies. Most status handlers branch on it.
     */
    private int action;
    /**
     * Set by updateFacing when the requested facing is the exact opposite of attrs[15]. The walk
     * and run handlers then drop to idle for that tick instead of moving.
     */
    private boolean reversed;
    /**
     * Which hit of the three-hit combo is playing, 0-2, so 5 + comboStep is the current combo
     * status. setStatus sets it to match statuses 5, 6 and 7 and clears it when leaving status 0.
     */
    private int comboStep;
    /**
     * Attached Enemy whose animation replaces the soldier's own while non-null. It also fires
     * shots in updateCombo and is told to checkRelease on entering status 25 and in takeDamage.
     */
    public Enemy weapon;
    /**
     * Combo counter in two parts: tick / 20 is the number of hits in the current streak, and tick
     * % 20 is the ticks since the last hit.
     */
    public int tick;
    public static int killCount;
    /**
     * Running score, raised only through addScore. resetState zeroes it, and updateByStatus awards
     * a life at each multiple of 60000.
     */
    public static int score;
    /**
     * Number of score-based lives already awarded. The next one needs a score of at least
     * (extraLives + 1) * 60000, for example 120000 after one award.
     */
    public static int extraLives;
    /**
     * Countdown in ticks, where -1 means inactive. setStatus sets it to 40 on statuses 20, 33 and
     * 34, and updateByStatus lowers it until it reaches -1. canAct refuses while it is above 0,
     * and paint skips the body on odd values and on 0, so the sprite blinks.
     */
    public static int cooldown;
    /**
     * True while the player browses frame sets. updateByStatus then handles only browse and
     * confirm actions, and every setStatus call clears it.
     */
    public static boolean choosingSet;
    /**
     * List of decimal strings, filled by addUnique without duplicates.
     */
    public static Vector messages2;
    /**
     * True once attackNearby or hitAllInRange has landed a hit in the current hit frame;
     * attackNearby clears it when a new hit frame starts. updateCombo needs it to chain to the
     * next hit, and updateByStatus adds to frameOffset[1] on edge frames only while it is false.
     */
    public boolean hasStreak;
    /**
     * Count of ticks with action 18 during a combo hit, cleared when a combo status starts. One is
     * spent to chain to the next hit when the animation ends.
     */
    public int streak;
    public static boolean paused;
    /**
     * One row of key codes per actionTable row. COL_STATUS of the matching row is the position of
     * the next key expected.
     */
    public int[][] keyCodes;
    /**
     * Column indices into each actionTable row, assigned in the static block: progress, priority,
     * timeout counter, repeat flag, resulting action and timeout period.
     */
    public static int COL_STATUS;
    public static int COL_PRIORITY;
    public static int COL_COUNTER;
    public static int COL_REPEAT;
    public static int COL_ACTION;
    public static int COL_PERIOD;
    /**
     * Key-sequence state, one row per keyCodes row. COL_STATUS is the index of the next key to
     * press; it is -1 once the whole sequence is done and -2 for a row that is never matched.
     * tickActions advances it and readInput consumes finished rows.
     */
    public int[][] actionTable;
    /**
     * Index into Game.actors of the actor being held, or -1. findTarget sets it. It is cleared
     * when a walk or combo status starts, or when canCollideWith lands a hit on this soldier.
     */
    public int targetIndex;
    /**
     * Both set tables are indexed by Game.mode, then by set. The constructor leaves them empty, so
     * they need a row for the current mode before action 27 or 28 is handled.
     */
    public short[][] frameSets;     // animation ids selectable per mode
    public short[][] altFrameSets;  // alternate animation ids per mode
    /**
     * Set index shown while choosing. setStatus copies selectedFrameIndex into it, so each browse
     * starts from the set in use.
     */
    public int browsedSet;
    /**
     * Index into frameSets[Game.mode] of the set applied to attrs[6]. Only switchFrameSet changes
     * it, and resetState puts it back to 0.
     */
    public int selectedFrameIndex;
    /**
     * True while attrs[6] holds an alternate set chosen by selectAlt. Action 28 switches back
     * through status 41.
     */
    public boolean useAlt;

    /**
     * Sets up per-instance combo and input state. Both set tables start empty and targetIndex
     * starts at -1, meaning nothing is held.
     */
    public Soldier() {
        reversed = false;
        comboStep = 0;
        tick = 0;
        hasStreak = false;
        streak = 0;
        // key sequences, one row per entry of actionTable
        keyCodes = new int[][] {
            new int[0],
            {65, 65},
            {4098, 4098},
            {260, 260},
            {1032, 1032},
            {262656},
            {32},
            {128},
            {2048},
            {8192}
        };
        // Columns follow COL_STATUS through COL_PERIOD. Row 0 is disabled (-2) and pairs with the
        // empty key row. Rows 1-4 need the same key twice and yield actions 9-12 at priority 1
        // with period 6. Row 5 is one key giving action 18 at priority 2. Rows 6-9 are single keys
        // giving actions 19-22 at priority 5.
        actionTable = new int[][] {
            {-2, -1,  0,  1,  0,  1},
            {0,  1,  0,  0,  9,  6},
            {0,  1,  0,  0, 10,  6},
            {0,  1,  0,  0, 11,  6},
            {0,  1,  0,  0, 12,  6},
            {0,  2,  0,  0, 18,  1},
            {0,  5,  0,  0, 19,  5},
            {0,  5,  0,  0, 20,  5},
            {0,  5,  0,  0, 21,  5},
            {0,  5,  0,  0, 22,  5}
        };
        targetIndex = -1;
        frameSets = new short[0][];
        altFrameSets = new short[0][];
        browsedSet = 0;
        selectedFrameIndex = 0;
        useAlt = false;
    }

    /**
     * Stores v as a decimal string. contains compares strings with equals, so calling this twice
     * with 7 leaves a single "7".
     */
    public static final void addUnique(int v) {
        if (!Soldier.messages2.contains(String.valueOf(v))) {
            Soldier.messages2.addElement(String.valueOf(v));
        }
    }

    /**
     * With a weapon, this is true only on a key frame whose sub-step (frameOffset[1]) is 0, so
     * the effect fires once per key frame and not on every tick of it.
     */
    public final boolean isAtEdge() {
        if (weapon == null) {
            return super.isAtEdge();
        }
        boolean p = Game.animations[weapon.attrs[6]]
                .isEdgeFrame(attrs[7] + Enemy.actionOffset(), this.frameOffset[0]);
        if (this.frameOffset[1] == 0 && p) {
            return true;
        }
        return false;
    }

    /**
     * eventOf gives the current frame's event code, and applyFrameEvent receives it on every call.
     * The method returns true only on sub-step 0 with a code from 1 to 7. Hit code paths use (code
     * - 1) * 20 as extra damage, so code 3 adds 40.
     */
    public final boolean advanceAndCheckRange() {
        if (weapon == null) {
            return super.advanceAndCheckRange();
        }
        final int range = Game.animations[weapon.attrs[6]].eventOf(
                attrs[7] + Enemy.actionOffset(), this.frameOffset[0]);

        Actor.applyFrameEvent(range);

        if (this.frameOffset[1] == 0 && range > 0 && range < 8) {
            return true;
        }
        return false;
    }

    public final int getFrameLength() {
        if (weapon == null) {
            return super.getFrameLength();
        }
        int len = Game.animations[weapon.attrs[6]].stepLength(
                attrs[7] + Enemy.actionOffset(), this.frameOffset[0]);
        return len;
    }

    /**
     * Returns the attack box from the weapon's animation, shifted to this actor's position.
     * getBounds may hand back a shared array, and this method changes it in place.
     */
    public final short[] getBlowBox() {
        if (weapon == null) {
            return super.getBlowBox();
        }
        // Rect kind 2 is read here as the attack box and kind 1 in getBodyBox as the body box.
        // Both come from the weapon's offset action at the current frame.
        final short[] mainBounds = Game.animations[weapon.attrs[6]].getRect((byte) 2,
                attrs[7] + Enemy.actionOffset(), this.frameOffset[0]);

        // mirror the box horizontally when facing left
        if ((mainBounds[0] != 0 || mainBounds[0] != mainBounds[2]) && attrs[16] == 0) {
            // Mirroring negates and swaps the x edges, so [-4, y1, 10, y2] becomes [-10, y1, 4,
            // y2] and the left edge stays below the right.
            short left = mainBounds[0];
            mainBounds[0] = (short) (-mainBounds[2]);
            mainBounds[2] = (short) (-left);
        }
        // The box is shifted by the soldier's x and y (attrs[8], attrs[9]) into the same
        // coordinates the other actors' boxes use in Collision.overlaps.
        Collision.offsetBox(mainBounds, attrs[8], attrs[9]);
        return mainBounds;
    }

    public final short[] getBodyBox() {
        if (weapon == null) {
            return super.getBodyBox();
        }
        final short[] mainBounds = Game.animations[weapon.attrs[6]].getRect((byte) 1,
                attrs[7] + Enemy.actionOffset(), this.frameOffset[0]);

        // Same mirroring as getBlowBox, so an attack box and a body box can be compared directly
        // by Collision.overlaps.
        if ((mainBounds[0] != 0 || mainBounds[0] != mainBounds[2]) && attrs[16] == 0) {
            short left = mainBounds[0];
            mainBounds[0] = (short) (-mainBounds[2]);
            mainBounds[2] = (short) (-left);
        }
        Collision.offsetBox(mainBounds, attrs[8], attrs[9]);
        return mainBounds;
    }

    /**
     * Does nothing when the weapon animation id is 0 or less, when the computed frame is
     * negative, or when that animation is not loaded.
     */
    public final void updateAnimation() {
        if (weapon == null) {
            super.updateAnimation();
            return;
        }
        final short animId = this.weapon.attrs[6];
        // The frame is cast to short before the check, so an offset that leaves the action index
        // negative is stopped by frame < 0 and never reaches advance.
        final short frame = (short) (this.attrs[7] + Enemy.actionOffset());
        if (animId <= 0 || frame < 0) {
            return;
        }
        Animation anim;
        if ((anim = Game.animations[animId]) == null) {
            return;
        }
        // advance updates frameOffset in place: [0] is the frame and [1] the sub-step that
        // isAtEdge and advanceAndCheckRange test.
        anim.advance(frame, this.frameOffset);
    }

    public final int getFrameTime() {
        if (this.weapon == null) {
            return super.getFrameTime();
        }
        final Animation anim = Game.animations[this.weapon.attrs[6]];
        // setStatus stores this value in stats[2], which the handlers pass to moveBy as both
        // amounts.
        return anim.timeOf(this.attrs[7] + Enemy.actionOffset());
    }

    public final int getFrameAlt() {
        if (this.weapon == null) {
            // Without a weapon the value comes from this soldier's own animation, not from Actor.
            // attackNearby adds it to 13 to choose the struck actor's status.
            return Game.animations[this.attrs[6]].altValue(this.attrs[7], this.frameOffset[0]);
        }
        final Animation anim2 = Game.animations[this.weapon.attrs[6]];
        return anim2.altValue(this.attrs[7] + Enemy.actionOffset(), this.frameOffset[0]);
    }

    /**
     * Starts a life from the attrs template. stats[4] (lowered by damage) and stats[5] (its refill
     * value) get attrs[21]. stats[6] starts at 0 and is capped for action 27 by stats[7], also
     * attrs[21]. stats[8] takes attrs[22]. stats[20], the life counter, starts at 10.
     */
    public final void resetState() {
        Soldier.extraLives = 0;
        super.stats = new short[22];
        this.faceDir = super.attrs[15];
        this.flipFlag = super.attrs[16];
        super.stats[8] = super.attrs[22];
        super.stats[4] = super.stats[5] = super.attrs[21];
        super.stats[6] = 0;
        super.stats[7] = super.attrs[21];
        super.stats[20] = 10;
        super.stats[21] = super.attrs[24];
        Soldier.score = 0;
        Soldier.cooldown = -1;
        this.selectedFrameIndex = 0;
        this.browsedSet = 0;
        this.useAlt = false;
        // The same effect is queued nine times with identical arguments.
        super.addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
        super.addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
        super.addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
        super.addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
        super.addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
        super.addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
        super.addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
        super.addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
        super.addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
    }

    public final void refresh() {
        if (super.attrs[3] == 100) {
            return;
        }
        super.setFrameIndex(Soldier.STATE_MAP[super.attrs[3]][0]);
    }

    /**
     * Always returns false. readInput must run first, because updateFacing and every later branch
     * read the action it sets. The early returns for an extra life and for the chooser skip both
     * the status handlers and the tile-effect update at the end.
     */
    public final boolean updateByStatus() {
        this.readInput();
        this.updateFacing();
        // tick counts idle frames (except in status 20 or with holdCombo); every landed hit adds 20
        // to it.
        if (super.attrs[3] != 20 && !Actor.holdCombo) {
            ++this.tick;
        }
        // Each hit rounds tick down to a multiple of 20, so tick % 20 reaches 19 after 19 ticks
        // with no hit. Example: after 3 hits tick is 60, and 19 ticks later it is 79, so 79 / 20 =
        // 3 is offered to Game.bestCombo and the streak restarts at 0.
        if (this.tick % 20 == 19) {
            if (this.tick / 20 > Game.bestCombo) {
                Game.bestCombo = this.tick / 20;
            }
            this.tick = 0;
        }
        // one extra life per 60000 points of score
        if (Soldier.score >= (Soldier.extraLives + 1) * 60000 && this.isFrameIdle()) {
            // stats[20] is the life counter that onStatusEight lowers. Status 20 starts the
            // 40-tick cooldown, except while in status 37, which keeps running.
            super.stats[20]++;
            Soldier.extraLives++;
            if (super.attrs[3] != 37) {
                this.setStatus((short) 20);
            }
            Game.showMessage(1, ":1", 16579514, 6369797);
            return false;
        }
        if (this.isAtEdge()) {
            this.fireAttack();
        }
        // Counts down to -1 and stops there. From 40 it takes 41 ticks to get back to -1.
        if (Soldier.cooldown >= 0) {
            Soldier.cooldown--;
        }
        // Action 27 is entered only when the current mode has more than one frame set and energy
        // (stats[6]) is full. choosingSet stays set until setStatus clears it.
        if (this.action == 27) {
            if (this.hasSeveralSets()) {
                if (super.stats[6] >= super.stats[7]) {
                    Soldier.choosingSet = true;
                    // nextSet moves the browse cursor one past the set in use at once, so the
                    // first set shown differs from the current one.
                    this.nextSet();
                } else {
                    Game.showMessage(8, "", 16579514, 6369797);
                }
            } else {
                Game.showMessage(6, "", 16579514, 6369797);
            }
        }
        // Action 28 toggles between the normal and the alternate set. From normal it applies the
        // alternate at once and plays status 40. From alternate it plays status 41, whose handler
        // restores the normal set when its animation ends.
        if (!Soldier.choosingSet && this.action == 28) {
            if (this.hasAltSets()) {
                if (this.useAlt) {
                    this.setStatus((short) 41);
                    return false;
                }
                this.selectAlt();
                this.setStatus((short) 40);
                return false;
            } else {
                Game.showMessage(5, "", 16579514, 6369797);
            }
        }
        // While choosingSet is set, only browsing (actions 3/11 back, 4/12 forward) and confirming
        // (action 18) are handled. Confirming spends all energy and applies the set only if a
        // different one was picked; otherwise it cancels. No status handler runs on this path.
        if (Soldier.choosingSet) {
            if (this.action == 3 || this.action == 11) {
                this.previousSet();
            }
            if (this.action == 4 || this.action == 12) {
                this.nextSet();
            }
            if (this.action == 18) {
                if (this.switchFrameSet()) {
                    super.stats[6] = 0;
                    this.setStatus((short) 39);
                    this.useAlt = false;
                    return false;
                } else {
                    Soldier.choosingSet = false;
                }
            }
            return false;
        } else {
            // Statuses without a case here, such as 3, 4, 8, 10 and 15-17, run no handler on this
            // tick, so the soldier stays in them until another path calls setStatus.
            switch (super.attrs[3]) {
                case 0: {
                    this.updateIdle();
                    break;
                }
                case 1: {
                    this.onStatusOne();
                    break;
                }
                case 2: {
                    this.updateRun();
                    break;
                }
                case 5:
                case 6:
                case 7: {
                    this.updateCombo();
                    break;
                }
                case 9: {
                    this.updateSpecial9();
                    break;
                }
                case 12: {
                    this.updateSpecial3();
                    break;
                }
                case 11: {
                    this.updateSpecial1();
                    break;
                }
                case 13: {
                    this.updateSpecial7();
                    break;
                }
                case 14: {
                    // Holding an enemy, FIRE (action 18) starts the blows of status 18.
                    if (this.action == 18) {
                        this.setStatus((short) 18);
                    }
                    break;
                }
                case 18: {
                    this.updateHeldBlows();
                    break;
                }
                case 19: {
                    this.updatePickUp();
                    break;
                }
                case 20: {
                    this.updateExtraLife();
                    break;
                }
                case 21: {
                    this.updateIdlePose();
                    break;
                }
                case 22: {
                    this.updateGetUp();
                    break;
                }
                case 23:
                case 24: {
                    this.updateHurt();
                    break;
                }
                case 25: {
                    this.updateKnockdown();
                    break;
                }
                case 29: {
                    this.updateFall();
                    break;
                }
                case 33:
                case 34: {
                    this.onStatusEight();
                    break;
                }
                case 36: {
                    this.updatePowerUp();
                    break;
                }
                case 37: {
                    this.updateDash();
                    break;
                }
                case 38: {
                    this.updateEntrance();
                    break;
                }
                case 39: {
                    this.updateSetSwitch();
                    break;
                }
                case 40: {
                    this.updateAltSet();
                    break;
                }
                case 41: {
                    this.updateNormalSet();
                    break;
                }
                case 100: {
                    this.onStatusHundred();
                    break;
                }
            }
        }
        if (this.isAtEdge() && !this.hasStreak) {
            super.frameOffset[1] += this.getFrameCount();
        }
        // effectActive makes this check fire on change. When layer 2 at the soldier's position
        // reads 3, effect slot 8 is started with -1 once, and later ticks there return early.
        // Every tick elsewhere updates the slot with 0.
        if (Game.tileMap.getLayerAtPixel((byte) 2, super.attrs[8], super.attrs[9]) == 3) {
            if (super.effectActive) {
                return false;
            }
            super.effectActive = true;
            this.updateEffect(8, Game.effectType, (short) 6, super.attrs[8], super.attrs[9], false, (byte) (-1));
        } else {
            super.effectActive = false;
            this.updateEffect(8, Game.effectType, (short) 6, super.attrs[8], super.attrs[9], false, (byte) 0);
        }
        return false;
    }

    /**
     * Status 0 handler, which maps the action straight to a new status. With no input, stateTimer
     * counts ticks, and once it passes 40 status 21 starts; setStatus resets the timer on every
     * change. Actions 19-22 lead to statuses 11, 12, 13 and 9, which setStatus charges energy for
     * and may refuse.
     */
    private void updateIdle() {
        switch (this.action) {
            case 0: {
                this.stateTimer++;
                if (this.stateTimer > 40) {
                    this.setStatus((short) 21);
                    break;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                // A direction that differs from the current facing is applied with syncFlipState
                // and syncDirection before the walk starts; setStatus calls both again.
                if (super.attrs[15] != this.faceDir) {
                    this.syncFlipState();
                    this.syncDirection();
                    this.setStatus((short) 1);
                    break;
                }
                this.setStatus((short) 1);
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                this.setStatus((short) 2);
                break;
            }
            case 17: {
                this.setStatus((short) 3);
                break;
            }
            // Action 18 first looks for an item that this soldier touches; if one is found, the
            // player picks it up and the soldier goes to status 19. Otherwise the soldier
            // goes to status 5.
            case 18: {
                boolean found = false;
                int j = 0;
                while (j < Game.enemyCount) {
                    // Game.getActor is cast to Enemy, so every id in enemyIndex must name an
                    // Enemy. The first touched item goes to Game.player, not to this instance.
                    final Enemy item = (Enemy) Game.getActor(Game.enemyIndex[j]);
                    if (item != null && item.isTouchedBy(this)) {
                        item.pickUp(Game.player);
                        found = true;
                        break;
                    }
                    ++j;
                }
                if (!found) {
                    this.setStatus((short) 5);
                    break;
                }
                this.setStatus((short) 19);
                break;
            }
            case 19: {
                this.setStatus((short) 11);
                break;
            }
            case 20: {
                this.setStatus((short) 12);
                break;
            }
            case 21: {
                this.setStatus((short) 13);
                break;
            }
            case 22: {
                this.setStatus((short) 9);
                break;
            }
        }
    }

    /**
     * Status 1 handler. On an edge frame with nothing held, it first tries a grab. The first actor
     * found by findTarget(0) is given the opposite flip and status 10. It is placed one unit left
     * of the soldier when attrs[16] is 0, otherwise one unit right, and one unit up. The soldier
     * then goes to status 14.
     */
    public final void onStatusOne() {
        if (this.isAtEdge() && this.targetIndex == -1 && this.findTarget(0)) {
            Game.actors[this.targetIndex].flipFlag = Actor.flipBinary(super.attrs[16]);
            Game.actors[this.targetIndex].setStatus((short) 10);
            if (super.attrs[16] == 0) {
                Game.actors[this.targetIndex].attrs[8] = (short) (super.attrs[8] - 1);
            } else {
                Game.actors[this.targetIndex].attrs[8] = (short) (super.attrs[8] + 1);
            }
            Game.actors[this.targetIndex].attrs[9] = (short) (super.attrs[9] - 1);
            this.setStatus((short) 14);
            return;
        }
        // reversed means the input reverses the current direction; the walk is cancelled to idle
        // instead of turning in place.
        if (!this.reversed) {
            // Action 0 stops the walk. Actions 9-16 keep status 1 without moving this tick.
            // Actions 17-22 lead to the same statuses as in updateIdle, including the item check
            // for 18.
            switch (this.action) {
                case 0: {
                    this.setStatus((short) 0);
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    if (super.attrs[15] != this.faceDir) {
                        this.syncFlipState();
                        this.syncDirection();
                    }
                    this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    break;
                }
                case 17: {
                    this.setStatus((short) 3);
                    break;
                }
                case 18: {
                    boolean found = false;
                    int j = 0;
                    while (j < Game.enemyCount) {
                        final Enemy item = (Enemy) Game.getActor(Game.enemyIndex[j]);
                        if (item != null && item.isTouchedBy(this)) {
                            item.pickUp(Game.player);
                            found = true;
                            break;
                        }
                        ++j;
                    }
                    if (!found) {
                        this.setStatus((short) 5);
                        break;
                    }
                    this.setStatus((short) 19);
                    break;
                }
                case 19: {
                    this.setStatus((short) 11);
                    break;
                }
                case 20: {
                    this.setStatus((short) 12);
                    break;
                }
                case 21: {
                    this.setStatus((short) 13);
                    break;
                }
                case 22: {
                    this.setStatus((short) 9);
                    break;
                }
            }
        }
        else {
            this.setStatus((short) 0);
        }
    }

    /**
     * Status 2 handler. stateTimer, zeroed by setStatus, falls by one on each tick without input,
     * and held keys never raise it again. The run therefore ends on the sixth input-free tick
     * overall (timer -6), and the soldier still moves on that tick.
     */
    private void updateRun() {
        if (!this.reversed) {
            switch (this.action) {
                case 0: {
                    if (this.stateTimer > 0) {
                        this.stateTimer = -1;
                    }
                    else {
                        this.stateTimer--;
                    }
                    if (this.stateTimer < -5) {
                        this.setStatus((short) 0);
                    }
                    this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    if (super.attrs[15] != this.faceDir) {
                        this.syncFlipState();
                        this.syncDirection();
                    }
                    this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    if (super.attrs[15] != this.faceDir) {
                        this.syncFlipState();
                        this.syncDirection();
                    }
                    this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
                    break;
                }
                // Unlike walking, action 17 leads to status 4 here, and action 18 goes to status 5
                // at once with no item check.
                case 17: {
                    this.setStatus((short) 4);
                    break;
                }
                case 18: {
                    this.setStatus((short) 5);
                    break;
                }
                case 19: {
                    this.setStatus((short) 11);
                    break;
                }
                case 20: {
                    this.setStatus((short) 12);
                    break;
                }
                case 21: {
                    this.setStatus((short) 13);
                    break;
                }
                case 22: {
                    this.setStatus((short) 9);
                    break;
                }
            }
        }
        else {
            this.setStatus((short) 0);
        }
    }

    /**
     * Statuses 5-7 are combo hits 1-3. Without a weapon, or when weapon.stats[13] is negative,
     * the hit is melee; otherwise, on a range frame, the weapon fires a shot from the attack
     * box's corner.
     */
    private void updateCombo() {
        // Each edge frame either runs the melee check or lets the weapon shoot on a frame that
        // advanceAndCheckRange accepts. Either way, faceDir is then reset from attrs[16].
        if (this.isAtEdge()) {
            if (this.weapon == null || this.weapon.stats[13] < 0) {
                this.attackNearby();
            }
            else if (this.weapon != null) {
                if (this.advanceAndCheckRange()) {
                    // The shot starts at the blow box's left x at the soldier's own y. The
                    // distance from the box's top to that y is passed as the last argument.
                    final short x = this.getBlowBox()[0];
                    final short y = this.getBlowBox()[1];
                    this.weapon.fire(super.attrs[16] == 0, x, super.attrs[9], Math.abs(y - super.attrs[9]));
                }
            }
            this.faceDir = Actor.isOne(super.attrs[16]);
            this.syncDirection();
        }
        switch (this.action) {
            // When the hit's animation ends with no input, one queued press continues to the next
            // hit only if this hit landed (hasStreak). After the third hit comboStep passes 2 and
            // the soldier goes idle. Example: in status 6 with a landed hit and streak 1,
            // comboStep becomes 2 and status 7 starts.
            case 0: {
                if (this.isFrameIdle()) {
                    if (this.hasStreak && this.streak > 0) {
                        --this.streak;
                        ++this.comboStep;
                        if (this.comboStep > 2) {
                            this.comboStep = 0;
                            this.setStatus((short) 0);
                            break;
                        }
                        this.setStatus((short) (5 + this.comboStep));
                        break;
                    }
                    else {
                        this.setStatus((short) 0);
                        break;
                    }
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                // Direction input ends the combo into a walk only after the current hit's
                // animation finishes. The facing change below still applies on this tick.
                if (this.isFrameIdle()) {
                    this.setStatus((short) 1);
                }
                if (super.attrs[15] != this.faceDir) {
                    this.syncFlipState();
                    this.syncDirection();
                    break;
                }
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                if (this.isFrameIdle()) {
                    this.setStatus((short) 2);
                }
                if (super.attrs[15] != this.faceDir) {
                    this.syncFlipState();
                    this.syncDirection();
                    break;
                }
                break;
            }
            case 17: {
                this.setStatus((short) 3);
                break;
            }
            case 18: {
                // streak is raised first, so the test below depends only on hasStreak. A landed
                // hit advances to the next combo status and a miss restarts at status 5. After
                // status 7 it wraps to status 5 instead of going idle as action 0 does.
                ++this.streak;
                if (this.isFrameIdle()) {
                    if (this.hasStreak && this.streak > 0) {
                        --this.streak;
                        this.comboStep = this.comboStep + 1;
                    }
                    else {
                        this.comboStep = 0;
                    }
                    if (this.comboStep > 2) {
                        this.comboStep = 0;
                        this.setStatus((short) (5 + this.comboStep));
                        break;
                    }
                    this.setStatus((short) (5 + this.comboStep));
                    break;
                }
                break;
            }
            case 19: {
                this.setStatus((short) 11);
                break;
            }
            case 20: {
                this.setStatus((short) 12);
                break;
            }
            case 21: {
                this.setStatus((short) 13);
                break;
            }
            case 22: {
                this.setStatus((short) 9);
                break;
            }
        }
    }

    /**
     * Status 9 handler, which attacks every tick. Actions 0-16 move the soldier; when the
     * animation finishes, action 0 ends in idle and actions 1-16 in status 2. Actions 17-21 end in
     * idle. Action 22 has no case.
     */
    private void updateSpecial9() {
        this.attackNearby();
        switch (this.action) {
            case 0: {
                if (this.isFrameIdle()) {
                    this.setStatus((short) 0);
                }
                this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (this.isFrameIdle()) {
                    this.setStatus((short) 2);
                }
                if (super.attrs[15] != this.faceDir) {
                    this.syncFlipState();
                    this.syncDirection();
                }
                this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16: {
                if (this.isFrameIdle()) {
                    this.setStatus((short) 2);
                }
                if (super.attrs[15] != this.faceDir) {
                    this.syncFlipState();
                    this.syncDirection();
                }
                this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
                break;
            }
            case 19:
            case 20:
            case 21:
            case 17:
            case 18: {
                if (this.isFrameIdle()) {
                    this.setStatus((short) 0);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Status 12 handler. stateTimer counts ticks, actions 1-8 may turn the soldier and
     * attackNearby runs. The status ends in idle when the animation finishes, and the soldier
     * moves on every tick, including the last.
     */
    private void updateSpecial3() {
        ++this.stateTimer;
        switch (this.action) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (super.attrs[15] != this.faceDir) {
                    this.syncFlipState();
                    this.syncDirection();
                    break;
                }
                break;
            }
        }
        this.attackNearby();
        if (this.isFrameIdle()) {
            this.setStatus((short) 0);
        }
        this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
    }

    /**
     * Same steps as updateSpecial3, for status 11.
     */
    private void updateSpecial1() {
        ++this.stateTimer;
        switch (this.action) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (super.attrs[15] != this.faceDir) {
                    this.syncFlipState();
                    this.syncDirection();
                    break;
                }
                break;
            }
        }
        this.attackNearby();
        if (this.isFrameIdle()) {
            this.setStatus((short) 0);
        }
        this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
    }

    /**
     * Same steps as updateSpecial3, for status 13.
     */
    private void updateSpecial7() {
        ++this.stateTimer;
        switch (this.action) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                if (super.attrs[15] != this.faceDir) {
                    this.syncFlipState();
                    this.syncDirection();
                    break;
                }
                break;
            }
        }
        this.attackNearby();
        if (this.isFrameIdle()) {
            this.setStatus((short) 0);
        }
        this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
    }

    /**
     * Status 18 handler. On each edge frame the held actor is placed next to the soldier, given
     * this soldier's flip and set to status 20. It then receives (code - 1) * 20 extra points
     * through its canCollideWith, so code 2 adds 20. The hold ends in idle with the animation, and
     * action 20 switches to status 12, which costs energy.
     */
    private void updateHeldBlows() {
        if (this.isAtEdge() && this.targetIndex != -1) {
            Game.actors[this.targetIndex].faceDir = Actor.isOne(super.attrs[16]);
            Game.actors[this.targetIndex].flipFlag = super.attrs[16];
            if (super.attrs[16] == 0) {
                Game.actors[this.targetIndex].attrs[8] = (short) (super.attrs[8] - 1);
            } else {
                Game.actors[this.targetIndex].attrs[8] = (short) (super.attrs[8] + 1);
            }
            Game.actors[this.targetIndex].attrs[9] = (short) (super.attrs[9] - 1);
            Game.actors[this.targetIndex].setStatus((short) 20);
            int range;
            if (this.weapon == null) {
                range = Game.animations[this.attrs[6]].eventOf(this.attrs[7], this.frameOffset[0]);
            }
            else {
                range = Game.animations[this.weapon.attrs[6]].eventOf(this.attrs[7] + Enemy.actionOffset(), this.frameOffset[0]);
            }
            Game.actors[this.targetIndex].canCollideWith(this, (range - 1) * 20);
        }
        if (this.isFrameIdle()) {
            this.setStatus((short) 0);
        }
        switch (this.action) {
            case 20: {
                this.setStatus((short) 12);
                break;
            }
        }
    }

    private void updatePickUp() {
        if (this.isFrameIdle()) {
            this.setStatus((short) 0);
        }
    }

    /**
     * Status 20, entered when an extra life is awarded. It can still land hits through
     * attackNearby.
     */
    private void updateExtraLife() {
        this.attackNearby();
        if (this.isFrameIdle()) {
            this.setStatus((short) 0);
        }
    }

    /**
     * Status 22 follows statuses 25 and 29. It moves and can land hits until its animation ends.
     */
    private void updateGetUp() {
        if (this.isFrameIdle()) {
            this.setStatus((short) 0);
        }
        this.attackNearby();
        this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
    }

    /**
     * Status 21, the pose after more than 40 input-free ticks. It ends on any input or when its
     * animation completes.
     */
    private void updateIdlePose() {
        if (this.isFrameIdle()) {
            this.setStatus((short) 0);
        }
        if (this.action > 0) {
            this.setStatus((short) 0);
        }
    }

    /**
     * Statuses 23 and 24 keep moving by stats[2] until the animation ends.
     */
    private void updateHurt() {
        if (this.isFrameIdle()) {
            this.setStatus((short) 0);
        }
        this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
    }

    /**
     * Status 25, like status 29, ends in status 22 rather than in idle.
     */
    private void updateKnockdown() {
        if (this.isFrameIdle()) {
            this.setStatus((short) 22);
        }
        this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
    }

    /**
     * Status 29 ends in status 22.
     */
    private void updateFall() {
        if (this.isFrameIdle()) {
            this.setStatus((short) 22);
        }
        this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
    }

    /**
     * Statuses 33 and 34. canCollideWith and takeDamage enter 33 when stats[4] drops to 0 or
     * below. When the animation ends, one life is taken from stats[20]. At 0 or less, flag 8192 is
     * added and flags 16 and 8 removed, so canAct and canMove turn false and paint hides the
     * popups. Otherwise stats[4] is refilled from stats[5] and status 38 starts.
     */
    public final void onStatusEight() {
        if (this.isFrameIdle()) {
            --super.stats[20];
            if (super.stats[20] <= 0) {
                this.addFlag(8192);
                this.removeFlag(16);
                this.removeFlag(8);
            }
            else {
                super.stats[4] = super.stats[5];
                this.setStatus((short) 38);
            }
        }
        this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
    }

    /**
     * Status 36 rewrites stats[8] to attrs[22] + 5000 and stats[20] to 10 on every tick it runs.
     */
    private void updatePowerUp() {
        this.stats[8] = (short)(this.attrs[22] + 5000);
        this.stats[20] = 10;
        this.attackNearby();
        if (this.isFrameIdle()) {
            this.setStatus((short)0);
        }
    }

    /**
     * Status 37 sets speed to 12 and picks a facing from the action. Facing 1 comes from no input
     * and actions 3, 4, 11 and 12. Facing 5 comes from actions 1, 5, 6, 9, 13 and 14, and facing 7
     * from actions 2, 7, 8, 10, 15 and 16. Actions from 17 up change neither. There is no exit
     * here, and each hit it lands scores 500.
     */
    private void updateDash() {
        switch (this.action) {
            case 0: {
                super.stats[2] = 12;
                this.faceDir = 1;
                this.syncDirection();
                break;
            }
            case 1:
            case 6:
            case 9:
            case 14: {
                super.stats[2] = 12;
                this.faceDir = 5;
                this.syncDirection();
                break;
            }
            case 2:
            case 8:
            case 10:
            case 16: {
                super.stats[2] = 12;
                this.faceDir = 7;
                this.syncDirection();
                break;
            }
            case 3:
            case 11: {
                super.stats[2] = 12;
                this.faceDir = 1;
                this.syncDirection();
                break;
            }
            case 4:
            case 12: {
                super.stats[2] = 12;
                this.faceDir = 1;
                this.syncDirection();
                break;
            }
            case 5:
            case 13: {
                super.stats[2] = 12;
                this.faceDir = 5;
                this.syncDirection();
                break;
            }
            case 7:
            case 15: {
                super.stats[2] = 12;
                this.faceDir = 7;
                this.syncDirection();
                break;
            }
        }
        this.attackNearby();
        this.moveBy(super.attrs[15], super.stats[2], super.stats[2]);
    }

    /**
     * Status 38, after a lost life. Energy stays full, and on every tick x is pinned to cameraX +
     * 88 unless layer 2 at that point reads 1. It ends in idle with its animation.
     */
    private void updateEntrance() {
        super.stats[6] = super.stats[7];
        if (Game.tileMap.getLayerAtPixel((byte)2, Game.cameraX + 88, super.attrs[9]) != 1) {
            super.attrs[8] = (short)(Game.cameraX + 88);
        }
        if (this.isFrameIdle()) {
            this.setStatus((short)0);
        }
        this.attackNearby();
    }

    /**
     * Statuses 39 and 40 only wait for their animation, because their set was already applied
     * before they started.
     */
    private void updateSetSwitch() {
        if (this.isFrameIdle()) {
            this.setStatus((short)0);
        }
    }

    /**
     * The alternate set was applied by selectAlt before status 40 began.
     */
    private void updateAltSet() {
        if (this.isFrameIdle()) {
            this.setStatus((short)0);
        }
    }

    /**
     * selectNormal runs after setStatus(0), so the idle frame time in stats[2] was read while the
     * alternate set was still in attrs[6].
     */
    private void updateNormalSet() {
        if (this.isFrameIdle()) {
            this.setStatus((short)0);
            this.selectNormal();
        }
    }

    public final void onStatusHundred() {
        this.moveTowardTarget();
    }

    /**
     * Picks one axis per tick, x before y. It uses direction 1 while x is below the target, 0
     * while above, then 3 or 2 for y, and keeps 1 once both are reached. moveBy is called with
     * zero amounts, and each tick it returns false adds to moveStep. At 4 the walk ends even short
     * of the target.
     */
    private void moveTowardTarget() {
        int v = 1;
        if (super.attrs[8] < super.moveTargetX) {
            v = 1;
        }
        else if (super.attrs[8] > super.moveTargetX) {
            v = 0;
        }
        else if (super.attrs[9] < super.moveTargetY) {
            v = 3;
        }
        else if (super.attrs[9] > super.moveTargetY) {
            v = 2;
        }
        if (v != super.attrs[15]) {
            this.setDirection((short)v);
        }
        this.flipFlag = Actor.extractLowBit((short)v);
        this.syncFlipState();
        if (!this.moveBy(super.attrs[15], 0, 0)) {
            ++super.moveStep;
        }
        // do not overshoot the target
        switch (super.attrs[15]) {
            // Example: heading in direction 0 toward target x 50, a step that leaves posX at 47
            // snaps attrs[8] to 50.
            case 0: {
                if (super.posX < super.moveTargetX) {
                    super.attrs[8] = super.moveTargetX;
                    break;
                }
                break;
            }
            case 1: {
                if (super.posX > super.moveTargetX) {
                    super.attrs[8] = super.moveTargetX;
                    break;
                }
                break;
            }
            case 2: {
                if (super.posY < super.moveTargetY) {
                    super.attrs[9] = super.moveTargetY;
                    break;
                }
                break;
            }
            case 3: {
                if (super.posY > super.moveTargetY) {
                    super.attrs[9] = super.moveTargetY;
                    break;
                }
                break;
            }
        }
        // On arrival or after 4 failed moves, the soldier idles and takes the final facing
        // moveTargetZ. Removing flag 2048 as pressCount is lowered keeps a later arrival from
        // lowering it again for the same flag.
        if (super.moveStep >= 4 || (super.attrs[8] == super.moveTargetX && super.attrs[9] == super.moveTargetY)) {
            this.setStatus((short)0);
            this.setDirection(super.moveTargetZ);
            this.flipFlag = Actor.extractLowBit(super.moveTargetZ);
            this.syncFlipState();
            if (this.hasFlag(2048)) {
                this.removeFlag(2048);
                Actor.pressCount--;
            }
        }
    }

    /**
     * Blink rule: the body is drawn when cooldown is below 0, or positive and even. From 40 it
     * shows on 40, 38, …, 2, hides on odd values and on 0, and then shows steadily at -1. The
     * weapon's own paint runs every frame, popups need flag 8192 clear, and effect slot 8 is drawn
     * last.
     */
    public final void paint(final Graphics g, final int cx, final int cy) {
        if (this.weapon == null) {
            final Animation anim = this.getAnimation();
            if (anim == null) {
                return;
            }
            if (this.testMask(4)) {
                if (Soldier.cooldown < 0 || (Soldier.cooldown > 0 && Soldier.cooldown % 2 == 0)) {
                    anim.drawWithOffsets(g, this.attrs[7], this.frameOffset[0], cx, cy, this.attrs[16] == 0, this.extraOffsets);
                }
            }
            else if (Soldier.cooldown < 0 || (Soldier.cooldown > 0 && Soldier.cooldown % 2 == 0)) {
                anim.draw(g, this.attrs[7], this.frameOffset[0], cx, cy, this.attrs[16] == 0);
            }
        }
        if (this.weapon != null) {
            if (Soldier.cooldown < 0 || (Soldier.cooldown > 0 && Soldier.cooldown % 2 == 0)) {
                this.weapon.getAnimation().draw(g, this.attrs[7] + Enemy.actionOffset(), this.frameOffset[0], cx, cy, this.attrs[16] == 0);
            }
            this.weapon.paint(g, cx, cy);
        }
        if (!this.hasFlag(8192)) {
            this.paintPopups(g, cx, cy);
            this.paintPendingIcon(g, cx, cy - 50);
            this.paintMessages(g, cx, cy - 55);
        }
        this.effects[8].drawStep(g, cx, cy, 100);
    }

    /**
     * Returns null; no frame table is supplied here.
     */
    public final byte[][] getFrames() {
        return null;
    }

    /**
     * stats[4] == -1 blocks acting outright, and stats may still be null before resetState.
     * Otherwise acting needs flags 16 and 8 set, 8192 clear, cooldown at 0 or less, and a status
     * other than 11, 20, 22, 23, 25, 33, 34 and 37-41.
     */
    public final boolean canAct() {
        if (super.stats != null && super.stats[4] == -1) {
            return false;
        }
        if (this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && super.attrs[3] != 33 && super.attrs[3] != 20 && super.attrs[3] != 34 && super.attrs[3] != 23 && super.attrs[3] != 25 && super.attrs[3] != 11 && super.attrs[3] != 22 && super.attrs[3] != 37 && super.attrs[3] != 39 && super.attrs[3] != 40 && super.attrs[3] != 41 && super.attrs[3] != 38 && Soldier.cooldown <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Same flag gate as canAct but without the cooldown test. Statuses 22 through 34 are refused,
     * so a soldier blinking in status 20 can still move.
     */
    public final boolean canMove() {
        if (super.stats != null && super.stats[4] == -1) {
            return false;
        }
        if (this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && (super.attrs[3] < 22 || super.attrs[3] > 34)) {
            return true;
        }
        return false;
    }

    /**
     * Actions 1-8 and 9-16 map to the same eight facings. reversed is set when the new facing is
     * the exact opposite of attrs[15], using the pairs 2/3, 0/1, 4/7 and 5/6.
     */
    private void updateFacing() {
        // flipFlag is left unchanged for actions 0, 1, 2, 9, 10 and above 16, and faceDir for 0
        // and above 16. With no direction, faceDir keeps the last request, which the opposite test
        // below still compares.
        this.reversed = false;
        switch (this.action) {
            case 3:
            case 5:
            case 7:
            case 11:
            case 13:
            case 15: {
                super.flipFlag = 0;
                break;
            }
            case 4:
            case 6:
            case 8:
            case 12:
            case 14:
            case 16: {
                super.flipFlag = 1;
                break;
            }
        }
        switch (this.action) {
            case 1:
            case 9: {
                this.faceDir = 2;
                break;
            }
            case 2:
            case 10: {
                this.faceDir = 3;
                break;
            }
            case 3:
            case 11: {
                this.faceDir = 0;
                break;
            }
            case 4:
            case 12: {
                this.faceDir = 1;
                break;
            }
            case 5:
            case 13: {
                this.faceDir = 4;
                break;
            }
            case 6:
            case 14: {
                this.faceDir = 5;
                break;
            }
            case 7:
            case 15: {
                this.faceDir = 6;
                break;
            }
            case 8:
            case 16: {
                this.faceDir = 7;
                break;
            }
        }
        // the requested direction is the opposite of the current one
        if ((this.faceDir == 2 && super.attrs[15] == 3) || (this.faceDir == 3 && super.attrs[15] == 2) || (this.faceDir == 0 && super.attrs[15] == 1) || (this.faceDir == 1 && super.attrs[15] == 0) || (this.faceDir == 4 && super.attrs[15] == 7) || (this.faceDir == 7 && super.attrs[15] == 4) || (this.faceDir == 5 && super.attrs[15] == 6) || (this.faceDir == 6 && super.attrs[15] == 5)) {
            this.reversed = true;
        }
    }

    private void readInput() {
        int cursor = 0;
        this.action = 0;
        // Pairs of held keys are tested before single keys, so holding 65 and 260 gives action 5,
        // not 1.
        if (KeyInput.isHeld(65) && KeyInput.isHeld(260)) {
            this.action = 5;
        }
        else if (KeyInput.isHeld(65) && KeyInput.isHeld(1032)) {
            this.action = 6;
        }
        else if (KeyInput.isHeld(4098) && KeyInput.isHeld(260)) {
            this.action = 7;
        }
        else if (KeyInput.isHeld(4098) && KeyInput.isHeld(1032)) {
            this.action = 8;
        }
        else if (KeyInput.isHeld(65)) {
            this.action = 1;
        }
        else if (KeyInput.isHeld(4098)) {
            this.action = 2;
        }
        else if (KeyInput.isHeld(260)) {
            this.action = 3;
        }
        else if (KeyInput.isHeld(1032)) {
            this.action = 4;
        }
        // Finished rows (COL_STATUS -1) can replace the direction action. cursor starts at row 0,
        // whose priority is -1, and every other row has higher priority, so the first finished row
        // beats a held direction. A later finished row wins only with strictly higher priority,
        // and a losing row stays finished for the next tick. The winner is reset unless COL_REPEAT
        // is 1 and its last key is still held.
        for (int j = 0; j < this.actionTable.length; ++j) {
            if (this.actionTable[j][Soldier.COL_STATUS] == -1) {
                if (this.action == 0) {
                    this.action = this.actionTable[j][Soldier.COL_ACTION];
                    cursor = j;
                    if (this.actionTable[j][Soldier.COL_REPEAT] == 1 && KeyInput.isHeld(this.keyCodes[j][this.keyCodes[j].length - 1])) {
                        continue;
                    }
                    this.resetActionSlot(j);
                }
                else {
                    if (this.actionTable[j][Soldier.COL_PRIORITY] <= this.actionTable[cursor][Soldier.COL_PRIORITY]) {
                        continue;
                    }
                    this.resetActionSlot(cursor);
                    this.action = this.actionTable[j][Soldier.COL_ACTION];
                    cursor = j;
                    if (this.actionTable[j][Soldier.COL_REPEAT] == 1 && KeyInput.isHeld(this.keyCodes[j][this.keyCodes[j].length - 1])) {
                        continue;
                    }
                    this.resetActionSlot(j);
                }
            }
            else {
                // Rows in progress count readInput ticks in COL_COUNTER and go back to the first
                // key when it reaches a multiple of COL_PERIOD, for example row 1 after 6 ticks.
                // tickActions zeroes the counter on each key advance.
                if (this.actionTable[j][Soldier.COL_STATUS] < 0) {
                    continue;
                }
                ++this.actionTable[j][Soldier.COL_COUNTER];
                if (this.actionTable[j][Soldier.COL_COUNTER] % this.actionTable[j][Soldier.COL_PERIOD] != 0) {
                    continue;
                }
                this.resetActionSlot(j);
            }
        }
    }

    /**
     * Slot -1 resets every row that is not disabled, and any other slot resets just that row. A
     * reset puts the row back to its first key with counter 0, which also clears a finished (-1)
     * row.
     */
    private void resetActionSlot(final int slot) {
        if (slot == -1) {
            for (int i = 0; i < this.actionTable.length; ++i) {
                if (this.actionTable[i][Soldier.COL_STATUS] != -2) {
                    this.actionTable[i][Soldier.COL_STATUS] = 0;
                    this.actionTable[i][Soldier.COL_COUNTER] = 0;
                }
            }
        }
        else if (this.actionTable[slot][Soldier.COL_STATUS] != -2) {
            this.actionTable[slot][Soldier.COL_STATUS] = 0;
            this.actionTable[slot][Soldier.COL_COUNTER] = 0;
        }
    }

    /**
     * A row advances when its next key isPressed: the index moves on, the counter restarts, and
     * passing the last key marks the row -1 for readInput. A row whose expected key is not pressed
     * goes back to its first key, while finished and disabled rows are skipped. Example: row 1
     * {65, 65} goes 0, 1, then -1, and readInput turns it into action 9.
     */
    public final void tickActions() {
        for (int j = 0; j < this.actionTable.length; ++j) {
            final int current;
            if ((current = this.actionTable[j][Soldier.COL_STATUS]) < 0) {}
            else if (KeyInput.isPressed(this.keyCodes[j][current])) {
                ++this.actionTable[j][Soldier.COL_STATUS];
                this.actionTable[j][Soldier.COL_COUNTER] = 0;
                if (this.actionTable[j][Soldier.COL_STATUS] >= this.keyCodes[j].length) {
                    this.actionTable[j][Soldier.COL_STATUS] = -1;
                }
            }
            else {
                this.resetActionSlot(j);
            }
        }
    }

    /**
     * Clears choosingSet and browsing state and records prevStatus before the switch, so
     * status-specific setup can read or restore it.
     */
    public final void setStatus(final short status) {
        Actor.resetFrameEvents();
        Soldier.choosingSet = false;
        this.browsedSet = this.selectedFrameIndex;
        this.prevStatus = super.attrs[3];
        super.attrs[3] = status;
        this.stateTimer = 0;
        this.syncFlipState();
        this.syncDirection();
        // Leaving status 0 always restarts the combo at its first hit.
        switch (this.prevStatus) {
            case 0: {
                this.comboStep = 0;
                break;
            }
        }
        switch (super.attrs[3]) {
            case 1: {
                this.targetIndex = -1;
                break;
            }
            // Each combo status sets comboStep to its own hit (5 to 0, 6 to 1, 7 to 2), drops
            // queued presses and forgets the target index.
            case 5: {
                this.streak = 0;
                this.comboStep = 0;
                this.targetIndex = -1;
                break;
            }
            case 6: {
                this.streak = 0;
                this.comboStep = 1;
                this.targetIndex = -1;
                break;
            }
            case 7: {
                this.streak = 0;
                this.comboStep = 2;
                this.targetIndex = -1;
                break;
            }
            case 9:
            case 11:
            case 12:
            case 13: {
                this.faceDir = Actor.isOne(super.attrs[16]);
                this.syncDirection();
                // Statuses 9 and 11-13 cost a fifth of stats[7] from stats[6]; with stats[7] at
                // 100 the cost is 20, so stats[6] at 15 is refused. A refusal shows message 8 and
                // calls setStatus with the previous status. That reruns its setup, charging again
                // if it also costs energy, and leaves prevStatus at the refused status.
                if (super.stats[6] - super.stats[7] / 5 < 0) {
                    Game.showMessage(8, "", 16579514, 6369797);
                    this.setStatus(this.prevStatus);
                    return;
                }
                super.stats[6] -= super.stats[7] / 5;
                break;
            }
            // Statuses 20, 33 and 34 start the 40-tick blink, during which canAct refuses.
            case 20: {
                Soldier.cooldown = 40;
                break;
            }
            // Entering status 25 lets the weapon run its release check.
            case 25: {
                if (this.weapon != null) {
                    this.weapon.checkRelease();
                    break;
                }
                break;
            }
            case 33: {
                Soldier.cooldown = 40;
                break;
            }
            case 34: {
                Soldier.cooldown = 40;
                break;
            }
        }
        // refresh runs once attrs[3] holds the new status. stats[2] is read only after the frame
        // index for that status has been set.
        this.refresh();
        super.stats[2] = (short)this.getFrameTime();
        // While effectActive is set, effect slot 8 is restarted with kind 6 for statuses 0 and 1
        // and with kind 7 for every other status.
        if (super.effectActive) {
            boolean idleOrWalk = false;
            switch (super.attrs[3]) {
                case 0:
                case 1: {
                    idleOrWalk = true;
                    break;
                }
            }
            if (idleOrWalk) {
                this.updateEffect(8, Game.effectType, (short)6, super.attrs[8], super.attrs[9], false, (byte)(-1));
            }
            else {
                this.updateEffect(8, Game.effectType, (short)7, super.attrs[8], super.attrs[9], false, (byte)(-1));
            }
        }
    }

    /**
     * Scans Game.actorIndex in order and keeps the first actor that is near, busy and has a body
     * box overlapping this soldier's blow box. Mode 0 also needs canAct and mode 1 canMove.
     * targetIndex stores the Game.actors index, not the position in actorIndex, and stays -1 on
     * failure or an unknown mode.
     */
    private boolean findTarget(final int mode) {
        this.targetIndex = -1;
        switch (mode) {
            case 0: {
                for (int j = 0; j < Game.actorCount; ++j) {
                    if (Game.actors[Game.actorIndex[j]] != null && this.isNear(Game.actors[Game.actorIndex[j]]) && Game.actors[Game.actorIndex[j]].isBusy() && Game.actors[Game.actorIndex[j]].canAct() && Collision.overlaps(this.getBlowBox(), Game.actors[Game.actorIndex[j]].getBodyBox())) {
                        this.targetIndex = Game.actorIndex[j];
                        return true;
                    }
                }
                break;
            }
            case 1: {
                int j = 0;
                while (j < Game.actorCount) {
                    if (Game.actors[Game.actorIndex[j]] == null || !this.isNear(Game.actors[Game.actorIndex[j]]) || !Game.actors[Game.actorIndex[j]].isBusy() || !Game.actors[Game.actorIndex[j]].canMove() || !Collision.overlaps(this.getBlowBox(), Game.actors[Game.actorIndex[j]].getBodyBox())) {
                        ++j;
                    }
                    else {
                        this.targetIndex = Game.actorIndex[j];
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Runs only on a hit frame with range 1-7. With anyDepth on, targets are not filtered by
     * isNear.
     */
    private void attackNearby() {
        if (this.isAtEdge() && this.advanceAndCheckRange()) {
            this.hasStreak = false;
            for (int j = 0; j < Game.actorCount; ++j) {
                final Actor actor = Game.actors[Game.actorIndex[j]];
                if (actor != null && ((this.isNear(actor) && !Actor.anyDepth) || Actor.anyDepth) && actor.isBusy() && actor.canAct()) {
                    if (Collision.overlaps(this.getBlowBox(), actor.getBodyBox())) {
                        // guarding targets block with a third of their usual chance
                        boolean block = false;
                        // stats[18] is a percentage chance. With stats[18] at 30, a target in
                        // statuses 4-8 blocks 10 times in 100 and any other target 30 times in
                        // 100.
                        if ((actor.attrs[3] == 4 || actor.attrs[3] == 5 || actor.attrs[3] == 6 || actor.attrs[3] == 7 || actor.attrs[3] == 8) && Collision.chance(actor.stats[18] / 3, 100)) {
                            block = true;
                        }
                        else if (actor.attrs[3] != 4 && actor.attrs[3] != 5 && actor.attrs[3] != 6 && actor.attrs[3] != 7 && actor.attrs[3] != 8 && Collision.chance(actor.stats[18], 100)) {
                            block = true;
                        }
                        if (block) {
                            // A block only sends the target to status 9: no damage, score or combo
                            // credit.
                            actor.setStatus((short)9);
                        }
                        else {
                            // A hit turns the target by comparing x positions, sets its status to
                            // 13 plus getFrameAlt(), and passes (code - 1) * 20 to its
                            // canCollideWith. Codes above 3 also vibrate.
                            actor.faceDir = Actor.isGreater(actor.attrs[8], this.attrs[8]);
                            actor.setStatus((short)(13 + this.getFrameAlt()));
                            final int range;
                            if (this.weapon == null) {
                                range = Game.animations[this.attrs[6]].eventOf(this.attrs[7], this.frameOffset[0]);
                            }
                            else {
                                range = Game.animations[this.weapon.attrs[6]].eventOf(this.attrs[7] + Enemy.actionOffset(), this.frameOffset[0]);
                            }
                            actor.canCollideWith(this, (range - 1) * 20);
                            if (range > 3) {
                                Game.vibrate(1, 400);
                            }
                            this.hasStreak = true;
                            // tick rises by one hit and is rounded down to a multiple of 20, which
                            // drops the idle ticks. The bonus fires when the hit count tick / 20
                            // is a nonzero multiple of 10; tick % 10 is always 0 after rounding.
                            // It is (hits / 10) squared times 100: 100 at 10 hits, 400 at 20 and
                            // 900 at 30.
                            this.tick += 20;
                            this.tick = this.tick / 20 * 20;
                            if (this.tick / 20 / 10 > 0 && this.tick / 20 % 10 == 0 && this.tick % 10 == 0) {
                                Soldier.addScore(this.tick / 20 / 10 * (this.tick / 20 / 10) * 100);
                                Game.showMessage(4, ":" + this.tick / 20 / 10 * (this.tick / 20 / 10) * 100, 16579514, 6369797);
                            }
                            // Statuses 5-13 score 2 plus twice the hit count, so the fifth hit
                            // scores 12. Status 37 scores a flat 500.
                            switch (this.attrs[3]) {
                                case 5: {
                                    Soldier.addScore(2 + this.tick / 20 * 2);
                                    break;
                                }
                                case 6: {
                                    Soldier.addScore(2 + this.tick / 20 * 2);
                                    break;
                                }
                                case 7: {
                                    Soldier.addScore(2 + this.tick / 20 * 2);
                                    break;
                                }
                                case 8: {
                                    Soldier.addScore(2 + this.tick / 20 * 2);
                                    break;
                                }
                                case 9: {
                                    Soldier.addScore(2 + this.tick / 20 * 2);
                                    break;
                                }
                                case 10: {
                                    Soldier.addScore(2 + this.tick / 20 * 2);
                                    break;
                                }
                                case 11: {
                                    Soldier.addScore(2 + this.tick / 20 * 2);
                                    break;
                                }
                                case 12: {
                                    Soldier.addScore(2 + this.tick / 20 * 2);
                                    break;
                                }
                                case 13: {
                                    Soldier.addScore(2 + this.tick / 20 * 2);
                                    break;
                                }
                                case 37: {
                                    Soldier.addScore(500);
                                    break;
                                }
                            }
                            // Every landed hit sets a 30 ms hit stop, except in status 11.
                            if (this.attrs[3] != 11) {
                                this.setHitStop(30);
                            }
                        }
                    }
                }
            }
            // Runs once per hit frame, whether or not any actor above was hit.
            this.hitAllInRange();
        }
    }

    /**
     * Applies a hit from other: stats[4] drops by other's stats[8] plus points, for example 30 +
     * 40 = 70. At 0 or below the soldier enters status 33 and gains flag 16384. Any held actor is
     * set to status 1 and forgotten. Returns false only when flag 8192 is set, which skips all of
     * this.
     */
    public final boolean canCollideWith(final Actor other, final int points) {
        if (this.hasFlag(8192)) {
            return false;
        }
        super.stats[4] -= other.stats[8] + points;
        if (super.stats[4] <= 0) {
            this.setStatus((short)33);
            this.addFlag(16384);
        }
        if (this.targetIndex != -1) {
            Game.actors[this.targetIndex].setStatus((short)1);
            this.targetIndex = -1;
        }
        return true;
    }

    /**
     * Like canCollideWith but with a plain amount and no attacker. It calls weapon.checkRelease
     * first and leaves any held actor untouched.
     */
    public final void takeDamage(final int damage) {
        if (this.hasFlag(8192)) {
            return;
        }
        if (this.weapon != null) {
            this.weapon.checkRelease();
        }
        super.stats[4] -= damage;
        if (super.stats[4] <= 0) {
            this.setStatus((short)33);
            this.addFlag(16384);
        }
    }

    /**
     * Second hit pass, over Game.hitIndex. Each actor there that is near, can act and overlaps the
     * blow box receives the same (code - 1) * 20 extra points, with no block roll, reaction
     * status, score or combo tick. Any such hit sets hasStreak.
     */
    private void hitAllInRange() {
        for (int j = 0; j < Game.hitCount; ++j) {
            final Actor actor = Game.actors[Game.hitIndex[j]];
            if (actor != null && this.isNear(actor) && actor.canAct() && Collision.overlaps(this.getBlowBox(), actor.getBodyBox())) {
                int range;
                if (this.weapon == null) {
                    range = Game.animations[this.attrs[6]].eventOf(this.attrs[7], this.frameOffset[0]);
                }
                else {
                    range = Game.animations[this.weapon.attrs[6]].eventOf(super.attrs[7] + Enemy.actionOffset(), this.frameOffset[0]);
                }
                actor.canCollideWith(this, (range - 1) * 20);
                this.hasStreak = true;
            }
        }
    }

    // 打击停顿：下一帧多停 ms 毫秒
    private void setHitStop(final int ms) {
        Game.hitStop = ms;
    }

    public static void addScore(final int points) {
        Soldier.score += points;
    }

    /**
     * True only when the current mode has at least two sets; with one there is nothing to switch
     * to.
     */
    private boolean hasSeveralSets() {
        if (this.frameSets[Game.mode].length <= 1) {
            return false;
        }
        return true;
    }

    /**
     * Advances and wraps: with 3 sets, 0 goes to 1, then 2, then back to 0.
     */
    private void nextSet() {
        if (this.browsedSet < this.frameSets[Game.mode].length) {
            ++this.browsedSet;
        }
        if (this.browsedSet >= this.frameSets[Game.mode].length) {
            this.browsedSet = 0;
        }
    }

    /**
     * Steps back and wraps: with 3 sets, 0 becomes 2 and 2 becomes 1.
     */
    private void previousSet() {
        this.browsedSet = ((this.browsedSet > 0) ? this.browsedSet : this.frameSets[Game.mode].length) - 1;
    }

    /**
     * Applies the browsed set only when it differs from the one in use. A true result makes the
     * caller spend all energy and play status 39.
     */
    private boolean switchFrameSet() {
        if (this.selectedFrameIndex != this.browsedSet) {
            this.selectedFrameIndex = this.browsedSet;
            super.attrs[6] = this.frameSets[Game.mode][this.browsedSet];
            return true;
        }
        return false;
    }

    private boolean hasAltSets() {
        if (this.altFrameSets[Game.mode].length == 0) {
            return false;
        }
        return true;
    }

    /**
     * Indexes altFrameSets with browsedSet, which equals selectedFrameIndex outside browsing. The
     * alternate list for the mode therefore needs an entry at that index.
     */
    private void selectAlt() {
        super.attrs[6] = this.altFrameSets[Game.mode][this.browsedSet];
        this.useAlt = true;
    }

    /**
     * Restores the normal set at browsedSet. updateNormalSet calls it right after setStatus(0),
     * which has just set browsedSet to selectedFrameIndex.
     */
    private void selectNormal() {
        super.attrs[6] = this.frameSets[Game.mode][this.browsedSet];
        this.useAlt = false;
    }

    static {
        // The COL_* values must match the column order of the rows written in the constructor's
        // actionTable. cooldown starts at -1 so the body is drawn from the first frame.
        Soldier.killCount = 0;
        Soldier.score = 0;
        Soldier.extraLives = 0;
        Soldier.cooldown = -1;
        Soldier.choosingSet = false;
        Soldier.messages2 = new Vector();
        Soldier.paused = false;
        COL_STATUS = 0;
        COL_PRIORITY = 1;
        COL_COUNTER = 2;
        COL_REPEAT = 3;
        COL_ACTION = 4;
        COL_PERIOD = 5;
    }
}
