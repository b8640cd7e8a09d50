/*
 * Lists the data permission kinds, each with a string code and a description; getEnum maps a
 * stored code back to its constant.
 */
package ink.huaxun.purview.enumeration;

/**
 * 数据权限中的枚举类，定义了每个数据权限的说明
 */
public enum DataScopeEnum {

    /**
     * 全部数据权限
     */
    ALL("1", "全部数据权限"),

    /**
     * 自定数据权限
     */
    CUSTOM("2", "自定数据权限"),

    /**
     * 部门数据权限
     */
    ORGANIZATION("3", "部门数据权限"),

    /**
     * 部门及以下数据权限
     */
    ORGANIZATION_AND_CHILD("4", "部门及以下数据权限"),

    /**
     * 仅本人数据权限
     */
    SELF("5", "仅本人数据权限");

    /**
     * 用于标识 该数据权限对应的val
     */
    private final String value;

    /**
     * 定义 该枚举的描述
     */
    private final String note;

    DataScopeEnum(final String value, final String note) {
        this.value = value;
        this.note = note;
    }

    public String getValue() {
        return value;
    }

    public String getNote() {
        return note;
    }

    /**
     * Scans every constant in turn. An unknown code, or null, finds no match and returns null
     * rather than throwing.
     */
    public static DataScopeEnum getEnum(final String value) {
        for (DataScopeEnum dataScopeEnum : DataScopeEnum.values()) {
            if (dataScopeEnum.value.equals(value)) {
                return dataScopeEnum;
            }
        }
        return null;
    }

}
