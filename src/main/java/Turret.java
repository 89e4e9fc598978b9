// 固定目标：子弹与野兽的攻击落在它身上
public final class Turret extends Actor {
    /**
     * Reset and refresh do nothing for this actor.
     */
    public final void resetState() {}

    public final void refresh() {}

    public final byte[][] getFrames() { return null; }

    /**
     * It acts only while flag 8 is set and flag 8192 is clear.
     */
    public final boolean canAct() { return hasFlag(8) && !hasFlag(8192); }

    public final boolean canMove() { return false; }
}
