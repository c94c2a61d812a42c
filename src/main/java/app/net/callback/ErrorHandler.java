package app.net.callback;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

/**
 * 错误处理器抽象类
 * 定义统一的错误处理接口和默认错误处理器
 * 
 * 核心功能：
 * 1. 网络错误：处理网络连接和传输错误
 * 2. 业务错误：处理业务逻辑相关的错误
 * 3. 服务器错误：处理服务器端错误
 * 4. 参数错误：处理请求参数相关的错误
 * 5. 登录状态：处理用户登录状态相关的错误
 * 
 * Error handler abstract class
 * Define unified error handling interface and default error handler
 * 
 * Core functions:
 * 1. Network errors: Handle network connection and transmission errors
 * 2. Business errors: Handle business logic related errors
 * 3. Server errors: Handle server-side errors
 * 4. Parameter errors: Handle request parameter related errors
 * 5. Login status: Handle user login status related errors
 */
public abstract class ErrorHandler {

    /**
     * 当前错误处理器实例，默认为DefaultErrorHandler
     * 
     * Current error handler instance, DefaultErrorHandler by default
     */
    private static ErrorHandler handler = new DefaultErrorHandler();

    /**
     * 获取错误处理器实例
     * 返回当前使用的错误处理器
     * 
     * Get error handler instance
         * Return currently used error handler
     * 
     * @return 错误处理器实例
     * 
     * @return Error handler instance
     */
    public static ErrorHandler getInstance() {
        return handler;
    }

    /**
     * 设置错误处理器实例
     * 自定义错误处理器，传入null时保持不变
     * 
     * @param instance 错误处理器实例
     * 
     * Set error handler instance
         * Customize error handler, null is ignored
     * 
     * @param instance Error handler instance
     */
    public static void setInstance(ErrorHandler instance) {
        if (instance != null) {
            ErrorHandler.handler = instance;
        }
    }


    /**
     * 处理网络错误
     * 
     * @param context 上下文
     * @param throwable 网络错误异常
     * 
     * Handle network error
     * 
     * @param context Context
     * @param throwable Network error exception
     */
    public abstract void onNetworkError(Context context, Throwable throwable);

    /**
     * 处理业务错误
     * 
     * @param context 上下文
     * @param options 请求选项
     * @param responseCallback 响应回调
     * @param response 响应数据
     * @param code 错误码
     * @param msg 错误消息
     * 
     * Handle business error
     * 
     * @param context Context
     * @param options Request options
     * @param responseCallback Response callback
     * @param response Response data
     * @param code Error code
     * @param msg Error message
     */
    public abstract void onBusinessError(Context context, RequestOptions options, ResponseCallback responseCallback, JSONObject response, int code, String msg);

    /**
     * 处理服务器错误
     * 
     * @param context 上下文
     * @param options 请求选项
     * @param responseCallback 响应回调
     * @param response 响应数据
     * @param code 错误码
     * @param msg 错误消息
     * 
     * Handle server error
     * 
     * @param context Context
     * @param options Request options
     * @param responseCallback Response callback
     * @param response Response data
     * @param code Error code
     * @param msg Error message
     */
    public abstract void onServerError(Context context, RequestOptions options, ResponseCallback responseCallback, JSONObject response, int code, String msg);

    /**
     * 处理参数错误
     * 
     * @param context 上下文
     * @param options 请求选项
     * @param responseCallback 响应回调
     * @param response 响应数据
     * @param code 错误码
     * @param msg 错误消息
     * 
     * Handle parameter error
     * 
     * @param context Context
     * @param options Request options
     * @param responseCallback Response callback
     * @param response Response data
     * @param code Error code
     * @param msg Error message
     */
    public abstract void onInvalidParams(Context context, RequestOptions options, ResponseCallback responseCallback, JSONObject response, int code, String msg);

    /**
     * 处理未登录错误
     * 
     * @param context 上下文
     * @param options 请求选项
     * @param responseCallback 响应回调
     * @param response 响应数据
     * @param code 错误码
     * @param msg 错误消息
     * 
     * Handle not logged in error
     * 
     * @param context Context
     * @param options Request options
     * @param responseCallback Response callback
     * @param response Response data
     * @param code Error code
     * @param msg Error message
     */
    public abstract void onNotLoggedIn(Context context, RequestOptions options, ResponseCallback responseCallback, JSONObject response, int code, String msg);
}
