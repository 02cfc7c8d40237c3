/*
 * Each test runs twice. The first call of launched, in the JUnit class loader, writes a JAD and an
 * optional xjoys.txt and starts the MIDlet in a headless MicroEmulator under a chosen default
 * locale. It then invokes the same test method on a fresh instance loaded by the MIDlet's class
 * loader, where launched returns false and the body runs. Helpers drive the canvas directly with
 * key presses and paints into an off-screen image. serially runs steps on the display's event
 * thread so that no loop frame comes between them. Every message the emulator shows is collected
 * in requests, where the link tests look for the URL that was opened.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import solrorex.main.AppTHQWWE09;

/**
 * Each test has MicroEmulator start the MIDlet, headless, then runs again in the MIDlet's own
 * class loader, where it drives the canvas that the MIDlet shows, as the phone does.
 */
public class GameTest {
  /**
   * A fresh folder per test holds the JAD and xjoys.txt that the emulator reads.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  /** Set in the copy of this test that runs in the MIDlet's class loader. */
  public AppTHQWWE09 midlet;
  /** What the MIDlet asked the phone to open. */
  public List<String> requests;
  String language = "en";
  /**
   * Text of xjoys.txt; while it is null, no such file is written.
   */
  String xjoys;
  Display display;
  GameEngine engine;
  GameCanvas canvas;
  Game game;
  Image screen;
  Graphics g;

