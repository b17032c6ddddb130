// Stand-in for the game's keyboard handler: a clipboard of its own.
package net.minecraft.client;

public class KeyboardHandler {

    private volatile String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
