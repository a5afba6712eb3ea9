/*
 * Reads each of the twenty level arrays by reflection from three bank classes and checks them
 * against their side and countdown. Each level must be square, start on floor (2) and keep open
 * rooms at even-even cells and walls at odd-odd cells. It must also have exactly one exit (7) and
 * items 3 to 6. Breadth-first distances from the start and from the exit then must show a path
 * through some egg (4) that fits the clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import org.junit.Test;

public class LevelsTest {
    // The side and the countdown that GameScreen.loadLevel gives each level
    static final int[] SIDES = {13, 13, 17, 17, 17, 17, 21, 21, 21, 25, 25, 25, 29, 29, 29, 33, 33, 37, 37, 41};
    static final int[] COUNTDOWNS = {200, 200, 250, 250, 250, 250, 300, 300, 300, 300, 300, 300, 300, 300, 320, 320, 390, 400, 400, 500};

    /**
     * Finds breadth-first step counts from a cell, treating walls (1) as closed. Unreached cells
     * keep MAX_VALUE/4, so adding two of them cannot overflow.
     */
    static int[] distances(int[] level, int n, int from) {
        int[] dist = new int[n * n];
        java.util.Arrays.fill(dist, Integer.MAX_VALUE / 4);
        dist[from] = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(from);
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            // Left and right are checked against the column, so a move never wraps onto the next
            // row. Up and down are dropped by the range test below.
            int[] next = {cell % n > 0 ? cell - 1 : -1, cell % n < n - 1 ? cell + 1 : -1, cell - n, cell + n};
            for (int other : next) {
                if (other >= 0 && other < n * n && level[other] != 1 && dist[other] > dist[cell] + 1) {
                    dist[other] = dist[cell] + 1;
                    queue.add(other);
                }
            }
        }
        return dist;
    }

    @Test
    public void everyLevelIsAPlayableMaze() throws Exception {
        Object[] banks = {new LevelBank(), new LevelBankTwo(), new LevelBankThree()};
        for (int i = 0; i < 20; i++) {
            // Levels 0-12 come from the first bank, 13-17 from the second and 18-19 from the
            // third.
            Object bank = banks[i < 13 ? 0 : i < 18 ? 1 : 2];
            int[] level = (int[]) bank.getClass().getField("level" + i).get(bank);
            int n = SIDES[i];
            assertEquals("level " + i, n * n, level.length);
            assertEquals("level " + i + " starts on floor", 2, level[0]);
            int[] counts = new int[8];
            int exit = -1;
            for (int cell = 0; cell < n * n; cell++) {
                int row = cell / n, col = cell % n;
                counts[level[cell]]++;
                if (row % 2 == 0 && col % 2 == 0) {
                    assertTrue("level " + i + " room", level[cell] != 1);
                } else if (row % 2 == 1 && col % 2 == 1) {
                    assertEquals("level " + i + " pillar", 1, level[cell]);
                }
                if (level[cell] == 7) {
                    exit = cell;
                }
            }
            assertEquals("level " + i + " exits", 1, counts[7]);
            for (int item = 3; item <= 6; item++) {
                assertTrue("level " + i + " item " + item, counts[item] > 0);
            }
            int[] fromStart = distances(level, n, 0);
            int[] fromExit = distances(level, n, exit);
            int best = Integer.MAX_VALUE;
            for (int cell = 0; cell < n * n; cell++) {
                if (level[cell] == 4) {
                    best = Math.min(best, fromStart[cell] + fromExit[cell]);
                }
            }
            // Each cell takes three animation steps, and the countdown drops one per frame. For
            // level 0, with a countdown of 200, the path via an egg may be at most 50 cells,
            // because 50*3 = 150 = 200*3/4.
            assertTrue("level " + i + " walk through an egg to the exit", best * 3 <= COUNTDOWNS[i] * 3 / 4);
        }
    }
}