  /** Starts the MIDlet with these JAD lines and runs the calling test in its class loader. */
  boolean launched(String... jad) throws Throwable {
    // Only the copy in the MIDlet's class loader has midlet set. Its GameEngine, GameCanvas and
    // Game classes are the ones the MIDlet runs, so the static fields it reads are the live ones.
    if (midlet != null) {
      display = Display.getDisplay(midlet);
      engine = (GameEngine) field(AppTHQWWE09.class, "engine").get(midlet);
      canvas = (GameCanvas) field(GameEngine.class, "canvas").get(engine);
      game = engine.game;
      screen = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
      g = screen.getGraphics();
      // the loop has painted the splash and reached the first screen
      for (int i = 0; i < 500 && field(GameCanvas.class, "splashImage").get(null) != null; i++) {
        Thread.sleep(10);
      }
      // false tells the calling test to go on with its body.
      return false;
    }
    File dir = folder.getRoot();
    // One setting per line, UTF-8, passed below as --propertiesjad.
    Files.write(new File(dir, "test.jad").toPath(), (String.join("\n", jad) + "\n").getBytes("UTF-8"));
    if (xjoys != null) {
      Files.write(new File(dir, "xjoys.txt").toPath(), xjoys.getBytes("UTF-8"));
    }
    final List<String> opened = new Vector<String>();
    // Keeps every emulator message in order; the copy receives this same list as requests.
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        opened.add(text);
      }
    });
    Locale locale = Locale.getDefault();
    // Sets the default locale so the MIDlet sees the test's language; the finally block puts the
    // old one back.
    Locale.setDefault(new Locale(language));
    try {
      Headless.main(new String[] { AppTHQWWE09.class.getName(), "--propertiesjad", new File(dir, "test.jad").getPath(), "--appclasspath", dir.getPath() });
      MIDlet started = MIDletBridge.getCurrentMIDlet();
      // A new GameTest, loaded by the class loader of the MIDlet that the emulator just started.
      Object copy = started.getClass().getClassLoader().loadClass(GameTest.class.getName()).newInstance();
      copy.getClass().getField("midlet").set(copy, started);
      copy.getClass().getField("requests").set(copy, opened);
      // Stack frame 1 is the test method that called launched, so the copy runs that same test.
      copy.getClass().getMethod(new Throwable().getStackTrace()[1].getMethodName()).invoke(copy);
    } catch (InvocationTargetException e) {
      // Unwraps the cause so an assertion failing in the copy fails this test with its own error.
      throw e.getCause();
    } finally {
      Locale.setDefault(locale);
    }
    // true tells the outer test that the copy has done its work.
    return true;
  }

  static Field field(Class<?> owner, String name) throws Exception {
    Field field = owner.getDeclaredField(name);
    // setAccessible lets the tests reach private fields such as GameEngine.canvas and
    // GameCanvas.splashImage.
    field.setAccessible(true);
    return field;
  }

  /** Steps that run on the phone's event thread, where no frame of the loop comes between them. */
  abstract static class Steps implements Callable<Object> {
    abstract void run() throws Exception;

    public Object call() throws Exception {
      run();
      return null;
    }
  }

  void serially(Steps steps) throws Throwable {
    FutureTask<Object> task = new FutureTask<Object>(steps);
    // callSerially queues the task on the display's event thread. get waits up to 10 s and throws
    // TimeoutException if the task never finishes.
    display.callSerially(task);
    try {
      task.get(10, TimeUnit.SECONDS);
    } catch (ExecutionException e) {
      // Rethrows the cause so an assertion error inside the steps reports as itself.
      throw e.getCause();
    }
  }

  /** Makes d current, and waits for the show event and the hide event that it brings. */
  void show(Displayable d) throws Throwable {
    display.setCurrent(d);
    for (int i = 0; i < 2; i++) {
      serially(new Steps() {
        void run() {}
      });
    }
  }

  /** A frame at least one tick after the last. */
  void frame() throws Exception {
    // 60 ms is over the 50 ms tick, so the paint sees tickCount at least one past lastTickCount.
    Thread.sleep(60);
    canvas.paint(g);
  }

  void tap(int key) {
    // Press and release in one call: the key shows in frameKeys until the next paint but is no
    // longer held.
    canvas.keyPressed(key);
    canvas.keyReleased(key);
  }

  void startMatch() {
    tap(GameEngine.keyFire);
    // This paint is the frame in which the first screen reads the fire bit and starts the match.
    canvas.paint(g);
  }

  int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte so colours compare as 0xRRGGBB.
    return rgb[0] & 0xFFFFFF;
  }

  /** The link key on the first screen, and what the phone was asked to open. */
  String openLink() throws Throwable {
    serially(new Steps() {
      void run() {
        tap(GameEngine.keyStar);
        canvas.paint(g);
      }
    });
    return request();
  }

  String request() throws InterruptedException {
    // Polls for up to 2 s (100 × 20 ms), since the message may come after the key's frame.
    for (int i = 0; i < 100 && requests.isEmpty(); i++) {
      Thread.sleep(20);
    }
    return requests.isEmpty() ? null : requests.get(0);
  }

  @Test
  public void launchSettingsFromTheJad() throws Throwable {
    language = "pt";
    // Demo-Mode in lower case leaves demo mode off and Demo-URL unread. GameUrl-it lands at index
    // 2 because GameLinkEnabled is TRUE.
    if (launched("GameLinkEnabled: TRUE", "Demo-Mode: true", "Demo-URL: http://demo", "GameUrl-it: http://it")) return;
    assertTrue(AppTHQWWE09.linkEnabled);
    assertFalse(AppTHQWWE09.demoMode);
    assertNull(AppTHQWWE09.demoUrl);
    assertEquals("http://it", AppTHQWWE09.gameUrls[2]);
    assertFalse(AppTHQWWE09.cheatsEnabled);
    // a phone language that the game lacks is English
    assertEquals(0, game.language);
  }

  @Test
  public void xjoysSkipsItsFirstLine() throws Throwable {
    // ONE reads as TRUE despite its \r\n ending; TWO in lower case reads as false, and the absent
    // third flag stays false.
    xjoys = "SKIP:FALSE\nONE:TRUE\r\nTWO:true\n";
    if (launched()) return;
    assertTrue(AppTHQWWE09.joyFlagOne);
    assertFalse(AppTHQWWE09.joyFlagTwo);
    assertFalse(AppTHQWWE09.joyFlagThree);
  }

  @Test
  public void lifecycleRunsPausesAndEndsTheFrames() throws Throwable {
    if (launched()) return;
    assertTrue(AppTHQWWE09.started && AppTHQWWE09.initialized);
    assertSame(canvas, display.getCurrent());
    serially(new Steps() {
      void run() {
        startMatch();
        // Right stays held, so the loop thread's own frames move the player without any frame()
        // call.
        canvas.keyPressed(GameEngine.keyRight);
      }
    });
    int x = game.x;
    Thread.sleep(300);
    assertTrue(game.x > x);
    midlet.pauseApp();
    // The wait lets a frame already in progress finish before x is read.
    Thread.sleep(100);
    x = game.x;
    int ticks = GameEngine.lastTickCount;
    Thread.sleep(300);
    assertEquals(x, game.x);
    // While suspended, the loop keeps running and moving lastTickCount, yet the player stays
    // still.
    assertTrue(GameEngine.lastTickCount > ticks);
    midlet.startApp();
    Thread.sleep(300);
    assertTrue(game.x > x);
    midlet.destroyApp(true);
    Thread.sleep(100);
    ticks = GameEngine.lastTickCount;
    Thread.sleep(300);
    // After destroyApp no frame runs, so lastTickCount no longer changes.
    assertEquals(ticks, GameEngine.lastTickCount);
  }

  @Test
  public void splashOnTheFirstPaintThenTheFirstScreen() throws Throwable {
    if (launched()) return;
    serially(new Steps() {
      void run() throws Exception {
        // the canvas as it was before its first paint
        field(GameCanvas.class, "splashShown").set(null, true);
        field(GameCanvas.class, "splashImage").set(null, Image.createImage("/4"));
        // The first paint draws the splash, white at the corner. The second paint draws the black
        // first screen and lets go of splashImage.
        canvas.paint(g);
        assertEquals(0xFFFFFF, pixel(0, 0));
        canvas.paint(g);
        assertEquals(0, pixel(0, 0));
        assertNull(field(GameCanvas.class, "splashImage").get(null));
      }
    });
  }

  @Test
  public void firstScreenSwitchesNumpadAndStartsTheMatch() throws Throwable {
    if (launched()) return;
    serially(new Steps() {
      void run() {
        tap(GameEngine.keyPound);
        canvas.paint(g);
        assertTrue(game.numpadAsDirections);
        tap(GameEngine.keyPound);
        canvas.paint(g);
        assertFalse(game.numpadAsDirections);
        // With GameLinkEnabled unset, * does nothing, and the match has not yet started.
        tap(GameEngine.keyStar);
        canvas.paint(g);
        assertFalse(engine.inGame);
        startMatch();
        assertTrue(engine.inGame && GameEngine.slotTrackingEnabled);
        assertEquals(1, game.state);
      }
    });
    // no link is set, so the link key opened nothing
    assertNull(request());
  }

  @Test
  public void linkKeyOpensTheGameUrlOfThePhoneLanguage() throws Throwable {
    language = "fr";
    if (launched("GameLinkEnabled: TRUE", "GameUrl-en: http://en", "GameUrl-fr: http://fr")) return;
    // fr is language 1, so its game URL is used; the message text ends with the URL.
    assertTrue(openLink().endsWith(" http://fr"));
  }

  @Test
  public void linkKeyOpensTheDemoUrlInDemoMode() throws Throwable {
    if (launched("Demo-Mode: TRUE", "Demo-URL: http://demo", "GameUrl-en: http://en")) return;
    // the game URLs are read only when GameLinkEnabled
    assertNull(AppTHQWWE09.gameUrls[0]);
    // In demo mode the link is Demo-URL, even with GameUrl-en given.
    assertTrue(openLink().endsWith(" http://demo"));
  }

  @Test
  public void frameMovesAndDrawsThePlayerOnTheScreen() throws Throwable {
    if (launched()) return;
    serially(new Steps() {
      void run() throws Exception {
        startMatch();
        int x = game.x;
        canvas.keyPressed(GameEngine.keyRight);
        frame();
        // The frame's update used every elapsed tick and brought lastTickCount up to tickCount.
        assertEquals(GameEngine.tickCount, GameEngine.lastTickCount);
        assertTrue(game.x > x);
        // The square's top-left pixel is yellow at its new place.
        assertEquals(0xFFFF00, pixel(game.x, game.y));
        canvas.keyReleased(GameEngine.keyRight);
        // This paint clears the released right key from frameKeys before the next move.
        canvas.paint(g);
        game.x = 1;
        canvas.keyPressed(GameEngine.keyLeft);
        frame();
        // From x = 1, a step left of at least 2 pixels would go below 0, so the clamp stops it at
        // 0.
        assertEquals(0, game.x);
      }
    });
  }

  @Test
  public void interruptionPromptsInThePhoneLanguageAndResumes() throws Throwable {
    language = "de";
    if (launched()) return;
    serially(new Steps() {
      void run() {
        startMatch();
      }
    });
    // another screen comes up, as a call does, and goes again
    show(new Form("Call"));
    // Back on the canvas, GameCanvas is left paused with its prompt showing.
    show(canvas);
    final int x = game.x;
    serially(new Steps() {
      void run() throws Exception {
        assertTrue((Boolean) field(GameCanvas.class, "paused").get(null));
        // de is language 3.
        assertEquals(3, game.language);
        canvas.keyPressed(GameEngine.keyRight);
        frame();
        assertEquals(x, game.x);
        // the prompt, not the match, is drawn
        assertEquals(0, pixel(0, 0));
        // 5 ends the prompt.
        canvas.keyPressed(GameEngine.keyNum5);
        assertFalse((Boolean) field(GameCanvas.class, "paused").get(null));
        // the right key, pressed before, is not taken as held
        frame();
        assertEquals(x, game.x);
        // The right soft key now turns on the match's own pause, which the next interruption
        // keeps.
        canvas.keyPressed(GameEngine.keySoftRight);
        assertEquals(1, game.pauseMode);
      }
    });
    show(new Form("Call"));
    show(canvas);
    serially(new Steps() {
      void run() throws Exception {
        // Fire ends the second prompt, as 5 ended the first.
        canvas.keyPressed(GameEngine.keyFire);
        // back to the match's own pause
        canvas.keyPressed(GameEngine.keyRight);
        frame();
        assertEquals(x, game.x);
        // A second right soft key press turns the match's pause off, so the held right key moves
        // the player again.
        canvas.keyPressed(GameEngine.keySoftRight);
        frame();
        assertTrue(game.x > x);
      }
    });
  }

  @Test
  public void keyBitsFollowPressesReleasesAndTheNumpadSwitch() throws Throwable {
    if (launched()) return;
    serially(new Steps() {
      void run() throws Exception {
        startMatch();
        tap(GameEngine.keyUp);
        // Up is bit 1 and still shows in this frame although it was released.
        assertEquals(1, engine.frameKeys);
        canvas.paint(g);
        assertEquals(0, engine.frameKeys);
        canvas.keyPressed(GameEngine.keyLeft);
        tap(GameEngine.keyUp);
        assertEquals(1 | 4, engine.frameKeys);
        canvas.paint(g);
        // The paint drops the released up key but keeps the held left key (4).
        assertEquals(4, engine.frameKeys);
        canvas.keyReleased(GameEngine.keyLeft);
        int y = game.y;
        canvas.keyPressed(GameEngine.keyNum8);
        frame();
        // With the numpad switch off, 8 moves nothing.
        assertEquals(y, game.y);
        canvas.keyReleased(GameEngine.keyNum8);
        game.numpadAsDirections = true;
        canvas.keyPressed(GameEngine.keyNum8);
        frame();
        // 8 is the numpad's down direction, so y grows.
        assertTrue(game.y > y);
      }
    });
  }

  @Test
  public void doubleTapDashesAndSlowTapsStartAgain() throws Throwable {
    if (launched()) return;
    serially(new Steps() {
      void run() throws Exception {
        startMatch();
        tap(GameEngine.keyRight);
        // Count 1 sits in the top three bits and history 1 in the low five.
        assertEquals(1 << 5 | 1, GameEngine.slotTapStates[3]);
        canvas.keyPressed(GameEngine.keyRight);
        int x = game.x;
        int ticks = GameEngine.lastTickCount;
        frame();
        // A press with a nonzero count dashes: 2 << 1 = 4 pixels a tick.
        assertEquals(4 * (GameEngine.tickCount - ticks), game.x - x);
        // a release over 200 ms after the press is no tap
        GameEngine.slotPressTimes[3] -= 300;
        canvas.keyReleased(GameEngine.keyRight);
        assertEquals(1 << 5 | 1, GameEngine.slotTapStates[3]);
        // a press over 250 ms after the release starts again, and walks
        GameEngine.slotReleaseTimes[3] -= 300;
        canvas.keyPressed(GameEngine.keyRight);
        assertEquals(0, GameEngine.slotTapStates[3]);
        x = game.x;
        ticks = GameEngine.lastTickCount;
        frame();
        // The count is back to 0, so there is no dash: 2 pixels a tick.
        assertEquals(2 * (GameEngine.tickCount - ticks), game.x - x);
      }
    });
  }

  @Test
  public void incrementKeyCountKeepsCountAndHistoryCappedAtFive() {
    // Runs without a launch; the static arrays here belong to this test's own class loader.
    GameEngine.slotTapStates[0] = 0;
    GameCanvas.incrementKeyCount(0, 1);
    assertEquals(1 << 5 | 1, GameEngine.slotTapStates[0]);
    for (int i = 0; i < 4; i++) {
      GameCanvas.incrementKeyCount(0, 1);
    }
    // After five taps the count is 5 and the history 31. The byte cast matches 191 as it is stored
    // in a byte.
    assertEquals((byte) (5 << 5 | 31), GameEngine.slotTapStates[0]);
    GameCanvas.incrementKeyCount(0, 1);
    // A sixth tap leaves both at their cap.
    assertEquals((byte) (5 << 5 | 31), GameEngine.slotTapStates[0]);
  }
}
