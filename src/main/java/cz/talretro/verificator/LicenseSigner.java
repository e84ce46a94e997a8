package cz.talretro.verificator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Objekt vytvori podpis na zadanou licenci.
 *
 */
public class LicenseSigner {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseSigner.class);
	
	private final PrivateKey privateKey;
	private final X509Certificate certificate;

	/**
	 * Vytvori novou instanci podepisovatelna licenci.
	 *
	 * @param privateKey
	 *            soukromy klic pro podepisovani
	 * @param certificate
	 *            certifikat podepisujiciho
	 * @throws LicenseSignatureException 
	 * 				tezka chyba pri podepisovani
	 */
	public LicenseSigner(final PrivateKey privateKey, final X509Certificate certificate) throws LicenseSignatureException {
		super();
		LOG.trace("LicenseSigner(privateKey={}, certificate={})", privateKey, certificate);
		this.privateKey = Objects.requireNonNull(privateKey, "The private key must not be null!");
		this.certificate = Objects.requireNonNull(certificate, "The certificate must not be null!");
		newSignature(); // chyba klice se ohlasi uz pri vytvoreni
	}

	/**
	 * Sestavi novy podpis. XML podpis si pamatuje digest a hodnotu podpisu prvni
	 * licence, proto se pro kazdou licenci sestavuje znovu.
	 */
	private XMLSignature newSignature() throws LicenseSignatureException {
		final PublicKey publicKey = certificate.getPublicKey();
		final XMLSignatureFactory factory = XmlSignatureFactoryProvider.get();
		try {
			KeyInfo keyInfo = getKeyInfo(factory, publicKey);
			SignedInfo signedInfo = getSignedInfo(factory, publicKey);
			return factory.newXMLSignature(signedInfo, keyInfo);
		} catch (GeneralSecurityException exc) {
			throw new LicenseSignatureException("Could not initialize the license signer.", exc);
		}
	}

	/**
	 * Podepise danou licenci. Musi byt zadana licence nepodepsana, jinak je to
	 * nad ramec zodpovednosti podepisujici osoby.
	 *
	 * @param license
	 *            licence k podepsani
	 * @throws LicenseSignatureException
	 *             technicka chyba pri podepisovani
	 */
	public void sign(final License license) throws LicenseException {
		LOG.debug("sign(license={})", license);
		Objects.requireNonNull(license, "license is null!");
		license.setCertificate(certificate);
		license.sign(privateKey, newSignature());
	}
	
	/**
	 * Podepise danou licenci. Musi byt zadana licence nepodepsana, jinak je to
	 * nad ramec zodpovednosti podepisujici osoby. Licenci vypise do dodaneho
	 * vystupu
	 *
	 * @param license
	 *            licence k podepsani
	 * @param output
	 *            vystup, kde se vytiskne podepsana licence
	 * @throws LicenseException
	 *             pri chybe v podepisovani
	 * @throws IOException
	 * 			   pri chybe v zapisu do souboru
	 */
	public void signAndPrint(final License license, final File output) throws LicenseException, IOException {
		try (FileOutputStream outputStream = new FileOutputStream(output)) {
			signAndPrint(license, outputStream);
		}
	}
	
	/**
	 * Podepise danou licenci. Musi byt zadana licence nepodepsana, jinak je to
	 * nad ramec zodpovednosti podepisujici osoby. Licenci vypise do dodaneho
	 * vystupu
	 *
	 * @param license
	 *            licence k podepsani
	 * @param output
	 *            vystup, kde se vytiskne podepsana licence
	 * @throws LicenseException
	 *             pri chybe v podepisovani
	 * @throws IOException
	 * 			   pri chybe v zapisu do vystupu
	 */
	public void signAndPrint(final License license, final OutputStream output) throws LicenseException, IOException {
		LOG.debug("signAndPrint(license, output)", license);
		license.setCertificate(certificate);
		license.sign(privateKey, newSignature());
		license.print(output);
	}

	private static KeyInfo getKeyInfo(final XMLSignatureFactory factory, final PublicKey publicKey) throws KeyException {
		final KeyInfoFactory kif = factory.getKeyInfoFactory();
		KeyValue kv = kif.newKeyValue(publicKey);
		return kif.newKeyInfo(Collections.singletonList(kv));
	}

	private static SignedInfo getSignedInfo(final XMLSignatureFactory factory, final PublicKey publicKey)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		LOG.trace("getSignedInfo(factory={}, publicKey={})", factory, publicKey);
		List<Transform> transforms = Collections
				.singletonList(factory.newTransform(Transform.ENVELOPED, (XMLStructure) null));
		DigestMethod digestMethod = factory.newDigestMethod(DigestMethod.SHA1, null);
		final Reference ref = factory.newReference("", digestMethod, transforms,
				null, null);
		CanonicalizationMethod canonicalizationMethod = factory
				.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
						(XMLStructure) null);
		String sm = getSignatureMethod(publicKey.getAlgorithm());
		SignatureMethod signMethod = factory.newSignatureMethod(sm, null);
		return factory.newSignedInfo(canonicalizationMethod, signMethod, Collections.singletonList(ref));
	}

	private static String getSignatureMethod(final String alg) {
		if ("RSA".equals(alg)) {
			return SignatureMethod.RSA_SHA1;
		} else if ("DSA".equals(alg)) {
			return SignatureMethod.DSA_SHA1;
		} else if ("HMAC".equals(alg)) {
			return SignatureMethod.HMAC_SHA1;
		}
		throw new IllegalArgumentException("neznama metoda");
	}

}
