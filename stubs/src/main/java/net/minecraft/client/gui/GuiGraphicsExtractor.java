// Stand-in for the game's draw context: it records the text drawn, so the console can print it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphicsExtractor {

    public final List<String> texts = new ArrayList<>();

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }
}
