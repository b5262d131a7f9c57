/*
 * Static entry point that starts an Update builder for a named table.
 */
package com.dorritor.infrastructure.utils.statement;

import com.dorritor.infrastructure.utils.statement.update.Update;

/**
 * @描述: - 主体语句被封装为 Statement 对象
 *
 */
public class Statement
{

	public static Update updateOf(String tableName)
	{
		return Update.create(tableName);
	}
}
