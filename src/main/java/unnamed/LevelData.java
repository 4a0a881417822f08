/*
 * Parses one binary level record from a DataInputStream into public parallel arrays: per entry,
 * start and end position, height, speed, delay and duration, then optional groups with a
 * rectangle, a member count, a kind, and per member an index and three byte parameters. Each field
 * is stored as one contiguous block (all startX values, then all endX values, and so on), so the
 * read order must match the stream layout exactly. A header byte decides whether the 16-bit values
 * are byte-swapped after reading. No value is range-checked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData
{
  public short[] startX;
  public short[] endX;
  public short[] startY;
  public short[] endY;
  public short[] startHeight;
  public short[] endHeight;
  public short[] startSpeed;
  public short[] endSpeed;
  public short[] delay;
  public short[] duration;
  public short[] groupX;
  public short[] groupY;
  public short[] groupWidth;
  public short[] groupHeight;
  public short[] groupSizes;
  public byte[] groupKinds;
  public short[][] groupIndices;
  public byte[][] groupParamsA;
  public byte[][] groupParamsB;
  public byte[][] groupParamsC;
  public short count;
  public short groupCount;

  /**
   * Consumes 4 header bytes, 2 count bytes, 20 bytes per entry, 10 per group and 4 per group
   * member. For example, 2 entries and one group of 3 members take 4 + 2 + 40 + 10 + 12 = 68
   * bytes. A truncated stream throws EOFException out of the constructor.
   */
  public LevelData(DataInputStream paramDataInputStream)
    throws IOException
  {
    // The first three header bytes are skipped without being checked.
    paramDataInputStream.readByte();
    paramDataInputStream.readByte();
    paramDataInputStream.readByte();
    // a zero byte marks data stored in the other byte order
    boolean swapped = paramDataInputStream.readByte() == 0;
    // Both counts are single bytes, read as 0..255.
    this.count = ((short)paramDataInputStream.readByte());
    this.groupCount = (short)paramDataInputStream.readUnsignedByte();
    // readByte is signed, so masking restores the unsigned value: byte 0xC8 reads as -56 and
    // becomes 200.
    if (this.count < 0)
      this.count = ((short)(this.count & 0xFF));
    this.startX = new short[this.count];
    this.endX = new short[this.count];
    this.startY = new short[this.count];
    this.endY = new short[this.count];
    this.startHeight = new short[this.count];
    this.endHeight = new short[this.count];
    this.startSpeed = new short[this.count];
    this.endSpeed = new short[this.count];
    this.delay = new short[this.count];
    this.duration = new short[this.count];
    for (int i = 0; i < this.count; i++)
      this.startX[i] = paramDataInputStream.readShort();
    for (int i = 0; i < this.count; i++)
      this.endX[i] = paramDataInputStream.readShort();
    for (int i = 0; i < this.count; i++)
      this.startY[i] = paramDataInputStream.readShort();
    for (int i = 0; i < this.count; i++)
      this.endY[i] = paramDataInputStream.readShort();
    for (int i = 0; i < this.count; i++)
      this.startHeight[i] = paramDataInputStream.readShort();
    for (int i = 0; i < this.count; i++)
      this.endHeight[i] = paramDataInputStream.readShort();
    for (int i = 0; i < this.count; i++)
      this.startSpeed[i] = paramDataInputStream.readShort();
    for (int i = 0; i < this.count; i++)
      this.endSpeed[i] = paramDataInputStream.readShort();
    for (int i = 0; i < this.count; i++)
      this.delay[i] = paramDataInputStream.readShort();
    for (int i = 0; i < this.count; i++)
      this.duration[i] = paramDataInputStream.readShort();
    // readShort always assembles big-endian, so when the flag is set every short is passed through
    // ResourceManager.swapBytes after all the blocks have been read.
    if (swapped)
      for (int i = 0; i < this.count; i++)
      {
        this.startX[i] = ResourceManager.swapBytes(this.startX[i]);
        this.endX[i] = ResourceManager.swapBytes(this.endX[i]);
        this.startY[i] = ResourceManager.swapBytes(this.startY[i]);
        this.endY[i] = ResourceManager.swapBytes(this.endY[i]);
        this.startHeight[i] = ResourceManager.swapBytes(this.startHeight[i]);
        this.endHeight[i] = ResourceManager.swapBytes(this.endHeight[i]);
        this.startSpeed[i] = ResourceManager.swapBytes(this.startSpeed[i]);
        this.endSpeed[i] = ResourceManager.swapBytes(this.endSpeed[i]);
        this.delay[i] = ResourceManager.swapBytes(this.delay[i]);
        this.duration[i] = ResourceManager.swapBytes(this.duration[i]);
      }
    // With zero groupCount the group arrays stay null.
    if (this.groupCount > 0)
    {
      this.groupX = new short[this.groupCount];
      this.groupY = new short[this.groupCount];
      this.groupWidth = new short[this.groupCount];
      this.groupHeight = new short[this.groupCount];
      this.groupSizes = new short[this.groupCount];
      this.groupKinds = new byte[this.groupCount];
      for (int j = 0; j < this.groupCount; j++)
        this.groupX[j] = paramDataInputStream.readShort();
      for (int j = 0; j < this.groupCount; j++)
        this.groupY[j] = paramDataInputStream.readShort();
      for (int j = 0; j < this.groupCount; j++)
        this.groupWidth[j] = paramDataInputStream.readShort();
      for (int j = 0; j < this.groupCount; j++)
        this.groupHeight[j] = paramDataInputStream.readShort();
      // Sizes (read as 0..255) and kinds are single bytes and are never swapped.
      for (int j = 0; j < this.groupCount; j++)
        this.groupSizes[j] = (short)paramDataInputStream.readUnsignedByte();
      for (int j = 0; j < this.groupCount; j++)
        this.groupKinds[j] = paramDataInputStream.readByte();
      // Only the four short arrays are swapped here; sizes and kinds are single bytes.
      if (swapped) {
        for (int j = 0; j < this.groupCount; j++)
        {
          this.groupX[j] = ResourceManager.swapBytes(this.groupX[j]);
          this.groupY[j] = ResourceManager.swapBytes(this.groupY[j]);
          this.groupWidth[j] = ResourceManager.swapBytes(this.groupWidth[j]);
          this.groupHeight[j] = ResourceManager.swapBytes(this.groupHeight[j]);
        }
      }
      // The member arrays are jagged, one row per group sized by its count, and a count of 0 gives
      // empty rows.
      this.groupIndices = new short[this.groupCount][];
      this.groupParamsA = new byte[this.groupCount][];
      this.groupParamsB = new byte[this.groupCount][];
      this.groupParamsC = new byte[this.groupCount][];
      for (int j = 0; j < this.groupCount; j++)
      {
        int b = this.groupSizes[j];
        this.groupIndices[j] = new short[b];
        this.groupParamsA[j] = new byte[b];
        this.groupParamsB[j] = new byte[b];
        this.groupParamsC[j] = new byte[b];
        for (int k = 0; k < b; k++)
          this.groupIndices[j][k] = (short)(paramDataInputStream.readByte() & 0xFF);
        for (int k = 0; k < b; k++)
          this.groupParamsA[j][k] = paramDataInputStream.readByte();
        for (int k = 0; k < b; k++)
          this.groupParamsB[j][k] = paramDataInputStream.readByte();
        for (int k = 0; k < b; k++)
          this.groupParamsC[j][k] = paramDataInputStream.readByte();
      }
    }
  }
}
