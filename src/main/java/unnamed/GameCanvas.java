package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that drives the game. Each paint runs one tick, update and draw, and key
 * events feed both the key bit masks and the per-slot tap tracking in GameEngine.
 */
public final class GameCanvas extends Canvas
{
  private GameEngine engine = null;
  public static int heldKeys;
  private Image backBuffer = null;
  private Graphics backGraphics = null;
  private Graphics screenGraphics = null;
  private boolean dirty = false;
  private static boolean paused = false;
  /**
   * Indexed by game.language in the order en, fr, it, de, es. Each inner array holds one string
   * per drawn line.
   */
  private static String[][] messages = { { "Press OK to continue" }, { "Appuyer sur OK", "pour continuer" }, { "Premi OK per", "continuare" }, { "Dr\u00fccke OK, um", "fortzufahren." }, { "Pulsa ACEPTAR ", "para continuar." } };
  private static boolean splashShown = true;
  private static Image splashImage;
  
  public GameCanvas(GameEngine paramGameEngine)
  {
    this.engine = paramGameEngine;
    setFullScreenMode(true);
    sizeChanged(getWidth(), getHeight());
  }
  
  public final void hideNotify()
  {
    // Only game states 1 and 7 pause the game and show the prompt. The engine itself is paused
    // only when this canvas is the current display.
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
  
  public final void sizeChanged(int paramInt1, int paramInt2)
  {
    this.engine.onSizeChanged(paramInt1, paramInt2);
    // A back buffer exists only when the platform does not double buffer. It is sized from
    // GameEngine.screenWidth and screenHeight after onSizeChanged has run.
    if ((!isDoubleBuffered()) && ((this.backBuffer == null) || (paramInt1 != this.backBuffer.getWidth()) || (paramInt2 != this.backBuffer.getHeight())))
    {
      this.backBuffer = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
      this.backGraphics = this.backBuffer.getGraphics();
    }
  }
  
  public final void keyPressed(int paramInt)
  {
    // While paused, fire or 5 only dismisses the prompt and is consumed. The game resumes only
    // when pauseMode is 0.
    if (((paramInt == GameEngine.keyFire) || (paramInt == GameEngine.keyNum5)) && (paused))
    {
      this.engine.game.togglePause();
      paused = false;
      if (this.engine.game.pauseMode == 0) {
        this.engine.game.resume();
      }
      repaint();
      return;
    }
    // i is the bit of the raw key and goes into frameKeys and heldKeys. k and m come from the
    // remapped key, so slots see a direction while the masks keep the numpad bit.
    int i = keyToBit(paramInt);
    int j = paramInt;
    // number keys act as directions in this mode
    if ((this.engine.inGame) && (this.engine.game.numpadAsDirections)) {
      if (j == GameEngine.keyNum8) {
        j = GameEngine.keyDown;
      } else if (j == GameEngine.keyNum2) {
        j = GameEngine.keyUp;
      } else if (j == GameEngine.keyNum4) {
        j = GameEngine.keyLeft;
      } else if (j == GameEngine.keyNum6) {
        j = GameEngine.keyRight;
      } else if (j == GameEngine.keyNum5) {
        j = GameEngine.keyFire;
      } else if (j == GameEngine.keyNum1) {
        j = GameEngine.keySecondary;
      }
    }
    int k = keyToBit(j);
    int m = findKeyIndex(j);
    // A slot takes the raw bit only if the remapped key's bit is not already held.
    if ((this.engine.inGame) && (m < 7) && ((heldKeys & k) <= 0))
    {
      GameEngine.slotKeyBits[m] |= i;
    }
    if ((this.engine.inGame) && (GameEngine.slotTrackingEnabled) && (m < 7))
    {
      GameEngine.slotPressTimes[m] = GameEngine.getTime();
      GameEngine.slotsChanged = true;
      // A press more than 250 ms after that slot's last release starts a new tap sequence.
      if (GameEngine.slotPressTimes[m] - GameEngine.slotReleaseTimes[m] > 250) {
        GameEngine.slotTapStates[m] = 0;
      }
      GameEngine.recordKeyEvent(m, GameEngine.slotTapStates[m], 0);
    }
    this.engine.frameKeys = setBit(i, this.engine.frameKeys);
    this.engine.heldKeyBits = setBit(i, this.engine.heldKeyBits);
    heldKeys = setBit(i, heldKeys);
    if (this.engine.inGame) {
      this.engine.game.keyPressed(paramInt);
    }
  }
  
  /**
   * Returns 8 when no slot matches, and callers treat anything from 7 up as no slot.
   */
  private static int findKeyIndex(int paramInt)
  {
    for (int i = 0; i < 7; i++) {
      if (GameEngine.slotKeyCodes[i] == paramInt) {
        return i;
      }
    }
    return 8;
  }
  
  /**
   * Maps each key to one bit, from 1 up to 1048576. Unknown keys give 0, which makes setBit and
   * clearBit do nothing. If two key fields share a code, the first match wins.
   */
  private int keyToBit(int paramInt)
  {
    int i = 0;
    if (paramInt == GameEngine.keyUp) {
      i = 1;
    } else if (paramInt == GameEngine.keyDown) {
      i = 2;
    } else if (paramInt == GameEngine.keyLeft) {
      i = 4;
    } else if (paramInt == GameEngine.keyRight) {
      i = 8;
    } else if (paramInt == GameEngine.keyFire) {
      i = 16;
    } else if (paramInt == GameEngine.keySecondary) {
      i = 32;
    } else if (paramInt == GameEngine.keySoftRight) {
      i = 64;
    } else if (paramInt == GameEngine.keyNum0) {
      i = 128;
    } else if (paramInt == GameEngine.keyStar) {
      i = 256;
    } else if (paramInt == GameEngine.keyPound) {
      i = 512;
    } else if (paramInt == GameEngine.keyNum1) {
      i = 1024;
    } else if (paramInt == GameEngine.keyNum2) {
      i = 2048;
    } else if (paramInt == GameEngine.keyNum3) {
      i = 4096;
    } else if (paramInt == GameEngine.keyNum4) {
      i = 8192;
    } else if (paramInt == GameEngine.keyNum5) {
      i = 16384;
    } else if (paramInt == GameEngine.keyNum6) {
      i = 32768;
    } else if (paramInt == GameEngine.keyNum7) {
      i = 65536;
    } else if (paramInt == GameEngine.keyNum8) {
      i = 131072;
    } else if (paramInt == GameEngine.keyNum9) {
      i = 262144;
    } else if (paramInt == GameEngine.keyBit524288) {
      i = 524288;
    } else if (paramInt == GameEngine.keyBit1048576) {
      i = 1048576;
    }
    return i;
  }
  
  private static int setBit(int paramInt1, int paramInt2)
  {
    if ((paramInt2 & paramInt1) == 0) {
      paramInt2 |= paramInt1;
    }
    return paramInt2;
  }
  
  public final void keyReleased(int paramInt)
  {
    // Mirrors keyPressed, which consumed this key while paused.
    if (((paramInt == GameEngine.keyFire) || (paramInt == GameEngine.keyNum5)) && (paused)) {
      return;
    }
    int i = keyToBit(paramInt);
    if ((this.engine.inGame) && (this.engine.game.numpadAsDirections)) {
      if (paramInt == GameEngine.keyNum8) {
        paramInt = GameEngine.keyDown;
      } else if (paramInt == GameEngine.keyNum2) {
        paramInt = GameEngine.keyUp;
      } else if (paramInt == GameEngine.keyNum4) {
        paramInt = GameEngine.keyLeft;
      } else if (paramInt == GameEngine.keyNum6) {
        paramInt = GameEngine.keyRight;
      } else if (paramInt == GameEngine.keyNum5) {
        paramInt = GameEngine.keyFire;
      } else if (paramInt == GameEngine.keyNum1) {
        paramInt = GameEngine.keySecondary;
      }
    }
    int j;
    if ((j = findKeyIndex(paramInt)) < 7) {
      // The slot is freed only if the raw bit is held and the slot holds exactly that bit.
      // Otherwise j becomes 8 and the timing step is skipped.
      if (((heldKeys & i) != 0) && (GameEngine.slotKeyBits[j] == i))
      {
        GameEngine.slotKeyBits[j] = 0;
      }
      else
      {
        j = 8;
      }
    }
    if ((this.engine.inGame) && (GameEngine.slotTrackingEnabled) && (j < 7))
    {
      GameEngine.slotReleaseTimes[j] = GameEngine.getTime();
      GameEngine.slotsChanged = true;
      // A release within 200 ms of the press counts as a tap.
      if (GameEngine.slotReleaseTimes[j] - GameEngine.slotPressTimes[j] < 200)
      {
        incrementKeyCount(j, 1);
      }
      GameEngine.recordKeyEvent(j, GameEngine.slotTapStates[j], 2);
    }
    // Tells paint to copy heldKeyBits into frameKeys after the next frame.
    this.dirty = true;
    this.engine.heldKeyBits = clearBit(i, this.engine.heldKeyBits);
    // Releasing a key that is not held clears every held key.
    if ((heldKeys & i) == 0) {
      heldKeys = 0;
    } else {
      heldKeys = clearBit(i, heldKeys);
    }
  }
  
  /**
   * XOR runs only when the bit is set, so the result always has it cleared.
   */
  private static int clearBit(int paramInt1, int paramInt2)
  {
    if ((paramInt2 & paramInt1) > 0) {
      paramInt2 ^= paramInt1;
    }
    return paramInt2;
  }
  
  public static void incrementKeyCount(int paramInt1, int paramInt2)
  {
    // upper three bits hold a count, lower five bits a bit history
    int i = (GameEngine.slotTapStates[paramInt1] & 0xE0) >>> 5;
    int j = GameEngine.slotTapStates[paramInt1] & 0x1F;
    // Caps the count at 5. For example, count 5 with history 11111 becomes count 4 and history
    // 01111; setting bit 4 gives 11111 again, stored as 5<<5|31 = 191, which is byte -65.
    if (i > 4)
    {
      i--;
      j >>>= 1;
    }
    int k = j | 1 << i;
    i++;
    GameEngine.slotTapStates[paramInt1] = (byte)(i << 5 | k);
  }
  
  public final void paint(Graphics paramGraphics)
  {
    if (paused)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      paramGraphics.setColor(16777215);
      for (int i = 0; i < messages[this.engine.game.language].length; i++) {
        paramGraphics.drawString(messages[this.engine.game.language][i], GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 - 10 + i * 22, Graphics.HCENTER | Graphics.TOP);
      }
      return;
    }
    // The splash shows on the first paint only, and the next paint drops the image.
    if (splashShown)
    {
      splashShown = false;
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
      paramGraphics.drawImage(splashImage, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      return;
    }
    splashImage = null;
    if ((paramGraphics == null) || (!this.engine.running) || (!this.engine.loaded)) {
      return;
    }
    // Drawing goes to the back buffer, which is copied to the screen at the end.
    if (this.backBuffer != null)
    {
      this.screenGraphics = paramGraphics;
      paramGraphics = this.backGraphics;
    }
    if (!this.engine.inGame)
    {
      this.engine.paint(paramGraphics);
    }
    else if ((this.engine != null) && (this.engine.game != null))
    {
      GameEngine.tick();
      if (!this.engine.suspended) {
        this.engine.game.update();
      }
      // Set even when the engine is suspended and no update ran.
      GameEngine.lastTickCount = GameEngine.tickCount;
      if ((this.engine != null) && (!this.engine.suspended) && (this.engine.game != null)) {
        this.engine.game.paint(paramGraphics);
      }
    }
    if (this.backBuffer != null) {
      this.screenGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    // A key pressed and released between two frames stays in frameKeys for one frame. After that,
    // frameKeys falls back to the keys still held.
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
      // A load failure is ignored and leaves splashImage null.
      splashImage = Image.createImage("/4");
    }
    catch (Exception localException) {}
  }
}
