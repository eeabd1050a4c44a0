package com.ixravan.migrator.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a file over HTTP.
 */
public class Downloader {

	/**
	 * GET the URL, following redirects, into the file. The body goes to a temporary file that is
	 * moved into place only once complete, so a failed download leaves no file that could be
	 * reused later. An answer that is not 2xx throws IOException.
	 */
	public static void download(String url, File file) throws IOException, InterruptedException {
		Path tmp = new File(file.getPath() + ".part").toPath();
		try {
			HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
			HttpResponse<Path> response = client.send(HttpRequest.newBuilder(URI.create(url)).build(),
					HttpResponse.BodyHandlers.ofFile(tmp));
			if (response.statusCode() / 100 != 2) {
				throw new IOException("Download of " + url + " failed with HTTP status " + response.statusCode());
			}
			Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(tmp);
		}
	}
}
