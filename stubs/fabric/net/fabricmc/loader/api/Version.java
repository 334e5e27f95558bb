// Stand-in for Fabric Loader: a version text; numbered ones parse to a SemanticVersion.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    static Version parse(String text) throws VersionParsingException {
        if (text == null || text.isBlank()) {
            throw new VersionParsingException("Empty version");
        }
        String core = text.split("\\+", 2)[0];
        return core.matches("\\d+(\\.\\d+)*(-[0-9A-Za-z.-]+)?") ? new SemanticVersion.Numbers(text) : new Plain(text);
    }

    /** A version that is not numbered; compares as text. */
    record Plain(String text) implements Version {
        @Override
        public String getFriendlyString() {
            return text;
        }

        @Override
        public int compareTo(Version other) {
            return text.compareTo(other.getFriendlyString());
        }
    }
}
