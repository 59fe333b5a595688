/*
 * Boots the game once in MicroEmulator's headless runner and hands every test class the same
 * GameCanvas through the static field game, so state carries from one test and class to the next.
 * Keys go straight to the canvas's keyPressed and keyReleased, with pauses for the game loop to
 * act, and waitFor polls a Condition until the game reaches the wanted state or the time runs out.
 */
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's headless phone, in this JVM, and presses
 * its keys the way the phone does.
 */
final class Phone {
    /**
     * Codes for the arrows, centre key and two soft keys; number keys, '*' and '#' go through
     * press as chars, which widen to their character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Null until start runs; press, hold and call all use it, so start or mainMenu must come
     * first.
     */
    static GameCanvas game;

    /** The game on its title screen, asking about sound. */
    static synchronized GameCanvas start() throws Exception {
        // With synchronized and this null check, later calls return the running game instead of
        // booting a second one.
        if (game == null) {
            // Loads the MIDlet through the system class loader that the tests also use, so
            // GameMidlet and GameUtil statics read here are the game's own; record stores are kept
            // in memory.
            Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "GameMidlet"});
            waitFor(20000, new Condition() {
                public boolean holds() {
                    return GameMidlet.midlet != null && GameMidlet.midlet.canvas != null;
                }
            });
            game = GameMidlet.midlet.canvas;
            waitFor(20000, new Condition() {
                public boolean holds() {
                    return game.inMenu && game.menuPhase >= 2;
                }
            });
        }
        return game;
    }

    /** The game on the main menu, with the cursor on its first entry. */
    static GameCanvas mainMenu() throws Exception {
        start();
        // On the title screen, LEFT_SOFT answers the sound prompt and leads on to the main menu.
        if (game.inMenu) {
            press(LEFT_SOFT);
        }
        waitFor(10000, new Condition() {
            public boolean holds() {
                return game.menuActive && GameUtil.activeMenu == game.menuLayout && !game.showingScreen;
            }
        });
        // Backs out of any open submenu, one RIGHT_SOFT per level of depth.
        while (GameUtil.menuDepth > 0) {
            press(RIGHT_SOFT);
        }
        // Puts the cursor columns of rows 0 and 1 back to 0, so every test starts on the first
        // entry.
        game.menuLayout[0][3] = 0;
        game.menuLayout[1][3] = 0;
        return game;
    }

    static void press(int key) throws Exception {
        hold(key, 60);
    }

    static void hold(int key, long ms) throws Exception {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
        // 200 ms after release lets the game loop act before the next key or assertion.
        Thread.sleep(200);
    }

    static void type(String keys) throws Exception {
        for (int index = 0; index < keys.length(); ++index) {
            press(keys.charAt(index));
        }
    }

    static void waitFor(long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms; the AssertionError makes JUnit report a timeout as a test failure.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Invokes a GameCanvas method, private ones included, on the shared game; it matches only on
     * name and argument count, taking the first match getDeclaredMethods returns.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method method : GameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
