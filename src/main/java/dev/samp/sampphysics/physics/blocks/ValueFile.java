package dev.samp.sampphysics.physics.blocks;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * One file of block values: groups of blocks that share the same values. Only
 * the values a group states are changed. Files with a lower {@code stage} are
 * read first, so files with a higher one write over them.
 */
public record ValueFile(int stage, List<Group> groups) {

  public static final Codec<ValueFile> CODEC = RecordCodecBuilder.create(file -> file.group(
    Codec.INT.optionalFieldOf("stage", 0).forGetter(ValueFile::stage),
    Group.CODEC.listOf().fieldOf("groups").forGetter(ValueFile::groups)
  ).apply(file, ValueFile::new));

  /** A group of blocks and the values written into their states. */
  public record Group(List<String> blocks, Map<String, String> only, boolean halves,
                      Optional<Double> weight, Optional<Double> fill, Optional<Double> bounce,
                      Optional<Double> grip, Optional<Boolean> shatters, Optional<AxisSpin> axisSpin) {

    /** The entries that say which blocks and states a group takes, rather than values. */
    static final Set<String> CHOOSERS = Set.of("blocks", "only", "halves");

    static final MapCodec<Group> FIELDS = RecordCodecBuilder.mapCodec(group -> group.group(
      Codec.STRING.listOf().fieldOf("blocks").forGetter(Group::blocks),
      Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("only", Map.of()).forGetter(Group::only),
      Codec.BOOL.optionalFieldOf("halves", false).forGetter(Group::halves),
      Codec.DOUBLE.optionalFieldOf("weight").forGetter(Group::weight),
      Codec.DOUBLE.optionalFieldOf("fill").forGetter(Group::fill),
      Codec.DOUBLE.optionalFieldOf("bounce").forGetter(Group::bounce),
      Codec.DOUBLE.optionalFieldOf("grip").forGetter(Group::grip),
      Codec.BOOL.optionalFieldOf("shatters").forGetter(Group::shatters),
      AxisSpin.CODEC.optionalFieldOf("axis_spin").forGetter(Group::axisSpin)
    ).apply(group, Group::new));

    static final Codec<Group> CODEC = FIELDS.codec();

    /**
     * Writes this group into one block state's draft, only when the state fits
     * every property in {@code only}; with {@code halves}, a double slab's weight
     * and fill count twice.
     */
    void writeInto(final BlockState state, final BlockTable.Draft draft) {
      // One property the state lacks or does not match skips the whole group for that state; an
      // empty only takes every state.
      for (final Map.Entry<String, String> wanted : this.only.entrySet()) {
        if (!ValueFile.has(state, wanted.getKey(), wanted.getValue())) {
          return;
        }
      }

      // Only weight and fill are doubled, and only when halves is set and the state is a double
      // slab; bounce, grip and shatters are never scaled.
      final double times = this.halves && ValueFile.has(state, "type", "double") ? 2 : 1;
      this.weight.ifPresent(value -> draft.weight = value * times);
      this.fill.ifPresent(value -> draft.fill = value * times);
      this.bounce.ifPresent(value -> draft.bounce = value);
      this.grip.ifPresent(value -> draft.grip = value);
      this.shatters.ifPresent(value -> draft.shatters = value);
      this.axisSpin.ifPresent(spin -> spin.writeInto(state, draft));
    }
  }

  /** A turnable block's spin weight along its axis, and across it. */
  public record AxisSpin(double along, double across) {
    static final Codec<AxisSpin> CODEC = RecordCodecBuilder.create(spin -> spin.group(
      Codec.DOUBLE.fieldOf("along").forGetter(AxisSpin::along),
      Codec.DOUBLE.fieldOf("across").forGetter(AxisSpin::across)
    ).apply(spin, AxisSpin::new));

    /** Writes the spin weight along whatever the state's axis property names, and across it on the others. */
    void writeInto(final BlockState state, final BlockTable.Draft draft) {
      // With along 2 and across 1, axis y gives (1, 2, 1); a state with no axis property keeps
      // whatever spin weight it had.
      if (ValueFile.has(state, "axis", "x")) {
        draft.spinWeight = new net.minecraft.world.phys.Vec3(this.along, this.across, this.across);
      } else if (ValueFile.has(state, "axis", "y")) {
        draft.spinWeight = new net.minecraft.world.phys.Vec3(this.across, this.along, this.across);
      } else if (ValueFile.has(state, "axis", "z")) {
        draft.spinWeight = new net.minecraft.world.phys.Vec3(this.across, this.across, this.along);
      }
    }
  }

  /** The number of value keys a group can set, not counting the ones that choose blocks. */
  static int valueKeys() {
    // The count of FIELDS' keys less the choosers: with the nine fields above, 9 - 3 = 6.
    return (int) Group.FIELDS.keys(JsonOps.INSTANCE).map(JsonElement::getAsString)
      .filter(key -> !Group.CHOOSERS.contains(key)).count();
  }

  /** Whether a state carries a property with this value; a missing property never does. */
  static boolean has(final BlockState state, final String name, final String value) {
    final Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
    // A value the property cannot parse gives null, and so false, rather than an error.
    final Comparable<?> wanted = property == null ? null : property.getValue(value).orElse(null);
    return wanted != null && state.getValue(property).equals(wanted);
  }

  /** The id inside a name that is written either bare or as a tag. */
  static Identifier idIn(final String entry) {
    // The # is dropped before parsing, so a tag and a bare name can carry the same id.
    return Identifier.parse(ValueFile.isTag(entry) ? entry.substring(1) : entry);
  }

  /** Whether a name is a block tag, written with a # before it. */
  static boolean isTag(final String entry) {
    return entry.startsWith("#");
  }
}
