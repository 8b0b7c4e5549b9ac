/*
 * Tests of monsters, the bare hand, bombs, the second item and terminals; each test starts a level
 * with Phone.play and steers it with keypad codes. They also read and write static game state
 * directly, such as the player position, playerStats and the sprites array, to place the player
 * beside a monster. playerStats[2] starts at 50, and a hit is seen as a drop below it. Removals
 * are detected through bit 1 of an entity's flags.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Monsters, the bare hand, bombs and the second item, and terminals.
 */
public class MonsterTest
{
    @Test
    public void aChaserWandersThenChasesAndHurtsWhenNear() throws Exception
    {
        GameScreen game = Phone.play(5);
        // Takes the sprite two slots past the index that Phone.sprite returns for type 25.
        Monster chaser = (Monster)GameScreen.sprites[Phone.sprite(25) + 2];
        int x = chaser.posX;
        int y = chaser.posY;
        Phone.await("a step", () -> chaser.posX != x || chaser.posY != y);
        // Once the chaser has moved on its own, the player is put 40 pixels above it.
        GameScreen.playerX = chaser.posX;
        GameScreen.playerY = chaser.posY - 40;
        Phone.await("a hit", () -> GameScreen.playerStats[2] < 50);
        // The hit comes only after the chaser has closed part of that 40-pixel gap.
        assertTrue(Math.abs(chaser.posY - GameScreen.playerY) < 40);
    }

    @Test
    public void hatchersTurnIntoChasersAndLeaveTheirMarks() throws Exception
    {
        GameScreen game = Phone.play(4);
        int first = Phone.sprite(24);
        // The three sprites starting at the first type-24 index must all become type 25.
        Phone.await("hatching", () -> GameScreen.sprites[first].type == 25 && GameScreen.sprites[first + 1].type == 25 && GameScreen.sprites[first + 2].type == 25);
        // Subtracting diagStepY or diagStepX gives the cell that many entries earlier in tileMap,
        // where the marks are expected.
        assertEquals(85, GameScreen.tileMap[Phone.cell(176, 192) - GameScreen.diagStepY]);
        assertEquals(56, GameScreen.tileMap[Phone.cell(192, 213)]);
        assertEquals(87, GameScreen.tileMap[Phone.cell(208, 192) - GameScreen.diagStepX]);
    }

    @Test
    public void aStillHazardHurtsWhenNear() throws Exception
    {
        GameScreen game = Phone.play(4);
        Entity hazard = GameScreen.sprites[Phone.sprite(26)];
        GameScreen.playerX = hazard.posX;
        // Being 10 pixels below the hazard, which does not move, is near enough to be hurt.
        GameScreen.playerY = hazard.posY + 10;
        Phone.await("a hit", () -> GameScreen.playerStats[2] < 50);
    }

    @Test
    public void aTriggerWakesItsRollerThatKillsOnTouch() throws Exception
    {
        GameScreen game = Phone.play(5);
        Monster roller = (Monster)GameScreen.sprites[GameScreen.triggerLinks[0][1]];
        int x = roller.posX;
        // Before its trigger is reached, the roller stays in place for 300 ms.
        Thread.sleep(300);
        assertEquals(x, roller.posX);
        Phone.walk(game, 112, 78, 56, "the trigger", () -> roller.mode == 0);
        Phone.await("rolling", () -> roller.posX != x);
        byte health = GameScreen.playerStats[2];
        byte[] after = new byte[1];
        // The player is moved onto the roller on every poll. The health seen is kept in a
        // one-element array because the lambda can only capture effectively final locals.
        Phone.await("the roller's touch", () -> {
            GameScreen.playerX = roller.posX;
            GameScreen.playerY = roller.posY;
            return (after[0] = GameScreen.playerStats[2]) != health;
        });
        // A touch takes all the health at once, so the level ends on the failed banner.
        assertTrue("health went from " + health + " to " + after[0], after[0] <= 0);
        Phone.await("the failed banner", () -> Phone.state(game) == 5);
        assertFalse(game.levelComplete);
    }

    @Test
    public void spritesOfDifferentWidthsMeetAroundTheirCentres() throws Exception
    {
        Phone.play(4);
        Entity hazard = GameScreen.sprites[Phone.sprite(26)];
        // Starts 14 pixels right of the hazard; with the width set below, the two overlap there
        // but not when 18 pixels to the left.
        Monster wide = new Monster(hazard.posX + 14, hazard.posY, (byte)28);
        byte width = Entity.sizeTable[0][28];
        // sizeTable is static and shared with the other tests, so the old width is restored in
        // finally even when an assertion fails.
        Entity.sizeTable[0][28] = 24;
        try
        {
            assertTrue(Entity.collides(hazard, wide));
            wide.posX = hazard.posX - 18;
            assertFalse(Entity.collides(hazard, wide));
        }
        finally
        {
            Entity.sizeTable[0][28] = width;
        }
    }

