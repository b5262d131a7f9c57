/*
 * Checks an object with a ValidationFunction that the object carries itself. initialize reads
 * fieldName, functionName and skipNull from the ModelValidation annotation. isValid reads both
 * named fields by reflection and passes the object, the field name and the field value to the
 * function. skipNull decides the outcome when the object or either field is null, and a function
 * field of another type, or an exception, fails validation.
 */
package com.dorritor.infrastructure.validation;

import java.lang.reflect.Field;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelValidator implements ConstraintValidator<ModelValidation,Object> {
	private static final Logger log = LoggerFactory.getLogger(ModelValidator.class);
	private String fieldName;
	private String functionName;
	private boolean skipNull;
	
	@Override
	public void initialize(ModelValidation constraintAnnotation) {
		this.fieldName = constraintAnnotation.fieldName();
		this.functionName = constraintAnnotation.functionName();
		this.skipNull = constraintAnnotation.skipNull();
		log.info("ModelValidator::initialize -> {}",this.fieldName);
	}

	/**
	 * getDeclaredField sees only the object's own class, not its superclasses. Any reflection
	 * failure returns null, so a missing field counts the same as a null value.
	 */
	private Object getValue(Object target,String fieldName){
		try {
			Field field = target.getClass().getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(target);
		}catch(Exception e){}
		return null;
	}
	
	@Override
	public boolean isValid(Object object, ConstraintValidatorContext context) {
		log.info("ModelValidator::initialize -> {}",this.fieldName);
		if(object == null){
			if(this.skipNull){
				return true;
			}
			return false;
		}
		try{
			Object fieldValue = this.getValue(object, this.fieldName);
			Object functionValue = this.getValue(object, this.functionName);
			if(fieldValue == null || functionValue == null){
				if(this.skipNull){
					log.info("ModelValidator::initialize skipNull -> {}",this.fieldName);
					return true;
				}
				log.info("ModelValidator::initialize faiure of Null -> {}",this.fieldName);
				return false;
			}
			
			if(functionValue instanceof ValidationFunction){
				ValidationFunction handle = (ValidationFunction)functionValue;
				return handle.apply(object, this.fieldName, fieldValue);
			}
			log.error("ModelValidator::initialize {} is not an instance of Function",this.functionName);
			return false;
		}catch(Exception e){
			log.error("执行校验失败，原因:{}",e.getMessage(),e);
		}
		return false;
	}
}
