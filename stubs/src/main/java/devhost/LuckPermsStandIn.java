// The dev host's stand-in for the LuckPerms mod (its API is the real net.luckperms:api): users with a primary
// group and a prefix, groups with a weight, behind the API's interfaces (only the methods CopainMods calls);
// registered as the API's provider and offered as the `luckperms` permission handler.
package devhost;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.handler.DefaultPermissionHandler;

public final class LuckPermsStandIn {
    public static final ResourceLocation HANDLER = ResourceLocation.fromNamespaceAndPath("luckperms", "permission_handler");
    private record Member(String group, String prefix) {}
    private static final Map<UUID, Member> USERS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> GROUPS = new ConcurrentHashMap<>();
    private static boolean offered;

    private LuckPermsStandIn() {}

    /** Loads LuckPerms into the mod list; {@code active} selects its permission handler for the next server start. */
    public static void load(boolean active) {
        ModLoader.add("luckperms", "5.4.145", ModLoader.source(LuckPerms.class));
        provider("register", api());
        if (!offered) {
            offered = true;
            // LuckPerms offers its handler; it answers the nodes it holds no value for with their defaults, as here.
            NeoForge.EVENT_BUS.addListener((PermissionGatherEvent.Handler e) -> e.addPermissionHandler(HANDLER, nodes -> new DefaultPermissionHandler(nodes) {
                @Override public ResourceLocation getIdentifier() { return HANDLER; }
            }));
        }
        PermissionAPI.setPermissionHandler(active ? HANDLER : DefaultPermissionHandler.IDENTIFIER);
    }

    /** Unloads it again (tests share one JVM): out of the mod list, no provider, the default handler selected. */
    public static void unload() {
        ModList.get().remove("luckperms");
        provider("unregister");
        USERS.clear(); GROUPS.clear();
        PermissionAPI.setPermissionHandler(DefaultPermissionHandler.IDENTIFIER);
    }

    public static void group(String name, int weight) { GROUPS.put(name, weight); }
    public static void user(UUID player, String group, String prefix) { USERS.put(player, new Member(group, prefix)); }

    private static void provider(String method, Object... args) {
        try {
            Method m = LuckPermsProvider.class.getDeclaredMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {LuckPerms.class});
            m.setAccessible(true);
            m.invoke(null, args);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    private static LuckPerms api() {
        UserManager users = proxy(UserManager.class, (name, args) -> name.equals("getUser") && USERS.containsKey((UUID) args[0]) ? user((UUID) args[0]) : null);
        GroupManager groups = proxy(GroupManager.class, (name, args) -> name.equals("getGroup") && GROUPS.containsKey((String) args[0]) ? group((String) args[0]) : null);
        return proxy(LuckPerms.class, (name, args) -> switch (name) { case "getUserManager" -> users; case "getGroupManager" -> groups; default -> null; });
    }

    private static User user(UUID id) {
        Member m = USERS.get(id);
        CachedMetaData meta = proxy(CachedMetaData.class, (name, args) -> name.equals("getPrefix") ? m.prefix() : null);
        CachedDataManager data = proxy(CachedDataManager.class, (name, args) -> name.equals("getMetaData") ? meta : null);
        return proxy(User.class, (name, args) -> switch (name) { case "getUniqueId" -> id; case "getPrimaryGroup" -> m.group(); case "getCachedData" -> data; default -> null; });
    }

    private static Group group(String group) {
        return proxy(Group.class, (name, args) -> switch (name) { case "getName" -> group; case "getWeight" -> OptionalInt.of(GROUPS.get(group)); default -> null; });
    }

    private interface Answer { Object answer(String method, Object[] args); }

    /** An API object that answers the methods CopainMods calls; the others are not part of this stand-in. */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return switch (method.getName()) {
                case "equals" -> self == args[0]; case "hashCode" -> System.identityHashCode(self); default -> type.getSimpleName() + " (LuckPerms stand-in)"; };
            Object value = answer.answer(method.getName(), args == null ? new Object[0] : args);
            // Any other method throws, where LuckPerms implements the whole API; getPrefix gives
            // null for a user without a prefix, as LuckPerms does.
            if (value == null && !method.getName().matches("getUser|getGroup|getPrefix")) throw new UnsupportedOperationException("LuckPerms stand-in: " + method.getName() + " is not used by CopainMods");
            return value;
        }));
    }
}
