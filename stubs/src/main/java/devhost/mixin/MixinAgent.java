// Part of the dev host (not a stand-in): the Java agent that applies the mods' mixins with the real Mixin runtime,
// as NeoForge's loader does. Use: java -javaagent:stubs/target/stubs-1.0.0.jar[=server] ... (default side: CLIENT).
package devhost.mixin;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinAgent {
    /** The mixin configs the host applies (the mod's, as its neoforge.mods.toml names it). */
    static final String[] CONFIGS = {"copainmods.mixins.json"};
    static volatile String side = "CLIENT";

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        if ("server".equalsIgnoreCase(args)) side = "SERVER";
        MixinBootstrap.init();
        // Only the configs in CONFIGS are added here. NeoForge instead adds every config that a
        // mod's neoforge.mods.toml lists under its mixins entries, so a new config must also be
        // added to CONFIGS.
        for (String config : CONFIGS) Mixins.addConfiguration(config);
        // What a loader does once the configs are in: INIT, then DEFAULT, where the targets are transformed.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        ClassLoader app = MixinAgent.class.getClassLoader();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != app || name == null || redefined != null || name.startsWith("org/spongepowered/")
                        || name.startsWith("org/objectweb/asm/") || name.startsWith("devhost/mixin/")
                        || ((bytes[6] & 0xff) << 8 | bytes[7] & 0xff) > Opcodes.V23) return null; // JDK-made classes (proxies): not for ASM 9.7
                String className = name.replace('/', '.');
                try {
                    byte[] out = DevHostMixinService.transformer().transformClassBytes(className, className, bytes);
                    DevHostMixinService.LOADED.add(className);
                    return out == bytes ? null : out;
                } catch (Throwable error) {
                    // The JVM would load the class untransformed; a required mixin that fails stops the game instead.
                    // Straight to the process's stderr: a test runner may have replaced System.err and not flush it before halt.
                    PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
                    err.println("[devhost] Mixin could not transform " + className + "; stopping, as a required mixin failure does.");
                    error.printStackTrace(err);
                    Runtime.getRuntime().halt(70);
                    return null;
                }
            }
        });
    }
}
