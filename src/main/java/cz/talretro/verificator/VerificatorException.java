package cz.talretro.verificator;

/**
 * Spolecny predek vyjimek utility pro podepisovani a overovani licenci.
 *
 */
public class VerificatorException extends Exception {

	private static final long serialVersionUID = -3047916533312405817L;

	public VerificatorException(final String msg) {
		super(msg);
	}

	public VerificatorException(final String msg, final Exception exc) {
		super(msg, exc);
	}

}
