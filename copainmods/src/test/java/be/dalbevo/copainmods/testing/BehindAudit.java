package be.dalbevo.copainmods.testing;

import be.dalbevo.copainmods.CopainMods;
import be.dalbevo.copainmods.commerce.CommerceService;
import be.dalbevo.copainmods.commerce.EvoCommerceWallet;
import be.dalbevo.copainmods.companies.CompanyService;
import be.dalbevo.copainmods.integration.estatemod.EstateModAdapter;
import be.dalbevo.copainmods.integration.evoeconomy.EvoEconomyAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/**
 * Begins a test behind the integration audit, which refuses the stand-in EvoEconomy and EstateMod: what the mod builds
 * for the audited jars is handed in by reflection, and from there the job runs through the mod's own code.
 */
public final class BehindAudit {
    private BehindAudit() { }

    /** {@code CommerceService} gets an {@code EvoCommerceWallet}, {@code CivicService} an {@code EstateModAdapter} and an {@code EvoEconomyAdapter}. */
    public static void enter(MinecraftServer server) throws ReflectiveOperationException {
        // The constructor is reached by reflection, so setAccessible is needed whatever its
        // access. An exception thrown inside it comes out wrapped in InvocationTargetException,
        // which enter passes on.
        Constructor<CommerceService> commerce = CommerceService.class.getDeclaredConstructor(MinecraftServer.class);
        commerce.setAccessible(true);
        CommerceService service = commerce.newInstance(server);
        Constructor<EvoCommerceWallet> wallet = EvoCommerceWallet.class.getDeclaredConstructor(MinecraftServer.class);
        wallet.setAccessible(true);
        set(CommerceService.class, service, "wallet", wallet.newInstance(server));
        @SuppressWarnings("unchecked")
        Map<MinecraftServer, CommerceService> services = (Map<MinecraftServer, CommerceService>) field(CommerceService.class, "SERVICES").get(null);
        services.put(server, service);
        set(CompanyService.class, CopainMods.service(server), "property", new EstateModAdapter(server));
        set(CompanyService.class, CopainMods.service(server), "economy", new EvoEconomyAdapter());
    }

    private static void set(Class<?> owner, Object target, String name, Object value) throws ReflectiveOperationException {
        field(owner, name).set(target, value);
    }

    /**
     * getDeclaredField finds only fields declared on owner itself, not inherited ones, so each
     * call names the class that declares the field.
     */
    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
