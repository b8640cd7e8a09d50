/*
 * Checks that DataScopeEnum.getEnum maps stored code "3" to ORGANIZATION with its note and returns
 * null for an unknown code such as "9".
 */
package ink.huaxun.purview.enumeration;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class DataScopeEnumTest {

    @Test
    void getEnumByStoredCode() {
        assertThat(DataScopeEnum.getEnum("3")).isSameAs(DataScopeEnum.ORGANIZATION);
        assertThat(DataScopeEnum.getEnum("3").getNote()).isEqualTo("部门数据权限");
        assertThat(DataScopeEnum.getEnum("9")).isNull();
    }
}
