import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the packaged Slyder MIDlet (target/Slyder.jar and its JAD) in MicroEmulator without a display,
 * as Headless does, and drives it with the device's key codes. Screen and state numbers are GameScreen's.
 */
final class Game {
  /**
   * Negative codes are the device's non-digit keys; digits, STAR and POUND are sent as their
   * character codes.
   */
  static final int LSOFT = -6, RSOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
  static final int STAR = '*', POUND = '#';
  /**
   * The last run started, which is stopped before the next one starts.
   */
  private static Game current;

  final RecordStoreManager rms;
  final Object canvas;

  private Game(RecordStoreManager rms, Object canvas) {
    this.rms = rms;
    this.canvas = canvas;
  }

  /** A first start: an empty RMS, the JAD plus the given lines. */
  static Game start(String... jadLines) throws Exception {
    return start(null, null, null, jadLines);
  }

  /** A start over saved progress (slydergame.dat's five ints) and, when given, saved options (slyder.dat). */
  static Game saved(int[] progress, byte[] options, String... jadLines) throws Exception {
    return start(null, progress, options, jadLines);
  }

  /** Ends this run and starts the game again over the same RMS. */
  Game restart(String... jadLines) throws Exception {
    return start(rms, null, null, jadLines);
  }

  private static Game start(RecordStoreManager rms, int[] progress, byte[] options, String... jadLines) throws Exception {
    // Waits up to 100 × 20 ms = 2 s for the game thread to clear, then 100 ms more.
    if (current != null) {
      current.set("running", false);
      for (int i = 0; current.get("thread") != null && i < 100; i++) Thread.sleep(20);
      Thread.sleep(100);
    }
    // The directory "target" must already exist, or createTempFile throws.
    File jad = File.createTempFile("slyder", ".jad", new File("target"));
    jad.deleteOnExit();
    FileWriter w = new FileWriter(jad);
    // The packaged jar URL is dropped and replaced by the local jar's file URI, so the emulator
    // loads it from disk.
    for (String line : Files.readAllLines(new File("target/Slyder.jad").toPath())) {
      if (!line.startsWith("MIDlet-Jar-URL")) w.write(line + "\n");
    }
    w.write("MIDlet-Jar-URL: " + new File("target/Slyder.jar").toURI() + "\n");
    for (String line : jadLines) w.write(line + "\n");
    w.close();
    // Headless keeps its Common in a private field; taking it here lets the MIDlet start without
    // Headless's own entry point.
    Field f = Headless.class.getDeclaredField("emulator");
    f.setAccessible(true);
    Common emulator = (Common) f.get(new Headless());
    // With "--rms memory" a fresh emulator starts with no records unless a manager is handed over.
    List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", jad.getPath()));
    emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
        J2SEDevice.class);
    // A restart puts the earlier manager back, so saved records survive.
    if (rms != null) emulator.setRecordStoreManager(rms);
    rms = emulator.getRecordStoreManager();
    if (progress != null) {
      RecordStore store = rms.openRecordStore("slydergame.dat", true);
      byte[] data = new byte[20];
      // Big-endian, as DataOutputStream.writeInt writes: progress {150, ...} gives 0, 0, 0, (byte)
      // 150 first.
      for (int i = 0; i < 20; i++) data[i] = (byte) (progress[i / 4] >> (24 - i % 4 * 8));
      store.addRecord(data, 0, 20);
      store.closeRecordStore();
    }
    if (options != null) {
      RecordStore store = rms.openRecordStore("slyder.dat", true);
      store.addRecord(options, 0, options.length);
      store.closeRecordStore();
    }
    // Records are written before the MIDlet starts, so its first read finds them.
    emulator.initMIDlet(true);
    Object canvas = null;
    // Polls up to 200 × 50 ms = 10 s; if no GameScreen appears, canvas is null or another class
    // and field access fails later.
    for (int i = 0; i < 200 && (canvas == null || !canvas.getClass().getName().equals("GameScreen")); i++) {
      Thread.sleep(50);
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null) canvas = Display.getDisplay(midlet).getCurrent();
    }
    current = new Game(rms, canvas);
    return current;
  }

  Object get(String name) throws Exception {
    return get(canvas, name);
  }

  static Object get(Object o, String name) throws Exception {
    // getDeclaredField finds only fields declared on the object's own class, not inherited ones.
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  int num(String name) throws Exception {
    Object v = get(name);
    // Booleans count as 1 or 0, so await can wait on boolean fields too.
    return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
  }

  boolean is(String name) throws Exception {
    return (Boolean) get(name);
  }

  void set(String name, Object value) throws Exception {
    Field f = canvas.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(canvas, value);
  }

  String text(int i) throws Exception {
    return ((String[]) get("texts"))[i];
  }

  /** The items of the menu on screen, as text indices. */
  List<Integer> items() throws Exception {
    int[] all = (int[]) get("menuItems");
    List<Integer> list = new ArrayList<Integer>();
    for (int i = 0; i < num("menuItemCount"); i++) list.add(all[i]);
    return list;
  }

  /** Row and column of piece i. */
  int[] piece(int i) throws Exception {
    Object p = Array.get(get("pieces"), i);
    return new int[] {(Integer) get(p, "tileRow"), (Integer) get(p, "tileCol")};
  }

  int[] hero() throws Exception {
    return piece(num("selectedPiece"));
  }

  int tile(int r, int c) throws Exception {
    return ((int[][]) get("tileMap"))[r][c];
  }

  /** Stops the game's own drawing (and play) and draws its screen into an image. */
  Image paint() throws Exception {
    set("shown", false);
    // Gives the game's loop time to see "shown" cleared; the image is 176 × 220, the default
    // device's screen.
    Thread.sleep(200);
    Image image = Image.createImage(176, 220);
    canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, image.getGraphics());
    return image;
  }

  /** Presses and releases each key, once the game has taken the press (the emulator hands keys on from its event queue). */
  void key(int... codes) throws Exception {
    for (int code : codes) {
      // The runnable queued by callSerially runs after the press already queued, so the latch
      // drops once the press is handed on.
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      final CountDownLatch delivered = new CountDownLatch(1);
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
        public void run() {
          delivered.countDown();
        }
      });
      // The result is not checked: after 3 s the key goes on regardless.
      delivered.await(3, TimeUnit.SECONDS);
      // Waits up to 300 × 10 ms = 3 s while the game still holds the press unread.
      for (int i = 0; is("keyDownPending") && i < 300; i++) Thread.sleep(10);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      Thread.sleep(100);
    }
  }

  /** Holds a key down for a while. */
  void hold(int code, int millis) throws Exception {
    // Unlike key, this does not wait for the press to be delivered.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    Thread.sleep(millis);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    Thread.sleep(100);
  }

  /** Waits until the named field holds the value. */
  void await(String name, int value) throws Exception {
    // Gives up after about 401 × 40 ms ≈ 16 s, naming the value found.
    for (int i = 0; num(name) != value; i++) {
      if (i > 400) throw new AssertionError(name + " is " + num(name) + ", not " + value);
      Thread.sleep(40);
    }
  }

  /** From the start, past the logos and the title (and the language list, in English) to the main menu. */
  Game menu() throws Exception {
    await("introDone", 1);
    key(SELECT);
    // Screen 56 is the language list, shown only while no language is saved; its first item is
    // English.
    if (num("screen") == 56) key(SELECT);
    await("screen", 0);
    return this;
  }

  /** Main menu > Play > set (31 or 32) > its first item: Continue when progress is saved, else New Game. */
  void play(int set) throws Exception {
    key(SELECT);
    // Set 32 is the second item under Play.
    if (set == 32) key(DOWN);
    key(SELECT, SELECT);
  }

  /** Waits for play (dismissing a tip) with the level title gone. */
  void ready() throws Exception {
    // A tip (state 1) is dismissed with SELECT; play counts as ready only in state 2 with no text
    // and no transition.
    for (int i = 0; num("state") != 2 || is("showingText") || is("inTransition"); i++) {
      if (i > 400) throw new AssertionError("no play, state " + num("state"));
      if (num("state") == 1) key(SELECT);
      Thread.sleep(40);
    }
  }

  /** Arrow moves by letter (U, D, L, R), each waited out. */
  void move(String moves) throws Exception {
    for (char m : moves.toCharArray()) {
      // Any letter other than U, D or L moves right.
      key(m == 'U' ? UP : m == 'D' ? DOWN : m == 'L' ? LEFT : RIGHT);
      // Waits up to 200 × 40 ms = 8 s while state is 3, then 300 ms more.
      for (int i = 0; num("state") == 3 && i < 200; i++) Thread.sleep(40);
      Thread.sleep(300);
    }
  }
}
