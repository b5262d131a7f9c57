package com.dorritor.infrastructure.utils.statement;

import com.google.common.base.Joiner;
import com.dorritor.infrastructure.utils.string.ParserUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public abstract class StatementParserHandler
{

	private static final Logger log = LoggerFactory.getLogger(StatementParserHandler.class);

	private static final boolean[] separatorIndex = new boolean[128];

	private static final char[] separatorArray = new char[] {
			',',';','"','>','<','/','?',
			'\'', '{', '}', '[', ']', '(', ')',
			'!', '@', '#', '%', '^', '&', '*',
			'+', '-','=','\\','`','~'
	};


	private static boolean isSeparator(char c)
	{

		for ( char ch: separatorArray)
		{
			if(ch == c)
				return true;
		}

		 return false;
	}

	/**
	 * 参数分隔符 + 空格 + 标点符号判断.
	 *
	 * @param c the c
	 * @return boolean boolean
	 */
	private static boolean isParameterSeparator(char c)
	{
		// '-' is a separator, so ":user-id" yields the name "user"; '_', '.', '$' and ':' do
		// not end a name, so ":user_id" yields "user_id".
		return (c < 128 && separatorIndex[c]) || Character.isWhitespace(c) || isSeparator(c);
	}

	/**
	 * 解析SQL语句中变量，返回Set<String>.
	 *
	 * @param statement 需要格式化的语句.
	 * @return 返回解析出来的关键字.
	 */
	private Set<String> parseStatement(String statement)
	{
		// Repeated names collapse into one because a Set is returned.
		Assert.notNull(statement, "statement must not be null");

		Set<String> response = new HashSet<>();

		// 语句转化为数组,因为需要下标处理
		char[] charArray = statement.toCharArray();

		//解析关键字,先找 ":"字符,然后找到后面的分隔符,中间部分为参数名
		int i = 0;

		while (i < charArray.length)
		{
			char c = charArray[i];

			//遍历开始
			if (c == ':')
			{ // Parameter prefix found

				int j = i + 1;
				/* 过滤 :: */
				if (c == ':' && j < charArray.length && charArray[j] == ':')
				{
					//跳过 "::" 两个字符
					i += 2;
					continue; // Skip "::" -> PostgreSQL cast and other unnamed JDBC placeholders.
				}
				String parameter = null;
				//字符串遍历
				while (j < charArray.length && !isParameterSeparator(charArray[j]))
				{
					j++;
				}

				// A ':' followed directly by a separator or the end of the text yields no name.
				if (j - i > 1)
				{
					parameter = statement.substring(i + 1, j);
					//保存,参数
					response.add(parameter);
				}
				// Resumes at the separator so the next pass examines it, for example a following
				// ':'.
				i = j - 1;
			}
			//继续
			i++;
		}
		return response;
	}



	/**
	 * 校验语句中的参数是否都有非空值.
	 *
	 * @param source 语句片段
	 * @param paramsMap 参数
	 * @return 参数都满足时返回原语句,否则返回空串
	 */
	public String getIdentify(String source, Map<String, Object> paramsMap)
	{
		// param keys
		Set<String> paramsSet = parseStatement(source);

		// 判断参数是否满足
		for (String name: paramsSet)
		{
			// Every name must be present with a non-null value whose text is non-empty, or the
			// whole fragment becomes empty. A fragment without names is kept unchanged.
			if(paramsMap.containsKey(name))
			{
				Object value = paramsMap.get(name);
				if(value == null) return "";

				if(StringUtils.isEmpty(value.toString())) return "";
			}
			else
			{
				// 参数不存在，则返回 空串
				return "";
			}
		}

		return source;
	}


	/**
	 * 处理语句中的 ${...} 片段, 片段中的参数不满足时去掉该片段.
	 *
	 * @param statement the statement
	 * @param paramsMap the params map
	 * @return the target sql
	 */
	public String getTargetSQL(String statement, Map<String, Object> paramsMap)
	{
		List<String> identifyList = new ArrayList<>();

		// Only the first key of nameMap is recorded, for the log. The result comes from checking
		// keyCode against paramsMap, and an empty nameMap gives an empty string.
		final BiFunction<String, Map<String,String>, String> biFunction = (keyCode,
				nameMap) -> {

			Iterator<String> iterator = nameMap.keySet().iterator();
			if(iterator.hasNext())
			{
				//记录,签名
				String identify = iterator.next();
				identifyList.add(identify);
				//校验
				identify = getIdentify(keyCode, paramsMap);
				return identify;
			}
			return "";
		};

		Map<String,String> parserMap = new HashMap<>();
		// Each parameter name maps to itself.
		paramsMap.keySet().forEach(name->{
			parserMap.put(name, name);
		});

		// 解析模板中的 ${...} 片段
		String response = ParserUtils.parseHolder("${", "}", statement, biFunction, parserMap);

		log.info("source:{} target:{} identify:{}", statement, response, Joiner.on(",").join(identifyList));
		// 处理完成,返回 语句
		return response;
	}

}
