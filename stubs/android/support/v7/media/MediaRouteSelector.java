// Stand-in for the support library's MediaRouteSelector (android.support.v7.media, mediarouter-v7),
// which no registry serves: a plain stand-in holding control categories.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public boolean hasControlCategory(String category) {
        return controlCategories.contains(category);
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<String>();

        /**
         * The library throws IllegalArgumentException on a null category; this stub stores null as
         * a category.
         */
        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(controlCategories));
        }
    }
}
