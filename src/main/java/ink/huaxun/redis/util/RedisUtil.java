/*
 * Reads Redis values through the Spring-injected RedisTemplate, exposed statically so callers need
 * no bean reference.
 */
package ink.huaxun.redis.util;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis工具类，通过Spring提供的RedisTemplate读取缓存
 */
@Component
public class RedisUtil {

    private static RedisTemplate<Object, Object> redisTemplate;

    /**
     * Must run before any call to get, since get uses the static template this constructor sets.
     */
    public RedisUtil(final RedisTemplate<Object, Object> redisTemplate) {
        RedisUtil.redisTemplate = redisTemplate;
    }

    /**
     * 获取缓存
     * @param key 缓存的key
     * @return key对应的值，不存在时返回null
     */
    public static Object get(final String key) {
        return redisTemplate.opsForValue().get(key);
    }
}
