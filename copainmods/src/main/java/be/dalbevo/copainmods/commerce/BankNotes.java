package be.dalbevo.copainmods.commerce;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Serial bank notes and sealed deposit bags. The item carries its serial in custom data (a note's value is
 * its denomination item, a bag's total is sealed with it); MarketState.notes remains the authority.
 */
public final class BankNotes {
    /**
     * Denominations that are missing from CommerceBlocks.NOTES give an empty preview, and create
     * rejects them.
     */
    public static final long[] VALUES = {5, 10, 20, 50, 100, 200, 500, 1000, 5000, 10000, 25000, 50000, 100000, 500000, 1000000};
    private static final String NOTE = "CopainNote", BAG = "CopainBag", TOTAL = "CopainBagValue";

    public static String itemId(long value) { return "copainmods:bank_note_" + value; }

    /** Denomination of a note item, 0 for anything else. */
    public static long value(ItemStack stack) {
        // Matches by item type only, so any stack of a note item has a value whether or not it
        // carries a serial.
        return CommerceBlocks.NOTES.entrySet().stream().filter(e -> stack.is(e.getValue().get())).mapToLong(Map.Entry::getKey).findFirst().orElse(0L);
    }

    /** Serial of a note, "" for a blank note or another item. */
    public static String id(ItemStack stack) { return value(stack) > 0 ? tag(stack).getString(NOTE) : ""; }

    /** Serial of a sealed bag, "" for an empty bag or another item. */
    public static String bagId(ItemStack stack) { return stack.is(CommerceBlocks.DEPOSIT_BAG.get()) ? tag(stack).getString(BAG) : ""; }

    /**
     * An unsealed bag is worth 0 even if a total tag is present.
     */
    public static long bagValue(ItemStack stack) { return bagId(stack).isBlank() ? 0L : tag(stack).getLong(TOTAL); }

    /** Items carrying this note serial in the main inventory and offhand: more than one means a copy. */
    public static int count(ServerPlayer p, String serial) { return count(p, serial, BankNotes::id); }

    public static int countBags(ServerPlayer p, String serial) { return count(p, serial, BankNotes::bagId); }

    /** Value of the note held in the main hand when it carries this serial, 0 otherwise. */
    public static long heldValue(ServerPlayer p, String serial) {
        ItemStack held = p.getMainHandItem();
        // Without the blank check, an empty serial would match any blank note or non-note item,
        // since id returns "" for those.
        return !serial.isBlank() && id(held).equals(serial) ? value(held) : 0L;
    }

    public static boolean removeOne(ServerPlayer p, String serial) {
        if (serial.isBlank()) return false;
        // The list holds the inventory's own stacks, so shrinking here removes one item from that
        // stack in the inventory.
        for (ItemStack stack : stacks(p)) if (id(stack).equals(serial)) { stack.shrink(1); return true; }
        return false;
    }

    public static ItemStack create(String serial, long value) {
        ItemStack stack = preview(value);
        // Rejects an unknown denomination instead of tagging an empty stack.
        if (stack.isEmpty()) throw new IllegalArgumentException("Coupure indisponible.");
        CompoundTag tag = new CompoundTag();
        tag.putString(NOTE, serial);
        // Only the serial is stored; the value comes from the item type.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public static ItemStack createBag(String serial, long total) {
        ItemStack stack = new ItemStack(CommerceBlocks.DEPOSIT_BAG.get());
        CompoundTag tag = new CompoundTag();
        tag.putString(BAG, serial);
        tag.putLong(TOTAL, total);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // For example, a total of 1500 gives "Sac bancaire scellé · 1500 C$".
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Sac bancaire scellé · " + total + " C$"));
        return stack;
    }

    /** A note of this denomination without serial, for display (also on the client). */
    public static ItemStack preview(long value) {
        var item = CommerceBlocks.NOTES.get(value);
        if (item == null) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item.get());
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Billet de " + value + " C$"));
        return stack;
    }

    private static CompoundTag tag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Missing data yields an empty tag, so string reads return "" and long reads return 0.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    private static List<ItemStack> stacks(ServerPlayer p) {
        // Only the main inventory and offhand are searched; armour slots are not.
        ArrayList<ItemStack> all = new ArrayList<>(p.getInventory().items);
        all.addAll(p.getInventory().offhand);
        return all;
    }

    private static int count(ServerPlayer p, String serial, Function<ItemStack, String> id) {
        // Sums stack sizes, so a single stack of two items with the same serial already counts as
        // 2.
        return serial.isBlank() ? 0 : stacks(p).stream().filter(s -> id.apply(s).equals(serial)).mapToInt(ItemStack::getCount).sum();
    }

    private BankNotes() {
    }
}
