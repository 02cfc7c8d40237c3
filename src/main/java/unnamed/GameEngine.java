/*
 * Runs the MIDlet's frame loop, in which a background thread repaints the canvas on a 50 ms clock
 * that counts from class load. paint draws the first screen and turns newly pressed bits of
 * frameKeys into its actions. OK hands over to the match: it turns on slot tracking and resets the
 * tick base that Game.update measures movement from. The static fields are the state shared with
 * GameCanvas and Game: screen size, tick counters, per-slot key tracking and a fixed queue of 16
 * key events that Game.update drains.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import solrorex.main.AppTHQWWE09;

/**
 * Runs the game for the MIDlet: owns the display, the match and the canvas, runs the frame loop
 * and draws the first screen. Keeps the frame clock, the key codes and the per-slot key tracking
 * that GameCanvas fills.
 */
public final class GameEngine
{
  private static final int FRAME_MS = 50;
  /**
   * Fixed when the class loads, so getTime and tickCount count from then, not from start().
   */
  private static final long startTime = System.currentTimeMillis();
  public static int screenWidth;
  public static int screenHeight;
  // The phone's key codes, in GameCanvas.keyToBit order. keySecondary is the left soft key and
  // keySoftRight the right one, the match's pause key; keyBit524288 and keyBit1048576 are keys
  // that the emulated phone lacks.
  public static final int keyUp = -1, keyDown = -2, keyLeft = -3, keyRight = -4, keyFire = -5, keySecondary = -6;
  public static final int keySoftRight = -7, keyNum0 = Canvas.KEY_NUM0, keyStar = Canvas.KEY_STAR, keyPound = Canvas.KEY_POUND;
  public static final int keyNum1 = Canvas.KEY_NUM1, keyNum2 = Canvas.KEY_NUM2, keyNum3 = Canvas.KEY_NUM3, keyNum4 = Canvas.KEY_NUM4, keyNum5 = Canvas.KEY_NUM5;
  public static final int keyNum6 = Canvas.KEY_NUM6, keyNum7 = Canvas.KEY_NUM7, keyNum8 = Canvas.KEY_NUM8, keyNum9 = Canvas.KEY_NUM9;
  public static final int keyBit524288 = -8, keyBit1048576 = -9;
  /** The keys tracked by slot: the four directions, fire, the secondary key and the pause key. */
  public static final int[] slotKeyCodes = { keyUp, keyDown, keyLeft, keyRight, keyFire, keySecondary, keySoftRight };
  /**
   * These arrays run parallel to slotKeyCodes: index i holds the state of slotKeyCodes[i], so
   * keyRight's entries are at 3.
   */
  public static final int[] slotKeyBits = new int[7];
  public static final long[] slotPressTimes = new long[7];
  public static final long[] slotReleaseTimes = new long[7];
  public static final byte[] slotTapStates = new byte[7];
  public static boolean slotTrackingEnabled = false;
  public static boolean slotsChanged = false;
  /** Key events for the match's next update, each slot << 16 | tap state << 8 | type. */
  static final int[] keyEvents = new int[16];
  /**
   * Number of keyEvents entries in use; Game.update reads that many and sets it back to 0.
   */
  static int keyEventCount;
  public static int tickCount;
  public static int lastTickCount;
  public Display display;
  public Game game;
  public boolean inGame = false;
  public boolean running = false;
  public boolean loaded = false;
  public boolean suspended = false;
  public int frameKeys;
  public int heldKeyBits;
  private final AppTHQWWE09 midlet;
  private final GameCanvas canvas;
  /** The keys that the first screen saw at its last frame and that are still held. */
  private int lastFrameKeys;
  
  public GameEngine(AppTHQWWE09 midlet)
  {
    this.midlet = midlet;
    this.display = Display.getDisplay(midlet);
    this.canvas = new GameCanvas(this);
    // the match is made once the canvas has set the screen size, before the canvas is shown
    this.game = new Game(this);
  }
  
