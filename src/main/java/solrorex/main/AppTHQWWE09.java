package solrorex.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;

/**
 * Entry point. Reads the application properties and the xjoys.txt resource once, at construction,
 * then hands every lifecycle call to GameEngine.
 */
public class AppTHQWWE09
  extends MIDlet
{
  private GameEngine engine;
  public static boolean demoMode = false;
  public static String demoUrl;
  public static boolean cheatsEnabled;
  public static boolean joyFlagOne;
  public static boolean joyFlagTwo;
  public static boolean joyFlagThree;
  public static boolean linkEnabled;
  public static String[] gameUrls = new String[5];
  public static boolean initialized = false;
  public static boolean started = false;
  
  public AppTHQWWE09()
  {
    // A flag stays false unless its property is exactly "TRUE". Case matters, and a missing
    // property keeps the default.
    if (readProperty("GameLinkEnabled") != null) {
      linkEnabled = readProperty("GameLinkEnabled").equals("TRUE");
    }
    if (readProperty("Demo-Mode") != null) {
      demoMode = readProperty("Demo-Mode").equals("TRUE");
    }
    if (demoMode) {
      demoUrl = readProperty("Demo-URL");
    }
    if (readProperty("Enable-Cheats") != null) {
      cheatsEnabled = readProperty("Enable-Cheats").equals("TRUE");
    }
    try
    {
      // If the resource is absent, the stream is null and readLine returns "x". All three joy
      // flags then end up false.
      InputStream localInputStream = "".getClass().getResourceAsStream("/xjoys.txt");
      // the first line of the file is skipped
      readLine(localInputStream);
      joyFlagOne = isFlagTrue(readLine(localInputStream));
      joyFlagTwo = isFlagTrue(readLine(localInputStream));
      joyFlagThree = isFlagTrue(readLine(localInputStream));
      if (localInputStream != null) {
        localInputStream.close();
      }
    }
    catch (IOException localIOException1)
    {
      localIOException1.printStackTrace();
    }
    if (linkEnabled)
    {
      // The slots run en, fr, it, de, es, the same language order as GameCanvas.messages.
      gameUrls[0] = readProperty("GameUrl-en");
      gameUrls[1] = readProperty("GameUrl-fr");
      gameUrls[2] = readProperty("GameUrl-it");
      gameUrls[3] = readProperty("GameUrl-de");
      gameUrls[4] = readProperty("GameUrl-es");
    }
    this.engine = new GameEngine(this);
  }
  
  public void startApp()
  {
    this.engine.start();
  }
  
  public void pauseApp()
  {
    this.engine.pause();
  }
  
  public void destroyApp(boolean paramBoolean)
  {
    this.engine.destroy();
  }
  
  private String readProperty(String paramString)
  {
    try
    {
      return getAppProperty(paramString);
    }
    catch (Exception localException) {}
    return null;
  }
  
  /**
   * Reads bytes up to LF and drops any CR. Returns null only at end of stream with nothing read,
   * "" for an empty line and "x" if reading fails.
   */
  private static String readLine(InputStream paramInputStream)
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      int i = 0;
      while (((i = paramInputStream.read()) != -1) && (i != 10)) {
        if (i != 13) {
          localByteArrayOutputStream.write(i);
        }
      }
      localByteArrayOutputStream.close();
      byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();
      if (arrayOfByte.length > 0) {
        return decodeUtf8(arrayOfByte);
      }
      return i != -1 ? "" : null;
    }
    catch (Exception localException) {}
    return "x";
  }
  
  /**
   * Compares the text after the first colon, or the whole line if there is no colon. "A:TRUE"
   * gives true; "TRUE " gives false.
   */
  private static boolean isFlagTrue(String paramString)
  {
    if (paramString != null) {
      return paramString.substring(paramString.indexOf(":") + 1).equals("TRUE");
    }
    return false;
  }
  
  /**
   * Adds the two-byte big-endian length that readUTF expects, so 5 bytes become 00 05 followed by
   * the data. Only lengths up to 65535 fit, and malformed input yields null.
   */
  private static String decodeUtf8(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      return null;
    }
    try
    {
      // prefix the bytes with a two-byte length so readUTF can decode them
      byte[] arrayOfByte = new byte[2 + paramArrayOfByte.length];
      arrayOfByte[0] = ((byte)(paramArrayOfByte.length >>> 8));
      arrayOfByte[1] = ((byte)paramArrayOfByte.length);
      System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 2, paramArrayOfByte.length);
      return new DataInputStream(new ByteArrayInputStream(arrayOfByte)).readUTF();
    }
    catch (Exception localException) {}
    return null;
  }
}
