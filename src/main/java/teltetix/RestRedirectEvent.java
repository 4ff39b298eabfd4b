package teltetix;

import java.util.EventObject;

/**
 * Event object for one redirect; the handler reads location and may change accept to decide
 * whether the redirect is followed.
 */
public class RestRedirectEvent extends EventObject {
	/**
	 * Fields start at null or false until the component fills them before raising the event.
	 */
	public RestRedirectEvent(Object source) { super(source); }
	/**
	 * Parameter supplying the URL that the &lt;b&gt;Redirection&lt;/b&gt;
event handler received from the server.
	 */
	public String location = null;
	/**
	 * This parameter indicates whether the redirect should be followed.
If the URL is secure and the REST component is expecting a non-secure URL,
or if the URL is non-secure and the REST component is expecting a secure
URL, TelteTix JAVA will automatically set this parameter to &lt;i&gt;0&lt;/i&gt;. Otherwise,
the default value is &lt;i&gt;1&lt;/i&gt; (indicating that the redirect should be followed).

This parameter will automatically be set to &lt;i&gt;0&lt;/i&gt; if the new URL specified in location matches any of the URLs that were already redirected to, ensuring that the component does not enter a redirect loop.


You can also set this parameter to &lt;i&gt;0&lt;/i&gt; to prevent the component from being redirected to a different URL.
	 */
	public boolean accept = false;
}
