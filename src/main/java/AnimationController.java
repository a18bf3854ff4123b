/**
 * High level helper around {@link SequencePlayer} providing a convenient API
 * for driving animations.
 */
final class AnimationController {
    Font sprite;
    SequencePlayer sequence;
    private int flags;
    private static int mask = 3;

    /**
     * Passes -1 loops, so the player's repeat count becomes -2; it never counts down to 0, the
     * sequence repeats without end, and isFinished reports false while it plays.
     */
    final void selectSequence(int sequence) {
        this.sequence.setSequence(sequence, -1);
    }

    final void setSequence(int sequence, int loops) {
        this.sequence.setSequence(sequence, loops);
    }

    final void attach(Font sprite, int sequence) {
        attachAt(sprite, sequence, -1);
    }

    /**
     * The player is created only on the first attach with a non-null sprite. setSprite clears the
     * current sequence, so the setSequence call below always restarts from frame 0. With a null
     * sprite, an existing player keeps its earlier sprite.
     */
    final void attachAt(Font sprite, int sequence, int loops) {
        this.sprite = sprite;
        if (this.sprite != null) {
            if (this.sequence == null) {
                this.sequence = new SequencePlayer();
            }
            this.sequence.setSprite(this.sprite);
        }
        setSequence(sequence, loops);
    }

    final void setFlags(int flags) {
        this.flags = flags;
    }

    final int getSequenceIndex() {
        return sequence.getSequenceIndex();
    }

    final int getFrameIndex() {
        return sequence.getFrameIndex();
    }

    final void setOffset(int x, int y) {
        if (sequence != null) {
            sequence.setOffset(x, y);
        }
    }

    final boolean isFinished() {
        return sequence.isFinished();
    }

    /**
     * Sets palette 0 on the player's sprite before each render, so an earlier palette change on
     * that sprite does not carry into this draw.
     */
    final void applyFlags() {
        if (sequence == null) {
            return;
        }
        // The anchor's low two bits are replaced by those of flags: anchor 6, flags 1 gives
        // 4 | 1 = 5.
        sequence.anchor &= ~mask;
        sequence.anchor |= flags & mask;
        sequence.getSprite().setPalette(0);
        sequence.render();
    }

    final void tick() {
        if (sequence == null) {
            return;
        }
        // Does nothing until a sequence exists; the player steps by the shared frame time, at most
        // one frame per call.
        sequence.advance(GameState.frameTime);
    }
}
