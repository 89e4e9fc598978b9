// 巡逻路线：routes[路线][段] = {位移表, 重复次数, 动作}；offsets[表] = {dx, dy, ...}，第 0 对不走
public final class PathData {
    public static final short[][][] routes = {
        {{0, 4, 1}, {1, 4, 1}},
    };
    /**
     * Each table repeats one 2 px step, rightward in the first and leftward in the second.
     */
    public static final short[][] offsets = {
        {0, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0},
        {0, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0},
    };
}
