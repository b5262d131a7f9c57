package com.dorritor.example;

import com.dorritor.infrastructure.utils.annotation.DmlStatement;
import com.dorritor.infrastructure.utils.annotation.InsertStatement;
import com.dorritor.infrastructure.utils.annotation.SelectStatement;

import java.util.List;
import java.util.Map;

/**
 * DmlStatementProcessor writes GoodsMapperImpl for it while the example compiles.
 */
@DmlStatement(tableName = "goods", keyName = "name")
public interface GoodsMapper {

    @InsertStatement("insert into goods(name, qty) values(:name, :qty)")
    void insert(Map<String, Object> goods);

    // the fragment drops out when name has no value
    @SelectStatement("select name, qty from goods where 1=1${ and name = :name} order by name")
    List<Map<String, Object>> list(String name);

    @SelectStatement("select name, qty from goods where qty >= :qty order by qty")
    Map<String, Object> first(Integer qty);
}
