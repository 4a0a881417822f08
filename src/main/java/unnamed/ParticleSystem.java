/*
 * Manages a fixed pool of up to 125 particles held in parallel arrays, with live particles at
 * indices 0..count-1. spawnAll appends particles. update advances each one by the frame time: it
 * interpolates position and color linearly over the particle's duration, adds vertical curves for
 * some kinds and lets kinds 6 and 8 emit further particles, then removes finished ones by moving
 * the last particle into their slot. render draws each particle whose delay has run out as a
 * sprite frame, a small rectangle or a pixel. loadResources must run before render, because it
 * creates bounds and sprite.
 */
package unnamed;

import java.io.IOException;

public final class ParticleSystem
{
  private int count;
  private byte[] kinds = new byte[125];
  private short[] startX = new short[125];
  private short[] endX = new short[125];
  private short[] currentX = new short[125];
  private short[] startY = new short[125];
  private short[] endY = new short[125];
  private short[] currentY = new short[125];
  private int[] startColor = new int[125];
  private int[] endColor = new int[125];
  private int[] currentColor = new int[125];
  private short[] elapsed = new short[125];
  private short[] duration = new short[125];
  private short[] delay = new short[125];
  private short[] hold = new short[125];
  private byte[] spriteIndex = new byte[125];
  private Rect bounds;
  private Sprite sprite;

  /**
   * Moves the last particle into the freed slot, so removal is constant-time but order is not
   * kept; the caller must process the same index again.
   */
  private void removeParticle(int paramInt) {
    if (paramInt != this.count - 1) {
      this.kinds[paramInt] = this.kinds[(this.count - 1)];
      this.startX[paramInt] = this.startX[(this.count - 1)];
      this.endX[paramInt] = this.endX[(this.count - 1)];
      this.currentX[paramInt] = this.currentX[(this.count - 1)];
      this.startY[paramInt] = this.startY[(this.count - 1)];
      this.endY[paramInt] = this.endY[(this.count - 1)];
      this.currentY[paramInt] = this.currentY[(this.count - 1)];
      this.startColor[paramInt] = this.startColor[(this.count - 1)];
      this.endColor[paramInt] = this.endColor[(this.count - 1)];
      this.currentColor[paramInt] = this.currentColor[(this.count - 1)];
      this.elapsed[paramInt] = this.elapsed[(this.count - 1)];
      this.duration[paramInt] = this.duration[(this.count - 1)];
      this.delay[paramInt] = this.delay[(this.count - 1)];
      this.hold[paramInt] = this.hold[(this.count - 1)];
      this.spriteIndex[paramInt] = this.spriteIndex[(this.count - 1)];
    }
    this.count -= 1;
  }

  public ParticleSystem(AppHost host) {
    clear();
  }

  public final boolean render(Painter painter) {
    for (int i = 0; i < this.count; i++) {
      if (this.delay[i] <= 0) {
        // A negative spriteIndex means the particle has no sprite; because it is stored as a byte,
        // indices above 127 wrap to negative.
        if (this.spriteIndex[i] >= 0) {
          this.sprite.setSequence(this.spriteIndex[i], 0);
          if (this.kinds[i] == 8) {
            // For kind 8 the animation time stays 0 until the particle's remaining time (duration
            // - elapsed) falls to the sprite's getElapsed value, then counts up. For example, with
            // duration 1000 and getElapsed 300, elapsed 800 leaves 200 and gives time 300 - 200 =
            // 100.
            if (this.duration[i] - this.elapsed[i] <= this.sprite.getElapsed()) {
              this.sprite.setAnimTime(this.sprite.getElapsed() - (this.duration[i] - this.elapsed[i]));
            } else {
              this.sprite.setAnimTime(0);
            }
          } else
            this.sprite.setAnimTime(this.elapsed[i]);
          // The frame is centered on the particle using half its base width and height.
          this.sprite
            .draw(painter, this.currentX[i] - (this.sprite.getBaseWidth() >> 1), 
                  this.currentY[i] - (this.sprite.getBaseHeight() >> 1));
        } else if (this.kinds[i] == 7) {
          // The rectangle's size is drawn again from nextRandom on every render, so it flickers.
          this.bounds.set(this.currentX[i], this.currentY[i], ResourceManager.nextRandom(3) + 1, ResourceManager.nextRandom(3) + 1);
          painter.fillRect(this.bounds, this.currentColor[i]);
        } else {
          painter.drawPixel(this.currentX[i], this.currentY[i], this.currentColor[i]);
        }
      }
    }
    // Reports whether any particles exist, including those still waiting out a delay.
    if (this.count > 0) {
      return true;
    }
    return false;
  }