    @Test
    public void theBareHandHitsTheMonsterAheadUntilItIsRemoved() throws Exception
    {
        GameScreen game = Phone.play(5);
        Monster chaser = (Monster)GameScreen.sprites[Phone.sprite(25) + 2];
        // Ends 16 pixels above the chaser after walking with 8.
        Phone.walk(game, chaser.posX, chaser.posY - 16, 56, 100);
        Phone.await("the target", () -> game.targetIndex == Phone.sprite(25) + 2);
        // Holding 5 repeats the blows until bit 1 of the chaser's flags is set.
        Phone.hold(game, 53, "the removal", () -> (chaser.flags & 1) != 0);
    }

    @Test
    public void onLevelSevenTheBareHandDoesNothing() throws Exception
    {
        GameScreen game = Phone.play(7);
        Monster chaser = (Monster)GameScreen.sprites[Phone.sprite(25)];
        Phone.walk(game, chaser.posX, chaser.posY - 16, 56, 100);
        // After a second of holding 5 near a chaser on level 7, actionHeld stays false and the
        // chaser keeps its flags.
        game.keyPressed(53);
        Thread.sleep(1000);
        assertFalse(game.actionHeld);
        game.keyReleased(53);
        assertEquals(0, chaser.flags & 1);
    }

    @Test
    public void aBombFliesAheadAndItsBlastRemovesTheMonster() throws Exception
    {
        GameScreen game = Phone.play(7);
        // The chest brings the bombs in playerStats[0] to 3, and the test waits for the pickup
        // message to close.
        Phone.walk(game, 80, 50, 50, "the chest", () -> GameScreen.playerStats[0] == 3);
        Phone.await("the message to close", () -> game.messageTimer == 0);
        // The item starts at 0, so two presses of # select item 2.
        Phone.press(game, 35);
        Phone.press(game, 35);
        Entity hazard = GameScreen.sprites[Phone.sprite(26)];
        // Stands 42 pixels left of the hazard, facing right after walking with 6, so the bomb
        // flies toward it.
        Phone.walk(game, hazard.posX - 42, hazard.posY, 54, 100);
        Phone.hold(game, 53, "the throw", () -> GameScreen.playerStats[0] == 2);
        // The blast sets shakeTimer, and the hazard is removed after it.
        Phone.await("the blast", () -> game.shakeTimer > 0);
        Phone.await("the removal", () -> (hazard.flags & 1) != 0);
    }

    @Test
    public void theSecondItemSpreadsItsPatternAheadAndRemovesTheMonster() throws Exception
    {
        // the chest sets the items to the keys held
        GameScreen game = Phone.play(7);
        // The key comes first, because the chest sets the items to the number of keys held.
        Phone.walk(game, 144, 50, 50, "the key", () -> GameScreen.playerStats[3] == 1);
        Phone.walk(game, 80, 50, 50, "the chest", () -> GameScreen.playerStats[1] == 1);
        Phone.await("the message to close", () -> game.messageTimer == 0);
        // One press of # selects item 1.
        Phone.press(game, 35);
        Entity hazard = GameScreen.sprites[Phone.sprite(26) + 1];
        Phone.walk(game, hazard.posX - 34, hazard.posY, 54, 100);
        Phone.hold(game, 53, "the use", () -> GameScreen.playerStats[1] == 0);
        Phone.await("the removal", () -> (hazard.flags & 1) != 0);
        // with none left the use is cancelled
        game.keyPressed(53);
        Thread.sleep(200);
        assertFalse(game.actionHeld);
        game.keyReleased(53);
    }

    /** Walks into the terminal from below and waits for its menu to open in full. */
    static void openTerminal(GameScreen game, Entity terminal) throws Exception
    {
        Phone.walk(game, terminal.posX, terminal.posY + 10, 50, "the terminal", () -> Phone.state(game) == 6);
        // State 6 is reached before the menu has finished sliding in, so the wait also reads the
        // field transitionOffset by name until it reaches 90.
        Phone.await("the terminal", () -> Phone.state(game) == 6 && Phone.field(game, "transitionOffset") >= 90);
    }

