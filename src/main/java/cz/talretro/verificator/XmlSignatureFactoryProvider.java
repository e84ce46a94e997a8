package cz.talretro.verificator;

import java.security.Provider;

import javax.xml.crypto.dsig.XMLSignatureFactory;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;

/**
 * Poskytuje tovarnu XML podpisu (typ "DOM") z providera Apache Santuario.
 * Provider v JDK odmita overit podpisy RSA-SHA1, kterymi se licence podepisuji.
 *
 */
public final class XmlSignatureFactoryProvider {

	private static final Provider PROVIDER = new XMLDSigRI();

	private XmlSignatureFactoryProvider() {
	}

	public static XMLSignatureFactory get() {
		return XMLSignatureFactory.getInstance("DOM", PROVIDER);
	}

}
