// The dev host (not a stand-in): the loader's part, done once per JVM as FML does it when the game starts.
package devhost;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.example.estatemod.event.ProtectionHandler;
import com.mojang.logging.LogUtils;

import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftblibrary.snbt.SNBT;
import dev.ftb.mods.ftbteams.data.TeamManagerImpl;

import fr.evocraft.evoeconomy.data.EconomyStorage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;

/** Lists the mods, builds their buses, constructs the {@code @Mod} classes and fires the mod-bus events in the loader's order. */
final class ModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The GUI layers, in drawing order, as RegisterGuiLayersEvent left them. */
    static final Map<ResourceLocation, LayeredDraw.Layer> GUI_LAYERS = new LinkedHashMap<>();
    private static Path modFile;

    /** What the loader knows of one mod file: here a file holds one mod. */
    private record Info(String getModId, ArtifactVersion getVersion, Path getFilePath) implements IModInfo, IModFileInfo, IModFile {
        @Override public IModFileInfo getOwningFile() { return this; }
        @Override public IModFile getFile() { return this; }
    }

    private ModLoader() { }

    /** The mod's jar or classes folder (it is also a data pack). Loads the mods on first use. */
    static synchronized Path modFile() {
        if (modFile == null) load();
        return modFile;
    }

    private static void load() {
        // What the game's bootstrap does first: the vanilla blocks and items are in their registries before any mod loads.
        for (Class<?> vanilla : List.of(Blocks.class, Items.class)) {
            // Forcing class initialisation here fills the vanilla block and item registries, which
            // the RegisterEvent posts and the creative tabs below read; the game does this at
            // bootstrap, before any mod list exists.
            try { Class.forName(vanilla.getName(), true, vanilla.getClassLoader()); } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
        FeBlock.register(); // the dev host's own outside FE machines
        // The outside mods present in the dev host are the stand-ins: their versions, and the file their classes come from.
        add("evoeconomy", "1.7.6-beta", source(EconomyStorage.class));
        add("estatemod", "0.7.4", source(ProtectionHandler.class));
        add("ftblibrary", "2101.1.12", source(SNBT.class));
        add("ftbteams", "2101.1.4", source(TeamManagerImpl.class));
        add("ftbchunks", "2101.1.6", source(ClaimedChunkManager.class));
        NeoForge.EVENT_BUS.register(new ProtectionHandler()); // what EstateMod's own constructor does
        Path file;
        try {
            URL url = ModLoader.class.getClassLoader().getResource(MODS_TOML);
            if (url == null) throw new IllegalStateException("No " + MODS_TOML + " on the classpath: build the mod first");
            file = url.openConnection() instanceof JarURLConnection jar ? Path.of(jar.getJarFileURL().toURI())
                    : Path.of(url.toURI()).getParent().getParent();
            Config toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { toml = TomlFormat.instance().createParser().parse(reader); }
            List<Config> mixins = toml.getOrElse("mixins", List.of());
            for (Config mixin : mixins) LOGGER.info("Mixin config {}: the dev host's mixin agent (-javaagent:stubs jar) applies it", mixin.<String>get("config"));
            for (Config mod : toml.<List<Config>>get("mods")) construct(mod.get("modId"), mod.get("version"), file);
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        // The mod-bus events, in the loader's order: registries, then common setup, then the client's.
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) post(new RegisterEvent(registry.key(), registry));
        post(new RegisterCapabilitiesEvent());
        post(new RegisterPayloadHandlersEvent());
        post(new RegisterTicketControllersEvent());
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, RegistryAccess.EMPTY));
            var key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab));
            tab.getDisplayItems().addAll(post(new BuildCreativeModeTabContentsEvent(key)).getParentEntries());
        }
        // These three client events are posted unconditionally here, unlike FML, which posts
        // RegisterKeyMappingsEvent, RegisterMenuScreensEvent and RegisterGuiLayersEvent only on
        // the client side.
        post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
        post(new RegisterMenuScreensEvent());
        // The tab-list layer is the only vanilla layer here, drawn by ClientVerbs; the game
        // registers many vanilla layers ahead of the mods' ones.
        GUI_LAYERS.put(ResourceLocation.withDefaultNamespace("tab_list"), ClientVerbs::playerList); // the vanilla layer below the mods'
        post(new RegisterGuiLayersEvent(GUI_LAYERS));
        modFile = file;
        LOGGER.info("Loaded {} mods: {}", ModList.get().getContainers().size(),
                ModList.get().getContainers().stream().map(c -> c.getModId() + " " + c.getModInfo().getVersion()).toList());
    }

    static ModContainer add(String modId, String version, Path file) {
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
        ModContainer container = new ModContainer(new Info(modId, new DefaultArtifactVersion(version), file), bus);
        ModList.get().add(container);
        return container;
    }

    static Path source(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finds the mod's {@code @Mod} classes in its file and constructs them, common ones first, with what their constructors ask for. */
    private static void construct(String modId, String version, Path modFile) throws IOException, ReflectiveOperationException {
        ModContainer container = add(modId, version, modFile);
        List<Class<?>> classes = new ArrayList<>();
        try (FileSystem jar = Files.isDirectory(modFile) ? null : FileSystems.newFileSystem(modFile);
             Stream<Path> files = Files.walk(jar == null ? modFile : jar.getPath("/"))) {
            Path root = jar == null ? modFile : jar.getPath("/");
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Like the loader's scan, only a class naming the annotation is looked at.
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".").replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, ModLoader.class.getClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                // Every @Mod class with the mod's id is kept whatever dist it names, unlike FML,
                // which skips a class whose dist excludes the running side.
                if (mod != null && mod.value().equals(modId)) classes.add(type);
            }
        }
        if (classes.isEmpty()) throw new IllegalStateException("No @Mod(\"" + modId + "\") class in " + modFile);
        classes.sort((a, b) -> Integer.compare(a.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0, b.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0));
        for (Class<?> type : classes) {
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(p -> p == IEventBus.class ? container.getEventBus()
                    : p == ModContainer.class ? container : p == Dist.class ? Dist.CLIENT : null).toArray();
            if (Arrays.asList(args).contains(null)) throw new IllegalStateException("Cannot construct " + constructor);
            LOGGER.info("Constructing {} for {}", type.getName(), modId);
            constructor.newInstance(args);
        }
    }

    private static <E extends Event & IModBusEvent> E post(E event) {
        for (ModContainer container : ModList.get().getContainers()) container.getEventBus().post(event);
        return event;
    }
}
