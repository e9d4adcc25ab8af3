package co.jalrizo.corelib;

/**
 * Java side of the native engine's audio capture. RegistrationControl holds one field of this type
 * and uses none of it; the engine here has no media, so the class carries no members.
 */
public class AudioRecordInterface {
}