  public void start()
  {
    // A start after pauseApp finds started already set and only clears suspended below, so no
    // second loop thread begins.
    if (!AppTHQWWE09.started)
    {
      AppTHQWWE09.started = this.running = true;
      this.display.setCurrent(this.canvas);
      new Thread()
      {
        public void run()
        {
          // one frame: paint the canvas, wait for it, then sleep to the next frame of the clock
          while (GameEngine.this.running)
          {
            GameEngine.this.canvas.repaint();
            // serviceRepaints blocks until the paint is done, so one frame's paint never overlaps
            // the next.
            GameEngine.this.canvas.serviceRepaints();
            // the first screen needs nothing more than the canvas
            GameEngine.this.loaded = AppTHQWWE09.initialized = true;
            try
            {
              // Sleeps to the next 50 ms boundary of the clock, not a fixed 50 ms. At 1234 ms it
              // sleeps 16 and wakes at 1250, so the time spent painting is absorbed.
              Thread.sleep(FRAME_MS - getTime() % FRAME_MS);
            }
            catch (InterruptedException e) {}
          }
        }
      }.start();
    }
    this.suspended = false;
  }
  
  public void pause()
  {
    this.suspended = true;
  }
  
  public void destroy()
  {
    // The loop sees this only after its current sleep, so one more frame may still be drawn.
    this.running = false;
  }
  
  public void onSizeChanged(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
  }
  
  /**
   * The first screen. OK starts the match, # switches the number keys to directions, and * opens
   * the link that the launch settings give, if any.
   */
  public void paint(Graphics g)
  {
    String link = AppTHQWWE09.demoMode ? AppTHQWWE09.demoUrl : AppTHQWWE09.gameUrls[this.game.language];
    // pressed keeps only bits new since the last frame. lastFrameKeys then keeps just the keys
    // still held, so a key held across frames counts as pressed only on its first.
    int pressed = this.frameKeys & ~this.lastFrameKeys;
    this.lastFrameKeys = this.frameKeys & this.heldKeyBits;
    if ((pressed & 16) != 0)
    {
      // 16 is the fire (OK) bit. Setting lastTickCount to tickCount now makes the match's first
      // update see no elapsed ticks, rather than all the time spent on this screen.
      this.inGame = slotTrackingEnabled = true;
      this.game.state = 1;
      tick();
      lastTickCount = tickCount;
    }
    // 512 is the # bit and 256 the * bit.
    if ((pressed & 512) != 0) {
      this.game.numpadAsDirections = !this.game.numpadAsDirections;
    }
    if (((pressed & 256) != 0) && (link != null)) {
      try
      {
        // A failure to open the link is ignored and the first screen stays as it was.
        this.midlet.platformRequest(link);
      }
      catch (Exception e) {}
    }
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(16777215);
    g.drawString("OK: play", screenWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);
    g.drawString("#: numpad " + (this.game.numpadAsDirections ? "on" : "off"), screenWidth / 2, 70, Graphics.HCENTER | Graphics.TOP);
    if (link != null) {
      g.drawString("*: more games", screenWidth / 2, 100, Graphics.HCENTER | Graphics.TOP);
    }
  }
  
  /** Moves tickCount on to the frames that the clock has counted. */
  public static void tick()
  {
    // For example, getTime 1234 gives tick 24.
    tickCount = (int)(getTime() / FRAME_MS);
  }
  
  /** Milliseconds since the game was loaded. */
  public static long getTime()
  {
    return System.currentTimeMillis() - startTime;
  }
  
  /** type 0 is a press, 2 a release */
  public static void recordKeyEvent(int slot, int tapState, int type)
  {
    if (keyEventCount < keyEvents.length) {
      // Events past the 16th are dropped until the queue is drained. Masking tapState to 8 bits
      // keeps a negative value from spilling over the slot bits; slot 3, tap state 33 and a press
      // give 0x32100.
      keyEvents[keyEventCount++] = slot << 16 | (tapState & 0xFF) << 8 | type;
    }
  }
}
