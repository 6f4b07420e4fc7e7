package moral.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * An HttpClient that also takes URIs whose IPv6 host carries an encoded zone, such as
 * "http://[fe80::1%252]:80/", and connects to that scoped address.
 */
public class CEncodedHostHttpClient extends DefaultHttpClient {

	@Override
	public CloseableHttpResponse execute(final HttpUriRequest request, final HttpContext context) throws IOException {
		final URI uri = request.getURI();
		final String host = uri.getHost();
		if (host != null && host.startsWith("[") && host.contains("%25")) {
			final String decodedHost = host.substring(1, host.length() - 1).replace("%25", "%");
			final HttpHost target = new HttpHost(InetAddress.getByName(decodedHost), host, uri.getPort(), uri.getScheme());
			return execute(target, request, context);
		}
		return super.execute(request, context);
	}
}
