package kd.swc.hcdm.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Colours of the compensation charts: from one base colour it derives a run of shades, one per
 * series, going from the base colour towards white.
 */
public final class HCDMColorHelper {

    /**
     * How far the lightest shade goes towards white (0 = base colour, 1 = white).
     */
    private static final double MAX_LIGHTEN = 0.75D;

    private HCDMColorHelper() {
    }

    /**
     * Returns {@code param.getSize()} colours: the first is the base colour, each next one lighter,
     * each written as the prefix followed by six hex digits (for example "#1890FF"). A size below one
     * gives an empty list.
     */
    public static List<String> getColors(ColorParam param) {
        int size = param.getSize();
        // Math.max keeps a negative size away from the ArrayList constructor, which rejects a
        // negative capacity.
        List<String> colors = new ArrayList<>(Math.max(size, 0));
        if (size <= 0) {
            return colors;
        }
        // A null colour falls back to BLUE, and a null prefix to no prefix.
        Color color = param.getColor() == null ? Color.BLUE : param.getColor();
        String prefix = param.getPrefix() == null ? "" : param.getPrefix();
        for (int i = 0; i < size; i++) {
            // The ratio runs evenly from 0 for the first shade to MAX_LIGHTEN for the last. A
            // single shade uses 0, because the division would otherwise be by zero. E.g. size 3
            // with prefix "#" gives ratios 0, 0.375 and 0.75, and so "#1890FF", "#6FBAFF" and
            // "#C5E3FF".
            double ratio = size == 1 ? 0D : MAX_LIGHTEN * i / (size - 1);
            int red = lighten(color.getRed(), ratio);
            int green = lighten(color.getGreen(), ratio);
            int blue = lighten(color.getBlue(), ratio);
            colors.add(prefix + String.format(Locale.ROOT, "%02X%02X%02X", red, green, blue));
        }
        return colors;
    }

    private static int lighten(int channel, double ratio) {
        // Moves the channel that fraction of the way to 255 and rounds. E.g. red 24 at 0.375 gives
        // 24 + 231 × 0.375 = 110.625, rounded to 111 (6F). Channels in 0..255 stay in that range.
        return (int) Math.round(channel + (255 - channel) * ratio);
    }

    /**
     * Base colours of chart series.
     */
    public enum Color {
        BLUE(0x18, 0x90, 0xFF);

        private final int red;

        private final int green;

        private final int blue;

        Color(int red, int green, int blue) {
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public int getRed() {
            return red;
        }

        public int getGreen() {
            return green;
        }

        public int getBlue() {
            return blue;
        }
    }

    /**
     * What shades to make: how many, from which base colour, and the prefix of each colour text. The
     * series name only tells whose colours they are; it does not change them.
     */
    public static class ColorParam {

        private final int size;

        private final Color color;

        private final String prefix;

        public ColorParam(String name, int size, Color color, String prefix) {
            this.size = size;
            this.color = color;
            this.prefix = prefix;
        }

        public int getSize() {
            return size;
        }

        public Color getColor() {
            return color;
        }

        public String getPrefix() {
            return prefix;
        }
    }
}
