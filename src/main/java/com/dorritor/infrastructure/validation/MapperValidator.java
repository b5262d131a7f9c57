/*
 * Checks a map of request parameters against required keys. messageMap maps each key to the
 * message reported when that key is absent or mapped to null. validate returns these messages in
 * messageMap's iteration order. It returns a single fixed message when the map itself is null, and
 * an empty set when every key has a non-null value.
 */
package com.dorritor.infrastructure.validation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MapperValidator {
	final Map<String,String> messageMap;
	
	/**
	 * Mapper Validator构建函数
	 * @param messageMap 字段名称到缺失提示信息的映射Map
	 */
	private MapperValidator(final Map<String,String> messageMap){
		this.messageMap = messageMap;
	}
	
	public static class Builder{
		private Map<String,String> conf;
		public Builder(){
			this.conf = new LinkedHashMap<>();
		}
		
		/**
		 * Stores the given map itself, so set calls add entries to the caller's map.
		 */
		public Builder(final Map<String,String> conf){
			this.conf = conf;
		}
		
		public Builder set(final String dataKey,
						   final String value){
			this.conf.put(dataKey,value);
			return this;
		}
		
		public MapperValidator build(){
			return new MapperValidator(this.conf);
		}
	}
	
	/**
	 * Mapper Validator构建器
	 * @return Mapper Validator构建器
	 */
	public static Builder builder(){
		return new Builder();
	}
	
	/**
	 * Mapper Validator构建器
	 * @param messageMap
	 * @return Mapper Validator构建器
	 */
	public static Builder builder(final Map<String,String> messageMap){
		return new Builder(messageMap);
	}

	
	public Set<String> validate(Map<String,Object> model){
		// A LinkedHashSet keeps the order and collapses identical messages, so two keys that share
		// one message report it once.
		Set<String> responseSet = new LinkedHashSet<>();
		//对请求参数为空的情况统一处理
		if(model == null){
			responseSet.add("请求参数不允许为空");
			return responseSet;
		}
    	Iterator<Map.Entry<String, String>> iterator = this.messageMap.entrySet().iterator();
        while (iterator.hasNext()) {
        	Map.Entry<String,String> entry = iterator.next();
            if(!model.containsKey(entry.getKey())){
            	//字段不存在的情况下
            	responseSet.add(entry.getValue());
            	continue;
            }
            Object value = model.get(entry.getKey());
            if(value == null){
            	//字段的值不存在时
            	responseSet.add(entry.getValue());
            }
        }
        return responseSet;
	}
	
}
