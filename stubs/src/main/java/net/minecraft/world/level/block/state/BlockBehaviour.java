// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only what CopainMods uses.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.STONE;
        boolean hasCollision = true;
        boolean isAir;
        boolean canOcclude = true;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() { return new Properties(); }
        public Properties strength(float destroyTime, float explosionResistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0, explosionResistance); return this; }
        public Properties strength(float strength) { return strength(strength, strength); }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
        /**
         * Unlike Minecraft, whose noCollission also clears canOcclude, this stub only turns
         * collision off.
         */
        public Properties noCollission() { hasCollision = false; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
    }
}
