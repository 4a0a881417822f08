package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * Texts by id in the current language. Resource 519: byte language count, then per language a
 * short text table resource id and a byte glyph data index. A text table (.texts) is int N, then
 * N writeUTF strings; text 0 is the language's name.
 */
public class LanguageTable
{
  private static byte[] data;
  private static int current = -1;
  private static String[] texts;

  /** The MIDlet is not needed: there is no choice by device locale. */
  public static void init(MIDlet midlet) throws IOException
  {
    data = ResourceManager.readResource(519);
  }

  public static int countLanguages(byte[] languageData)
  {
    return languageData[0];
  }

  /** A saved index that is not a language gives -1 - 0: ask, with language 0 meanwhile. */
  public static int resolveLanguage(int saved)
  {
    return saved >= 0 && saved < data[0] ? saved : -1;
  }

  private static DataInputStream open(int lang) throws IOException
  {
    // Each language entry takes 3 bytes after the count byte, starting with a big-endian unsigned
    // short resource id. For lang 1, that id is read from bytes 4 and 5.
    return ResourceManager.openResource((data[1 + 3 * lang] & 255) << 8 | data[2 + 3 * lang] & 255);
  }

  public static Bitmap loadString(int lang, int id, Bitmap buf) throws IOException
  {
    DataInputStream in = open(lang);
    // Skips the string count. This path walks the strings one by one instead of loading them all.
    in.readInt();
    for (; id > 0; id--)
      in.skipBytes(in.readUnsignedShort());
    String s = in.readUTF();
    ResourceManager.closeInputStream(in);
    return (buf == null ? new Bitmap() : buf).set(s);
  }

  /** Loads the texts of language i; false when there is no such language. */
  public static boolean selectLanguage(int i) throws IOException
  {
    if (i < 0 || i >= data[0])
      return false;
    // A table is read only when the language changes. Reselecting the current one keeps the loaded
    // texts.
    if (i != current)
    {
      DataInputStream in = open(i);
      texts = new String[in.readInt()];
      for (int j = 0; j < texts.length; j++)
        texts[j] = in.readUTF();
      ResourceManager.closeInputStream(in);
      current = i;
    }
    return true;
  }

  public static int getLanguageIndex()
  {
    return current;
  }

  public static int getDataIndex(int lang)
  {
    // This is the third byte of the same 3-byte entry that open() reads the id from.
    return data[3 + 3 * lang];
  }

  /** Text id of the current language, put in buf when given, else in a new Bitmap. */
  public static Bitmap lookup(int id, Bitmap buf)
  {
    return (buf == null ? new Bitmap() : buf).set(texts[id]);
  }
}
