package app.res;

/**
 * 样式属性资源ID数组及其索引常量
 */
public final class StyleableIds {
    public static final int ALPHA_DISABLED = 0;
    
    public static final int ALPHA_NORMAL = 2;
    
    public static final int FLAG_NONE = 0;
    
    public static final int SCALE_NONE = 0;
    
    public static final int SCALE_FIT = 1;
    
    public static final int SCALE_CROP = 2;
    
    public static final int SCALE_FILL = 3;
    
    public static final int SCALE_STRETCH = 4;
    
    public static final int SCALE_CENTER = 5;
    
    public static final int ORIENTATION_VERTICAL = 1;
    
    public static final int ORIENTATION_HORIZONTAL = 3;

    public static final int[] ATTRS_SINGLE = new int[] {2130772049};
    
    public static final int[] ATTRS_PRIMARY = new int[] {2130772431, 2130772432, 2130772433, 2130772434, 2130772438, 2130772439, 2130772440, 2130772451, 2130772452};
    
    public static final int[] ATTRS_SECONDARY = new int[] {2130772447, 2130772451};
    
    public static final int[] ATTRS_TERTIARY = new int[] {2130772441, 2130772442, 2130772443, 2130772444, 2130772445, 2130772446, 2130772451};
    
    public static final int[] ATTRS_QUATERNARY = new int[] {2130772432, 2130772433, 2130772434, 2130772435, 2130772438, 2130772439, 2130772440, 2130772451, 2130772452};
}
