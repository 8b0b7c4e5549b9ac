/*
 * Tests of the main menu built by Assets: its title and labels, the help form, saving the sound
 * level across starts, and exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class MenuTest
{
    @Test
    public void startsOnTheMenuWithTheHelpFilledIn() throws Exception
    {
        Phone.menu();
        Assets menu = (Assets)Phone.shown();
        assertEquals("Menu", menu.getTitle());
        // Sound is counted from the end, fourth from last, so the check holds whether or not
        // Continue is listed.
        assertEquals("Sound: " + midlet.soundLevel, menu.getString(menu.size() - 4));
        assertEquals("Exit", menu.getString(menu.size() - 1));
        assertEquals("Help", HelpForm.titleText.toString());
        assertTrue(HelpForm.helpText.toString().indexOf("2/4/6/8: move") >= 0);
        assertTrue(HelpForm.helpText.toString().indexOf("Right soft key: pause") >= 0);
    }

    @Test
    public void helpOpensAndItsBackCommandReturnsToTheMenu() throws Exception
    {
        Phone.menu();
        Phone.choose("Help");
        HelpForm help = (HelpForm)Phone.shown();
        assertEquals("Help", help.getTitle());
        help.commandAction(null, help);
        assertTrue(Phone.shown() instanceof Assets);
    }

    @Test
    public void theSoundLevelIsSavedAndReadBackByTheNextStart() throws Exception
    {
        Phone.menu();
        // Follows the menu's cycle: with three gains the level goes up by one and wraps from 3 to
        // 0.
        int level = (midlet.soundLevel + 1) % (Assets.gainTable.length + 1);
        Phone.choose("Sound");
        assertEquals(level, midlet.soundLevel);
        Phone.choose("Exit");
        // a new start begins with the static defaults
        midlet.soundLevel = 1;
        Phone.menu();
        // loadRecords in the constructor must restore the saved value over this 1.
        assertEquals(level, midlet.soundLevel);
        Assets menu = (Assets)Phone.shown();
        assertEquals("Sound: " + (level == 0 ? "off" : String.valueOf(level)), menu.getString(menu.size() - 4));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        midlet app = Phone.menu();
        Phone.choose("Exit");
        assertFalse(midlet.running);
        // The emulator's current MIDlet is no longer the one that was started.
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }
}
