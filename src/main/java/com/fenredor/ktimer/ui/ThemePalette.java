package com.fenredor.ktimer.ui;

/**
 * Collection of palette choices.
 */
public final class ThemePalette extends BaseMetrics {

    /**
     * Primary colors, one row per theme.
     */
    private static final int[][] primaryColors = {
        {0xffb54f08, 0xff990f0f, 0xff8c0e68, 0xff000086, 0xff005b00},
        {0xff00207c, 0xff003347, 0xff012d0a, 0xff2a1e00, 0xff1a0001},
        {0xfff9c9c4, 0xfff6c5f8, 0xffcdd3ff, 0xffb2ddde, 0xffb7deb1},
        {0xffde2224, 0xffde2224, 0xffde2224, 0xffde2224, 0xffde2224}};

    /**
     * Accent colors, one row per theme.
     */
    private static final int[][] accentColors = {
        {0xffee6f08, 0xffed002b, 0xffd61ea4, 0xff2b1ee6, 0xff008c2a},
        {0xff434ab0, 0xff00677c, 0xff325b36, 0xff4e4020, 0xff4a252d},
        {0xffffefee, 0xfffff0ff, 0xfff8f9ff, 0xffdeffff, 0xffe0ffdc},
        {0xffde2224, 0xffde2224, 0xffde2224, 0xffde2224, 0xffde2224}};

    /**
     * Text colors, one row per theme.
     */
    private static final int[][] textColors = {
        {0xffffecea, 0xffffebf7, 0xffffebff, 0xffebf1ff, 0xffe7f5e5},
        {0xfffbf4ff, 0xffd7ffff, 0xffecffed, 0xffffffea, 0xffeadfe0},
        {0xff755b51, 0xff7a5477, 0xff636187, 0xff49656b, 0xff466948},
        {0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0xffffffff}};

    /**
     * The style per theme: 1 is flat, 2 is patterned.
     */
    private static final int[] styleKinds = {1, 1, 1, 2};

    /**
     * Selects the source of the text color per theme.
     */
    private static final int[] fillModes = {1, 1, 2, 0};

    /** The name of each theme. */
    private static final String[] themeNames = {"MA_Colorful", "MA_Dark_Colors",
                                                "MA_Pastel", "MA_Tablecloth"};
    /**
     * Selects the source of the pattern color per theme.
     */
    private static final int[] patternModes = {2, 2, 3, 0};

    /**
     * Colors shared by all themes.
     */
    private static final int[] fixedColors = {0xffb1620a, 0xff9d27a5, 0xff4555c8,
                                                    0xff006c6f, 0xff0e7102};

    /**
     * Selects the source of the hue color per theme.
     */
    private static final int[] hueModes = {0, 1, 2, 0};

    /** Disc names */
    private static final String[] discNames = {
            "MA_Disc_Themed", "MA_Disc_Plain"};


    public ThemePalette() {
        super();
        first = 0;
        second = 0;
    }

    /**
     * Return the primary color for the selected theme.
     */
    int primaryColor(int idx) {
        // An idx out of 0..4 falls back to 0 rather than wrapping, e.g. 7 gives entry 0.
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= 5) {
            idx = 0;
        }
        return primaryColors[first][idx];
    }

    /**
     * Return the name of the selected theme.
     */
    public String getThemeName() {
        if ((first < 0) || (first >= themeNames.length)) {
            // Out Of Bounds
            return "OOB";
        }
        return themeNames[first];
    }

    /**
     * Return the accent color for the selected theme.
     */
    int accentColor(int idx) {
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= 5) {
            idx = 0;
        }
        return accentColors[first][idx];
    }

    /**
     * Return the name of the selected disc.
     */
    public String getDiscName() {
        if ((second < 0) || (second >= discNames.length)) {
            // Out Of Bounds
            return "OOB";
        }
        return discNames[second];
    }

    /**
     * Return the text color for the selected theme.
     */
    int textColor(int idx) {
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= 5) {
            idx = 0;
        }

        int rtv;

        switch (fillModes[first]) {
            case 0:
                rtv = 0xffffffff;
                break;
            case 1:
                rtv = textColors[first][idx];
                break;
            case 2:
                rtv = 0xffa1aab3;
                break;
            default:
                rtv = 0xffffffff;
        }
        return rtv;
    }

    /**
     * Testing for the Patterned style.
     */
    boolean isPatterned() {
        return (styleKinds[first] == 2);
    }

    /**
     * Return the shade color for the selected theme.
     */
    int shadeColor(int idx) {
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= 5) {
            idx = 0;
        }
        // The shade comes straight from textColors, ignoring fillModes.
        return textColors[first][idx];
    }

    /**
     * Testing for the flat style.
     */
    boolean isFlatStyle() {
        return (styleKinds[first] == 1);
    }

    /**
     * Compute a primary color for the current theme.
     */
    @Override
    int computeFirst(int idx) {
        return primaryColor(idx);
    }

    /**
     * Testing for any style other than the patterned one.
     */
    boolean isSolidStyle() {
        // True for any style value except 2, so it is not simply the reverse of isFlatStyle for
        // values other than 1.
        return (styleKinds[first] != 2);
    }

    /**
     * Compute a secondary color for the current theme.
     */
    @Override
    int computeSecond(int idx) {
        return shadeColor(idx);
    }

    /**
     * Testing for the plain disc.
     */
    boolean isPlainDisc() {
        return (second == 1);
    }

    /**
     * Return the pattern color for the selected theme.
     */
    int patternColor(int idx) {
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= 5) {
            idx = 0;
        }

        int rtv;

        switch (patternModes[first]) {
            case 0:
                rtv = primaryColors[first][idx];
                break;
            case 1:
                rtv = textColors[first][idx];
                break;
            case 2:
                rtv = accentColors[first][idx];
                break;
            case 3:
                rtv = fixedColors[idx];
                break;
            default:
                rtv = primaryColors[first][idx];
                break;
        }
        return rtv;
    }

    /**
     * Return the hue color for the selected theme.
     */
    int hueColor(int idx) {
        // No clamping here, unlike the other lookups: an idx outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        int rtv;
        switch (hueModes[first]) {
            case 0:
                rtv = primaryColors[first][idx];
                break;
            case 1:
                rtv = accentColors[first][idx];
                break;
            case 2:
                rtv = fixedColors[idx];
                break;
            case 3:
                rtv = textColors[first][idx];
                break;
            default:
                rtv = primaryColors[first][idx];
                break;
        }
        return rtv;
    }

    /**
     * Set the active theme.
     * @param thmIdx Index of the selected theme.
     */
    public void setTheme(int thmIdx) {
        // Out-of-range indexes are ignored, keeping the theme that was already selected.
        if ((thmIdx < 0) || (thmIdx >= themeNames.length)) {
            // Out Of Bounds
            return;
        }

        first = thmIdx;
    }

    /**
     * Set the active disc.
     * @param idx Index of the selected disc.
     */
    public void setDisc(int idx) {
        if ((idx < 0) || (idx >= discNames.length)) {
            // Out Of Bounds
            return;
        }

        second = idx;
    }

    /**
     * @return the default description.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
