package app.codec.lookup;

import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import com.alibaba.fastjson.parser.ParserConfig;

import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

/**
 * 编解码查找接口
 * Codec lookup interface
 * 提供序列化和反序列化的编解码器查找功能
 * Provides lookup for serializers and deserializers
 */
public interface CodecLookup {
    /**
     * 获取指定类型的序列化器
     * Get serializer for specified type
     * 
     * @param config 序列化配置
     * @param type 要序列化的类
     * @return 序列化器实例
     */
    ObjectSerializer getSerializer(SerializeConfig config, Class type);
    
    /**
     * 获取指定类型的反序列化器
     * Get deserializer for specified type
     * 
     * @param parser 反序列化解析配置
     * @param type 要反序列化的类
     * @return 反序列化器实例
     */
    ObjectDeserializer getDeserializer(ParserConfig parser, Class type);
}
