/*
 * Keeps hostile mobs out of village interiors by two paths that share the unwanted test. On the
 * server, joins into the village level are cancelled when unwanted matches. clearInside removes
 * matching entities already standing inside each interior's box. Changing unwanted changes both
 * paths.
 */
package org.welvenia.welvenia;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Keeps hostile mobs out of the village interiors. */
@EventBusSubscriber(modid = "welvenia")
public final class WelveniaVillageProtection {
	private WelveniaVillageProtection() {
	}

	/**
	 * Lucerina and anything tagged with a non-empty WelveniaChapterEncounter are exempt. Other
	 * monsters count only when inside an interior.
	 */
	static boolean unwanted(Entity entity) {
		// A missing encounter tag reads as the default, so untagged monsters are not exempt. The
		// indoors check comes last, so non-monsters never reach it.
		return !(entity instanceof WelveniaLucerinaEntity)
				&& entity.getPersistentData().getStringOr(
						"WelveniaChapterEncounter", "").isEmpty()
				&& (entity instanceof Monster || entity.getType().getCategory() == MobCategory.MONSTER)
				&& WelveniaVillageFinish.indoors(entity.getX(), entity.getY(), entity.getZ());
	}

	@SubscribeEvent
	public static void joining(EntityJoinLevelEvent event) {
		// Only server-side joins are cancelled. Client-side joins pass through untouched.
		if (event.getLevel() instanceof ServerLevel
				&& WelveniaVillageWorld.isVillage(event.getLevel())
				&& unwanted(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	static void clearInside(ServerLevel level) {
		for (WelveniaVillageFinish.Interior interior : WelveniaVillageFinish.INTERIORS) {
			// Interior bounds are inclusive block coordinates, so the box reaches one past each
			// maximum to cover the last block. The filter reapplies the full unwanted test.
			for (Entity entity : level.getEntitiesOfClass(Entity.class,
					new AABB(interior.x1(), interior.y1(), interior.z1(),
							interior.x2() + 1, interior.y2() + 1, interior.z2() + 1),
					WelveniaVillageProtection::unwanted)) {
				entity.discard();
			}
		}
	}
}
