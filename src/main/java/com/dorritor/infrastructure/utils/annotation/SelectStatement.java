/*
 * Carries a mapper method's select SQL; with SOURCE retention only the annotation processor sees
 * it, never runtime code.
 */
package com.dorritor.infrastructure.utils.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查询语句注解: value 为 SQL, 由 DmlStatementProcessor 写入生成的实现类
 */
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.METHOD})
public @interface SelectStatement {
    String value();
}
