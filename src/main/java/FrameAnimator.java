/**
 * Steps a sprite animation sequence frame by frame and draws the current frame at a stored
 * position and rotation. setModel attaches a Sprite and clears the sequence, setSequence starts a
 * sequence with a play count, and advance is fed elapsed ticks and moves on one frame once the
 * timer reaches the frame's duration times frameTicks. draw paints the frame, swapping in
 * restoreSlot as the sprite palette for that one call when it is set. A negative sequence means
 * nothing plays: draw and advance return at once and isFinished reports true.
 */
final class FrameAnimator implements Runnable {
	int x;
	int y;
	int rotation;
	Sprite model;
	private int sequence;
	private int frame;
	public int timer;
	private int loopsLeft;
	private boolean finished;
	private static int frameTicks;
	private int restoreSlot;
	public static int noSequence;
	private static final int SPRITE_LAYER = 2;
	private static Thread thread;

	static {
		FrameAnimator.frameTicks = 40;
		FrameAnimator.noSequence = -1;
		FrameAnimator.thread = null;
	}

	FrameAnimator() {
		this.reset();
	}

	/**
	 * Leaving finished true lets the first setSequence call take effect even when its id equals
	 * the current sequence.
	 */
	private void reset() {
		this.x = 0;
		this.y = 0;
		this.sequence = FrameAnimator.noSequence;
		this.frame = 0;
		this.model = null;
		this.rotation = 0;
		this.timer = 0;
		this.loopsLeft = 1;
		this.restoreSlot = -1;
		this.finished = true;
	}

	final void setPosition(final int newX, final int newY) {
		this.x = newX;
		this.y = newY;
	}

	final void setModel(final Sprite newModel) {
		this.model = newModel;
		this.setSequence(FrameAnimator.noSequence, -1);
	}

	/**
	 * loops counts plays: 1 gives loopsLeft 0, so advance stops after one pass, while -1 gives -2,
	 * which never reaches 0 and so repeats forever. Repeating the running id does nothing until it
	 * finishes, so calling this every frame does not restart the animation.
	 */
	final void setSequence(final int id, final int loops) {
		if (this.finished || id != this.sequence) {
			this.sequence = id;
			this.wrapFrame(0);
			this.loopsLeft = loops - 1;
			this.finished = false;
		}
	}

	final int getSequence() {
		return this.sequence;
	}

	private int wrapFrame(int target) {
		if (this.sequence < 0) {
			return -1;
		}
		final int count = this.getFrameCount();
		while (target > count) {
			target -= count;
		}
		this.frame = target;
		this.timer = 0;
		return target;
	}

	final int getFrame() {
		return this.frame;
	}

	private int getFrameCount() {
		if (this.sequence >= 0) {
			return this.model.getFrameCount(this.sequence);
		}
		return -1;
	}

	/**
	 * A model duration of 3 gives 3 * 40 = 120 ticks.
	 */
	private int getFrameDelay() {
		if (this.sequence >= 0) {
			return this.model.getFrameDuration(this.sequence, this.frame)
					* FrameAnimator.frameTicks;
		}
		return 0;
	}

	/**
	 * A sequence started with loops -1 keeps loopsLeft negative and so never reports done.
	 */
	final boolean isFinished() {
		return this.sequence < 0 || (this.loopsLeft >= 0 && this.finished);
	}

	final void draw() {
		if (this.sequence < 0) {
			return;
		}
		if (this.restoreSlot != -1) {
			final int savedSlot = this.model.getPalette();
			this.model.setPalette(this.restoreSlot);
			this.model.paintAnimFrame(GameState.graphics, this.sequence,
					this.frame, this.x, this.y, this.rotation, 0, 0);
			this.model.setPalette(savedSlot);
		} else {
			this.model.paintAnimFrame(GameState.graphics, this.sequence,
					this.frame, this.x, this.y, this.rotation, 0, 0);
		}
	}

	/**
	 * The timer is compared before this call's ticks are added, so at most one frame changes per
	 * call and the excess carries over: delay 120 and timer 130 move to the next frame and leave
	 * 10 before ticks are added.
	 */
	final void advance(final int ticks) {
		if (this.finished || this.sequence < 0) {
			return;
		}
		final int delay = this.getFrameDelay();
		if (this.timer >= delay) {
			this.timer -= delay;
			if (this.frame < this.model.getFrameCount(this.sequence) - 1) {
				++this.frame;
			} else if (this.loopsLeft == 0) {
				this.finished = true;
			} else {
				if (this.loopsLeft > 0) {
					--this.loopsLeft;
				}
				this.frame = 0;
			}
		}
		this.timer += ticks;
	}

	private static void update() {
	}

	public final void run() {
		while (FrameAnimator.thread != null) {
			update();
			try {
				Thread.sleep(66L);
			} catch (Exception ex) {
			}
		}
	}
}
