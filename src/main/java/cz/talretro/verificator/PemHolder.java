package cz.talretro.verificator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

/**
 * Soukromy klic a X.509 certifikaty (v poradi, v jakem jsou uvedeny) nactene
 * z textu ve formatu PEM. Klic RSA muze byt v tradicnim tvaru (BEGIN RSA
 * PRIVATE KEY) i v PKCS#8 (BEGIN PRIVATE KEY).
 *
 */
public class PemHolder {

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private final PrivateKey privateKey;
	private final List<X509Certificate> certificates;

	private PemHolder(final PrivateKey privateKey, final List<X509Certificate> certificates) {
		this.privateKey = privateKey;
		this.certificates = certificates;
	}

	/**
	 * Nacte PEM ze zadaneho streamu.
	 *
	 * @param input
	 *            vstup s PEM
	 * @return nactene klice a certifikaty
	 * @throws PemException
	 *             pokud vstup nelze precist
	 */
	public static PemHolder load(final InputStream input) throws PemException {
		Objects.requireNonNull(input, "input is null!");
		return read(new InputStreamReader(input, StandardCharsets.US_ASCII));
	}

	/**
	 * Nacte PEM ze zadaneho textu.
	 *
	 * @param pemData
	 *            text ve formatu PEM
	 * @return nactene klice a certifikaty
	 * @throws PemException
	 *             pokud text nelze precist
	 */
	public static PemHolder load(final String pemData) throws PemException {
		Objects.requireNonNull(pemData, "pemData is null!");
		return read(new StringReader(pemData));
	}

	/**
	 * Nacte PEM ze zadane cesty v classpath.
	 *
	 * @param path
	 *            cesta k PEM v classpath
	 * @param loader
	 *            classloader, pri null se pouzije context classloader vlakna
	 * @return nactene klice a certifikaty
	 * @throws PemException
	 *             pokud zdroj chybi nebo ho nelze precist
	 */
	public static PemHolder load(final String path, final ClassLoader loader) throws PemException {
		Objects.requireNonNull(path, "path is null!");
		final ClassLoader classLoader = ObjectUtils.defaultIfNull(loader, Thread.currentThread().getContextClassLoader());
		try (InputStream input = classLoader.getResourceAsStream(path)) {
			if (input == null) {
				throw new PemException("Resource '" + path + "' was not found!", null);
			}
			return load(input);
		} catch (IOException exc) {
			throw new PemException("Could not read the resource '" + path + "'.", exc);
		}
	}

	private static PemHolder read(final Reader reader) throws PemException {
		PrivateKey privateKey = null;
		final List<X509Certificate> certificates = new ArrayList<>();
		try (PEMReader pemReader = new PEMReader(reader)) {
			Object obj;
			while ((obj = pemReader.readObject()) != null) {
				if (obj instanceof KeyPair) {
					privateKey = ((KeyPair) obj).getPrivate();
				} else if (obj instanceof PrivateKey) {
					privateKey = (PrivateKey) obj;
				} else if (obj instanceof X509Certificate) {
					certificates.add((X509Certificate) obj);
				}
			}
		} catch (IOException exc) {
			throw new PemException("Could not read the PEM data.", exc);
		}
		return new PemHolder(privateKey, certificates);
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public boolean hasCertificates() {
		return !certificates.isEmpty();
	}

	public List<X509Certificate> getCertificates() {
		return certificates;
	}

}
