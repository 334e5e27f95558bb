// Stand-in for Fabric Loader: a mod's id, name and version from its fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public record ModMetadata(String getId, String getName, Version getVersion) {
}
