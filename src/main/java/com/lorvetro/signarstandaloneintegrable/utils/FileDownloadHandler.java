/*
 * Saves an HTTP response body to a file with the java.net.http client, but rejects any status
 * outside 200–299 before the body is read.
 */
package com.lorvetro.signarstandaloneintegrable.utils;

import com.lorvetro.signarstandaloneintegrable.exceptions.StatusCodeUnexpectedException;

import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.HttpResponse.BodySubscriber;
import java.net.http.HttpResponse.ResponseInfo;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public class FileDownloadHandler implements BodyHandler<Path> {

	private final Path path;
	private final OpenOption[] openOptions;

	public FileDownloadHandler(Path path, OpenOption... openOptions) {
		this.path = path;
		this.openOptions = openOptions;
	}

	@Override
	public BodySubscriber<Path> apply(ResponseInfo responseInfo) {
		var statusCode = responseInfo.statusCode();
		// The check runs as soon as the headers arrive, so an error response's body is never
		// written to the file.
		if (statusCode < 200 || statusCode > 299)
			throw new StatusCodeUnexpectedException(statusCode);
		return BodyHandlers.ofFileDownload(path, openOptions).apply(responseInfo);
	}

}
