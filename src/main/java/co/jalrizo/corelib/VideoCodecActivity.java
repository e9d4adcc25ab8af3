package co.jalrizo.corelib;

import java.util.ArrayList;

/**
 * Wi-Fi twin of VideoCodec3GActivity: orders and enables the temporary profile's Wi-Fi video
 * codecs in place.
 */
public class VideoCodecActivity extends VideoCodec3GActivity {

    @Override
    protected int Title() {
        return R.string.videocodecs_wifi;
    }

    @Override
    protected ArrayList<SerializablePair> Codecs(Profile profile) {
        // Made on first use so the codec screen can order the list in place and the profile keeps
        // the result.
        if (profile.VideoCodecsWifiArray == null)
            profile.VideoCodecsWifiArray = new ArrayList<SerializablePair>();
        return profile.VideoCodecsWifiArray;
    }
}
