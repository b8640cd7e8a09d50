/*
 * Holds the column names that the data permission interceptor places into its where fragment, one
 * for the organization restriction and one for the user restriction. The constructors are private,
 * so instances come only from the static factories, and each of those ends in assembly. A side
 * that is not given falls back to organization_id or user_id. Lombok's @Data supplies the getters
 * that the interceptor reads.
 */
package ink.huaxun.purview.vo;

import ink.huaxun.purview.constant.DataScopeConstant;
import lombok.Data;
import org.springframework.lang.NonNull;

/**
 * 通过控制用户所有者的参数实现用户DataScope权限拦截
 */
@Data
public final class DataScope {
    private static final long serialVersionUID = -5001822887615035489L;

    /**
     * 部门(组织)表字段名
     */
    private String organizationAlias;

    /**
     * 用户表字段别名
     */
    private String userAlias;

    private DataScope() {
    }

    private DataScope(final String organizationAlias, final String userAlias) {
        this.organizationAlias = organizationAlias;
        this.userAlias = userAlias;
    }

    /**
     * 默认使用 organization_id, user_id
     * @return 默认别名的DataScope对象
     */
    public static DataScope acquiesce() {
        // Delegates to organization with the default organization name, which in turn supplies the
        // default user name, so both defaults apply.
        return organization(DataScopeConstant.ORGANIZATION_ALIAS);
    }

    /**
     * organization默认user_id
     * @param organizationAlias 组织字段别名
     * @return DataScope对象
     */
    public static DataScope organization(@NonNull final String organizationAlias) {
        return assembly(organizationAlias, DataScopeConstant.USER_ALIAS);
    }

    /**
     * user默认organization_id
     * @param userAlias 用户字段别名
     * @return DataScope对象
     */
    public static DataScope user(@NonNull final String userAlias) {
        return assembly(DataScopeConstant.ORGANIZATION_ALIAS, userAlias);
    }

    /**
     * 工厂方法可自定义user，organization别名
     * @param organizationAlias 组织字段别名
     * @param userAlias 用户字段别名
     * @return 该工厂生产的DataScope对象
     */
    public static DataScope assembly(@NonNull final String organizationAlias,
                                     @NonNull final String userAlias) {
        return new DataScope(organizationAlias, userAlias);
    }
}
