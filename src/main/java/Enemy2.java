/*
 * Enemy driven by the status number in attrs[3]: updateByStatus dispatches each tick to a handler,
 * and setStatus resets the state timer, picks the frame from stateTable and takes the walking step
 * into stats[2]. A hit in canCollideWith lowers health in stats[4] and moves it to waking, hurt,
 * spit or defeated; defeated leads to retreat, which walks off screen and hides it. Status 100 is
 * a scripted walk to moveTargetX and moveTargetY. resetState must run first, since it allocates
 * stats before setStatus writes to it.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy2 extends Actor {
    public boolean attacked = false;
    /**
     * Row n gives the frame for status n; status 6 reuses frame 1, and status 100 has no row, so
     * refresh skips it.
     */
    public static final short[][] stateTable = {
            new short[]{0}, new short[]{1}, new short[]{2}, new short[]{3}, new short[]{4},
            new short[]{5}, new short[]{1}, new short[]{6}, new short[]{7}
    };

    public final void resetState() {
        // stats[4] is health and stats[5] its maximum for the health bar, stats[8] the attack
        // value passed to victims, stats[18] the percent chance of a spit reply, and stats[19]
        // picks the start: 0 patrols (status 2), anything else idles (status 0).
        this.stats = new short[20];
        this.faceDir = this.attrs[15];
        this.flipFlag = this.attrs[16];
        this.stats[8] = this.attrs[22];
        this.stats[4] = this.attrs[21];
        this.stats[5] = this.stats[4];
        this.stats[18] = this.attrs[23];
        this.stats[19] = this.attrs[24];
        if (this.stats[19] == 0)
            this.setStatus((short) 2);
        else
            this.setStatus((short) 0);
    }

    public final void bindAttributes(short[] attrData) {
        super.bindAttributes(attrData);
    }

    public final void refresh() {
        if (this.attrs[3] == 100)
            return;
        super.setFrameIndex(stateTable[this.attrs[3]][0]);
    }

    public final boolean updateByStatus() {
        if (this.checkLoaded())
            return false;

        ++this.stateTimer;
        if (this.isAtEdge())
            this.fireAttack();

        // Statuses: 0 idle, 1 waking, 2 patrol, 3 pounce, 4 and 5 hurt, 6 defeated, 7 retreat, 8
        // spit, 100 scripted walk.
        switch (this.attrs[3]) {
            case 0:
            default:
                break;

            case 1:
                this.wakeUp();
                break;

            case 2:
                this.onStatusOne();
                break;

            case 3:
                this.pounce();
                break;

            case 4:
            case 5:
                this.hurt();
                break;

            case 6:
                this.defeated();
                break;

            case 7:
                this.retreat();
                break;

            case 8:
                this.spitAttack();
                break;

            case 100:
                this.onStatusHundred();
        }

        if (this.isAtEdge() && !this.attacked)
            this.frameOffset[1] += this.getFrameCount();

        return false;
    }

    public final void onStatusOne() {
        if (this.isAtEdge() && this.advanceAndCheckRange())
            this.attackNearby();

        // Holds still for the first three ticks of the status before walking by stats[2].
        if (this.stateTimer > 3)
            this.moveBy(this.attrs[15], this.stats[2], this.stats[2]);

        // Player box is 10 wide and 20 tall above the feet; own box is 30 by 20 around its centre.
        short[] rectA = new short[]{(short) (Game.player.attrs[8] - 5), (short) (Game.player.attrs[9] - 20),
                (short) (Game.player.attrs[8] + 5), (short) Game.player.attrs[9]};
        short[] rectB = new short[]{(short) (this.attrs[8] - 15), (short) (this.attrs[9] - 10),
                (short) (this.attrs[8] + 15), (short) (this.attrs[9] + 10)};
        // The && binds first, so the second chance call can start a pounce even without overlap.
        if (Collision.overlaps(rectA, rectB) && Collision.chance(10, 100) || Collision.chance(10, 100))
            this.setStatus((short) 3);

        if (this.stats[2] <= 0)
            return;

        // More than 20 px past the left edge sets flipFlag and faceDir to 1, past the right edge
        // to 0, and either case snaps y to the player's; for viewRect[0] = 100, x = 70 is below 80
        // and takes the first branch.
        if (this.attrs[8] < Game.viewRect[0] - 20) {
            this.flipFlag = 1;
            this.faceDir = 1;
        } else if (this.attrs[8] > Game.viewRect[2] + 20) {
            this.flipFlag = 0;
            this.faceDir = 0;
        } else {
            return;
        }

        this.syncFlipState();
        this.syncDirection();
        this.attrs[9] = Game.player.attrs[9];
    }

    private void retreat() {
        this.flipFlag = 0;
        this.faceDir = 0;
        this.syncFlipState();
        this.syncDirection();
        this.moveBy(this.attrs[15], this.stats[2], this.stats[2]);
        // 40 px beyond the view it hides with flag 8192 and drops flags 16 and 8, which canAct
        // needs.
        if (this.attrs[8] < Game.viewRect[0] - 40 || this.attrs[8] > Game.viewRect[2] + 40) {
            this.addFlag(8192);
            this.removeFlag(16);
            this.removeFlag(8);
        }
    }

    private void wakeUp() {
        if (this.isFrameIdle())
            this.setStatus((short) 2);
    }

    private void spitAttack() {
        if (this.isFrameIdle())
            this.setStatus((short) 2);
    }

    private void defeated() {
        if (this.isFrameIdle())
            this.setStatus((short) 7);
    }

    private void hurt() {
        if (this.isFrameIdle())
            this.setStatus((short) 2);

        this.moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    private void pounce() {
        int diff;
        if (this.isAtEdge() && this.advanceAndCheckRange()) {
            // An event value above 1 on the current frame also calls Game.vibrate.
            if ((diff = Game.animations[this.attrs[6]].eventOf(this.attrs[7], this.frameOffset[0])) > 1)
                Game.vibrate(2, 1200);

            this.attackNearby();
        }

        if (this.isFrameIdle())
            this.setStatus((short) 2);

        this.moveBy(this.attrs[15], this.stats[2], this.stats[2]);
    }

    public final void onStatusHundred() {
        this.approachTarget();
    }

    private void approachTarget() {
        int dir = 1;
        // Horizontal gaps are closed before vertical ones: 1 raises x, 0 lowers it, 3 raises y, 2
        // lowers it; with both equal dir stays 1.
        if (this.attrs[8] < this.moveTargetX) {
            dir = 1;
        } else if (this.attrs[8] > this.moveTargetX) {
            dir = 0;
        } else if (this.attrs[9] < moveTargetY) {
            dir = 3;
        } else if (this.attrs[9] > moveTargetY) {
            dir = 2;
        }

        if (dir != this.attrs[15]) {
            this.setDirection((short) dir);
            this.flipFlag = extractLowBit((short) dir);
            this.syncFlipState();
        }

        // moveStep counts blocked moves; four of them end the walk.
        if (!this.moveBy(this.attrs[15], 0, 0))
            ++moveStep;

        // Snaps to the target when posX or posY has passed it in the travel direction.
        switch (this.attrs[15]) {
            case 0:
                if (posX < this.moveTargetX)
                    this.attrs[8] = this.moveTargetX;
                break;

            case 1:
                if (posX > this.moveTargetX)
                    this.attrs[8] = this.moveTargetX;
                break;

            case 2:
                if (posY < moveTargetY)
                    this.attrs[9] = moveTargetY;
                break;

            case 3:
                if (posY > moveTargetY)
                    this.attrs[9] = moveTargetY;
        }

        // Ending the walk resets the status to 0 and the direction to moveTargetZ; a pending flag
        // 2048 also lowers pressCount.
        if (moveStep >= 4 || this.attrs[8] == this.moveTargetX && this.attrs[9] == moveTargetY) {
            this.setStatus((short) 0);
            this.setDirection(moveTargetZ);
            this.flipFlag = extractLowBit(moveTargetZ);
            this.syncFlipState();
            if (this.hasFlag(2048)) {
                this.removeFlag(2048);
                --pressCount;
            }
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        Animation anim = this.getAnimation();
        if (anim == null)
            return;
        else {
            anim.draw(g, this.attrs[7], this.frameOffset[0], camX, camY, this.attrs[16] == 0);
            if (!this.hasFlag(8192)) {
                this.paintPopups(g, camX, camY);
                this.paintPendingIcon(g, camX, camY - 50);
                this.paintMessages(g, camX, camY - 55);
            }

            // Health bar shows only in hurt, spit and retreat states, its last argument true for
            // retreat.
            if (this.attrs[3] == 4 || this.attrs[3] == 5 || this.attrs[3] == 8 || this.attrs[3] == 7)
                Game.drawHealthBar(g, this.attrs[0], this.stats[4], this.stats[5], this.attrs[3] == 7);
        }
    }

    public final byte[][] getFrames() {
        return null;
    }

    public final boolean canAct() {
        // Hurt states 4 and 5 accept hits again only near their end: with length 10 and 8 steps
        // done, 2 remain, which is below 3.
        if (this.stats != null && this.stats[4] == -1)
            return false;
        else if (this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.attrs[3] != 1
                && this.attrs[3] != 6 && this.attrs[3] != 7 && (this.attrs[3] != 4 ||
                (this.getAnimLength() - this.getAnimSteps()) < 3) && (this.attrs[3] != 5 ||
                this.getAnimLength() - this.getAnimSteps() < 3))
            return true;
        else
            return false;
    }

    public final boolean canMove() {
        return false;
    }

    public final void setStatus(short newStatus) {
        this.prevStatus = this.attrs[3];
        this.attrs[3] = newStatus;
        this.stateTimer = 0;
        this.syncFlipState();
        this.syncDirection();
        this.refresh();
        // Read after refresh, so it follows the new status; walking handlers pass it to moveBy as
        // the step.
        this.stats[2] = (short) this.getFrameTime();
    }

    private boolean attackNearby() {
        this.attacked = false;
        // Unlike a bullet, hits every overlapping player and NPC, not only the first.
        short[] rectA = this.getBlowBox();
        if (Game.player != null && !Game.player.hasFlag(8192) && Game.player.canAct()
                && this.isNear(Game.player) && Collision.overlaps(rectA, Game.player.getBodyBox())) {
            Actor playerp = Game.player;
            playerp.faceDir = isGreater(playerp.attrs[8], this.attrs[8]);
            // Players get status 23 and EnemyBrain NPCs 13, each plus getFrameAlt; Turrets only
            // receive canCollideWith.
            playerp.setStatus((short) (23 + this.getFrameAlt()));
            playerp.canCollideWith(this, this.stats[8]);
            this.attacked = true;
        }

        for (int i = 0; i < Game.npcCount; ++i) {
            Actor npcp;
            if ((npcp = Game.getActor(Game.npcIds[i])) != null && !npcp.hasFlag(8192) && npcp.canAct() &&
                    this.isNear(npcp) && Collision.overlaps(rectA, npcp.getBodyBox())) {
                if (npcp instanceof EnemyBrain) {
                    npcp.faceDir = isGreater(npcp.attrs[8], this.attrs[8]);
                    npcp.setStatus((short) (13 + this.getFrameAlt()));
                    npcp.canCollideWith(this, this.stats[8]);
                    this.attacked = true;
                }

                if (npcp instanceof Turret) {
                    npcp.faceDir = isGreater(npcp.attrs[8], this.attrs[8]);
                    npcp.canCollideWith(this, this.stats[8]);
                    this.attacked = true;
                }
            }
        }

        return this.attacked;
    }

    public final boolean canCollideWith(Actor attacker, int damage) {
        // Returns false only when hidden; once health is below 0 a hit still returns true but
        // changes nothing.
        if (this.hasFlag(8192))
            return false;
        else {
            if (this.stats[4] >= 0) {
                // Damage is the attacker's stats[8] plus the passed value: 50 health, stats[8] 5
                // and 20 passed leave 25.
                this.stats[4] -= attacker.stats[8] + damage;
                short next;
                if (this.stats[4] <= 0) {
                    next = 6;
                } else if (this.attrs[3] == 0) {
                    next = 1;
                } else {
                    this.faceDir = isGreater(this.attrs[8], attacker.attrs[8]);
                    this.syncDirection();
                    if (Collision.chance(this.stats[18], 100))
                        next = 8;
                    else if (attacker.getFrameAlt() < 2)
                        next = 4;
                    else
                        next = 5;
                }
                this.setStatus(next);
            }

            return true;
        }
    }
}
