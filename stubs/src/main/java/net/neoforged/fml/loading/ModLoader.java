// Stand-in for the host's net.neoforged.fml.ModLoader and client/common setup (Minecraft/NeoForge), not the real class: only what the start needs.
package net.neoforged.fml.loading;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the mods once per JVM, as FML and NeoForge do at game start: the vanilla registries are
 * bootstrapped, each mod gets its own bus and container, its {@code @Mod} class is constructed,
 * its {@code @EventBusSubscriber} classes are registered, and the registration events are posted
 * (common ones, then the client's, since the client runs in the same JVM). What they registered
 * is kept here for a run or a test to read.
 */
public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);

    /** Vanilla classes whose loading registers the game's own entries (the host's Bootstrap). */
    private static final List<String> BOOTSTRAP = List.of(
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.entity.EntityTypes",
            "net.minecraft.world.item.Items",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.item.CreativeModeTabs");

    /** The host's order of the registries' RegisterEvents; registries not named here follow. */
    private static final List<String> REGISTRY_ORDER = List.of(
            "minecraft:sound_event", "minecraft:fluid", "minecraft:mob_effect", "minecraft:block",
            "minecraft:attribute", "minecraft:entity_type", "minecraft:item", "minecraft:particle_type",
            "minecraft:data_component_type");

    private static ModLoader instance;

    private final List<ModContainer> containers = new ArrayList<>();
    private final List<Object> modInstances = new ArrayList<>();
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new LinkedHashMap<>();
    private final Map<EntityType<?>, RegisterSpawnPlacementsEvent.Placement<?>> spawnPlacements = new LinkedHashMap<>();
    private final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabContents = new LinkedHashMap<>();
    private final Map<ModelLayerLocation, LayerDefinition> layerDefinitions = new LinkedHashMap<>();
    private final Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers = new LinkedHashMap<>();
    private EntityModelSet entityModels = EntityModelSet.EMPTY;
    private final List<String> postedEvents = new ArrayList<>();
    private int subscriberClasses;
    private int subscriberMethods;
    private List<KeyMapping> keyMappings = List.of();
    private List<RenderPipeline> renderPipelines = List.of();

    private ModLoader() {
    }

    /** The mods, loaded on the first call. */
    public static synchronized ModLoader load() {
        if (instance == null) {
            ModLoader loader = new ModLoader();
            loader.loadAll(ModLoader.class.getClassLoader());
            instance = loader;
        }
        return instance;
    }

    private void loadAll(ClassLoader classLoader) {
        for (String name : BOOTSTRAP) {
            try {
                Class.forName(name, true, classLoader);
            } catch (ClassNotFoundException e) {
                LOGGER.debug("No vanilla class {} to bootstrap", name);
            }
        }
        Minecraft.getInstance();

        List<ModDiscovery.ModFile> files = ModDiscovery.discover(classLoader);
        if (files.isEmpty()) {
            throw new IllegalStateException("No mod found: no " + ModDiscovery.MODS_TOML + " on the class path");
        }
        for (ModDiscovery.ModFile file : files) {
            if (file.modClass() == null) {
                throw new IllegalStateException("Mod " + file.modId() + " (" + file.root() + ") has no @Mod(\"" + file.modId() + "\") class");
            }
            IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = ModContainer.of(file.modId(), file.displayName(), file.version(), modBus);
            ModList.get().add(container);
            containers.add(container);
            modInstances.add(construct(file.modClass(), classLoader, container));
            for (String subscriber : file.subscribers()) {
                subscriberMethods += AutomaticEventSubscriber.inject(subscriber, classLoader, modBus, NeoForge.EVENT_BUS);
                subscriberClasses++;
            }
            LOGGER.info("Constructed mod {} {} ({}), {} @EventBusSubscriber classes", file.modId(), file.version(),
                    file.modClass(), file.subscribers().size());
        }
        postCommonEvents();
        // The client events are posted on every load here, since the client shares the JVM.
        // NeoForge posts these client registration events only on a physical client.
        postClientEvents();
        LOGGER.info("Posted on the mod bus: {}", postedEventsSummary());
    }

    /** Constructs the @Mod class with the arguments its constructor asks for (bus, container, dist). */
    private static Object construct(String className, ClassLoader classLoader, ModContainer container) {
        try {
            Class<?> type = Class.forName(className, true, classLoader);
            Constructor<?>[] constructors = type.getDeclaredConstructors();
            for (Constructor<?> constructor : constructors) {
                Class<?>[] params = constructor.getParameterTypes();
                Object[] args = new Object[params.length];
                boolean usable = true;
                // Dist is always given as CLIENT here. FML passes the side the game really runs
                // on, so a dedicated server's mod constructors get DEDICATED_SERVER.
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == IEventBus.class) args[i] = container.getEventBus();
                    else if (params[i].isInstance(container)) args[i] = container;
                    else if (params[i] == Dist.class) args[i] = Dist.CLIENT;
                    else usable = false;
                }
                if (!usable) continue;
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
            throw new IllegalStateException("Mod class " + className + " has no constructor taking (IEventBus, ModContainer, Dist) arguments");
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException("Constructing " + className + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + className, e);
        }
    }

    /** Posts one mod-bus event to every mod's bus, in mod order. */
    private <T extends Event> T postModBus(T event) {
        for (ModContainer container : containers) container.getEventBus().post(event);
        postedEvents.add(event.getClass().getName().substring(event.getClass().getPackageName().length() + 1).replace('$', '.'));
        return event;
    }

    // ---- common setup ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void postCommonEvents() {
        for (Registry<?> registry : registriesInOrder()) {
            postModBus(new RegisterEvent((ResourceKey) registry.key(), registry));
        }

        EntityAttributeCreationEvent attributeEvent = postModBus(new EntityAttributeCreationEvent(attributes));
        attributeEvent.getAttributes().forEach(DefaultAttributes::put);

        postModBus(new RegisterSpawnPlacementsEvent(spawnPlacements));
        spawnPlacements.forEach((type, placement) -> place((EntityType) type, placement));

        RegistryAccess access = RegistryAccess.fromBuiltIn();
        for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> entry : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
            CreativeModeTab tab = entry.getValue();
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.VANILLA, true, access));
            List<ItemStack> contents = new ArrayList<>(tab.getDisplayItems());
            postModBus(new BuildCreativeModeTabContentsEvent(tab, entry.getKey(), contents));
            creativeTabContents.put(entry.getKey(), Collections.unmodifiableList(contents));
        }

        postModBus(new RegisterPayloadHandlersEvent());
    }

    private static <T extends Entity> void place(EntityType<T> type, RegisterSpawnPlacementsEvent.Placement<T> placement) {
        SpawnPlacements.register(type, placement.placementType(), placement.heightmap(), placement.predicate());
    }

    /** The built-in registries in the host's RegisterEvent order. */
    private static List<Registry<?>> registriesInOrder() {
        List<Registry<?>> all = new ArrayList<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) all.add(registry);
        List<Registry<?>> ordered = new ArrayList<>();
        for (String name : REGISTRY_ORDER) {
            for (Registry<?> registry : all) {
                if (registry.key().identifier().toString().equals(name)) ordered.add(registry);
            }
        }
        for (Registry<?> registry : all) if (!ordered.contains(registry)) ordered.add(registry);
        return ordered;
    }

    // ---- client setup ----

    private void postClientEvents() {
        Minecraft minecraft = Minecraft.getInstance();
        postModBus(new RegisterClientPayloadHandlersEvent());
        keyMappings = postModBus(new RegisterKeyMappingsEvent()).getKeyMappings();

        Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();
        postModBus(new EntityRenderersEvent.RegisterLayerDefinitions(layers));
        layers.forEach((location, supplier) -> layerDefinitions.put(location, supplier.get()));
        entityModels = new EntityModelSet(Collections.unmodifiableMap(layerDefinitions));

        Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
        postModBus(new EntityRenderersEvent.RegisterRenderers(providers));
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(entityModels);
        providers.forEach((type, provider) -> entityRenderers.put(type, provider.create(context)));
        postModBus(new EntityRenderersEvent.AddLayers(entityRenderers, entityModels));
        minecraft.gameRenderer.entityRenderers().putAll(entityRenderers);
        minecraft.gameRenderer.playerRenderer = new net.minecraft.client.renderer.entity.player.AvatarRenderer(context);

        postModBus(new RegisterGuiLayersEvent(minecraft.gui.layers()));
        postModBus(new RegisterClientExtensionsEvent());
        postModBus(new RegisterRenderStateModifiersEvent());
        renderPipelines = postModBus(new RegisterRenderPipelinesEvent()).getPipelines();
    }

    // ---- what was loaded ----

    public List<ModContainer> containers() {
        return Collections.unmodifiableList(containers);
    }

    public List<Object> modInstances() {
        return Collections.unmodifiableList(modInstances);
    }

    /** The simple names of the mod-bus events posted, in order (RegisterEvent once per registry). */
    public List<String> postedEvents() {
        return Collections.unmodifiableList(postedEvents);
    }

    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes() {
        return Collections.unmodifiableMap(attributes);
    }

    public Map<EntityType<?>, RegisterSpawnPlacementsEvent.Placement<?>> spawnPlacements() {
        return Collections.unmodifiableMap(spawnPlacements);
    }

    /** Each creative tab's contents after its generator and BuildCreativeModeTabContentsEvent. */
    public Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabContents() {
        return Collections.unmodifiableMap(creativeTabContents);
    }

    public Map<ModelLayerLocation, LayerDefinition> layerDefinitions() {
        return Collections.unmodifiableMap(layerDefinitions);
    }

    public EntityModelSet entityModels() {
        return entityModels;
    }

    public Map<EntityType<?>, EntityRenderer<?, ?>> entityRenderers() {
        return Collections.unmodifiableMap(entityRenderers);
    }

    /** The key mappings the mods registered (RegisterKeyMappingsEvent). */
    public List<KeyMapping> keyMappings() {
        return keyMappings;
    }

    public List<RenderPipeline> renderPipelines() {
        return renderPipelines;
    }

    /** The mod-bus events posted, in order, with a count where one was posted several times. */
    public String postedEventsSummary() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String name : postedEvents) counts.merge(name, 1, Integer::sum);
        List<String> parts = new ArrayList<>();
        counts.forEach((name, n) -> parts.add(n == 1 ? name : name + " x" + n));
        return String.join(", ", parts);
    }

    /** One line saying what was loaded. */
    public String summary() {
        int modEntries = 0;
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            for (ResourceKey<?> key : registry.registryKeySet()) {
                for (ModContainer c : containers) if (key.identifier().getNamespace().equals(c.getModId())) modEntries++;
            }
        }
        return String.format("mods %s: %d registry entries, %d entity attribute sets, %d spawn placements, "
                        + "%d layer definitions, %d entity renderers, %d key mappings, %d listeners in %d subscriber classes",
                containers.stream().map(ModContainer::getModId).toList(), modEntries, attributes.size(), spawnPlacements.size(),
                layerDefinitions.size(), entityRenderers.size(), keyMappings.size(), subscriberMethods, subscriberClasses);
    }
}
