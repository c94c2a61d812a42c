/*
 * Two named integer constants holding fixed resource id values.
 */
package app.res;

/**
 * 资源ID常量
 */
public final class ColorAttrIds {
    public static final int ATTR_ONE = 2130771993;
    
    public static final int LOADING_DIALOG_ANIMATION = 2130772006;
}
