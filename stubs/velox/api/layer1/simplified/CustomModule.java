// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

public interface CustomModule {
    void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState);

    void stop();
}
