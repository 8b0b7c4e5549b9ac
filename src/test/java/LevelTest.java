/*
 * JUnit tests that drive the menu and a running GameScreen through the Phone helper, then check
 * static game state and rendered pixels. Key codes are the ASCII digits of the keypad, such as 50
 * for 2, 53 for 5 and 56 for 8, plus 35 for # and 42 for *. The tests read shared static state in
 * midlet and GameScreen, such as currentLevel and the player position, after the helper's waits.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The level flow: a new game, moving, the camera, the item, the overview map, the pause menu and
 * finishing levels.
 */
public class LevelTest
{
    static int pixel(GameScreen game, int x, int y)
    {
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        game.hudDirty = true;
        game.paint(image.getGraphics());
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so the mask leaves 0xRRGGBB for comparison with the expected
        // colours.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void newGameOpensLevelOneWithMapPlayerAndHud() throws Exception
    {
        Phone.menu();
        Phone.choose("New game");
        final GameScreen game = (GameScreen)Phone.shown();
        Phone.await("the level", () -> game.running && !game.loading);
        assertEquals(1, midlet.currentLevel);
        assertEquals(1, midlet.gameInProgress);
        assertEquals(50, GameScreen.playerStats[2]);
        // the heart on the HUD, the player and the ground
        assertEquals(0xe60028, pixel(game, 4, 4));
        // Map coordinates become screen coordinates by subtracting the camera corner, and
        // hudHeight is added because the map is drawn below the HUD.
        assertEquals(0x50c8ff, pixel(game, GameScreen.playerX - game.cameraLeft, GameScreen.playerY - game.cameraTop + game.hudHeight - 4));
        assertEquals(0x3c6e32, pixel(game, GameScreen.playerX - game.cameraLeft + 20, GameScreen.playerY - game.cameraTop + game.hudHeight));
    }

    @Test
    public void theKeypadMovesThePlayerInEightDirections() throws Exception
    {
        GameScreen game = Phone.play(1);
        // Keys 6, 4, 2, 8, 3, 9, 7 and 1 are paired with the expected signs of movement: 2 moves
        // up, so its dy is -1, and 3 moves up and right.
        int keys[] = {54, 52, 50, 56, 51, 57, 55, 49};
        int dx[] = {1, -1, 0, 0, 1, 1, -1, -1};
        int dy[] = {0, 0, -1, 1, -1, 1, 1, -1};
        for(int i = 0; i < keys.length; i++)
        {
            int x = GameScreen.playerX;
            int y = GameScreen.playerY;
            Phone.press(game, keys[i]);
            // Only the sign is compared, so the step length does not matter; the message names the
            // key by its digit.
            assertEquals("key " + (char)keys[i], dx[i], Integer.signum(GameScreen.playerX - x));
            assertEquals("key " + (char)keys[i], dy[i], Integer.signum(GameScreen.playerY - y));
        }
    }

    @Test
    public void wallsBlockAndABlockedStepSlidesAlongTheDiagonal() throws Exception
    {
        GameScreen game = Phone.play(1);
        Phone.hold(game, 50, "the wall", Phone.stopped());
        assertTrue(GameScreen.playerY > 8);
        // left of the diagonal wall, a step right is blocked and slides down along the wall
        Phone.walk(game, 40, 98, 54, "the slide", () -> GameScreen.playerY > 98);
        assertTrue(GameScreen.playerX > 40);
    }

    @Test
    public void theCameraFollowsThePlayer() throws Exception
    {
        GameScreen game = Phone.play(1);
        assertEquals(0, game.cameraLeft);
        // Walking right from x 150 until the camera scrolls; renderedLeft must then match
        // cameraLeft.
        Phone.walk(game, 150, GameScreen.playerY, 54, "the camera", () -> game.cameraLeft > 0);
        assertEquals(game.cameraLeft, game.renderedLeft);
    }

    @Test
    public void hashCyclesTheItemOnTheHud() throws Exception
    {
        GameScreen game = Phone.play(1);
        for(int item = 1; item <= 3; item++)
        {
            Phone.press(game, 35);
            // Three presses give 1, 2 and then 0, so the item cycles through three values.
            assertEquals(item % 3, game.selectedItem);
        }
    }

    @Test
    public void starOpensTheOverviewMapThatScrollsAndCloses() throws Exception
    {
        // level 7 is wider and taller than the overview
        GameScreen game = Phone.play(7);
        // * opens the overview, reported as state 1. Keys 6 and 8 scroll it right and down, 4 and
        // 2 scroll back, and 5 closes it to state 0.
        Phone.press(game, 42);
        assertEquals(1, Phone.state(game));
        int x = game.overviewX;
        int y = game.overviewY;
        Phone.press(game, 54);
        Phone.press(game, 56);
        assertTrue(game.overviewX > x);
        assertTrue(game.overviewY > y);
        Phone.press(game, 52);
        Phone.press(game, 50);
        Phone.press(game, 53);
        assertEquals(0, Phone.state(game));
    }

    @Test
    public void thePauseMenuResumesAndLeavesTheLevel() throws Exception
    {
        GameScreen game = Phone.play(1);
        Phone.pause(game);
        // 5 picks the highlighted first row and resumes play; at the next pause, 8 moves down one
        // row to leave for the menu.
        Phone.press(game, 53);
        Phone.await("play", () -> !game.pauseMenuOpen && Phone.state(game) == 0);
        Phone.pause(game);
        Phone.press(game, 56);
        Phone.press(game, 53);
        Phone.await("the menu", () -> Phone.shown() instanceof Assets);
        // Leaving the level keeps the MIDlet running and does not advance currentLevel.
        assertTrue(midlet.running);
        assertEquals(1, midlet.currentLevel);
    }

    @Test
    public void quitOnThePauseMenuEndsTheMidlet() throws Exception
    {
        GameScreen game = Phone.play(1);
        Phone.pause(game);
        // Two steps down reach the third row, which ends the MIDlet.
        Phone.press(game, 56);
        Phone.press(game, 56);
        Phone.press(game, 53);
        Phone.await("the end of the MIDlet", () -> !midlet.running);
    }

    @Test
    public void starPressedElevenTimesOnThePauseMenuCompletesTheLevel() throws Exception
    {
        GameScreen game = Phone.play(1);
        Phone.pause(game);
        // Ten presses leave the level running; the eleventh completes it and advances currentLevel
        // to 2.
        for(int i = 0; i < 10; i++)
            Phone.press(game, 42);
        assertTrue(game.running);
        Phone.press(game, 42);
        Phone.await("the menu", () -> Phone.shown() instanceof Assets);
        assertEquals(2, midlet.currentLevel);
    }

    /** Plays the level, walks down onto its exit from x, y and leaves the banner with a key. */
    static void finish(int level, int x, int y) throws Exception
    {
        GameScreen game = Phone.play(level);
        // Key 8 walks down until state 5, the banner, and then 2 dismisses it back to the menu.
        Phone.walk(game, x, y, 56, "the banner", () -> Phone.state(game) == 5);
        assertTrue(game.levelComplete);
        Phone.press(game, 50);
        Phone.await("the menu", () -> Phone.shown() instanceof Assets);
    }

    @Test
    public void theExitShowsTheBannerAndContinuePlaysTheNextLevel() throws Exception
    {
        finish(1, 120, 200);
        assertEquals(2, midlet.currentLevel);
        Phone.choose("Continue");
        GameScreen next = (GameScreen)Phone.shown();
        Phone.await("level 2", () -> next.running);
        // diagStepX is the first number loadLevel reads from a level file, so 44 shows that level
        // 2 was loaded.
        assertEquals(44, GameScreen.diagStepX);
    }

    @Test
    public void finishingLevelSevenClearsTheProgress() throws Exception
    {
        finish(7, 184, 200);
        // After the last level gameInProgress is cleared, so the menu starts at New game and
        // Continue is absent.
        assertEquals(0, midlet.gameInProgress);
        assertEquals("New game", ((Assets)Phone.shown()).getString(0));
    }
}
