package co.jalrizo.corelib;

/**
 * Background task for tunnel mode: sends the push server the profiles this device still wants
 * handled, and the server drops the device's others. Same body and handling as PushUnregister.
 */
public class SyncProfiles extends PushUnregister
{
	@Override
	protected String FunctionPath()
	{
		// Only the cloud function path differs from PushUnregister's request.
		return "/parse/functions/SyncProfiles";
	}
}
