/*
 * Intercepts MyBatis statement preparation and, for SELECT statements whose parameter carries a
 * DataScope, adds the current user's row restrictions to the SQL before it is prepared. intercept
 * reads the mapped statement and bound SQL through a MetaObject, finds the DataScope with
 * getDataScope, loads the user's DataAccess from Redis and builds a " where ..." fragment from it.
 * assembleSql merges that fragment into the statement, with getPlainSelect parsing it first. The
 * rewritten text is written back into the bound SQL, so the rewrite has to happen before the call
 * proceeds.
 */
package ink.huaxun.purview.aspect;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.parser.JsqlParserSupport;

import ink.huaxun.purview.exception.DataScopeException;
import ink.huaxun.purview.vo.DataAccess;
import ink.huaxun.purview.vo.DataScope;
import ink.huaxun.redis.util.RedisUtil;
import ink.huaxun.util.UserUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 一个拦截器，用于控制数据权限(直接拦截原始请求)
 */
@Component
@Intercepts(@Signature(
                type = StatementHandler.class,
                method = "prepare",
                args = {Connection.class, Integer.class}))
public class DataScopeAspect extends JsqlParserSupport implements Interceptor {

    /**
     * 用来获取用户信息缓存的key
     */
    @Value("${redis.user-id}")
    private String userIdKey;

    // Runs for every prepare call on a wrapped StatementHandler. Statements that are not SELECT,
    // carry no DataScope, or belong to a user with full access pass through unchanged.
    @Override
    public Object intercept(final Invocation invocation) throws Throwable {
        // The handler may itself be a plugin proxy, so the real target is unwrapped before its
        // delegate fields are read by path.
        StatementHandler statementHandler
                = PluginUtils.realTarget(invocation.getTarget());
        MetaObject metaObject = SystemMetaObject.forObject(statementHandler);
        MappedStatement mappedStatement
                = (MappedStatement) metaObject.getValue("delegate.mappedStatement");
        if (mappedStatement.getSqlCommandType() != SqlCommandType.SELECT) {
            return invocation.proceed();
        }
        // 得到本次执行的sql语句
        BoundSql boundSql = (BoundSql) metaObject.getValue("delegate.boundSql");
        String originalSql = boundSql.getSql();

        Object parameter = boundSql.getParameterObject();
        // 从参数中获取DataScope
        DataScope dataScope = getDataScope(parameter);
        if (dataScope == null) {
            return invocation.proceed();
        }
        // 通过参数拿到DataScope后，获取用户的数据权限，缓存中应存在该用户的id
        DataAccess dataAccess
                = (DataAccess) RedisUtil.get(userIdKey + UserUtil.getId());
        // The cache key is the configured prefix followed by the current user's id. A missing
        // entry refuses the query rather than running it unfiltered.
        if (dataAccess == null) {
            throw new DataScopeException("该用户未配置数据权限!");
        }
        StringBuilder stringBuilder = new StringBuilder(" where ");
        // 拥有全部数据权限时无需拦截
        if (BooleanUtils.isTrue(dataAccess.getAll())) {
            return invocation.proceed();
        }
        // 根据用户的数据权限组装where语句
        // 组织和用户不能同时为null
        boolean organizationCheck = StringUtils.isNotBlank(dataAccess.getOrganizationIds());
        boolean userCheck = StringUtils.isNotBlank(dataAccess.getUserId());
        // When both the organization ids and the user id are blank, no condition can be built, so
        // the query is refused.
        if (!organizationCheck && !userCheck) {
            throw new DataScopeException("该用户未配置数据权限!");
        }
        // 组织限制
        if (organizationCheck) {
            stringBuilder.append(String.format(" %s IN ( %s ) ", dataScope.getOrganizationAlias(), dataAccess.getOrganizationIds()));
        }
        // Example with organizationIds "1,2", userId "7" and the default names: the fragment
        // becomes " where  organization_id IN ( 1,2 )  and  user_id = 7 ". When only one of them
        // is set, the other part and the "and" are left out.
        if (organizationCheck && userCheck) {
            stringBuilder.append(" and ");
        }
        // 用户限制
        if (userCheck) {
            stringBuilder.append(String.format(" %s = %s ", dataScope.getUserAlias(), dataAccess.getUserId()));
        }
        // Setting delegate.boundSql.sql before proceeding is what makes prepare build the
        // statement from the restricted text.
        metaObject.setValue("delegate.boundSql.sql", assembleSql(originalSql, stringBuilder.toString()));
        return invocation.proceed();
    }

    @Override
    public Object plugin(final Object target) {
        if (target instanceof StatementHandler) {
            return Plugin.wrap(target, this);
        }
        return target;
    }

