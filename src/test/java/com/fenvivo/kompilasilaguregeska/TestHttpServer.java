package com.fenvivo.kompilasilaguregeska;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An HTTP server on this machine for the tests: each path answers with a status, a content type and
 * a body.
 */
public class TestHttpServer implements AutoCloseable
{
	private final HttpServer server;

	public TestHttpServer() throws IOException
	{
		this(0);
	}

	/**
	 * On the given port; 8765 is the one the playlists' arrays name.
	 */
	public TestHttpServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.start();
	}

	/** The remote host that the arrays name, on this machine, serving stubs/remote. */
	public static TestHttpServer remoteHost(boolean withFeed) throws IOException
	{
		TestHttpServer server = new TestHttpServer(8765);
		for (String file : new String[] {"song.wav", "live.wav", "episode1.wav", "episode2.wav", "7.html"})
		{
			server.serve("/" + file, 200, "audio/x-wav", Files.readAllBytes(Paths.get("stubs/remote", file)));
		}
		if (withFeed)
		{
			server.serve("/feed.xml", 200, "application/rss+xml", Files.readAllBytes(Paths.get("stubs/remote/feed.xml")));
		}
		return server;
	}

	public TestHttpServer serve(String path, int status, String contentType, byte[] body)
	{
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return this;
	}

	public TestHttpServer serve(String path, int status, String contentType, String body)
	{
		return serve(path, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public TestHttpServer serve(String path, HttpHandler handler)
	{
		server.createContext(path, handler);
		return this;
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		server.stop(0);
	}
}
