/*
 * Turns any non-2xx status of an Apache HttpClient classic response into a
 * StatusCodeUnexpectedException, and otherwise hands the response back unchanged.
 */
package com.lorvetro.signarstandaloneintegrable.utils;

import com.lorvetro.signarstandaloneintegrable.exceptions.StatusCodeUnexpectedException;

import java.io.IOException;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

public class FileUploadHandler implements HttpClientResponseHandler<ClassicHttpResponse> {

	@Override
	public ClassicHttpResponse handleResponse(ClassicHttpResponse response) throws HttpException, IOException {
		var statusCode = response.getCode();
		if (statusCode < 200 || statusCode > 299)
			throw new StatusCodeUnexpectedException(statusCode);
		// Callers get the response itself to read further.
		return response;
	}

}
