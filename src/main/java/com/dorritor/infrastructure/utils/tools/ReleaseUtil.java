/*
 * Closes a Closeable if it is not null. A failure while closing is reported on the console instead
 * of being thrown.
 */
package com.dorritor.infrastructure.utils.tools;

import java.io.Closeable;

public class ReleaseUtil {
	public static <T extends Closeable> void release(T target){
		if(target != null){
			try {
				target.close();
			} catch (Exception e) {
				String message = e.getMessage();
				if(message == null){
					message = "未知错误!";
				}
				System.out.println(String.format("执行关闭时发生错误:%1$s", message));
				e.printStackTrace();
			}
		}
	}
}
