package com.dorritor.infrastructure.utils.string;

/**
 * Called once per closed placeholder; index counts only those, from zero.
 */
public interface FormatFunction {

	/**
	 * 执行格式化操作
	 * @param index  数组以内的下标值
	 * @param source 待处理数据
	 * @return 处理后的数据全量
	 */
	String apply(int index,String source);
}
