/*
 * Returns the current user's id, taken as the authentication name held in Spring Security's
 * context for the current thread.
 */
package ink.huaxun.util;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 用户工具类，获取当前请求的用户信息
 */
public class UserUtil {

    /**
     * 获取当前用户的id
     * @return 当前认证用户的名称(即用户id)
     */
    public static String getId() {
        return SecurityContextHolder.getContext().getAuthentication().getName();
    }
}
