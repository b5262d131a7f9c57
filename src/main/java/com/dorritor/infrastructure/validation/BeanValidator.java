/*
 * Turns Bean Validation constraint violations into readable messages. Each property path is shown
 * by its caption from messageMap, or by the path itself when it is unmapped. For NotNull and both
 * NotEmpty annotations, the declared message template is first rewritten through normalMap, and
 * its first placeholder is then filled with the caption. Any other constraint keeps the
 * violation's interpolated message. The public validate variants run a default validator and pass
 * the violations through validate(Set, prefix, full), which puts prefix before each message and
 * returns either the first message or all of them.
 */
package com.dorritor.infrastructure.validation;

import com.dorritor.infrastructure.utils.string.StringFormat;
import com.dorritor.infrastructure.utils.tools.MapAs;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.metadata.ConstraintDescriptor;

public class BeanValidator {
	/**
	 * Keyed by getPropertyPath().toString() of each violation. The Builder(Map) constructor stores
	 * the caller's map itself, so builder set calls write into that map.
	 */
	final Map<String,String> messageMap;
	Map<String,Object> normalMap;
	/**
	 * Dispatch is by exact annotation type, so constraints without an entry fall back to the
	 * violation's own message.
	 */
	Map<Class<?>,BiFunction<Annotation,String,String>> functionMap;
	
	/**
	 * Bean Validator构建函数:
	 *  初始化默认提示信息的替换映射,
	 *  例如:将默认的:{javax.validation.constraints.NotNull.message} 
	 *  替换为 {1}不允许为空 等
	 * @param messageMap 属性路径到字段名称的映射Map
	 */
	private BeanValidator(final Map<String,String> messageMap){
		this.messageMap = messageMap;
		this.init();
	}
	
	/**
	 * Called from the constructor, so both maps exist before any validate call.
	 */
	private void init(){
		//NotNull/NotEmpty及org.hibernate.validator.constraints.NotEmpty默认提示信息的替换映射
		this.normalMap = MapAs.of("javax.validation.constraints.NotNull.message","{1}不允许为空",
								  "javax.validation.constraints.NotEmpty.message","{1}必须指定值",
					     		  "org.hibernate.validator.constraints.NotEmpty.message","{1}必须指定值");
		//对三种约束注解的验证失败信息进行处理
		this.functionMap = new LinkedHashMap<>();
		
		this.functionMap.put(javax.validation.constraints.NotEmpty.class, this::onNotEmpty);
		this.functionMap.put(javax.validation.constraints.NotNull.class, this::onNotNull);
		this.functionMap.put(org.hibernate.validator.constraints.NotEmpty.class, this::onHibernateNotEmpty);
	}
	
	public static class Builder{
		private Map<String,String> conf;
		public Builder(){
			this.conf = new LinkedHashMap<>();
		}
		
		public Builder(final Map<String,String> conf){
			this.conf = conf;
		}
		
		public Builder set(final String dataKey,
						   final String value){
			this.conf.put(dataKey,value);
			return this;
		}
		
		public BeanValidator build(){
			return new BeanValidator(this.conf);
		}
	}
	
	/**
	 * Bean Validator构建器
	 * @return Bean Validator构建器
	 */
	public static Builder builder(){
		return new Builder();
	}
	
	/**
	 * Bean Validator构建器
	 * @param messageMap
	 * @return Bean Validator构建器
	 */
	public static Builder builder(final Map<String,String> messageMap){
		return new Builder(messageMap);
	}
	
	/**
	 * javax.validation.constraints.NotEmpty格式化操作
	 * @param annotation 注解对象
	 * @param caption 字段内容(替换提示信息中的{1}字段)
	 * @return NotEmpty处理后的约束异常信息
	 */
	protected String onNotEmpty(final Annotation annotation,final String caption){
		// The cast holds because validate calls this handler only when the annotation type is the
		// NotEmpty key.
		NotEmpty notEmpty = (NotEmpty)annotation;
		String value = notEmpty.message();
		// message() returns the template as declared on the annotation, not the interpolated text.
		value = StringFormat.namedFormat(value, this.normalMap);   //尝试采用通用映射表进行格式化
		// With the default template {javax.validation.constraints.NotEmpty.message}, namedFormat
		// yields "{1}必须指定值". indexFormat then puts caption at placeholder position 0, ignoring the
		// digit inside the braces, giving e.g. "name必须指定值". A template key missing from normalMap
		// loses its braces.
		value = StringFormat.indexFormat("{","}", value, caption); //尝试转化{1}字符至实际字段名称
		return value;
	}
	
	/**
	 * NotNull提示信息格式化操作
	 * @param annotation 注解对象
	 * @param caption 字段内容(替换提示信息中的{1}字段)
	 * @return 格式化后的字段内容
	 */
	protected String onNotNull(final Annotation annotation,final String caption){
		NotNull notNull = (NotNull)annotation;
		String value  = notNull.message();
		// Same two-step rewrite as onNotEmpty, starting from NotNull's declared template.
		value = StringFormat.namedFormat(value, this.normalMap);
		value = StringFormat.indexFormat("{","}", value, caption);
		return value;
	}
	
