/*
 * Four named integer constants holding fixed resource id values, one for each name.
 */
package app.res;

/**
 * 资源ID常量
 */
public final class StringIds {
    public static final int DIALOG_BOTTOM_ANIMATION = 2131886312;
    
    public static final int DIALOG_CENTER_ANIMATION = 2131886320;
    
    public static final int POPUP_MENU_STYLE = 2131886322;
    
    public static final int ALERT_DIALOG_THEME = 2131886556;
}
