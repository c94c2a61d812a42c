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

    public static final int[] ATTRS_SINGLE = new int[] {2130968657};
    
    public static final int[] ATTRS_PRIMARY = new int[] {2130969039, 2130969040, 2130969041, 2130969042, 2130969046, 2130969047, 2130969048, 2130969059, 2130969060};
    
    public static final int[] ATTRS_SECONDARY = new int[] {2130969055, 2130969059};
    
    public static final int[] ATTRS_TERTIARY = new int[] {2130969049, 2130969050, 2130969051, 2130969052, 2130969053, 2130969054, 2130969059};
    
    public static final int[] ATTRS_QUATERNARY = new int[] {2130969040, 2130969041, 2130969042, 2130969043, 2130969046, 2130969047, 2130969048, 2130969059, 2130969060};
}
