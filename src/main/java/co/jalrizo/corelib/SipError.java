package co.jalrizo.corelib;

/** A SIP failure code with the text the user is shown for it. */
public class SipError {
	private final int mCode;

	public SipError(int code) {
		mCode = code;
	}

	public int Code() {
		return mCode;
	}

	/** Empty for codes CallControl does not name, as Dialler shows them. */
	public String Text() {
		return CallControl.CodeToText(mCode);
	}

	@Override
	public String toString() {
		// For a code CallControl does not name, this ends in a bare space after the number.
		return mCode + " " + Text();
	}
}
