/*
 * Signs license XML with an enveloped XML signature and verifies such licenses against a CA
 * certificate, also as a command-line tool. Signing needs the key-pair constructor, which reads a
 * PEM stream for a key pair and a certificate; signLicense embeds that certificate as PEM text in
 * a certBytes element, then signs the whole document with the private key. Verification takes the
 * public key from the embedded certificate, checks the XML signature with it, then checks that the
 * certificate was signed by the CA. Instance fields hold the shared state, and
 * createObjectsFromKeyPair must run after kp changes and before a signature is built.
 */
package cz.talretro.verificator.impl;

import cz.talretro.verificator.LicSign;

import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicSignHelper implements LicSign {

    private static final Logger LOG = Logger.getLogger(LicSignHelper.class.getName());
    /**
     * First-argument values that checkArguments and main compare against to choose the command.
     */
    private static final String SIGN_ACTION = "sign";
    private static final String VERIFY_ACTION = "verify";

    /**
     * Created once in the no-argument constructor and used for every reference, transform,
     * signature and unmarshal step.
     */
    private XMLSignatureFactory fac;
    /**
     * Rebuilt with ki by createObjectsFromKeyPair from kp, so both follow whatever key kp
     * currently holds.
     */
    private SignedInfo si;
    private KeyInfo ki;
    /**
     * For signing, the pair read from PEM; for verifying, replaced by the embedded certificate's
     * public key with a null private key.
     */
    private KeyPair kp;
    /**
     * Assigned only in the key-pair constructor; its DER bytes are written into certBytes when
     * signing.
     */
    private X509CertificateObject certificate;
    /**
     * Namespace-aware parser factory, set up once and used to parse both unsigned and signed
     * licenses.
     */
    private DocumentBuilderFactory dbf;

    static {
        // Registers a fresh BouncyCastle provider once per class load, first removing any provider
        // already registered under that name; addProvider appends it after the providers already
        // present.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) != null) {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        }
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Konstruktor vyuzivany pro podepisovani
     */
    public LicSignHelper(final InputStream keyPair) throws LicenseException {
        //pro podepisovani potrebuji private key
        this();
        // this() has already created the signature factory and parser factory; ok stays false
        // unless the whole PEM stream is read without a caught exception.
        boolean ok = false;
        PEMReader pr = null;
        try {
            pr = new PEMReader(new InputStreamReader(keyPair));
            Object obj = null;
            // Reads PEM objects until readObject returns null; if several key pairs or
            // certificates appear, the last of each wins, and other object types are skipped.
            do {
                obj = pr.readObject();
                if (obj instanceof KeyPair) {
                    kp = (KeyPair) obj;
                    // SignedInfo and KeyInfo are built as soon as the key pair is known, using its
                    // public key's algorithm.
                    createObjectsFromKeyPair();
                } else if (obj instanceof X509CertificateObject) {
                    certificate = (X509CertificateObject) obj;
                }
            } while (obj != null);
            ok = true;
        } catch (KeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (InvalidAlgorithmParameterException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (pr != null) {
                    // Closing the reader also closes the caller's keyPair stream.
                    pr.close();
                }
            } catch (IOException exc) {
                LOG.warning(exc.getLocalizedMessage());
            }
        }
        if (!ok) {
            throw new LicenseException();
        }
    }

    /**
     * Konstruktor vyuzivany pro overovani
     *
     * @throws LicenseException
     */
    public LicSignHelper() throws LicenseException {
        boolean ok = false;
        try {
            // The jsr105Provider system property can name another XML signature provider class; it
            // is loaded reflectively and needs a public no-argument constructor.
            String providerName = System.getProperty("jsr105Provider", "org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");
            fac = XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(providerName).newInstance());
            dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets getElementsByTagNameNS find the Signature element in the
            // XML signature namespace.
            dbf.setNamespaceAware(true);
            // Disallow DOCTYPE declarations to prevent external entity resolution
            try {
                // If the parser does not support this feature, only a warning is logged and the
                // constructor still succeeds.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
            ok = true;
        } catch (InstantiationException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        if (!ok) {
            throw new LicenseException();
        }
    }

    /**
     * Maps the JCA algorithm name of a key to a SignatureMethod URI, for example an RSA key gives
     * RSA_SHA1; any other name, such as EC, throws IllegalArgumentException.
     */
    private String getSignatureMethod(String alg) {
        if (alg.equals("RSA")) {
            return SignatureMethod.RSA_SHA1;
        } else if (alg.equals("DSA")) {
            return SignatureMethod.DSA_SHA1;
        } else if (alg.equals("HMAC")) {
            return SignatureMethod.HMAC_SHA1;
        } else {
            throw new IllegalArgumentException("neznama metoda");
        }
    }

    /**
     * Builds the KeyInfo and SignedInfo templates from kp's public key, so kp must be set first;
     * signLicense and verifyLicense each call it after kp is set.
     */
    private void createObjectsFromKeyPair() throws KeyException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Create a KeyValue containing the PublicKey of the key pair
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyValue kv = kif.newKeyValue(kp.getPublic());
        // Create a KeyInfo and add the KeyValue to it
        ki = kif.newKeyInfo(Collections.singletonList(kv));

        // Create a Reference to the enveloped document (in this case,
        // you are signing the whole document, so a URI of "" signifies
        // that, and also specify the SHA1 digest algorithm and
        // the ENVELOPED Transform.
        XMLStructure xmlStructure = null;
        // xmlStructure is typed XMLStructure so its null value selects the XMLStructure overloads
        // of newTransform and newCanonicalizationMethod, which a bare null would leave ambiguous
        // against the parameter-spec overloads; the two trailing nulls give the Reference no type
        // and no Id, and inclusive canonicalization with comments makes XML comments part of the
        // signed content.
        Reference ref = fac.newReference
                ("", fac.newDigestMethod(DigestMethod.SHA1, null),
                        Collections.singletonList
                                (fac.newTransform
                                        (Transform.ENVELOPED,
                                                xmlStructure)),
                        null, null);

        // Create the SignedInfo
        si = fac.newSignedInfo
                (fac.newCanonicalizationMethod
                        (CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
                                xmlStructure),
                        fac.newSignatureMethod(getSignatureMethod(kp.getPublic().getAlgorithm()),
                                null), Collections.singletonList(ref));
    }

    /**
     * Metoda pro podepisovani licence
     *
     * @param licenseXml       neboli unsign - vstup
     * @param signedLicenseXml vystup
     */
    private void signLicense(File licenseXml, File signedLicenseXml) throws LicenseSignatureException, FileNotFoundException {
        // Private File-based wrapper that opens both files as streams and delegates to the public
        // stream overload.
        InputStream licIS = new FileInputStream(licenseXml);
        OutputStream signLicOS = new FileOutputStream(signedLicenseXml);
        signLicense(licIS, signLicOS);
    }

    public void signLicense(InputStream licenseXml, OutputStream signedLicenseXml) throws LicenseSignatureException {
        // Checked before the try block, so a missing private key surfaces as
        // IllegalArgumentException rather than LicenseSignatureException.
        if (kp.getPrivate() == null) {
            throw new IllegalArgumentException("Pro podepisovani souboru je potreba i private key.");
        }
        // Order matters: the certificate is inserted before signing, so certBytes lies inside the
        // signed content and a verifier can take its key from the document; the Signature element
        // is then appended as the root's last child, and the enveloped transform leaves it out of
        // the digest. The caller owns both streams; they are not closed here.
        try {
            // Parse the XML document.
            Document doc = dbf.newDocumentBuilder().parse(licenseXml);
            // Add certificate to xml file.
            setCertificateToXml(doc);
            // Create a DOMSignContext and specify the PrivateKey and
            // location of the resulting XMLSignature's parent element.
            DOMSignContext dsc = new DOMSignContext
                    (kp.getPrivate(), doc.getDocumentElement());

            // SignedInfo si pamatuje digest podepsane licence, pro kazdou licenci se vytvori novy
            createObjectsFromKeyPair();
            // Create the XMLSignature (but don't sign it yet)
            XMLSignature signature = fac.newXMLSignature(si, ki);

            // Marshal, generate (and sign) the enveloped signature
            signature.sign(dsc);

            // Output the resulting document
            TransformerFactory tf = TransformerFactory.newInstance();
            // A default Transformer copies the DOM unchanged to the output stream, including the
            // new Signature element.
            Transformer trans = tf.newTransformer();
            trans.transform(new DOMSource(doc), new StreamResult(signedLicenseXml));

        } catch (Exception exc) {
            // Any failure, from parsing to writing, is wrapped so callers see a single checked
            // exception type.
            throw new LicenseSignatureException(exc);
        }
    }

    /**
     * Inserts the signer certificate as PEM text in a certBytes element, the form
     * getCertificateFromXml reads back with PEMReader.
     */
    private void setCertificateToXml(Document doc) throws CertificateEncodingException {
        Element root = doc.getDocumentElement();
        // Earlier certBytes elements are removed before the current certificate is appended, so
        // re-signing a license that already has one replaces it.
        NodeList nl = root.getElementsByTagName("certBytes");
        for (int i = 0; i < nl.getLength(); i++) {
            root.removeChild(nl.item(i));
        }
        Element certElement = doc.createElement("certBytes");
        StringBuilder buff = new StringBuilder();
        buff.append("-----BEGIN CERTIFICATE-----\n");
        // Base64 of the certificate's DER encoding, placed between the PEM begin and end markers.
        buff.append(new String(Base64.encode(certificate.getEncoded())));
        buff.append("\n-----END CERTIFICATE-----");
        certElement.setTextContent(buff.toString());
        // Appended as the root's last child, ahead of the Signature element that signing adds
        // afterwards.
        root.appendChild(certElement);
    }

    /**
     * Metoda pro overovani licence
     *
     * @param signedLicenseXml soubor ktery chceme overit
     * @throws LicenseVerificationException kdyz se nepodarilo overit
     */
    private void verifyLicense(File signedLicenseXml) throws LicenseVerificationException, FileNotFoundException, IOException {
        // Used by main: the CA certificate comes from ca.pem at the classpath root, and both
        // streams are closed even when verification throws.
        FileInputStream fis = null;
        InputStream caCertIS = null;
        try {
            fis = new FileInputStream(signedLicenseXml);
            caCertIS = LicSignHelper.class.getResourceAsStream("/ca.pem");
            verifyLicense(caCertIS, fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (caCertIS != null) {
                caCertIS.close();
            }
        }
    }

    public void verifyLicense(InputStream caCertIS, InputStream licIS) throws LicenseVerificationException {
        try {
            // Parse XML file.
            Document doc = dbf.newDocumentBuilder().parse(licIS);
            X509CertificateObject cdCert = getCertificateFromXml(doc);
            assert cdCert != null;
            // The key pair is rebuilt with just the embedded certificate's public key and a null
            // private key, replacing any signing key this instance held.
            kp = new KeyPair(cdCert.getPublicKey(), null);
            //pripravit objekty z keyValue
            createObjectsFromKeyPair();
            // Validate CD certificate.
            if (!validateXmlFile(doc)) {
                // Thrown inside the try, so the catch below wraps it again as the cause of a new
                // LicenseVerificationException.
                throw new LicenseVerificationException(null);
            }
            LOG.info("Successfully validated.");
            // Verify CD certificate.
            verifyCert(caCertIS, cdCert);
            LOG.info("Successfully verified.");
        } catch (Exception exc) {
            // Missing elements, parse errors, a failed XML signature and a CA mismatch all end as
            // LicenseVerificationException.
            throw new LicenseVerificationException(exc);
        }
    }

    /**
     * Checks the first Signature element in the XML signature namespace against kp's public key;
     * singletonKeySelector returns that key whatever the document's KeyInfo says. Returns false
     * when the digest or signature value does not match, and throws when the element is missing,
     * which verifyLicense wraps.
     */
    private boolean validateXmlFile(Document doc) throws XMLSignatureException, MarshalException {
        // Find Signature element
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (nl.getLength() == 0) {
            throw new RuntimeException("V souboru chybi element \"Signature\". Je opravdu podepsan?");
        }
        // Create a DOMValidateContext and specify the public key of the
        // certificate from certBytes and document context
        DOMValidateContext valContext = new DOMValidateContext
                (KeySelector.singletonKeySelector(kp.getPublic()), nl.item(0));
        // Unmarshal the XMLSignature
        XMLSignature signature = fac.unmarshalXMLSignature(valContext);
        // Validate the XMLSignature (generated above)
        return signature.validate(valContext);
    }

    /**
     * Reads the first certBytes element in document order at any depth; its text must start with a
     * PEM certificate, otherwise IOException is thrown, for example when the text is empty and
     * readObject returns null.
     */
    private static X509CertificateObject getCertificateFromXml(Document doc) throws IOException {
        // Find first element named certBytes.
        NodeList nl = doc.getElementsByTagName("certBytes");
        if (nl.getLength() == 0) {
            throw new RuntimeException("V souboru chybi element \"certBytes\". Je potreba pro ziskani certifikatu.");
        }
        //ziskat hodnotu elementu
        String value = nl.item(0).getTextContent();
        // Convert certBytes Node to Certificate Object.
        PEMReader pr = null;
        X509CertificateObject cert = null;
        try {
            pr = new PEMReader(new CharArrayReader(value.toCharArray()));
            Object obj = pr.readObject();
            if (obj instanceof X509CertificateObject) {
                cert = (X509CertificateObject) obj;
            } else {
                throw new IOException();
            }

        } finally {
            try {
                if (pr != null) {
                    pr.close();
                }
            } catch (IOException exc) {
                LOG.warning(exc.getLocalizedMessage());
            }
        }
        return cert;
    }

    /**
     * Reads every PEM object from the CA stream and keeps the last certificate, then checks that
     * cdCert's signature verifies with the CA public key; a mismatch throws, for example
     * SignatureException.
     */
    private void verifyCert(InputStream caCertIS, X509CertificateObject cdCert) throws IOException,
            CertificateExpiredException,
            CertificateNotYetValidException,
            CertificateException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            NoSuchProviderException,
            SignatureException {
        PEMReader pr = null;
        X509CertificateObject caCert = null;
        try {
            pr = new PEMReader(new InputStreamReader(caCertIS));
            Object obj = null;
            // vyber certificate ze souboru (ostatni preskakuje)
            while ((obj = pr.readObject()) != null) {
                if (obj instanceof X509CertificateObject) {
                    caCert = (X509CertificateObject) obj;
                }
            }
        } finally {
            try {
                if (pr != null) {
                    pr.close();
                }
            } catch (IOException exc) {
                LOG.warning(exc.getLocalizedMessage());
                // Unlike the other readers, a close failure here is rethrown after logging and
                // replaces any exception from the try block.
                throw exc;
            }
        }
        //overit ze jsem ziskal certificate
        if (caCert == null) {
            // A CA stream with no certificate, such as an empty one, fails here before cdCert is
            // checked.
            throw new CertificateException("Soubor neobsahuje certifikat.");
        }

        // This method checks that the signature is generated
        // by the "caPublicKey" user.
        cdCert.verify(caCert.getPublicKey());
    }

    /**
     * Inner class to select key to validate XMLSignature
     */
    /**
     * KeySelector which retrieves the public key out of the
     * KeyValue element and returns it.
     * NOTE: If the key algorithm doesn't match signature algorithm,
     * then the public key will be ignored.
     */
    private static class KeyValueKeySelector extends KeySelector {
        @Override
        public KeySelectorResult select(KeyInfo keyInfo,
                                        KeySelector.Purpose purpose,
                                        AlgorithmMethod method,
                                        XMLCryptoContext context)
                throws KeySelectorException {
            // KeyInfo entries that are not KeyValue, or whose key algorithm does not fit the
            // signature method, are skipped; the first matching key is returned.
            if (keyInfo == null) {
                throw new KeySelectorException("Null KeyInfo object!");
            }
            SignatureMethod sm = (SignatureMethod) method;
            List list = keyInfo.getContent();

            for (int i = 0; i < list.size(); i++) {
                XMLStructure xmlStructure = (XMLStructure) list.get(i);
                if (xmlStructure instanceof KeyValue) {
                    PublicKey pk = null;
                    try {
                        pk = ((KeyValue) xmlStructure).getPublicKey();
                    } catch (KeyException ke) {
                        LOG.log(Level.SEVERE, null, ke);
                        throw new KeySelectorException(ke);
                    }
                    // make sure algorithm is compatible with method
                    if (algEquals(sm.getAlgorithm(), pk.getAlgorithm())) {
                        return new SimpleKeySelectorResult(pk);
                    }
                }
            }
            throw new KeySelectorException("No KeyValue element found!");
        }

        /**
         * Pairs a key algorithm name with a signature method URI case-insensitively: RSA with
         * RSA_SHA1 gives true, while DSA with RSA_SHA1, or any other algorithm such as EC, gives
         * false.
         */
        static boolean algEquals(String algURI, String algName) {
            if (algName.equalsIgnoreCase("DSA") &&
                    algURI.equalsIgnoreCase(SignatureMethod.DSA_SHA1)) {
                return true;
            } else if (algName.equalsIgnoreCase("RSA") &&
                    algURI.equalsIgnoreCase(SignatureMethod.RSA_SHA1)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Holds the key chosen by KeyValueKeySelector and returns it unchanged from getKey.
     */
    private static class SimpleKeySelectorResult implements KeySelectorResult {
        private final Key key;

        SimpleKeySelectorResult(Key key) {
            this.key = key;
        }

        public Key getKey() {
            return key;
        }
    }

    /**
     * args[0] exists because main handles an empty array first; sign takes a key file, an input
     * and an optional output, so "sign cd.pem in.xml" (3 entries) passes, while verify takes one
     * file, so "verify a b" (3 entries) fails.
     */
    private static boolean checkArguments(String[] args) {
        return (SIGN_ACTION.equals(args[0]) && (args.length == 3 || args.length == 4))
                || (VERIFY_ACTION.equals(args[0]) && args.length == 2);
    }

    /**
     * Prints usage to standard error; the exit codes listed are the ones main uses.
     */
    private static void printHelp() {
        System.err.println("Utilita pro podepisování a ověřování licence.");
        System.err.println("---------------------------------------------");
        System.err.println("Slovníček: cd certifikát - certifikát používaný pro podepisování licencí, je podepsán ca certifikátem");
        System.err.println("           ca certifikát - certifikát pro podepisování cd certifikátů");
        System.err.println("\nSyntaxe podepisování:");
        System.err.println("---------------------");
        System.err.println("java -jar verificator.jar sign cd.pem unsign.talretro-license [sign.talretro-license]");
        System.err.println("kde: cd.pem - soubor s cd certifikátem ve formátu pem");
        System.err.println("     unsign.talretro-license - nepodepsaná licence obsahující cd certifikát");
        System.err.println("     sign.talretro-license - výstup, podepsaná licence, nemusí být uvedena");
        System.err.println("     Pokud se použije místo souboru - bude použit standardní vstup resp. výstup.");
        System.err.println("\nSyntaxe ověřování:");
        System.err.println("---------------------");
        System.err.println("java -jar verificator.jar verify sign.talretro-license");
        System.err.println("kde: sign.talretro-license - soubor, který chceme ověřit");
        System.err.println("     ca.pem - soubor s ca certifikátem ve formátu pem, načítá se z classpath");
        System.err.println("\nChybové stavy:");
        System.err.println("-------------------");
        System.err.println("0 - program skončil bez chyby");
        System.err.println("1 - špatná syntaxe");
        System.err.println("2 - soubor se nepodařilo podepsat kvůli chybě");
        System.err.println("3 - soubor se nepodařilo ověřit kvůli chybě");
    }

    public static void main(String[] args) {
        // No arguments, -h, or any first argument containing help prints usage and exits with 0.
        if (args.length == 0 || args[0].equals("-h") || args[0].contains("help")) {
            printHelp();
            System.exit(0);
        }
        // Wrong argument counts exit with 1 after usage is printed.
        if (!checkArguments(args)) {
            printHelp();
            System.exit(1);
        }
        if (SIGN_ACTION.equals(args[0])) {
            try {
                // args[1] is the PEM file holding the signing key pair and the certificate to
                // embed.
                LicSignHelper sh = new LicSignHelper(new FileInputStream(args[1]));
                InputStream licIS = null;
                OutputStream licOS = null;

                // A dash reads the unsigned license from standard input.
                if ("-".equals(args[2])) {
                    licIS = System.in;
                } else {
                    File unsignFile = new File(args[2]);
                    licIS = new FileInputStream(unsignFile);
                }
                // Without a fourth argument the output goes to sign.talretro-license in the
                // working directory; a dash writes to standard output.
                if (args.length == 3) {
                    String outFile = "sign.talretro-license";
                    File signFile = new File(outFile);
                    licOS = new FileOutputStream(signFile);
                } else if ("-".equals(args[3])) {
                    licOS = System.out;
                } else {
                    String outFile = args[3];
                    File signFile = new File(outFile);
                    licOS = new FileOutputStream(signFile);
                }
                sh.signLicense(licIS, licOS);
                System.err.println("Successfully signed.");
            } catch (Exception exc) {
                System.err.println(exc.getLocalizedMessage());
                exc.printStackTrace(System.err);
                System.exit(2);
            }
        } else if (VERIFY_ACTION.equals(args[0])) {
            try {
                LicSignHelper sh = new LicSignHelper();
                // The File overload loads ca.pem from the classpath.
                sh.verifyLicense(new File(args[1]));
            } catch (Exception exc) {
                // Verification failures exit with 3; reaching the end means success and exit code
                // 0.
                System.err.println(exc.getLocalizedMessage());
                exc.printStackTrace(System.err);
                System.exit(3);
            }
        }
        System.exit(0);
    }
}