	/**
	 * hibernate NotEmpty 提示信息格式化操作
	 * @param annotation 注解对象
	 * @param caption 字段内容(替换提示信息中的{1}字段)
	 * @return 格式化后的字段提示信息
	 */
	protected String onHibernateNotEmpty(final Annotation annotation,final String caption){
		org.hibernate.validator.constraints.NotEmpty notEmpty = (org.hibernate.validator.constraints.NotEmpty)annotation;
		String value = notEmpty.message();
		// Same rewrite again, for the Hibernate NotEmpty template.
		value = StringFormat.namedFormat(value, this.normalMap);
		value = StringFormat.indexFormat("{","}", value, caption);
		return value;
	}
	
	/**
	 * 对一个Set<ConstraintViolation<T>>完成格式化处理操作
	 * @param violations 错误集合
	 * @param prefix 异常前缀
	 * @param full 是否取所有出错信息(否则只取出错数组的第一条并立即返回)
	 * @return 字段异常提示信息;
	 */
	public <T> String validate(final Set<ConstraintViolation<T>> violations,
							   final String prefix,
							   final boolean full){
		List<String> responseList = new ArrayList<>();
    	Iterator<ConstraintViolation<T>> iterator = violations.iterator();
        while (iterator.hasNext()) {
        	ConstraintViolation<T> violation = iterator.next();
            String propertyPath = violation.getPropertyPath().toString();
            String defaultMessage = violation.getMessage();
            String caption;
            if(this.messageMap.containsKey(propertyPath)){
            	caption = this.messageMap.get(propertyPath);
            }else{
            	caption = propertyPath;
            }
            ConstraintDescriptor<?> constraintDescriptor = violation.getConstraintDescriptor();
            //尝试转换annotation并记录错误信息
            Annotation annotation = constraintDescriptor.getAnnotation();
            //获得Annotation的类型信息
            Class<?> annotationType = annotation.annotationType();
            if(functionMap.containsKey(annotationType)){
            	BiFunction<Annotation,String,String> handler = functionMap.get(annotationType);
                String value = handler.apply(annotation, caption);
                responseList.add(String.format("%1$s%2$s",prefix+"",value));
            }else{
                responseList.add(String.format("%1$s%2$s",prefix+"",defaultMessage));
            }
            // With full set to false, the method returns after the first violation, and which
            // violation that is follows the set's iteration order.
            if(!full){
            	return responseList.get(0);
            }
        }
        // An empty set yields "", and several messages are joined with "、".
        return responseList.stream().collect(Collectors.joining("、"));
	}
	
	/**
	 * 通用的Bean 约束验证器
	 * @param model Bean Model对象
	 * @return 进行model对象的通用属性验证(非逐字段验证)
	 */
	public <T> Set<ConstraintViolation<T>> validate(final T model){
		//通用校验获取返回值，可以自定义
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		Validator validator = factory.getValidator();
		// Builds a new default factory on every call and returns the raw violations without
		// formatting them.
		return validator.validate(model);
	}

	/**
	 * 校验值
	 * @param <T> 对象类型
	 * @param modelCls 对象类型指定
	 * @param propertyValue 待校验属性值
	 * @param propertyName  待校验属性名称
	 * @param clsArgs 对象额外类型指定
	 */
	public <T> Set<ConstraintViolation<T>> validateValue(final Class<T> modelCls,
														 final String propertyName,
														 final Object propertyValue,
														 final Class<?>... clsArgs){
		//通用校验获取返回值，可以自定义
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		Validator validator = factory.getValidator();
		// Checks propertyValue against the constraints declared on propertyName of modelCls
		// without needing an instance, and clsArgs are the validation groups.
		return validator.validateValue(modelCls, propertyName, propertyValue, clsArgs);
	}
	
	/**
	 * 验证对象属性
	 * @param propertyName 验证属性名称
	 * @param model  待校验对象
	 * @param prefix 异常前缀
	 * @param clsArgs 对象类型
	 * @return 字段异常信息
	 */
	public <T> String validateProperty(final T model,
						   final String propertyName,
						   final String prefix,
						   final Class<?>... clsArgs){
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		Validator validator = factory.getValidator();
		Set<ConstraintViolation<T>> violations = validator.validateProperty(model, propertyName, clsArgs);
		// full is fixed to true, so all violations of the property are joined, and no violation
		// gives "".
		return this.validate(violations,prefix,true);
	}
	
	
	/**
	 * 验证Model是否符合约束配置
	 * @param model 待校验对象
	 * @param full 是否取所有出错信息
	 * @param prefix
	 * @param clsArgs
	 * @return
	 */
	public <T> String validate(final T model,
							   final boolean full,
							   final String prefix,
						       final Class<?>... clsArgs
						       ){
		// The factory is closed when the try block ends, which is after the violations have been
		// formatted.
		try (ValidatorFactory factory = Validation.buildDefaultValidatorFactory()) {
	        Validator validator = factory.getValidator();
	        Set<ConstraintViolation<T>> violations = validator.validate(model,clsArgs);
	        return this.validate(violations,prefix,full);
		}
	}
}
