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
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "midlet"});
                }
            };
            t.setDaemon(true);
            t.start();
        } else
        if(!(MIDletBridge.getCurrentMIDlet() instanceof midlet) || !midlet.running)
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await("the menu", new Condition() { public boolean holds() { return app() != null && shown() instanceof Assets; } });
        return app();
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
        return app.gameScreen != null ? (Displayable)app.gameScreen : app.menuScreen != null ? (Displayable)app.menuScreen : app.helpScreen;
    }

    /** Picks the menu row whose label starts with the text, as the phone's select key does. */
    static void choose(String label) throws Exception
    {
        Assets menu = (Assets)shown();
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
        long end = System.currentTimeMillis() + 15000;
        while(!c.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " on " + shown());
            Thread.sleep(20);
        }
    }
}
