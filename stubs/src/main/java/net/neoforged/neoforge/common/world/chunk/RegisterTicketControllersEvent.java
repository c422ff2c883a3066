// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent: only what CopainMods uses.
package net.neoforged.neoforge.common.world.chunk;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    public void register(TicketController controller) {
        if (TicketController.REGISTERED.putIfAbsent(controller.id(), controller) != null && TicketController.REGISTERED.get(controller.id()) != controller) {
            throw new IllegalStateException("Duplicate ticket controller registration for " + controller.id());
        }
    }
}