    @Test
    public void theTerminalOnLevelOneSteersTheDroneThatRemovesMonsters() throws Exception
    {
        GameScreen game = Phone.play(1);
        Monster drone = (Monster)GameScreen.sprites[GameScreen.steerableSprite];
        Entity chaser = GameScreen.sprites[Phone.sprite(25)];
        openTerminal(game, GameScreen.sprites[Phone.sprite(13)]);
        int x = GameScreen.playerX;
        Phone.press(game, 53);
        // The first row hands control to the drone: play resumes and the player's x follows the
        // drone.
        Phone.await("steering", () -> Phone.state(game) == 0 && GameScreen.playerX == drone.posX);
        Phone.press(game, 54);
        // 6 sets the drone's animStep to 0 and 4 sets it to 3, so the step tracks the last
        // direction pressed.
        assertEquals(0, drone.animStep);
        Phone.press(game, 52);
        assertEquals(3, drone.animStep);
        // The chaser is moved right next to the drone, and holding 2 continues until the chaser is
        // removed.
        chaser.posX = drone.posX - 10;
        chaser.posY = drone.posY - 5;
        Phone.hold(game, 50, "the removal", () -> (chaser.flags & 1) != 0);
        Phone.press(game, 53);
        // A second 5 ends the steering, and the player's x returns to its value before.
        Phone.await("the player", () -> GameScreen.playerX == x);
    }

    @Test
    public void theTerminalOnLevelTwoOpensTheGatesAndRestoresThePalette() throws Exception
    {
        GameScreen game = Phone.play(2);
        int rgb[] = new int[1];
        GameScreen.images[5].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The first pixel of image 5 has one colour before the terminal is used and another after.
        assertEquals(0xc8783c, rgb[0] & 0xffffff);
        Phone.walk(game, 400, 144, 54, 500);
        // Before the terminal is used, the gates stop the walk right before x 416.
        assertTrue(GameScreen.playerX < 416);
        openTerminal(game, GameScreen.sprites[Phone.sprite(13)]);
        Phone.press(game, 53);
        // Three gate cells, 87 entries apart in tileMap, become 18.
        assertEquals(18, GameScreen.tileMap[1505]);
        assertEquals(18, GameScreen.tileMap[1592]);
        assertEquals(18, GameScreen.tileMap[1679]);
        GameScreen.images[5].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0x7878c8, rgb[0] & 0xffffff);
        // 8 then 5 leaves the terminal menu through its second row.
        Phone.press(game, 56);
        Phone.press(game, 53);
        Phone.await("play", () -> Phone.state(game) == 0);
        Phone.walk(game, 400, 144, 54, "the way through", () -> GameScreen.playerX > 424);
    }

    @Test
    public void onLevelSixTheExitCountsOnlyWithAllThreeTerminals() throws Exception
    {
        GameScreen game = Phone.play(6);
        int time = game.timeLeft;
        for(int i = 0; i < 3; i++)
        {
            Entity terminal = GameScreen.sprites[Phone.sprite(13) + i];
            openTerminal(game, terminal);
            assertEquals(Phone.cell(terminal.posX, terminal.posY), game.terminalCell);
            // the menu keeps the row chosen last time
            Phone.press(game, 50);
            // 2 then 5 runs the first row; 8 then 5 leaves through the second.
            Phone.press(game, 53);
            Phone.press(game, 56);
            Phone.press(game, 53);
            Phone.await("play", () -> Phone.state(game) == 0);
        }
        // After all three terminals, terminalsDone is 7 and the clock has dropped, and it then
        // stays unchanged over 200 ms.
        assertEquals(7, game.terminalsDone);
        assertTrue(game.timeLeft < time);
        time = game.timeLeft;
        Thread.sleep(200);
        assertEquals(time, game.timeLeft);
        Phone.walk(game, 48, 272, 56, "the banner", () -> Phone.state(game) == 5);
        assertTrue(game.levelComplete);
    }

    @Test
    public void onLevelSixTheExitWithoutTheTerminalsOrRunningOutOfTimeFails() throws Exception
    {
        GameScreen game = Phone.play(6);
        Phone.walk(game, 48, 272, 56, "the banner", () -> Phone.state(game) == 5);
        assertFalse(game.levelComplete);
        GameScreen late = Phone.play(6);
        // A second run with only 3 left ends by itself on the failed banner.
        late.timeLeft = 3;
        Phone.await("the end", () -> Phone.state(late) == 5);
        assertFalse(late.levelComplete);
    }

    @Test
    public void onLevelThreeUsingFiveFailsTheLevel() throws Exception
    {
        GameScreen game = Phone.play(3);
        // On level 3, a single 5 at the start goes straight to the failed banner.
        Phone.press(game, 53);
        assertEquals(5, Phone.state(game));
        assertFalse(game.levelComplete);
    }
}
