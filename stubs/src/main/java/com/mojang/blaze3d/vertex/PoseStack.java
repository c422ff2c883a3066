// Stand-in for Minecraft's Blaze3D's com.mojang.blaze3d.vertex.PoseStack: only what CopainMods uses (a 2D affine stack).
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<AffineTransform> stack = new ArrayDeque<>(java.util.List.of(new AffineTransform()));

    public void pushPose() { stack.push(new AffineTransform(stack.peek())); }
    public void popPose() { if (stack.size() > 1) stack.pop(); }
    /**
     * Ignores z, unlike Minecraft's PoseStack, which transforms in 3D.
     */
    public void translate(float x, float y, float z) { stack.peek().translate(x, y); }
    public void scale(float x, float y, float z) { stack.peek().scale(x, y); }
    public AffineTransform last() { return stack.peek(); }
}
