package app.net.callback;

import com.alibaba.fastjson.JSONObject;

public abstract class ResponseCallback {

    /**
     * 是否通知错误
     * 默认为true：无响应内容的网络错误交给错误处理器处理
     */
    public boolean shouldNotifyError(){
        return true;
    }

    /**
     * 请求成功
     * @param result 返回结果
     * @param code 响应代码
     */
    public abstract void onSuccess(JSONObject result, int code);



}
