package hds.hitrack.dfmon;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier which logs each verification
 * and leaves the decision to the platform's default verifier.<br>
 */
class LoggingHostnameVerifier
	implements HostnameVerifier
{
	/**
	 * The platform default is captured once, when the class loads; later changes to the default
	 * are not seen here.
	 */
	private static final HostnameVerifier platformVerifier =
		HttpsURLConnection.getDefaultHostnameVerifier();
	/* (non-Javadoc)
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	public boolean verify(
		String hostname, SSLSession session )
	{
		LogWriter.addEntry( 108,
			"HostnameVerifier.verify( " + hostname + ", " + session + " )" );
		return platformVerifier.verify( hostname, session );
	}
}
