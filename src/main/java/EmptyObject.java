/**
 * Actor that never acts or moves, has no frames, and whose status update returns false whether or
 * not checkLoaded succeeds.
 */
public final class EmptyObject extends Actor {
    public final void resetState(){};

    public final void refresh() {}

    public final byte[][] getFrames() { return null; }

    public final boolean canAct(){ return false; }

    public final boolean updateByStatus() {
        if(checkLoaded())return false;
        return false;
    }

    public final boolean canMove(){ return false; }
}
