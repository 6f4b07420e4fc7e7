/*
 * Sends every WebDAV request through one DefaultHttpClient shared by all calls, so parameters and
 * credentials set through the two setters apply to each later request. execute throws
 * HttpResponseException on any status outside 200..299. list sends an allprop PROPFIND with the
 * given Depth and walks the multistatus reply node by node with Simple XML. It builds one
 * DavResource for each response element that has an href, resolving that href against the request
 * URL.
 */
package moral.sardine.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import moral.sardine.DavResource;
import moral.sardine.Sardine;
import moral.sardine.logger.Logger;
import moral.sardine.logger.LoggerFactory;
import moral.sardine.model.Prop;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeBuilder;

/** The WebDAV client stand-in over httpclient's DefaultHttpClient (see Sardine). */
public class SardineImpl implements Sardine {
	private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

	private final DefaultHttpClient mClient = new DefaultHttpClient();

	private static final class HttpPropFind extends HttpEntityEnclosingRequestBase {
		HttpPropFind(final String url) {
			setURI(URI.create(url));
		}

		@Override
		public String getMethod() {
			return "PROPFIND";
		}
	}

	@Override
	public HttpParams getHttpParams() {
		return mClient.getParams();
	}

	@Override
	public void setCredentialsProvider(final CredentialsProvider credentialsProvider) {
		mClient.setCredentialsProvider(credentialsProvider);
	}

	private static void log(final String message) {
		final Logger logger = LoggerFactory.getLogger();
		if (logger != null) {
			logger.debug(message);
		}
	}

	/**
	 * Executes the request; a non-2xx status releases the connection and throws.
	 */
	private HttpEntity execute(final HttpRequestBase request) throws IOException {
		log(request.getMethod() + " " + request.getURI());
		final HttpResponse response = mClient.execute(request);
		final int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
		return response.getEntity();
	}

	@Override
	public void delete(final String url) throws IOException {
		EntityUtils.consumeQuietly(execute(new HttpDelete(url)));
	}

	@Override
	public InputStream get(final String url) throws IOException {
		return execute(new HttpGet(url)).getContent();
	}

	@Override
	public InputStream get(final String url, final Map<String, String> headers) throws IOException {
		final HttpGet request = new HttpGet(url);
		for (final Map.Entry<String, String> header : headers.entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
		return execute(request).getContent();
	}

	/**
	 * Of each response, the props of the propstats with a 2xx status are merged into one.
	 */
	@Override
	public <T extends Prop> List<DavResource<T>> list(final String url, final int depth, final Class<T> propClass) throws IOException {
		final HttpPropFind request = new HttpPropFind(url);
		request.setHeader("Depth", Integer.toString(depth));
		request.setEntity(new StringEntity(PROPFIND_BODY, "UTF-8"));
		request.setHeader("Content-Type", "text/xml; charset=utf-8");
		final HttpEntity entity = execute(request);
		final List<DavResource<T>> resources = new ArrayList<DavResource<T>>();
		final InputStream in = entity.getContent();
		try {
			final Persister persister = new Persister();
			final InputNode multistatus = NodeBuilder.read(in);
			final URI base = URI.create(url);
			for (InputNode response = multistatus.getNext(); response != null; response = multistatus.getNext()) {
				if (!"response".equals(response.getName())) {
					response.skip();
					continue;
				}
				String href = null;
				T prop = null;
				for (InputNode child = response.getNext(); child != null; child = response.getNext()) {
					if ("href".equals(child.getName())) {
						href = child.getValue().trim();
					} else if ("propstat".equals(child.getName())) {
						T statProp = null;
						String status = "";
						for (InputNode part = child.getNext(); part != null; part = child.getNext()) {
							if ("prop".equals(part.getName())) {
								statProp = persister.read(propClass, part, false);
							} else if ("status".equals(part.getName())) {
								status = part.getValue().trim();
							} else {
								part.skip();
							}
						}
						if (statProp != null && status.matches("HTTP/\\S+ 2\\d\\d.*")) {
							if (prop == null) {
								prop = statProp;
							} else {
								prop.mergeTo(statProp);
							}
						}
					} else {
						child.skip();
					}
				}
				if (href != null) {
					resources.add(new DavResource<T>(base.resolve(href), prop));
				}
			}
		} catch (final Exception e) {
			throw new XMLSerializeException(e);
		} finally {
			in.close();
		}
		return resources;
	}
}
