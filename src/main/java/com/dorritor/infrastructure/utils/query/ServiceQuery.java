package com.dorritor.infrastructure.utils.query;

import java.util.List;
import java.util.Map;

/**
 * Matches stored entries, each a map that holds its bean under "beanObject", against the given parameters.
 */
public interface ServiceQuery
{
    /**
     * 查询数据到map中.
     * @param params 参数
     * @param isLoose 宽松匹配
     * @return return map.
     */
    List<Map<String, Object>> query(Map<String, Object> params, boolean isLoose);

    /**
     * 获取第一条数据.
     * @param params 条件.
     * @param isLoose 是否宽松匹配.
     * @param <T> 返回类型
     * @return 返回对象.
     */
    <T> T queryFirst(Map<String, Object> params, boolean isLoose);
}
