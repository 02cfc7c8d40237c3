/*
 * Turns raw key events into bit masks and per-slot press timing for GameEngine, and drives each
 * frame from paint. A press maps the key to one bit through keyToBit and, in game, to one of seven
 * slots from slotKeyCodes, with numpad keys optionally remapped to directions; a release undoes
 * this and may count a quick tap. paint shows the pause message, then a one-time splash, then
 * either the engine's own paint or a full game frame, through an off-screen buffer when the
 * platform does not double buffer. Hiding the canvas pauses the engine, and showing it while
 * current restarts it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{
  private GameEngine engine = null;
  public static int heldKeys;
  private Image backBuffer = null;
  private Graphics backGraphics = null;
  private Graphics screenGraphics = null;
  /**
   * Set on each key release; the next paint copies heldKeyBits into frameKeys and clears it, so a
   * released key's bit stays in frameKeys until a frame has been drawn.
   */
  private boolean dirty = false;
  private static boolean paused = false;
  /**
   * Indexed by game.language; each row holds one or more lines drawn one under another on the
   * pause screen.
   */
  private static String[][] messages = { { "Press OK to continue" }, { "Appuyer sur OK", "pour continuer" }, { "Premi OK per", "continuare" }, { "Dr\u00fccke OK, um", "fortzufahren." }, { "Pulsa ACEPTAR ", "para continuar." } };
  /**
   * Starts true so the very first paint draws the splash instead of the game.
   */
  private static boolean splashShown = true;
  private static Image splashImage;
  
  public GameCanvas(GameEngine engine)
  {
    this.engine = engine;
    setFullScreenMode(true);
    sizeChanged(getWidth(), getHeight());
  }
  
  public final void hideNotify()
  {
    // Only game states 1 and 7 are paused here; setting paused makes paint show the continue
    // message until OK or 5 is pressed.
    if ((this.engine.game.state == 1) || (this.engine.game.state == 7))
    {
      this.engine.game.togglePause();
      paused = true;
      repaint();
    }
    if (this.engine.display.getCurrent() == this) {
      this.engine.pause();
    }
  }
  
  public final void showNotify()
  {
    if ((this.engine.display != null) && (this.engine.display.getCurrent() == this)) {
      this.engine.start();
    }
  }
  
  public final void sizeChanged(int width, int height)
  {
    this.engine.onSizeChanged(width, height);
    // A buffer is made only when the platform does not double buffer, and it is sized from
    // GameEngine's screen size after onSizeChanged has been given the new size.
    if ((!isDoubleBuffered()) && ((this.backBuffer == null) || (width != this.backBuffer.getWidth()) || (height != this.backBuffer.getHeight())))
    {
      this.backBuffer = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
      this.backGraphics = this.backBuffer.getGraphics();
    }
  }
  
  public final void keyPressed(int keyCode)
  {
    // While paused, OK or 5 only unpauses and returns, so that press never reaches the key masks
    // or the game; resume runs only when pauseMode is 0.
    if (((keyCode == GameEngine.keyFire) || (keyCode == GameEngine.keyNum5)) && (paused))
    {
      this.engine.game.togglePause();
      paused = false;
      if (this.engine.game.pauseMode == 0) {
        this.engine.game.resume();
      }
      repaint();
      return;
    }
    // bit is the raw key's and goes into frameKeys and heldKeys. keyBit and slot come from the
    // remapped key, so slots see a direction while the masks keep the numpad bit.
    int bit = keyToBit(keyCode);
    int key = keyCode;
    // number keys act as directions in this mode
    if ((this.engine.inGame) && (this.engine.game.numpadAsDirections)) {
      if (key == GameEngine.keyNum8) {
        key = GameEngine.keyDown;
      } else if (key == GameEngine.keyNum2) {
        key = GameEngine.keyUp;
      } else if (key == GameEngine.keyNum4) {
        key = GameEngine.keyLeft;
      } else if (key == GameEngine.keyNum6) {
        key = GameEngine.keyRight;
      } else if (key == GameEngine.keyNum5) {
        key = GameEngine.keyFire;
      } else if (key == GameEngine.keyNum1) {
        key = GameEngine.keySecondary;
      }
    }
    int keyBit = keyToBit(key);
    int slot = findKeyIndex(key);
    if ((this.engine.inGame) && (slot < 7) && ((heldKeys & keyBit) <= 0))
    {
      GameEngine.slotKeyBits[slot] |= bit;
    }
    // A press more than 250 getTime units after the slot's last release starts a fresh tap state.
    // Event kind 0 marks a press, while keyReleased records kind 2.
    if ((this.engine.inGame) && (GameEngine.slotTrackingEnabled) && (slot < 7))
    {
      GameEngine.slotPressTimes[slot] = GameEngine.getTime();
      GameEngine.slotsChanged = true;
      if (GameEngine.slotPressTimes[slot] - GameEngine.slotReleaseTimes[slot] > 250) {
        GameEngine.slotTapStates[slot] = 0;
      }
      GameEngine.recordKeyEvent(slot, GameEngine.slotTapStates[slot], 0);
    }
    this.engine.frameKeys = setBit(bit, this.engine.frameKeys);
    this.engine.heldKeyBits = setBit(bit, this.engine.heldKeyBits);
    heldKeys = setBit(bit, heldKeys);
    if (this.engine.inGame) {
      this.engine.game.keyPressed(keyCode);
    }
  }
  
  /**
   * Returns the first of the seven slots whose key code matches, or 8 when none does; callers
   * treat any value of 7 or more as no slot.
   */
  private static int findKeyIndex(int keyCode)
  {
    for (int i = 0; i < 7; i++) {
      if (GameEngine.slotKeyCodes[i] == keyCode) {
        return i;
      }
    }
    return 8;
  }
  
  /**
   * Maps each known key to its own bit and any other key to 0; the tests run in order, so if two
   * key fields share a code the earlier one wins.
   */
  private int keyToBit(int keyCode)
  {
    int bit = 0;
    if (keyCode == GameEngine.keyUp) {
      bit = 1;
    } else if (keyCode == GameEngine.keyDown) {
      bit = 2;
    } else if (keyCode == GameEngine.keyLeft) {
      bit = 4;
    } else if (keyCode == GameEngine.keyRight) {
      bit = 8;
    } else if (keyCode == GameEngine.keyFire) {
      bit = 16;
    } else if (keyCode == GameEngine.keySecondary) {
      bit = 32;
    } else if (keyCode == GameEngine.keySoftRight) {
      bit = 64;
    } else if (keyCode == GameEngine.keyNum0) {
      bit = 128;
    } else if (keyCode == GameEngine.keyStar) {
      bit = 256;
    } else if (keyCode == GameEngine.keyPound) {
      bit = 512;
    } else if (keyCode == GameEngine.keyNum1) {
      bit = 1024;
    } else if (keyCode == GameEngine.keyNum2) {
      bit = 2048;
    } else if (keyCode == GameEngine.keyNum3) {
      bit = 4096;
    } else if (keyCode == GameEngine.keyNum4) {
      bit = 8192;
    } else if (keyCode == GameEngine.keyNum5) {
      bit = 16384;
    } else if (keyCode == GameEngine.keyNum6) {
      bit = 32768;
    } else if (keyCode == GameEngine.keyNum7) {
      bit = 65536;
    } else if (keyCode == GameEngine.keyNum8) {
      bit = 131072;
    } else if (keyCode == GameEngine.keyNum9) {
      bit = 262144;
    } else if (keyCode == GameEngine.keyBit524288) {
      bit = 524288;
    } else if (keyCode == GameEngine.keyBit1048576) {
      bit = 1048576;
    }
    return bit;
  }
  
  /**
   * Same result as bits | bit, and a bit of 0 leaves bits unchanged.
   */
  private static int setBit(int bit, int bits)
  {
    if ((bits & bit) == 0) {
      bits |= bit;
    }
    return bits;
  }
  
  public final void keyReleased(int keyCode)
  {
    if (((keyCode == GameEngine.keyFire) || (keyCode == GameEngine.keyNum5)) && (paused)) {
      return;
    }
    int bit = keyToBit(keyCode);
    if ((this.engine.inGame) && (this.engine.game.numpadAsDirections)) {
      if (keyCode == GameEngine.keyNum8) {
        keyCode = GameEngine.keyDown;
      } else if (keyCode == GameEngine.keyNum2) {
        keyCode = GameEngine.keyUp;
      } else if (keyCode == GameEngine.keyNum4) {
        keyCode = GameEngine.keyLeft;
      } else if (keyCode == GameEngine.keyNum6) {
        keyCode = GameEngine.keyRight;
      } else if (keyCode == GameEngine.keyNum5) {
        keyCode = GameEngine.keyFire;
      } else if (keyCode == GameEngine.keyNum1) {
        keyCode = GameEngine.keySecondary;
      }
    }
    int slot;
    if ((slot = findKeyIndex(keyCode)) < 7) {
      // The slot is freed only if the raw bit is held and the slot holds exactly that bit.
      // Otherwise slot becomes 8 and the timing step is skipped.
      if (((heldKeys & bit) != 0) && (GameEngine.slotKeyBits[slot] == bit))
      {
        GameEngine.slotKeyBits[slot] = 0;
      }
      else
      {
        slot = 8;
      }
    }
    // A release within 200 getTime units of the press counts as a tap for that slot.
    if ((this.engine.inGame) && (GameEngine.slotTrackingEnabled) && (slot < 7))
    {
      GameEngine.slotReleaseTimes[slot] = GameEngine.getTime();
      GameEngine.slotsChanged = true;
      if (GameEngine.slotReleaseTimes[slot] - GameEngine.slotPressTimes[slot] < 200)
      {
        incrementKeyCount(slot, 1);
      }
      GameEngine.recordKeyEvent(slot, GameEngine.slotTapStates[slot], 2);
    }
    this.dirty = true;
    this.engine.heldKeyBits = clearBit(bit, this.engine.heldKeyBits);
    // If the released key's bit is not held, every held bit is dropped; an unmapped key has bit 0,
    // so releasing it clears heldKeys entirely.
    if ((heldKeys & bit) == 0) {
      heldKeys = 0;
    } else {
      heldKeys = clearBit(bit, heldKeys);
    }
  }
  
  /**
   * XOR is applied only when the bit is set, so the bit ends cleared either way.
   */
  private static int clearBit(int bit, int bits)
  {
    if ((bits & bit) > 0) {
      bits ^= bit;
    }
    return bits;
  }
  
  /**
   * Each call raises the count by one and sets the history bit at the old count, so from 0 the
   * state goes to 0x21 and then 0x43. Once the count is 5, the history shifts right before bit 4
   * is set, and the count stays at 5.
   */
  public static void incrementKeyCount(int slot, int unused)
  {
    // upper three bits hold a count, lower five bits a bit history
    int count = (GameEngine.slotTapStates[slot] & 0xE0) >>> 5;
    int history = GameEngine.slotTapStates[slot] & 0x1F;
    if (count > 4)
    {
      count--;
      history >>>= 1;
    }
    int withTap = history | 1 << count;
    count++;
    // Counts of 4 and 5 make the byte negative, for example 5<<5|31 stores -65; the 0xE0 and 0x1F
    // masks on the next read strip the sign extension and recover 5 and 31.
    GameEngine.slotTapStates[slot] = (byte)(count << 5 | withTap);
  }
  
  public final void paint(Graphics g)
  {
    if (paused)
    {
      g.setColor(0);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      g.setColor(16777215);
      for (int i = 0; i < messages[this.engine.game.language].length; i++) {
        g.drawString(messages[this.engine.game.language][i], GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 - 10 + i * 22, Graphics.HCENTER | Graphics.TOP);
      }
      return;
    }
    if (splashShown)
    {
      splashShown = false;
      g.setColor(16777215);
      g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      g.drawImage(splashImage, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      return;
    }
    // Every paint after the splash drops the image reference.
    splashImage = null;
    if ((g == null) || (!this.engine.running) || (!this.engine.loaded)) {
      return;
    }
    // With a back buffer the frame is drawn off-screen and then copied to the real Graphics in one
    // drawImage below.
    if (this.backBuffer != null)
    {
      this.screenGraphics = g;
      g = this.backGraphics;
    }
    if (!this.engine.inGame)
    {
      this.engine.paint(g);
    }
    else if ((this.engine != null) && (this.engine.game != null))
    {
      // In game each paint is one frame: tick, update unless suspended, record the tick count,
      // then draw.
      GameEngine.tick();
      if (!this.engine.suspended) {
        this.engine.game.update();
      }
      GameEngine.lastTickCount = GameEngine.tickCount;
      if ((this.engine != null) && (!this.engine.suspended) && (this.engine.game != null)) {
        this.engine.game.paint(g);
      }
    }
    if (this.backBuffer != null) {
      this.screenGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    if (this.dirty)
    {
      this.dirty = false;
      this.engine.frameKeys = this.engine.heldKeyBits;
    }
  }
  
  static
  {
    byte[][] messageBytes = { "Press OK to continue".getBytes(), "Appuyer sur OK pour continuer".getBytes(), "Premi OK per continuare".getBytes(), "Dr\u00fccke OK, um fortzufahren.".getBytes(), "Pulsa ACEPTAR para continuar.".getBytes() };
    try
    {
      // A failed load is ignored, which leaves splashImage null for the first paint.
      splashImage = Image.createImage("/4");
    }
    catch (Exception e) {}
  }
}
