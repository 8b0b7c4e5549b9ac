/*
 * Tests of map objects and special tiles on several levels. They walk the player with keypad codes
 * and check tileMap cells found with Phone.cell, sprite flags, playerStats and the screen state.
 * Most tests wait on a condition rather than for a fixed time. The printed helper captures
 * System.out to check what sound and vibration output.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Map objects and special tiles, met while playing.
 */
public class ObjectTest
{
    @Test
    public void aRaisedWallIsLoweredWhileThePlayerIsBehindItAndHidesWhatIsThere() throws Exception
    {
        GameScreen game = Phone.play(4);
        // The wall cell holds 1 while raised and 2 while lowered, and flag bit 4 of the health
        // sprite is set only while the wall is down.
        int wall = Phone.cell(112, 120);
        Entity health = GameScreen.sprites[Phone.sprite(3)];
        assertEquals(1, GameScreen.tileMap[wall]);
        assertEquals(0, health.flags & 4);
        Phone.walk(game, 80, 100, 54, "the lowered wall", () -> GameScreen.tileMap[wall] == 2);
        assertEquals(4, health.flags & 4);
        Phone.hold(game, 52, "the raised wall", () -> GameScreen.tileMap[wall] == 1);
        // The flag clears a moment after the wall rises, so the test waits 100 ms.
        Thread.sleep(100);
        assertEquals(0, health.flags & 4);
    }

    @Test
    public void aLockedDoorOpensAlongItsLineOnlyWithAKey() throws Exception
    {
        GameScreen game = Phone.play(1);
        // Without a key, walking down with 8 stops above y 160 at the locked door, which is tile
        // 24.
        Phone.walk(game, 108, 150, 56, 500);
        assertTrue(GameScreen.playerY < 160);
        assertEquals(24, GameScreen.tileMap[Phone.cell(112, 160)]);
        Phone.walk(game, 48, 140, 50, "the key", () -> GameScreen.playerStats[3] == 1);
        Phone.walk(game, 108, 150, 56, "the way through", () -> GameScreen.playerY > 168);
        // With the key, the door cells along its line, two of them here, become 22, and the key
        // count goes back to 0.
        assertEquals(22, GameScreen.tileMap[Phone.cell(112, 160)]);
        assertEquals(22, GameScreen.tileMap[Phone.cell(104, 164)]);
        assertEquals(0, GameScreen.playerStats[3]);
        assertTrue(GameScreen.playerY > 168);
    }

    @Test
    public void aHealthPackGivesFiveHealthUpToNinetyNine() throws Exception
    {
        GameScreen game = Phone.play(3);
        // Starting at 97, the gain of 5 is cut to 99, and bit 1 marks the pack as taken.
        GameScreen.playerStats[2] = 97;
        Phone.walk(game, 112, 50, 50, "the health pack", () -> GameScreen.playerStats[2] == 99);
        assertEquals(1, GameScreen.sprites[Phone.sprite(3)].flags & 1);
    }

    @Test
    public void chestsGiveBombsItemsAndTheirBonus() throws Exception
    {
        // bonus 1 unlocks the cells, with bombs and items and the pickup message
        GameScreen game = Phone.play(3);
        // Bombs are in playerStats[0] and items in playerStats[1].
        Phone.walk(game, 80, 50, 50, "the chest", () -> GameScreen.playerStats[0] == 2);
        assertEquals(1, GameScreen.playerStats[1]);
        assertTrue(game.messageTimer > 0);
        // The chest sprite shows frame 3 once it is opened.
        assertEquals(3, GameScreen.sprites[Phone.sprite(0)].getFrame());
        // bonus 2 sets the items to the keys held, bonus 3 adds 90 bombs
        GameScreen game7 = Phone.play(7);
        Phone.walk(game7, 144, 50, 50, "the key", () -> GameScreen.playerStats[3] == 1);
        Phone.walk(game7, 80, 50, 50, "the chest", () -> GameScreen.playerStats[0] == 3);
        assertEquals(1, GameScreen.playerStats[1]);
        Phone.await("the message to close", () -> game7.messageTimer == 0);
        // From 3 bombs, the second chest brings the count to 94, and the items become 2.
        Phone.walk(game7, 112, 50, 50, "the second chest", () -> GameScreen.playerStats[0] == 94);
        assertEquals(2, GameScreen.playerStats[1]);
    }

