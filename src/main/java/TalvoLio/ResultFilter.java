package TalvoLio;

public class ResultFilter implements DataCallbackListener
{
	private StringBuffer buffer = new StringBuffer();
	public byte[] data;
	public String subjectFilterValue = "";
	public String issuerFilterValue = "";
	public String hostFilterValue = "";
	public String fingerprintFilterValue = "";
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
		if (subjectFilterValue.length() == 0 && issuerFilterValue.length() == 0 &&
				hostFilterValue.length() == 0 && fingerprintFilterValue.length() == 0)
			return;

		// Every non-empty filter must match exactly. The fingerprint is checked last because it
		// requires parsing the certificate, and a parse failure counts as a mismatch.
		if (hostFilterValue.length() != 0 && !hostFilterValue.equals(host)) return;
		if (subjectFilterValue.length() != 0 && !subjectFilterValue.equals(subject)) return;
		if (issuerFilterValue.length() != 0 && !issuerFilterValue.equals(issuer)) return;
		if (fingerprintFilterValue.length() != 0)
		{
			try
			{
				CertificateStore cert = new CertificateStore(data);
				// The fingerprint is the MD5 digest of the encoded certificate, in lower-case hex.
				String fingerprint = StringUtil.bytesToString(StringUtil.hash(8, StringUtil.hash(6, cert.getEncodedCertificate())));
				if (!fingerprintFilterValue.equals(fingerprint)) return;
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
