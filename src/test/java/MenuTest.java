/*
 * Drives the main menu and the screens it opens: wrapping, high scores, music and sound options
 * and their saving, help, about with its cheat sequence, and the exit confirmation. It also covers
 * the JAD keys that hide sound, silence a new install, add a more-games exit, swap the soft keys
 * and force the screen size. In these tests the screen a main menu item opens has the same number
 * as the item's text index; for example, item 2 opens screen 2 and item 4 opens screen 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {
  @Test
  public void mainMenuWrapsAndOpens() throws Exception {
    Game g = Game.start().menu();
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), g.items());
    // UP on the first item wraps to the last one, index 5.
    g.key(Game.UP);
    assertEquals(5, g.num("selectedItem"));
    // Two DOWNs go from 5 to 0 and then to 1, the high score item.
    g.key(Game.DOWN, Game.DOWN, Game.SELECT);
    g.await("screen", 2);
    assertEquals("no scores: the empty text shows", 0, g.num("lastVisibleItem"));
    g.key(Game.RSOFT);
    g.await("screen", 0);
  }

  @Test
  public void musicAndSoundSavedAndShownOnTheNextStart() throws Exception {
    Game g = Game.start().menu();
    g.key(Game.DOWN, Game.DOWN, Game.SELECT);
    g.await("screen", 3);
    assertEquals(1, g.num("musicOn") & g.num("soundOn"));
    // SELECT flips music, DOWN and SELECT flip sound, and RSOFT leaves the options. The test then
    // exits so both settings are stored before the restart.
    g.key(Game.SELECT, Game.DOWN, Game.SELECT, Game.RSOFT);
    g.await("screen", 0);
    // UP wraps to Exit; the first SELECT opens the confirmation and the second takes its first
    // answer, which ends the run.
    g.key(Game.UP, Game.SELECT, Game.SELECT);
    g.await("running", 0);
    g = g.restart().menu();
    assertEquals(0, g.num("musicOn") | g.num("soundOn"));
  }

  @Test
  public void noSoundOptionsWithoutSoundAndNoOptionsOnceTheLanguageIsKept() throws Exception {
    Game g = Game.start("SOUNDPRESENT: N").menu();
    assertEquals(0, g.num("musicOn") | g.num("soundOn"));
    g.key(Game.DOWN, Game.DOWN, Game.SELECT);
    g.await("screen", 3);
    // Without sound, only the language entry 55 is left in the options.
    assertEquals(Arrays.asList(55), g.items());
    g.key(Game.RSOFT, Game.UP, Game.SELECT, Game.SELECT);
    g.await("running", 0);
    g = g.restart("SOUNDPRESENT: N").menu();
    // After a restart with the language stored, item 3 (options) is gone from the main menu.
    assertEquals(Arrays.asList(1, 2, 4, 5, 6), g.items());
  }

  @Test
  public void soundDefaultOffStartsANewInstallSilent() throws Exception {
    Game g = Game.start("SOUNDDEFAULT: N").menu();
    assertEquals(0, g.num("musicOn") | g.num("soundOn"));
  }

  @Test
  public void helpShowsTheLevelCountAndScrolls() throws Exception {
    Game g = Game.start().menu();
    // Three UPs from index 0 wrap through 5 and 4 to 3, the help item.
    g.key(Game.UP, Game.UP, Game.UP, Game.SELECT);
    g.await("screen", 4);
    assertEquals(Arrays.asList(40, 39), g.items());
    g.key(Game.SELECT);
    g.await("screen", 40);
    assertTrue(g.text(67), g.text(67).startsWith("Slyder has 150 puzzles."));
    // One DOWN scrolls the help text by one line.
    g.key(Game.DOWN);
    assertEquals(1, g.num("scrollLine"));
    g.key(Game.RSOFT, Game.DOWN, Game.SELECT);
    g.await("screen", 39);
    ((String[]) g.get("texts"))[68] = "A translation\u2019s signs \u00ff\u2013\u20ac wrap too";
    g.paint();
  }

  @Test
  public void aboutShowsTheJadAndTheCheatSequenceSkipsLevels() throws Exception {
    Game g = Game.start().menu();
    g.key(Game.UP, Game.UP, Game.SELECT);
    g.await("screen", 5);
    assertTrue(g.text(66), g.text(66).startsWith("Name: Slyder  Vendor: Slyder  Version: 1.0.0   Slide"));
    // The sequence is typed on the about screen and sets both cheat flags.
    g.key(Game.STAR, Game.POUND, '7', '5', '9', '3', '3', '7', Game.POUND);
    assertEquals(1, g.num("cheatsEnabled") & g.num("cheatChanged"));
    g.key(Game.RSOFT);
    g.play(31);
    // With no progress saved, one more SELECT is needed after New Game before play starts.
    g.key(Game.SELECT);
    g.ready();
    // With cheats on, # during play skips to level 2.
    g.key(Game.POUND);
    g.await("levelNumber", 2);
  }

  @Test
  public void exitNoGoesBackAndYesEnds() throws Exception {
    Game g = Game.start().menu();
    g.key(Game.UP, Game.SELECT);
    g.await("screen", 6);
    assertEquals(Arrays.asList(21, 22), g.items());
    g.key(Game.DOWN, Game.SELECT);
    g.await("screen", 0);
    g.key(Game.UP, Game.SELECT, Game.SELECT);
    g.await("running", 0);
  }

  @Test
  public void moreGamesEndsTheGameAndAsksForTheUrl() throws Exception {
    final List<String> said = new ArrayList<String>();
    // Collects the emulator's message texts so that the exit URL can be found after the game has
    // ended.
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable t) {
        said.add(text);
      }
    });
    Game g = Game.start("UNITYEXITLINK: games.localhost", "UNITYEXITURL: http://localhost/games").menu();
    g.key(Game.UP, Game.SELECT);
    // The link lines in the JAD add item 62 to the exit screen.
    assertEquals(Arrays.asList(21, 22, 62), g.items());
    // Text 62 is the label that goes before the link name.
    assertEquals("More games: games.localhost", g.text(62) + "games.localhost");
    // UP wraps to item 62, which ends the game and hands the URL to the emulator.
    g.key(Game.UP, Game.SELECT);
    g.await("running", 0);
    Thread.sleep(300);
    assertTrue(said.toString(), said.toString().contains("http://localhost/games"));
    // Starting again stops the running game first; with the URL set to DISABLED, item 62 is
    // dropped.
    g = Game.start("UNITYEXITLINK: games.localhost", "UNITYEXITURL: DISABLED").menu();
    g.key(Game.UP, Game.SELECT);
    assertEquals(Arrays.asList(21, 22), g.items());
  }

  @Test
  public void jadSwapsTheSoftKeysAndForcesTheScreenSize() throws Exception {
    Game g = Game.start("SOFTKEYSWAP: Y", "FORCEDSCREENWIDTH: 128", "FORCEDSCREENHEIGHT: 160").menu();
    assertEquals(128, g.num("screenWidth"));
    // The arrow row sits 28 pixels above the forced height of 160.
    assertEquals(132, g.num("upArrowY"));
    // With the swap, RSOFT opens screen 30 from the menu and LSOFT leaves it.
    g.key(Game.RSOFT);
    g.await("screen", 30);
    g.key(Game.LSOFT);
    g.await("screen", 0);
  }
}