    @Test
    public void aSignShowsItsLineThatScrollsUntilFiveClosesIt() throws Exception
    {
        GameScreen game = Phone.play(1);
        Phone.walk(game, 80, 50, 50, "the sign", () -> Phone.state(game) == 3);
        // signLine indexes signTexts; here it points at the first line.
        assertEquals(GameScreen.signTexts[0], GameScreen.signTexts[game.signLine]);
        int scroll = Phone.field(game, "textScroll");
        Phone.press(game, 54);
        // 6 moves textScroll on by more than 100, and 4 moves it back.
        assertTrue(Phone.field(game, "textScroll") > scroll + 100);
        Phone.press(game, 52);
        assertTrue(Phone.field(game, "textScroll") < scroll + 100);
        Phone.press(game, 53);
        Phone.await("play", () -> Phone.state(game) == 0);
    }

    @Test
    public void switchesShowTheCellsTheyChangeThatThenStayToggled() throws Exception
    {
        GameScreen game = Phone.play(2);
        int gate = Phone.cell(232, 84);
        // State 2 shows the changed cells and moves the camera past x 100 while it does.
        Phone.walk(game, 128, 50, 50, "the switch", () -> Phone.state(game) == 2);
        assertTrue(game.cameraLeft > 100);
        Phone.await("play", () -> Phone.state(game) == 0);
        // The first use sets the gate cells to 0; the second use sets the gate back to 5.
        assertEquals(0, GameScreen.tileMap[gate]);
        assertEquals(0, GameScreen.tileMap[Phone.cell(224, 88)]);
        Phone.walk(game, 128, 50, 50, "the switch", () -> Phone.state(game) == 2);
        Phone.await("play", () -> Phone.state(game) == 0);
        assertEquals(5, GameScreen.tileMap[gate]);
        // type 19 always sets its second value
        GameScreen game4 = Phone.play(4);
        gate = Phone.cell(176, 80);
        // On level 4, the gate is at 0 after both uses.
        for(int i = 0; i < 2; i++)
        {
            Phone.walk(game4, 208, 50, 50, "the switch", () -> Phone.state(game4) == 2);
            Phone.await("play", () -> Phone.state(game4) == 0);
            assertEquals(0, GameScreen.tileMap[gate]);
        }
    }

    @Test
    public void aTeleportMovesThePlayerToItsOtherCell() throws Exception
    {
        GameScreen game = Phone.play(2);
        Phone.walk(game, 80, 182, 50, "the other cell", () -> GameScreen.playerX == 336);
        // On arrival x is exactly 336 and y is between 36 and 40.
        assertTrue(GameScreen.playerY <= 40 && GameScreen.playerY > 35);
    }

    @Test
    public void aHazardPatchFloodsAndHurtsUntilTheLevelFails() throws Exception
    {
        GameScreen game = Phone.play(3);
        // The flood spreads from cell to cell as tile 47 and lowers the health.
        Phone.walk(game, 72, 88, 56, "the flood", () -> GameScreen.tileMap[Phone.cell(48, 96)] == 47);
        assertEquals(47, GameScreen.tileMap[Phone.cell(96, 112)]);
        assertTrue(GameScreen.playerStats[2] < 50);
        // With health at 1, the next hurt ends the level on the failed banner.
        GameScreen.playerStats[2] = 1;
        Phone.hold(game, 56, "the banner", () -> Phone.state(game) == 5);
        assertFalse(game.levelComplete);
        Phone.press(game, 50);
        Phone.await("the menu", () -> Phone.shown() instanceof Assets);
        Phone.choose("Continue");
        GameScreen again = (GameScreen)Phone.shown();
        Phone.await("level 3", () -> again.running);
        assertEquals(3, midlet.currentLevel);
        // Continue reloads level 3 from its file, so the flooded cell is back to 46.
        assertEquals(46, GameScreen.tileMap[Phone.cell(48, 96)]);
    }

