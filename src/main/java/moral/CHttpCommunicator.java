/*
 * Sends single GET or POST requests over HTTP and reports each outcome to an
 * IHttpCommunicateListener. send queues the work on a single-thread executor, so requests run one
 * at a time in submission order. doSend builds a fresh client that uses the given timeout for both
 * connecting and reading, applies the headers, and reads the body as UTF-8 only for a 200 reply. A
 * request that cannot be built, or an IOException, is reported through onTimedOut. Otherwise
 * onHttpResponse receives the status code and the body.
 */
package moral;

import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import moral.http.CEncodedHostHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class CHttpCommunicator
{
	/**
	 * Returns null when the URI's host type is unknown or the UTF-8 body entity cannot be made.
	 * Any method other than exactly POST or GET throws IllegalArgumentException; the comparison is
	 * case-sensitive, so post is rejected. A null body on POST sends no entity.
	 */
	private HttpRequestBase	createHttpRequest( final String requestMethod, final CURI requestTarget, final String requestBody )
	{
		HttpRequestBase	request = null;

		if ( requestTarget.hostType() == CURI.EHostType.UNKNOWN )
		{
			CLog.d( "Host of URI is unknown." );
			request = null;
		}
		else if ( "POST".equals( requestMethod ) )
		{
			try
			{
				String requestTargetForHttpRequest = requestTarget.toStringForHttpRequest();
				final HttpPost	httpPost = new HttpPost( requestTargetForHttpRequest );
				request = httpPost;
				if ( requestBody != null )
				{
					httpPost.setEntity( new StringEntity( requestBody,"UTF-8" ) );
				}
			}
		    catch ( UnsupportedCharsetException e )
			{
		    	CLog.e( e.getMessage(), e );
		    	request = null;
			}
		}
		else if ( "GET".equals( requestMethod ) )
		{
			String requestTargetForHttpRequest = requestTarget.toStringForHttpRequest();
			request = new HttpGet( requestTargetForHttpRequest );
		}
		else
		{
			throw new IllegalArgumentException( "Request method not supported. (" + requestMethod + ")" );
		}

		return request;
	}

	private void	doSend(
			final String requestMethod,
			final String requestDestinationURL,
			final Map<String,String> requestHeaders,
			final String requestBody,
			final int timeoutTimeMilliSec,
			final IHttpCommunicateListener listener
	)
	{
		HttpClient httpClient = null;
		boolean responded = false;
		int responseCode = 0;
		String contentStr = "";
		try
		{
			// A new client is created for each request and shut down in the finally block, so no
			// connection carries over between requests.
			httpClient = new CEncodedHostHttpClient();
			final HttpParams	params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout( params, timeoutTimeMilliSec );
			HttpConnectionParams.setSoTimeout( params, timeoutTimeMilliSec );
			CLog.v( "Creating HttpRequest to " + requestDestinationURL );
			HttpRequestBase ongoingHttpReuest = null;
			ongoingHttpReuest = createHttpRequest( requestMethod, CURI.create( requestDestinationURL ), requestBody );
			// A request that cannot be built is reported as a timeout. responded stays false, so
			// onHttpResponse is not called for it.
			if ( 	ongoingHttpReuest == null )
			{
				CLog.d( "Failed to create HttpRequest." );
				listener.onTimedOut();
			}
			else
			{
				if ( requestHeaders != null )
				{
					for ( Map.Entry<String, String> entry : requestHeaders.entrySet() )
					{
						ongoingHttpReuest.setHeader( entry.getKey(), entry.getValue() );
					}
				}
				CLog.v( "Sending request to " + requestDestinationURL );
				CLog.v( "ConnectionTimeout(milli second): " + HttpConnectionParams.getConnectionTimeout( params ) );
				CLog.v( "SoTimeout(milli second): " + HttpConnectionParams.getSoTimeout( params ) );
				HttpResponse	response = null;
				response = httpClient.execute( ongoingHttpReuest );
				responseCode = response.getStatusLine().getStatusCode();
				CLog.v( "HTTP status coce: " + responseCode );
				// Only a 200 reply has its body read. A 404, for example, still reaches
				// onHttpResponse, with responseCode 404 and contentStr empty.
				if ( responseCode == HttpStatus.SC_OK )
				{
					HttpEntity responseEntity = response.getEntity();
					if ( responseEntity != null )
					{
						contentStr = EntityUtils.toString( responseEntity, "UTF-8" );
						responseEntity.consumeContent();
						ongoingHttpReuest.abort();
					}
				}

				responded = true;
			}
		}
		catch ( IOException e )
		{
			CLog.w( e.getMessage() );
			listener.onTimedOut();
		}
		finally
		{
			if ( httpClient != null )
			{
				httpClient.getConnectionManager().shutdown();
			}
		}

		// the response is reported after the connection has been shut down
		if ( responded )
		{
			listener.onHttpResponse( responseCode, contentStr );
		}
	}

	// fields
	private final ExecutorService	mExecutor = Executors.newSingleThreadExecutor();

	// methods
	void	send( final String requestMethod, final String requestDestinationURL, final Map<String,String> requestHeaders,
			final String requestBody, final int timeoutTimeMilliSec, final IHttpCommunicateListener listener
	)
	{
		// Returns at once. The single executor thread runs requests strictly one after another, so
		// a slow request delays every later one, and all listener callbacks run on that thread.
		mExecutor.execute(
				new Runnable()
				{
					@Override
					public void run()
					{
						doSend( requestMethod, requestDestinationURL, requestHeaders, requestBody, timeoutTimeMilliSec, listener );
					}
				}
		);
	}
}
