/*
 * Classifies item stacks by two item tags; empty stacks never match, and every skill weapon also
 * counts as a spell focus.
 */
package org.welvenia.welvenia;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class WelveniaWeaponCompatibility {

	public static final TagKey<Item> SKILL_WEAPONS = TagKey.create(
			Registries.ITEM, Identifier.fromNamespaceAndPath("welvenia", "skill_weapons")
	);

	public static final TagKey<Item> SPELL_FOCUSES = TagKey.create(
			Registries.ITEM, Identifier.fromNamespaceAndPath("welvenia", "spell_focuses")
	);

	private WelveniaWeaponCompatibility() {
	}

	public static boolean weapon(ItemStack stack) {
		return !stack.isEmpty() && stack.is(SKILL_WEAPONS);
	}

	public static boolean spellFocus(ItemStack stack) {
		// Since && binds before ||, a stack passes if it is a skill weapon or a non-empty stack
		// tagged as a spell focus.
		return weapon(stack) || !stack.isEmpty() && stack.is(SPELL_FOCUSES);
	}
}
