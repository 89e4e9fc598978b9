/*
 * Sets the game up on the first startApp only, while Game.midlet is still null: it shows the Game
 * canvas full screen, opens menu screen 0 and runs the canvas on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 启动：全屏的游戏画布，主菜单，主循环
public final class GameMIDlet extends MIDlet {
    protected void startApp() {
        if (Game.midlet == null) {
            Game game = new Game(this);
            game.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(game);
            MenuController.initMenu();
            MenuController.pushScreen(0);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
