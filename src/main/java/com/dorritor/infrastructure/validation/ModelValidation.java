/*
 * Bean Validation constraint for whole model classes, kept at runtime and checked by
 * ModelValidator. It repeats through ModelValidations, so one class can carry several field
 * checks.
 */
package com.dorritor.infrastructure.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Model上的限制: 由 functionName 字段中的 ValidationFunction 校验 fieldName 字段的值
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ModelValidator.class)
@Repeatable(ModelValidations.class)
public @interface ModelValidation {
	// message, groups and payload are the three members every Bean Validation constraint must
	// declare.
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * 待校验的字段名称
	 */
	String fieldName();

	/**
	 * 保存 ValidationFunction 的字段名称
	 */
	String functionName();

	/**
	 * 对象或字段为空时是否跳过校验
	 */
	boolean skipNull() default false;
}
