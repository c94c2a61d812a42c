package app.net.callback;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

/**
 * 默认错误处理器
 * 提供基础的错误处理实现，使用Toast显示错误信息
 * 
 * Default error handler
 * Provide basic error handling implementation, display error messages using Toast
 */
public class DefaultErrorHandler extends ErrorHandler{

    /**
     * 处理网络错误
     * 显示网络错误提示并打印异常堆栈
     * 
     * @param context 上下文
     * @param error 网络错误异常
     * 
     * Handle network error
     * Display network error prompt and print exception stack trace
     * 
     * @param context Context
     * @param error Network error exception
     */
    @Override
    public void onNetworkError(Context context, Throwable error) {
        error.printStackTrace();
        Toast.makeText(context, "请求失败稍后重试", Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理业务错误
     * 显示业务错误提示信息
     * 
     * @param context 上下文
     * @param options 请求选项
     * @param responseCallback 响应回调
     * @param response 响应数据
     * @param code 错误码
     * @param message 错误消息
     * 
     * Handle business error
         * Display business error prompt message
     * 
     * @param context Context
     * @param options Request options
     * @param responseCallback Response callback
     * @param response Response data
     * @param code Error code
     * @param message Error message
     */
    @Override
    public void onBusinessError(Context context, RequestOptions options, ResponseCallback responseCallback, JSONObject response, int code, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理服务器错误
     * 显示系统异常提示
     * 
     * @param context 上下文
     * @param options 请求选项
     * @param responseCallback 响应回调
     * @param response 响应数据
     * @param code 错误码
     * @param message 错误消息
     * 
     * Handle server error
         * Display system exception prompt
     * 
     * @param context Context
     * @param options Request options
     * @param responseCallback Response callback
     * @param response Response data
     * @param code Error code
     * @param message Error message
     */
    @Override
    public void onServerError(Context context, RequestOptions options, ResponseCallback responseCallback, JSONObject response, int code, String message){
        Toast.makeText(context, "系统异常请稍后重试", Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理参数错误
     * 显示参数错误提示
     * 
     * @param context 上下文
     * @param options 请求选项
     * @param responseCallback 响应回调
     * @param response 响应数据
     * @param code 错误码
     * @param message 错误消息
     * 
     * Handle invalid parameters error
     * Display invalid parameters error prompt
     * 
     * @param context Context
     * @param options Request options
     * @param responseCallback Response callback
     * @param response Response data
     * @param code Error code
     * @param message Error message
     */
    @Override
    public void onInvalidParams(Context context, RequestOptions options, ResponseCallback responseCallback, JSONObject response, int code, String message) {
        Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理未登录错误
     * 显示未登录提示
     * 
     * @param context 上下文
     * @param options 请求选项
     * @param responseCallback 响应回调
     * @param response 响应数据
     * @param code 错误码
     * @param message 错误消息
     * 
     * Handle not logged in error
     * Display not logged in prompt
     * 
     * @param context Context
     * @param options Request options
     * @param responseCallback Response callback
     * @param response Response data
     * @param code Error code
     * @param message Error message
     */
    @Override
    public void onNotLoggedIn(Context context, RequestOptions options, ResponseCallback responseCallback, JSONObject response, int code, String message) {
        Toast.makeText(context, "未登录", Toast.LENGTH_SHORT).show();
    }
}