    @Override
    public void setProperties(final Properties properties) { }

    /**
     * 组装原始的SQL(核心方法)
     * @param sql 原始SQL语句
     * @param sqlString 数据权限条件语句
     * @return 拼接数据权限后的SQL
     * @throws DataScopeException 无法解析SQL时抛出
     * @throws JSQLParserException 无法解析数据权限条件时抛出
     */
    private String assembleSql(final String sql, final String sqlString)
            throws DataScopeException, JSQLParserException {
        PlainSelect plain = getPlainSelect(sql);

        String replaceSql;
        // With a LIMIT, the text before the last "limit" becomes a subquery, the fragment filters
        // it, and the limit text follows, so rows are filtered before the limit applies. For
        // example, "select * from t a limit 10" becomes "select * from (select * from t a ) a
        // where ... limit 10".
        if (plain.getLimit() != null && StringUtils.isNotBlank(sqlString)) {
            // 带limit时将原语句包装为子查询，条件放在limit之前
            int lastIndexOf = StringUtils.lastIndexOfIgnoreCase(sql, "limit");
            String sqlBefore = sql.substring(0, lastIndexOf);
            String sqlAfter = sql.substring(lastIndexOf);
            if (plain.getFromItem().getAlias() != null
                    && StringUtils.isNotBlank(plain.getFromItem().getAlias().getName())) {
                replaceSql = "select * from (" + sqlBefore + ") " + plain.getFromItem().getAlias().getName() + sqlString + sqlAfter;
            } else {
                replaceSql = "select * from (" + sqlBefore + ") temp_data_scope " + sqlString + sqlAfter;
            }
        } else if (plain.getWhere() != null) {
            // 已有where时，将原where条件加括号后用and接在权限条件之后
            Expression condition = CCJSqlParserUtil.parseCondExpression(StringUtils.substringAfter(sqlString, "where"));
            // The text after the first "where" in the fragment is parsed as a condition. The
            // original WHERE is wrapped in parentheses so an OR inside it cannot escape the AND;
            // "a = 1 or b = 2" gives a filter of the form "organization_id IN (1, 2) AND (a = 1 or
            // b = 2)".
            plain.setWhere(new AndExpression(condition, new ParenthesedExpressionList<>(plain.getWhere())));
            replaceSql = plain.toString();
        } else {
            // With neither a WHERE nor a LIMIT, the parsed condition becomes the whole where
            // clause and the statement is re-rendered from the parse tree.
            plain.setWhere(CCJSqlParserUtil.parseCondExpression(StringUtils.substringAfter(sqlString, "where")));
            replaceSql = plain.toString();
        }

        return replaceSql;
    }

    /**
     * 获取SQL语句对应的plainSelect对象
     * @param sql 搜索所需SQL语句
     * @return plainSelect，union等集合运算时为以原语句为子查询的plainSelect
     * @throws DataScopeException 无法解析SQL时抛出
     */
    private PlainSelect getPlainSelect(final String sql) throws DataScopeException {
        CCJSqlParserManager parserManager = new CCJSqlParserManager();
        Select select;
        try {
            select = (Select) parserManager.parse(new StringReader(sql));
        } catch (JSQLParserException e) {
            throw new DataScopeException("无法解析的SQL: " + e.getMessage());
        }
        // Set operations such as UNION have no single where clause to extend, hence the wrapper.
        // Its alias also gives the LIMIT branch of assembleSql a name for the outer subquery.
        if (!(select.getSelectBody() instanceof PlainSelect)) {
            // 集合运算时将原语句包装为子查询，原语句的limit用于判断是否走带limit的分支
            PlainSelect wrapper = new PlainSelect().addSelectItems(new AllColumns()).withFromItem(
                    new ParenthesedSelect().withSelect(select).withAlias(new Alias("temp_data_scope", false)));
            wrapper.setLimit(select.getLimit());
            return wrapper;
        }
        return (PlainSelect) select.getSelectBody();
    }

    // The DataScope may be the only parameter or one value of a Map parameter. The first DataScope
    // met while iterating the map's values is returned. Any other parameter type yields null,
    // which turns filtering off.
    private DataScope getDataScope(final Object parameter) {
        // 两种数据范围切入方式
        // 直接使用切面
        if (parameter instanceof DataScope) {
            return (DataScope) parameter;
        }
        if (!(parameter instanceof Map)) {
            return null;
        }
        // 尝试通过Map参数查找相应的参数
        Collection<?> values = ((Map<?, ?>) parameter).values();
        for (Object value : values) {
            if (value instanceof DataScope) {
                return (DataScope) value;
            }
        }
        return null;
    }
}
