package co.jalrizo.corelib;

/** Events for the per-profile registration machine (RSM); the profile id picks the machine. */
public abstract class RegMachineEvent extends SessionTalkEvent {

	/**
	 * Kept fixed because events are serialized through SessionTalkEvent.
	 */
	private static final long serialVersionUID = 6606245866014325914L;

	/**
	 * Final: an event always goes to the machine of the profile it was made for.
	 */
	private final int mProfileId;

	protected RegMachineEvent(EventId id, int profileId) {
		super(id);
		mProfileId = profileId;
	}

	public int ProfileId() {
		return mProfileId;
	}
}
