/*
 * Checks a first start: four logo and title screens in turn, the title's press-any-key text, then
 * a key leading to the language list, screen 56.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
  @Test
  public void logosThenTitleThenAKeyGoesOn() throws Exception {
    Game g = Game.start();
    for (int screen : new int[] {104, 102, 101, 103}) g.await("screen", screen);
    assertEquals("Press any key", g.text(49));
    g.await("introDone", 1);
    g.key(Game.SELECT);
    g.await("screen", 56);
  }
}
