/*
 * Replaces placeholders delimited by caller-chosen open and close tokens. Each placeholder's inner
 * text and its zero-based position go to a callback, and the result is spliced in. indexFormat
 * fills placeholders by position from an argument array, and namedFormat fills them by key from a
 * map. A backslash before either token makes that token literal, and an open token with no
 * matching close is copied unchanged.
 */
package com.dorritor.infrastructure.utils.string;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringFormat {
	private static final Logger log = LoggerFactory.getLogger(StringFormat.class);
	
	/**
	 * Returns "" for null or empty input, and the message itself when no open token occurs.
	 * argsIndex counts only completed placeholders, not escaped or unterminated ones.
	 */
	static String parseHolderObject(String openToken,String closeToken,String message,final FormatFunction callback){
		int argsIndex = 0;
		if(message == null || message.isEmpty()){
			return "";
		}
		char[] src = message.toCharArray();
		int offset = 0;
	    int start = message.indexOf(openToken, offset);
	    if(start == -1){
	      return message;
	    }
	    StringBuilder builder = new StringBuilder(); 
	    StringBuilder expression = null;
	    while (start > -1) {
	      // Drops the backslash, emits the open token as plain text, then resumes scanning after
	      // it.
	      if (start > 0 && src[start - 1] == '\\') {
	        builder.append(src, offset, start - offset - 1).append(openToken);
	        offset = start + openToken.length();
	      } else {
	        if (expression == null) {
	          expression = new StringBuilder();
	        } else {
	          expression.setLength(0);
	        }
	        builder.append(src, offset, start - offset);
	        offset = start + openToken.length();
	        int end = message.indexOf(closeToken, offset);
	        while (end > -1) {
	          if (end > offset && src[end - 1] == '\\') {
	            // this close token is escaped. remove the backslash and continue.
	            expression.append(src, offset, end - offset - 1).append(closeToken);
	            offset = end + closeToken.length();
	            end = message.indexOf(closeToken, offset);
	          } else {
	            expression.append(src, offset, end - offset);
	            offset = end + closeToken.length();
	            break;
	          }
	        }
	        // With no close token, the rest of the message from the open token onward is kept
	        // verbatim and the scan stops.
	        if (end == -1) {
	          // close token was not found.
	          builder.append(src, start, src.length - start);
	          offset = src.length;
	        } else {
	        	String original = expression.toString();
	        	log.debug("original value:{}",original);
	        	String value = original;
	        	if(callback != null){
	        		// A null callback leaves the inner text in place, so only the tokens
	        		// themselves are removed.
	        		value = callback.apply(argsIndex, original);
	        	}
	        	log.debug("original value:{} target value:{}",original,value);
	            builder.append(value);
	            offset = end + closeToken.length();
	            argsIndex++;
	        }
	      }
	      start = message.indexOf(openToken, offset);
	    }
	    if (offset < src.length) {
	      builder.append(src, offset, src.length - offset);
	    }
		return builder.toString();
	}
	
	/**
	 * 依索引下标scanf数组
	 * @param openToken
	 * @param closeToken
	 * @param message
	 * @param args
	 * @return
	 */
	public static String indexFormat(String openToken,String closeToken,String message,final String...args){
		// Positions past the last argument keep their inner text without tokens, and null
		// arguments become empty. For example indexFormat("{","}","a{x}b{y}","1") gives "a1by".
		String response = parseHolderObject(openToken, closeToken, message, (index,source)->{
			String value = index > args.length - 1 ? 
								 source : 
								args[index] == null ? 
								"" : 
								args[index].toString();
			return value;
		});
		return response;
	}
	
	public static String namedFormat(String message,final Map<String,Object> nameMap){
		return namedFormat("{","}",message,nameMap);
	}
	
	public static String namedFormat(String openToken,String closeToken,String message,final Map<String,Object> nameMap){
		String response = parseHolderObject(openToken, closeToken, message, (index,source)->{
			// A key absent from the map yields its inner text with the tokens stripped, and a key
			// mapped to null yields "".
			if(nameMap.containsKey(source)){
				Object value = nameMap.get(source);
				return value == null ? "" : value.toString();
			}
			return source;
		});
		return response;
	}
}
