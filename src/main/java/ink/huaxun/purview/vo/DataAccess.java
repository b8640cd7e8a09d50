/*
 * Holds one user's data permissions as a serializable value kept in Redis: a full-access flag,
 * comma-separated organization ids and an owner user id.
 */
package ink.huaxun.purview.vo;

import java.io.Serializable;

import lombok.Data;

/**
 * 用户的数据权限(缓存于Redis中)
 */
@Data
public class DataAccess implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 是否拥有全部数据权限
     */
    private Boolean all;

    /**
     * 可访问的组织id，多个以逗号分隔
     */
    private String organizationIds;

    /**
     * 可访问数据的所有者(用户)id
     */
    private String userId;
}
