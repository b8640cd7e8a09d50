/*
 * Demonstrates a host application using data permissions: it caches a DataAccess for user 1 in
 * Redis, authenticates that user, runs two mapper queries and prints them, then removes the cache
 * entry and the security context.
 */
package ink.huaxun;

import ink.huaxun.purview.vo.DataAccess;
import ink.huaxun.purview.vo.DataScope;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 示例：宿主应用缓存用户的数据权限并设置当前用户，查询结果仅包含该用户有权访问的数据
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(final String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        RedisTemplate<Object, Object> redisTemplate = context.getBean("redisTemplate", RedisTemplate.class);
        String userId = "1";
        // The key is the redis.user-id property value followed by the user id, so here it is that
        // prefix with "1" appended.
        String key = context.getEnvironment().getProperty("redis.user-id") + userId;
        DataAccess dataAccess = new DataAccess();
        dataAccess.setOrganizationIds("1,2");
        dataAccess.setUserId(userId);
        redisTemplate.opsForValue().set(key, dataAccess);
        // Both the cached entry and this authentication must be in place before the queries run,
        // because the filtered queries depend on the current user's cached permissions.
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(userId, null, List.of()));

        RecordMapper recordMapper = context.getBean(RecordMapper.class);
        // Passing DataScope.acquiesce() is what makes these queries subject to permission
        // filtering.
        System.out.println("list: " + recordMapper.list(DataScope.acquiesce()));
        System.out.println("page: " + recordMapper.page(1, 10, DataScope.acquiesce()));

        // Removing the entry and clearing the thread's context leaves no demo state behind before
        // the application context closes.
        redisTemplate.delete(key);
        SecurityContextHolder.clearContext();
        context.close();
    }
}
