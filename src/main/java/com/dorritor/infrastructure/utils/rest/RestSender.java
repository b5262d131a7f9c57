/*
 * Sends the values gathered in RestRequest over a new RestTemplate on each call and wraps the
 * reply in a RestResponse. GET calls force a form-urlencoded content type, POST calls use the
 * request's content type or JSON, and both add the request's headers. Only post uses the request's
 * parameters, as URI template variables; get takes query values as an argument and submitForm uses
 * its own map.
 */
package com.dorritor.infrastructure.utils.rest;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

public class RestSender {

	private RestRequest request;

	public RestSender(RestRequest request) {
		super();
		this.request = request;
	}

	/**
	 * Falls back to the raw value if encoding throws, so that value then goes out unencoded;
	 * otherwise spaces become + and & becomes %26.
	 */
	private String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF8");
		} catch (Exception e) {
			return value;
		}
	}

	public RestResponse get(String remoteURL, Map<String, Object> paramsMap) {
		if ((paramsMap != null) && (!paramsMap.isEmpty())) {
			String value = paramsMap.entrySet().stream()
					.map(p -> p.getKey() + "=" + encode(p.getValue().toString())).collect(Collectors.joining("&"));

			if (remoteURL.indexOf("?") > 0) {
				remoteURL = String.format("%1$s&%2$s", remoteURL, value);
			} else {
				remoteURL = String.format("%1$s?%2$s", remoteURL, value);
			}

		}

		System.out.println(String.format("GET %1$s", remoteURL));
		return get(remoteURL);
	}

	public RestResponse get(String remoteURL) {
		HttpHeaders headers = new HttpHeaders();
		MediaType type = MediaType.parseMediaType("application/x-www-form-urlencoded");
		headers.setContentType(type);
		// Caller headers are added after the default content type, so a Content-Type entry here
		// joins it rather than replacing it.
		request.getHeaderMap().forEach(headers::add);

		RestTemplate template = new RestTemplate();

		// Send request with GET method, and headers. The URL is sent as given, so values that
		// get(url, map) encoded are not encoded a second time.
		ResponseEntity<String> responseEntity = template.exchange(URI.create(remoteURL), HttpMethod.GET, new HttpEntity<String>(headers), String.class);

		return new RestResponse(responseEntity);
	}

	public RestResponse post(String remoteURL) {
		return post(remoteURL, "");
	}

	public RestResponse post(String remoteURL, JSONObject entity) {
		return post(remoteURL, entity.toJSONString());
	}

	public RestResponse post(String remoteURL, String entity) {
		HttpHeaders headers = new HttpHeaders();

		// A blank content type counts as unset and falls back to JSON; an unparsable one makes
		// parseMediaType throw.
		if (StringUtils.hasText(request.getContentType())) {
			MediaType type = MediaType.parseMediaType(request.getContentType());
			headers.setContentType(type);
		} else {
			MediaType type = MediaType.parseMediaType("application/json; charset=UTF-8");
			headers.setContentType(type);
		}

		if (request.getHeaderMap() != null && request.getHeaderMap().size() > 0) {

			Set<Map.Entry<String, String>> entrySet = request.getHeaderMap().entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				headers.add(entry.getKey(), entry.getValue());
			}
		}

		HttpEntity<String> postEntity = new HttpEntity<String>(entity, headers);

		RestTemplate template = new RestTemplate();
		// Send request with POST method, and headers.
		ResponseEntity<String> responseEntity = null;
		if (request.getParamsMap() != null && request.getParamsMap().size() > 0) {
			responseEntity = template.postForEntity(remoteURL, postEntity, String.class, request.getParamsMap());
		} else {
			responseEntity = template.postForEntity(remoteURL, postEntity, String.class);
		}

		return new RestResponse(responseEntity);
	}

	public RestResponse submitForm(String url, Map<String, String> params) {
		RestTemplate template = new RestTemplate();

		MultiValueMap<String, String> valueMap = new LinkedMultiValueMap<String, String>();
		// Each entry becomes one form field; the request's own headers, content type and
		// parameters are not sent here.
		params.entrySet().forEach(p -> valueMap.add(p.getKey(), p.getValue()));

		// 以表单的方式提交
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

		HttpEntity<MultiValueMap<String, String>> formEntity = new HttpEntity<MultiValueMap<String, String>>(valueMap,
				headers);

		// RestTemplate's default handler throws on 4xx and 5xx.
		ResponseEntity<String> entity = template.postForEntity(url, formEntity, String.class);

		return new RestResponse(entity);
	}
}
