/*
 * Draws one frame of an image described by LevelData tables, or the whole image when there is no
 * data. A sprite is either static (sequenceIndex -1, showing globalFrame) or plays a sequence
 * whose frame follows setAnimTime. Each frame change refreshes globalFrame first, then baseRect,
 * frameRect and drawFlags, because the boxes and flags read the new frame. Flip bits in
 * transformFlags combine with each frame's own bits to give the mirror bits draw passes to
 * Painter.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Sprite {
	
	/**
	 * transformFlags bits: FLIP_H and FLIP_V mirror, bit 4 plays sequences backwards and INVISIBLE
	 * hides the sprite.
	 */
	public static final int FLIP_H = 2;		// horizontal
	public static final int FLIP_V = 1;		// vertical
	public static final int INVISIBLE = 8;

	public Image image;					// sprite image.
	public LevelData spriteData;			// sprite data.
	public int sequenceIndex;			// current sequence (animation) index.
	public int globalFrame;				// current global frame.
	public int seqFrame;				// index within sequence.
	public int animTime;				// current animation time.
	public int startTime;				// sequence start time.
	public int endTime;					// end time.
	public int x;						// current x position
	public int y;						// current y position

	public int transformFlags;					// raw "base class" member.
	public int drawFlags;					// computed draw flags (x/y flip).
	public Rect baseRect = new Rect();	// "pure" sprite bounding rect (using logic x, y).
	public Rect frameRect = new Rect();	// current frame bounding rect (using draw x, y).
	public Rect workRect = new Rect();	// work rect for draw().
	
	/**
	 * Starts static on global frame 0 at 0,0; with null spriteData the boxes take the image size.
	 */
	public Sprite(Image image, LevelData spriteData) {
		this.image = image;
		this.spriteData = spriteData;
		sequenceIndex = -1;
		updateBaseBox();
		updateFrameBox();
		updateFlags();
	}
	
	public final void release() {
		image = null;
		spriteData = null;
	}
	
	/**
	 * Whole sequence length in ms: frame count times 1000 over the frame rate in the low 6 bits of
	 * groupKinds, which must not be 0. Example: 8 frames at 16 gives 500.
	 */
	public final int frameDuration(int seq) {
		return 1000 * spriteData.groupSizes[seq] / (spriteData.groupKinds[seq] & 63);
	}
	
	/**
	 * Adds the frame's x offset, negated when flipped horizontally; static sprites return x
	 * unchanged.
	 */
	public final int getDrawX() {
		if(sequenceIndex == -1)
			return x;
		if((transformFlags & FLIP_H) != 0)
			return x - spriteData.groupParamsB[sequenceIndex][seqFrame];
		return x + spriteData.groupParamsB[sequenceIndex][seqFrame];
	}
	
	public final int getDrawY() {
		if(sequenceIndex == -1)
			return y;
		if((transformFlags & FLIP_V) != 0)
			return y - spriteData.groupParamsC[sequenceIndex][seqFrame];
		return y + spriteData.groupParamsC[sequenceIndex][seqFrame];
	}
	
	public final int getBaseWidth() {
		return baseRect.width;
	}
	
	public final int getBaseHeight() {
		return baseRect.height;
	}
	
	/**
	 * Logical box for the current state placed at x, y. A static sprite takes its anchor and size
	 * from the per-frame tables, a sequence from the group tables. A flip mirrors the anchor
	 * within the size: w 20 with dx 5 becomes 14, so the box starts at x-14.
	 */
	public final void computeBounds(Rect r, int x, int y) {
		// plain image without sprite data.
		if(spriteData == null) {
			r.set(x, y, image.getWidth(), image.getHeight());
			return;
		}
		
		int dx, dy, w, h;
		if(sequenceIndex == -1) {
			dx = spriteData.delay[globalFrame];
			dy = spriteData.duration[globalFrame];
			w = spriteData.startSpeed[globalFrame];
			h = spriteData.endSpeed[globalFrame];
		}
		else {
			dx = spriteData.groupWidth[sequenceIndex];
			dy = spriteData.groupHeight[sequenceIndex];
			w = spriteData.groupX[sequenceIndex];
			h = spriteData.groupY[sequenceIndex];
		}
	
		if((transformFlags & FLIP_H) != 0)
			dx = w - 1 - dx;
			
		if((transformFlags & FLIP_V) != 0)
			dy = h - 1 - dy;
			
		r.set(x - dx, y - dy, w, h);
	}
	
	/**
	 * The frame's own flip bits mirror the anchor first and its per-frame offsets are removed; the
	 * sprite's flip then mirrors again, so a frame flipped both ways ends unmirrored.
	 */
	public final void computeFrameBounds(Rect r, int x, int y) {
		// plain image without sprite data.
		if(spriteData == null) {
			r.set(x, y, image.getWidth(), image.getHeight());
			return;
		}

		int dx = spriteData.delay[globalFrame] - spriteData.startHeight[globalFrame];
		int dy = spriteData.duration[globalFrame] - spriteData.endHeight[globalFrame];
		int w = spriteData.startY[globalFrame];
		int h = spriteData.endY[globalFrame];

		if(sequenceIndex != -1) {
			if((spriteData.groupParamsA[sequenceIndex][seqFrame] & FLIP_H) != 0)
				dx = w - 1 - dx;
				
			if((spriteData.groupParamsA[sequenceIndex][seqFrame] & FLIP_V) != 0)
				dy = h - 1 - dy;
				
			dx -= spriteData.groupParamsB[sequenceIndex][seqFrame];
			dy -= spriteData.groupParamsC[sequenceIndex][seqFrame];
		}

		if((transformFlags & FLIP_H) != 0)
			dx = w - 1 - dx;
			
		if((transformFlags & FLIP_V) != 0)
			dy = h - 1 - dy;
			
		r.set(x - dx, y - dy, w, h);
	}

	public final boolean isStopFrame() {
		if(spriteData == null || sequenceIndex == -1)
			return false;
		
		// Bit 0x40 of groupKinds marks a looping sequence.
		return (spriteData.groupKinds[sequenceIndex] & 0x40) != 0;
	}
	
	/**
	 * Static sprites and those without data count as finished, and looping sequences never finish.
	 */
	public final boolean isFinished() {
		if(spriteData == null || sequenceIndex == -1)
			return true;
		if((spriteData.groupKinds[sequenceIndex] & 0x40) != 0)
			return false;
		return animTime > endTime;
	}

	/**
	 * A flip moves both boxes and changes the draw flags, so all three are recomputed.
	 */
	public final void setFlipX(boolean flip) {

		if(flip)
			transformFlags |= FLIP_H;
		else
			transformFlags &= ~FLIP_H;

		updateBaseBox();
		updateFrameBox();
		updateFlags();
	}
	
	// set current sequence (animation).
	public final void setSequence(int seq, int animTime) {
		// Ids out of range, and -1, make the sprite static and keep the current global frame as
		// its frame.
		if(seq < 0 || seq >= spriteData.groupCount)
			seq = -1;
		if(seq == -1) {
			sequenceIndex = seq;
			seqFrame = globalFrame;
			startTime = animTime;
			endTime = animTime;
			updateBaseBox();
			updateFrameBox();
			updateFlags();
			return;
		}

		// seqFrame is set to 0 first, so setAnimTime reports a change only when time lands on
		// another frame; updateFrameIndex runs anyway to cover frame 0. The argument becomes the
		// start time while the sprite's current animTime picks the frame.
		seqFrame = 0;
		startTime = animTime;
		endTime = startTime + frameDuration(seq);
		sequenceIndex = seq;
		setAnimTime(this.animTime);
		updateFrameIndex();
		updateBaseBox();
		updateFrameBox();
		updateFlags();
	}

	public final void playSequence(int seq) {
		setSequence(seq, 0);
	}

	public final int getElapsed() {
		return endTime - startTime;
	}
	
	/**
	 * The frame index is elapsed ms times the frame rate over 1000: start 0, time 300 and rate 10
	 * give k 3, or 8-3-1 = 4 backwards with 8 frames. Looping sequences wrap both ways (k -1 gives
	 * 7, k 10 gives 2 for 8 frames); others clamp to the first or last frame. Returns true only
	 * when the frame changed.
	 */
	public final boolean setAnimTime(int time) {
		if(sequenceIndex == -1) // cannot be animated.
			return false;
		
		int oldSeqFrame = seqFrame;
		animTime = time;

		int k = (animTime - startTime) * (spriteData.groupKinds[sequenceIndex] & 63) / 1000;
		if((transformFlags & 4) != 0) // play backwards.
			k = spriteData.groupSizes[sequenceIndex] - k - 1;
		if((spriteData.groupKinds[sequenceIndex] & 0x40) != 0) {
			int n = spriteData.groupSizes[sequenceIndex];
			if(k < 0)
				seqFrame = n + (k + 1) % n - 1;
			else
				seqFrame = k % n;
		}
		else if(k < 0)
			seqFrame = 0;
		else
		if(k >= spriteData.groupSizes[sequenceIndex])
			seqFrame = spriteData.groupSizes[sequenceIndex] - 1;
		else
			seqFrame = k;

		if(oldSeqFrame != seqFrame) {
			updateFrameIndex();
			updateBaseBox();
			updateFrameBox();
			updateFlags();
			return true;
		}
		return false;
	}
	
	public final boolean playAndDraw(int sequence, Painter p, int x, int y) {
		setSequence(sequence, 0);
		return draw(p, x, y);
	}
	
	/**
	 * frameRect is reused at the sprite's own position, and any other position recomputes the box
	 * into workRect. With data, the sequence anchor is subtracted and the source region comes from
	 * startX/endX of the global frame. Returns false when invisible or when the frame is hidden.
	 */
	public final boolean draw(Painter p, int x, int y) {
		if((transformFlags & Sprite.INVISIBLE) != 0)
			return false;
			
		workRect.copyFrom(frameRect);
		// something changed, set new location.
		if(x != this.x || y != this.y)
			computeFrameBounds(workRect, x, y);

		boolean result = false;
		if(spriteData == null)
			if(drawFlags == 0)
				result = p.drawImage(image, workRect.x, workRect.y);
			else
				result = p.drawImageWithFlags(image, workRect.x, workRect.y, drawFlags);
		else {
			// frame hidden.
			if(sequenceIndex != -1 && (spriteData.groupParamsA[sequenceIndex][seqFrame] & 4) != 0)
				return false;
			if(sequenceIndex != -1) {
				workRect.x -= spriteData.groupWidth[sequenceIndex];
				workRect.y -= spriteData.groupHeight[sequenceIndex];
			}
			if(drawFlags == 0)
				result = p.drawRegion(image, workRect.x, workRect.y, workRect.width, workRect.height, spriteData.startX[globalFrame], spriteData.endX[globalFrame]);
			else
				result = p.drawRegionWithFlags(image, workRect.x, workRect.y, workRect.width, workRect.height, spriteData.startX[globalFrame], spriteData.endX[globalFrame], drawFlags);
		}
		return result;
	}
	
	/**
	 * Adds flags for this draw only. With bit 0x80000000, x shifts so the frame lands mirrored
	 * inside the base box: base x 0, width 40 and frame x 5, width 10 shift x by 40-15-5 = 20.
	 */
	public final boolean drawWithFlags(Painter painter, int x, int y, int flags) {
		int oldFlags = drawFlags;
		if((flags & 0x80000000) != 0)
			x += baseRect.x + baseRect.width - (frameRect.x + frameRect.width) - (frameRect.x - baseRect.x);
		
		drawFlags |= flags;
		boolean ret = draw(painter, x, y);
		this.drawFlags = oldFlags;
		return ret;
	}
	
	public final void updateBaseBox() {
		computeBounds(baseRect, x, y);
	}
	
	public final void updateFrameBox() {
		computeFrameBounds(frameRect, x, y);
	}
	
	/**
	 * Sequence frames map to global frames through groupIndices.
	 */
	public final void updateFrameIndex() {
		if(sequenceIndex == -1) {
			globalFrame = seqFrame;
			return;
		}
		globalFrame = spriteData.groupIndices[sequenceIndex][seqFrame];
	}
	
	/**
	 * A mirror bit is set when exactly one of the sprite's flip and the frame's own flip is on,
	 * since the two cancel.
	 */
	public final void updateFlags() {
		drawFlags = 0;
		if(spriteData != null && sequenceIndex != -1) {
			byte flags = spriteData.groupParamsA[sequenceIndex][seqFrame];
			// compare logic and defined flip flags.
			if(((transformFlags & Sprite.FLIP_H) != 0) ^ ((flags & Sprite.FLIP_H) != 0))
				drawFlags |= 0x80000000;
			if(((transformFlags & Sprite.FLIP_V) != 0) ^ ((flags & Sprite.FLIP_V) != 0))
				drawFlags |= 0x40000000;
			return;
		}
		if((transformFlags & Sprite.FLIP_H) != 0)
			drawFlags |= 0x80000000;
		if((transformFlags & Sprite.FLIP_V) != 0)
			drawFlags |= 0x40000000;
	}

	/**
	 * Needs sprite data and an active sequence.
	 */
	public final int getFrameFlags() {
		return spriteData.groupParamsA[sequenceIndex][seqFrame];
	}
}
