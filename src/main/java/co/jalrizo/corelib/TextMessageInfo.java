package co.jalrizo.corelib;

/**
 * An incoming text message as the native engine hands it to
 * RegistrationControl.IncomingTextMessage. The engine creates it through JNI with the no-arg
 * constructor and sets the fields by name, so the names must not change.
 */
public class TextMessageInfo
{
	public String mRemoteUser;
	public String mRemoteAor;
	public String mText;

	/**
	 * Must stay, even though it is empty: the engine creates the object through it.
	 */
	public TextMessageInfo()
	{
	}
}
