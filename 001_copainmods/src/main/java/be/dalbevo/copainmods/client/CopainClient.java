package be.dalbevo.copainmods.client;

import be.dalbevo.copainmods.client.screens.RegistryScreen;
import be.dalbevo.copainmods.network.Network;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

@Mod(value = "copainmods", dist = Dist.CLIENT)
public final class CopainClient {

    private final KeyMapping open = new KeyMapping(
            "key.copainmods.open",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.copainmods"
    );

    public CopainClient(IEventBus bus) {
        bus.addListener(this::keys);
        NeoForge.EVENT_BUS.addListener(this::tick);
        Network.clientReceiver = (view, open) -> {
            if (open && Minecraft.getInstance().player != null) {
                Minecraft.getInstance().setScreen(new RegistryScreen(view));
            }

            if (Minecraft.getInstance().screen instanceof RegistryScreen screen) {
                screen.receive(view);
            }
        };
    }

    private void keys(RegisterKeyMappingsEvent e) {
        e.register(open);
    }

    private void tick(ClientTickEvent.Post e) {
        while (open.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();

            if (mc.player != null && mc.screen == null) {
                mc.setScreen(new RegistryScreen());
            }
        }
    }
}
