// Stand-in for the host platform's API, written for building and testing without the platform; the real platform brings its own.
package velox.api.layer1.messages;

import java.util.UUID;
import java.util.function.Predicate;

/** Declares (isAdd true) or withdraws (isAdd false) a kind of alert a module may raise. */
public class Layer1ApiSoundAlertDeclarationMessage {
    public final String id;
    public final String triggerDescription;
    public final Class<?> source;
    public final Predicate<String> aliasMatcher;
    public final boolean isPopupAllowed;
    public final boolean isSoundAllowed;
    public final boolean isRepeated;
    public final boolean isAdd;

    private Layer1ApiSoundAlertDeclarationMessage(Builder b) {
        id = b.id;
        triggerDescription = b.triggerDescription;
        source = b.source;
        aliasMatcher = b.aliasMatcher;
        isPopupAllowed = b.isPopupAllowed;
        isSoundAllowed = b.isSoundAllowed;
        isRepeated = b.isRepeated;
        isAdd = b.isAdd;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id = UUID.randomUUID().toString();
        private String triggerDescription;
        private Class<?> source;
        private Predicate<String> aliasMatcher;
        private boolean isPopupAllowed;
        private boolean isSoundAllowed;
        private boolean isRepeated;
        private boolean isAdd;

        public Builder() {
        }

        /** A copy keeps the id, so it refers to the same declaration. */
        public Builder(Layer1ApiSoundAlertDeclarationMessage m) {
            id = m.id;
            triggerDescription = m.triggerDescription;
            source = m.source;
            aliasMatcher = m.aliasMatcher;
            isPopupAllowed = m.isPopupAllowed;
            isSoundAllowed = m.isSoundAllowed;
            isRepeated = m.isRepeated;
            isAdd = m.isAdd;
        }

        public Builder setTriggerDescription(String v) { triggerDescription = v; return this; }
        public Builder setSource(Class<?> v) { source = v; return this; }
        public Builder setAliasMatcher(Predicate<String> v) { aliasMatcher = v; return this; }
        public Builder setPopupAllowed(boolean v) { isPopupAllowed = v; return this; }
        public Builder setSoundAllowed(boolean v) { isSoundAllowed = v; return this; }
        public Builder setRepeated(boolean v) { isRepeated = v; return this; }
        public Builder setIsAdd(boolean v) { isAdd = v; return this; }

        public Layer1ApiSoundAlertDeclarationMessage build() {
            return new Layer1ApiSoundAlertDeclarationMessage(this);
        }
    }
}
