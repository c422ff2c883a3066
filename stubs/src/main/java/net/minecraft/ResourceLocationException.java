// Stand-in for Minecraft's net.minecraft.ResourceLocationException: only what CopainMods uses.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}
