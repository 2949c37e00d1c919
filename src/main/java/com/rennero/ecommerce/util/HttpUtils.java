package com.rennero.ecommerce.util;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * HTTP calls to the outside services.
 */
public class HttpUtils {

	/**
	 * A GET that carries a JSON body (as the SAM look-ups take it), with the given headers (may be
	 * null). The answer's body is returned whatever its status.
	 */
	public static HttpResponse doGetRequest(String url, Map<String, String> headers, String body) throws IOException {
		EntityEnclosingMethod get = new EntityEnclosingMethod(url) {
			@Override
			public String getName() {
				return "GET";
			}
		};
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				get.setRequestHeader(header.getKey(), header.getValue());
			}
		}
		if (body != null) {
			get.setRequestEntity(new StringRequestEntity(body, "application/json", "UTF-8"));
		}
		try {
			new HttpClient().executeMethod(get);
			return new HttpResponse(get.getResponseBodyAsString());
		} finally {
			get.releaseConnection();
		}
	}
}
