import javax.microedition.lcdui.Font;

// 字体相关的排版尺寸
public final class GameConfig {
    /**
     * Declared before bottomOffset, which reads it while the class initialises.
     */
    public static final int lineHeight = Font.getDefaultFont().getHeight();
    // Shifts a baseline-anchored line so that it sits centred on a point.
    public static final int bottomOffset = Font.getDefaultFont().getBaselinePosition() - lineHeight / 2;
}
