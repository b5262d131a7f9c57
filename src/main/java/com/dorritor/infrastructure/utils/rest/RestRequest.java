/*
 * Collects parameters, extra headers and an optional content type through chained setters, then
 * passes itself to a RestSender via when(), which reads the values back through the getters.
 */
package com.dorritor.infrastructure.utils.rest;

import java.util.LinkedHashMap;
import java.util.Map;

public class RestRequest {
	/**
	 * Insertion-ordered; a repeated name keeps its first position but takes the newer value.
	 */
	private Map<String, Object> paramsMap = new LinkedHashMap<String, Object>();
	private Map<String, String> headerMap = new LinkedHashMap<String, String>();
	private String contentType;

	public RestRequest param(String paraName, Object paraValue) {
		paramsMap.put(paraName, paraValue);
		return this;
	}

	public RestRequest header(String headerName, String headerValue) {
		headerMap.put(headerName, headerValue);
		return this;
	}

	public RestRequest contentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public RestSender when() {
		return new RestSender(this);
	}

	public Map<String, Object> getParamsMap() {
		return paramsMap;
	}

	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public String getContentType() {
		return contentType;
	}

}
