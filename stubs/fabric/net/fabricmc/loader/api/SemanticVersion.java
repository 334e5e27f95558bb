// Stand-in for Fabric Loader: numbered versions (1.2.3-pre+build), compared number by number.
package net.fabricmc.loader.api;

public interface SemanticVersion extends Version {

    /** Numbers, an optional pre-release after '-' (sorts before the release) and a build after '+' (ignored). */
    record Numbers(String text) implements SemanticVersion {
        @Override
        public String getFriendlyString() {
            return text;
        }

        private String core() {
            return text.split("\\+", 2)[0];
        }

        private String[] parts() {
            return core().split("-", 2)[0].split("\\.");
        }

        private String pre() {
            String[] split = core().split("-", 2);
            return split.length > 1 ? split[1] : null;
        }

        @Override
        public int compareTo(Version other) {
            if (!(other instanceof Numbers that)) {
                return text.compareTo(other.getFriendlyString());
            }
            String[] mine = parts();
            String[] theirs = that.parts();
            for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
                long a = i < mine.length ? Long.parseLong(mine[i]) : 0;
                long b = i < theirs.length ? Long.parseLong(theirs[i]) : 0;
                if (a != b) {
                    return Long.compare(a, b);
                }
            }
            String a = pre();
            String b = that.pre();
            if (a == null || b == null) {
                return a == null ? (b == null ? 0 : 1) : -1;
            }
            // Pre-release texts compare as plain strings here, so 1.0-beta.10 sorts before
            // 1.0-beta.2; Fabric Loader compares numeric dot-separated parts as numbers, which
            // puts beta.10 after beta.2.
            return a.compareTo(b);
        }
    }
}
