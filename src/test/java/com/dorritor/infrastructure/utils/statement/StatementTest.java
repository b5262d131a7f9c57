/*
 * Exercises the SQL-building helpers. StatementParserHandler drops ${...} fragments whose named
 * parameters lack a value, WhereCondition turns non-null values into WHERE or HAVING clauses, and
 * Statement.updateOf assembles an UPDATE from set and where items.
 */
package com.dorritor.infrastructure.utils.statement;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StatementTest {
    /**
     * An anonymous subclass with an empty body, so only the inherited behaviour is tested.
     */
    private final StatementParserHandler handler = new StatementParserHandler() {
    };

    @Test
    void fragmentsStayOnlyWhenEveryParameterHasAValue() {
        String sql = "select * from goods where 1=1${ and name = :name}${ and qty > :qty}${ and shop = :shop}";
        Map<String, Object> params = new HashMap<>();
        params.put("name", "pen");
        params.put("qty", "");
        params.put("shop", null);
        // name has a value and stays; qty is an empty string and shop is null, so both of those
        // fragments drop together with their text.
        assertEquals("select * from goods where 1=1 and name = :name", handler.getTargetSQL(sql, params));
        assertEquals("select * from goods where 1=1", handler.getTargetSQL(sql, new HashMap<>()));
        String staff = "select id from staff where 1=1${ and user_id = :user_id}";
        assertEquals("select id from staff where 1=1 and user_id = :user_id", handler.getTargetSQL(staff, Map.of("user_id", 12)));
        // The key user does not satisfy :user_id, so the fragment drops.
        assertEquals("select id from staff where 1=1", handler.getTargetSQL(staff, Map.of("user", 12)));
        // The :: cast is not read as a parameter, so only :id is looked up and the fragment stays.
        assertEquals(" and id::text = :id", handler.getIdentify(" and id::text = :id", Map.of("id", 1)));
        // When a parameter is missing, getIdentify returns an empty string in place of the
        // fragment.
        assertEquals("", handler.getIdentify(" and id = :id", Map.of("qty", 1)));
    }

    @Test
    void whereConditionBuildsClausesFromNonNullValues() {
        // [value] in the template marks where the parameter goes; shop is null and yields no
        // clause, but its key still appears in the parameter map.
        Map.Entry<String, Map<String, Object>> entry = WhereCondition.builder()
                .where("status", 1)
                .where("name", "name like [value]", "p%")
                .where("shop", null)
                .build()
                .format("select * from goods${where}");
        // Clauses are joined with AND after the WHERE keyword, which replaces ${where}.
        assertEquals("select * from goods WHERE status = :status AND name like :name", entry.getKey());
        assertEquals("[status, name, shop]", entry.getValue().keySet().toString());
        // With no non-null value the placeholder disappears, keyword and all.
        assertEquals("select * from goods", WhereCondition.builder().where("shop", null).build().format("select * from goods${where}").getKey());
        // build("HAVING") changes the keyword, and format with [ and ] changes the placeholder
        // markers.
        assertEquals("select * from goods HAVING qty = :qty",
                WhereCondition.builder().where("qty", 2).build("HAVING").format("[", "]", "select * from goods[where]").getKey());
    }

    @Test
    void updateOfJoinsSetAndWhereItems() {
        // set(name) binds :name and set(qty, amount) binds column qty to :amount; the second set
        // on name replaces the first binding but keeps its place, so name still comes before qty.
        String sql = Statement.updateOf("goods").set("name").set("qty", "amount").set("name", "title").where("id").where("shop").generate();
        assertEquals("UPDATE goods \n   SET name=:title,qty=:amount \n WHERE id=:id AND shop=:shop", sql);
    }
}
