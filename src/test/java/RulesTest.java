/*
 * Checks the piece rules level by level. The helper at seeds progress at a set-one level and
 * enters play; lose waits for the loss prompt and retries; win waits for the level number to rise
 * by one. Each test chains wins and losses so one run covers several levels in order. The last
 * test replays one challenge level in each of the four turns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the levels rest on, each on levels of map.dat played in a row from saved progress. */
public class RulesTest {
  static Game at(int level) throws Exception {
    Game g = Game.saved(new int[] {level, 1, 0, 1, 0}, null).menu();
    g.play(31);
    g.ready();
    return g;
  }

  static void lose(Game g, String moves) throws Exception {
    g.move(moves);
    // State 6 is the loss prompt; SELECT retries the same level, and ready waits for play again.
    g.await("state", 6);
    g.key(Game.SELECT);
    g.ready();
  }

  static void win(Game g, String moves) throws Exception {
    int level = g.num("levelNumber");
    g.move(moves);
    // The next level loads by itself after the winning move.
    g.await("levelNumber", level + 1);
    g.ready();
  }

  @Test
  public void blocksWallsAndPadsStopPiecesAndHolesSwallowThem() throws Exception {
    Game g = at(4);
    g.move("R");
    assertArrayEquals("stopped by the block against the wall", new int[] {2, 3}, g.hero());
    // U wins level 4; on level 5, U loses, then R and U win it.
    win(g, "U");
    lose(g, "U");
    g.move("R");
    assertArrayEquals("stopped by the wall", new int[] {3, 3}, g.hero());
    win(g, "U");
    g.move("R");
    assertArrayEquals("stopped on the pad", new int[] {2, 2}, g.hero());
  }

  @Test
  public void enemiesKnockTheHeroOutEitherWay() throws Exception {
    Game g = at(9);
    lose(g, "D");
    win(g, "R");
    // On level 10, DL loses, R stops at (0,2), and DR wins.
    lose(g, "DL");
    g.move("R");
    assertArrayEquals("stopped by the wall inside the level", new int[] {0, 2}, g.hero());
    win(g, "DR");
  }

  @Test
  public void blocksFillVatsHeroesDrownAndGemsOpenTheGoal() throws Exception {
    Game g = at(13);
    g.move("R");
    // Tile 18 is the vat once a block has filled it, and level 13 then ends.
    assertEquals("filled vat", 18, g.tile(1, 2));
    g.await("levelNumber", 14);
    g.ready();
    // On level 14, R drowns the hero and DUR wins.
    lose(g, "R");
    win(g, "DUR");
    g.move("R");
    assertArrayEquals(new int[] {2, 4}, g.hero());
    assertEquals("the goal stays shut while a gem is left", 2, g.num("state"));
    win(g, "ULDR");
  }

  @Test
  public void rollersKeepToTheirAxisArrowsPushAgainAndEnemyRollersKill() throws Exception {
    Game g = at(20);
    g.move("U");
    assertArrayEquals("horizontal roller stays", new int[] {0, 0}, g.piece(2));
    assertArrayEquals("vertical roller goes up", new int[] {0, 3}, g.piece(1));
    assertArrayEquals("stopped under the roller", new int[] {1, 0}, g.hero());
    // The in-game menu's second item restarts level 20 before the winning RU.
    g.key(Game.LSOFT, Game.DOWN, Game.SELECT);
    g.ready();
    win(g, "RU");
    win(g, "R");
    win(g, "DR");
    // Level 23 is lost with U.
    lose(g, "U");
  }

  @Test
  public void decorIsDrawnOverThePieces() throws Exception {
    Game g = at(18);
    assertArrayEquals("a block under the decor", new int[] {0, 2}, g.piece(1));
    Image image = g.paint();
    int[] rgb = new int[1];
    // Tiles are 16 pixels, so the centre of column 2, row 0 lies 2*16+8 = 40 pixels right of and 8
    // pixels below the map origin, shifted by the view and the map offset.
    int x = g.num("viewX") + g.num("mapOffsetX") + 2 * 16 + 8;
    int y = g.num("viewY") + g.num("mapOffsetY") + 8;
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    assertEquals("decor colour from sprites.png", 0x14781E, rgb[0] & 0xFFFFFF);
  }

  /** Moves turned k quarter turns clockwise. */
  static String turned(String moves, int k) {
    String order = "RDLU";
    StringBuilder out = new StringBuilder();
    // Each move's index in RDLU is moved on by k, mod 4: with k = 1, R becomes D and D becomes L,
    // so RDR becomes DLD.
    for (char m : moves.toCharArray()) out.append(order.charAt((order.indexOf(m) + k) % 4));
    return out.toString();
  }

  @Test
  public void eachQuarterTurnKeepsWallsPiecesAndArrowsPlayable() throws Exception {
    Game g = Game.saved(new int[] {1, 6, 0, 0, 1}, null).menu();
    // On the about screen the cheat sequence turns cheats on, and RSOFT returns before play.
    g.key(Game.UP, Game.UP, Game.SELECT, Game.STAR, Game.POUND, '7', '5', '9', '3', '3', '7', Game.POUND, Game.RSOFT);
    g.play(32);
    g.ready();
    for (int k = 0; k < 4; k++) {
      // The die is set before each reload, so the reloaded level takes k turns.
      g.set("random", ChallengeTest.turns(k));
      // Each * steps back one level; starting from 6, two presses pass 5 and reload 4 with the new
      // turn.
      g.key(Game.STAR);
      g.await("levelNumber", 5);
      g.ready();
      g.key(Game.STAR);
      g.await("levelNumber", 4);
      g.ready();
      // Odd turns swap rows and columns, so the level has 4 rows unturned and 5 after one or three
      // turns.
      assertEquals("rows of level 10 turned " + k, k % 2 == 0 ? 4 : 5, g.num("mapRows"));
      // The unturned solution, with its moves turned by k.
      win(g, turned("RDR", k));
      win(g, turned("R", k));
    }
  }
}
