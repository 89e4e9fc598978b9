/*
 * Runs a wave of registered member actors: startWave loads the countdowns, switches the game mode
 * and activates members with release condition 0, then each updateByStatus call releases members
 * whose condition holds. A wave ends when its members are cleared or a timer in stats[25] or
 * stats[26] runs out, after which a countdown in stats[28] clears its block flags and marks it
 * 8192. The spawner never moves, acts or paints.
 */
import javax.microedition.lcdui.Graphics;

public final class WaveSpawner extends Actor {

    private short memberCount;
    private short[] members = new short[127];
    public byte waveMode;
    //--- 核心方法 -----------------------------------------------------------------

    public final void bindAttributes(short[] attrs) {
        super.bindAttributes(attrs);
    }

    // 注册一个单位为本波次成员
    public final void addMember(Actor actor) {
        // Members are stored by id attrs[1]; registrations beyond 127 are dropped.
        short ref = actor.attrs[1];
        if(memberCount<127)
            members[memberCount++] = ref;
    }

    // 判断成员中是否已没有未销毁且带 512 标志的单位
    private boolean allCleared() {
        // An empty wave never counts as cleared; otherwise it is cleared when every member is
        // missing, marked 8192, or lacks flag 512.
        if (memberCount == 0) return false;
        for (int i = 0; i < memberCount; i++) {
            Actor a = Game.getActor(members[i]);
            if (a == null) continue;
            if (a.hasFlag(8192)) continue;
            if (!a.hasFlag(512)) continue;
            return false;
        }
        return true;
    }

    // 查找可用轮次
    private boolean selectWave() {
        waveMode = -1;

        // Priority: cleared wave first, then timer one (stats[22] set and stats[25] counted down
        // to 0), then timer two.
        if (allCleared()) waveMode = 0;
        else if (stats[22] > 0 && stats[25] == 0) waveMode = 1;
        else if (stats[23] > 0 && stats[26] == 0) waveMode = 2;

        return waveMode != -1;
    }

    // 开始本波
    public final void startWave() {
        // Spawners already flagged 8 or 8192 ignore this call.
        if (hasFlag(8) || hasFlag(8192)) return;

        stateTimer = 0;
        stats[25] = stats[22];
        stats[26] = stats[23];

        Game.triggerEvent(getBoundsArray(), 15);

        // This local shadows the field, so the field waveMode is not changed here; mode 15 is used
        // when stats[20], copied from attrs[16], is 1.
        int waveMode = 14;
        if (stats[20] == 1) waveMode = 15;
        Game.setMode(waveMode);
        // 激活未销毁且出场条件为 0 的成员
        for (int i = 0; i < memberCount; i++) {
            Actor a = Game.getActor(members[i]);
            if (a == null) continue;
            if (!a.hasFlag(8192) && a.attrs[17] == 0) {
                a.setBlockFlags();
            }
        }
        setBlockFlags();
        Game.activeWave = this;
    }

    // --- Actor 抽象实现 ---------------------------------------------------------

    public final void resetState() {
        stats = new short[29];
        stats[19] = attrs[15];
        stats[20] = attrs[16];
        stats[21] = attrs[17];
        // Seconds become ticks, multiplied in long before the cast back to short; e.g. 3 seconds
        // at 50 ms per tick gives 60.
        stats[22] = (short)((attrs[18] * 1000L) / Game.msPerTick);
        stats[23] = (short)((attrs[19] * 1000L) / Game.msPerTick);
        stats[24] = attrs[20];
        stats[27] = (short)((attrs[21] * 1000L) / Game.msPerTick);
    }

    public final boolean canAct() { return false; }

    public final byte[][] getFrames() { return null; }
    public final void refresh(){}

    public final boolean updateByStatus() {
        if (hasFlag(8)) {
            if (checkLoaded()) return false;
            stateTimer++;

            // Member release runs on every active tick, including during the end countdown.
            releaseReadyMembers(false);

            // 倒计时进行中：归零时结束本波并标记销毁
            if (stats[28] > 0) {
                // While the end countdown runs, the timers are not decremented and no wave is
                // selected.
                stats[28]--;
                if (stats[28] == 0) {
                    clearBlockFlags();
                    addFlag(8192);
                    return true;
                }
                return false;
            }

            // 读秒
            if (stats[25] > 0) stats[25]--;
            if (stats[26] > 0) stats[26]--;
            // 选轮
            if (selectWave()) {
                // stats[21] comes from attrs[17]; when it is 1, EnemyBrain members get status 12
                // and Enemy2 members status 7.
                if (stats[21] == 1) {
                    for (int i = 0; i < memberCount; i++) {
                        Actor a = Game.getActor(members[i]);
                        if (a == null || a.hasFlag(8192)) continue;
                        if(a instanceof EnemyBrain)
                            a.setStatus((short) 12);
                        if(a instanceof Enemy2)
                            a.setStatus((short) 7);
                    }
                }
                // 开始倒计时
                stats[28] = (short)(stats[27] > 0 ? stats[27] : 1);
                addFlag(16384);
            }
        }
        return false;
    }

    // 按各成员的出场条件激活满足条件的成员
    public final void releaseReadyMembers(boolean countdownFinished) {
        for (int i = 0; i < memberCount; i++) {
            Actor member = Game.getActor(members[i]);
            if (member == null || member.hasFlag(8192)) continue;
            if (member.hasFlag(8) || member.hasFlag(16)) continue;
            int cond = member.attrs[17];
            // With countdownFinished only view-triggered members (condition 1) are considered.
            if (countdownFinished && cond != 1) continue;
            boolean release = false;
            switch (cond) {
                case 1:
                    release = Collision.overlaps(Game.viewRect, member.getBoundsArray());
                    break;
                case 2: {
                    Actor leader = Game.getActor(member.attrs[19]);
                    release = leader != null && leader.hasFlag(8192);
                    break;
                }
                case 3:
                    // Example: attrs[18] of 2 at 40 ms per tick releases the member once
                    // stateTimer reaches 50.
                    release = stateTimer >= (member.attrs[18] * 1000) / Game.msPerTick;
                    break;
                case 4: {
                    Actor leader = Game.getActor(member.attrs[19]);
                    release = leader != null && leader.stats[4] < member.attrs[18];
                    break;
                }
                default:
                    release = false;
                    break;
            }
            if (release) member.setBlockFlags();
        }
    }

    public final void paint(Graphics g, int camX, int camY) {}

    public final boolean canMove()
    {
        return false;
    }
}
