package moral.sardine;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import moral.sardine.model.Prop;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.params.HttpParams;

/**
 * Stand-in for the WebDAV client the moral library was built on: the calls CMailboxAccesser,
 * CDocument and CMailboxProp make, over Apache httpclient and Simple XML. A status other than
 * 2xx throws org.apache.http.client.HttpResponseException with that status.
 */
public interface Sardine {
	HttpParams getHttpParams();

	void setCredentialsProvider(CredentialsProvider credentialsProvider);

	void delete(String url) throws IOException;

	InputStream get(String url) throws IOException;

	InputStream get(String url, Map<String, String> headers) throws IOException;

	/**
	 * PROPFIND with the given Depth; each response's props are read into propClass.
	 */
	<T extends Prop> List<DavResource<T>> list(String url, int depth, Class<T> propClass) throws IOException;
}
