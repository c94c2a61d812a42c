/*
 * One named integer constant holding a fixed resource id value.
 */
package app.res;

/**
 * 资源ID常量
 */
public final class ContentIds {
    public static final int DRAG_HIGHLIGHT_COLOR = 2131099800;
}
