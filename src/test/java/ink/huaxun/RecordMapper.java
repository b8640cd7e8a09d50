/*
 * Example MyBatis select mappings over data_record used by the permission tests; methods that take
 * a DataScope are expected to be filtered for the current user, while listAll is expected to
 * return every row.
 */
package ink.huaxun;

import ink.huaxun.purview.vo.DataScope;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 示例Mapper，查询时传入DataScope即按当前用户的数据权限过滤
 */
@Mapper
public interface RecordMapper {

    @Select("select id, name from data_record")
    List<Map<String, Object>> list(DataScope dataScope);

    @Select("select id, name from data_record")
    List<Map<String, Object>> listAll();

    @Select("select id, name from data_record order by id desc")
    List<Map<String, Object>> listNewestFirst(DataScope dataScope);

    /**
     * The tests expect ids 1 and 3 here, the same as list, so the scope still applies around the
     * OR condition and its subquery.
     */
    @Select("select id, name from data_record where id = 6 or id < (select max(id) from data_record where name <> 'f')")
    List<Map<String, Object>> listWithSubquery(DataScope dataScope);

    /**
     * The tests expect the scope to apply across both union branches, leaving only id 1.
     */
    @Select("select id, name, organization_id, user_id from data_record where id < 3"
            + " union select id, name, organization_id, user_id from data_record where id > 4")
    List<Map<String, Object>> listBothEnds(DataScope dataScope);

    /**
     * The tests expect between symmetric to make permission filtering fail with a
     * DataScopeException.
     */
    @Select("select id, name from data_record where id between symmetric 3 and 1")
    List<Map<String, Object>> listBetweenSymmetric(DataScope dataScope);

    @Select("select id, name from data_record where id > #{minId}")
    List<Map<String, Object>> listAfter(@Param("minId") int minId, @Param("dataScope") DataScope dataScope);

    /**
     * Named parameters let the DataScope sit beside other arguments; the tests expect the limit to
     * still hold after filtering.
     */
    @Select("select id, name, organization_id, user_id from data_record where id > #{minId} limit #{size}")
    List<Map<String, Object>> page(@Param("minId") int minId, @Param("size") int size,
                                   @Param("dataScope") DataScope dataScope);
}
