/*
 * Drives whole games through the Phone test class and checks what the soldier's dealings with
 * items, weapons, bullets, grenades and the beast do. Each test presses keys, runs ticks, then
 * reads actor attrs, stats and flags, the score and screen pixels. Every test starts a new game
 * from the main menu with FIRE, sets flag 8192 on actors 2 to 5, and lets 40 ticks run before its
 * own steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class CastTest {
    /**
     * The player actor of the game that FIRE started, taken from Game.player.
     */
    private Soldier soldier;

    @Before
    public void newGame() throws Exception {
        // Phone.start empties the menu stack, releases the last game and pushes the main menu, so
        // each test starts from the same state.
        Phone.start();
        // FIRE on the first main-menu option starts a game, which fills Game.player.
        Phone.press(Canvas.FIRE);
        soldier = Game.player;
        for (int id = 2; id <= 5; id++) {
            Game.actors[id].addFlag(8192); // the enemies stay out unless a test brings one in
        }
        // Forty ticks run past the opening path scene, which blocks the controls for its first
        // ticks.
        Phone.tick(40);
    }

    /**
     * Puts the soldier at the centre of the item's box from attrs 10..13, then runs one tick so
     * the game sees him there; a box x 100..116, y 40..56 puts him at (108, 48).
     */
    private Enemy standOn(int id) {
        Enemy item = (Enemy) Game.actors[id];
        soldier.setPosition((short) ((item.attrs[10] + item.attrs[12]) / 2), (short) ((item.attrs[11] + item.attrs[13]) / 2));
        Phone.tick(1);
        return item;
    }

    /**
     * Clears flag 8192 on the actor and places it dx pixels right of the soldier at his y
     * (attrs[9]), then runs one tick.
     */
    private void bringIn(int id, int dx) {
        Actor a = Game.actors[id];
        a.removeFlag(8192);
        a.setPosition((short) (soldier.attrs[8] + dx), soldier.attrs[9]);
        Phone.tick(1);
    }

    @Test
    public void aHealAtFullHealthScoresTenTimesAndVanishes() {
        Enemy heal = standOn(7);
        Phone.press(Canvas.FIRE);
        assertEquals(500, Soldier.score);
        assertTrue(heal.hasFlag(8192));
        assertEquals(0, heal.stats[2]);
        assertEquals(19, soldier.attrs[3]);
    }

    @Test
    public void aHealAddsHitPointsAndAScoreItemPoints() {
        // Hit points are lowered to 100 so that the heal has room to add 50; pressing '5' takes
        // the item as FIRE does.
        soldier.stats[4] = 100;
        standOn(7);
        Phone.press('5');
        assertEquals(150, soldier.stats[4]);
        // Ten ticks pass before item 9, whose pick-up must add 500 to the score.
        Phone.tick(10);
        standOn(9);
        Phone.press(Canvas.FIRE);
        assertEquals(500, Soldier.score);
    }

    @Test
    public void aWeaponIsTakenUpFiresAndIsThrownWhenUsedUp() {
        Enemy gun = standOn(8);
        Phone.press(Canvas.FIRE);
        // After the pick-up, soldier.weapon is the item itself, and the item's attrs[3] is 3.
        assertSame(gun, soldier.weapon);
        assertEquals(3, gun.attrs[3]);
        Phone.tick(10);
        // stats[15] counts the gun's shots: one FIRE and two ticks must use one and add one bullet
        // to Bullet.count.
        int shots = gun.stats[15];
        int before = Bullet.count;
        Phone.press(Canvas.FIRE);
        Phone.tick(2);
        assertEquals(shots - 1, gun.stats[15]);
        assertEquals(before + 1, Bullet.count);
        // the HUD bar of its uses, under the soldier's
        int[] screen = Phone.paint();
        // Pixel (3, 15) of the 176-pixel-wide screen must show the bar colour 0x20a0ff.
        assertEquals(0x20a0ff, screen[15 * 176 + 3]);
        // With stats[15] at 0, the next FIRE must throw the gun: flag 8192 set, and soldier.weapon
        // null.
        gun.stats[15] = 0;
        Phone.tick(10);
        Phone.press(Canvas.FIRE);
        Phone.tick(2);
        assertTrue("thrown", gun.hasFlag(8192));
        assertNull(soldier.weapon);
    }

    @Test
    public void aWeaponIsLetGoOnAHitWhenItsAttrsSaySo() {
        Enemy gun = standOn(8);
        Phone.press(Canvas.FIRE);
        // Status 25 set on the soldier must let go of the gun, whose attrs[3] goes back to 1.
        soldier.setStatus((short) 25);
        assertNull(soldier.weapon);
        assertEquals(1, gun.attrs[3]);
    }

    @Test
    public void aFallenEnemyDropsItsItemWhereItFell() {
        // Item 6 starts without flag 8; after the walker at 1 hit point takes the soldier's blow,
        // the item must gain flag 8 within 16 pixels of the walker's x.
        EnemyBrain walker = (EnemyBrain) Game.actors[2];
        bringIn(2, 60);
        Enemy drop = (Enemy) Game.actors[6];
        assertFalse(drop.hasFlag(8));
        walker.stats[4] = 1;
        walker.canCollideWith(soldier, 0);
        Phone.tick(3);
        assertTrue(drop.hasFlag(8));
        // The tolerance of 16 allows the drop to be moved to a free cell nearby, as
        // anItemPutOnABlockedCellFindsAFreeOneNearby checks.
        assertEquals(walker.attrs[8], drop.attrs[8], 16);
    }

    @Test
    public void bulletsFlyAndHitTheSoldierOnTheSameDepth() {
        EnemyBrain shooter = (EnemyBrain) Game.actors[4];
        // The bullet starts 40 pixels right of the soldier at his y, and each tick moves its
        // stats[6] 12 to the left: 40, 28, 16, 4, -8, so it reaches him within the four ticks that
        // follow.
        Bullet b = Bullet.create("test", 1, true, soldier.attrs[8] + 40, soldier.attrs[9], 20, shooter);
        int x = b.stats[6];
        Phone.tick(1);
        assertEquals(x - 12, b.stats[6]);
        int hp = soldier.stats[4];
        Phone.tick(4);
        assertTrue(soldier.stats[4] < hp);
        // The second bullet is 20 pixels lower and must pass him: his hit points stay the same,
        // and its x ends up left of his.
        Bullet missed = Bullet.create("test", 1, true, soldier.attrs[8] + 40, soldier.attrs[9] + 20, 20, shooter);
        hp = soldier.stats[4];
        // The cooldown and status left by the first hit are reset before the miss is checked.
        Soldier.cooldown = -1;
        soldier.setStatus((short) 0);
        Phone.tick(5);
        assertEquals(hp, soldier.stats[4]);
        assertTrue(missed.stats[6] < soldier.attrs[8]);
    }

    @Test
    public void aGrenadeBouncesWaitsOutItsFuseAndBursts() {
        Bullet g = Bullet.createTimed("grenade", 25, 4, 3, -1, soldier.attrs[8], soldier.attrs[9], 20, 7, 0, 18, 1, soldier, 100);
        int bounced = -1;
        int fused = -1;
        // The loop stops after 60 ticks or once stats[0] goes negative. bounced keeps the first
        // tick where stats[8] is 30, and fused keeps the first tick where stats[8] and stats[9]
        // are both 0, which must come later.
        for (int i = 0; i < 60 && g.stats[0] >= 0; i++) {
            Phone.tick(1);
            if (bounced < 0 && g.stats[8] == 30) {
                bounced = i;
            }
            if (fused < 0 && g.stats[9] == 0 && g.stats[8] == 0) {
                fused = i;
            }
        }
        assertTrue(bounced >= 0);
        assertTrue(fused > bounced);
        assertEquals(-1, g.stats[0]);
    }

    @Test
    public void theBeastWalksInPouncesAndRunsOffWhenBeaten() {
        Enemy2 beast = (Enemy2) Game.actors[5];
        soldier.setPosition((short) 300, soldier.attrs[9]); // the view scrolled on: room to run off
        // The beast starts 80 pixels right of him, and after six ticks its x must be smaller.
        bringIn(5, 80);
        int x = beast.attrs[8];
        Phone.tick(6);
        assertTrue(beast.attrs[8] < x);
        boolean pounced = false;
        // It waits up to 200 ticks for the beast's attrs[3] to reach 3.
        for (int i = 0; i < 200 && !pounced; i++) {
            Phone.tick(1);
            pounced = beast.attrs[3] == 3;
        }
        assertTrue(pounced);
        // At 1 hit point, the soldier's blow must put it in status 6. Within 200 ticks it must
        // then have flag 8192 and stand more than 40 pixels left of the view's left edge,
        // viewRect[0].
        beast.stats[4] = 1;
        beast.canCollideWith(soldier, 0);
        assertEquals(6, beast.attrs[3]);
        for (int i = 0; i < 200 && !beast.hasFlag(8192); i++) {
            Phone.tick(1);
        }
        assertTrue(beast.hasFlag(8192));
        assertTrue(beast.attrs[8] < Game.viewRect[0] - 40);
    }

    @Test
    public void aHurtSetByAnotherActorLastsPastTheNextTick() {
        // A bullet from actor 4 hits the soldier. The loop stops at the tick his hit points drop,
        // and one tick later his status must still be within 23..25.
        Bullet.create("test", 1, true, soldier.attrs[8] + 40, soldier.attrs[9], 20, (EnemyBrain) Game.actors[4]);
        int hp = soldier.stats[4];
        for (int i = 0; i < 10 && soldier.stats[4] == hp; i++) {
            Phone.tick(1);
        }
        Phone.tick(1);
        assertTrue(soldier.attrs[3] >= 23 && soldier.attrs[3] <= 25);
        // his blow on the beast: its hurt status and health bar
        Phone.tick(20);
        Enemy2 beast = (Enemy2) Game.actors[5];
        bringIn(5, 24); // out of its reach: it moves after three ticks in status 2
        beast.setStatus((short) 2);
        // With stats[18] at 0, the blow in status 2 must give status 4 or 5, whereas with 100 in
        // the last test it gives 8.
        beast.stats[18] = 0;
        hp = beast.stats[4];
        Phone.press(Canvas.FIRE);
        for (int i = 0; i < 5 && beast.stats[4] == hp; i++) {
            Phone.tick(1);
        }
        Phone.tick(1);
        assertTrue(beast.attrs[3] == 4 || beast.attrs[3] == 5);
        // Pixel (96, 4) must show 0xff2020 once the beast is hurt.
        assertEquals(0xff2020, Phone.paint()[4 * 176 + 96]);
    }

    @Test
    public void theLifeItemAddsALife() {
        // Holding LEFT and UP for 8 ticks, then UP alone for 4, brings the soldier to the life
        // item, actor 20. FIRE must then raise stats[20] to 11 and set flag 8192 on the item.
        Phone.hold(Canvas.LEFT);
        Phone.hold(Canvas.UP);
        Phone.tick(8);
        Phone.release(Canvas.LEFT);
        Phone.tick(4);
        Phone.release(Canvas.UP);
        Phone.tick(2);
        Phone.press(Canvas.FIRE);
        assertEquals(11, soldier.stats[20]);
        assertTrue(Game.actors[20].hasFlag(8192));
    }

    @Test
    public void aBulletThatMeetsTheTurretLandsThere() {
        Actor turret = Game.actors[10];
        // The soldier fires a bullet 30 pixels left of the turret, actor 10, at its y; within
        // three ticks the bullet's stats[1] must be 1.
        Bullet b = Bullet.create("test", 1, false, turret.attrs[8] - 30, turret.attrs[9], 10, soldier);
        Phone.tick(3);
        assertEquals(1, b.stats[1]);
    }

    @Test
    public void anEffectShowsOnWaterAndHidesOffIt() {
        // Cell (13, 9) of 16-pixel cells, at y 152, shows effect 8 looping (repeatCount -1) on
        // frame 6, and on frame 7 in status 5. At (60, 120) its repeatCount must be 0.
        soldier.setPosition((short) (13 * 16), (short) (9 * 16 + 8));
        Phone.tick(1);
        assertEquals(-1, soldier.effects[8].repeatCount);
        assertEquals(6, soldier.effects[8].frameIndex);
        soldier.setStatus((short) 5);
        assertEquals(7, soldier.effects[8].frameIndex);
        soldier.setPosition((short) 60, (short) 120);
        Phone.tick(1);
        assertEquals(0, soldier.effects[8].repeatCount);
    }

    @Test
    public void frameEventsSwitchTheirEffectsAndFifteenClearsThem() {
        Phone.press('1'); // frame 1 of this special flashes red
        Phone.tick(2);
        assertTrue(Actor.redFlash);
        Phone.tick(10);
        Phone.press('3'); // this one slows the frames
        Phone.tick(2);
        assertEquals(150, Game.frameDelay);
        // Event 15 must clear the red flash and put frameDelay back to 70.
        Actor.applyFrameEvent(15);
        assertFalse(Actor.redFlash);
        assertEquals(70, Game.frameDelay);
    }

    @Test
    public void thePoolHoldsFortyAndReusesTheFirstFreeSlot() {
        // Forty creates fill the pool, and a forty-first returns null. After destroyAll, the count
        // is 0 and the next create reuses pool[0].
        Bullet[] made = new Bullet[40];
        for (int i = 0; i < 40; i++) {
            made[i] = Bullet.create("test", 0, false, 100, 150, 10, soldier);
            assertNotNull(made[i]);
        }
        assertNull(Bullet.create("test", 0, false, 100, 150, 10, soldier));
        Bullet.destroyAll();
        assertEquals(0, Bullet.count);
        assertSame(Bullet.pool[0], Bullet.create("test", 0, false, 100, 150, 10, soldier));
        for (int k = 1; k < 16; k++) { // sixteen in view, each in a cell of its own
            // k % 8 and k / 8 set the bullets in two rows of 16-pixel steps from cameraX + 8, with
            // the second row 32 pixels lower; k = 9 lands at cameraX + 24, y - 8. The tick and the
            // paint must not throw.
            Bullet.create("test", 0, false, Game.cameraX + 8 + 16 * (k % 8), soldier.attrs[9] - 40 + 32 * (k / 8), 10, soldier);
        }
        Phone.tick(1);
        Phone.paint();
    }

    @Test
    public void anItemPutOnABlockedCellFindsAFreeOneNearby() {
        Enemy heal = (Enemy) Game.actors[7];
        heal.setPosition((short) (8 * 16 + 4), (short) (6 * 16 + 4)); // a crate
        // The item must end up on an unblocked cell no more than 16 pixels from the crate in
        // either axis, with flags 8 and 16 set.
        assertFalse(Game.tileMap.isBlocked(heal.attrs[8], heal.attrs[9]));
        assertEquals(8 * 16 + 4, heal.attrs[8], 16);
        assertEquals(6 * 16 + 4, heal.attrs[9], 16);
        assertTrue(heal.hasFlag(8) && heal.hasFlag(16));
    }

    @Test
    public void anItemWithoutUsesLeftDoesNothing() {
        Enemy coin = standOn(9);
        // With stats[2] at 0, pickUp must leave the score at 0 and set no flag 8192.
        coin.stats[2] = 0;
        coin.pickUp(soldier);
        assertEquals(0, Soldier.score);
        assertFalse(coin.hasFlag(8192));
    }

    @Test
    public void theBeastSpitsOrStaggersByChanceAndTheBlowsVariant() {
        Enemy2 beast = (Enemy2) Game.actors[5];
        beast.removeFlag(8192);
        // A beast in status 0 hit by the soldier goes to status 1; in status 2 with stats[18] at
        // 100 it goes to 8. canCollideWith(soldier, 3) must then take soldier.stats[8] + 3 hit
        // points.
        beast.setStatus((short) 0);
        beast.canCollideWith(soldier, 0);
        assertEquals("an idle beast is bitten into status 1", 1, beast.attrs[3]);
        beast.setStatus((short) 2);
        beast.stats[18] = 100;
        beast.canCollideWith(soldier, 0);
        assertEquals(8, beast.attrs[3]);
        int hp = beast.stats[4];
        beast.canCollideWith(soldier, 3);
        assertEquals(hp - soldier.stats[8] - 3, beast.stats[4]);
    }
}
