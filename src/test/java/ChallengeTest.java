/*
 * Checks the challenge set, the second Play choice, whose levels come from set one and are turned
 * by the game's die. Its move total survives a restart. When a run is finished, the total either
 * enters the five-place high score table under a typed name or is left out. The tests seed RMS
 * records through Game and read the canvas fields back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.junit.Test;

public class ChallengeTest {
  /** A die that always turns the level k quarter turns. */
  static Random turns(final int k) {
    // Only the no-argument nextInt is replaced, so the fixed k reaches the game only through that
    // call.
    return new Random() {
      public int nextInt() {
        return k;
      }
    };
  }

  /** slyder.dat: sound on, English, and these high scores. */
  static byte[] scores(int... values) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The last byte is the count, and that many names and then that many ints follow; all names
    // are written before any value.
    out.write(new byte[] {1, 1, 0, 0, 1, 0, 0, 0, (byte) values.length});
    for (int i = 0; i < values.length; i++) out.writeUTF("p" + values[i]);
    for (int v : values) out.writeInt(v);
    return bytes.toByteArray();
  }

  /** Continues the challenge set on its last level (set-one level 1, not turned) with 7 moves, and finishes it. */
  static Game finishLast(byte[] options) throws Exception {
    // The third progress int, 7, comes back as totalMoves, so the one winning move brings the
    // total to 8.
    Game g = Game.saved(new int[] {1, 10, 7, 0, 1}, options).menu();
    g.set("random", turns(0));
    g.play(32);
    g.ready();
    assertEquals(7, g.num("totalMoves"));
    g.move("R");
    g.await("state", 7);
    g.key(Game.SELECT);
    return g;
  }

  @Test
  public void levelsAreTurnedSetOneLevelsAndTheTotalIsKept() throws Exception {
    Game g = Game.start().menu();
    // The die is set before Play, so the level loaded on entry takes one quarter turn.
    g.set("random", turns(1));
    g.play(32);
    g.ready();
    assertEquals("MAP 1", g.get("titleLine1"));
    assertArrayEquals("level 5's hero at (3,0), turned", new int[] {0, 0}, g.hero());
    g.move("D");
    assertEquals(1, g.num("totalMoves"));
    // Opens the in-game menu, wraps up to its last item and confirms, leaving with a total of 1.
    g.key(Game.LSOFT, Game.UP, Game.SELECT, Game.SELECT);
    g.await("screen", 0);
    g = g.restart().menu();
    // Continue lands on the same level, and the total of 1 is kept across the restart.
    g.play(32);
    g.ready();
    assertEquals(1, g.num("levelNumber"));
    assertEquals(1, g.num("totalMoves"));
  }

  @Test
  public void aTotalAmongTheBestFiveTakesANameIntoTheTable() throws Exception {
    // A total of 8 ranks between 5 and 9, so name entry (screen 24) opens, and 20 drops out of the
    // five.
    Game g = finishLast(scores(3, 5, 9, 12, 20));
    g.await("screen", 24);
    // These presses end as the name bg that the reloaded table shows.
    g.key('2', '2', Game.RIGHT, '3', Game.RIGHT, Game.RSOFT, '4', Game.SELECT);
    g.await("screen", 2);
    assertArrayEquals(new int[] {3, 5, 8, 9, 12}, (int[]) g.get("highScoreValues"));
    g = g.restart().menu();
    // After a restart the high score screen reads the table from storage, with the new name beside
    // 8.
    g.key(Game.DOWN, Game.SELECT);
    g.await("screen", 2);
    assertArrayEquals(new String[] {"p3", "p5", "bg", "p9", "p12"}, (String[]) g.get("highScoreNames"));
  }

  @Test
  public void aTotalOutsideTheBestFiveGoesStraightToTheTable() throws Exception {
    // A total of 8 beats none of 1 to 5, so no name is asked for and the count stays 5.
    Game g = finishLast(scores(1, 2, 3, 4, 5));
    g.await("screen", 2);
    assertEquals(5, g.num("highScoreCount"));
  }

  @Test
  public void cancellingTheNameGoesBackToTheMenu() throws Exception {
    // With no options record there is no table, and cancelling the name leaves it empty.
    Game g = finishLast(null);
    g.await("screen", 24);
    g.key(Game.RSOFT);
    g.await("screen", 0);
    assertEquals(0, g.num("highScoreCount"));
    // The fifth progress int, seeded as 1, is 0 once the set is finished.
    assertEquals(0, ((int[]) g.get("saveData"))[4]);
  }
}
