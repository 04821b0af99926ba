// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

import velox.api.layer1.messages.indicators.Layer1ApiUserMessageModifyIndicator.GraphType;

/** What the host offers a simplified module; standin.RecordingApi is the host side here. */
public interface Api {
    Indicator registerIndicator(String name, GraphType graphType, double initialValue, boolean showLine,
            boolean showWidget);

    void sendUserMessage(Object message);

    /** The settings object saved for this module, or a fresh instance of the class. */
    <T> T getSettings(Class<? extends T> settingsClass);

    void setSettings(Object settings);

    /** Asks the host to unload and load the module again. */
    void reload();
}
