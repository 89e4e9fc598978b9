/*
 * Reads a binary resource once and later patches two caller arrays from it. load reads a version
 * short, then two blocks of a count followed by that many index/value short pairs, returning false
 * on any exception; apply writes each pair as array[index] = value and skips a block that never
 * loaded.
 */
import java.io.DataInputStream;

public final class DataLoader {
    public static short version;
    private static short[] xOverrides;
    private static short[] yOverrides;

    public static boolean load() {
        DataInputStream stream;
        short count;
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/bin/unitTest.bin"));
            version = stream.readShort();
            if ((count = stream.readShort()) > 0) {
                xOverrides = new short[count * 2];
                for (int i = 0; i < xOverrides.length; i += 1)
                    xOverrides[i] = stream.readShort();
            }

            if ((count = stream.readShort()) > 0) {
                yOverrides = new short[count * 2];
                for (int i = 0; i < yOverrides.length; i += 1)
                    yOverrides[i] = stream.readShort();
            }

            stream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void apply(short[] varA, short[] varB) {
        if (xOverrides != null) {
            for (int i = 0; i < xOverrides.length; i += 2) {
                // Pair (5, 40) sets varA[5] = 40; an index outside varA throws.
                varA[xOverrides[i]] = xOverrides[i + 1];
            }
        }

        if (yOverrides != null) {
            for (int i = 0; i < yOverrides.length; i += 2) {
                varB[yOverrides[i]] = yOverrides[i + 1];
            }
        }
    }
}
