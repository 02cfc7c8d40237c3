/*
 * Reads launch settings from application properties and a bundled text resource into static flags,
 * then creates the GameEngine and forwards each MIDlet lifecycle call to it. A property counts as
 * on only when its value is exactly "TRUE", and the resource's second to fourth lines set the
 * three joy flags. The engine is built last, after every static flag and URL has been set.
 */
package solrorex.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;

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
    // getAppProperty looks the key up in the application descriptor or manifest; a missing key
    // leaves the flag at its default.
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
      // If the resource is missing, stream is null, so each readLine fails inside its own try and
      // returns "x", which isFlagTrue reads as false.
      InputStream stream = "".getClass().getResourceAsStream("/xjoys.txt");
      // the first line of the file is skipped
      readLine(stream);
      joyFlagOne = isFlagTrue(readLine(stream));
      joyFlagTwo = isFlagTrue(readLine(stream));
      joyFlagThree = isFlagTrue(readLine(stream));
      if (stream != null) {
        stream.close();
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // URLs are stored in the same language order as the canvas's message table: English, French,
    // Italian, German, Spanish.
    if (linkEnabled)
    {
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
  
  public void destroyApp(boolean unconditional)
  {
    this.engine.destroy();
  }
  
  private String readProperty(String key)
  {
    try
    {
      return getAppProperty(key);
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Collects bytes up to a line feed or end of stream and drops carriage returns, so "A:TRUE\r\n"
   * yields "A:TRUE". A blank line gives "", and null comes back only when end of stream is hit
   * with nothing read.
   */
  private static String readLine(InputStream stream)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b = 0;
      while (((b = stream.read()) != -1) && (b != 10)) {
        if (b != 13) {
          bytes.write(b);
        }
      }
      bytes.close();
      byte[] line = bytes.toByteArray();
      if (line.length > 0) {
        return decodeUtf8(line);
      }
      return b != -1 ? "" : null;
    }
    catch (Exception e) {}
    return "x";
  }
  
  /**
   * Compares the text after the first colon with "TRUE", case-sensitively, so "J1:TRUE" is true; a
   * line with no colon is compared whole.
   */
  private static boolean isFlagTrue(String line)
  {
    if (line != null) {
      return line.substring(line.indexOf(":") + 1).equals("TRUE");
    }
    return false;
  }
  
  private static String decodeUtf8(byte[] utf8)
  {
    if (utf8 == null) {
      return null;
    }
    try
    {
      // prefix the bytes with a two-byte length so readUTF can decode them
      byte[] withLength = new byte[2 + utf8.length];
      // readUTF expects a big-endian length first, so a 300-byte line gets the prefix bytes 1 and
      // 44.
      withLength[0] = ((byte)(utf8.length >>> 8));
      withLength[1] = ((byte)utf8.length);
      System.arraycopy(utf8, 0, withLength, 2, utf8.length);
      return new DataInputStream(new ByteArrayInputStream(withLength)).readUTF();
    }
    catch (Exception e) {}
    return null;
  }
}