  public final void spawnAll(int amount, int startX, int startY, int endX, int endY, int startColor, int endColor, int duration, int kind, int spriteIndex, int delay, int hold)
  {
    // The amount is clamped to the free slots, so nothing is added when the pool is full; a
    // duration below 1 is rejected because update divides by duration.
    if (amount > 125 - this.count) {
      amount = 125 - this.count;
    }
    if (duration < 1) {
      return;
    }
    // All copies made by one call are identical. Bursts vary by calling with amount 1 in a loop
    // and new random endpoints on each call.
    for (int i = 0; i < amount; i++) {
      this.kinds[this.count] = (byte)kind;
      this.startX[this.count] = (short)startX;
      this.endX[this.count] = (short)endX;
      this.currentX[this.count] = (short)startX;
      this.startY[this.count] = (short)startY;
      this.endY[this.count] = (short)endY;
      this.currentY[this.count] = (short)startY;
      this.startColor[this.count] = startColor;
      this.endColor[this.count] = endColor;
      this.currentColor[this.count] = startColor;
      this.elapsed[this.count] = 0;
      this.duration[this.count] = (short)duration;
      this.delay[this.count] = (short)delay;
      this.hold[this.count] = (short)hold;
      this.spriteIndex[this.count] = (byte)spriteIndex;
      this.count += 1;
    }
  }

  public final void spawnDelayed(int amount, int startX, int startY, int endX, int endY, int startColor, int endColor, int duration, int kind, int spriteIndex, int delay)
  {
    spawnAll(amount, startX, startY, endX, endY, startColor, endColor, duration, kind, 
    spriteIndex, delay, 0);
  }

  public final void spawnSimple(int amount, int startX, int startY, int endX, int endY, int startColor, int endColor, int duration, int kind, int spriteIndex) {
    spawnAll(amount, startX, startY, endX, endY, startColor, endColor, duration, kind, 
    spriteIndex, 0, 0);
  }

  public final void clear() {
    this.count = 0;
  }

  public final void loadResources() throws IOException {
    this.bounds = new Rect();
    this.sprite = ResourceManager.loadSprite(3328, -1, 3329, false);
  }

