/*
 * Checks the state right after launch: four records, the first holding an encoded 0, the music
 * question on screen and the player prefetched. Then the left soft key must start the music and
 * open the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class LaunchTest extends GameHarness {
    @Test
    public void launchOpensTheRecordsAndMusicStartsOnLeftSoftKey() throws Exception {
        assertEquals(4, MyMidlet.recordStore.getNumRecords());
        assertArrayEquals(MyMidlet.encodeInt(0), MyMidlet.recordStore.getRecord(1));
        assertEquals(-1, MyMidlet.screen.screenState);
        assertEquals(Player.PREFETCHED, MyMidlet.player.getState());
        press(LEFT_SOFT);
        waitFor(() -> MyMidlet.screen.screenState == 0);
        assertEquals(Player.STARTED, MyMidlet.player.getState());
    }
}
