package unnamed;

/**
 * The game's text: a reusable char buffer and the count of chars in use. Methods that change the
 * text return a new Bitmap and leave this one as it is.
 */
public class Bitmap
{
  private char[] data = new char[0];
  public short length;

  /** Text s in a new buffer of at least capacity chars. */
  public static Bitmap create(String s, int capacity)
  {
    Bitmap b = new Bitmap();
    b.data = new char[capacity];
    return b.set(s);
  }

  /** Text s written into the buffer chars (from getData) when it fits there. */
  public static Bitmap create(String s, Object chars)
  {
    Bitmap b = new Bitmap();
    // The array from getData is used as it is, so both Bitmaps write the same chars until set has
    // to grow this one.
    b.data = (char[]) chars;
    return b.set(s);
  }

  /** Puts s in this buffer, growing it when needed. */
  final Bitmap set(String s)
  {
    int n = s.length();
    // A buffer that is large enough is reused. Chars past length are left over, and toString never
    // reads them.
    if (n > data.length)
      data = new char[n];
    s.getChars(0, n, data, 0);
    // length is a short, so a text is held to at most 32767 chars.
    length = (short) n;
    return this;
  }

  /** Keeps the first n chars. */
  public final void reset(int n)
  {
    // n must not exceed getWidth(), because toString reads the buffer up to length.
    length = (short) n;
  }

  public final char charAt(int i)
  {
    return data[i];
  }

  public final Bitmap substring(int start, int end)
  {
    return new Bitmap().set(toString().substring(start, end));
  }

  public final Bitmap appendText(String s)
  {
    return new Bitmap().set(toString().concat(s));
  }

  public final Bitmap appendText(Bitmap b)
  {
    return appendText(b.toString());
  }

  public final Bitmap appendInt(int n)
  {
    return appendText(String.valueOf(n));
  }

  /** This text with each slot {i} replaced by parts[i]. */
  public final Bitmap combine(Bitmap[] parts)
  {
    String s = toString();
    for (int i = 0; i < parts.length; i++)
    {
      String slot = "{".concat(String.valueOf(i)).concat("}");
      int j;
      // Every occurrence is replaced, and slots inside an inserted part are filled by later
      // passes: "{0} pays {1}" with A and B gives "A pays B".
      while ((j = s.indexOf(slot)) >= 0)
        s = s.substring(0, j).concat(parts[i].toString()).concat(s.substring(j + slot.length()));
    }
    return new Bitmap().set(s);
  }

  public final Object getData()
  {
    return data;
  }

  /** Capacity of the buffer in chars. */
  public final int getWidth()
  {
    return data.length;
  }

  public final String toString()
  {
    return new String(data, 0, length);
  }
}
