/**
 * Frame cursor for one sprite animation: holds the animation index, current frame, screen offset
 * and repeat count, and is stepped by advance() and painted by draw().
 */
final class PlaybackCursor implements Runnable
{
	private int         offsetX;
	private int         offsetY;
	private int				  index;
	private int         frame;
	private TextRenderer renderer;
	int                 tint;
	private int         accumulator;
	int         repeatsLeft;
	private int         clipIndex;
	private boolean     finished;
	private static int  speedFactor = 142; // multiplier applied to each frame's duration
	private static int  defaultIndex = -1; // no animation selected initially
	private static final int  BASE_MODE = 2;

	PlaybackCursor()
	{
		offsetX     = 0;
		offsetY     = 0;
		index       = defaultIndex;
		frame       = 0;
		renderer    = null;
		tint        = 0;
		accumulator = 0;
		repeatsLeft = 1;
		clipIndex   = -1;
		finished    = true;
	}

	final void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	final TextRenderer getRenderer()
	{
		return renderer;
	}

	final void setRenderer(TextRenderer newRenderer)
	{
		renderer = newRenderer;
		// Only resets when finished or when the index changes, so a renderer swap while the
		// default index is already playing keeps the current frame.
		play(defaultIndex, -1); // reset to no animation
	}

	final int getIndex()
	{
		return index;
	}

	final int getFrame()
	{
		return frame;
	}

	final boolean isFinished()
	{
		// A negative index reports finished even though draw() and advance() do nothing for it.
		if(index < 0)
			return true; // null animation always considered finished
		if(repeatsLeft < 0)
			return false; // repeating forever -> not done
		return finished;
	}

	final void draw()
	{
		if(index < 0)
			return;
		if(clipIndex != -1)
		{
			int savedMode = renderer.getColor();
			renderer.setColor(clipIndex);
			renderer.draw(GameState.screenGraphics, index, frame, offsetX, offsetY, tint, 0, 0);
			renderer.setColor(savedMode);
			return;
		}
		renderer.draw(GameState.screenGraphics, index, frame, offsetX, offsetY, tint, 0, 0);
	}

	final void advance(int tickDelta)
	{
		// Once finished the frame stays on the last one until play() starts a new pass.
		if(finished || index < 0)
			return;
		// This logic uses an accumulator and speedFactor to determine
		// when to advance to the next frame.
		PlaybackCursor cursor = this;
		// Get the frame duration scaled by speedFactor.
		int frameDuration = (cursor.index >= 0) ? cursor.renderer.getDuration(cursor.index, cursor.frame) * speedFactor : 0;
		// The frame moves on only when the accumulator has reached the scaled duration; a duration
		// of 3 gives 3 * 142 = 426 ticks. At most one frame is stepped per call, however large
		// tickDelta is.
		if(accumulator >= frameDuration)
		{
			accumulator -= frameDuration;
			if(frame < renderer.getFrameCount(index) - 1)
			{
				// Not last frame: advance normally.
				frame++;
			}
			else
			{
				// At last frame: check repeat mode.
				if(repeatsLeft == 0)
					finished = true; // no further repeats: animation done
				else
				{
					// Either infinite (negative) or positive (>0) repeat.
					if(repeatsLeft > 0)
						repeatsLeft--;
					frame = 0; // loop back to frame 0
				}
			}
		}
		// Update accumulator by the elapsed ticks.
		accumulator += tickDelta;
	}

	final void play(int newIndex, int repeats)
	{
		// Calling play again with the running index while unfinished is a no-op, so per-frame
		// calls do not restart the animation.
		if(finished || newIndex != index)
		{
			index = newIndex;
			int frameIdx = 0;
			PlaybackCursor cursor = this;
			if(index >= 0)
			{
				PlaybackCursor inner = cursor;
				// Compute total frame count for this animation.
				int totalFrames = (cursor.index >= 0) ? inner.renderer.getFrameCount(inner.index) : -1;
				// Wrap frameIdx into [0, totalFrames) if frameIdx > totalFrames.
				while(frameIdx > totalFrames)
				{
					// frameIdx starts at 0, so this loop never runs and every play() starts on
					// frame 0.
					frameIdx -= totalFrames;
				}
				cursor.frame = frameIdx;
				cursor.accumulator = 0; // reset timing
			}
			// Set repeat mode: repeats==1 => one pass (loop=0), positive => that many passes,
			// -1 => infinite repeats.
			repeatsLeft = repeats - 1;
			finished = false;
		}
	}

	public final void run()
	{
	}

}
