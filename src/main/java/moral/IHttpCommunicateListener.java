/*
 * Callback for an HTTP exchange: the response code and body, or a timeout.
 */
package moral;

interface IHttpCommunicateListener
{
	public void onHttpResponse(int responseCode_, String responseBody_);

	public void onTimedOut();
}
