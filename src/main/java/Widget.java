final class Widget {
  private int flags;

  TextRenderer item;
  
  // animates the current frame
  PlaybackCursor animator;
  
  /**
   * The low two bits of the tint belong to the widget flags; applyFlags overwrites only those
   * bits.
   */
  private static int flagMask = 3;


  
  // widget animation
  final void setFrame(int idx) {
    // An end of -1 asks the animator to play from idx with no end frame given.
    animator.play(idx, -1);
  }

  final void setFrameRange(int start, int end) {
    animator.play(start, end);
  }
  
  // attaches the text renderer to the widget
  final void attachItem(TextRenderer item, int animType) {
    attachItemAt(item, animType, -1);
  }
  
  /**
   * The animator is created lazily on the first non-null item. A null item leaves the old animator
   * and renderer in place, and setFrameRange then fails if no animator was ever made.
   */
  final void attachItemAt(TextRenderer item, int animType, int idx) {
    this.item = item;
    if (this.item != null) {
      if (animator == null) {
        animator = new PlaybackCursor();
      }
      animator.setRenderer(this.item);
    }
    setFrameRange(animType, idx);
  }

  final void setFlags(int fl) {
    flags = fl;
  }

  /**
   * Both getters dereference the animator, so they need attachItemAt with a non-null item first.
   */
  final int getFrame() {
    return animator.getIndex();
  }

  final int getCount() {
    return animator.getFrame();
  }

  final void setRange(int offset1, int offset2) {
    if (animator != null) {
      animator.setOffset(offset1, offset2);
    }
  }

  final boolean isDone() {
  	return animator.isFinished();
  }
  
  final void applyFlags() {
    if (animator == null) return;
    // The low two bits of the tint are cleared and then replaced by the low two bits of flags.
    animator.tint &= ~flagMask;
    animator.tint |= flags & flagMask;
    animator.getRenderer().setColor(0);
    animator.draw();
  }

  final void startAnimation() {
  	if (animator == null) return;
    // Advances the animation by one frame time; this does nothing until an item is attached.
    animator.advance(GameState.frameElapsed);
  }
}
