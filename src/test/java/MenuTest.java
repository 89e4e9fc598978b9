/*
 * Checks the menu screens through the Phone test class: the seven wrapping options of the main
 * menu, help and credits that scroll, settings that switch hard mode, an empty ranking, and the
 * exit dialog with the end of the loop. It also checks the helpers paintDialog, pushScreen,
 * PageIndex and drawWrappedText. Screens are read as 176 x 208 RGB pixels at index y * 176 + x,
 * and MenuController.currentScreen tells which screen is open, -1 once a game runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    /**
     * Colour expected at pixel (10, 10) of the main menu.
     */
    private static final int MENU_BACKGROUND = 0x203050;

    @Before
    public void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheMainMenuWithItsFirstOption() {
        int[] screen = Phone.paint();
        assertEquals(0, MenuController.currentScreen);
        assertEquals(MENU_BACKGROUND, screen[10 * 176 + 10]);
        // Rows 170..199 must hold some pixel that is not the background colour.
        assertTrue("the option's text", Phone.topRowNot(screen, MENU_BACKGROUND, 170, 200) > 0);
        // 新游戏: FIRE starts the first stage
        Phone.press(Canvas.FIRE);
        assertEquals(-1, MenuController.currentScreen);
        assertNotNull(Game.player);
    }

    @Test
    public void leftAndRightWrapAroundTheSevenOptions() {
        // LEFT from the first option wraps to the last one, whose FIRE opens screen 5.
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.FIRE); // 退出
        assertEquals(5, MenuController.currentScreen);
        // The right soft key -7 closes that screen.
        Phone.press(-7);
        // RIGHT from the last option wraps to the first, and seven more go round once back to it.
        Phone.press(Canvas.RIGHT); // from the last option to the first
        for (int i = 0; i < 7; i++) {
            Phone.press(Canvas.RIGHT);
        }
        Phone.press(-6); // the left soft key opens too: 新游戏
        assertEquals(-1, MenuController.currentScreen);
        assertNotNull(Game.player);
    }

    @Test
    public void helpScrollsUpAndStartsAgainFromTheBottom() {
        // Help is four RIGHT presses away and opens as screen 3.
        open(4, 3);
        int last = scrolledTop();
        boolean restarted = false;
        // Each paint reads the text's top row within rows 5..167. A restart is a jump of more than
        // 100 rows down, or the text vanishing right after it stood at row 5.
        for (int i = 0; i < 300 && !restarted; i++) {
            int top = Phone.topRowNot(Phone.paint(), 0, 5, 168);
            restarted = top > last + 100 || (top == -1 && last == 5);
            last = top == -1 ? last : top;
        }
        assertTrue(restarted);
        Phone.press(-7);
        assertEquals(0, MenuController.currentScreen);
    }

    @Test
    public void creditsScrollTheSameWay() {
        open(5, 4);
        scrolledTop();
        Phone.press(-7);
        assertEquals(0, MenuController.currentScreen);
    }

    @Test
    public void settingsSwitchTheDifficulty() {
        open(3, 2);
        // FIRE, '5' and the left soft key each flip Game.hardMode.
        Phone.press(Canvas.FIRE);
        assertTrue(Game.hardMode);
        Phone.press('5');
        assertFalse(Game.hardMode);
        Phone.press(-6);
        assertTrue(Game.hardMode);
        Phone.press(-7);
        assertEquals(0, MenuController.currentScreen);
        // the next game is built with the new difficulty: an enemy's hit points are doubled
        for (int i = 0; i < 3; i++) {
            Phone.press(Canvas.LEFT);
        }
        Phone.press(Canvas.FIRE);
        assertEquals(240, Game.actors[2].stats[5]);
    }

    @Test
    public void rankingWithoutRecordsSaysSo() throws Exception {
        Phone.clearStore("records");
        open(2, 1);
        // With the records store deleted there are no rows. The no-records line must start at or
        // below row 104, and pixel (5, 200) must match pixel (0, 0).
        assertEquals(0, Game.records.length);
        int[] screen = Phone.paint();
        assertTrue("the no-records line", Phone.topRowNot(screen, 0, 104, 120) >= 104);
        assertEquals("the rows under the list are cleared too", screen[0], screen[200 * 176 + 5]);
        Phone.press(-7);
        assertEquals(0, MenuController.currentScreen);
    }

    @Test
    public void exitAsksOverTheMenuBackground() throws Exception {
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.FIRE);
        int dimmed = Phone.paint()[10 * 176 + 10];
        // Over the exit dialog, pixel (10, 10) must be neither the menu background nor black.
        assertTrue(Integer.toHexString(dimmed), dimmed != MENU_BACKGROUND && dimmed != 0);
        Phone.press(-7);
        assertEquals(0, MenuController.currentScreen);
        // FIRE reopens the exit dialog and the left soft key confirms. The game's run loop must
        // then end within one second, with currentScreen at -1.
        Phone.press(Canvas.FIRE); // the cursor stayed at 退出
        Phone.press(-6);
        Thread loop = new Thread(Phone.game);
        loop.start();
        loop.join(1000);
        assertFalse("the loop ends with the MIDlet", loop.isAlive());
        assertEquals(-1, MenuController.currentScreen);
        new Game(null); // the next test's loop may run again
    }

    @Test
    public void dataLoaderReadsTheUnitTestFileAsTheGameRunsIt() throws Exception {
        // Over target/classes the loader must find the data file: load returns true, version is 3,
        // and apply writes 5 and 7 into a and 9 into b. Over src/test, load must return false.
        Class<?> loader = Phone.midletLoader("target/classes").loadClass("DataLoader");
        assertEquals(Boolean.TRUE, loader.getMethod("load").invoke(null));
        assertEquals((short) 3, loader.getField("version").get(null));
        short[] a = new short[4];
        short[] b = new short[4];
        loader.getMethod("apply", short[].class, short[].class).invoke(null, a, b);
        assertArrayEquals(new short[] {5, 0, 0, 7}, a);
        assertArrayEquals(new short[] {0, 0, 9, 0}, b);
        Class<?> without = Phone.midletLoader("src/test").loadClass("DataLoader");
        assertEquals(Boolean.FALSE, without.getMethod("load").invoke(null));
    }

    @Test
    public void paintDialogDrawsTheDialogForItsModeAndTheCursor() {
        Graphics g = Phone.graphics();
        Game.mode = 0;
        // In mode 0 the dialog is drawn at the bottom, so pixel (88, 200) is 0x505050. In mode 3
        // it is centred at (88, 104), and row 200 stays black.
        MenuController.paintDialog(g, 327680, 0, false);
        int[] bottom = Phone.pixels();
        assertEquals(0x505050, bottom[200 * 176 + 88]);
        // the cursor at the label of the button: centred in {0, 134, 16, 16}
        assertEquals(0xffff00, bottom[(142 + GameConfig.bottomOffset - 2) * 176 + 8]);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        Game.mode = 3;
        MenuController.paintDialog(g, 327683, 0, false);
        int[] centre = Phone.pixels();
        assertEquals(0x505050, centre[104 * 176 + 88]);
        assertEquals(0, centre[200 * 176 + 88]);
        Game.mode = 0;
    }

    @Test
    public void pushingAScreenAlreadyOnTheStackDropsTheOnesAbove() {
        // Pushing 3 and then 0 must leave the main menu alone on the stack, so two RIGHT presses
        // and FIRE open screen 1.
        MenuController.pushScreen(3);
        assertEquals(3, MenuController.currentScreen);
        MenuController.pushScreen(0);
        assertEquals(0, MenuController.currentScreen);
        // only the main menu is left: its cursor moves and opens 排行榜
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        assertEquals(1, MenuController.currentScreen);
    }

    @Test
    public void pagesHoldPerPageItemsAndTheRestOnTheLast() {
        // The expected slots: 3 items give 3, 12 give 5, 5 give 5, and 0 give 0.
        assertEquals(3, new PageIndex(3, 5).getCurrentSlot());
        assertEquals(5, new PageIndex(12, 5).getCurrentSlot());
        assertEquals(5, new PageIndex(5, 5).getCurrentSlot());
        assertEquals(0, new PageIndex(0, 5).getCurrentSlot());
    }

    @Test
    public void wrappedTextBreaksAtAmpersandsAndAtTheWidth() {
        Graphics g = Phone.graphics();
        // The result is the y below the last line, with each line lineHeight + 2 from the top at
        // 5. An '&' forces a break, so "ab&cd" takes two lines. At three 'm' widths, "mmmmmmmm"
        // breaks into 3, 3 and 2, so three lines. An empty string returns 0.
        int line = GameConfig.lineHeight + 2;
        int[] rect = {-1, 5, 5, 166, 163};
        assertEquals(5 + 2 * line, MenuController.drawWrappedText(g, "ab&cd", 0, rect, 20));
        assertEquals(5 + line, MenuController.drawWrappedText(g, "abcd", 0, rect, 20));
        int w = g.getFont().charWidth('m');
        int[] narrow = {-1, 5, 5, w * 3, 163};
        assertEquals(5 + 3 * line, MenuController.drawWrappedText(g, "mmmmmmmm", 0, narrow, 20));
        assertEquals(0, MenuController.drawWrappedText(g, "", 0, rect, 20));
    }

    // Paints until the text's top row stands inside the panel, whatever the font's ascent, then
    // checks that the next paint moves it up 3 px, and returns that row.
    private static int scrolledTop() {
        int first = -1;
        // Up to 20 paints wait for the text to show inside rows 5..167.
        for (int i = 0; i < 20 && first == -1; i++) {
            first = Phone.topRowNot(Phone.paint(), 0, 5, 168);
        }
        int second = Phone.topRowNot(Phone.paint(), 0, 5, 168);
        assertEquals(first - 3, second);
        return second;
    }

    // Steps right to the option and opens it.
    private static void open(int rights, int screen) {
        for (int i = 0; i < rights; i++) {
            Phone.press(Canvas.RIGHT);
        }
        Phone.press(Canvas.FIRE);
        assertEquals(screen, MenuController.currentScreen);
    }
}