  public final void update(int deltaMs) throws IOException {
    for (int i = 0; i < this.count; i++) {
      int remaining = deltaMs;
      // Linear interpolation using elapsed as it was before this frame's advance. For example,
      // startX 10, endX 110, duration 500 and elapsed 100 give (10*400 + 110*100)/500 = 30.
      this.currentX[i] = (short)((this.startX[i] * (this.duration[i] - this.elapsed[i]) + this.endX[i] * this.elapsed[i]) / this.duration[i]);  
      this.currentY[i] = (short)((this.startY[i] * (this.duration[i] - this.elapsed[i]) + this.endY[i] * this.elapsed[i]) / this.duration[i]);
	  // Kinds 2 and 3 add a downward quadratic offset and kind 4 an upward one; for kind 2 at
	  // elapsed 1000 that is 32*1000000/1000000 = 32 pixels.
	  if (this.kinds[i] == 2) {
        this.currentY[i] = (short)(this.currentY[i] + 32 * (this.elapsed[i] * this.elapsed[i]) / 1000000);
      }
      if (this.kinds[i] == 3) {
        this.currentY[i] = (short)(this.currentY[i] + 64 * (this.elapsed[i] * this.elapsed[i]) / 1000000);
      }
      if (this.kinds[i] == 4) {
        this.currentY[i] = (short)(this.currentY[i] - 32 * (this.elapsed[i] * this.elapsed[i]) / 1000000);
      }
      if (this.spriteIndex[i] < 0) {
        // Each channel is interpolated separately. For example, from 16776960 to 16750899 at
        // elapsed 125 of 250, green is (255*125 + 153*125)/250 = 204 and blue is (0 + 51*125)/250
        // = 25.
        int red = ((this.startColor[i] >> 16) * (this.duration[i] - this.elapsed[i]) + 
          (this.endColor[i] >> 16) * this.elapsed[i]) / this.duration[i];
        int green = (((this.startColor[i] >> 8) & 0xFF) * (this.duration[i] - this.elapsed[i]) + 
          ((this.endColor[i] >> 8) & 0xFF) * this.elapsed[i]) / this.duration[i];
        int blue = ((this.startColor[i] & 0xFF) * (this.duration[i] - this.elapsed[i]) + 
          (this.endColor[i] & 0xFF) * this.elapsed[i]) / this.duration[i];
        this.currentColor[i] = (red << 16 | green << 8 | blue);
      }
      // Kind 6 emits one kind 7 spark on every update, even while still delayed. count grows
      // inside the loop, so new particles are also updated in this same call.
      if (this.kinds[i] == 6) {  
        spawnAll(1, this.currentX[i], this.currentY[i], 
          this.currentX[i] + ResourceManager.nextRandom(16) - 8, 
          this.currentY[i] + ResourceManager.nextRandom(16) - 8, 
          16776960, 16750899, 250, 7, -1, 0, 0);
      }
      // Delay uses up the frame time first and any leftover carries into elapsed. For example,
      // delay 30 with deltaMs 50 leaves delay -20, so remaining becomes 20 and delay 0.
      if (this.delay[i] > 0) {
        this.delay[i] = (short)(this.delay[i] - remaining);
        if (this.delay[i] < 0) {
          remaining = -this.delay[i];
          this.delay[i] = 0;
        } else {
          remaining = 0;
        }
      }
      if ((remaining > 0) && (this.elapsed[i] < this.duration[i])) {
        this.elapsed[i] = (short)(this.elapsed[i] + remaining);
        if (this.elapsed[i] >= this.duration[i]) {
          if (this.kinds[i] == 6) {
            // When pair is 5 the sprite index is taken from the whole band starting at 13;
            // otherwise it comes from a two-index band at 13 + 2*pair.
            int pair = ResourceManager.nextRandom(6);
            for (int j = 0; j < 50; j++) {  //shower
              spawnAll(1, this.currentX[i], this.currentY[i], 
                this.currentX[i] + ResourceManager.nextRandom(128) - 64, 
                this.currentY[i] - ResourceManager.nextRandom(64) - 32, 0, 0, 1500, 2, 
                pair == 5 ? 13 + ResourceManager.nextRandom(10) : 13 + 2 * pair + ResourceManager.nextRandom(2), 
                0, 0);
            }
            for (int j = 0; j < 15; j++) {
              spawnAll(1, this.currentX[i], this.currentY[i], 
                this.currentX[i] + ResourceManager.nextRandom(64) - 32, 
                this.currentY[i] + ResourceManager.nextRandom(64) - 32, 
                16777215, 16777215, 1000, 7, -1, 0, 0);
            }
            for (int j = 0; j < 4; j++) {  //show sprite 
              spawnAll(1, this.currentX[i], this.currentY[i], 
                this.currentX[i] + ResourceManager.nextRandom(32) - 16, 
                this.currentY[i] + ResourceManager.nextRandom(32) - 16, 
                16777215, 16777215, 700, 0, 23, 0, 0);
            }
          } else if (this.kinds[i] == 8) {
            for (int m = 0; m < 8; m++) {
              spawnAll(1, this.currentX[i], this.currentY[i], 
                this.currentX[i] + ResourceManager.nextRandom(256) - 128, 
                this.currentY[i] - ResourceManager.nextRandom(128) - 64, 
                0, 0, 2000, 3, 0 + ResourceManager.nextRandom(7), 0, 0);
            }
            for (int m = 0; m < 32; m++) {
              spawnAll(1, this.currentX[i], this.currentY[i], 
                this.currentX[i] + ResourceManager.nextRandom(64) - 32, 
                this.currentY[i] + ResourceManager.nextRandom(64) - 32, 
                16776960, 16776960, 750, 7, -1, 0, 0);
            }
          }
          // Time past the end carries into the hold countdown. For example, duration 500, elapsed
          // 480 and remaining 50 give elapsed 530, so remaining becomes 30 and elapsed is clamped
          // to 500.
          remaining = this.elapsed[i] - this.duration[i];
          this.elapsed[i] = this.duration[i];
        } else {
          remaining = 0;
        }
      }
      if ((remaining > 0) && (this.elapsed[i] >= this.duration[i])) {
        this.hold[i] = (short)(this.hold[i] - remaining);
      }
      // After removal, i-- makes the loop process the particle that was swapped into this slot.
      if ((this.elapsed[i] >= this.duration[i]) && (this.hold[i] <= 0)) {
        removeParticle(i);
        i--;
      }
    }
  }
}
