// Stand-in for the host's net.minecraft.world.entity.ai.attributes.AttributeMap (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** An entity's attribute instances, made from its type's supplier on first use. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Set<AttributeInstance> attributesToUpdate = new HashSet<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    private void onAttributeModified(AttributeInstance instance) {
        attributesToUpdate.add(instance);
    }

    public Set<AttributeInstance> getAttributesToUpdate() { return attributesToUpdate; }

    public Collection<AttributeInstance> getSyncableAttributes() {
        return attributes.values().stream().filter(instance -> instance.getAttribute().value().isClientSyncable()).toList();
    }

    /** The instance for this attribute, or null when the entity type has no such attribute. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, key -> supplier.createInstance(this::onAttributeModified, key));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    /**
     * With no instance yet this gives false in this stub, where the host asks the supplier.
     */
    public boolean hasModifier(Holder<Attribute> attribute, Identifier id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null && instance.getModifier(id) != null;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getValue() : supplier.getValue(attribute);
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.getBaseValue() : supplier.getBaseValue(attribute);
    }

    /**
     * With no instance yet, or no such modifier on it, this gives 0 in this stub; the host asks
     * the supplier when no instance exists.
     */
    public double getModifierValue(Holder<Attribute> attribute, Identifier id) {
        AttributeInstance instance = attributes.get(attribute);
        AttributeModifier modifier = instance == null ? null : instance.getModifier(id);
        return modifier == null ? 0.0 : modifier.amount();
    }

    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance instance : other.attributes.values()) {
            AttributeInstance mine = getInstance(instance.getAttribute());
            if (mine != null) mine.replaceFrom(instance);
        }
    }
}
