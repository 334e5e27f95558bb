// Stand-in for the game: only what this mod calls.
package net.minecraft.server.commands.data;

import net.minecraft.commands.arguments.NbtPathArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public interface DataAccessor {
    CompoundTag getData();

    void setData(CompoundTag data);

    Component getModifiedSuccess();

    Component getPrintSuccess(Tag queried);

    Component getPrintSuccess(NbtPathArgument.NbtPath path, double scale, int value);
}
