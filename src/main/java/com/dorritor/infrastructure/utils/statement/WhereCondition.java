/*
 * Turns an ordered map of conditions into a clause and substitutes it into a statement template.
 * Builder stores each condition either as a plain value or as a pair of template and value. format
 * walks the map in insertion order, renders every non-null condition, joins them with AND behind
 * tagName and puts the result in place of the where placeholder. It also returns all keys with
 * their values, nulls included, as the bound parameters.
 */
package com.dorritor.infrastructure.utils.statement;

import com.dorritor.infrastructure.utils.string.StringFormat;
import com.dorritor.infrastructure.utils.tools.MapAs;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WhereCondition
{

    private Map<String, Object> conditionMap;
	
	private String tagName = "";
	
	public static class Builder 
    {
        private Map<String,Object> conf;

        public Builder()
        {
            this.conf = new LinkedHashMap<>();
        }
        
        /**
         * Keeps the passed map itself, so where calls also write into the caller's map.
         */
        public Builder(Map<String,Object> conf)
        {
            this.conf = conf;
        }

        public Builder where(String dataKey, Object value) 
        {
            conf.put(dataKey, value);
            return this;
        }
        
        /**
         * The template is rendered later by namedFormat with [ and ] as delimiters, binding the
         * name value to ":dataKey".
         */
        public Builder where(String dataKey, String template, Object value) 
        {
        	conf.put(dataKey, new AbstractMap.SimpleEntry<String, Object>(template, value));
            return this;
        }

        public WhereCondition build(String tagName) 
        {
            return new WhereCondition(this.conf, tagName);
        }
        
        public WhereCondition build() 
        {
            return new WhereCondition(this.conf, "WHERE");
        }
    }
	
	public static Builder builder() 
    {
        return new Builder();
    }
	
	private WhereCondition(Map<String,Object> conf, String tagName)
	{
		// Copies conf, so later Builder changes do not reach an already built condition.
		conditionMap = new LinkedHashMap<>();
		conditionMap.putAll(conf);
		this.tagName = tagName;
	}
	
	/**
	 * 把条件格式化成 WHERE a = :a AND b = :b ...,
	 * 并替换 source 中的 where 占位符.
	 * @param left 占位符左边界
	 * @param right 占位符右边界
	 * @param source 语句模板
	 * @return 格式化后的语句及参数
	 */
	public Map.Entry<String, Map<String, Object>> format(String left, String right, String source)
	{
		Map<String, Object> dataMap = new LinkedHashMap<>();
		List<String> dataList = new ArrayList<>();
		
		Iterator<Map.Entry<String, Object>> iterator = conditionMap.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<String, Object> entry = iterator.next();
			String dataKey = entry.getKey();
			Object dataVal = entry.getValue();
			
			
			if(dataVal != null)
			{
				if(dataVal instanceof Map.Entry)
				{
					@SuppressWarnings("unchecked")
					Map.Entry<String, Object> iEntry = (Map.Entry<String, Object>) dataVal;
					Object value = iEntry.getValue();
					dataMap.put(dataKey, value);
					// A null inner value still goes into dataMap but adds no clause.
					if(value != null)
					{
						String template = StringFormat.namedFormat("[", "]",iEntry.getKey().toString(), MapAs.of(
								"value", String.format(":%1$s", dataKey)
								));
						dataList.add(template);
					}
				}
				else
				{
					dataMap.put(dataKey, dataVal);
					dataList.add(String.format("%1$s = :%1$s", dataKey));
				}
			}
			else
			{
				// A null plain value is kept as a parameter but yields no condition.
				dataMap.put(dataKey, dataVal);
			}
		}
		String target = source;
		// map 通配
		Map<String, Object> paramsMap = MapAs.of("where","");
		// Example: a=1 and b=2 with tagName WHERE give " WHERE a = :a AND b = :b", leading space
		// included; with no rendered condition where becomes the empty string.
		if(!dataList.isEmpty())
		{
			paramsMap = MapAs.of("where",String.format(" %1$s %2$s", tagName, dataList.stream().collect(Collectors.joining(" AND "))));
		}
		target = StringFormat.namedFormat(left, right, source, paramsMap);
		return new AbstractMap.SimpleEntry<>(target, dataMap);
	}
	
	/**
	 * 按 ${} 占位符格式化
	 * @param source 语句模板
	 * @return 格式化后的语句及参数
	 */
	public Map.Entry<String, Map<String, Object>> format(String source)
	{
		return format("${", "}", source);
	}
	
}
