/*
 * Plays real games through the menu with the harness. Each test writes cells next to the start at
 * (0,0), walks or presses keys, then checks the game's counters, state numbers and saved records.
 * The state numbers are those the tests observe: 7 while playing, 8 after the left soft key, 10 in
 * the pause menu, 11 when time runs out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest extends GameHarness {
    /**
     * Compares images by one ARGB pixel at (14,20).
     */
    static int pixel(Image image) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, 14, 20, 1, 1);
        return argb[0];
    }

    @Test
    public void menuStartsTheChosenLevelWithTheChosenRole() throws Exception {
        GameScreen game = startLevel(0, 2);
        assertEquals(7, game.state);
        assertEquals(0, game.levelIndex);
        // Role 2 must load the rolew3.png sheet.
        assertEquals(pixel(Image.createImage("/rolew3.png")), pixel(game.imgPlayerSheet));
        // Role 2 starts with one bonus, which the hammer test uses up.
        assertEquals(1, game.bonusCount);
    }

    @Test
    public void arrowSlidesOneCellAndWallsBlock() throws Exception {
        GameScreen game = startLevel(0, 0);
        stage(game, 0, 1, 2);
        stage(game, 0, 2, 1);
        walk(game, RIGHT, 0, 1);
        // One cell is three steps of 14 pixels.
        assertEquals(42, game.player.posX);
        press(RIGHT);
        // The wall at (0,2) keeps the player in column 1 and at x 42 for five frames.
        frames(game, 5);
        assertEquals(1, game.player.colIndex);
        assertEquals(42, game.player.getX());
    }

    @Test
    public void pickUpsCountByRole() throws Exception {
        GameScreen game = startLevel(0, 1);
        stage(game, 0, 1, 3);
        stage(game, 0, 2, 4);
        stage(game, 0, 3, 5);
        stage(game, 0, 4, 6);
        int before = game.countdown;
        walk(game, RIGHT, 0, 1);
        int gained = game.countdown - before;
        // The clock adds 50, but the three frames of the walk cost 3, so at most 47 is seen. The
        // lower bound leaves room for frames that pass before the read.
        assertTrue("clock adds 50 for role 1: " + gained, gained > 40 && gained <= 47);
        walk(game, RIGHT, 0, 2);
        assertEquals(1, game.eggCount);
        walk(game, RIGHT, 0, 3);
        assertEquals(2, game.bonusCount);
        walk(game, RIGHT, 0, 4);
        // Value 6 switches the game to state 8.
        waitFor(() -> game.state == 8);
        for (int col = 1; col <= 4; col++) {
            // Each item taken turns its cell back into floor 2.
            assertEquals(2, game.map[0][col]);
        }
    }

    @Test
    public void clockAddsMoreTimeForRoleZero() throws Exception {
        GameScreen game = startLevel(0, 0);
        stage(game, 0, 1, 3);
        int before = game.countdown;
        walk(game, RIGHT, 0, 1);
        int gained = game.countdown - before;
        // The same walk: 80 less the three frames gives at most 77.
        assertTrue("clock adds 80 for role 0: " + gained, gained > 70 && gained <= 77);
    }

    @Test
    public void fireBreaksTheFacedWallOnlyWithAHammer() throws Exception {
        GameScreen game = startLevel(0, 2);
        stage(game, 0, 1, 1);
        stage(game, 1, 0, 1);
        press(RIGHT);
        // The wall blocks the move, so the press only turns the player toward it.
        frames(game, 2);
        press(FIRE);
        waitFor(() -> game.map[0][1] == 2);
        // Breaking the faced wall uses up the single bonus.
        assertEquals(0, game.bonusCount);
        press(DOWN);
        frames(game, 2);
        press(FIRE);
        frames(game, 3);
        // With no bonus left, the wall below stays and the player stays in row 0.
        assertEquals(1, game.map[1][0]);
        assertEquals(0, game.player.rowIndex);
    }

    @Test
    public void minimapOpensAndCloses() throws Exception {
        GameScreen game = startLevel(0, 0);
        press(LEFT_SOFT);
        waitFor(() -> game.state == 8);
        press(FIRE);
        waitFor(() -> game.state == 7);
        press(LEFT_SOFT);
        waitFor(() -> game.state == 8);
        press(LEFT_SOFT);
        waitFor(() -> game.state == 7);
    }

    @Test
    public void exitWithAnEggFinishesTheLevelAndSavesProgress() throws Exception {
        GameScreen game = startLevel(0, 0);
        stage(game, 0, 1, 7);
        stage(game, 0, 2, 4);
        walk(game, RIGHT, 0, 1);
        // Stepping on the exit without an egg leaves the level unchanged.
        frames(game, 2);
        assertEquals(0, game.levelIndex);
        walk(game, RIGHT, 0, 2);
        // With an egg in hand, walking back onto the exit at (0,1) finishes level 0.
        press(LEFT);
        waitFor(() -> game.levelIndex == 1);
        waitFor(() -> game.state == 7);
        assertEquals(1, MyMidlet.levelReached);
        // Progress is saved as encodeInt(1) in record 1.
        assertArrayEquals(MyMidlet.encodeInt(1), MyMidlet.recordStore.getRecord(1));
    }

    @Test
    public void pauseMenuResumesRestartsAndLeaves() throws Exception {
        GameScreen game = startLevel(0, 0);
        press(RIGHT_SOFT);
        waitFor(() -> game.state == 10);
        press(RIGHT);
        waitFor(() -> game.menuIndex == 1);
        press(FIRE);
        waitFor(() -> game.state == 7);
        SlideSprite player = game.player;
        press(RIGHT_SOFT);
        press(RIGHT);
        waitFor(() -> game.menuIndex == 2);
        press(FIRE);
        waitFor(() -> game.state == 6);
        waitFor(() -> game.state == 7);
        assertNotSame(player, game.player);
        press(RIGHT_SOFT);
        press(LEFT);
        waitFor(() -> game.menuIndex == 1);
        press(LEFT);
        waitFor(() -> game.menuIndex == 0);
        press(FIRE);
        waitFor(GameHarness::atMenu);
        assertTrue(!game.running);
    }

    @Test
    public void paywallAsksFromLevelFiveAndOpensFiveLevelsWhenPaid() throws Exception {
        MyMidlet.levelReached = 10;
        // Reaching level 10 makes level 5 selectable, and level 5 opens in state 5.
        GameScreen game = startLevel(5, 0);
        assertEquals(5, game.state);
        press(LEFT_SOFT);
        Thread.sleep(300); // the unpaid answer changes nothing to wait for
        assertEquals(5, game.state);
        // An unpaid answer keeps state 5, and record 2 stays at encodeInt(0).
        assertArrayEquals(MyMidlet.encodeInt(0), MyMidlet.recordStore.getRecord(2));
        SmsBilling.paid = true;
        try {
            press(LEFT_SOFT);
            waitFor(() -> game.state == 7);
        } finally {
            // Resetting paid in finally keeps later tests answered unpaid.
            SmsBilling.paid = false;
        }
        assertArrayEquals(MyMidlet.encodeInt(1), MyMidlet.recordStore.getRecord(2));
        backToMenu();
        // After paying, level 9 starts at once, but level 10 asks again, and the right soft key
        // returns to the menu.
        assertEquals(7, startLevel(9, 0).state);
        backToMenu();
        GameScreen locked = startLevel(10, 0);
        assertEquals(5, locked.state);
        press(RIGHT_SOFT);
        waitFor(GameHarness::atMenu);
    }

    @Test
    public void finishingLevelNineteenWins() throws Exception {
        MyMidlet.levelReached = 19;
        MyMidlet.secondRecord = 3;
        GameScreen game = startLevel(19, 0);
        stage(game, 0, 1, 4);
        stage(game, 0, 2, 7);
        walk(game, RIGHT, 0, 1);
        press(RIGHT);
        // Finishing the last level gives state 9, and levelReached stays 19.
        waitFor(() -> game.state == 9);
        assertEquals(19, MyMidlet.levelReached);
        press(RIGHT_SOFT);
        waitFor(GameHarness::atMenu);
    }

    @Test
    public void timeOutEndsTheGameAndLeftSoftKeyRetries() throws Exception {
        MenuCanvas menu = MyMidlet.screen;
        GameScreen game = startLevel(0, 0);
        waitFor(() -> game.state == 11);
        press(LEFT_SOFT);
        waitFor(() -> game.state == 7);
        // The retry restarts level 0 with its clock refilled near 200.
        assertTrue(game.countdown > 190);
        assertEquals(0, game.levelIndex);
        waitFor(() -> game.state == 11);
        press(RIGHT_SOFT);
        waitFor(GameHarness::atMenu);
        // Leaving after a time out returns to a new menu canvas.
        assertNotSame(menu, MyMidlet.screen);
        assertTrue(!game.running);
    }
}
