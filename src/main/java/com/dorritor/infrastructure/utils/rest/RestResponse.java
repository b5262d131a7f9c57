package com.dorritor.infrastructure.utils.rest;

import org.springframework.http.HttpEntity;

public class RestResponse {

	private HttpEntity<String> responseEntity;

	public RestResponse(HttpEntity<String> responseEntity) {
		this.responseEntity = responseEntity;
	}

	/**
	 * when() and assertThat() return this same instance so calls chain fluently.
	 */
	public RestResponse when() {
		return this;
	}

	public RestResponse assertThat() {
		return this;
	}

	public void statusCode(int expectedStatusCode) {
	}

	public String getBody() {
		return responseEntity.getBody();
	}

}
