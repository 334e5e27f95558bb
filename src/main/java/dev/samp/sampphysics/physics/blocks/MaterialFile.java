package dev.samp.sampphysics.physics.blocks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.BlockState;

/**
 * One file of materials: what each material weighs and does, and for each
 * block, which material it is made of and how much of the cell it fills.
 * Changing a material changes every block made of it.
 */
public record MaterialFile(Map<String, Material> materials, Map<String, Part> blocks) {

  public static final Codec<MaterialFile> CODEC = RecordCodecBuilder.create(file -> file.group(
    Codec.unboundedMap(Codec.STRING, Material.CODEC).fieldOf("materials").forGetter(MaterialFile::materials),
    Codec.unboundedMap(Codec.STRING, Part.CODEC).fieldOf("blocks").forGetter(MaterialFile::blocks)
  ).apply(file, MaterialFile::new));

  /** What a material is: how heavy, and the rest only when given. */
  public record Material(double weight, Optional<Double> grip, Optional<Double> bounce, Optional<Boolean> shatters) {
    static final Codec<Material> CODEC = RecordCodecBuilder.create(material -> material.group(
      Codec.DOUBLE.fieldOf("weight").forGetter(Material::weight),
      Codec.DOUBLE.optionalFieldOf("grip").forGetter(Material::grip),
      Codec.DOUBLE.optionalFieldOf("bounce").forGetter(Material::bounce),
      Codec.BOOL.optionalFieldOf("shatters").forGetter(Material::shatters)
    ).apply(material, Material::new));
  }

  /** How a block is made: of which material, and how much of the cell it fills. */
  public record Part(String of, double fills) {
    static final Codec<Part> CODEC = RecordCodecBuilder.create(part -> part.group(
      Codec.STRING.fieldOf("of").forGetter(Part::of),
      Codec.DOUBLE.fieldOf("fills").forGetter(Part::fills)
    ).apply(part, Part::new));

    /** Writes this block's values from its material and its fill, a double slab counting twice. */
    void writeInto(final BlockState state, final Material material, final BlockTable.Draft draft) {
      // A double slab counts twice: fills 0.5 becomes share 1.0, and a material weight of 3.0 then
      // gives weight 3.0 and fill 1.0.
      final double share = this.fills * (ValueFile.has(state, "type", "double") ? 2 : 1);
      draft.weight = material.weight() * share;
      draft.fill = share;
      // Weight and fill are always written; grip, bounce and shatters only when the material gives
      // them, otherwise earlier layers stand.
      material.grip().ifPresent(value -> draft.grip = value);
      material.bounce().ifPresent(value -> draft.bounce = value);
      material.shatters().ifPresent(value -> draft.shatters = value);
    }
  }
}
