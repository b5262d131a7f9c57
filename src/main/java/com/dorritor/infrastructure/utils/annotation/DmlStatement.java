/*
 * Marks a type for DmlStatementProcessor; with SOURCE retention it exists only during compilation
 * and is absent from class files.
 */
package com.dorritor.infrastructure.utils.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 普通数据库接口注解
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface DmlStatement {
    String tableName() default "";

    String keyName() default "";

    String jdbcTemplate() default "jdbcTemplate";
}
