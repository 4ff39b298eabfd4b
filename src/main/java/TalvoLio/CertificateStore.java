/*
 * Holds one X.509 certificate and, where available, its private key, read from a JKS or PKCS#12
 * key store (a file path or in-memory bytes) or from PEM key text or a PEM file. loadStore opens
 * the source and records its type, data, password and provider. loadCertificate then picks a
 * key-entry certificate by subject text or by encoded bytes. For PEM sources, decodePem cuts out
 * the marked block and decrypts it when the block carries a DES-EDE3-CBC Proc-Type/DEK-Info
 * header; the RSA or DSA key bytes are kept together with their PEM label. The getters read from
 * the loaded certificate and return "" or 0 when none is loaded. setPassword and setSubject
 * trigger loading, so the store type, data and provider must be set before them.
 */
package TalvoLio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

public class CertificateStore extends BaseStore implements Cloneable {

    /**
     * Store type codes. openKeyStore maps the JKS and PKCS#12 codes to a key store type, and
     * setStoreType accepts only values 0 through 4, so STORE_TYPE_PKCS11 cannot be set through it.
     */
    public static final int STORE_TYPE_JKS_FILE             = 0;
    public static final int STORE_TYPE_JKS_MEMORY           = 1;
    public static final int STORE_TYPE_PKCS12_FILE          = 2;
    public static final int STORE_TYPE_PKCS12_MEMORY        = 3;
    public static final int STORE_TYPE_PEM_KEY              = 4;
    public static final int STORE_TYPE_PKCS11               = 5;

    public static final int ENCODING_NONE                   = 0;
    public static final int ENCODING_PEM                    = 1;
    public static final int ENCODING_DER                    = 2;

    /**
     * PEM labels searched for in PEM input. loadStore tries every RSA label before any DSA label,
     * so input containing both kinds is loaded as RSA.
     */
    public static final String[] RSA_KEY_HEADERS = {"RSA PRIVATE KEY"};
    public static final String[] DSA_KEY_HEADERS = {"DSA PRIVATE KEY"};

    /**
     * Entry i is the bit that getKeyUsageBits sets for flag i of X509Certificate.getKeyUsage(),
     * from 0x80 for flag 0 down to 0x02 for flag 6. Entry i of KEY_USAGE_NAMES is the text that
     * getKeyUsageNames prints for that bit.
     */
    private static final int[] KEY_USAGE_BITS =  {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02};
    private static final String[] KEY_USAGE_NAMES =
      {"Digital Signatures",
        "Key Authentication",
        "Key Encryption",
        "Data Encryption",
        "Key Agreement",
        "Certificate Signing",
        "Key Signing"};

    public String provider = "";
    public int storeType = STORE_TYPE_JKS_FILE;
    /**
     * Holds a file path encoded as bytes for the *_FILE types and for a PEM path, and holds the
     * store or PEM content itself otherwise.
     */
    public byte[] storeData = EMPTY_BYTES;
    public String password = "";
    public String keyPassword = "";
    /**
     * Cache of the certificate's DER form, filled the first time getEncodedCertificate runs.
     */
    public byte[] encodedCertificate = EMPTY_BYTES;
    public String subject = "";
    /**
     * Raw key bytes. A PEM source keeps the decoded block here, and exportPrivateKey fills it from
     * the key store on demand; hasPrivateKey treats it as the only key source for PEM stores.
     */
    public byte[] encodedPrivateKey = EMPTY_BYTES;
    /** The PEM label of encodedPrivateKey: a key read from a PEM file keeps its own, an export is PKCS#8. */
    private String privateKeyLabel = "PRIVATE KEY";

    public X509Certificate certificate = null;
    public PrivateKey privateKey = null;
    public KeyStore keyStore = null;


    /**
     * Wraps a store and certificate that are already open without loading anything. keyPassword is
     * set so that loadPrivateKey tries it before the store password. storeType keeps its JKS_FILE
     * default and storeData stays empty.
     */
    public CertificateStore(
    KeyStore store,
    X509Certificate certificate,
    String defaultPassword) {
        this();
        this.keyStore = store;
        this.certificate = certificate;
        this.keyPassword = defaultPassword;
    }

    public CertificateStore() {
        super(new Object());
    }

    public CertificateStore(Object owner) {
        super(owner);
    }


    public CertificateStore(byte[] encodedCertificate) {
        this();
        this.parseCertificate(encodedCertificate);
    }

