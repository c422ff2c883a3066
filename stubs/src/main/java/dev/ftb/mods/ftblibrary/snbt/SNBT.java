// Small working replacement of FTB Library's dev.ftb.mods.ftblibrary.snbt.SNBT: files hold one SNBT compound (TagParser's text form).
package dev.ftb.mods.ftblibrary.snbt;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import org.slf4j.LoggerFactory;

public final class SNBT {
    private SNBT() {}

    public static SNBTCompoundTag tryRead(Path path) {
        try {
            return Files.isRegularFile(path) ? SNBTCompoundTag.of(TagParser.parseTag(Files.readString(path, StandardCharsets.UTF_8))) : null;
        } catch (Exception e) {
            LoggerFactory.getLogger(SNBT.class).error("Failed to read {}: {}", path, e.toString());
            return null;
        }
    }

    public static boolean write(Path path, CompoundTag tag) {
        try {
            Files.createDirectories(path.getParent());
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, tag + "\n", StandardCharsets.UTF_8);
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception e) {
            LoggerFactory.getLogger(SNBT.class).error("Failed to write {}: {}", path, e.toString());
            return false;
        }
    }
}
