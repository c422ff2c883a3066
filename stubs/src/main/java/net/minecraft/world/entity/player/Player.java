// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only what CopainMods uses.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        setYRot(yRot);
        inventoryMenu = new InventoryMenu(inventory);
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    /**
     * Fixed standing height; Minecraft lowers it for crouching and other poses.
     */
    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public void onUpdateAbilities() {
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        CompoundTag abilitiesTag = new CompoundTag();
        abilitiesTag.putBoolean("invulnerable", abilities.invulnerable);
        abilitiesTag.putBoolean("flying", abilities.flying);
        abilitiesTag.putBoolean("mayfly", abilities.mayfly);
        abilitiesTag.putBoolean("instabuild", abilities.instabuild);
        abilitiesTag.putBoolean("mayBuild", abilities.mayBuild);
        abilitiesTag.putFloat("flySpeed", abilities.getFlyingSpeed());
        tag.put("abilities", abilitiesTag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
