/*
 * Holds an availability flag, false by default, plus strings for old messages, new messages and a
 * voicemail URI.
 */
package co.jalrizo.corelib;

class NotifyInfo
{
    boolean available = false;
    String old_messages;
    String new_messages;
    String voicemail_uri;
}
