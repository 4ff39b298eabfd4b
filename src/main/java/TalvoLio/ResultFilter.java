package TalvoLio;

public class ResultFilter implements DataCallbackListener
{
	private StringBuffer buffer = new StringBuffer();
	public byte[] data;
	public String subjectFilter = "";
	public String issuerFilter = "";
	public String hostFilter = "";
	public String fingerprintFilter = "";
	public String subject = "";
	public String issuer = "";
	public String host = "";
	public String label = "";

	/**
	 * Clears only the status text. Filters and the last captured certificate details stay.
	 */
	public void reset()
	{
		buffer = new StringBuffer();
	}

	public String getText()
	{
		return buffer.toString();
	}

	/**
	 * The certificate details are stored on every call, before any filter decides, so they reflect
	 * the last certificate seen even if it was rejected.
	 */
	public void onData(
			byte[] data,
			String host,
			String subject,
			String issuer,
			boolean[] accept)
	{
		this.data = data;
		this.host = host;
		this.subject = subject;
		this.issuer = issuer;

		// This method only ever sets accept to true. An earlier acceptance stands and is never
		// revoked.
		if (accept[0]) return;
		// With no filter set, the decision is left unchanged instead of accepting everything.
		if (subjectFilter.length() == 0 && issuerFilter.length() == 0 &&
				hostFilter.length() == 0 && fingerprintFilter.length() == 0)
			return;

		// Every non-empty filter must match exactly. The fingerprint is checked last because it
		// requires parsing the certificate, and a parse failure counts as a mismatch.
		if (hostFilter.length() != 0 && !hostFilter.equals(host)) return;
		if (subjectFilter.length() != 0 && !subjectFilter.equals(subject)) return;
		if (issuerFilter.length() != 0 && !issuerFilter.equals(issuer)) return;
		if (fingerprintFilter.length() != 0)
		{
			try
			{
				CertificateStore cert = new CertificateStore(data);
				if (!fingerprintFilter.equals(cert.getPolicyId())) return;
			}
			catch (XmlException xe)
			{
				return;
			}
		}
		accept[0] = true;
	}

	public void onStatus(String message)
	{
		buffer.append(message + "\r\n");
	}
}