    /**
     * Reads a single certificate from the named file, with no key store. Any open or parse failure
     * becomes error 10280.
     */
    public CertificateStore(String fileName) {
        this();

        InputStream in = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            in = new FileInputStream(fileName);
            this.certificate =
              (X509Certificate) cf.generateCertificate(in);
        } catch (Exception e) {
            throw new XmlException(10280,
              "Error decoding certificate: " + XmlException.messageOf(e));
        } finally {
            // close in regardless of any exceptions.
            try { if (in != null) in.close(); } catch (IOException e) { }
        }

    }

    /**
     * Field initializers run after super(), so the provider field is still "" when it is passed
     * here and the store is opened through the default provider. PEM stores skip the lookup by
     * subject or bytes because they have no key store; any certificate they carry is picked up
     * inside loadStore.
     */
    public CertificateStore(
    int storeType,
    byte[] storeData,
    String password,
    String subject,
    byte[] certificateData) {
        super(new Object());
        loadStore(storeType, storeData, password, provider);
        if (storeType != STORE_TYPE_PEM_KEY)
            loadCertificate(subject, certificateData);
    }

    public CertificateStore(int storeType, byte[] storeData, String password, String subject) {
        this(storeType, storeData, password, subject, EMPTY_BYTES);
    }

    public CertificateStore(int storeType, String storeData, String password, String subject) {
        this(storeType, StringUtil.toBytes(storeData), password, subject, EMPTY_BYTES);
    }

    public CertificateStore(int storeType, String storeData, String password, byte[] certificateData) {
        this(storeType, StringUtil.toBytes(storeData), password, "", certificateData);
    }

    public CertificateStore(int storeType, byte[] storeData, String password, byte[] certificateData) {
        this(storeType, storeData, password, "", certificateData);
    }

    public CertificateStore(String storeData, String password) {
        this(STORE_TYPE_PEM_KEY, StringUtil.toBytes(storeData), password, "", EMPTY_BYTES);
    }

    public CertificateStore(byte[] storeData, String password) {
        this(STORE_TYPE_PEM_KEY, storeData, password, "", EMPTY_BYTES);
    }

    /**
     * PEM_KEY, PKCS11 and any unknown code fall through to "jks". A null or empty provider lets
     * KeyStore choose the first registered provider that offers the type. Lookup failures become
     * error 10271.
     */
    public static KeyStore openKeyStore(int storeType, String provider) throws XmlException {

        String defaultType = "jks";
        switch (storeType) {
            case STORE_TYPE_JKS_FILE:
            case STORE_TYPE_JKS_MEMORY:
                defaultType = "jks";
                break;
            case STORE_TYPE_PKCS12_FILE:
            case STORE_TYPE_PKCS12_MEMORY:
                defaultType = "pkcs12";
                break;
        }

        try {
            return (provider != null && provider.length() > 0) ?
              KeyStore.getInstance(defaultType, provider) :
              KeyStore.getInstance(defaultType);

        } catch (Exception e) {
            throw new XmlException(10271,
              "Cannot open certificate store: " + XmlException.messageOf(e));
        }
    }

    /**
     * The buffer is accepted only if it parses and all nine reads at indexes 0 to 8 succeed. The
     * values are discarded, because the checks only test the structure. Any failure becomes error
     * 10271, and the key fields stay unchanged.
     */
    private void loadRsaKey(byte[] buffer) {
        try {
            BerCodec reader = new BerCodec(buffer);
            reader.trimToContent();
            reader.readBytesAt(0); // version number
            reader.readBytesAt(1); // modulus
            reader.readBytesAt(2);
            reader.readBytesAt(3);
            reader.readBytesAt(4);
            reader.readBytesAt(5);
            reader.readBytesAt(6);
            reader.readBytesAt(7);
            reader.readBytesAt(8);
        } catch (Exception ex) {
            throw new XmlException(
              10271,
              "The certificate store could not be opened: the RSA private key could not be decoded.");
        }
        this.encodedPrivateKey = buffer;
        this.privateKeyLabel = RSA_KEY_HEADERS[0];
    }

    /**
     * A DSA key is only checked for an outer BER element before it is kept. Its inner fields are
     * not read.
     */
    private void loadDsaKey(byte[] buffer) {
        try {
            BerCodec reader = new BerCodec(buffer);
            reader.trimToContent();
        } catch (Exception ex) {
            throw new XmlException(
              10271,
              "The certificate store could not be opened: the DSA private key could not be decoded.");
        }
        this.encodedPrivateKey = buffer;
        this.privateKeyLabel = DSA_KEY_HEADERS[0];
    }

    /**
     * Cuts out the first BEGIN…END block for identifier. If the block has a Proc-Type header, it
     * derives a triple-DES key from password and decrypts the block. The password is used only in
     * that case, so callers pass null for blocks that are not encrypted. Null or empty input
     * returns EMPTY_BYTES rather than failing.
     */
    public static byte[] decodePem(
    byte[] buffer,
    String identifier,
    String password) throws XmlException {

        // Don't throw exception if buffer is empty.
        if (buffer == null || buffer.length == 0)
            return EMPTY_BYTES;

        // The identifier is upper-cased, so "certificate" matches "-----BEGIN CERTIFICATE-----".
        byte[] beginBytes =
          StringUtil.toBytes("-----BEGIN " + identifier.toUpperCase() + "-----");
        byte[] endBytes =
          StringUtil.toBytes("-----END " + identifier.toUpperCase() + "-----");

        byte[] pre1Bytes =
          StringUtil.toBytes("Proc-Type:");
        byte[] pre2aBytes =
          StringUtil.toBytes("4,ENCRYPTED");
        byte[] pre2bBytes =
          StringUtil.toBytes("DEK-Info:");

        byte[] headerEnd =
          StringUtil.toBytes("\n\n");

        // Index the buffer to find the BEGIN tag,
        // as well as the END tag.
        XmlWriter writer = new XmlWriter();
        writer.load(buffer);

        int offset = writer.indexOf(beginBytes);
        int endOffset = writer.lastIndexOf(endBytes);

        // With neither marker present, the whole buffer is the payload. It is returned as given
        // when StringUtil.isEncodedPem accepts it, and passed through StringUtil.convertEncoding
        // otherwise.
        if (offset == -1 && endOffset == -1) {
            if (!StringUtil.isEncodedPem(buffer)) // binary data
                return StringUtil.convertEncoding(1, buffer);
            else
                return buffer;
        }
        // set the new offset to begin scanning after the BEGIN tag.
        int newOffset = (offset == -1) ? 0 : offset + beginBytes.length;

        // if there is no valid END tag, start from the end of the buffer
        if (endOffset < newOffset) {
            // If the END marker is missing, or found before the start point, the block runs to the
            // end of the buffer.
            endOffset = buffer.length;
        }

        // dekEnd marks the end of the encryption header. It is the first BaseStore.LINE_BREAK
        // after "Proc-Type:", or else the first blank line ("\n\n"). The body starts just after
        // it, and both header values must appear before it.
        int dekEnd = -1;
        int dekOffset1 = writer.indexOf(pre1Bytes, newOffset, endOffset);
        if (dekOffset1 >= newOffset) {
            dekOffset1 += pre1Bytes.length; // fast-forward beyond prefix tag
            dekEnd = writer.indexOf(BaseStore.LINE_BREAK, dekOffset1, endOffset);
            if (dekEnd >= dekOffset1) {
                newOffset = dekEnd + BaseStore.LINE_BREAK.length;
            } else {
                dekEnd = writer.indexOf(headerEnd, dekOffset1, endOffset);
                if (dekEnd < dekOffset1)
                    throw new XmlException(10271,
                      "Invalid header structure in PEM-encoded \"" + identifier + "\" data.");
                newOffset = dekEnd + headerEnd.length;
            }
        }
        // A block of text has been found, now decode it.
        BlockTransform decryptor = null;
        // dekOffset1 is non-negative only when Proc-Type was found inside the block. In that case
        // the block is treated as encrypted, and the header must be complete or an error is
        // thrown.
        if (dekOffset1 >= 0) {
            // skip space after Proc-Type:
            while (Character.isWhitespace((char) buffer[dekOffset1]))
                ++dekOffset1;

            // find the Proc-Type: 4,ENCRYPTED line
            int dekOffset2 = writer.indexOf(
              pre2aBytes,
              dekOffset1,
              dekEnd);
            if (dekOffset2 < 0)
                throw new XmlException(10271,
                  "Invalid Proc-Type header in PEM-encoded \"" + identifier + "\" data.");

            // now find the "DEK-Info: " directive
            dekOffset2 = writer.indexOf(
              pre2bBytes,
              dekOffset2 + pre2aBytes.length,
              dekEnd);
            if (dekOffset2 < 0)
                throw new XmlException(10271,
                  "Invalid DEK-Info header in PEM-encoded \"" + identifier + "\" data.");

            dekOffset2 += pre2bBytes.length; // fast-forward beyond "DEK-Info"

            // skip space between DEK-Info: and cipher identifier.
            while (Character.isWhitespace((char) buffer[dekOffset2]) && dekOffset2 < endOffset)
                ++dekOffset2;

            // read cipher identifier
            String cipherId = "";
            // Collects upper-case letters, digits and '-'. From "DES-EDE3-CBC,0011AABB..." this
            // yields "DES-EDE3-CBC" and stops at the comma, which the next check consumes.
            while (dekOffset2 < endOffset) {
                char c = (char) buffer[dekOffset2];
                if (Character.isUpperCase((char) buffer[dekOffset2])
                  || Character.isDigit((char) buffer[dekOffset2])
                  || buffer[dekOffset2] == '-') {
                    cipherId += c;
                } else {
                    break; // next character is either ',' or something else ...
                }
                ++dekOffset2;
            }

            // check for the ',' between the cipher identifier
            // and the initialization vector.
            if (buffer[dekOffset2++] != ',')
                throw new XmlException(10271,
                  "Invalid DEK-Info header in PEM-encoded \"" + identifier + "\" data.");

            // read the initialization vector
            byte[] initializationVector = StringUtil.convertEncodingRange(
              8, buffer, dekOffset2, dekEnd - dekOffset2);

            // lookup engine that matches cipher identifier
            if (!cipherId.equals("DES-EDE3-CBC"))
                throw new XmlException(10271,
                  "Uknown algorithm identifer in PEM-encoded "
                    + "\"" + identifier + "\" data.");
            // 24 bytes is the triple-DES key size, three 8-byte DES keys. The key is derived from
            // the password, with the IV bytes used as the salt.
            byte[] key = new byte[24];
            BlockCipher cipher = new TripleDesEngine();
            cipher.mode = 1;
            cipher.padding = 1;
            try {
                PasswordKeyDerivation gen = new PasswordKeyDerivation();
                gen.password = password;
                gen.salt = initializationVector;
                gen.deriveKey(
                  0,
                  key, null);
                decryptor = cipher.buildDecryptor(
                  key, initializationVector);
            } catch (CryptoException e) {
                throw new XmlException(10271,
                  "Could not decrypt PEM-encoded \""
                    + identifier + "\" datad: "
                    + XmlException.messageOf(e));
            }
        }

        // Extract PEM-encoded block.
        // decode the PEM block using base-64.
        byte[] pemBytes = writer.substring(newOffset, endOffset);
        // Covers the whole span between the header or BEGIN marker and the END marker. When a
        // decryptor exists, the entire converted block is decrypted in one final call, so padding
        // is handled once, at the end.
        if (!StringUtil.isEncodedPem(pemBytes)) { // binary data
            pemBytes = StringUtil.convertEncoding(1, pemBytes);
        }

        try {
            if (decryptor != null) // decrypt the stream if necessary.
                pemBytes = decryptor.transformFinalBlock(pemBytes, 0, pemBytes.length);
        } catch (Exception e) {
            throw new XmlException(10271,
              "Could not decrypt PEM-encoded \""
                + identifier + "\" datad: "
                + XmlException.messageOf(e));
        }

        return pemBytes;
    }

    /**
     * The *_FILE types and the PEM-path case read newStoreData as a path; the *_MEMORY types and
     * PEM text read it as content. The store fields are updated only after loading succeeds.
     * keyStore, however, is replaced before KeyStore.load, so a load failure leaves it holding the
     * new, unloaded instance while the other fields keep their earlier values.
     */
    public void loadStore(int newStoreType, byte[] newStoreData, String newPassword, String newProvider)
    throws XmlException {

        InputStream in = null;
        // open the store routine, first selecting the store format
        if (newStoreType == STORE_TYPE_PEM_KEY) {

            // Figure out what kind of key - RSA or DSA.
            byte[] encodedKey = newStoreData;
            // Data without any "-----" marker cannot be PEM text, so it is taken as the path of a
            // PEM file.
            if (XmlWriter.indexOfBytes(encodedKey, StringUtil.toBytes("-----")) == -1) {
                String filePath = StringUtil.bytesToString(newStoreData);
                encodedKey = readPemFile(filePath);
            }

            // Local result code: 0 means no key label was found, 1 means RSA and 2 means DSA. The
            // loop conditions stop at the first match.
            int type = 0;


            for (int i = 0; type == 0 && i < RSA_KEY_HEADERS.length; ++i) {
                if (XmlWriter.indexOfBytes(encodedKey, StringUtil.toBytes(RSA_KEY_HEADERS[i])) >= 0) {
                    byte[] privateKey = decodePem(encodedKey, RSA_KEY_HEADERS[i], newPassword);
                    loadRsaKey(privateKey);
                    type = 1;
                }
            }

            for (int i = 0; type == 0 && i < DSA_KEY_HEADERS.length; ++i) {
                if (XmlWriter.indexOfBytes(encodedKey, StringUtil.toBytes(DSA_KEY_HEADERS[i])) >= 0) {
                    byte[] privateKey = decodePem(encodedKey, DSA_KEY_HEADERS[i], newPassword);
                    loadDsaKey(privateKey);
                    type = 2;
                }
            }

            if (type == 0)
                throw new XmlException(
                  10271,
                  "The certificate store could not be opened: no recognizable PEM-encoded structure was found.");


            // A certificate in the same PEM input is decoded without a password and becomes the
            // store's certificate. The check is a plain text search for "CERTIFICATE".
            if (XmlWriter.indexOfBytes(encodedKey, StringUtil.toBytes("CERTIFICATE")) >= 0) {
                byte[] encodedCertificate = decodePem(encodedKey, "CERTIFICATE", null);
                parseCertificate(encodedCertificate);
            }
        } else { // it is a jks, pkcs12 or other key store file
            // Types without a case here, such as STORE_TYPE_PKCS11, leave the stream null.
            // KeyStore.load(null, …) then initializes an empty store instead of reading one.
            switch (newStoreType) {
                case STORE_TYPE_JKS_FILE:
                case STORE_TYPE_PKCS12_FILE:
                    try {
                        in = new FileInputStream(StringUtil.bytesToString(newStoreData));
                    } catch (Exception e) {
                        throw new XmlException(10271,
                          "Cannot open certificate store: " + XmlException.messageOf(e));
                    }
                    break;
                case STORE_TYPE_JKS_MEMORY:
                case STORE_TYPE_PKCS12_MEMORY:
                    in = new ByteArrayInputStream(newStoreData);
                    break;
            }

            keyStore = openKeyStore(newStoreType, newProvider);

            // load it into memory
            try {
                // An empty password is passed as null, so KeyStore.load gets no password rather
                // than an empty one.
                char[] password = (newPassword != null && newPassword.length() > 0) ?
                  newPassword.toCharArray() : null;
                keyStore.load(in, password);

            } catch (Exception e) {
                throw new XmlException(
                  10271,
                  "The certificate store could not be opened: " + XmlException.messageOf(e));
            } finally {
                try { if (in != null) in.close(); } catch (IOException ioe) {} // ignore close errors
            }
        }

        this.storeType = newStoreType;
        this.storeData = newStoreData;
        this.password = newPassword;
        this.provider = newProvider;
    }

    private static byte[] readPemFile(String fileName) {
        File file = new File(fileName);
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            throw new XmlException(303,
              "Could not open PEM file: " + XmlException.messageOf(e));
        }

        // The array is sized from the file length taken before reading. The loop stops when a read
        // returns 0 or -1, so fewer bytes than expected counts as a truncated file (error 305). An
        // empty file yields an empty array.
        byte[] fileData = new byte[(int) file.length()];
        int off = 0;
        int len = 0;
        try {
            while ((off = in.read(fileData, len, fileData.length - len)) > 0 && len < fileData.length)
                len += off;

            if (len < fileData.length)
                throw new IOException("Reached unexpected EOF.");
        } catch (IOException ex) {
            throw new XmlException(305,
              "Could not read file contents: " + XmlException.messageOf(ex));
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
                // Ignore close errors.
            }
        }

        return fileData;
    }

    /**
     * subject and encodedCertificate change only when a certificate is found. findCertificate
     * throws when nothing matches, and returns null only for a missing store or when both search
     * terms are empty.
     */
    public void loadCertificate(String newSubject, byte[] certificateData) throws XmlException {
        certificate = findCertificate(keyStore, newSubject, certificateData);
        if (certificate != null) {
            this.subject = getSubject();
            this.encodedCertificate = getEncodedCertificate();
        }
    }

    /**
     * Only key entries are considered, so aliases that hold just a trusted certificate are
     * skipped. The first match wins, in alias enumeration order. A subject of "*" takes the first
     * key entry found.
     */
    public static X509Certificate findCertificate(
    KeyStore store,
    String subject,
    byte[] certificateData)
    throws XmlException {

        if (store == null)
            return null;
        else if ((subject == null || subject.length() == 0)
          && (certificateData == null || certificateData.length == 0))
            return null;

        if (subject != null) subject = subject.toLowerCase();
        Enumeration en;
        try {
            en = store.aliases();
        } catch (Exception e) {
            throw new XmlException(10272,
              "The certificate could not be found: " + XmlException.messageOf(e));
        }
        while (en.hasMoreElements()) {
            String storeAlias = (String) en.nextElement();
            X509Certificate cert;
            try {
                if (!store.isKeyEntry(storeAlias))
                    continue;
                cert = (X509Certificate) store.getCertificate(storeAlias);
            } catch (Exception e) { // all keystores are the same after this.
                throw new XmlException(10272,
                  "The certificate could not be found: " + XmlException.messageOf(e));
            }

            // match by subject
            if (subject != null && subject.length() > 0) {
                // Matching is a case-insensitive substring test on the subject DN, so "cn=test"
                // matches "CN=Test Server, O=Demo".
                if (subject.equals("*")) {
                    return cert;
                } else if (cert.getSubjectDN().toString().toLowerCase()
                  .indexOf(subject) >= 0) {
                    return cert;
                }
            }

            // match by actual value
            try {
                // Bytes are compared first as DER and then after PEM decoding. This lets
                // certificateData be given in either form.
                if (StringUtil.bytesEqual(cert.getEncoded(), certificateData)) {
                    return cert;
                } else if (StringUtil.bytesEqual(cert.getEncoded(), decodePem(certificateData, "CERTIFICATE", null))) {
                    return cert;
                }
            } catch (Exception e) {
                throw new XmlException(10272,
                  "The certificate could not be found: " + XmlException.messageOf(e));
            }
        }

        throw new XmlException(10272, "The certificate could not be found.");
    }

    /**
     * KeyStore returns the first alias whose certificate equals this one, or null when none does.
     * Errors such as an uninitialized store become 10272.
     */
    public String getCertificateAlias() {
        try {
            return keyStore.getCertificateAlias(certificate);
        } catch (Exception e) {
            throw new XmlException(10272,
              "The certificate could not be found: " + XmlException.messageOf(e));
        }
    }

    /**
     * Returns null when the alias is missing or is not a key entry, following the KeyStore
     * contract.
     */
    public Certificate[] getCertificateChain() throws Exception {
        return keyStore.getCertificateChain(getCertificateAlias());
    }

    /**
     * "*" selects the default provider, stored as "".
     */
    public void setProvider(String value) throws XmlException {
        provider = StringUtil.normalize(value);
        if (provider.equals("*"))
            provider = "";
    }

    public void setStoreType(int value) throws XmlException {
        if (value < 0 || value >= 5)
            throw new XmlException(202, "Invalid cert store type.");
        storeType = value;
    }

    /**
     * Only copies the bytes; nothing is reloaded until setPassword runs. value must be non-null
     * here.
     */
    public void setStoreData(byte[] value) throws XmlException {
        setStoreData(value, 0, value.length);
    }

    public void setStoreData(byte[] value, int offset, int length) throws XmlException {
        storeData = StringUtil.copyRange(value, offset, length);
    }

    /**
     * Sets the password and reloads the store using the type, data and provider already set. The
     * password field stays changed even if loading fails.
     */
    public void setPassword(String value) throws XmlException {
        password = value;
        loadStore(storeType, storeData, password, provider);
    }

    public String getPassword() {
        return (password != null) ? password : "";
    }

    public String getKeyPassword() {
        return (keyPassword != null) ? keyPassword : "";
    }

    /**
     * On success, loadCertificate replaces the given text with the certificate's full subject DN.
     * PEM stores take their certificate from the PEM input, so they do no lookup here.
     */
    public void setSubject(String value) throws XmlException {
        subject = value;
        if (storeType != STORE_TYPE_PEM_KEY)
            loadCertificate(value, EMPTY_BYTES);
    }

    public String getSubject() {
        return (certificate != null) ? certificate.getSubjectDN().toString() : "";
    }

    /**
     * A null value becomes a zero-length range.
     */
    public void setCertificateData(byte[] value) throws XmlException {
        setCertificateData(value, 0, (value != null) ? value.length : 0);
    }

    /**
     * For PEM stores the copied bytes are not used, and the certificate stays the one read from
     * the PEM input.
     */
    public void setCertificateData(byte[] value, int offset, int length) throws XmlException {
        byte[] certificateData = StringUtil.copyRange(value, offset, length);
        if (storeType != STORE_TYPE_PEM_KEY)
            loadCertificate("", certificateData);
    }

    /**
     * Sets only the certificate. Parse failures become error 10280.
     */
    public void parseCertificate(byte[] encodedCertificate) {
        InputStream in = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            in = new ByteArrayInputStream(encodedCertificate);
            this.certificate =
              (X509Certificate) cf.generateCertificate(in);
        } catch (Exception e) {
            throw new XmlException(10280,
              "Error decoding certificate: " + XmlException.messageOf(e));
        } finally {
            // close in regardless of any exceptions.
            try { if (in != null) in.close(); } catch (IOException e) { }
        }
    }

    /**
     * Returns empty bytes when there is no certificate, rather than an empty PEM block.
     */
    public byte[] getCertificatePem() {
        byte[] certificateData = getEncodedCertificate();
        if (certificateData.length > 0) {
            certificateData = StringUtil.encodePem(certificateData, "CERTIFICATE");
        }
        return certificateData;
    }

    /**
     * An encoding failure is ignored and the result is EMPTY_BYTES, so callers check the length
     * rather than catching an exception.
     */
    public byte[] getEncodedCertificate() {
        if (certificate != null && (encodedCertificate == null || encodedCertificate.length == 0)) {
            try {
                encodedCertificate = certificate.getEncoded();
            } catch (Exception ignore) {
            }
        }
        return (encodedCertificate != null && encodedCertificate.length > 0) ?
          encodedCertificate : EMPTY_BYTES;
    }

    public String getValidFrom() {
        return (certificate != null) ? certificate.getNotBefore().toString() : "";
    }

    /**
     * Always reports one certificate, whatever the key store holds.
     */
    public int getCertificateCount() {
        return 1;
    }

    public void setStoreOption(int value) {
    }

    public String getValidTo() {
        return (certificate != null) ? certificate.getNotAfter().toString() : "";
    }

    public String getIssuer() {
        return (certificate != null) ? certificate.getIssuerDN().toString() : "";
    }

    public String getCrlUrl() {
        return "";
    }

    /**
     * A PEM store has a key if key bytes were decoded. Otherwise the certificate's alias must be a
     * key entry. Any exception, including one from a null keyStore in a store built from a
     * certificate alone, counts as having no key.
     */
    public boolean hasPrivateKey() {
        try {
            return (storeType == STORE_TYPE_PEM_KEY) ?
              (encodedPrivateKey != null && encodedPrivateKey.length > 0) :
              keyStore.isKeyEntry(keyStore.getCertificateAlias(certificate));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Export errors are swallowed, so the result is "" whenever no key can be obtained. The PEM
     * label comes from privateKeyLabel.
     */
    public String getPrivateKeyPem() {
        if (encodedPrivateKey == null || encodedPrivateKey.length == 0) {
            try {
                encodedPrivateKey = exportPrivateKey();
            } catch (XmlException ignore) {
            }
        }

        return (encodedPrivateKey != null && encodedPrivateKey.length != 0) ?
          StringUtil.bytesToString(StringUtil.encodePem(encodedPrivateKey, privateKeyLabel)) :
          "";
    }

    /**
     * Throws 10288 when hasPrivateKey is false. Otherwise it fills encodedPrivateKey from the key
     * store, but only when a certificate is loaded, and returns the cached bytes on later calls.
     */
    public byte[] exportPrivateKey() throws XmlException {
        if (!hasPrivateKey())
            throw new CertificateStoreException(
              10288,
              "Cannot export private key.");

        if (encodedPrivateKey == null || encodedPrivateKey.length == 0) {
            if (certificate != null) {
                encodedPrivateKey = loadPrivateKey().getEncoded();
            }
        }

        return encodedPrivateKey;
    }

    /**
     * The key is cached after the first successful read. A non-empty keyPassword takes precedence;
     * otherwise the store password is used, even when it is empty. The result is null when there
     * is no key entry.
     */
    public PrivateKey loadPrivateKey() throws XmlException {
        if (privateKey == null) {
            if (hasPrivateKey()) {
                try {
                    char[] pword = null;
                    if (keyPassword != null && keyPassword.length() > 0)
                        pword = keyPassword.toCharArray();
                    else if (password != null)
                        pword = password.toCharArray();

                    this.privateKey =
                      (PrivateKey) keyStore.getKey(
                        getCertificateAlias(), pword);
                } catch (Exception e) {
                    throw new CertificateStoreException(
                      10288,
                      "Cannot export private key: " + XmlException.messageOf(e));
                }
            }
        }
        return privateKey;
    }

    /**
     * BigInteger.toString(16) gives lower-case hex with no leading zeros. Key types other than DSA
     * and RSA give "".
     */
    public String getPublicKeyHex() {
        if (this.certificate == null)
            return "";
        PublicKey pubKey = this.certificate.getPublicKey();
        if (pubKey instanceof DSAPublicKey) {
            return ((DSAPublicKey) pubKey).getY().toString(16);
        } else if (pubKey instanceof RSAPublicKey) {
            return ((RSAPublicKey) pubKey).getModulus().toString(16);
        }
        return "";
    }

    public String getPublicKeyAlgorithm() {
        return (certificate != null) ? certificate.getPublicKey().getAlgorithm() : "";
    }

    /**
     * Counts 4 bits per hex digit. A 2048-bit modulus gives 512 digits, so the result is 2048. A
     * value whose top hex digit is 1–7 still counts that digit as a full 4 bits, and non-DSA,
     * non-RSA keys give 0.
     */
    public int getKeySize() {
        return getPublicKeyHex().length() * 4;
    }

    public String getSerialNumber() {
        // Serial number in hex, via BigInteger.
        return (certificate != null) ? certificate.getSerialNumber().toString(16) : "";
    }

    public String getSignatureAlgorithm() {
        return (certificate != null) ? certificate.getSigAlgName() : "";
    }

    public String getPolicyId() {
        return "";
    }

    public String getAuthorityKeyId() {
        return "";
    }

    /**
     * Each set bit adds its name and is then cleared, so any bits left over are reported in hex
     * after "Other Purposes: ". For bits 0xA0 the result is "Digital Signatures, Key Encryption",
     * with the trailing ", " removed.
     */
    public String getKeyUsageNames() {
        int bits = getKeyUsageBits();
        String purposes = "";
        if (bits == 0)
            return "";
        else {
            for (int i = 0; i < KEY_USAGE_BITS.length; ++i) {
                if ((bits & KEY_USAGE_BITS[i]) == KEY_USAGE_BITS[i]) {
                    purposes += KEY_USAGE_NAMES[i] + ", ";
                }
                bits &= ~KEY_USAGE_BITS[i];
            }
        }

        if (bits != 0)
            purposes += "Other Purposes: " + StringUtil.toHex(bits);

        if (purposes.endsWith(", "))
            purposes = purposes.substring(0, purposes.length() - 2);

        return purposes;
    }

    /**
     * getKeyUsage returns null when the certificate has no key-usage extension, which gives 0.
     * Only the first seven flags are mapped. For example, flags {true, false, true} give 0x80 |
     * 0x20 = 0xA0.
     */
    public int getKeyUsageBits() {
        boolean[] usages =
          (certificate != null) ? certificate.getKeyUsage() : null;

        if (usages == null)
            return 0;

        int bits = 0;
        for (int i = 0, len = Math.min(usages.length, KEY_USAGE_BITS.length); i < len; ++i) {
            if (usages[i])
                bits |= KEY_USAGE_BITS[i];
        }

        return bits;
    }

    /**
     * X509Certificate reports the version as 1, 2 or 3.
     */
    public String getVersion() {
        return (certificate != null) ? Integer.toString(certificate.getVersion()) : "";
    }

    /**
     * Made public so callers can copy a store. The object returned is whatever super.clone
     * produces.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
