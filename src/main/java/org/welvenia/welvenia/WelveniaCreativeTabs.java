/*
 * Registers the mod's single creative tab, which collects items from the main registry and every
 * content module. It keeps only the items enabled for the current feature set. It sorts them by
 * group, then weapon kind, then required level, then registry path. The tab exists only after
 * register has been given the mod event bus.
 */
package org.welvenia.welvenia;

import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WelveniaCreativeTabs {
	private static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(
		Registries.CREATIVE_MODE_TAB,
		"welvenia"
	);
	/**
	 * Lists registered items together with the Aftermath, Clock, Arsenal and boss content items.
	 * An item appears only if it is enabled for the current feature set.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> WELVENIA = TABS.register(
		"welvenia",
		() -> CreativeModeTab.builder()
			.title(Component.translatable("itemGroup.welvenia"))
			.icon(() -> new ItemStack(Welvenia.GRUK_RAIDER_DAGGER.get()))
			.withTabsBefore(CreativeModeTabs.COMBAT)
			.displayItems((parameters, output) -> {
				// Gather every mod item and sort by group, weapon kind, required level and name.
				Stream.concat(
					Stream.concat(
						Welvenia.ITEMS.getEntries().stream()
							// Visual variants and the test item are not listed.
							.filter(entry -> !entry.getId().getPath().endsWith("_visual")
								&& !entry.getId().getPath().equals("test_item"))
							.map(entry -> (Item) entry.get()),
						Stream.concat(WelveniaAftermathContent.items(), WelveniaClockContent.items())
					),
					Stream.of(WelveniaArsenal.items(), WelveniaAstralContent.items(), WelveniaAstralMobsContent.items(),
						WelveniaEremiaContent.items(), WelveniaNerakhContent.items(), WelveniaPrideContent.items(),
						WelveniaWrathContent.items()).flatMap(items -> items)
				)
					.filter(item -> item.isEnabled(parameters.enabledFeatures()))
					.sorted(Comparator
						.comparingInt(WelveniaCreativeTabs::group)
						.thenComparingInt(WelveniaCreativeTabs::weaponKind)
						.thenComparingInt(item -> Welvenia.requiredEquipmentLevel(new ItemStack(item)))
						.thenComparing(item -> BuiltInRegistries.ITEM.getKey(item).getPath()))
					.forEach(output::accept);
			})
			.build()
	);

	private WelveniaCreativeTabs() {
	}

	public static void register(IEventBus bus) {
		TABS.register(bus);
	}

	/**
	 * Group 0 holds equipment with a required level above 0, group 1 holds everything else, and
	 * group 2 holds spawn eggs, which therefore sort last.
	 */
	private static int group(Item item) {
		if (Welvenia.requiredEquipmentLevel(new ItemStack(item)) > 0) {
			return 0;
		}
		return item instanceof SpawnEggItem ? 2 : 1;
	}

	/**
	 * The suffix order is sword or blade, then dagger, then bow (which also matches names ending
	 * in crossbow), then staff, then anything else. Items outside group 0 all get 0, so they sort
	 * by level and name alone.
	 */
	private static int weaponKind(Item item) {
		if (group(item) != 0) {
			return 0;
		}
		String name = BuiltInRegistries.ITEM.getKey(item).getPath();
		if (name.endsWith("sword") || name.endsWith("blade")) {
			return 0;
		}
		if (name.endsWith("dagger")) {
			return 1;
		}
		if (name.endsWith("bow")) {
			return 2;
		}
		if (name.endsWith("staff")) {
			return 3;
		}
		return 4;
	}
}
