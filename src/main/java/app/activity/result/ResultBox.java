package app.activity.result;

/**
 * 结果包装类
 * Result wrapper class
 */
public class ResultBox {
    public Object result;

    public boolean handled;
}
