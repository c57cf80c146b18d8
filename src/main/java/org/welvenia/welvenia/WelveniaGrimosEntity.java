/*
 * Defines a demon boss entity whose constructor and attribute builder both delegate to the shared
 * demon boss code with the value 0.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public final class WelveniaGrimosEntity extends WelveniaDemonBossEntity {
    public WelveniaGrimosEntity(EntityType<? extends WelveniaGrimosEntity> entityType, Level level) {
        super(entityType, level, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Passes the same 0 as the constructor.
        return WelveniaDemonBossEntity.attributes(0);
    }
}
