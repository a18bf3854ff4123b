/**
 * Wraps a FrameAnimator, created on the first attachModel call with a non-null sprite, and
 * forwards sequence, position, drawing and per-frame advance to it. Before each draw it copies the
 * low two bits of flags into the animator's rotation and sets extraState as the sprite palette.
 * advance uses GameState.frameDelta as the elapsed ticks.
 */
final class SpriteController {
	int flags;
	Sprite model;
	FrameAnimator player;
	static int mask;
	int extraState;

	static {
		SpriteController.mask = 3;
	}

	final void setSequence(final int sequenceId) {
		this.player.setSequence(sequenceId, -1);
	}

	final void setSequenceWithLoops(final int sequenceId,
			final int loops) {
		this.player.setSequence(sequenceId, loops);
	}

	final void attachModelAt(final Sprite newModel, final int sequenceId) {
		this.attachModel(newModel, sequenceId, -1);
	}

	/**
	 * setSequence, getSequence, getFrameIndex and isSequenceDone use player directly, so a call
	 * here with a non-null sprite must come first. A null model keeps any earlier animator.
	 */
	final void attachModel(final Sprite newModel,
			final int sequenceId, final int loops) {
		this.model = newModel;
		if (this.model != null) {
			if (this.player == null) {
				this.player = new FrameAnimator();
			}
			this.player.setModel(this.model);
		}
		this.setSequenceWithLoops(sequenceId, loops);
	}

	final int getSequence() {
		return this.player.getSequence();
	}

	final int getFrameIndex() {
		return this.player.getFrame();
	}

	final void setSequenceState(final int s, final int state) {
		if (this.player != null) {
			this.player.setPosition(s, state);
		}
	}

	final boolean isSequenceDone() {
		return this.player.isFinished();
	}

	final void draw() {
		if (this.player == null) {
			return;
		}
		// Clears the low two rotation bits, then ORs in the low two bits of flags; rotation 6
		// with flags 1 gives 5.
		this.player.rotation &= ~SpriteController.mask;
		this.player.rotation |= (this.flags & SpriteController.mask);
		this.player.model.setPalette(this.extraState);
		this.player.draw();
	}

	final void advance() {
		if (this.player == null) {
			return;
		}
		this.player.advance(GameState.frameDelta);
	}
}
