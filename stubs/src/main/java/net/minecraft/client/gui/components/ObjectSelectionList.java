// Stand-in for the game's selection list: rows one under another, each laid out when added.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {

    private final List<E> entries = new ArrayList<>();
    private final int itemHeight;

    protected ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height);
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return entries;
    }

    protected void clearEntries() {
        entries.clear();
    }

    protected int addEntry(E entry) {
        int rowWidth = getRowWidth();
        // Each row is placed once, when it is added, with no scroll offset, while the game's list
        // works row positions out from the scroll amount whenever it draws.
        entry.x = x + (width - rowWidth) / 2;
        entry.y = y + entries.size() * itemHeight;
        entry.width = rowWidth;
        entry.height = itemHeight - 4;
        entries.add(entry);
        return entries.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    public abstract static class Entry<E extends Entry<E>> {

        int x, y, width, height;

        public abstract Component getNarration();

        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            return false;
        }

        public abstract void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float dt);

        public int getContentX() {
            return x;
        }

        public int getContentY() {
            return y;
        }

        public int getContentWidth() {
            return width;
        }

        public int getContentHeight() {
            return height;
        }
    }
}
