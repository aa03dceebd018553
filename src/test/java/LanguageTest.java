/*
 * Checks how the language is chosen. On a first run it comes from a five-entry list, and the
 * choice then sets the texts and the tip and level file names. Later it can be changed from the
 * options menu, or it is fixed by a JAD line that also removes the options entry for it. A restart
 * over the same RMS shows the choice kept.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LanguageTest {
  @Test
  public void chosenOnTheFirstRunAndKeptOnTheNextStart() throws Exception {
    Game g = Game.start();
    g.await("introDone", 1);
    g.key(Game.SELECT);
    g.await("screen", 56);
    assertEquals(Arrays.asList(57, 58, 59, 60, 61), g.items());
    // The second entry is French, shown by the menu text and the _fr file names.
    g.key(Game.DOWN, Game.SELECT);
    g.await("screen", 0);
    assertEquals("Jouer", g.text(1));
    assertEquals("/tip_fr.utf", g.get("tipFile"));
    assertEquals("/lvl_fr.utf", g.get("levelFile"));
    // UP wraps to Exit, and the first answer of the confirmation ends the run.
    g.key(Game.UP, Game.SELECT, Game.SELECT);
    g.await("running", 0);
    g = g.restart();
    g.await("introDone", 1);
    g.key(Game.SELECT);
    g.await("screen", 0);
    assertEquals("Jouer", g.text(1));
  }

  @Test
  public void changedFromOptions() throws Exception {
    Game g = Game.start().menu();
    g.key(Game.DOWN, Game.DOWN, Game.SELECT);
    g.await("screen", 3);
    assertEquals(Arrays.asList(12, 13, 55), g.items());
    g.key(Game.UP, Game.SELECT);
    g.await("screen", 56);
    // UP wraps to entry 55, and the fourth language in the list is German.
    g.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
    g.await("screen", 3);
    assertEquals("Optionen", g.text(3));
    assertEquals("/tip_de.utf", g.get("tipFile"));
  }

  @Test
  public void forcedByTheJad() throws Exception {
    Game g = Game.start("UNITYFORCELANGUAGE: it");
    g.await("introDone", 1);
    g.key(Game.SELECT);
    g.await("screen", 0);
    assertEquals("Gioca", g.text(1));
    g.key(Game.DOWN, Game.DOWN, Game.SELECT);
    g.await("screen", 3);
    // Entry 55, the language choice, is missing when the JAD forces the language.
    assertEquals(Arrays.asList(12, 13), g.items());
  }
}
