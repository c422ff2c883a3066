// Part of the dev host (not a stand-in): the host's own Mixin service. Every class is loaded by the application
// class loader, which gives Mixin the class bytes; MixinAgent hands the loaded classes to the Mixin transformer.
package devhost.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Acts as Mixin's service, class provider, bytecode provider and class tracker at once, resolving
 * classes and resources through the class loader that loaded this class. Class nodes are parsed
 * from the raw class-file resources, and whether a class counts as loaded is answered from the
 * LOADED set. The transformer is captured when Mixin offers its factory through offer, and
 * transformer() throws until that has happened.
 */
public class DevHostMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    private static final ClassLoader LOADER = DevHostMixinService.class.getClassLoader();
    private static volatile IMixinTransformer transformer;

    static IMixinTransformer transformer() {
        if (transformer == null) throw new IllegalStateException("Mixin gave the dev host no transformer");
        return transformer;
    }

    @Override public String getName() { return "DevHost"; }
    @Override public boolean isValid() { return true; }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return CompatibilityLevel.JAVA_21; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
        super.offer(internal);
    }

    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(PlatformAgent.class.getName()); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }
    @Override protected ILogger createLogger(String name) { return new Slf4jLogger(name); }

    // IClassProvider
    @Override @Deprecated public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, LOADER); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }

    // IClassBytecodeProvider: the class file as the loader has it (mixins are read this way, never loaded).
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    /**
     * The runTransformers flag is dropped here and the three-argument overload ignores it as well,
     * so the node is always parsed from the class file exactly as the loader holds it,
     * untransformed.
     */
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        String resource = name.replace('.', '/') + ".class";
        byte[] bytes;
        try (InputStream in = LOADER.getResourceAsStream(resource)) {
            if (in == null) throw new ClassNotFoundException(name);
            bytes = in.readAllBytes();
        }
        // The JDK running the host may be newer than ASM 9.7 reads; Mixin only looks at those classes' members.
        if (((bytes[6] & 0xff) << 8 | bytes[7] & 0xff) > Opcodes.V23) { bytes[6] = 0; bytes[7] = (byte) Opcodes.V23; }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // IClassTracker: the classes MixinAgent has seen defined.
    @Override public void registerInvalidClass(String name) {}
    @Override public boolean isClassLoaded(String name) { return LOADED.contains(name.replace('/', '.')); }
    @Override public String getClassRestrictions(String name) { return ""; }

    /** Names the host's side (CLIENT unless the agent was given {@code =server}); Mixin applies a config's client or server list from it. */
    public static final class PlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override public void init() {}
        @Override public String getSideName() { return MixinAgent.side; }
        @Override public Collection<IContainerHandle> getMixinContainers() { return null; }
    }

    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override public String getName() { return "DevHost"; }
        @Override public String getServiceClassName() { return DevHostMixinService.class.getName(); }
        @Override public void bootstrap() {}
    }

    /** Mixin's global properties: a plain map. */
    public static final class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}
        private final Map<IPropertyKey, Object> values = new ConcurrentHashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @Override @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
        @Override @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey key, T fallback) { return (T) values.getOrDefault(key, fallback); }
        @Override public String getPropertyString(IPropertyKey key, String fallback) { Object v = values.get(key); return v == null ? fallback : v.toString(); }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            if (value == null) values.remove(key); else values.put(key, value);
        }
    }

    /** Mixin's log lines go to SLF4J, like the rest of the host's. */
    static final class Slf4jLogger extends LoggerAdapterAbstract {
        private final org.slf4j.Logger log;

        Slf4jLogger(String id) { super(id); log = LoggerFactory.getLogger(id); }

        @Override public String getType() { return "SLF4J"; }
        @Override public void catching(Level level, Throwable t) { log(level, "Catching " + t, t); }
        @Override public void log(Level level, String message, Object... params) { log.atLevel(level(level)).log(message, params); }
        @Override public void log(Level level, String message, Throwable t) { log.atLevel(level(level)).setCause(t).log(message); }
        @Override public <T extends Throwable> T throwing(T t) { log.debug("Throwing {}", t.toString()); return t; }

        private static org.slf4j.event.Level level(Level level) {
            return switch (level) {
                case FATAL, ERROR -> org.slf4j.event.Level.ERROR;
                case WARN -> org.slf4j.event.Level.WARN;
                case INFO -> org.slf4j.event.Level.INFO;
                case DEBUG -> org.slf4j.event.Level.DEBUG;
                case TRACE -> org.slf4j.event.Level.TRACE;
            };
        }
    }
}
