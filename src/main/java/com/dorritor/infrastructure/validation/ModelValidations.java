package com.dorritor.infrastructure.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义验证器的组合限制
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelValidations {
	/**
	 * 定义Model上的限制组
	 * @return ModelValidation[]
	 */
	ModelValidation[] value();
}
