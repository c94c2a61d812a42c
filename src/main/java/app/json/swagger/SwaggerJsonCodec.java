package app.json.swagger;

import java.lang.reflect.Type;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import springfox.documentation.spring.web.json.Json;

/**
 * Swagger文档的JSON序列化器
 * 用于将Swagger的Json对象直接输出到响应流
 * 避免不必要的序列化过程
 */
public class SwaggerJsonCodec implements ObjectSerializer {

    // 单例实例
    public static final SwaggerJsonCodec INSTANCE = new SwaggerJsonCodec();


    /**
     * 将Swagger Json对象直接序列化为JSON字符串
     * 跳过标准的JSON序列化过程，直接使用原始值
     * 
     * @param serializer JSON序列化器
     * @param object 包含Swagger文档的Json对象
     * @param fieldName 字段名称
     * @param fieldType 字段类型
     * @param features 序列化特征
     */
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        SerializeWriter writer = serializer.getWriter();
        Json json = (Json) object;
        // 直接写入原始JSON字符串，不进行额外的序列化处理
        writer.write(json.value());
    }
}
