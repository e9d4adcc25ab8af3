package co.jalrizo.corelib;

/** Events for the per-profile tunnel registration machine; the profile id picks the machine. */
public abstract class TunnelStateEvent extends SessionTalkEvent {

	/**
	 * Kept fixed, like the base class, so these events deserialise from Intent extras.
	 */
	private static final long serialVersionUID = -1840912335578403746L;

	private final int mProfileId;

	protected TunnelStateEvent(EventId id, int profileId) {
		super(id);
		mProfileId = profileId;
	}

	public int ProfileId() {
		return mProfileId;
	}
}
