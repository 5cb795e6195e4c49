/*
 * Adjusts the server's per-entity tracking update so that an entity standing in a ship's chunks is
 * judged by where that ship sits in the world. The two injections share inCallShip. includeShips
 * sets it when the entity's chunk position is read, and shouldSkipVanillaCheck reads it later in
 * the same updateEntityTrackingStatus call, so that order is required.
 */
package dortenia.mcaurora.xyz.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.util.VectorConversionsMCKt;

/**
 * Tracks entities on ships by their world-space chunk position and skips the
 * vanilla tracking check for them.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity", priority = 1100)
public class ChunkMap$TrackedEntityMixin {
    @Final
    @Shadow
    Entity f_140472_;
    /**
     * Holds the ship found for the current call's chunk, or null. It is overwritten on every call,
     * so it only holds for the call in progress.
     */
    @Unique
    private Ship inCallShip = null;

    @ModifyExpressionValue(
        method = "updateEntityTrackingStatus",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;m_146902_()Lnet/minecraft/world/level/ChunkPos;"
        ),
        remap = false
    )
    @Dynamic
    ChunkPos includeShips(ChunkPos original) {
        inCallShip = VSGameUtilsKt.getShipObjectManagingPos((ServerLevel) f_140472_.m_9236_(), original);

        LoadedServerShip ship = (LoadedServerShip) inCallShip;
        if (ship != null) {
            // A position taken from the chunk by m_151384_ is mapped through the ship-to-world
            // matrix. Its x and z are then turned back into chunk coordinates with
            // SectionPos.m_235865_, which gives the world-space chunk the ship occupies.
            Vec3 inWorldSpace = VectorConversionsMCKt.toMinecraft(
                ship.getShipToWorld().transformPosition(
                    VectorConversionsMCKt.toJOMLD(original.m_151384_(0, 0, 0))
                )
            );
            return new ChunkPos(SectionPos.m_235865_(inWorldSpace.f_82479_), SectionPos.m_235865_(inWorldSpace.f_82481_));
        } else {
            return original;
        }
    }

    @WrapOperation(
        method = "updateEntityTrackingStatus",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;m_6459_(Lnet/minecraft/server/level/ServerPlayer;)Z"
        ),
        remap = false
    )
    @Dynamic
    boolean shouldSkipVanillaCheck(Entity instance, ServerPlayer player, Operation<Boolean> original) {
        // When a ship is set, the vanilla per-player check is never called and the result is true.
        return inCallShip != null || original.call(instance, player);
    }
}
