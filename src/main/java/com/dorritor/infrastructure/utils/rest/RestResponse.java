/*
 * Wraps the response returned by RestSender so callers can read the body or assert the HTTP status
 * in a fluent chain.
 */
package com.dorritor.infrastructure.utils.rest;

import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;

public class RestResponse {

	private HttpEntity<String> responseEntity;

	public RestResponse(HttpEntity<String> responseEntity) {
		this.responseEntity = responseEntity;
	}

	/**
	 * when() and assertThat() only return this, so a chain reads like a sentence.
	 */
	public RestResponse when() {
		return this;
	}

	public RestResponse assertThat() {
		return this;
	}

	public void statusCode(int expectedStatusCode) {
		// RestSender always hands in a ResponseEntity, which carries the status.
		int statusCode = ((ResponseEntity<?>) responseEntity).getStatusCodeValue();
		if (statusCode != expectedStatusCode) {
			throw new AssertionError(String.format("期望状态码:%1$d 实际状态码:%2$d", expectedStatusCode, statusCode));
		}
	}

	public String getBody() {
		return responseEntity.getBody();
	}

}
