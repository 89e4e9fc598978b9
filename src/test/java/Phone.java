import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/** The phone for the tests: MicroEmulator's default device, the game canvas, keys, ticks and the screen. */
final class Phone {
    static Game game;
    private static Image screen;

    static synchronized void start() throws Exception {
        // The emulator and canvas are built once per JVM; later calls only reset the menu and game
        // state.
        if (game == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator private, so reflection reaches it to pass the arguments.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            // Record stores are kept in memory and do not outlast the JVM.
            args.add("memory");
            ((Common) field.get(headless)).initParams(args,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // images are read beside the current MIDlet's class
            MIDletBridge.setThreadMIDletContext(new MIDletContext());
            MIDletBridge.setCurrentMIDlet(new GameMIDlet());
            game = new Game(null);
            screen = Image.createImage(176, 208);
        }
        // Set again on every start, since midletLoader points it at another folder.
        MIDletResourceLoader.classLoader = Phone.class.getClassLoader();
        Field top = MenuController.class.getDeclaredField("screenStackTop");
        top.setAccessible(true);
        // Empties the menu stack and puts the main menu cursor on its first option, so each test
        // starts at 新游戏.
        top.setInt(null, -1);
        Field cursor = MenuController.class.getDeclaredField("mainMenuCursor");
        cursor.setAccessible(true);
        ((byte[]) cursor.get(null))[0] = 0;
        Game.releaseGame();
        Game.hardMode = false;
        Soldier.paused = false; // a hit dealt outside a tick
        Game.savedCheckpoint = -1; // a game left in the middle
        MenuController.initMenu();
        MenuController.pushScreen(0);
    }

    static void clearStore(String name) {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // none yet
        }
    }

    /** A class loader that rewrites resource calls as MicroEmulator does for a MIDlet, over the given folder. */
    static ClassLoader midletLoader(String resources) throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(Phone.class.getClassLoader());
        loader.configure(new MIDletClassLoaderConfig(), true);
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        loader.addURL(new File("target/classes").toURI().toURL());
        // Resources load from this folder only, with no parent loader, so a file missing there
        // stays missing.
        MIDletResourceLoader.classLoader = new java.net.URLClassLoader(new java.net.URL[] {new File(resources).toURI().toURL()}, null);
        return loader;
    }

    /** Presses and releases a key (a Canvas game action such as Canvas.FIRE, a key code such as '5', or a soft key -6/-7), then runs a tick. */
    static void press(int key) {
        // The tick runs between hold and release, so it sees the key both held and pressed.
        hold(key);
        Game.update();
        release(key);
    }

    static void hold(int key) {
        game.keyPressed(codeOf(key));
    }

    static void release(int key) {
        game.keyReleased(codeOf(key));
    }

    private static int codeOf(int key) {
        // Game actions Canvas.UP..GAME_D, 1..12, become key codes; anything else, such as '5', -6
        // or -7, passes as a key code.
        return key >= Canvas.UP && key <= Canvas.GAME_D ? game.getKeyCode(key) : key;
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            Game.update();
        }
    }

    /** Paints the canvas and returns its 176 x 208 pixels, RGB. */
    static int[] paint() {
        game.paint(screen.getGraphics());
        return pixels();
    }

    static Graphics graphics() {
        return screen.getGraphics();
    }

    static int[] pixels() {
        int[] pixels = new int[176 * 208];
        screen.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        for (int i = 0; i < pixels.length; i++) {
            // The alpha byte is dropped so pixels compare with 0xRRGGBB colours.
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    /** The topmost row between y0 and y1 holding a pixel other than the colour, or -1. */
    static int topRowNot(int[] pixels, int colour, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < 176; x++) {
                if (pixels[y * 176 + x] != colour) {
                    return y;
                }
            }
        }
        return -1;
    }
}
