package app.res;

/**
 * 资源ID常量
 */
public final class ContentIds {
    public static final int CONTENT_ID = 2131099800;
}
