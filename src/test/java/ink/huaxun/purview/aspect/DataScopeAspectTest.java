/*
 * Runs the example mapper against real Redis and H2 to check data-permission filtering end to end.
 * Each test caches a DataAccess under the configured key prefix plus user 1 and authenticates that
 * user before querying. cleanUp removes both afterwards, so no permissions leak into the next
 * test. Expected ids depend on the seeded data_record rows.
 */
package ink.huaxun.purview.aspect;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ink.huaxun.RecordMapper;
import ink.huaxun.purview.exception.DataScopeException;
import ink.huaxun.purview.vo.DataAccess;
import ink.huaxun.purview.vo.DataScope;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 通过示例Mapper验证数据权限拦截(真实Redis与H2)
 */
@SpringBootTest
class DataScopeAspectTest {

    private static final String USER_ID = "1";

    @Autowired
    private RecordMapper recordMapper;

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Value("${redis.user-id}")
    private String userIdKey;

    /**
     * Deleting the key and clearing the thread's context lets leavesSelectWithoutDataScope run
     * with no permissions and no user at all.
     */
    @AfterEach
    void cleanUp() {
        redisTemplate.delete(userIdKey + USER_ID);
        SecurityContextHolder.clearContext();
    }

    @Test
    void restrictsToOrganizationsAndOwnRows() {
        cache(null, "1,2", USER_ID);
        assertThat(ids(recordMapper.list(DataScope.acquiesce()))).containsExactly(1, 3);
    }

    @Test
    void restrictsByOrganizationsOnlyOrUserOnly() {
        cache(null, "1", null);
        assertThat(ids(recordMapper.list(DataScope.organization("organization_id")))).containsExactly(1, 2);
        // Overwrites the same key; the stored owner id is 2 while the authenticated user stays 1,
        // so the expected rows follow the cached userId.
        cache(null, null, "2");
        assertThat(ids(recordMapper.list(DataScope.user("user_id")))).containsExactly(2, 4);
    }

    @Test
    void allSeesEveryRow() {
        cache(true, "1", USER_ID);
        assertThat(ids(recordMapper.list(DataScope.acquiesce()))).containsExactly(1, 2, 3, 4, 5, 6);
    }

    @Test
    void keepsOriginalWhereAndLimit() {
        cache(null, "1,2", USER_ID);
        assertThat(ids(recordMapper.listAfter(1, DataScope.acquiesce()))).containsExactly(3);
        // With user 2 as the only owner, limit 1 applied after filtering is expected to yield id
        // 2.
        cache(null, null, "2");
        assertThat(ids(recordMapper.page(0, 1, DataScope.acquiesce()))).containsExactly(2);
    }

    @Test
    void putsScopeInOuterWhereAroundOriginalCondition() {
        cache(null, "1,2", USER_ID);
        assertThat(ids(recordMapper.listNewestFirst(DataScope.acquiesce()))).containsExactly(3, 1);
        assertThat(ids(recordMapper.listWithSubquery(DataScope.acquiesce()))).containsExactly(1, 3);
    }

    @Test
    void restrictsWholeUnion() {
        cache(null, "1,2", USER_ID);
        assertThat(ids(recordMapper.listBothEnds(DataScope.acquiesce()))).containsExactly(1);
    }

    @Test
    void failsOnSqlItCannotParse() {
        cache(null, "1,2", USER_ID);
        assertThatThrownBy(() -> recordMapper.listBetweenSymmetric(DataScope.acquiesce()))
                .hasRootCauseInstanceOf(DataScopeException.class);
    }

    @Test
    void failsWhenUserHasNoScope() {
        // Empty organization ids, no owner and no all flag are expected to be rejected with this
        // message.
        cache(null, "", null);
        assertThatThrownBy(() -> recordMapper.list(DataScope.acquiesce()))
                .hasRootCauseInstanceOf(DataScopeException.class)
                .hasRootCauseMessage("该用户未配置数据权限!");
    }

    @Test
    void leavesSelectWithoutDataScope() {
        // Passes with nothing cached and no user authenticated, so neither is needed when no
        // DataScope is passed.
        assertThat(ids(recordMapper.listAll())).containsExactly(1, 2, 3, 4, 5, 6);
    }

    /**
     * Overwrites any earlier entry under the same key, so the latest call decides the permissions
     * for the next query.
     */
    private void cache(final Boolean all, final String organizationIds, final String userId) {
        DataAccess dataAccess = new DataAccess();
        dataAccess.setAll(all);
        dataAccess.setOrganizationIds(organizationIds);
        dataAccess.setUserId(userId);
        redisTemplate.opsForValue().set(userIdKey + USER_ID, dataAccess);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(USER_ID, null, List.of()));
    }

    /**
     * Reads "ID" in upper case because H2 returns unquoted column labels upper-cased.
     */
    private static List<Object> ids(final List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("ID")).toList();
    }
}
