/*
 * Holds constant int arrays of attribute ids next to plain int positions into them, so code
 * reading a styled attribute set can pick an entry by name instead of a bare number. The index
 * groups match the arrays in count: four variant indexes for the four-entry modalAttrs, two layout
 * indexes for the two-entry iconAttrs, five button indexes for buttonAttrs, three gravity indexes
 * for textAttrs and one mode index for extraAttrs.
 */
package app.notification;

/**
 * Styleable attribute arrays and the indexes into them.
 */
public final class ModalAttrIds {

    public static final int variantZero = 0;

    public static final int variantOne = 1;

    public static final int variantTwo = 2;

    public static final int variantThree = 3;

    public static final int layoutZero = 0;

    public static final int layoutOne = 1;

    public static final int buttonIndexZero = 0;

    public static final int buttonIndexOne = 1;

    public static final int buttonIndexTwo = 2;

    public static final int buttonIndexThree = 3;

    public static final int buttonIndexFour = 4;

    public static final int gravityZero = 0;

    public static final int gravityOne = 1;

    public static final int gravityTwo = 2;

    public static final int modeZero = 0;

    public static final int[] modalAttrs = {
            2130969360,
            2130969424,
            2130969441,
            2130969442
    };

    public static final int[] iconAttrs = {
            2130969362,
            2130969363
    };

    public static final int[] buttonAttrs = {
            2130969452,
            2130969470,
            2130969471,
            2130969473,
            2130969492
    };

    /**
     * The last id of textAttrs is the same as the only id in extraAttrs, so either array can
     * resolve that attribute.
     */
    public static final int[] textAttrs = {
            2130969476,
            2130969477,
            2130969482
    };

    public static final int[] extraAttrs = {
            2130969482
    };
}
