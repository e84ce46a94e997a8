package cz.talretro.verificator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Parsuje licence ze souboru nebo ze vstupniho streamu.
 *
 */
public class LicenseParser {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseParser.class);
	
	private final DocumentBuilderFactory dbf;

	public LicenseParser() {
		dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// zakaz nacitani externich DTD a entit
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
	}

	/**
	 * Parsuje licenci ze zadaneho souboru
	 *
	 * @param file
	 *            licence v xml
	 * @return nactena licence ze souboru
	 * @throws LicenseException
	 *             v pripade chyby pri nacitani souboru / parsovani licence
	 */
	public License parse(final File file) throws LicenseException {
		LOG.debug("parse(file={})", file);
		Objects.requireNonNull(file, "file is null!");
		try (FileInputStream input = new FileInputStream(file)) {
			return parse(input);
		} catch (LicenseException exc) {
			throw exc;
		} catch (IOException exc) {
			throw new LicenseException("Could not read a license from the file: " + file, exc);
		}
	}
	
	/**
	 * Parsuje licenci ze zadaneho pole bajtu
	 *
	 * @param byteArray
	 *            vstupni data
	 * @return nactena licence
	 * @throws LicenseException
	 *             v pripade chyby pri cteni vstupu / parsovani licence
	 */
	public License parse(final byte[] byteArray) throws LicenseException {
		Objects.requireNonNull(byteArray, "byteArray is null!");
		LOG.debug("parse(byteArray.length={})", byteArray.length);
		try (ByteArrayInputStream input = new ByteArrayInputStream(byteArray)) {
			return parse(input);
		} catch (LicenseException exc) {
			throw exc;
		} catch (IOException exc) {
			throw new LicenseException("Could not parse a license from the input.", exc);
		}
	}

	/**
	 * Parsuje licenci ze zadane cesty v classpath
	 *
	 * @param path
	 *            cesta k licenci v classpath
	 * @param loader
	 *            classloader, pri null se pouzije context classloader vlakna
	 * @return nactena licence ze zadaneho mista
	 * @throws LicenseException
	 *             v pripade chyby pri nacitani souboru / parsovani licence
	 */
	public License parse(final String path, final ClassLoader loader) throws LicenseException {
		LOG.debug("parse(path={}, loader)", path);
		Objects.requireNonNull(path, "path is null!");
		final ClassLoader classLoader = ObjectUtils.defaultIfNull(loader, Thread.currentThread().getContextClassLoader());
		try (InputStream input = classLoader.getResourceAsStream(path)) {
			if (input == null) {
				throw new LicenseException("Resource '" + path + "' was not found!");
			} else {
				return parse(input);
			}
		} catch (LicenseException exc) {
			throw exc;
		} catch (IOException exc) {
			throw new LicenseException("Could not parse the input stream.", exc);
		}
	}

	/**
	 * Parsuje licenci ze zadaneho streamu.
	 *
	 * @param input
	 *            vstup se zakodovanou licenci
	 *
	 * @return nactena licence z inputu
	 * @throws LicenseException
	 *             v pripade chyby pri nacitani inputu / parsovani licence
	 */
	public License parse(final InputStream input) throws LicenseException {
		LOG.trace("parse(input)");
		Objects.requireNonNull(input, "input is null!");

		try {
			// parsing and returning
			return new License(dbf.newDocumentBuilder().parse(input));
		} catch (IOException | SAXException | ParserConfigurationException exc) {
			throw new LicenseException("Could not parse a license from the input.", exc);
		}
	}

}
