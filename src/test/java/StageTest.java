/*
 * Plays the game through the Phone harness: each test presses, holds and releases keys, advances
 * play by ticks, then checks statuses in attrs[3], positions in attrs[8] and attrs[9], hit points,
 * lives, score and the painted screen. Game state is static (Game.player, Game.actors,
 * Soldier.score, Soldier.cooldown), so newGame rebuilds it before every test, and a test that
 * restarts mid-way must re-read Game.actors. Many tests write fields directly to reach a case that
 * random play would reach only by chance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class StageTest {
    /**
     * The same object the game moves, so reading its arrays after a tick shows that tick's
     * changes.
     */
    private Soldier soldier;

    @Before
    public void newGame() throws Exception {
        Phone.start();
        Phone.press(Canvas.FIRE); // 新游戏
        soldier = Game.player;
        // The same flag is asserted on an enemy once it has fallen and is no longer drawn; setting
        // it here on actors 4 and 5 before the first tick keeps them away from the soldier.
        Game.actors[4].addFlag(8192); // the shooter and the beast stay out of these
        Game.actors[5].addFlag(8192);
        // The assertion below proves the entrance has finished: status 0 is the one the soldier
        // returns to after a hold and after a lost life.
        Phone.tick(40); // the opening scene, then the entrance at the screen's centre
        assertEquals(0, soldier.attrs[3]);
    }

    @Test
    public void newGameDrawsTheMapAndTheActorsThroughTheirCells() {
        // Column 88 is the centre of the 176-pixel rows that paint returns; after a lost life the
        // same offset is checked against Game.cameraX.
        assertEquals(88, soldier.attrs[8]);
        int[] screen = Phone.paint();
        // Reads row 100 at column 1, or at column 17 one tile over, so either of two neighbouring
        // cells may show the floor colour.
        assertEquals("a floor tile", 0x4a7a3a, screen[100 * 176 + 1] == 0x4a7a3a ? 0x4a7a3a : screen[100 * 176 + 17]);
        assertEquals("the soldier's sheet at its foot point", 0x3070ff, screen[(soldier.attrs[9] - 10) * 176 + 88]);
        // Layer 1 holds -2 or less in a cell where actors stand; -v - 2 picks a slot of five
        // entries in spriteIndices, so v = -2 reads from index 0.
        int v = Game.tileMap.getLayerAtPixel((byte) 1, soldier.attrs[8], soldier.attrs[9]);
        assertTrue(v <= -2);
        assertEquals(soldier.attrs[1], TileMap.spriteIndices[(-v - 2) * 5]);
    }

    @Test
    public void arrowsWalkAndTheCameraFollows() {
        Game.actors[2].addFlag(8192); // the brawlers too, that come up and would be grabbed
        Game.actors[3].addFlag(8192);
        Phone.hold(Canvas.RIGHT);
        Phone.tick(10);
        Phone.release(Canvas.RIGHT);
        assertTrue(soldier.attrs[8] > 110);
        // The camera trails the soldier by the 88-pixel centre offset, within 4 pixels.
        assertEquals(soldier.attrs[8] - 88, Game.cameraX, 4);
        int y = soldier.attrs[9];
        Phone.hold('2'); // up, into the wall
        Phone.hold('6'); // and right: a diagonal
        Phone.tick(30);
        Phone.release('2');
        Phone.release('6');
        assertTrue(soldier.attrs[9] < y);
        assertTrue("the wall's collision tiles stop it", soldier.attrs[9] >= 64);
    }

    @Test
    public void solidActorsAndTheViewBlock() {
        Actor enemy = Game.actors[3];
        // Starts 62 pixels ahead of the soldier's starting column, on the same row.
        enemy.setPosition((short) 150, soldier.attrs[9]);
        enemy.removeFlag(512); // one that cannot be grabbed
        enemy.setStatus((short) 0);
        Phone.hold(Canvas.RIGHT);
        Phone.tick(12);
        Phone.release(Canvas.RIGHT);
        // The soldier stops 14 to 21 pixels short of the enemy instead of passing through it.
        assertTrue("the bodies touch", soldier.attrs[8] <= enemy.attrs[8] - 14 && soldier.attrs[8] > enemy.attrs[8] - 22);
        Phone.hold(Canvas.LEFT);
        Phone.tick(40);
        Phone.release(Canvas.LEFT);
        // Forty ticks left are more than enough to reach viewRect[0], which the soldier must not
        // cross.
        assertTrue(soldier.attrs[8] >= Game.viewRect[0]);
    }

    @Test
    public void twoTapsRun() {
        // A press lasts one tick; the hold a tick later counts as the second tap, which gives
        // status 2.
        Phone.press(Canvas.RIGHT);
        Phone.tick(1);
        Phone.hold(Canvas.RIGHT);
        Phone.tick(2);
        assertEquals(2, soldier.attrs[3]);
        int x = soldier.attrs[8];
        Phone.tick(1);
        Phone.release(Canvas.RIGHT);
        // While running, one tick moves 8 pixels.
        assertEquals(8, soldier.attrs[8] - x);
    }

    @Test
    public void blowsChainAndHurtAnEnemy() {
        EnemyBrain enemy = (EnemyBrain) Game.actors[3];
        enemy.setPosition((short) (soldier.attrs[8] + 20), soldier.attrs[9]);
        enemy.setStatus((short) 0); // it waits before it comes on
        enemy.stats[18] = 0; // no blocking
        int hp = enemy.stats[4];
        Phone.press(Canvas.FIRE);
        // FIRE starts the blow at once, before any tick.
        assertEquals(5, soldier.attrs[3]);
        Phone.tick(2);
        assertTrue(enemy.stats[4] < hp);
        assertTrue(enemy.attrs[3] >= 13 && enemy.attrs[3] <= 16);
        // After one hit the score is written as 2 + 2; the tenth-hit case below adds 100 and 10 *
        // 2 to that first 2.
        assertEquals(2 + 2, Soldier.score);
        // Within the chain, '5' leads to status 6, the next blow.
        Phone.press('5');
        Phone.tick(4);
        assertEquals(6, soldier.attrs[3]);
    }

    @Test
    public void specialsCostAFifthOfTheEnergy() {
        int energy = soldier.stats[6];
        Phone.press('1');
        assertEquals(11, soldier.attrs[3]);
        // The cost is a fifth of stats[7]: with stats[7] at 100, pressing '1' takes 20 from
        // stats[6].
        assertEquals(energy - soldier.stats[7] / 5, soldier.stats[6]);
        // With stats[6] emptied, pressing '9' must not reach status 9.
        soldier.stats[6] = 0;
        Phone.tick(10);
        Phone.press('9');
        assertFalse(9 == soldier.attrs[3]);
    }

    // Walks right into the brawler until he holds it.
    private EnemyBrain grabTheBrawler() {
        EnemyBrain enemy = (EnemyBrain) Game.actors[3];
        enemy.setPosition((short) (soldier.attrs[8] + 30), soldier.attrs[9]);
        Phone.hold(Canvas.RIGHT);
        for (int i = 0; i < 60 && soldier.attrs[3] != 14; i++) {
            Phone.tick(1);
        }
        Phone.release(Canvas.RIGHT);
        assertEquals(14, soldier.attrs[3]);
        assertEquals(10, enemy.attrs[3]);
        return enemy;
    }

    @Test
    public void walkingIntoAnEnemyGrabsIt() {
        grabTheBrawler();
        // Thirty-two ticks let the hold run out.
        Phone.tick(32);
        assertEquals(0, soldier.attrs[3]);
    }

    @Test
    public void fireWhileHoldingStrikesTheHeldEnemy() {
        EnemyBrain enemy = grabTheBrawler();
        int hp = enemy.stats[4];
        Phone.press(Canvas.FIRE);
        // FIRE while holding leads to status 18, and four ticks later the held enemy is in status
        // 20.
        assertEquals(18, soldier.attrs[3]);
        Phone.tick(4);
        assertTrue(enemy.stats[4] < hp);
        assertEquals(20, enemy.attrs[3]);
    }

    @Test
    public void afterTheHoldHeWalksAway() {
        grabTheBrawler();
        Phone.tick(32);
        int x = soldier.attrs[8];
        Phone.hold(Canvas.LEFT);
        Phone.tick(6);
        Phone.release(Canvas.LEFT);
        // At least 12 pixels in 6 ticks, so the released enemy does not stop him.
        assertTrue(soldier.attrs[8] <= x - 12);
        assertFalse("the same enemy is not grabbed again", soldier.attrs[3] == 14);
    }

    @Test
    public void twoArrowsPressedTogetherWalkADiagonal() {
        int x = soldier.attrs[8];
        int y = soldier.attrs[9];
        Phone.hold(Canvas.LEFT);
        // Both arrows go down before the tick, so the first tick reads them together; each axis
        // moves at most 16 pixels in 4 ticks.
        Phone.hold(Canvas.DOWN); // in the same tick as the first
        Phone.tick(4);
        Phone.release(Canvas.LEFT);
        Phone.release(Canvas.DOWN);
        assertEquals(1, soldier.attrs[3]);
        assertTrue(soldier.attrs[8] < x && soldier.attrs[8] >= x - 16);
        assertTrue(soldier.attrs[9] > y && soldier.attrs[9] <= y + 16);
    }

    // Ticks until his health drops, at most n ticks.
    private boolean struckWithin(int n) {
        // hp is re-read after every tick, so a drop within any single tick counts.
        for (int i = 0, hp = soldier.stats[4]; i < n; i++, hp = soldier.stats[4]) {
            Phone.tick(1);
            if (soldier.stats[4] < hp) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void brawlersComeUpAndStrikeAgainAfterALostLife() throws Exception {
        // @Before runs once per test, so each later game is started here by hand.
        for (int game = 0; game < 12; game++) { // their choices are random
            if (game > 0) {
                newGame();
            }
            assertTrue("game " + game + ": a brawler strikes", struckWithin(300));
            // stats[20] starts at 10; wait up to 600 ticks for a life to be lost.
            for (int i = 0; i < 600 && soldier.stats[20] == 10; i++) {
                Phone.tick(1);
            }
            assertEquals(9, soldier.stats[20]);
            for (int i = 0; i < 100 && soldier.attrs[3] != 0; i++) {
                Phone.tick(1); // the fall, then the entrance
            }
            // The new life comes back at the camera's centre column.
            assertEquals(Game.cameraX + 88, soldier.attrs[8]);
            assertTrue("game " + game + ": they strike again", struckWithin(300));
        }
    }

    @Test
    public void anEnemyWalksItsPatrolUntilHit() throws Exception {
        EnemyBrain walker = (EnemyBrain) Game.actors[2];
        int x = walker.attrs[8];
        Phone.tick(3);
        // Three ticks move the walker 6 pixels.
        assertEquals(6, Math.abs(walker.attrs[8] - x));
        // A call with the soldier and 0 hits the walker directly.
        walker.canCollideWith(soldier, 0);
        Phone.tick(3);
        assertEquals(1, walker.stats[42]);
        Phone.start();
        // The restarted game begins paused; the walker must still move within 4 ticks.
        Soldier.paused = true; // a bullet's hit in the last tick of the game before
        Phone.press(Canvas.FIRE);
        // The restart rebuilt Game.actors, so the old reference no longer moves.
        walker = (EnemyBrain) Game.actors[2];
        x = walker.attrs[8];
        Phone.tick(4);
        assertTrue("the patrol starts after the hit stop", walker.attrs[8] != x);
    }

    @Test
    public void enemiesStrikeTheSoldierAndFallAtNoHitPoints() {
        EnemyBrain enemy = (EnemyBrain) Game.actors[3];
        // 14 pixels ahead, close enough for the enemy to strike without any key held.
        enemy.setPosition((short) (soldier.attrs[8] + 14), soldier.attrs[9]);
        int hp = soldier.stats[4];
        for (int i = 0; i < 200 && soldier.stats[4] == hp; i++) {
            Phone.tick(1);
        }
        assertTrue("struck", soldier.stats[4] < hp);
        // Being struck leaves the soldier in a status from 23 to 25.
        assertTrue(soldier.attrs[3] >= 23 && soldier.attrs[3] <= 25);
        // With 1 hit point left, the next hit brings the enemy to status 12.
        enemy.stats[4] = 1;
        enemy.canCollideWith(soldier, 0);
        assertEquals(12, enemy.attrs[3]);
        Phone.tick(30);
        assertTrue(enemy.hasFlag(8192));
        int v = Game.tileMap.getLayerAtPixel((byte) 1, enemy.attrs[8], enemy.attrs[9]);
        // The loop only reads slots when the cell holds -2 or less, so an empty cell checks
        // nothing.
        for (int i = 0; v <= -2 && i < TileMap.spriteCounts[-v - 2]; i++) {
            assertFalse("no longer drawn", TileMap.spriteIndices[(-v - 2) * 5 + i] == enemy.attrs[1]);
        }
    }

    @Test
    public void aSpentLifeComesBackAtTheCentreAndTheLastEndsTheGame() throws Exception {
        // Clearing the store makes records[0] this game's entry.
        Phone.clearStore("records");
        Phone.hold(Canvas.RIGHT);
        Phone.tick(20);
        Phone.release(Canvas.RIGHT);
        EnemyBrain enemy = (EnemyBrain) Game.actors[3];
        soldier.stats[4] = 1;
        // The enemy's hit on a soldier with 1 hit point gives status 33.
        soldier.canCollideWith(enemy, 0);
        assertEquals(33, soldier.attrs[3]);
        Phone.tick(20);
        assertEquals(9, soldier.stats[20]);
        assertTrue("blinks while invulnerable", Soldier.cooldown > 0 && !soldier.canAct());
        Phone.tick(10);
        assertEquals(Game.cameraX + 88, soldier.attrs[8]);
        soldier.stats[20] = 1;
        soldier.stats[4] = 1;
        // A negative cooldown lets this hit land at once.
        Soldier.cooldown = -1;
        // The saved record later reads "50" as text from this score.
        Soldier.addScore(50);
        soldier.canCollideWith(enemy, 0);
        Phone.tick(20);
        // With the last life spent, the game ends: menu screen 0 and no player.
        assertEquals(0, MenuController.currentScreen);
        assertNull(Game.player);
        Game.loadRecords();
        assertEquals("50", Game.records[0][2]);
    }

    @Test
    public void everySixtyThousandPointsPayALife() {
        // At 60000 points one life is paid within 10 ticks, from 10 to 11, with status 20.
        Soldier.score = 60000;
        for (int i = 0; i < 10 && soldier.stats[20] == 10; i++) {
            Phone.tick(1);
        }
        assertEquals(11, soldier.stats[20]);
        assertEquals(20, soldier.attrs[3]);
    }

    @Test
    public void everyTenthHitOfAChainPaysItsBonus() {
        EnemyBrain enemy = (EnemyBrain) Game.actors[3];
        enemy.setPosition((short) (soldier.attrs[8] + 20), soldier.attrs[9]);
        enemy.setStatus((short) 0); // it waits before it comes on
        enemy.stats[18] = 0;
        // With soldier.tick at 9 * 20, the next hit adds 100 and 10 * 2 to the single hit's 2.
        soldier.tick = 9 * 20;
        Phone.press(Canvas.FIRE);
        Phone.tick(2);
        assertEquals(100 + 2 + 10 * 2, Soldier.score);
    }

    @Test
    public void tileMapLoadsItsLayersAndLooksUpCells() {
        TileMap map = TileMap.loadLevel(1);
        // Level 1 is 22 tiles wide and 13 high, at 16 pixels a tile.
        assertEquals(22 * 16, map.pixelWidth);
        assertEquals(13 * 16, map.pixelHeight);
        assertEquals(0, map.getLayerAtPixel((byte) 1, 6 * 16 + 3, 8 * 16 + 3)); // a crate
        // An empty layer-1 cell reads -1.
        assertEquals(-1, map.getLayerAtPixel((byte) 1, 5 * 16, 8 * 16));
        assertEquals(1, map.getLayerAtPixel((byte) 2, 40, 10)); // the wall
        assertEquals(3, map.getLayerAtPixel((byte) 2, 9 * 16, 5 * 16)); // water
        assertTrue(map.isBlocked(6 * 16 + 3, 8 * 16 + 3));
        assertTrue(map.isBlocked(40, 10));
        // A point outside the map is blocked.
        assertTrue(map.isBlocked(-20, -20));
        assertFalse(map.isBlocked(5 * 16, 8 * 16));
        // a cell holding an actor drawn on another layer blocks
        map.setLayerAtPixel((byte) 1, 5 * 16, 8 * 16, (byte) -2);
        // Slot 0 now lists one actor, actor 3, for the -2 written in the cell.
        TileMap.spriteCounts[0] = 1;
        TileMap.spriteIndices[0] = 3;
        Game.actors[3].attrs[4] = 1;
        // The cell blocks only while actor 3's attrs[4] is 1, and frees once it is 0.
        assertTrue(map.isBlocked(5 * 16, 8 * 16));
        Game.actors[3].attrs[4] = 0;
        assertFalse(map.isBlocked(5 * 16, 8 * 16));
    }

    @Test
    public void moveBySlidesAlongAWall() {
        soldier.setPosition((short) 100, (short) 66);
        soldier.stats[2] = 4;
        // With speed 4 at y 66, direction 5 moves x from 100 to 104 while y stays at 66.
        assertTrue(soldier.moveBy(5, 0, 0)); // up and right
        assertEquals(104, soldier.attrs[8]);
        assertEquals(66, soldier.attrs[9]);
        soldier.setPosition((short) 60, (short) 100);
        // Direction 1 moves x from 60 to 64, its full speed.
        assertTrue(soldier.moveBy(1, 0, 0));
        assertEquals(64, soldier.attrs[8]);
    }

    @Test
    public void animationsStepThroughTheirFramesAndStrikeOnTheKeyFrame() {
        Animation anim = Game.animations[0];
        short[] pos = new short[2];
        // Sequence 5 of animation 0 has 3 frames.
        assertEquals(3, anim.sequenceLength(5));
        for (int i = 0; i < 5; i++) {
            anim.advance(5, pos);
        }
        // Five advances leave pos at frame 2, step 1; one more wraps both to 0.
        assertEquals(2, pos[0]);
        assertEquals(1, pos[1]);
        assertEquals(5, anim.stepsOf(5, pos));
        anim.advance(5, pos);
        assertEquals(0, pos[0] + pos[1]);
        assertEquals(0, anim.eventOf(5, 0));
        assertEquals(2, anim.eventOf(5, 1));
        assertTrue(anim.isEdgeFrame(5, 1));
        // Rect kind 2 has width 0 on frame 0 and 26 on frame 1, the frame whose event is 2.
        assertEquals(0, anim.getRect((byte) 2, 5, 0)[2]);
        assertEquals(26, anim.getRect((byte) 2, 5, 1)[2]);
        assertEquals(-32, anim.getRect((byte) 1, 5, 0)[1]);
    }

    @Test
    public void aSlowSecondTapDoesNotRun() {
        Phone.press(Canvas.RIGHT);
        // Seven ticks between taps is too slow, so the hold below only walks, status 1.
        Phone.tick(7);
        Phone.hold(Canvas.RIGHT);
        Phone.tick(2);
        Phone.release(Canvas.RIGHT);
        assertEquals(1, soldier.attrs[3]);
    }

    @Test
    public void rapidHitsBreakAnEnemysGuardButSpacedOnesRefillIt() {
        EnemyBrain enemy = (EnemyBrain) Game.actors[3];
        int hp = enemy.stats[4];
        enemy.canCollideWith(soldier, 10);
        // A hit takes stats[8] plus the extra amount, here 10, and takes stats[8] from the guard,
        // which starts at stats[19].
        assertEquals(hp - soldier.stats[8] - 10, enemy.stats[4]);
        assertEquals(enemy.stats[19] - soldier.stats[8], enemy.stats[20]);
        for (int i = 0; i < 7; i++) {
            enemy.canCollideWith(soldier, 0);
        }
        // Seven more hits with no ticks between them leave the enemy in status 15.
        assertEquals(15, enemy.attrs[3]);
        // With 6 ticks since the last hit, the guard refills to stats[19] before this hit takes
        // stats[8].
        enemy.ticksSinceHit = 6;
        enemy.canCollideWith(soldier, 0);
        assertEquals(enemy.stats[19] - soldier.stats[8], enemy.stats[20]);
    }
}
