/*
 * Extends the item-entity render state with druid fields: facing, kind, timing, attack, walk and
 * head pose, flags, an owner offset and a face list. The offset and face list start as zero and
 * empty rather than null.
 */
package org.welvenia.welvenia;

import java.util.List;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.world.phys.Vec3;

public final class WelveniaDruidRenderState extends ItemEntityRenderState {
  float yRot;
  boolean particleOnly;
  int druidKind;
  int attackSequence;
  int attackStyle;
  float druidAge;
  float remaining;
  float duration;
  float radius;
  float attack;
  float walkPhase;
  float walkSpeed;
  float headPitch;
  float headYaw;
  boolean attached;
  boolean airborne;
  boolean crouching;
  boolean firstPersonOwner;
  boolean hideDruid;
  Vec3 ownerOffset = Vec3.ZERO;
  List<WelveniaVolumeMesh.Face> hybridFaces = List.of();
}
