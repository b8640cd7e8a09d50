package ink.huaxun.purview.constant;

/**
 * 数据权限相关的常量(默认值)
 */
public class DataScopeConstant {
    /**
     * 默认的user_id(所有权)别名
     */
    public static final String USER_ALIAS = "user_id";

    /**
     * 默认的organization_id(所有组织)别名
     */
    public static final String ORGANIZATION_ALIAS = "organization_id";
}
