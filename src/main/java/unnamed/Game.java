/*
 * Moves and draws the match's player square. update first folds the queued key events into a dash
 * bit for each slot. Then, unless the match is held or paused, it steps the square by the ticks
 * elapsed along every direction set in frameKeys and clamps it to the screen. paint draws the
 * field, the square and a pause label from that state. resume clears the key state that GameEngine
 * and GameCanvas share, so keys from before a stop do not count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The match, in its smallest play: a square player that the direction keys move, and a pause of
 * its own on the right soft key. The match's real content and art are not part of this project.
 */
public final class Game
{
  private static final int SIZE = 12;
  /** Pixels a tick; a dash doubles it. */
  private static final int SPEED = 2;
  // for each direction slot (up, down, left, right): its numpad key's bit and its step
  private static final int[] NUMPAD_BITS = { 2048, 131072, 8192, 32768 };
  private static final int[] STEP_X = { 0, 0, -1, 1 };
  private static final int[] STEP_Y = { -1, 1, 0, 0 };
  /** 0 before the match, 1 in play. */
  public int state = 0;
  public int pauseMode = 0;
  /** Index into GameCanvas.messages and the game URLs: en, fr, it, de, es. */
  public int language;
  public boolean numpadAsDirections = false;
  private final GameEngine engine;
  private boolean held = false;
  int x;
  int y;
  /** A bit for each direction slot that dashes. */
  int dashing;
  
  Game(GameEngine engine)
  {
    this.engine = engine;
    // An unset locale concatenates as "null", and the two spaces keep substring in range for a
    // locale shorter than two characters. For example, "de_DE" gives "de", found at 9, so language
    // is 3; a code not in the list gives -1 and so 0.
    int index = "en fr it de es".indexOf((System.getProperty("microedition.locale") + "  ").substring(0, 2));
    this.language = index > 0 ? index / 3 : 0;
    this.x = (GameEngine.screenWidth - SIZE) / 2;
    this.y = (GameEngine.screenHeight - SIZE) / 2;
  }
  
  public void togglePause()
  {
    this.held = !this.held;
  }
  
  /** Forgets every key held before the match stopped. */
  public void resume()
  {
    // Queued key events and dash bits go too, so a press made before an interruption cannot start
    // a dash afterwards.
    this.engine.frameKeys = this.engine.heldKeyBits = GameCanvas.heldKeys = GameEngine.keyEventCount = this.dashing = 0;
    for (int i = 0; i < 7; i++) {
      GameEngine.slotKeyBits[i] = 0;
    }
  }
  
  public void keyPressed(int keyCode)
  {
    if (keyCode == GameEngine.keySoftRight) {
      this.pauseMode ^= 1;
    }
  }
  
  public void update()
  {
    if (GameEngine.slotsChanged)
    {
      GameEngine.slotsChanged = false;
      // A direction pressed while its tap count is not 0, right after a quick tap, dashes until
      // its next event.
      for (int i = 0; i < GameEngine.keyEventCount; i++)
      {
        int event = GameEngine.keyEvents[i];
        int slotBit = 1 << (event >> 16);
        // Bits 13-15 are the tap count held in the top three bits of the slot's tap state. A press
        // (type 0) with a nonzero count sets the slot's dash bit; any other event clears it.
        this.dashing = ((event & 0xFF) == 0) && ((event & 0xE000) != 0) ? this.dashing | slotBit : this.dashing & ~slotBit;
      }
      GameEngine.keyEventCount = 0;
    }
    // Events are consumed before this check, so presses made during a pause do not pile up in the
    // 16-entry queue.
    if ((this.held) || (this.pauseMode != 0)) {
      return;
    }
    int ticks = GameEngine.tickCount - GameEngine.lastTickCount;
    for (int i = 0; i < 4; i++) {
      if (((this.engine.frameKeys & 1 << i) != 0) || ((this.numpadAsDirections) && ((this.engine.frameKeys & NUMPAD_BITS[i]) != 0)))
      {
        // Bit i of frameKeys is the direction key: up 1, down 2, left 4, right 8. For example, 3
        // ticks give 3*2 = 6 pixels, shifted to 12 when the slot's dash bit is set.
        int step = ticks * SPEED << (this.dashing >> i & 1);
        this.x += STEP_X[i] * step;
        this.y += STEP_Y[i] * step;
      }
    }
    // Keeps the whole square on screen: x stays in 0..screenWidth-SIZE and y likewise.
    this.x = Math.max(0, Math.min(GameEngine.screenWidth - SIZE, this.x));
    this.y = Math.max(0, Math.min(GameEngine.screenHeight - SIZE, this.y));
  }
  
  public void paint(Graphics g)
  {
    g.setColor(0x206020);
    g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    g.setColor(0xFFFF00);
    g.fillRect(this.x, this.y, SIZE, SIZE);
    if (this.pauseMode != 0)
    {
      g.setColor(16777215);
      g.drawString("PAUSE", GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
    }
  }
}
