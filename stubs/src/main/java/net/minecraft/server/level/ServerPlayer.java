// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what CopainMods uses.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public int permissionLevel;
    public final List<Component> chat = new ArrayList<>();
    public final List<Component> actionBar = new ArrayList<>();
    public Consumer<RegistryFriendlyByteBuf> menuData;
    /** The title the open-screen packet carries to the client for the menu last opened. */
    public Component menuTitle;
    private final FoodData foodData = new FoodData();
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean setGameMode(GameType gameType) {
        if (!gameMode.changeGameModeForPlayer(gameType)) return false;
        onUpdateAbilities();
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    protected int getPermissionLevel() {
        return permissionLevel;
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Messages are kept in chat, or in actionBar for overlays, rather than sent to the client
        // in packets.
        chat.add(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        (overlay ? actionBar : chat).add(message);
    }

    /**
     * No event or packet is sent and the result is always true; a change of level only swaps the
     * level field.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        setLevel(level);
        setPos(relative.contains(RelativeMovement.X) ? getX() + x : x, relative.contains(RelativeMovement.Y) ? getY() + y : y,
                relative.contains(RelativeMovement.Z) ? getZ() + z : z);
        setYRot(relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot);
        setXRot(relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot);
        return true;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, null);
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // The extra data and title are kept on fields, and no open-screen packet is sent.
        menuData = extraData;
        menuTitle = provider.getDisplayName();
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), permissionLevel, getGameProfile().getName(), server, this);
    }

    public void disconnect() {
        disconnected = true;
        if (containerMenu != inventoryMenu) closeContainer();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }
}
