// Stand-in for Minecraft's Level: a dimension's key, side, blocks (air where none is set), entities and world border.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.LevelEntityGetter;

import qouteall.imm_ptl.core.ducks.IEWorld;

public class Level implements IEWorld {
    public static final ResourceKey<Level> f_46428_ = new ResourceKey<>("minecraft", "overworld");
    public static final ResourceKey<Level> f_46429_ = new ResourceKey<>("minecraft", "the_nether");
    private static final int HEIGHT = 384;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder border = new WorldBorder();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public boolean m_5776_() { return clientSide; }
    public WorldBorder m_6857_() { return border; }
    /**
     * Always 24, from one fixed 384-block height for every dimension; Minecraft takes the height
     * from the dimension type.
     */
    public int m_151559_() { return HEIGHT >> 4; }

    public BlockState m_8055_(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        if (state.m_60734_() == Blocks.f_50016_) blocks.remove(pos);
        else blocks.put(pos, state);
        // Always true here; Minecraft returns false when the block could not be set.
        return true;
    }

    public boolean m_7967_(Entity entity) {
        // An entity whose UUID is already present replaces the old one here; Minecraft refuses it.
        entities.put(entity.m_20148_(), entity);
        return true;
    }

    /** Entities that are not removed. */
    @Override
    public LevelEntityGetter<Entity> portal_getEntityLookup() {
        return new LevelEntityGetter<>() {
            @Override
            public Entity m_142694_(UUID id) {
                Entity e = entities.get(id);
                return e == null || e.m_213877_() ? null : e;
            }

            @Override
            public Iterable<Entity> m_142273_() {
                List<Entity> all = new ArrayList<>();
                for (Entity e : entities.values()) if (!e.m_213877_()) all.add(e);
                return all;
            }
        };
    }
}
