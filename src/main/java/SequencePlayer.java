/**
 * Plays one animation sequence of a sprite over time. setSequence picks the sequence and loop
 * count. advance adds elapsed time and moves at most one frame per call once the current frame's
 * duration (sprite duration × 40) has passed. After the last frame it either repeats or marks the
 * sequence finished. render draws the current frame into GameState.screenGraphics at the set
 * offset and anchor. Loop state is shared through repeatsLeft and finished, which isFinished
 * reads.
 */
final class SequencePlayer implements Runnable {
    private static int FRAME_TICKS = 40;
    private static int NO_SEQUENCE = -1;
    private static final int DEFAULT_MODE;

    static {
        DEFAULT_MODE = 2;
    }

    private int offsetX;
    private int offsetY;
    private Font sprite;
    int anchor;
    private int sequenceIndex;
    private int frameIndex;
    private int frameTicks;
    private int repeatsLeft;
    private int savedState;
    private boolean finished;

    SequencePlayer() {
        SequencePlayer self = this;
        offsetX = 0;
        self.offsetY = 0;
        self.sequenceIndex = NO_SEQUENCE;
        self.frameIndex = 0;
        self.sprite = null;
        self.anchor = 0;
        self.frameTicks = 0;
        self.repeatsLeft = 1;
        // -1 means render draws with the sprite's current palette. Any other value is set as the
        // palette only for that draw.
        self.savedState = -1;
        self.finished = true;
    }

    public final void run() {
    }

    final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    final Font getSprite() {
        return sprite;
    }

    final void setSprite(Font sprite) {
        this.sprite = sprite;
        setSequence(NO_SEQUENCE, -1);
    }

    final void setSequence(int sequenceIndex, int loops) {
        int frame;
        // A running sequence asked for again keeps its frame, timing and repeat count; the new
        // loop count is ignored.
        if (finished || sequenceIndex != this.sequenceIndex) {
            this.sequenceIndex = sequenceIndex;
            frame = 0;
            SequencePlayer self = this;
            if (this.sequenceIndex >= 0) {
                SequencePlayer self1 = self;
                int frameCount = self1.sprite.getFrameCount(self1.sequenceIndex);
                for (; frame > frameCount; frame -= frameCount) {
                    ;
                }
                self.frameIndex = frame;
                self.frameTicks = 0;
                int startFrame = frame;
            }
            // n loops leave n-1 repeats: 1 plays once, 3 plays three times. -1 gives -2, which
            // never reaches 0, so the sequence repeats without end.
            repeatsLeft = loops - 1;
            finished = false;
        }
    }

    final int getSequenceIndex() {
        return sequenceIndex;
    }

    final int getFrameIndex() {
        return frameIndex;
    }

    final boolean isFinished() {
        if (sequenceIndex < 0) {
            return true;
        }
        if (repeatsLeft < 0) {
            return false;
        }
        return finished;
    }

    final void render() {
        if (sequenceIndex < 0) {
            return;
        }
        // The palette is swapped only for the duration of this draw and then restored.
        if (savedState != -1) {
            int previous = sprite.getPalette();
            sprite.setPalette(savedState);
            sprite.drawAnimationFrame(GameState.screenGraphics, sequenceIndex, frameIndex, offsetX, offsetY, anchor, 0, 0);
            sprite.setPalette(previous);
        } else {
            sprite.drawAnimationFrame(GameState.screenGraphics, sequenceIndex, frameIndex, offsetX, offsetY, anchor, 0, 0);
        }
    }

    final void advance(int elapsed) {
        if (finished || sequenceIndex < 0) {
            return;
        }
        SequencePlayer self = this;
        int duration = sequenceIndex >= 0 ? self.sprite.getFrameDuration(self.sequenceIndex, self.frameIndex) * FRAME_TICKS : 0;
        // Time is checked before being added, and the leftover carries over. With duration 80 and
        // 50 per call, the frame steps on the third call, leaving 20 + 50 = 70.
        if (frameTicks >= duration) {
            frameTicks -= duration;
            if (frameIndex < sprite.getFrameCount(sequenceIndex) - 1) {
                frameIndex++;
            } else if (repeatsLeft == 0) {
                finished = true;
            } else {
                if (repeatsLeft > 0) {
                    repeatsLeft--;
                }
                frameIndex = 0;
            }
        }
        frameTicks += elapsed;
    }
}
