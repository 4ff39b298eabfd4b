/*
 * Holds one certificate entry: where it lives (alias, store name and path, a store type code) and
 * its encoded bytes. The constructors only store what they are given. setEncoded is the path that
 * checks input: it copies a slice and re-encodes it as DER through the platform X.509 factory when
 * it parses. It then passes the bytes to decodeCertificate and validates them by building a
 * CertificateStore. Two entries are equal when store name and type match.
 */
package TalvoLio;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateData implements Cloneable {

  static public final byte[] EMPTY_BYTES = new byte[0];
  static public final int TYPE_DEFAULT = 0x00,
                          TYPE_FILE = 0x01,
                          TYPE_BLOB = 0x02;

  public String alias, storeName, storePath;
  public int storeType;
  public byte[] encoded;

  public CertificateData() {
    // The shorter constructors all end in the five-argument one, which fills the gaps with empty
    // strings, TYPE_DEFAULT and the shared EMPTY_BYTES.
    this("", "", "", TYPE_DEFAULT, EMPTY_BYTES);
  }

  public CertificateData(String storeName) {
    this("", storeName, "", TYPE_DEFAULT, EMPTY_BYTES);
  }

  public CertificateData(String storeName, int storeType) {
    this("", storeName, "", storeType, EMPTY_BYTES);
  }

  public CertificateData(String alias, String storeName, String storePath, int storeType) {
    this(alias, storeName, storePath, storeType, EMPTY_BYTES);
  }

  public CertificateData(String alias, String storeName, String storePath, int storeType, byte[] blobData) {
    this.alias = alias;
    this.storeName = storeName;
    this.storePath = storePath;
    this.storeType = storeType;
    // The array is kept by reference, not copied, so later changes by the caller show through.
    this.encoded = blobData;
  }

  public void setEncoded(byte[] blobData) {
    setEncoded(blobData, 0, blobData.length);
  }

  public void setEncoded(byte[] blobData, int offset, int len) {
    // Throws ArrayIndexOutOfBoundsException when offset plus len runs past the end of blobData.
    encoded = new byte[len];
    for (int i = 0; i < len; i++)
      encoded[i] = blobData[offset + i];
    encoded = normalizeCertificate(encoded);
    if (encoded.length == 0)
      encoded = null;
    encoded = decodeCertificate(encoded);
    validate(encoded);
  }

  public void validate(byte[] encoded) throws XmlException {
    try {
      new CertificateStore(encoded);
    }
    catch(XmlException e) {
      throw new XmlException(10280, "Error decoding certificate.");
    }
  }
 
  public static byte[] decodeCertificate(byte[] certificate) throws XmlException {
    return CertificateStore.decodePem(certificate, "CERTIFICATE", null);
  }

  /**
   * Any exception from parsing is swallowed, so input the X.509 factory rejects comes back
   * unchanged and is still handed to decodeCertificate.
   */
  private byte[] normalizeCertificate(byte[] certificate) {
    try {
      CertificateFactory f = CertificateFactory.getInstance("X.509");
      X509Certificate cert = (X509Certificate)
        f.generateCertificate(new ByteArrayInputStream(certificate));
      return cert.getEncoded();
    }
    catch(Exception e) {
      return certificate;
    }
  }

  public boolean equals(Object obj) {
    return obj instanceof CertificateData ?
    this.storeName.equals(((CertificateData)obj).storeName) &&
    this.storeType == ((CertificateData)obj).storeType : false;
  }

  /**
   * Shallow copy: the clone shares the encoded array with the original.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

}
