// Stands in for the Google Drive file host, which no machine here reaches: an HTTP server on
// 127.0.0.1 that answers a request with the bytes of the file named by its "id" parameter, from
// the folder it is given, and 404 when there is none. Tests point AudioPaths.googleDriveUrl at it.
package filehost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DriveServer {

	private final HttpServer server;

	public DriveServer(File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			File file = null;
			String query = exchange.getRequestURI().getQuery();
			for (String parameter : query == null ? new String[0] : query.split("&")) {
				if (parameter.startsWith("id="))
					file = new File(folder, parameter.substring(3));
			}
			if (file != null && file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	/** The start of a file's download URL, for AudioPaths.googleDriveUrl. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/uc?authuser=0&id=";
	}

	public void stop() {
		server.stop(0);
	}
}
