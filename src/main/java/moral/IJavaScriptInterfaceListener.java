/*
 * Callbacks reporting whether the JavaScript interface initialized, with a failure reason.
 */
package moral;

interface IJavaScriptInterfaceListener
{
	void onJavascriptInterfaceInitialized();
	void onJavascriptInterfaceInitializationFailed(String reason_);
}
