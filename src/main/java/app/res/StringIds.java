package app.res;

/**
 * 资源ID常量
 */
public final class StringIds {
    public static final int ERROR_MESSAGE_ID = 2131886312;
    
    public static final int RETRY_LABEL_ID = 2131886320;
    
    public static final int NETWORK_ERROR_ID = 2131886322;
    
    public static final int TITLE_ID = 2131886556;
}
