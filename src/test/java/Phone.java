import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in the headless MicroEmulator, in this JVM, so the tests and the game share their
 * classes and statics; screens are driven through their own handlers.
 */
public class Phone
{
    /**
     * Set once per JVM; later calls reuse the running emulator instead of starting another.
     */
    static boolean booted;

    /** The running MIDlet, on its menu; starts the emulator or the MIDlet when needed. */
    static midlet menu() throws Exception
    {
        if(!booted)
        {
            booted = true;
            Thread t = new Thread() {
                public void run()
                {
                    // The in-memory record store means saved levels do not outlast this JVM.
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "midlet"});
                }
            };
            // Daemon, so this thread does not keep the JVM alive after the tests end.
            t.setDaemon(true);
            t.start();
        } else
        if(shown() instanceof GameScreen)
            ((GameScreen)shown()).running = false;
        else
        if(!(MIDletBridge.getCurrentMIDlet() instanceof midlet) || !midlet.running)
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Covers all three paths: first boot, a stopped game loop, and a restarted MIDlet.
        await("the menu", () -> app() != null && shown() instanceof Assets);
        return app();
    }

    /** Plays a level as Continue does with that level saved; returns once its loop runs. */
    static GameScreen play(int level) throws Exception
    {
        midlet app = menu();
        midlet.currentLevel = (byte)level;
        midlet.gameInProgress = 1;
        // Written before the menu is shown, so Continue finds this level saved.
        midlet.saveRecords();
        app.switchScreen(1);
        choose("Continue");
        // Throws ClassCastException if Continue opened anything but a GameScreen.
        final GameScreen game = (GameScreen)shown();
        // Keys sent before the level is built and running could be lost.
        await("the level", () -> game.running && !game.loading && !game.needsRebuild);
        return game;
    }

    /** Holds a key down for the given time, as the phone's keypad does. */
    static void hold(GameScreen game, int key, int ms) throws Exception
    {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
        // Lets the game loop see the release before the next key arrives.
        Thread.sleep(80);
    }

    /** Holds when the player has not moved for a while. */
    static Condition stopped()
    {
        return () -> {
            int x = GameScreen.playerX;
            int y = GameScreen.playerY;
            // A player moving less than one unit per 300 ms counts as stopped.
            Thread.sleep(300);
            return GameScreen.playerX == x && GameScreen.playerY == y;
        };
    }

    /** Holds a key down until the condition holds. */
    static void hold(GameScreen game, int key, String what, Condition c) throws Exception
    {
        game.keyPressed(key);
        try
        {
            await(what, c);
        }
        finally
        {
            // Released even on timeout, so no key stays down for later tests.
            game.keyReleased(key);
        }
        Thread.sleep(80);
    }

    static void press(GameScreen game, int key) throws Exception
    {
        hold(game, key, 200);
    }

    /** GameScreen's private screen state: 0 play, 1 overview, 2 switch, 3 sign, 5 end, 6 terminal. */
    static int state(GameScreen game) throws Exception
    {
        return field(game, "screenState");
    }

    static int field(GameScreen game, String name) throws Exception
    {
        // Reflection is needed because the field is private; it must be declared in GameScreen
        // itself.
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(game);
    }

    /** Opens the pause menu with the right soft key and waits until it has grown to full size. */
    static void pause(GameScreen game) throws Exception
    {
        game.keyPressed(-7);
        await("the pause menu", () -> game.pauseMenuOpen && field(game, "transitionOffset") >= 90);
    }

    /** Index of the first level sprite of the type. */
    static int sprite(int type)
    {
        // Indices below 10 are skipped, as they are not level sprites.
        for(int i = 10; i < GameScreen.sprites.length; i++)
            if(GameScreen.sprites[i].type == type)
                return i;
        throw new AssertionError("no sprite of type " + type);
    }

    static int cell(int x, int y)
    {
        return GameScreen.getTileIndex(x, y);
    }

    /** Puts the player at x, y and holds a direction key, so it walks into what lies there. */
    static void walk(GameScreen game, int x, int y, int key, int ms) throws Exception
    {
        GameScreen.playerX = x;
        GameScreen.playerY = y;
        hold(game, key, ms);
    }

    /** Puts the player at x, y and holds a direction key until the condition holds. */
    static void walk(GameScreen game, int x, int y, int key, String what, Condition c) throws Exception
    {
        GameScreen.playerX = x;
        GameScreen.playerY = y;
        hold(game, key, what, c);
    }

    static midlet app()
    {
        return MIDletBridge.getCurrentMIDlet() instanceof midlet ? (midlet)MIDletBridge.getCurrentMIDlet() : null;
    }

    /** The screen the MIDlet last switched to; the test thread never asks the Display itself. */
    static Displayable shown()
    {
        midlet app = app();
        if(app == null)
            return null;
        // Game screen first, then the menu, then help; this can be null.
        return app.gameScreen != null ? (Displayable)app.gameScreen : app.menuScreen != null ? (Displayable)app.menuScreen : app.helpScreen;
    }

    /** Picks the menu row whose label starts with the text, as the phone's select key does. */
    static void choose(String label) throws Exception
    {
        Assets menu = (Assets)shown();
        // The first row that starts with the label wins.
        for(int i = 0; i < menu.size(); i++)
            if(menu.getString(i).startsWith(label))
            {
                menu.setSelectedIndex(i, true);
                menu.commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        throw new AssertionError("no menu row " + label);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition c) throws Exception
    {
        // The condition is polled every 20 ms for up to 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while(!c.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " on " + shown());
            Thread.sleep(20);
        }
    }
}
