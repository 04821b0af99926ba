// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.messages;

import java.time.Duration;

/** One alert raised by a module: text, optional popup and optional sound (WAV bytes). */
public class Layer1ApiSoundAlertMessage {
    public final String alias;
    public final String textInfo;
    public final boolean showPopup;
    public final Class<?> source;
    public final int repeatCount;
    public final Duration repeatDelay;
    public final String alertDeclarationId;
    public final byte[] sound;

    private Layer1ApiSoundAlertMessage(Builder b) {
        alias = b.alias;
        textInfo = b.textInfo;
        showPopup = b.showPopup;
        source = b.source;
        repeatCount = b.repeatCount;
        repeatDelay = b.repeatDelay;
        alertDeclarationId = b.alertDeclarationId;
        sound = b.sound;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String alias;
        private String textInfo;
        private boolean showPopup;
        private Class<?> source;
        private int repeatCount;
        private Duration repeatDelay;
        private String alertDeclarationId;
        private byte[] sound;

        public Builder setAlias(String v) { alias = v; return this; }
        public Builder setTextInfo(String v) { textInfo = v; return this; }
        public Builder setShowPopup(boolean v) { showPopup = v; return this; }
        public Builder setSource(Class<?> v) { source = v; return this; }
        public Builder setRepeatCount(int v) { repeatCount = v; return this; }
        public Builder setRepeatDelay(Duration v) { repeatDelay = v; return this; }
        public Builder setAlertDeclarationId(String v) { alertDeclarationId = v; return this; }
        public Builder setSound(byte[] v) { sound = v; return this; }

        public Layer1ApiSoundAlertMessage build() {
            return new Layer1ApiSoundAlertMessage(this);
        }
    }
}
