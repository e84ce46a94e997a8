package cz.talretro.verificator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class License {

	private final Document license;

	/**
	 * Vytvori novou instanci reprezentujici licenci. Pouziva se postupne pro
	 * manipulaci s licencemi.
	 *
	 * @param license
	 *            xml Document obsahujici licenci
	 */
	public License(final Document license) {
		super();
		this.license = license;
	}

	/**
	 * Ziska certifikat (public key) uvedeny v licenci
	 *
	 * @return certifikat uvedeny v licenci.
	 * @throws PemException
	 *             V pripade chyby pri extraktaci certifikatu.
	 * @throws LicenseException 
	 * 				Vyhozena v pripade, ze v licenci chybi element "certBytes".
	 */
	public X509Certificate getCertificate() throws PemException, LicenseException {
		final NodeList nl = license.getElementsByTagName("certBytes");
		if (nl.getLength() == 0) {
			throw new LicenseException("V souboru chybi element \"certBytes\". Je potreba pro ziskani certifikatu.");
		}
		final String pemData = nl.item(0).getTextContent();
		final PemHolder pemHolder = PemHolder.load(pemData);
		final List<X509Certificate> certificates = pemHolder.getCertificates();
		if (certificates.isEmpty()) {
			throw new LicenseException("License does not contain any certificate.");
		}
		if (certificates.size() > 1) {
			throw new LicenseException("License contains more than one certificate.");
		}
		return certificates.get(0);
	}

	/**
	 * Nastavi danym certifikatem. Tento public key se pak zapise do licence
	 * jako text.
	 *
	 * Po vlozeni noveho certifikatu je potreba licenci znovu podepsat, protoze
	 * tento public key je soucasti ulozeneho seznamu elementu, ktere se
	 * podepisuji!
	 *
	 * @param certificate
	 *            puvodce bude nastaven v licenci
	 * @throws LicenseException 
	 * 			Vyhozena v pripade, ze nelze zakodovat zadany certifikat
	 */
	public void setCertificate(final X509Certificate certificate) throws LicenseException {
		final Element root = license.getDocumentElement();
		final NodeList nl = root.getElementsByTagName("certBytes");
		for (int i = 0; i < nl.getLength(); i++) {
			root.removeChild(nl.item(i));
		}
		final Element certElement = license.createElement("certBytes");
		final StringBuilder encoded = new StringBuilder();
		encoded.append("-----BEGIN CERTIFICATE-----\n");
		try {
			encoded.append(Base64.getEncoder().encodeToString(certificate.getEncoded()));
		} catch (CertificateEncodingException e) {
			throw new LicenseException("Could not encode the certificate.", e);
		}
		encoded.append("\n-----END CERTIFICATE-----");
		certElement.setTextContent(encoded.toString());
		root.appendChild(certElement);
	}

	/**
	 * Overi, zda je podpis na licenci validni. Certifikatem, ktery je v ramci
	 * licence uveden v elementu "certBytes".
	 *
	 * Nebere v potaz zadnou CA, zda je platna atd. Toto je samovalidace
	 * licence.
	 *
	 * @return true, pokud je podpis platny. Jinak false.
	 * @throws LicenseSignatureException 
	 * 			Vyhozena v pripade tezke technicke chyby pri validaci podpisu
	 */
	public boolean isSignatureValid() throws LicenseSignatureException {
		final NodeList nl = license.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		if (nl.getLength() == 0) {
			throw new LicenseSignatureException("V souboru chybi element \"Signature\". Je opravdu podepsan?");
		}
		final PublicKey publicKey;
		try {
			publicKey = getCertificate().getPublicKey();
		} catch (PemException | LicenseException e) {
			throw new LicenseSignatureException("Could not read the certificate of the license.", e);
		}
		try {
			final DOMValidateContext valContext = new DOMValidateContext(
					KeySelector.singletonKeySelector(publicKey), nl.item(0));
			final XMLSignatureFactory factory = XmlSignatureFactoryProvider.get();
			final XMLSignature signature = factory.unmarshalXMLSignature(valContext);
			return signature.validate(valContext);
		} catch (MarshalException | XMLSignatureException e) {
			throw new LicenseSignatureException("Validation failed, see cause!", e);
		}
	}

	/**
	 * Podepise licenci danym soukromym klicem
	 *
	 * Nepodepisuje certifikat! Ten je soucasti podpisu.
	 *
	 * @param privateKey
	 *            soukromy klic podepisujici osoby.
	 * @param signature
	 *            XML signature, ktery se k licenci pripoji
	 *
	 * @throws LicenseSignatureException
	 * 			  V pripade chyby pri technickem podepisovani
	 */
	public void sign(final PrivateKey privateKey, final XMLSignature signature) throws LicenseSignatureException {
		final DOMSignContext dsc = new DOMSignContext(privateKey, license.getDocumentElement());

		try {
			signature.sign(dsc);
		} catch (MarshalException | XMLSignatureException e) {
			throw new LicenseSignatureException("Could not sign the license.", e);
		}
	}

	/**
	 * Prevede instanci zpet do xml reprezentace.
	 *
	 * @return licence v xml jako pole bajtu
	 * @throws IOException
	 *             V pripade chyby pri tisku licence
	 */
	public byte[] toBytes() throws IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(1024)) {
			this.print(out);
			return out.toByteArray();
		}
	}

	/**
	 * Vytiskne licenci do zadaneho streamu.
	 *
	 * @param output
	 *            vystupni stream
	 * @throws IOException
	 *             pri chybe tisku.
	 */
	public void print(final OutputStream output) throws IOException {
		Objects.requireNonNull(output, "output is null!");
		final TransformerFactory factory = TransformerFactory.newInstance();
		try {
			final Transformer transformer = factory.newTransformer();
			transformer.transform(new DOMSource(license), new StreamResult(output));
		} catch (TransformerException e) {
			throw new IOException("Could not print the certificate to the output.", e);
		}
	}

}
