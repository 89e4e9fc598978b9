/*
 * Runs a fixed pool of 40 projectiles: create turns a typeTable row and the owner's type into flag
 * bits, allocate claims slot nextFree and marks the bullet's cell in tile-map layer 3, and
 * updateBullets moves every live slot each tick through hit tests, flight, landing, fuse and
 * impact phases. A slot is live while stats[0] holds its own index and free at -1; destroy frees
 * it, clears the marker and lowers count.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet {
    /**
     * Layout: 0 pool index or -1, 1 impact-phase flag, 2 flag bits, 3 animation, 4 current
     * sequence, 5 loop sequence or -1, 6 and 7 ground x and y, 8 height, 9 to 11 x, y and height
     * speeds, 14 value passed to canCollideWith, 16 fuse seconds or -1.
     */
    public int[] stats = new int[17];
    private Actor owner;
    private boolean flag1;
    public short[] position = new short[2];
    /**
     * Shared by all bullets: each create overwrites it from column 7, and checkHits adds it to the
     * status of every hit, whichever bullet scores it.
     */
    public static int damage;
    /**
     * Columns: start sequence, loop sequence, x speed, y speed, height speed, stats[16],
     * stats[14], damage.
     */
    public static final byte[][] typeTable = new byte[][]{
            {0, 1, 12, 0, 0, -1, 127, 2},
            {2, 3, 12, 0, 0, -1, 100, 0},
            {4, 5, 12, 0, 0, -1, 0, 0},
            {6, 7, 12, 0, 4, 0, 20, 6},
            {8, 9, 12, 0, 0, -1, 0, 2},
            {10, 11, 12, 0, 0, -1, 0, 0}
    };

    public static Bullet[] pool;
    /**
     * Slot that allocate takes next; 40 means the pool is full, and destroy lowers it to any lower
     * slot it frees.
     */
    private static int nextFree;
    public static int count;
    private int ticks;
    public int age;
    public int nextX;
    public int nextY;
    private int grenadeFlag;

    public static void destroyAll() {
        for (int i = 0; i < 40; ++i) {
            if (pool[i].stats[0] >= 0)
                pool[i].destroy();
        }
    }

    /**
     * flags indexes a typeTable row (0 to 5). Every mask has bit 1 (move without the blocked-tile
     * test) and bit 16 (hit Turret and Enemy2); an EnemyBrain owner adds 4 (hit players), a
     * Soldier adds 8 (hit EnemyBrain), any other owner adds both. flip adds 32 for a mirrored
     * sprite and negates x speed.
     */
    public static Bullet create(String weaponType, int flags, boolean flip, int x, int y, int z, Actor o) {
        int baseMask = 0;
        if (o instanceof EnemyBrain)
            baseMask = 21;
        else if (o instanceof Soldier)
            baseMask = 25;
        else
            baseMask = 29;

        // Row 3, flipped, Soldier owner: mask 57, sequences 6 and 7, x speed -12, height speed 4,
        // stats[16] 0, stats[14] 20, damage 6.
        damage = typeTable[flags][7];
        return createTimed(weaponType,
                flip ? (baseMask | 32) : baseMask, Game.bulletAnim, typeTable[flags][0], typeTable[flags][1],
                x, y, z,
                flip ? -typeTable[flags][2] : typeTable[flags][2],
                typeTable[flags][3], typeTable[flags][4], typeTable[flags][5],
                o, typeTable[flags][6]);
    }

    public static Bullet createTimed(String weaponType, int flags, int animFrame, int start, int loop,
                                     int x, int y, int z, int velX, int accY, int accZ, int grav, Actor o,
                                     int ttl) {
        Bullet b = allocate(weaponType, flags, animFrame, start, loop, x, y, z, velX, accY, accZ, grav, o);
        if (b != null) {
            b.stats[14] = ttl;
            b.stats[15] = 1;
            b.grenadeFlag = 0;
            b.flag1 = false;
            if (weaponType.equals("grenade"))
                b.grenadeFlag = 1;
        }

        return b;
    }

    private static Bullet allocate(String weaponType, int flags, int animFrame, int start, int loop,
                                   int x, int y, int z, int velX, int accY, int accZ, int grav, Actor o) {
        // Null when the pool is full or, for bit 2 bullets, when layer 1 at the spawn pixel is 0
        // or more.
        if (nextFree == 40)
            return null;
        else if ((flags & 2) == 2 && Game.tileMap.getLayerAtPixel((byte) 1, x, y) > -1)
            return null;

        Bullet b = pool[nextFree];
        b.stats[0] = nextFree;
        b.stats[1] = 0;
        b.stats[2] = flags;
        b.stats[3] = animFrame;
        b.stats[4] = start;
        b.stats[5] = loop;
        b.stats[6] = x;
        b.stats[7] = y;
        b.setPhysics(z, velX, accY, accZ);
        b.stats[16] = grav;
        b.owner = o;
        b.ticks = -1;
        // The cell under each live bullet holds -127 plus its index; each move and destroy reset
        // the old cell to 0.
        Game.tileMap.setLayerAtPixel((byte) 3, b.stats[6], b.stats[7], (byte) (-127 + b.stats[0]));
        ++nextFree;

        // Moves nextFree to the first free slot after the one just taken, or to 40 if none is
        // left.
        for (int i = nextFree; i < 40; ++i) {
            if (pool[i].stats[0] < 0) {
                nextFree = i;
                break;
            }

            ++nextFree;
        }

        ++count;
        return b;
    }

    /**
     * With no loop sequence the bullet is destroyed; otherwise it plays the loop and stats[1] = 1
     * sends it to the impact branch of updateBullets.
     */
    private void advance() {
        if (this.stats[5] == -1)
            this.destroy();
        else {
            this.stats[4] = this.stats[5];
            this.stats[1] = 1;
        }
    }

    private void destroy() {
        if (this.stats[0] < nextFree) {
            nextFree = this.stats[0];
            if (this.stats[0] < 0)
                System.out.println("destroy(): error!");
        }

        this.stats[0] = -1;
        this.owner = null;
        --count;
        Game.tileMap.setLayerAtPixel((byte) 3, this.stats[6], this.stats[7], (byte) 0);
    }

    private boolean isStopped() {
        return this.position[0] == 0 && this.position[1] == 0;
    }

    private void updateTrack() {
        Game.animations[this.stats[3]].advance(this.stats[4], this.position);
    }

    public final void paint(Graphics g, int x, int y) {
        int ny = y - this.stats[8];
        Game.animations[this.stats[3]].draw(g, this.stats[4], this.position[0], x, ny,
                (this.stats[2] & 32) == 32);
        if (this.ticks >= 0) {
            g.setColor(16711680);
            g.drawString(String.valueOf(this.ticks * Game.msPerTick / 1000), x, ny - 10,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void setPhysics(int z, int velX, int velY, int velZ) {
        this.stats[8] = z;
        this.stats[9] = velX;
        this.stats[10] = velY;
        this.stats[11] = velZ;
        this.age = 0;
    }

    /**
     * Returns true on landing. Steps scale with age, so they grow: x speed 12 moves 12 at age 1,
     * then 24 more at age 2 once updateBullets stores nextX.
     */
    private boolean move() {
        this.nextX = this.stats[6];
        this.nextY = this.stats[7];
        ++this.age;
        if (this.stats[9] != 0)
            this.nextX += this.stats[9] * this.age;
        if (this.stats[10] != 0)
            this.nextY += this.stats[10] * this.age;
        // Height changes by velZ*age minus 4*age*age; a grenade keeps falling while above ground
        // even with zero height speed. Height 0 and speed 4 give a change of 0 at age 1, so it
        // lands at once.
        if (this.stats[11] != 0 || this.stats[8] > 0 && this.grenadeFlag > 0) {
            this.stats[8] += this.stats[11] * this.age + (-8 * this.age * this.age >> 1);
            // Also lands when repeating the same change would reach zero or below.
            if (this.stats[8] <= 0 || this.stats[11] * this.age + (-8 * this.age * this.age >> 1) + this.stats[8] <= 0) {
                this.setPhysics(0, 0, 0, 0);
                return true;
            }
        }

        return false;
    }

    public static void updateBullets() {
        Bullet bullet;

        for (int i = 39; i >= 0; --i) {
            if (pool[i].stats[0] >= 0) {
                bullet = pool[i];
                bullet.updateTrack();
                if (bullet.ticks >= 0) {
                    // a fused bullet waits until its timer runs out
                    if (--bullet.ticks != -1)
                        continue;
                } else if (bullet.stats[1] == 1) {
                    // Impact phase: no movement, hits still apply each tick, and the slot is freed
                    // once the animation track returns to 0, 0.
                    checkHits(bullet);
                    if (bullet.isStopped()) {
                        bullet.destroy();
                    }
                    continue;
                } else if (!checkHits(bullet)) {
                    if (bullet.move()) {
                        // First landing bounces: height 30, x and y speed 2, height speed 3.
                        if (!bullet.flag1) {
                            bullet.flag1 = true;
                            bullet.setPhysics(30, 2, 2, 3);
                        } else {
                            if (bullet.stats[16] == -1) {
                                bullet.advance();
                                continue;
                            }

                            // Later landings start the fuse in ticks; a fuse of 0 runs out on the
                            // next tick and then falls through to advance.
                            bullet.ticks = bullet.stats[16] * 1000 / Game.msPerTick;
                        }
                    }

                    // Leaving mapRect, or a bit 2 bullet meeting a blocked tile, skips the move
                    // and falls through to advance.
                    if (!Collision.inRect(bullet.nextX, bullet.nextY, Game.mapRect)) {
                    } else if ((bullet.stats[2] & 1) == 1
                            || (bullet.stats[2] & 2) == 2
                            && !Game.tileMap.isBlocked(bullet.nextX, bullet.nextY)) {
                        Game.tileMap.setLayerAtPixel((byte) 3, bullet.stats[6], bullet.stats[7], (byte) 0);
                        bullet.stats[6] = bullet.nextX;
                        bullet.stats[7] = bullet.nextY;
                        Game.tileMap.setLayerAtPixel((byte) 3, bullet.stats[6], bullet.stats[7], (byte) (-127 + bullet.stats[0]));
                        continue;
                    }
                }

                bullet.advance();
            }
        }

    }

    /**
     * Tests the bullet's type 2 rect, raised by its height, against targets picked by flag bits;
     * each must lie within half a tile of the bullet's ground y and pass canAct. Every overlapping
     * player is hit, only the first EnemyBrain, and a Turret or Enemy2 returns at once.
     */
    private static boolean checkHits(Bullet b) {
        boolean collision;
        int i = 0;
        short[] rectA = Game.animations[b.stats[3]].getRect((byte) 2, b.stats[4], b.position[0]);
        Collision.offsetBox(rectA, b.stats[6], b.stats[7] - b.stats[8]);
        collision = false;
        if ((b.stats[2] & 4) == 4) {
            for (i = 0; i < Game.players.length; ++i) {
                Actor npcp = Game.players[i];
                short[] rectB = npcp.getBodyBox();
                if (Math.abs(Game.players[i].attrs[9] - b.stats[7]) < Game.tileMap.tileW >> 1 && Collision.overlaps(rectA, rectB)
                        && Game.players[i].canAct()) {
                    npcp.faceDir = Actor.isOne(b.stats[9] > 0 ? (short) 1 : (short) 0);
                    Game.players[i].setStatus((short) (23 + damage));
                    Game.players[i].canCollideWith(b.owner, b.stats[14]);
                    collision = true;
                }
            }
        }

        if ((b.stats[2] & 8) == 8) {
            for (i = 0; i < Game.npcCount; i++) {
                Actor npcp;
                if ((npcp = Game.actors[Game.npcIds[i]]) != null
                        && !npcp.hasFlag(8192) && npcp.canAct()
                        && Math.abs(npcp.attrs[9] - b.stats[7]) < Game.tileMap.tileW >> 1
                        && Collision.overlaps(rectA, npcp.getBodyBox())) {
                    if (npcp instanceof EnemyBrain) {
                        npcp.faceDir = Actor.isOne(b.stats[9] > 0 ? (short) 1 : (short) 0);
                        npcp.setStatus((short) (13 + damage));
                        npcp.canCollideWith(b.owner, b.stats[14]);
                        collision = true;
                        break;
                    }
                }
            }
        }

        if ((b.stats[2] & 16) == 16) {
            for (i = 0; i < Game.npcCount; i++) {
                Actor npcp;
                if ((npcp = Game.actors[Game.npcIds[i]]) != null
                        && !npcp.hasFlag(8192) && npcp.canAct()
                        && Math.abs(npcp.attrs[9] - b.stats[7]) < Game.tileMap.tileW >> 1
                        && Collision.overlaps(rectA, npcp.getBodyBox())) {
                    if (npcp instanceof Turret) {
                        npcp.faceDir = Actor.isOne(b.stats[9] > 0 ? (short) 1 : (short) 0);
                        npcp.canCollideWith(b.owner, b.stats[14]);
                        return true;
                    }

                    if (npcp instanceof Enemy2) {
                        npcp.faceDir = Actor.isOne(b.stats[9] > 0 ? (short) 1 : (short) 0);
                        npcp.canCollideWith(b.owner, b.stats[14]);
                        return true;
                    }
                }
            }
        }

        return collision;
    }

    static {
        pool = new Bullet[40];
        nextFree = 0;
        count = 0;

        for (int i = 0; i < 40; ++i) {
            pool[i] = new Bullet();
            pool[i].stats[0] = -1;
        }
    }
}
