/*
 * Client-side wiring for the mod. The constructor installs the packet receivers that turn server
 * views into screens or HUD state. It also registers the menu screen, the HUD layer, two client
 * commands, the tablist replacement, tab scrolling, the key binding and a per-tick handler.
 * Commerce views are shared through static fields of CoupaingsHud and ScoreboardClientData, which
 * the HUD layer, the custom tablist and the tick handler read or clear. Registration events go on
 * the mod bus; game-time events go on NeoForge.EVENT_BUS.
 */
package be.dalbevo.copainmods.client;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.client.scoreboard.CoupaingsTab;
import be.dalbevo.copainmods.client.scoreboard.ScoreboardClientData;
import be.dalbevo.copainmods.client.scoreboard.ScoreboardConfig;
import be.dalbevo.copainmods.client.scoreboard.ScoreboardEditorScreen;
import be.dalbevo.copainmods.client.screens.AtmScreen;
import be.dalbevo.copainmods.client.screens.HubScreen;
import be.dalbevo.copainmods.client.screens.NationsScreen;
import be.dalbevo.copainmods.client.screens.RegistryScreen;
import be.dalbevo.copainmods.commerce.CommerceNetwork;
import be.dalbevo.copainmods.commerce.CommercePersistence;
import be.dalbevo.copainmods.nations.NationsNetwork;
import be.dalbevo.copainmods.network.Network;
import be.dalbevo.copainmods.power.PowerModule;
import be.dalbevo.copainmods.power.client.PowerScreen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

@Mod(value = "copainmods", dist = Dist.CLIENT)
public final class CopainClient {
  /**
   * Key binding that opens the hub, defaulting to K; it is registered through keys() and polled in
   * tick().
   */
  private final KeyMapping open = new KeyMapping("key.copainmods.open", InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_K, "key.categories.copainmods");

