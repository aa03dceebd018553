/*
 * Plays set one, the first Play choice, from a new or seeded save. It covers tips before levels,
 * winning, losing and retrying, and saving and continuing progress across restarts. It also covers
 * opening a locked group, the last level resetting progress, the in-game menu including when the
 * game is hidden, and a map larger than the screen that can be dragged and that follows the hero.
 * Seeded progress starts at the level given in the first int, so Continue lands on that level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest {
  @Test
  public void levelToItsGoalThenTheNextWithItsTip() throws Exception {
    Game g = Game.start().menu();
    g.play(31);
    // On a fresh save this SELECT takes the first entry after New Game, and state 1 then shows the
    // first tip.
    g.key(Game.SELECT);
    g.await("state", 1);
    assertTrue(String.valueOf(g.get("textBlock")).startsWith("This is you."));
    g.ready();
    assertEquals("First Steps", g.get("titleLine1"));
    // One move right wins level 1; moveCount reads 1 before the next level loads.
    g.move("R");
    assertEquals(1, g.num("moveCount"));
    g.await("levelNumber", 2);
    g.await("state", 1);
    assertTrue(String.valueOf(g.get("textBlock")).startsWith("A pit"));
  }

  @Test
  public void lockedGroupsShowTheirText() throws Exception {
    Game g = Game.start().menu();
    g.play(31);
    // DOWN picks the second group, which is locked, so its text screen 37 opens.
    g.key(Game.DOWN, Game.SELECT);
    g.await("screen", 37);
    // After RSOFT, UP wraps to the last group, which is locked as well.
    g.key(Game.RSOFT, Game.UP, Game.SELECT);
    g.await("screen", 37);
  }

  @Test
  public void reachingLevel51OpensItsGroup() throws Exception {
    Game g = Game.saved(new int[] {50, 1, 0, 1, 0}, null).menu();
    g.play(31);
    g.ready();
    g.move("R");
    g.await("levelNumber", 51);
    // State 8 appears with the new group, and flags byte 5 is 1 by then.
    g.await("state", 8);
    assertEquals(1, ((byte[]) g.get("flags"))[5]);
    g.await("showingComplete", 0);
    g.key(Game.SELECT);
    g.ready();
    g.key(Game.LSOFT, Game.UP, Game.SELECT, Game.SELECT);
    g.await("screen", 0);
    // Play, set one, then New Game (now the second item, since progress is saved), then the second
    // group, which is now open and leads through screen 53 to level 51.
    g.key(Game.SELECT, Game.SELECT, Game.DOWN, Game.SELECT, Game.DOWN, Game.SELECT);
    g.await("screen", 53);
    g.key(Game.SELECT);
    g.await("levelNumber", 51);
    g.await("state", 2);
  }

  @Test
  public void lostLevelRetriesOrAsksToQuit() throws Exception {
    // On level 2 a move right loses, passing through state 5 to the prompt in state 6, where
    // SELECT retries.
    Game g = Game.saved(new int[] {2, 1, 0, 1, 0}, null).menu();
    g.play(31);
    g.ready();
    g.move("R");
    g.await("state", 5);
    g.await("state", 6);
    g.key(Game.SELECT);
    g.await("state", 2);
    assertArrayEquals(new int[] {0, 0}, g.hero());
    g.ready();
    g.move("R");
    g.await("state", 6);
    // At the loss prompt, RSOFT quits to screen 9.
    g.key(Game.RSOFT);
    g.await("screen", 9);
  }

  @Test
  public void progressSavedAndContinuedAfterARestart() throws Exception {
    Game g = Game.start().menu();
    g.play(31);
    g.key(Game.SELECT);
    g.ready();
    g.move("R");
    g.await("levelNumber", 2);
    // After the restart, Continue lands on level 2, which was saved when level 1 was won.
    g = g.restart().menu();
    g.play(31);
    g.await("levelNumber", 2);
    g.ready();
    g.key(Game.LSOFT, Game.UP, Game.SELECT, Game.SELECT);
    g.await("screen", 0);
    // New Game's first group also goes through screen 53 when progress is saved.
    g.key(Game.SELECT, Game.SELECT, Game.DOWN, Game.SELECT, Game.SELECT);
    g.await("screen", 53);
  }

  @Test
  public void lastPuzzleLevelEndsTheGameAndResetsProgress() throws Exception {
    Game g = Game.saved(new int[] {150, 1, 0, 1, 0}, null).menu();
    g.play(31);
    g.ready();
    g.move("R");
    // Winning level 150 brings state 7, and SELECT returns to the menu with progress reset to
    // level 1.
    g.await("state", 7);
    g.key(Game.SELECT);
    g.await("screen", 0);
    assertArrayEquals(new int[] {1, 1, 0, 0, 0}, (int[]) g.get("saveData"));
  }

  @Test
  public void inGameMenuContinuesRestartsQuitsAndOpensWhenHidden() throws Exception {
    Game g = Game.saved(new int[] {5, 1, 0, 1, 0}, null).menu();
    g.play(31);
    g.ready();
    g.move("R");
    // On level 5 one move right slides the hero from (3,0) to (3,3).
    assertArrayEquals(new int[] {3, 3}, g.hero());
    g.key(Game.LSOFT);
    g.await("screen", 7);
    assertEquals(Arrays.asList(8, 27, 3, 4, 9), g.items());
    // The first item resumes play with the hero unmoved.
    g.key(Game.SELECT);
    g.await("inTransition", 0);
    assertArrayEquals(new int[] {3, 3}, g.hero());
    // The second item restarts the level, putting the hero back at (3,0) with moveCount 0.
    g.key(Game.LSOFT, Game.DOWN, Game.SELECT);
    g.await("inTransition", 0);
    assertArrayEquals(new int[] {3, 0}, g.hero());
    assertEquals(0, g.num("moveCount"));
    // hideNotify on its own opens the in-game menu, screen 7.
    g.canvas.getClass().getMethod("hideNotify").invoke(g.canvas);
    g.await("inTransition", 1);
    assertEquals(7, g.num("screen"));
    g.canvas.getClass().getMethod("showNotify").invoke(g.canvas);
    // After showNotify, UP wraps to the last item (quit), and the confirmation is accepted.
    g.key(Game.UP, Game.SELECT, Game.SELECT);
    g.await("screen", 0);
    g = g.restart().menu();
    g.play(31);
    // Level 5 was saved on the way out.
    g.await("levelNumber", 5);
  }

  @Test
  public void largeLevelLooksAroundAndFollowsTheHero() throws Exception {
    Game g = Game.saved(new int[] {3, 1, 0, 1, 0}, null).menu();
    g.play(31);
    g.ready();
    assertEquals(1, g.num("mapLargerThanScreen"));
    int viewX = g.num("viewX");
    g.key(Game.SELECT);
    // While dragging, a held RIGHT moves the view, and viewX falls instead of the hero moving.
    assertEquals(1, g.num("dragging"));
    g.hold(Game.RIGHT, 300);
    assertTrue(g.num("viewX") < viewX);
    g.key(Game.SELECT);
    assertEquals(0, g.num("dragging"));
    g.move("U");
    viewX = g.num("viewX");
    // A slide right also lowers viewX as the view follows the hero.
    g.key(Game.RIGHT);
    g.await("state", 4);
    assertTrue(g.num("viewX") < viewX);
  }
}
