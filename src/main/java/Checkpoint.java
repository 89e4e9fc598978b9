/**
 * Never acts or moves; while it is not Game.activeCheckpoint, each update makes it active once
 * activate() has been called or the player's position (attrs[8], attrs[9]) lies inside its bounds.
 * The previous active checkpoint is hidden with frameIndex -1 and flag 8192 and loses flags 8 and
 * 16, savedCheckpoint is looked up from attrs[1], and only that switch returns true.
 */
public final class Checkpoint extends Actor {
    private boolean activated;
    private byte[] sfxTable;

    public final void resetState() {
    }

    public final void refresh() {
    }

    public final boolean canAct() {
        return false;
    }

    public final byte[][] getFrames() {
        return new byte[][]{sfxTable, new byte[0]};
    }

    public final void activate() {
        this.activated = true;
    }

    public final boolean updateByStatus() {
        if (Game.activeCheckpoint != this) {
            Actor playerp = Game.player;
            short[] hitbox = this.getBoundsArray();
            if (this.activated || Collision.inRect(playerp.attrs[8], playerp.attrs[9], hitbox)) {
                if (Game.activeCheckpoint != null && Game.activeCheckpoint != this) {
                    Game.activeCheckpoint.frameIndex = -1;
                    Game.activeCheckpoint.addFlag(8192);
                    Game.activeCheckpoint.removeFlag(8);
                    Game.activeCheckpoint.removeFlag(16);
                }

                Game.savedCheckpoint = Game.lookupCheckpoint(this.attrs[1]);
                Game.activeCheckpoint = this;
                return true;
            }
        }

        return false;
    }

    public final boolean canMove() {
        return false;
    }
}
