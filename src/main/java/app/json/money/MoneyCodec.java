package app.json.money;

import com.alibaba.fastjson.JSONObject;

import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.money.Monetary;

import org.javamoney.moneta.Money;

import com.alibaba.fastjson.parser.DefaultJSONParser;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

/**
 * Money 类型的 JSON 编解码器
 * 用于处理 Money 对象的序列化和反序列化
 */
public class MoneyCodec implements ObjectSerializer, ObjectDeserializer {

    // 单例实例
    public static final MoneyCodec INSTANCE = new MoneyCodec();

    /**
     * 返回匹配标记
     * @return 固定为 0
     */
    @Override
    public int getFastMatchToken() {
        return 0;
    }

    /**
     * 将 JSON 数据反序列化为 Money 对象
     * @param parser JSON 解析器
     * @param type 目标类型
     * @param fieldName 字段名称
     * @return 反序列化后的 Money 对象
     */
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        JSONObject json = parser.parseObject();
        String currencyCode = null;
        Object currencyObject = json.get("currency");
        if (currencyObject instanceof JSONObject) {
            JSONObject currency = (JSONObject) currencyObject;
            currencyCode = currency.getString("currencyCode");
        } else if (currencyObject instanceof String) {
            currencyCode = (String) currencyObject;
        }

        Money result = null;
        Object numberStripped = json.get("numberStripped");
        if (numberStripped instanceof BigDecimal || numberStripped instanceof Integer || numberStripped instanceof Long || numberStripped instanceof BigInteger) {
            result = Money.of((Number) numberStripped, Monetary.getCurrency(currencyCode));
        } else {
            throw new UnsupportedOperationException();
        }
        return (T) result;
    }

    /**
     * 将 Money 对象序列化为 JSON 数据
     * @param serializer JSON 序列化器
     * @param object 要序列化的对象
     * @param fieldName 字段名称
     * @param fieldType 字段类型
     * @param features 序列化特征
     */
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        Money money = (Money) object;

        if (money == null) {
            serializer.writeNull();
            return;
        }

        SerializeWriter out = serializer.out;
        char spliterChar = '{';

        out.writeFieldValue(spliterChar, "numberStripped", money.getNumberStripped());
        spliterChar = ',';
        out.writeFieldValue(spliterChar, "currency", money.getCurrency().getCurrencyCode());
        out.write('}');
    }
}
