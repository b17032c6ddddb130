// Stand-in for the game's widget base: position, size and the active and visible flags.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget {

    public boolean active = true;
    public boolean visible = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    protected AbstractWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
