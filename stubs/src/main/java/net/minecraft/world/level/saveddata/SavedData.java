// Stand-in for the host's net.minecraft.world.level.saveddata.SavedData (Minecraft/NeoForge), not the real class: only what the mod uses.
package net.minecraft.world.level.saveddata;

/** Data a level keeps between sessions; setDirty marks it for saving. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
