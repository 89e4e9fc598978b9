/*
 * Runs one enemy each tick. updateByStatus first walks an optional patrol route. Once patrol ends,
 * it picks an attack mode from the player's position and a set of mutually exclusive cooldown
 * counters, turns toward the player and runs the handler for the status held in attrs[3]. Handlers
 * move the enemy through moveBy, change status through setStatus when an animation ends, and deal
 * damage on frames where isAtEdge holds. Incoming damage arrives through canCollideWith, which
 * lowers hit points and a second pool and can force statuses 12 or 15. resetState builds the stats
 * array that most methods here read without a null check.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyBrain extends Actor {
    /**
     * One row per status value 0 to 26; refresh uses a row's first entry as the frame index. Rows
     * 11 and 21 are empty, and updateByStatus has no case for those statuses.
     */
    public static final short[][] spriteIndexTable = {new short[]{0}, new short[]{0}, new short[]{1}, new short[]{2}, new short[]{3}, new short[]{4}, new short[]{5}, new short[]{6}, new short[]{7}, new short[]{8}, new short[]{9}, new short[0], new short[]{11}, new short[]{12}, new short[]{13}, new short[]{14}, new short[]{17}, new short[]{15}, new short[]{16}, new short[]{17}, new short[]{18}, new short[0], new short[]{20}, new short[]{21}, new short[]{22}, new short[]{24}, new short[]{24}};
    /**
     * Set fresh each tick by chooseNextAction and read by the status handlers. 0 waits. 1–8 and
     * 9–16 encode the direction toward the player and lead to statuses 2 and 3. 17 leads to status
     * 8, 18 to statuses 4 to 7, and 19 to status 24.
     */
    private int attackMode;
    /**
     * True for the current tick when the facing chosen by updateDirection is the reverse of the
     * current direction in attrs[15]; statuses 2 and 3 then drop back to status 1 instead of
     * moving.
     */
    private boolean turning = false;
    /**
     * Added to 4 when mode 18 picks an attack status; chooseNextAction rolls it with
     * Collision.randomBelow(3), and setStatus clears it whenever status 1 is left.
     */
    private int idleTicks = 0;
    /**
     * Each of the seven counters belongs to one branch of chooseNextAction, and -1 means idle. A
     * branch that starts its counter clears all the others. While one counter runs, every other
     * trigger branch is blocked, so the enemy stays committed to one choice until that counter
     * drops back to -1.
     */
    public int cooldownLeft = -1;
    public int cooldownUp = -1;
    public int cooldownDown = -1;
    public int cooldownRight = -1;
    public int cooldownDiagonal = -1;
    public int cooldownSide = -1;
    public int cooldownIdle = -1;
    /**
     * Ticks since the last hit; canCollideWith refills the stats[20] pool from stats[19] when this
     * exceeds 5.
     */
    public int ticksSinceHit = 0;
    /**
     * Static, so shared by all instances: the first enemy painted in one of paint's listed
     * statuses while this is true draws the health bar once and clears the flag for every enemy.
     */
    public static boolean bossIntroShown = true;
    /**
     * One row per route segment: offset table index, repeat count, repeats done, current pair
     * index and frame index. Stays null until initPatrol copies it from PathData.routes while the
     * game is not paused.
     */
    private short[][] patrolRoute;
    /**
     * Completed replays of the whole route, compared against stats[41] in stepPatrol.
     */
    public int loopCount = 0;
    /**
     * Reset to 0 when a cooldownLeft run starts and raised on each tick spent in that branch.
     */
    public int stuckCount = 0;
    /**
     * Direction toward the player recorded during the first ticks of a cooldownDown run and then
     * reused, so the run keeps one heading even if the player moves.
     */
    public int lastDirection = -1;
    /**
     * Cleared on each attackHero strike frame and set when that strike lands on the player; while
     * set, updateByStatus skips adding getFrameCount to frameOffset[1] on isAtEdge frames.
     */
    public boolean attackInProgress = false;

    /**
     * Builds a fresh 46-entry stats array from attrs, copies the trigger areas and their enable
     * flags used by chooseNextAction, and clears every cooldown. The new array also zeroes
     * stats[40] to stats[42], so the segment index starts at 0 and stats[42] reads as patrol mode.
     */
    public final void resetState() {
        this.stats = new short[46];
        this.faceDir = this.attrs[15];
        this.flipFlag = this.attrs[16];
        this.stats[8] = this.attrs[26];
        // Hard mode doubles current and maximum hit points (stats[4], stats[5]) and both values of
        // the second pool (stats[20], stats[19]). Example: an attrs[25] of 3000 becomes 6000;
        // paint's bar threshold doubles from 2500 to 5000, so the bar shows in both modes.
        if (Game.hardMode) {
            this.stats[5] = (short) (this.attrs[25] * 2);
            this.stats[4] = (short) (this.attrs[25] * 2);
            this.stats[20] = (short) (this.attrs[28] * 2);
            this.stats[19] = (short) (this.attrs[28] * 2);
        } else {
            this.stats[5] = this.attrs[25];
            this.stats[4] = this.attrs[25];
            this.stats[20] = this.attrs[28];
            this.stats[19] = this.attrs[28];
        }
        this.stats[21] = this.attrs[29];
        this.stats[22] = this.attrs[30];
        // These replace the attrs[29] and attrs[30] values written just above. stats[21] and
        // stats[22] end as 600 and 200, so the first trigger area in chooseNextAction reaches 300
        // either side and 100 above and below the enemy.
        this.stats[21] = 600;
        this.stats[22] = 200;
        // stats[23]/[24] through stats[31]/[32] are the widths and heights of the other trigger
        // areas, and stats[33] to stats[38] are the flags that enable each area.
        this.stats[23] = this.attrs[31];
        this.stats[24] = this.attrs[32];
        this.stats[25] = this.attrs[33];
        this.stats[26] = this.attrs[34];
        this.stats[27] = this.attrs[35];
        this.stats[28] = this.attrs[36];
        this.stats[29] = this.attrs[37];
        this.stats[30] = this.attrs[38];
        this.stats[31] = this.attrs[39];
        this.stats[32] = this.attrs[40];
        this.stats[33] = this.attrs[41];
        this.stats[36] = this.attrs[44];
        this.stats[37] = this.attrs[45];
        this.stats[34] = this.attrs[42];
        this.stats[35] = this.attrs[43];
        this.stats[18] = this.attrs[27];
        this.stats[38] = this.attrs[46];
        this.stats[39] = this.attrs[47];
        // stats[43] is the status entered when patrol ends; stats[44] and stats[45] name an actor
        // that canCollideWith moves onto this enemy when it dies.
        this.stats[43] = this.attrs[48];
        this.stats[44] = this.attrs[21];
        this.stats[45] = this.attrs[22];
        this.cooldownLeft = -1;
        this.cooldownUp = -1;
        this.cooldownDown = -1;
        this.cooldownRight = -1;
        this.cooldownDiagonal = -1;
        this.cooldownSide = -1;
        this.cooldownIdle = -1;
        addEffect(Game.effectType, (short) 31, 146, 35, 0, 0, false, (byte) 0, 100);
    }

    /**
     * Route setup reads attrs, so it runs only after the superclass call has bound them.
     */
    public final void bindAttributes(short[] param) {
        super.bindAttributes(param);
        initPatrol();
    }

    /**
     * Status 100 keeps whatever frame is current; every other status takes its frame from
     * spriteIndexTable.
     */
    public final void refresh() {
        if (this.attrs[3] == 100) {
            return;
        }
        super.setFrameIndex(spriteIndexTable[this.attrs[3]][0]);
    }

    /**
     * Per-tick entry point; always returns false. While stats[42] is 0 the enemy only walks its
     * patrol route, and the pause check comes after that branch. Otherwise the order matters:
     * chooseNextAction sets attackMode, updateDirection turns it into faceDir and turning, and
     * only then do the status handlers read them. stateTimer counts ticks in the current status
     * because setStatus zeroes it.
     */
    public final boolean updateByStatus() {
        if (this.stats[42] == 0) {
            stepPatrol();
            return false;
        }
        if (Game.isPaused()) {
            return false;
        }
        this.stateTimer++;
        this.ticksSinceHit++;
        chooseNextAction();
        updateDirection();
        // Independent of status, fireAttack runs on any tick where isAtEdge holds, before the
        // handler below.
        if (isAtEdge()) {
            fireAttack();
        }
        // Statuses 4 to 6 share one handler, as do 12 with 26 and 17 with 18.
        switch (this.attrs[3]) {
            case 0:
                idleWait();
                break;
            case 1:
                chooseApproach();
                break;
            case 2:
                onStatusOne();
                break;
            case 3:
                run();
                break;
            case 4:
            case 5:
            case 6:
                attackPlayer();
                break;
            case 7:
                runningStrike();
                break;
            case 8:
                movingStrike();
                break;
            case 9:
                ambush();
                break;
            case 10:
                held();
                break;
            case 12:
            case 26:
                onStatusEight();
                break;
            case 13:
                stunned();
                break;
            case 14:
                staggered();
                break;
            case 15:
                knockedBack();
                break;
            case 16:
                knockedDown();
                break;
            case 17:
            case 18:
                hurtWhileHeld();
                break;
            case 19:
                knockedOver();
                break;
            case 20:
                takeHeldBlow();
                break;
            case 22:
                getUp();
                break;
            case 23:
                idleWatch();
                break;
            case 24:
                fireBullet();
                break;
            case 100:
                onStatusHundred();
                break;
        }
        // attackInProgress was just refreshed by any attackHero call in the handler, so a strike
        // that landed this tick skips the frameOffset[1] advance.
        if (isAtEdge() && !this.attackInProgress) {
            this.frameOffset[1] += getFrameCount();
        }
        // The tile check edge-triggers through effectActive. Entering a layer value of 3 sets effect
        // frame -1 once, and leaving sets it back to 0 on every tick.
        if (Game.tileMap.getLayerAtPixel((byte) 2, this.attrs[8], this.attrs[9]) == 3) {
            if (this.effectActive) {
                return false;
            }
            this.effectActive = true;
            updateEffect(0, Game.effectType, (short) 6, this.attrs[8], this.attrs[9], false, (byte) -1);
            return false;
        }
        this.effectActive = false;
        updateEffect(0, Game.effectType, (short) 6, this.attrs[8], this.attrs[9], false, (byte) 0);
        return false;
    }

    /**
     * Status 0 lasts just over 40 ticks, then hands over to status 1, where chooseApproach takes
     * over.
     */
    private void idleWait() {
        if (this.stateTimer > 40) {
            setStatus((short) 1);
        }
    }

    /**
     * Handles status 1 and turns attackMode into the next status. Mode 0 waits 40 ticks and then
     * rolls: 70 in 100 go to status 2, the rest to status 23. Modes 1–8 spend ticks turning before
     * entering status 2. Modes 9–16 enter status 3 at once, 17 enters 8, 18 enters 4 plus
     * idleTicks, and 19 enters 24.
     */
    private void chooseApproach() {
        switch (this.attackMode) {
            case 0:
                if (this.stateTimer > 40) {
                    if (Collision.chance(70, 100)) {
                        setStatus((short) 2);
                        return;
                    } else {
                        setStatus((short) 23);
                        return;
                    }
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Each call turns one step and returns; status 2 follows on a later tick once
                // attrs[15] equals faceDir.
                if (this.attrs[15] != this.faceDir) {
                    syncFlipState();
                    syncDirection();
                    return;
                } else {
                    setStatus((short) 2);
                    return;
                }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                setStatus((short) 3);
                return;
            case 17:
                setStatus((short) 8);
                return;
            case 18:
                // The argument is computed before setStatus runs, so idleTicks is read before
                // setStatus clears it on leaving status 1.
                setStatus((short) (4 + this.idleTicks));
                return;
            case 19:
                setStatus((short) 24);
                return;
            default:
                return;
        }
    }

    /**
     * With a route id in attrs[23], copies that route into patrolRoute, shows the first segment's
     * frame and enters patrol mode with stats[42] at 0. With -1 there is no patrol, and the enemy
     * goes straight to status stats[43].
     */
    private void initPatrol() {
        // Nothing is set up while the game is paused, which leaves stats[42] at 0 and patrolRoute
        // null; stepPatrol then sets it up on a later tick.
        if (Game.isPaused()) {
            return;
        }
        if (this.attrs[23] != -1) {
            this.patrolRoute = new short[PathData.routes[this.attrs[23]].length][5];
            for (int i = 0; i < this.patrolRoute.length; i++) {
                // The pair index starts at 1, and stepPatrol also resets it to 1, so walking
                // always begins at the second pair of an offset table.
                for (int j = 0; j < this.patrolRoute[0].length; j++) {
                    this.patrolRoute[i][0] = PathData.routes[this.attrs[23]][i][0];
                    this.patrolRoute[i][1] = PathData.routes[this.attrs[23]][i][1];
                    this.patrolRoute[i][2] = 0;
                    this.patrolRoute[i][3] = 1;
                    this.patrolRoute[i][4] = PathData.routes[this.attrs[23]][i][2];
                }
            }
            setFrameIndex(this.patrolRoute[0][4]);
            this.stats[42] = 0;
            return;
        }
        this.stats[42] = 1;
        setStatus(this.stats[43]);
    }

    // Moves one step along the offset table of the current route segment, clamped to the map.
    private void stepPatrol() {
        if (this.stats[42] == 1) {
            return;
        }
        if (this.patrolRoute == null) {
            initPatrol();
            return;
        }
        // An offset table holds x,y pairs; column 3 of the current row picks the pair, and
        // stats[40] is the current segment.
        short[] offsets = PathData.offsets[this.patrolRoute[this.stats[40]][0]];
        int destX = this.attrs[8] + offsets[this.patrolRoute[this.stats[40]][3] * 2];
        int destY = this.attrs[9] + offsets[(this.patrolRoute[this.stats[40]][3] * 2) + 1];
        // Example: with tileW 16, a destX of -4 becomes 8, and one at or past pixelWidth becomes
        // pixelWidth - 8; y is clamped the same way with tileH.
        if (destX <= 0) {
            destX = Game.tileMap.tileW >> 1;
        } else if (destX >= Game.tileMap.pixelWidth) {
            destX = Game.tileMap.pixelWidth - (Game.tileMap.tileW >> 1);
        }
        if (destY <= 0) {
            destY = Game.tileMap.tileH >> 1;
        } else if (destY >= Game.tileMap.pixelHeight) {
            destY = Game.tileMap.pixelHeight - (Game.tileMap.tileH >> 1);
        }
        setPosition((short) destX, (short) destY);
        this.patrolRoute[this.stats[40]][3]++;
        // Example: a 10-entry offset table holds 5 pairs, so after pair 4 the segment counts one
        // repeat. It replays from pair 1 until the repeats reach the count in column 1, then moves
        // on to the next segment.
        if (this.patrolRoute[this.stats[40]][3] >= PathData.offsets[this.patrolRoute[this.stats[40]][0]].length / 2) {
            this.patrolRoute[this.stats[40]][2]++;
            if (this.patrolRoute[this.stats[40]][2] < this.patrolRoute[this.stats[40]][1]) {
                this.patrolRoute[this.stats[40]][3] = 1;
                return;
            }
            // Past the last segment, a stats[41] of -1 replays the route with no end; otherwise
            // the route replays while stats[41] > loopCount + 1. Example: with stats[41] = 3 it
            // replays at loopCount 0 and 1 and stops at 2, so the route runs three times before
            // patrol ends in status stats[43].
            this.stats[40]++;
            if (this.stats[40] < this.patrolRoute.length) {
                this.patrolRoute[this.stats[40]][2] = 0;
                setFrameIndex(this.patrolRoute[this.stats[40]][4]);
            } else if (this.stats[41] == -1) {
                this.stats[40] = 0;
                for (int i = 0; i < this.patrolRoute.length; i++) {
                    for (int j = 0; j < this.patrolRoute[0].length; j++) {
                        this.patrolRoute[i][2] = 0;
                        this.patrolRoute[i][3] = 1;
                    }
                }
            } else if (this.stats[41] > this.loopCount + 1) {
                this.stats[40] = 0;
                for (int i2 = 0; i2 < this.patrolRoute.length; i2++) {
                    for (int j2 = 0; j2 < this.patrolRoute[0].length; j2++) {
                        this.patrolRoute[i2][2] = 0;
                        this.patrolRoute[i2][3] = 1;
                    }
                }
                this.loopCount++;
            } else {
                this.stats[42] = 1;
                setStatus(this.stats[43]);
            }
        }
    }

    /**
     * Handles status 2. Mode 0 or a full reversal drops back to status 1. Modes 1–8 keep moving
     * along attrs[15] after any turn, modes 9–16 escalate to status 3, and 17, 18 and 19 branch as
     * in chooseApproach.
     */
    public final void onStatusOne() {
        if (this.turning) {
            setStatus((short) 1);
            return;
        }
        switch (this.attackMode) {
            case 0:
                setStatus((short) 1);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.attrs[15] != this.faceDir) {
                    syncFlipState();
                    syncDirection();
                }
                moveBy(this.attrs[15], this.stats[2], this.stats[2]);
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                setStatus((short) 3);
                return;
            case 17:
                setStatus((short) 8);
                return;
            case 18:
                setStatus((short) (4 + this.idleTicks));
                return;
            case 19:
                setStatus((short) 24);
                return;
            default:
                return;
        }
    }

    /**
     * Handles status 3. It keeps moving for every directional mode from 1 to 16, and a full
     * reversal sets turning and drops back to status 1. Here mode 18 leads to status 7 rather than
     * 4 to 6.
     */
    private void run() {
        if (this.turning) {
            setStatus((short) 1);
            return;
        }
        switch (this.attackMode) {
            case 0:
                setStatus((short) 1);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (this.attrs[15] != this.faceDir) {
                    syncFlipState();
                    syncDirection();
                }
                moveBy(this.attrs[15], this.stats[2], this.stats[2]);
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (this.attrs[15] != this.faceDir) {
                    syncFlipState();
                    syncDirection();
                }
                moveBy(this.attrs[15], this.stats[2], this.stats[2]);
                return;
            case 17:
                setStatus((short) 8);
                return;
            case 18:
                setStatus((short) 7);
                return;
            case 19:
                setStatus((short) 24);
                return;
            default:
                return;
        }
    }

    /**
     * Handles statuses 4 to 6. Each tick it takes faceDir from attrs[16] through isOne, moves, and
     * strikes on isAtEdge frames. When the animation ends it returns to status 2 for modes 1–8, 3
     * for modes 9–16, or 1 for modes 0 and 18. Modes 17 and 19 cut the attack off at once for
     * statuses 8 and 24.
     */
    private void attackPlayer() {
        this.faceDir = isOne(this.attrs[16]);
        syncDirection();
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
        if (isAtEdge()) {
            attackHero();
        }
        switch (this.attackMode) {
            case 0:
                if (isFrameIdle()) {
                    setStatus((short) 1);
                    return;
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (isFrameIdle()) {
                    setStatus((short) 2);
                }
                if (this.attrs[15] != this.faceDir) {
                    syncFlipState();
                    syncDirection();
                    return;
                }
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                if (isFrameIdle()) {
                    setStatus((short) 3);
                }
                if (this.attrs[15] != this.faceDir) {
                    syncFlipState();
                    syncDirection();
                    return;
                }
                return;
            case 17:
                setStatus((short) 8);
                return;
            case 18:
                if (isFrameIdle()) {
                    setStatus((short) 1);
                    return;
                }
                return;
            case 19:
                setStatus((short) 24);
                return;
            default:
                return;
        }
    }

    /**
     * Handles status 7. setStatus comes before moveBy, so on the last tick the move already uses
     * status 1's stats[2].
     */
    private void runningStrike() {
        if (isFrameIdle()) {
            setStatus((short) 1);
        }
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
        if (isAtEdge()) {
            attackHero();
        }
    }

    /**
     * Handles status 8 the same way as runningStrike: it strikes on isAtEdge frames and moves with
     * the new status's stats[2] on its final tick.
     */
    private void movingStrike() {
        if (isFrameIdle()) {
            setStatus((short) 1);
        }
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
        if (isAtEdge()) {
            attackHero();
        }
    }

    /**
     * Handles status 9. Each tick it resets faceDir from the player's direction through
     * invertDirection. At animation end with stats[39] set, up to three 30-in-100 rolls pick
     * status 4, 5 or 8; each also needs its flag, and the roll comes first. With all flags set the
     * chances are 30, 21 and 14.7 percent, and in the other 34.3 percent no status change happens
     * that tick. Without stats[39] it returns to status 1.
     */
    private void ambush() {
        this.faceDir = invertDirection(extractLowBit(dirFromDelta(Game.player.attrs[8], Game.player.attrs[9], 8)));
        syncDirection();
        if (isFrameIdle()) {
            if (Collision.isNonZero(this.stats[39])) {
                if (Collision.chance(30, 100) && this.stats[37] != 0) {
                    setStatus((short) 4);
                } else if (Collision.chance(30, 100) && this.stats[37] != 0) {
                    setStatus((short) 5);
                } else if (Collision.chance(30, 100) && this.stats[34] != 0) {
                    setStatus((short) 8);
                }
            } else {
                setStatus((short) 1);
            }
        }
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    /**
     * Entering status 10 also ends any patrol, since setStatus sets stats[42] to 1 for it.
     */
    private void held() {
        // Also ends after 30 ticks or when the player holds no one (targetIndex -1), and releases
        // the player back to status 0.
        if (this.stateTimer > 30 || Game.player.targetIndex == -1) {
            setStatus((short) 1);
            setPlayerStatus((short) 0);
        }
    }

    /**
     * Handles statuses 12 and 26. stateTimer is raised here on top of the increment in
     * updateByStatus, so it grows by two per tick in these statuses. When the animation ends, flag
     * 8192 is added and flags 16 and 8 are removed. After that canAct and canMove return false,
     * canCollideWith ignores hits, and paint drops the popups and messages.
     */
    public final void onStatusEight() {
        this.stateTimer++;
        if (this.stateTimer == 1 && Collision.isNonZero(this.attrs[22])) {
            Actor temp = Game.getActor(this.attrs[21]);
            if (temp instanceof Enemy) {
                Enemy en = (Enemy) temp;
                en.setPosition(this.attrs[8], this.attrs[9]);
            }
        }
        if (isFrameIdle()) {
            addFlag(8192);
            removeFlag(16);
            removeFlag(8);
        }
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    /**
     * Handles status 13: it slides along attrs[15] and returns to status 1 when the animation
     * ends.
     */
    private void stunned() {
        if (isFrameIdle()) {
            setStatus((short) 1);
        }
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    /**
     * Handles status 14 the same way as status 13.
     */
    private void staggered() {
        if (isFrameIdle()) {
            setStatus((short) 1);
        }
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    /**
     * Handles status 15: it ends in status 22. On strike frames it can hit other actors whose body
     * box overlaps its blow box.
     */
    private void knockedBack() {
        if (isFrameIdle()) {
            setStatus((short) 22);
        }
        hitNearbyAllies();
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    /**
     * Handles status 16 the same way as status 15.
     */
    private void knockedDown() {
        if (isFrameIdle()) {
            setStatus((short) 22);
        }
        hitNearbyAllies();
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    /**
     * Statuses 17 and 18 return to status 10 when the animation ends, without moving.
     */
    private void hurtWhileHeld() {
        if (isFrameIdle()) {
            setStatus((short) 10);
        }
    }

    /**
     * Handles status 19: it slides to status 22 without hitting other actors.
     */
    private void knockedOver() {
        if (isFrameIdle()) {
            setStatus((short) 22);
        }
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    /**
     * At zero hit points the end of the held blow's animation leads to status 26, otherwise to 22.
     */
    private void takeHeldBlow() {
        if (isFrameIdle()) {
            if (this.stats[4] <= 0) {
                setStatus((short) 26);
                // The same flag canCollideWith adds when an enemy in any other status reaches zero
                // hit points.
                addFlag(16384);
            } else {
                setStatus((short) 22);
            }
        }
        hitNearbyAllies();
        moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    /**
     * Status 22 returns to status 1 at animation end; canAct and canMove stay false for all of it.
     */
    private void getUp() {
        if (isFrameIdle()) {
            setStatus((short) 1);
        }
    }

    /**
     * Status 23 is reached from the 30-in-100 branch of chooseApproach and, like status 0, returns
     * to status 1 after 40 ticks.
     */
    private void idleWatch() {
        if (this.stateTimer > 40) {
            setStatus((short) 1);
        }
    }

    /**
     * Handles status 24. On strike frames a non-negative attrs[24] spawns that bullet id at the
     * blow box's left edge and the enemy's y, with attrs[16] == 0 as the heading flag and the gap
     * between the blow box top and y as the size argument. A negative id falls back to a melee
     * strike.
     */
    private void fireBullet() {
        if (isAtEdge()) {
            if (this.attrs[24] >= 0) {
                short left = getBlowBox()[0];
                short top = getBlowBox()[1];
                Bullet.create("Enemy " + this.attrs[1] + ": bulletID=" + this.attrs[24], this.attrs[24], this.attrs[16] == 0, left, this.attrs[9], Math.abs(top - this.attrs[9]), this);
            } else {
                attackHero();
            }
        }
        if (isFrameIdle()) {
            setStatus((short) 1);
        }
    }

    /**
     * Status 100 hands over to moveTowardTarget; refresh leaves its frame unchanged.
     */
    public final void onStatusHundred() {
        moveTowardTarget();
    }

    // Walks toward the stored move target; gives up after four blocked steps.
    private void moveTowardTarget() {
        // x is settled before y. Direction 1 heads toward larger x, 0 toward smaller x, 3 toward
        // larger y and 2 toward smaller y. When already on target, nextDir stays 1.
        int nextDir = 1;
        if (this.attrs[8] < this.moveTargetX) {
            nextDir = 1;
        } else if (this.attrs[8] > this.moveTargetX) {
            nextDir = 0;
        } else if (this.attrs[9] < this.moveTargetY) {
            nextDir = 3;
        } else if (this.attrs[9] > this.moveTargetY) {
            nextDir = 2;
        }
        if (nextDir != this.attrs[15]) {
            setDirection((short) nextDir);
            this.flipFlag = extractLowBit((short) nextDir);
            syncFlipState();
        }
        // Each blocked step, where moveBy returns false, counts toward the limit of four in
        // moveStep.
        if (!moveBy(this.attrs[15], 0, 0)) {
            this.moveStep++;
        }
        // If posX or posY has passed the target along the current axis, the matching attrs
        // coordinate is snapped to the target so the exact-match test below can succeed. Example:
        // moving in direction 0 toward x 100, a posX of 97 sets attrs[8] to 100.
        switch (this.attrs[15]) {
            case 0:
                if (this.posX < this.moveTargetX) {
                    this.attrs[8] = this.moveTargetX;
                    break;
                }
                break;
            case 1:
                if (this.posX > this.moveTargetX) {
                    this.attrs[8] = this.moveTargetX;
                    break;
                }
                break;
            case 2:
                if (this.posY < this.moveTargetY) {
                    this.attrs[9] = this.moveTargetY;
                    break;
                }
                break;
            case 3:
                if (this.posY > this.moveTargetY) {
                    this.attrs[9] = this.moveTargetY;
                    break;
                }
                break;
        }
        if (this.moveStep >= 4 || (this.attrs[8] == this.moveTargetX && this.attrs[9] == this.moveTargetY)) {
            setStatus((short) 1);
            setDirection(this.moveTargetZ);
            this.flipFlag = extractLowBit(this.moveTargetZ);
            syncFlipState();
            // Flag 2048 and pressCount are released together, so pressCount drops once per flagged
            // move.
            if (hasFlag(2048)) {
                removeFlag(2048);
                pressCount--;
            }
        }
    }

    /**
     * Draws the current frame with attrs[16] == 0 as the draw flag. Flag 8192 hides the popups,
     * the pending icon and the messages, drawn 50 and 55 above y.
     */
    public final void paint(Graphics g, int x, int y) {
        Animation anim = getAnimation();
        if (anim == null) {
            return;
        }
        anim.draw(g, this.attrs[7], this.frameOffset[0], x, y, this.attrs[16] == 0);
        if (!hasFlag(8192)) {
            paintPopups(g, x, y);
            paintPendingIcon(g, x, y - 50);
            paintMessages(g, x, y - 55);
        }
        // The threshold doubles in hard mode to match the doubled maximum from resetState, so the
        // rule amounts to a base maximum of at least 2500. A base of 2000 gives 2000 or 4000,
        // below both thresholds; such an enemy gets the bar only through the shared bossIntroShown
        // flag.
        if ((this.stats[5] >= 2500 && !Game.hardMode) || (this.stats[5] >= 5000 && Game.hardMode)) {
            Game.drawHealthBar(g, this.attrs[0], this.stats[4], this.stats[5], this.stats[4] <= 0);
        } else if ((this.attrs[3] == 13 || this.attrs[3] == 14 || this.attrs[3] == 15 || this.attrs[3] == 16 || this.attrs[3] == 9 || this.attrs[3] == 12 || this.attrs[3] == 17 || this.attrs[3] == 18 || this.attrs[3] == 20) && bossIntroShown) {
            bossIntroShown = false;
            Game.drawHealthBar(g, this.attrs[0], this.stats[4], this.stats[5], this.stats[4] <= 0);
        }
        // The effect in slot 0 is drawn even when flag 8192 hides the popups.
        this.effects[0].drawStep(g, x, y, 100);
    }

    public final byte[][] getFrames() {
        return null;
    }

    /**
     * Returns false when stats[4] is -1, when flag 16 or 8 is missing, when flag 8192 is set, or
     * in statuses 12, 20, 22 and 26. Statuses 13 to 16 block only while getAnimLength() -
     * getAnimSteps() is at least 8. Example: length 12 gives false at 3 steps (9 left) and true at
     * 5 steps (7 left).
     */
    public final boolean canAct() {
        if ((this.stats != null && this.stats[4] == -1) || !hasFlag(16) || !hasFlag(8) || hasFlag(8192) || this.attrs[3] == 12 || ((this.attrs[3] == 13 && getAnimLength() - getAnimSteps() >= 8) || ((this.attrs[3] == 14 && getAnimLength() - getAnimSteps() >= 8) || ((this.attrs[3] == 15 && getAnimLength() - getAnimSteps() >= 8) || ((this.attrs[3] == 16 && getAnimLength() - getAnimSteps() >= 8) || this.attrs[3] == 22 || this.attrs[3] == 26)))) || this.attrs[3] == 20) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same flag and hit-point checks as canAct but blocks only statuses 12, 15, 16 and
     * 22.
     */
    public final boolean canMove() {
        if ((this.stats != null && this.stats[4] == -1) || !hasFlag(16) || !hasFlag(8) || hasFlag(8192) || this.attrs[3] == 12 || this.attrs[3] == 15 || this.attrs[3] == 16 || this.attrs[3] == 22) {
            return false;
        }
        return true;
    }

    /**
     * Each tick this recomputes flipFlag from the player's direction and turns attackMode into
     * faceDir; modes n and n + 8 share a facing. The mapping reverses the one in chooseNextAction,
     * so faceDir ends as the sector the mode was chosen from: sector 2 gives mode 1 or 9, which
     * gives faceDir 2. Modes 0 and 17 to 19 leave faceDir as it was. turning then flags the
     * opposite pairs 0/1, 2/3, 4/7 and 5/6.
     */
    private void updateDirection() {
        this.turning = false;
        this.flipFlag = extractLowBit(dirFromDelta(Game.player.attrs[8], Game.player.attrs[9], 8));
        switch (this.attackMode) {
            case 1:
            case 9:
                this.faceDir = (short) 2;
                break;
            case 2:
            case 10:
                this.faceDir = (short) 3;
                break;
            case 3:
            case 11:
                this.faceDir = (short) 0;
                break;
            case 4:
            case 12:
                this.faceDir = (short) 1;
                break;
            case 5:
            case 13:
                this.faceDir = (short) 4;
                break;
            case 6:
            case 14:
                this.faceDir = (short) 5;
                break;
            case 7:
            case 15:
                this.faceDir = (short) 6;
                break;
            case 8:
            case 16:
                this.faceDir = (short) 7;
                break;
        }
        if ((this.faceDir == 2 && this.attrs[15] == 3) || ((this.faceDir == 3 && this.attrs[15] == 2) || ((this.faceDir == 0 && this.attrs[15] == 1) || ((this.faceDir == 1 && this.attrs[15] == 0) || ((this.faceDir == 4 && this.attrs[15] == 7) || ((this.faceDir == 7 && this.attrs[15] == 4) || ((this.faceDir == 5 && this.attrs[15] == 6) || (this.faceDir == 6 && this.attrs[15] == 5)))))))) {
            this.turning = true;
        }
    }

    // Picks the next attack mode from the player's distance, the trigger areas and the running cooldowns.
    private void chooseNextAction() {
        // Defaults to 0; each branch below either sets a mode or leaves 0, in which case
        // chooseApproach waits.
        this.attackMode = 0;
        // dist comes from Collision.isqrt of the squared offset. dist <= 16 with dy <= 4 is the
        // near test several branches use: offsets (12, 3) give about 12 and count as near, while
        // (12, 6) do not.
        int dist = Collision.isqrt(Math.abs(((this.attrs[8] - Game.player.attrs[8]) * (this.attrs[8] - Game.player.attrs[8])) + ((this.attrs[9] - Game.player.attrs[9]) * (this.attrs[9] - Game.player.attrs[9]))));
        int dx = Math.abs(this.attrs[8] - Game.player.attrs[8]);
        int dy = Math.abs(this.attrs[9] - Game.player.attrs[9]);
        // Outside the view rectangle, widened by 10 on its first and third entries, the mode is
        // rerolled every tick: 80 in 100 choose modes 9–16, then 80 in 100 of the rest choose
        // modes 1–8, and the remainder choose mode 18. That is about 80, 16 and 4 percent, each
        // toward the player's sector.
        if (!Collision.inRect(this.attrs[8], this.attrs[9], new short[]{(short) (Game.viewRect[0] - 10), Game.viewRect[1], (short) (Game.viewRect[2] + 10), Game.viewRect[3]})) {
            this.cooldownLeft = -1;
            this.cooldownDown = -1;
            this.cooldownRight = -1;
            this.cooldownDiagonal = -1;
            this.cooldownSide = -1;
            this.cooldownIdle = -1;
            if (this.cooldownUp <= -1) {
                this.cooldownUp = 15;
            } else if (this.cooldownUp > -1) {
                this.cooldownUp--;
            }
            short dirOut = dirFromDelta(Game.player.attrs[8], Game.player.attrs[9], 8);
            if (Collision.chance(80, 100)) {
                if (Game.tileMap.isBlocked(this.attrs[8] + 16, this.attrs[9]) || Game.tileMap.isBlocked(this.attrs[8] - 16, this.attrs[9])) {
                    this.attackMode = 2;
                }
                switch (dirOut) {
                    case 0:
                        this.attackMode = 11;
                        return;
                    case 1:
                        this.attackMode = 12;
                        return;
                    case 2:
                        this.attackMode = 9;
                        return;
                    case 3:
                        this.attackMode = 10;
                        return;
                    case 4:
                        this.attackMode = 13;
                        return;
                    case 5:
                        this.attackMode = 14;
                        return;
                    case 6:
                        this.attackMode = 15;
                        return;
                    case 7:
                        this.attackMode = 16;
                        return;
                    default:
                        return;
                }
            } else if (Collision.chance(80, 100)) {
                switch (dirOut) {
                    case 0:
                        this.attackMode = 3;
                        return;
                    case 1:
                        this.attackMode = 4;
                        return;
                    case 2:
                        this.attackMode = 1;
                        return;
                    case 3:
                        this.attackMode = 2;
                        return;
                    case 4:
                        this.attackMode = 5;
                        return;
                    case 5:
                        this.attackMode = 6;
                        return;
                    case 6:
                        this.attackMode = 7;
                        return;
                    case 7:
                        this.attackMode = 8;
                        return;
                    default:
                        return;
                }
            } else {
                this.attackMode = 18;
                return;
            }
        } else if ((this.cooldownUp > -1 && this.cooldownLeft <= -1 && this.cooldownDown <= -1 && this.cooldownRight <= -1 && this.cooldownDiagonal <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1) || (Collision.overlaps(new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5), Game.player.attrs[9]}, new short[]{(short) (this.attrs[8] - (this.stats[21] / 2)), (short) (this.attrs[9] - (this.stats[22] / 2)), (short) (this.attrs[8] + (this.stats[21] / 2)), (short) (this.attrs[9] + (this.stats[22] / 2))}) && Collision.isNonZero(this.stats[33]) && this.cooldownLeft <= -1 && this.cooldownDown <= -1 && this.cooldownRight <= -1 && this.cooldownDiagonal <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1)) {
            // Taken while cooldownUp alone runs, or when the player's box (10 wide, reaching 20
            // above their y) overlaps the stats[21] by stats[22] area around the enemy with
            // stats[33] set and no other counter running. Later branches repeat this pattern with
            // their own area, flag and counter, and their order sets priority. When near, it picks
            // mode 18 and a one-tick cooldownDiagonal, so the Diagonal branch decides the
            // following ticks.
            if (dist <= 16 && dy <= 4) {
                this.cooldownUp = -1;
                this.cooldownLeft = -1;
                this.cooldownDown = -1;
                this.cooldownRight = -1;
                this.cooldownIdle = -1;
                this.cooldownSide = -1;
                if (this.cooldownDiagonal <= -1) {
                    this.cooldownDiagonal = 1;
                } else if (this.cooldownDiagonal > -1) {
                    this.cooldownDiagonal--;
                }
                this.attackMode = 18;
                this.idleTicks = Collision.randomBelow(3);
                return;
            }
            this.cooldownLeft = -1;
            this.cooldownDown = -1;
            this.cooldownRight = -1;
            this.cooldownDiagonal = -1;
            this.cooldownSide = -1;
            this.cooldownIdle = -1;
            // Starting at 15 and counting to -1, this choice lasts 17 ticks: 15 on entry, then 14
            // down to -1, after which the area must overlap again.
            if (this.cooldownUp <= -1) {
                this.cooldownUp = 15;
            } else if (this.cooldownUp > -1) {
                this.cooldownUp--;
            }
            // Sector 0 gives mode 3, 1 gives 4, 2 gives 1, 3 gives 2, and sectors 4 to 7 give
            // modes 5 to 8.
            switch (dirFromDelta(Game.player.attrs[8], Game.player.attrs[9], 8)) {
                case 0:
                    this.attackMode = 3;
                    return;
                case 1:
                    this.attackMode = 4;
                    return;
                case 2:
                    this.attackMode = 1;
                    return;
                case 3:
                    this.attackMode = 2;
                    return;
                case 4:
                    this.attackMode = 5;
                    return;
                case 5:
                    this.attackMode = 6;
                    return;
                case 6:
                    this.attackMode = 7;
                    return;
                case 7:
                    this.attackMode = 8;
                    return;
                default:
                    return;
            }
        } else if ((this.cooldownLeft > -1 && this.cooldownUp <= -1 && this.cooldownDown <= -1 && this.cooldownRight <= -1 && this.cooldownDiagonal <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1) || (Collision.overlaps(new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5), Game.player.attrs[9]}, new short[]{(short) (this.attrs[8] - (this.stats[23] / 2)), (short) (this.attrs[9] - (this.stats[24] / 2)), (short) (this.attrs[8] + (this.stats[23] / 2)), (short) (this.attrs[9] + (this.stats[24] / 2))}) && Collision.isNonZero(this.stats[36]) && this.cooldownUp <= -1 && this.cooldownDown <= -1 && this.cooldownRight <= -1 && this.cooldownDiagonal <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1)) {
            // Left branch: a 17-tick run over area stats[23] by stats[24], enabled by stats[36].
            // The sector passes through toDirectionCode before the same mode mapping, and
            // stuckCount rises on every tick of the run.
            this.cooldownUp = -1;
            this.cooldownDown = -1;
            this.cooldownRight = -1;
            this.cooldownDiagonal = -1;
            this.cooldownIdle = -1;
            this.cooldownSide = -1;
            if (this.cooldownLeft <= -1) {
                this.stuckCount = 0;
                this.cooldownLeft = 15;
            } else if (this.cooldownLeft > -1) {
                this.cooldownLeft--;
            }
            switch (toDirectionCode(dirFromDelta(Game.player.attrs[8], Game.player.attrs[9], 8))) {
                case 0:
                    this.attackMode = 3;
                    break;
                case 1:
                    this.attackMode = 4;
                    break;
                case 2:
                    this.attackMode = 1;
                    break;
                case 3:
                    this.attackMode = 2;
                    break;
                case 4:
                    this.attackMode = 5;
                    break;
                case 5:
                    this.attackMode = 6;
                    break;
                case 6:
                    this.attackMode = 7;
                    break;
                case 7:
                    this.attackMode = 8;
                    break;
            }
            this.stuckCount++;
            return;
        } else if ((this.cooldownDiagonal > -1 && this.cooldownLeft <= -1 && this.cooldownDown <= -1 && this.cooldownRight <= -1 && this.cooldownUp <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1) || (Collision.overlaps(new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5), Game.player.attrs[9]}, new short[]{(short) (this.attrs[8] - (this.stats[25] / 2)), (short) (this.attrs[9] - (this.stats[26] / 2)), (short) (this.attrs[8] + (this.stats[25] / 2)), (short) (this.attrs[9] + (this.stats[26] / 2))}) && Collision.isNonZero(this.stats[37]) && this.cooldownLeft <= -1 && this.cooldownDown <= -1 && this.cooldownRight <= -1 && this.cooldownUp <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1)) {
            // Diagonal branch over area stats[25] by stats[26], enabled by stats[37]. When far
            // (dist > 16 or dy > 4), it keeps mode 18 with cooldownDiagonal starting at 5, a
            // 7-tick run. When near, it clears its counter and starts a cooldownLeft run with
            // attackMode left at 0 for this tick.
            if (dist > 16 || dy > 4) {
                this.cooldownUp = -1;
                this.cooldownLeft = -1;
                this.cooldownDown = -1;
                this.cooldownRight = -1;
                this.cooldownIdle = -1;
                this.cooldownSide = -1;
                if (this.cooldownDiagonal <= -1) {
                    this.cooldownDiagonal = 5;
                } else if (this.cooldownDiagonal > -1) {
                    this.cooldownDiagonal--;
                }
                this.attackMode = 18;
                this.idleTicks = Collision.randomBelow(3);
                return;
            }
            this.cooldownUp = -1;
            this.cooldownDown = -1;
            this.cooldownRight = -1;
            this.cooldownDiagonal = -1;
            this.cooldownIdle = -1;
            this.cooldownSide = -1;
            if (this.cooldownLeft <= -1) {
                this.stuckCount = 0;
                this.cooldownLeft = 15;
            } else if (this.cooldownLeft > -1) {
                this.cooldownLeft--;
            }
        } else if ((this.cooldownRight > -1 && this.cooldownLeft <= -1 && this.cooldownDown <= -1 && this.cooldownDiagonal <= -1 && this.cooldownUp <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1) || (Collision.overlaps(new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5), Game.player.attrs[9]}, new short[]{(short) (this.attrs[8] - (this.stats[27] / 2)), (short) (this.attrs[9] - (this.stats[28] / 2)), (short) (this.attrs[8] + (this.stats[27] / 2)), (short) (this.attrs[9] + (this.stats[28] / 2))}) && Collision.isNonZero(this.stats[34]) && this.cooldownLeft <= -1 && this.cooldownDown <= -1 && this.cooldownDiagonal <= -1 && this.cooldownUp <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1)) {
            // Right branch over area stats[27] by stats[28], enabled by stats[34]. It faces the
            // player only when the counter starts, so mode 17 keeps that heading for the 7-tick
            // run from 5 down to -1.
            this.cooldownUp = -1;
            this.cooldownLeft = -1;
            this.cooldownDown = -1;
            this.cooldownDiagonal = -1;
            this.cooldownIdle = -1;
            this.cooldownSide = -1;
            if (this.cooldownRight <= -1) {
                this.faceDir = dirFromDelta(Game.player.attrs[8], Game.player.attrs[9], 8);
                this.cooldownRight = 5;
            } else if (this.cooldownRight > -1) {
                this.cooldownRight--;
            }
            this.attackMode = 17;
            return;
        } else if ((this.cooldownDown > -1 && this.cooldownLeft <= -1 && this.cooldownRight <= -1 && this.cooldownDiagonal <= -1 && this.cooldownUp <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1) || (Collision.overlaps(new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5), Game.player.attrs[9]}, new short[]{(short) (this.attrs[8] - (this.stats[29] / 2)), (short) (this.attrs[9] - (this.stats[30] / 2)), (short) (this.attrs[8] + (this.stats[29] / 2)), (short) (this.attrs[9] + (this.stats[30] / 2))}) && Collision.isNonZero(this.stats[35]) && this.cooldownLeft <= -1 && this.cooldownRight <= -1 && this.cooldownDiagonal <= -1 && this.cooldownUp <= -1 && this.cooldownSide <= -1 && this.cooldownIdle <= -1)) {
            // Down branch over area stats[29] by stats[30], enabled by stats[35]. When near, it
            // acts like the Up branch's near case; otherwise it runs modes 9–16 for 17 ticks.
            if (dist <= 16 && dy <= 4) {
                this.cooldownUp = -1;
                this.cooldownLeft = -1;
                this.cooldownDown = -1;
                this.cooldownRight = -1;
                this.cooldownIdle = -1;
                this.cooldownSide = -1;
                if (this.cooldownDiagonal <= -1) {
                    this.cooldownDiagonal = 1;
                } else if (this.cooldownDiagonal > -1) {
                    this.cooldownDiagonal--;
                }
                this.attackMode = 18;
                this.idleTicks = Collision.randomBelow(3);
                return;
            }
            this.cooldownUp = -1;
            this.cooldownLeft = -1;
            this.cooldownDiagonal = -1;
            this.cooldownRight = -1;
            this.cooldownIdle = -1;
            this.cooldownSide = -1;
            if (this.cooldownDown <= -1) {
                this.cooldownDown = 15;
            } else if (this.cooldownDown > -1) {
                this.cooldownDown--;
            }
            // The direction is sampled while the counter is 15 to 11, the first five ticks, and
            // then held in lastDirection for the remaining twelve.
            if (this.cooldownDown > 10) {
                this.lastDirection = dirFromDelta(Game.player.attrs[8], Game.player.attrs[9], 8);
            }
            switch (this.lastDirection) {
                case 0:
                    this.attackMode = 11;
                    return;
                case 1:
                    this.attackMode = 12;
                    return;
                case 2:
                    this.attackMode = 9;
                    return;
                case 3:
                    this.attackMode = 10;
                    return;
                case 4:
                    this.attackMode = 13;
                    return;
                case 5:
                    this.attackMode = 14;
                    return;
                case 6:
                    this.attackMode = 15;
                    return;
                case 7:
                    this.attackMode = 16;
                    return;
                default:
                    return;
            }
        } else if ((this.cooldownSide > -1 && this.cooldownLeft <= -1 && this.cooldownDown <= -1 && this.cooldownDiagonal <= -1 && this.cooldownUp <= -1 && this.cooldownRight <= -1 && this.cooldownIdle <= -1) || (Collision.overlaps(new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20), (short) (Game.player.attrs[8] + 5), Game.player.attrs[9]}, new short[]{(short) (this.attrs[8] - (this.stats[31] / 2)), (short) (this.attrs[9] - (this.stats[32] / 2)), (short) (this.attrs[8] + (this.stats[31] / 2)), (short) (this.attrs[9] + (this.stats[32] / 2))}) && Collision.isNonZero(this.stats[38]) && this.cooldownLeft <= -1 && this.cooldownDown <= -1 && this.cooldownDiagonal <= -1 && this.cooldownUp <= -1 && this.cooldownRight <= -1 && this.cooldownIdle <= -1)) {
            // Side branch over area stats[31] by stats[32], enabled by stats[38]. It picks mode
            // 19, leading to status 24, for a 7-tick run and faces the player afresh every tick.
            this.cooldownUp = -1;
            this.cooldownLeft = -1;
            this.cooldownDown = -1;
            this.cooldownDiagonal = -1;
            this.cooldownIdle = -1;
            this.cooldownRight = -1;
            if (this.cooldownSide <= -1) {
                this.cooldownSide = 5;
            } else if (this.cooldownSide > -1) {
                this.cooldownSide--;
            }
            this.faceDir = dirFromDelta(Game.player.attrs[8], Game.player.attrs[9], 8);
            this.attackMode = 19;
            return;
        } else if (dist > 16 || dy > 4) {
            // Far with no trigger: mode 0. cooldownIdle runs 2, 1, 0, -1, about four ticks, and
            // blocks every trigger branch while it runs.
            this.cooldownUp = -1;
            this.cooldownLeft = -1;
            this.cooldownDown = -1;
            this.cooldownDiagonal = -1;
            this.cooldownSide = -1;
            this.cooldownRight = -1;
            if (this.cooldownIdle <= -1) {
                this.cooldownIdle = 2;
            } else if (this.cooldownIdle > -1) {
                this.cooldownIdle--;
            }
            this.attackMode = 0;
            return;
        } else {
            // Near with no trigger: starts a cooldownLeft run with mode 0 for this tick. From the
            // next tick the Left branch picks directional modes 1–8 for 16 more ticks.
            this.cooldownUp = -1;
            this.cooldownDown = -1;
            this.cooldownRight = -1;
            this.cooldownDiagonal = -1;
            this.cooldownIdle = -1;
            this.cooldownSide = -1;
            if (this.cooldownLeft <= -1) {
                this.stuckCount = 0;
                this.cooldownLeft = 15;
            } else if (this.cooldownLeft > -1) {
                this.cooldownLeft--;
            }
        }
    }

    /**
     * Changes status and resets the state timer. The previous status is kept in prevStatus before
     * it is overwritten.
     */
    public final void setStatus(short status) {
        // During status 15, requests for 13, 14 or 15 become 15 again, so a lighter hit reaction
        // cannot cut the knockback short; it only restarts stateTimer.
        if ((status == 13 || status == 14 || status == 15) && this.attrs[3] == 15) {
            status = 15;
        }
        this.prevStatus = this.attrs[3];
        this.attrs[3] = status;
        this.stateTimer = 0;
        syncFlipState();
        syncDirection();
        // Leaving status 1 clears idleTicks; chooseApproach and onStatusOne compute 4 + idleTicks
        // before calling here, so their choice is unaffected.
        switch (this.prevStatus) {
            case 1:
                this.idleTicks = 0;
                break;
        }
        switch (this.attrs[3]) {
            case 10:
                // Entering status 10 also ends any patrol.
                this.stats[42] = 1;
                break;
        }
        refresh();
        // stats[2] is the amount every handler passes to moveBy; it is read after refresh has set
        // the new frame.
        this.stats[2] = (short) getFrameTime();
        // While the tile effect is active, statuses 1 and 2 use effect 6 and all other statuses
        // use effect 7.
        if (this.effectActive) {
            boolean statusOne = false;
            switch (this.attrs[3]) {
                case 1:
                case 2:
                    statusOne = true;
                    break;
            }
            if (statusOne) {
                updateEffect(0, Game.effectType, (short) 6, this.attrs[8], this.attrs[9], false, (byte) -1);
            } else {
                updateEffect(0, Game.effectType, (short) 7, this.attrs[8], this.attrs[9], false, (byte) -1);
            }
        }
    }

    private static void setPlayerStatus(short param) {
        Game.player.setStatus(param);
    }

    /**
     * Hits other actors whose body box overlaps this enemy's blow box. It only runs on the
     * frame where isAtEdge and advanceAndCheckRange both hold, so one swing lands at most once per
     * qualifying frame.
     */
    private void hitNearbyAllies() {
        Actor actor;
        if (isAtEdge() && advanceAndCheckRange()) {
            for (int i = 0; i < Game.actorCount; i++) {
                // Only actors that are near, busy, able to act and overlapping the blow box are
                // hit. Each one's faceDir comes from isGreater on the two x positions; it copies
                // this enemy's attrs[16] and enters status 13 plus getFrameAlt.
                if (Game.actors[Game.actorIndex[i]] != null && (actor = Game.actors[Game.actorIndex[i]]) != this && actor != null && isNear(actor) && actor.isBusy() && actor.canAct() && Collision.overlaps(getBlowBox(), actor.getBodyBox())) {
                    actor.faceDir = isGreater(actor.attrs[8], this.attrs[8]);
                    actor.flipFlag = this.attrs[16];
                    actor.setStatus((short) (13 + getFrameAlt()));
                    // With EnemyBrain.canCollideWith as the receiver, the damage is stats[8] +
                    // param2, so -(stats[8] - 5) leaves 5: an attack of 40 gives 40 - 35 = 5.
                    actor.canCollideWith(this, -(this.stats[8] - 5));
                }
            }
            // The separate hit list in Game.hitIndex is then struck as well.
            areaAttack();
        }
    }

    /**
     * Hits each actor in Game.hitIndex that is near, can act and overlaps the blow box, with a
     * bonus of 0, meaning the full attack value; unlike hitNearbyAllies it changes neither status
     * nor facing.
     */
    private void areaAttack() {
        for (int i = 0; i < Game.hitCount; i++) {
            Actor actor = Game.actors[Game.hitIndex[i]];
            if (actor != null && isNear(actor) && actor.canAct() && Collision.overlaps(getBlowBox(), actor.getBodyBox())) {
                actor.canCollideWith(this, 0);
            }
        }
    }

    /**
     * On strike frames this clears attackInProgress. If the player can act, is near and overlaps
     * the blow box, they are turned by position, given status 23 plus getFrameAlt and damaged, and
     * attackInProgress is set; the hit list is struck either way.
     */
    private void attackHero() {
        if (isAtEdge() && advanceAndCheckRange()) {
            this.attackInProgress = false;
            if (Game.player != null && Game.player.canAct() && isNear(Game.player) && Collision.overlaps(getBlowBox(), Game.player.getBodyBox())) {
                Game.player.faceDir = isGreater(Game.player.attrs[8], this.attrs[8]);
                Game.player.flipFlag = flipBinary(this.attrs[16]);
                Game.player.setStatus((short) (23 + getFrameAlt()));
                int stepCount = Game.animations[this.attrs[6]].eventOf(this.attrs[7], this.frameOffset[0]);
                // The bonus is (stepCount - 1) * 20 from the animation event: an event of 1 adds
                // 0, and 3 adds 40 and also vibrates, since events above 2 trigger Game.vibrate.
                Game.player.canCollideWith(this, (stepCount - 1) * 20);
                if (stepCount > 2) {
                    Game.vibrate(1, 400);
                }
                this.attackInProgress = true;
            }
            areaAttack();
        }
    }

    /**
     * Applies a hit from param with extra damage param2 and returns true, unless flag 8192 makes
     * the enemy ignore it and return false.
     */
    public final boolean canCollideWith(Actor param, int param2) {
        if (hasFlag(8192)) {
            return false;
        }
        // Any hit ends patrol mode.
        if (this.stats[42] == 0) {
            this.stats[42] = 1;
        }
        // Example: hit points of 100, an attacker stats[8] of 30 and a param2 of 40 leave 30.
        this.stats[4] = (short) (this.stats[4] - (param.stats[8] + param2));
        Soldier.paused = true;
        // Each hit that leaves hit points at or below zero raises Soldier.killCount and, when
        // stats[45] is set, moves the actor named by stats[44] onto this position.
        if (this.stats[4] <= 0) {
            Soldier.killCount++;
            if (Collision.isNonZero(this.stats[45])) {
                Actor temp = Game.getActor(this.stats[44]);
                if (temp instanceof Enemy) {
                    Enemy en = (Enemy) temp;
                    en.setPosition(this.attrs[8], this.attrs[9]);
                }
            }
            // Status 20 keeps its own handling at zero hit points. The held blow's status switches
            // to 26 itself when its animation ends.
            if (this.attrs[3] != 20) {
                setStatus((short) 12);
                addFlag(16384);
            }
        }
        // The second pool ignores param2 and refills from stats[19] after more than 5 quiet ticks.
        // Example: with stats[19] at 30, three 10-point attacks spaced 5 ticks or less apart bring
        // it to 0 and force status 15. Spaced further apart, each hit starts again from 30 and
        // leaves 20. Statuses 12, 17, 18 and 20 are exempt.
        if (this.ticksSinceHit > 5) {
            this.stats[20] = this.stats[19];
        }
        this.ticksSinceHit = 0;
        this.stats[20] = (short) (this.stats[20] - param.stats[8]);
        if (this.stats[20] <= 0 && this.attrs[3] != 12 && this.attrs[3] != 17 && this.attrs[3] != 18 && this.attrs[3] != 20) {
            setStatus((short) 15);
        }
        return true;
    }

    /**
     * Gives the sector of the target point relative to this enemy's own position; with nDirs 8 it
     * is a code from 0 to 7.
     */
    private short dirFromDelta(int tx, int ty, int nDirs) {
        return angleSector(tx - this.attrs[8], ty - this.attrs[9], nDirs);
    }

    private static byte toDirectionCode(int dir) {
        return (byte) extractLowBit((short) dir);
    }

    // Maps the angle of (dx, dy) to one of eight direction codes.
    private static short angleSector(int dx, int dy, int nSectors) {
        int angle = Collision.angleOf(dx, dy);
        switch (nSectors) {
            // Each case is a 32-wide band: (16,48] gives 7, (48,80] gives 3, (80,112] gives 6,
            // (112,144] gives 0, (144,176] gives 4, (176,208] gives 2 and (208,240] gives 5. Any
            // other angle gives 1, and sector counts other than 8 return -1.
            case 8:
                if (16 < angle && angle <= 48) {
                    return (short) 7;
                }
                if (48 < angle && angle <= 80) {
                    return (short) 3;
                }
                if (80 < angle && angle <= 112) {
                    return (short) 6;
                }
                if (112 < angle && angle <= 144) {
                    return (short) 0;
                }
                if (144 < angle && angle <= 176) {
                    return (short) 4;
                }
                if (176 < angle && angle <= 208) {
                    return (short) 2;
                }
                if (208 < angle && angle <= 240) {
                    return (short) 5;
                }
                return (short) 1;
            default:
                return (short) -1;
        }
    }
}
