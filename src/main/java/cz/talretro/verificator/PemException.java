package cz.talretro.verificator;

/**
 * Vyjimka pri praci se soubory pem.
 *
 */
public class PemException extends VerificatorException {

	private static final long serialVersionUID = 1131434485275314597L;

	public PemException(final String msg, final Exception exc) {
		super(msg, exc);
	}

}
