/*
 * Holds five wolf-specific boolean flags and an integer variant on top of the inherited
 * living-entity render state.
 */
package org.welvenia.welvenia;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class WelveniaWolfRenderState extends LivingEntityRenderState {
   public boolean angry;
   public boolean retreating;
   public boolean leaping;
   public boolean howling;
   public boolean packFrenzy;
   /**
    * No range is enforced on this value.
    */
   public int variant;
}