    @Test
    public void aPlatformIsReachedAndLeftOnlyByItsRamp() throws Exception
    {
        GameScreen game = Phone.play(3);
        // From the ground, the platform edge stops the player before x 144. After coming up the
        // ramp, climbState is 2 and the edge stops the player before x 216. Walking down the ramp
        // returns climbState to 0.
        Phone.walk(game, 124, 108, 54, "the edge", Phone.stopped());
        assertTrue(GameScreen.playerX < 144);
        assertEquals(0, GameScreen.climbState);
        Phone.walk(game, 160, 140, 50, "the platform", () -> GameScreen.climbState == 2);
        Phone.hold(game, 54, "the edge", Phone.stopped());
        assertEquals(2, GameScreen.climbState);
        assertTrue(GameScreen.playerX < 216);
        Phone.walk(game, 160, 118, 56, "the ground", () -> GameScreen.climbState == 0);
    }

    @Test
    public void aTableIsDrawnTwiceWithAnObjectOnItThatCanBeTaken() throws Exception
    {
        GameScreen game = Phone.play(4);
        Entity table = GameScreen.sprites[Phone.sprite(20)];
        // The table's frames[0] holds the index of the object on it, and becomes -1 once the
        // object is taken.
        assertEquals(Phone.sprite(10), table.frames[0]);
        Phone.walk(game, 48, 212, 50, "the key", () -> GameScreen.playerStats[3] == 1);
        assertEquals(-1, table.frames[0]);
    }

    @Test
    public void aWallDecorationAnimatesWhereVisible() throws Exception
    {
        GameScreen game = Phone.play(4);
        int decoration[] = GameScreen.decorations[0];
        // decoration[3] is the shown flag and decoration[5] the animation step; both start at 0
        // when loaded and change during play.
        assertEquals(1, decoration[3]);
        int step = decoration[5];
        Phone.await("an animation step", () -> decoration[5] != step);
        Phone.walk(game, 80, 100, 54, "the hidden decoration", () -> decoration[3] == 0);
    }

    /** What the Sound and vibration stand-ins print while the run goes on. */
    static String printed(Phone.Condition run) throws Exception
    {
        // Output goes to an autoflushing stream, and System.out is restored in finally even if the
        // run throws.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(bytes, true));
        try
        {
            run.holds();
        }
        finally
        {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void soundAndVibrationFollowTheSettings() throws Exception
    {
        Phone.menu();
        // Sound is chosen until the level is 2, and the output must then contain 150, the second
        // gainTable entry.
        while(midlet.soundLevel != 2)
            Phone.choose("Sound");
        GameScreen game = Phone.play(3);
        assertTrue(printed(() -> { Phone.walk(game, 112, 50, 50, "the health pack", () -> GameScreen.playerStats[2] == 55); return true; }).indexOf("gain 150") >= 0);
        Phone.menu();
        while(midlet.soundLevel != 0)
            Phone.choose("Sound");
        GameScreen silent = Phone.play(3);
        // At sound level 0, no beep is printed.
        assertEquals(-1, printed(() -> { Phone.walk(silent, 112, 50, 50, "the health pack", () -> GameScreen.playerStats[2] == 55); return true; }).indexOf("beep"));
        // hurt on the hazard patch, with vibration on and then off
        assertTrue(printed(() -> { Phone.walk(silent, 72, 88, 56, "a hurt", () -> GameScreen.playerStats[2] < 55); Thread.sleep(200); return true; }).indexOf("vibra") >= 0);
        Phone.menu();
        Phone.choose("Vibration");
        // Choosing Vibration turns it off here; the last choice turns it on again, because
        // midlet.vibration is static and outlives this test.
        assertEquals(0, midlet.vibration);
        GameScreen still = Phone.play(3);
        assertEquals(-1, printed(() -> { Phone.walk(still, 72, 88, 56, "a hurt", () -> GameScreen.playerStats[2] < 50); Thread.sleep(200); return true; }).indexOf("vibra"));
        Phone.menu();
        Phone.choose("Vibration");
    }
}
