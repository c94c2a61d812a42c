/*
 * Pairs attribute id arrays built from the generated R.attr class with integer index constants
 * that point into those arrays. Each index is a position in the array named by its prefix, for
 * example RECYCLER_VIEW_ORIENTATION is 5 and selects R.attr.orientation, the sixth entry of
 * RECYCLER_VIEW_ATTRS. Reordering or inserting array entries shifts these positions, so the
 * matching indexes must be updated with them.
 */
package app.res;

import com.valretro.vfat.R;

/**
 * 样式属性资源ID数组及其索引常量
 */
public final class StyleableIds {
    /**
     * Every index below is checked against its array. IMAGE_VIEW_CROSS_FADE 2 selects crossFade in
     * IMAGE_VIEW_ATTRS, while SHAPEABLE_IMAGE_VIEW_CROSS_FADE 1 selects crossFade in
     * SHAPEABLE_IMAGE_VIEW_ATTRS.
     */
    public static final int BANNER_AD_VIEW_BANNER_POSITION = 0;
    
    public static final int IMAGE_VIEW_CROSS_FADE = 2;
    
    public static final int LIST_VIEW_VIEW_TYPE_COUNT = 0;
    
    public static final int RECYCLER_VIEW_SPAN_COUNT = 0;
    
    public static final int RECYCLER_VIEW_DIVIDER_COLOR = 1;
    
    public static final int RECYCLER_VIEW_DIVIDER_HEIGHT = 2;
    
    public static final int RECYCLER_VIEW_DRAGGABLE = 3;
    
    public static final int RECYCLER_VIEW_LAYOUT_TYPE = 4;
    
    public static final int RECYCLER_VIEW_ORIENTATION = 5;
    
    public static final int SHAPEABLE_IMAGE_VIEW_CROSS_FADE = 1;
    
    public static final int SHAPEABLE_IMAGE_VIEW_CORNER_SIZE = 3;

    /**
     * Several entries, such as jvisible, have no index constant in this class.
     */
    public static final int[] BANNER_AD_VIEW_ATTRS = new int[] {R.attr.bannerPosition};
    
    public static final int[] IMAGE_VIEW_ATTRS = new int[] {R.attr.jbackground, R.attr.jbind, R.attr.crossFade, R.attr.jclick, R.attr.jenable, R.attr.jformfield, R.attr.jheight, R.attr.jvisible, R.attr.jwidth};
    
    public static final int[] LIST_VIEW_ATTRS = new int[] {R.attr.viewTypeCount, R.attr.jvisible};
    
    public static final int[] RECYCLER_VIEW_ATTRS = new int[] {R.attr.spanCount, R.attr.dividerColor, R.attr.dividerHeight, R.attr.draggable, R.attr.layoutType, R.attr.orientation, R.attr.jvisible};
    
    public static final int[] SHAPEABLE_IMAGE_VIEW_ATTRS = new int[] {R.attr.jbind, R.attr.crossFade, R.attr.jclick, R.attr.cornerSize, R.attr.jenable, R.attr.jformfield, R.attr.jheight, R.attr.jvisible, R.attr.jwidth};
}
