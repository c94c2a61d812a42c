package app.res;

import com.valretro.vfat.R;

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

    public static final int[] ATTRS_SINGLE = new int[] {R.attr.bannerPosition};
    
    public static final int[] ATTRS_PRIMARY = new int[] {R.attr.jbackground, R.attr.jbind, R.attr.crossFade, R.attr.jclick, R.attr.jenable, R.attr.jformfield, R.attr.jheight, R.attr.jvisible, R.attr.jwidth};
    
    public static final int[] ATTRS_SECONDARY = new int[] {R.attr.viewTypeCount, R.attr.jvisible};
    
    public static final int[] ATTRS_TERTIARY = new int[] {R.attr.spanCount, R.attr.dividerColor, R.attr.dividerHeight, R.attr.draggable, R.attr.layoutType, R.attr.orientation, R.attr.jvisible};
    
    public static final int[] ATTRS_QUATERNARY = new int[] {R.attr.jbind, R.attr.crossFade, R.attr.jclick, R.attr.cornerSize, R.attr.jenable, R.attr.jformfield, R.attr.jheight, R.attr.jvisible, R.attr.jwidth};
}
