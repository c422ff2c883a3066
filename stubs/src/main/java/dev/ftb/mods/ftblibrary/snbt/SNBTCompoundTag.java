// Small working replacement of FTB Library's dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag, written from CopainMods' calls.
package dev.ftb.mods.ftblibrary.snbt;

import net.minecraft.nbt.CompoundTag;

public class SNBTCompoundTag extends CompoundTag {
    public static SNBTCompoundTag of(CompoundTag tag) {
        SNBTCompoundTag result = new SNBTCompoundTag();
        for (String key : tag.getAllKeys()) result.put(key, tag.get(key));
        return result;
    }
}
