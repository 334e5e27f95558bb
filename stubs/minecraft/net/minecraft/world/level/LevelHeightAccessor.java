// Stand-in for the game: only what this mod calls.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /**
     * Height is 0 by default here, so getMaxY gives -1 and getSectionsCount gives -1 - 0 + 1 = 0.
     */
    default int getHeight() {
        return 0;
    }

    default int getMinY() {
        return 0;
    }

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    default int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    default int getSectionsCount() {
        return getMaxSectionY() - getMinSectionY() + 1;
    }

    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSectionY();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSectionY();
    }
}
