package app.net.callback;

import com.alibaba.fastjson.JSON;

/**
 * 网络请求选项配置类
 * 封装网络请求的各种配置选项，包括加载提示、错误处理策略和缓存控制
 * 
 * Network request options configuration class
 * Encapsulates configuration options for network requests, including
 * loading prompts, error handling strategies, and cache control
 */
public class RequestOptions {
    /**
     * 是否显示加载对话框
     * 控制请求过程中是否显示进度提示
     * 
     * Whether to show loading dialog
         * Control whether to show progress prompt during request
     */
    public boolean showDialog = true;
    
    /**
     * 加载提示消息
     * 显示在加载对话框中的文本内容
     * 
     * Loading prompt message
         * Text content displayed in loading dialog
     */
    public String loadingMessage = "Loading";
    
    /**
     * 是否绕过错误处理器
     * 当为true时，错误响应仍会回调到callback
     * 
     * Whether to bypass error handler
         * When true, error responses will still be called back to callback
     */
    public boolean bypassErrorHandler = false;

    /**
     * 是否启用缓存
     * 控制是否启用请求结果缓存功能
     * 
     * Whether to enable cache
         * Control whether to enable request result caching functionality
     */
    public boolean cacheEnabled = false;
    
    /**
     * 缓存文件路径
     * 用于存储和读取缓存数据
     * 
     * Cache file path
         * Used for storing and reading cached data
     */
    protected String cacheFilePath;

    /**
     * 返回配置的JSON字符串表示
     * 
     * @return 配置的JSON字符串
     * 
     * Return JSON string representation of configuration
     * 
     * @return JSON string of configuration
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
