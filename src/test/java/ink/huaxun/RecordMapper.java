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

    @Select("select id, name from data_record where id > #{minId}")
    List<Map<String, Object>> listAfter(@Param("minId") int minId, @Param("dataScope") DataScope dataScope);

    @Select("select id, name, organization_id, user_id from data_record where id > #{minId} limit #{size}")
    List<Map<String, Object>> page(@Param("minId") int minId, @Param("size") int size,
                                   @Param("dataScope") DataScope dataScope);
}
