/*
 * Plays whole stages through the Phone test class: the opening path scene, waves that hold the
 * camera and release their members by condition, wave timers, checkpoints and their save, the move
 * to the next stage, the end of the game and the records store. Each test deletes the "save" and
 * "records" stores, starts a new game, keeps actor 13 as the wave under test, and sets flag 8192
 * on actors 2 to 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class FlowTest {
    private Soldier soldier;
    private WaveSpawner wave;

    @Before
    public void newGame() throws Exception {
        // Deleting both stores first keeps the progress and records of earlier tests out of the
        // checks.
        Phone.clearStore("save");
        Phone.clearStore("records");
        Phone.start();
        Phone.press(Canvas.FIRE);
        soldier = Game.player;
        wave = (WaveSpawner) Game.actors[13];
        for (int id = 2; id <= 5; id++) {
            Game.actors[id].addFlag(8192);
        }
    }

    // Two steps, so that the camera has followed before the last one.
    private void walkTo(int x) {
        soldier.setPosition((short) (x - 20), (short) 150);
        Phone.tick(1);
        soldier.setPosition((short) x, (short) 150);
        Phone.tick(1);
    }

    /**
     * Gives the actor the flags of a fallen member as these tests use them: 8192 set, 8 and 16
     * cleared.
     */
    private void fell(int id) {
        Actor a = Game.actors[id];
        a.addFlag(8192);
        a.removeFlag(8);
        a.removeFlag(16);
    }

    @Test
    public void aPathSceneWalksItsKeyframesWhileTheControlsAreHeld() {
        Actor prop = Game.actors[19];
        Phone.tick(8); // path time 2 of 0..5: x 150 -> 200
        assertTrue(Game.isControlBlocked());
        // The prop moves 50 pixels per 15 path ticks; 7 ticks into the first segment give 150 +
        // 350 / 15 = 173.
        assertEquals(150 + 50 * 7 / 15, prop.attrs[8]);
        assertEquals(0, prop.attrs[16]);
        int x = soldier.attrs[8];
        // RIGHT held for three ticks while the controls are blocked must leave the soldier's x
        // unchanged.
        Phone.hold(Canvas.RIGHT);
        Phone.tick(3);
        Phone.release(Canvas.RIGHT);
        assertEquals(x, soldier.attrs[8]);
        // Twenty-one more ticks must bring the prop to x 250, with attrs[16] turned to 1.
        Phone.tick(21);
        assertEquals(250, prop.attrs[8]);
        assertEquals("turned at time 10", 1, prop.attrs[16]);
        Phone.tick(2);
        assertEquals("the keyframe at 11 ends the path", -1, prop.frameIndex);
        assertFalse(Game.isControlBlocked());
    }

    @Test
    public void aWaveHoldsTheCameraAndReleasesItsMembersByTheirConditions() {
        Phone.tick(40);
        // At x 530 the wave, actor 13, must become Game.activeWave, with Game.mode 14.
        walkTo(530);
        assertSame(wave, Game.activeWave);
        assertEquals(14, Game.mode);
        assertTrue("condition 0: at once", Game.actors[14].hasFlag(8));
        Phone.tick(1);
        assertTrue("condition 1: in view", Game.actors[15].hasFlag(8));
        assertFalse(Game.actors[16].hasFlag(8));
        int camera = Game.cameraX;
        soldier.setPosition((short) 560, (short) 150);
        // 28 ticks of 70 ms are 1960 ms which, with the ticks before, pass two seconds; the camera
        // must stay put although the soldier moved to 560.
        Phone.tick(28);
        assertEquals("the camera holds", camera, Game.cameraX);
        assertTrue("condition 3: after two seconds", Game.actors[16].hasFlag(8));
        assertFalse(Game.actors[17].hasFlag(8));
        fell(14);
        Phone.tick(1);
        assertTrue("condition 2: after its leader fell", Game.actors[17].hasFlag(8));
        assertFalse(Game.actors[18].hasFlag(8));
        Game.actors[15].stats[4] = 50;
        Phone.tick(1);
        assertTrue("condition 4: its leader's hit points below 60", Game.actors[18].hasFlag(8));
    }

    @Test
    public void aWaveEndsWhenItsTimerRunsOutAndTheMembersLeftFallOrRunOff() {
        short[] second = new short[22];
        second[0] = 4;
        second[1] = 30;
        new WaveSpawner().bindAttributes(second); // a second wave, never started, keeps the stage going
        Phone.tick(40);
        walkTo(530);
        Phone.tick(30);
        // Setting stats[25] to 1 lets the timer run out on the next tick. Members 14 and 16, still
        // standing, must then be in status 12 and 7.
        wave.stats[25] = 1;
        Phone.tick(1);
        assertEquals(12, Game.actors[14].attrs[3]);
        assertEquals(7, Game.actors[16].attrs[3]);
        // Fourteen ticks later, the wave must have flag 8192 and Game.activeWave must be null.
        Phone.tick(14);
        assertTrue(wave.hasFlag(8192));
        assertNull(Game.activeWave);
        soldier.setPosition((short) 400, (short) 150);
        Phone.tick(1);
        // With the camera following again, x 400 gives cameraX 400 - 88, half of the 176-pixel
        // width.
        assertEquals("the camera follows again", 400 - 88, Game.cameraX);
    }

    @Test
    public void clearingTheLastWaveStartsTheNextStageAndTheLastStageEndsTheGame() {
        Phone.tick(40);
        walkTo(530);
        // Felling members 14..18 clears the wave. Sixteen ticks later stageIndex must be 1, with
        // the score of 70 kept. Felling actor 2 on the next stage then returns to menu screen 0,
        // and records row 0, column 2, must read "70".
        for (int id = 14; id <= 18; id++) {
            fell(id);
        }
        Soldier.addScore(70);
        Phone.tick(16);
        assertEquals(1, Game.stageIndex);
        assertEquals(70, Soldier.score);
        Phone.tick(12);
        fell(2);
        Phone.tick(16);
        assertEquals(0, MenuController.currentScreen);
        Game.loadRecords();
        assertEquals("70", Game.records[0][2]);
    }

    @Test
    public void aCheckpointTakesOverFromTheOneBeforeAndSavesTheProgress() {
        Phone.tick(40);
        // At x 200 checkpoint actor 11 becomes active. At 500, actor 12 must take over, and 11
        // must get flag 8192 without flag 8. The save must then hold stage 0 and checkpoint 1.
        walkTo(200);
        Checkpoint first = (Checkpoint) Game.actors[11];
        assertSame(first, Game.activeCheckpoint);
        walkTo(500);
        assertSame(Game.actors[12], Game.activeCheckpoint);
        assertTrue(first.hasFlag(8192));
        assertFalse(first.hasFlag(8));
        Game.loadSavedGame();
        assertEquals(0, Game.stageIndex);
        assertEquals(1, Game.savedCheckpoint);
    }

    @Test
    public void continueResumesAtTheSavedStageAndCheckpoint() throws Exception {
        Phone.tick(40);
        walkTo(500);
        // Phone.start returns to the main menu, and RIGHT then FIRE opens the second option.
        Phone.start();
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE); // 继续游戏
        assertEquals(0, Game.stageIndex);
        Game.actors[5].addFlag(8192); // the beast near the checkpoint would knock him back
        Phone.tick(40);
        // After 40 ticks, the player must stand at x 500, the checkpoint reached before the
        // restart.
        assertEquals(500, Game.player.attrs[8]);
    }

    @Test
    public void aWaveStartActivatesTheCheckpointsInsideIt() {
        Checkpoint cp = (Checkpoint) Game.actors[12];
        // The rectangle {480, 0, 540, 208} with event 15 covers checkpoint 12, which must be
        // active one tick later.
        Game.triggerEvent(new short[] {480, 0, 540, 208}, 15);
        Phone.tick(1);
        assertSame(cp, Game.activeCheckpoint);
    }

    @Test
    public void clearingBeatsTheTimersAndAnEmptyWaveNeverClears() {
        Phone.tick(40);
        walkTo(530);
        for (int id = 14; id <= 18; id++) {
            fell(id);
        }
        // With every member felled, an expiring timer must still leave waveMode at 0.
        wave.stats[25] = 1;
        Phone.tick(1);
        assertEquals(0, wave.waveMode);
        WaveSpawner empty = new WaveSpawner();
        // This wave, bound to a block of zeros apart from 4, 30 and two -1 values and started by
        // hand, must not gain flag 16384 within three ticks.
        empty.bindAttributes(new short[] {4, 30, 0, 0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        empty.startWave();
        Phone.tick(3);
        assertFalse(empty.hasFlag(16384));
    }

    @Test
    public void waveTimersCountSecondsInTicksOfSeventyMilliseconds() {
        // 90 s give 90000 / 70 = 1285 ticks in stats[22], and one second gives 1000 / 70 = 14 in
        // stats[27].
        assertEquals(90 * 1000 / 70, wave.stats[22]);
        assertEquals(1000 / 70, wave.stats[27]);
    }

    @Test
    public void recordsKeepTheFiveBestScoresBestFirst() throws Exception {
        // Each game ends at once with flag 8192 on the player and a preset score. Only five rows
        // must remain, ranked 1..5 best first, so 10 and 5 drop out.
        int[] scores = {30, 90, 10, 60, 50, 70, 5};
        for (int i = 0; i < scores.length; i++) {
            Phone.start();
            Phone.press(Canvas.FIRE);
            Soldier.score = scores[i];
            Game.player.addFlag(8192);
            Phone.tick(1);
        }
        Game.loadRecords();
        assertEquals(5, Game.records.length);
        String[] expected = {"90", "70", "60", "50", "30"};
        for (int i = 0; i < 5; i++) {
            assertEquals(String.valueOf(i + 1), Game.records[i][0]);
            assertEquals(expected[i], Game.records[i][2]);
        }
        MenuController.pushScreen(1);
        // The rankings screen, screen 1, must then hold 5 slots.
        assertEquals(5, Game.rankings.getCurrentSlot());
    }

    @Test
    public void aPathJumpsToTheKeyframeThatBracketsThePathTime() {
        Actor prop = Game.actors[19];
        // Path time 8 lies between the keyframes at 5 and 10, so keyframe 1 is chosen and x must
        // be 200 + 450 / 15 = 230. At time 1 with pathTick 3 it is keyframe 0, and x must be 150 +
        // 150 / 15 = 160.
        Game.pathTick = 24;
        Game.pathTime = 8; // between the keyframes at 5 and 10
        prop.followAnimationPath();
        assertEquals(1, prop.keyframeIndex);
        assertEquals(200 + 50 * 9 / 15, prop.attrs[8]);
        Game.pathTick = 3;
        Game.pathTime = 1;
        prop.followAnimationPath();
        assertEquals(0, prop.keyframeIndex);
        assertEquals(150 + 50 * 3 / 15, prop.attrs[8]);
    }
}
