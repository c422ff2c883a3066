// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what CopainMods uses.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    // The components a stand-in stack can write to NBT and read back, by their registry name.
    private static final Map<String, DataComponentType<?>> SAVED = Stream.of(DataComponents.CUSTOM_DATA, DataComponents.CUSTOM_NAME, DataComponents.DAMAGE)
            .collect(java.util.stream.Collectors.toMap(Object::toString, type -> type));
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    /**
     * Starts with no components; a Minecraft stack also exposes its item's default components,
     * such as max stack size, through get and has.
     */
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public Stream<TagKey<Item>> getTags() {
        return getItem().builtInRegistryHolder().tags();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        components.forEach((type, value) -> builder.set((DataComponentType) type, value));
        return builder.build();
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getDescription();
    }

    public int getMaxStackSize() {
        return getItem().maxStackSize;
    }

    public Rarity getRarity() {
        return getItem().rarity;
    }

    public boolean isDamageableItem() {
        return getItem().maxDamage > 0;
    }

    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        return damage == null ? 0 : damage;
    }

    public void setDamageValue(int damage) {
        int value = Math.clamp(damage, 0, getItem().maxDamage);
        set(DataComponents.DAMAGE, value == 0 ? null : value);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = new CompoundTag();
        // Only CustomData, Component and Integer values are written, a name as plain text without
        // style; Minecraft's codec encodes every component.
        components.forEach((type, value) -> {
            String key = type.toString();
            if (value instanceof CustomData data) saved.put(key, data.copyTag());
            else if (value instanceof Component text) saved.putString(key, text.getString());
            else if (value instanceof Integer number) saved.putInt(key, number);
        });
        if (!saved.getAllKeys().isEmpty()) tag.put("components", saved);
        return tag;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), compound.contains("count") ? compound.getInt("count") : 1);
        if (stack.isEmpty()) return Optional.empty();
        CompoundTag saved = compound.getCompound("components");
        // Keys outside SAVED are skipped and names come back as plain literals, where Minecraft
        // decodes the full component.
        for (String key : saved.getAllKeys()) {
            DataComponentType<?> type = SAVED.get(key);
            if (type == DataComponents.CUSTOM_DATA) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(saved.getCompound(key)));
            else if (type == DataComponents.CUSTOM_NAME) stack.set(DataComponents.CUSTOM_NAME, Component.literal(saved.getString(key)));
            else if (type == DataComponents.DAMAGE) stack.set(DataComponents.DAMAGE, saved.getInt(key));
        }
        return Optional.of(stack);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
