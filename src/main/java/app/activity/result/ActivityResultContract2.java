package app.activity.result;

import android.content.Context;
import android.content.Intent;

/**
 * Activity结果协议接口
 * Activity result contract interface
 */
public interface ActivityResultContract2<O> {
    /**
     * 创建目标Activity的Intent
     * Create Intent for target Activity
     * 
     * @param context Android上下文
     * @return Intent对象
     */
    Intent createIntent(Context context);
    
    /**
     * 解析Activity返回的结果
     * Parse result returned by Activity
     * 
     * @param resultCode 结果代码
     * @param intent 结果Intent
     * @return 解析后的结果对象
     */
    O parseResult(int resultCode, Intent intent);
    
    /**
     * 结果回调
     * Result callback
     * 
     * @param success 是否成功返回（RESULT_OK）
     * @param result 结果对象
     */
    void onActivityResult(boolean success, O result);
}
