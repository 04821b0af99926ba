// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.messages;

/** The platform tells a module how the user set popup and sound for one alert declaration. */
public class Layer1ApiAlertSettingsMessage {
    public final String declarationId;
    public final boolean popup;
    public final boolean sound;

    public Layer1ApiAlertSettingsMessage(String declarationId, boolean popup, boolean sound) {
        this.declarationId = declarationId;
        this.popup = popup;
        this.sound = sound;
    }
}
