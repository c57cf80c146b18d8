/*
 * Boss entity that passes the fixed value 1 to both its parent constructor and the parent's
 * attribute builder.
 */
package org.welvenia.welvenia;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public final class WelveniaBelgrasEntity extends WelveniaDemonBossEntity {
	public WelveniaBelgrasEntity(EntityType<? extends WelveniaBelgrasEntity> type, Level level) {
		super(type, level, 1);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return attributes(1);
	}
}
