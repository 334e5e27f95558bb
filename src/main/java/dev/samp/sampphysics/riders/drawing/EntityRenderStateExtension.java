package dev.samp.sampphysics.riders.drawing;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/** Extra render state of an entity: its pod turn and the shadow it casts on pods. */
public interface EntityRenderStateExtension {
   /**
    * Null when the entity is drawn without a pod turn.
    */
   void sampphysics$setPodTurn(@Nullable Quaternionf podTurn);

   @Nullable
   Quaternionf sampphysics$podTurn();

   /**
    * An empty list means no shadow on pods.
    */
   void sampphysics$setPodShadow(List<ShadowVertex> shadow);

   List<ShadowVertex> sampphysics$podShadow();
}