  public CopainClient(IEventBus bus) {
    // An open packet replaces the current screen with a new NationsScreen, while any other packet
    // only refreshes a NationsScreen already showing; with no player in a world nothing happens.
    NationsNetwork.receiver = packet -> {
      Minecraft mc = Minecraft.getInstance();
      NationsNetwork.View view = NationsNetwork.JSON.fromJson(packet.json(), NationsNetwork.View.class);
      if (mc.player == null) return;
      if (packet.open()) mc.setScreen(new NationsScreen(view));
      else if (mc.screen instanceof NationsScreen screen) screen.receive(view);
    };
    bus.addListener((RegisterMenuScreensEvent event) -> event.register(PowerModule.MENU.get(),
        (menu, inventory, title) -> new PowerScreen(menu, inventory, title)));
    // Boolean.getBoolean is true only when the JVM system property copainmods.qa equals "true", so
    // the QA hook is looked up by reflection in that case alone.
    if (Boolean.getBoolean("copainmods.qa")) {
      try { Class.forName("be.dalbevo.copainmods.commerce.QaClient").getMethod("install").invoke(null); }
      // Absente du JAR de distribution, l'automatisation QA est seulement signalée.
      catch (ReflectiveOperationException absent) { CopainMods.LOGGER.warn("Automatisation QA absente du JAR de distribution."); }
    }
    bus.addListener((RegisterGuiLayersEvent event) -> event.registerAboveAll(
        ResourceLocation.fromNamespaceAndPath("copainmods", "coupaings_hud"), CoupaingsHud::render));
    // Every commerce view, whatever its page, is first handed to ScoreboardClientData, which only
    // acts on "_hud" views, and becomes the HUD's current state; the timestamp feeds the HUD's
    // 20-second freshness check.
    CommerceNetwork.receiver = packet -> {
      CommerceNetwork.View view = CommercePersistence.JSON.fromJson(packet.json(), CommerceNetwork.View.class);
      ScoreboardClientData.receive(view);
      CoupaingsHud.current = view;
      CoupaingsHud.received = System.currentTimeMillis();
      // La surcouche passive n'ouvre ni ne rafraîchit aucun écran.
      if (view.page().equals("_hud")) return;
      Minecraft mc = Minecraft.getInstance();
      if (view.page().equals("bank") && mc.player != null) {
        // Une commande explicite ouvre l'ATM ; les mises à jour passives
        // ne font que rafraîchir l'écran déjà ouvert.
        if (mc.screen instanceof AtmScreen screen) screen.receive(view);
        else if (packet.open()) mc.setScreen(new AtmScreen(view));
        return;
      }
      // Any other page goes to the hub: an open packet creates it, otherwise only a HubScreen
      // already open is refreshed.
      if (packet.open() && mc.player != null) mc.setScreen(new HubScreen(view));
      else if (mc.screen instanceof HubScreen screen) screen.receive(view);
    };
    // The screen change is queued through Minecraft.execute rather than made inside the command
    // callback; returning 1 reports one success to Brigadier.
    NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher().register(
        LiteralArgumentBuilder.<net.minecraft.commands.CommandSourceStack>literal("hudedit").executes(c -> {
          Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new ScoreboardEditorScreen()));
          return 1;
        })));
    // Alias /hud editer.
    NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) -> event.getDispatcher().register(
        LiteralArgumentBuilder.<net.minecraft.commands.CommandSourceStack>literal("hud")
            .then(LiteralArgumentBuilder.<net.minecraft.commands.CommandSourceStack>literal("editer")
                .executes(c -> {
                  Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(new ScoreboardEditorScreen()));
                  return 1;
                }))));
    // The vanilla tab_list layer is replaced only while the player-list key is held in game with
    // no screen open, a commerce view has been received and the tab option is on; cancelling stops
    // the vanilla layer from drawing.
    NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
      Minecraft mc = Minecraft.getInstance();
      if (event.getName().equals(ResourceLocation.withDefaultNamespace("tab_list"))
          && mc.player != null && mc.screen == null && mc.options.keyPlayerList.isDown()
          && CoupaingsHud.current != null && ScoreboardConfig.get().tabEnabled) {
        event.setCanceled(true);
        CoupaingsTab.render(event.getGuiGraphics());
      }
    });
    // These are the same conditions as the tablist override, so the wheel turns pages only while
    // that tablist is visible; cancelling keeps the scroll from also reaching the game's normal
    // handling.
    NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent event) -> {
      Minecraft mc = Minecraft.getInstance();
      if (mc.player != null && mc.screen == null && mc.options.keyPlayerList.isDown()
          && CoupaingsHud.current != null && ScoreboardConfig.get().tabEnabled) {
        CoupaingsTab.scroll(event.getScrollDeltaY());
        event.setCanceled(true);
      }
    });
    bus.addListener(this::keys);
    NeoForge.EVENT_BUS.addListener(this::tick);
    // When open is set, the new RegistryScreen is created and then matches the next check, so it
    // also receives the view; otherwise only an open RegistryScreen is refreshed.
    Network.clientReceiver = (view, open) -> {
      if (open && Minecraft.getInstance().player != null)
        Minecraft.getInstance().setScreen(new RegistryScreen(view));
      if (Minecraft.getInstance().screen instanceof RegistryScreen screen) screen.receive(view);
    };
  }

  private void keys(RegisterKeyMappingsEvent event) { event.register(open); }

  private void tick(ClientTickEvent.Post event) {
    // Les identifiants sont propres au monde : une déconnexion efface aussi le tableau.
    if (Minecraft.getInstance().player == null) {
      CoupaingsHud.current = null;
      ScoreboardClientData.roster.clear();
    }
    // consumeClick drains every queued press, and the hub opens only when no screen is shown, so
    // several presses in one tick open it once.
    while (open.consumeClick()) {
      Minecraft mc = Minecraft.getInstance();
      if (mc.player != null && mc.screen == null) mc.setScreen(new HubScreen());
    }
  }
}
