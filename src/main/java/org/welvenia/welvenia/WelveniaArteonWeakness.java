/*
 * Defines two damage-type tag keys, arteon_dark and arteon_silence, in the welvenia namespace as
 * shared constants.
 */
package org.welvenia.welvenia;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class WelveniaArteonWeakness {
    /**
     * The private constructor stops instances, so the tag keys are only reached statically.
     */
    private WelveniaArteonWeakness() {
    }

    public static final TagKey<DamageType> DARK = TagKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("welvenia", "arteon_dark"));
    public static final TagKey<DamageType> SILENCE = TagKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("welvenia", "arteon_silence"));
}
