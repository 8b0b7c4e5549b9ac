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
        int wall = Phone.cell(112, 120);
        Entity health = GameScreen.sprites[Phone.sprite(3)];
        assertEquals(1, GameScreen.tileMap[wall]);
        assertEquals(0, health.flags & 4);
        Phone.walk(game, 80, 100, 54, 700);
        assertEquals(2, GameScreen.tileMap[wall]);
        assertEquals(4, health.flags & 4);
        Phone.hold(game, 52, 400);
        assertEquals(1, GameScreen.tileMap[wall]);
        Thread.sleep(100);
        assertEquals(0, health.flags & 4);
    }

    @Test
    public void aLockedDoorOpensAlongItsLineOnlyWithAKey() throws Exception
    {
        GameScreen game = Phone.play(1);
        Phone.walk(game, 108, 150, 56, 500);
        assertTrue(GameScreen.playerY < 160);
        assertEquals(24, GameScreen.tileMap[Phone.cell(112, 160)]);
        Phone.walk(game, 48, 140, 50, 900);
        assertEquals(1, GameScreen.playerStats[3]);
        Phone.walk(game, 108, 150, 56, 1600);
        assertEquals(22, GameScreen.tileMap[Phone.cell(112, 160)]);
        assertEquals(22, GameScreen.tileMap[Phone.cell(104, 164)]);
        assertEquals(0, GameScreen.playerStats[3]);
        assertTrue(GameScreen.playerY > 168);
    }

    @Test
    public void aHealthPackGivesFiveHealthUpToNinetyNine() throws Exception
    {
        GameScreen game = Phone.play(3);
        GameScreen.playerStats[2] = 97;
        Phone.walk(game, 112, 50, 50, 900);
        assertEquals(99, GameScreen.playerStats[2]);
        assertEquals(1, GameScreen.sprites[Phone.sprite(3)].flags & 1);
    }

    @Test
    public void chestsGiveBombsItemsAndTheirBonus() throws Exception
    {
        // bonus 1 unlocks the cells, with bombs and items and the pickup message
        GameScreen game = Phone.play(3);
        Phone.walk(game, 80, 50, 50, 900);
        assertEquals(2, GameScreen.playerStats[0]);
        assertEquals(1, GameScreen.playerStats[1]);
        assertTrue(game.messageTimer > 0);
        assertEquals(3, GameScreen.sprites[Phone.sprite(0)].getFrame());
        // bonus 2 sets the items to the keys held, bonus 3 adds 90 bombs
        game = Phone.play(7);
        Phone.walk(game, 144, 50, 50, 900);
        Phone.walk(game, 80, 50, 50, 900);
        assertEquals(3, GameScreen.playerStats[0]);
        assertEquals(1, GameScreen.playerStats[1]);
        Thread.sleep(700);
        Phone.walk(game, 112, 50, 50, 900);
        assertEquals(94, GameScreen.playerStats[0]);
        assertEquals(2, GameScreen.playerStats[1]);
    }

    @Test
    public void aSignShowsItsLineThatScrollsUntilFiveClosesIt() throws Exception
    {
        GameScreen game = Phone.play(1);
        Phone.walk(game, 80, 50, 50, 900);
        assertEquals(3, Phone.state(game));
        assertEquals(GameScreen.menuTexts[0], GameScreen.menuTexts[game.menuSelection]);
        int scroll = Phone.field(game, "textScroll");
        Phone.press(game, 54);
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
        Phone.walk(game, 128, 50, 50, 900);
        assertEquals(2, Phone.state(game));
        assertTrue(game.cameraLeft > 100);
        Phone.await("play", () -> Phone.state(game) == 0);
        assertEquals(0, GameScreen.tileMap[gate]);
        assertEquals(0, GameScreen.tileMap[Phone.cell(224, 88)]);
        Thread.sleep(700);
        Phone.walk(game, 128, 50, 50, 900);
        Phone.await("play", () -> Phone.state(game) == 0);
        assertEquals(5, GameScreen.tileMap[gate]);
        // type 19 always sets its second value
        GameScreen game4 = Phone.play(4);
        gate = Phone.cell(176, 80);
        for(int i = 0; i < 2; i++)
        {
            Phone.walk(game4, 208, 50, 50, 900);
            Phone.await("play", () -> Phone.state(game4) == 0);
            assertEquals(0, GameScreen.tileMap[gate]);
            Thread.sleep(700);
        }
    }

    @Test
    public void aTeleportMovesThePlayerToItsOtherCell() throws Exception
    {
        GameScreen game = Phone.play(2);
        Phone.walk(game, 80, 182, 50, 300);
        assertEquals(336, GameScreen.playerX);
        assertTrue(GameScreen.playerY <= 40 && GameScreen.playerY > 35);
    }

    @Test
    public void aHazardPatchFloodsAndHurtsUntilTheLevelFails() throws Exception
    {
        GameScreen game = Phone.play(3);
        Phone.walk(game, 72, 88, 56, 800);
        assertEquals(47, GameScreen.tileMap[Phone.cell(48, 96)]);
        assertEquals(47, GameScreen.tileMap[Phone.cell(96, 112)]);
        assertTrue(GameScreen.playerStats[2] < 50);
        GameScreen.playerStats[2] = 1;
        Phone.hold(game, 56, 300);
        assertEquals(5, Phone.state(game));
        assertFalse(game.levelComplete);
        Phone.press(game, 50);
        Phone.await("the menu", () -> Phone.shown() instanceof Assets);
        Phone.choose("Continue");
        GameScreen again = (GameScreen)Phone.shown();
        Phone.await("level 3", () -> again.running);
        assertEquals(3, midlet.musicVolume);
        assertEquals(46, GameScreen.tileMap[Phone.cell(48, 96)]);
    }

    @Test
    public void aPlatformIsReachedAndLeftOnlyByItsRamp() throws Exception
    {
        GameScreen game = Phone.play(3);
        Phone.walk(game, 124, 108, 54, 900);
        assertTrue(GameScreen.playerX < 144);
        assertEquals(0, GameScreen.climbState);
        Phone.walk(game, 160, 140, 50, 1400);
        assertEquals(2, GameScreen.climbState);
        Phone.hold(game, 54, 900);
        assertEquals(2, GameScreen.climbState);
        assertTrue(GameScreen.playerX < 216);
        Phone.hold(game, 52, 500);
        Phone.hold(game, 56, 1000);
        assertEquals(0, GameScreen.climbState);
    }

    @Test
    public void aTableIsDrawnTwiceWithAnObjectOnItThatCanBeTaken() throws Exception
    {
        GameScreen game = Phone.play(4);
        Entity table = GameScreen.sprites[Phone.sprite(20)];
        assertEquals(Phone.sprite(10), table.frames[0]);
        Phone.walk(game, 48, 212, 50, 900);
        assertEquals(1, GameScreen.playerStats[3]);
        assertEquals(-1, table.frames[0]);
    }

    @Test
    public void aWallDecorationAnimatesWhereVisible() throws Exception
    {
        GameScreen game = Phone.play(4);
        int decoration[] = GameScreen.decorations[0];
        assertEquals(1, decoration[3]);
        int step = decoration[5];
        Phone.await("an animation step", () -> decoration[5] != step);
        Phone.walk(game, 80, 100, 54, 700);
        Thread.sleep(100);
        assertEquals(0, decoration[3]);
    }

    /** What the Sound and vibration stand-ins print while the run goes on. */
    static String printed(Phone.Condition run) throws Exception
    {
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
        while(midlet.saveVersion != 2)
            Phone.choose("Sound");
        GameScreen game = Phone.play(3);
        assertTrue(printed(() -> { Phone.walk(game, 112, 50, 50, 900); return true; }).indexOf("gain 150") >= 0);
        Phone.menu();
        while(midlet.saveVersion != 0)
            Phone.choose("Sound");
        GameScreen silent = Phone.play(3);
        assertEquals(-1, printed(() -> { Phone.walk(silent, 112, 50, 50, 900); return true; }).indexOf("beep"));
        // hurt on the hazard patch, with vibration on and then off
        assertTrue(printed(() -> { Phone.walk(silent, 72, 88, 56, 800); return true; }).indexOf("vibra") >= 0);
        Phone.menu();
        Phone.choose("Vibration");
        assertEquals(0, midlet.vibration);
        GameScreen still = Phone.play(3);
        assertEquals(-1, printed(() -> { Phone.walk(still, 72, 88, 56, 800); return true; }).indexOf("vibra"));
        Phone.menu();
        Phone.choose("Vibration");
    }
}
