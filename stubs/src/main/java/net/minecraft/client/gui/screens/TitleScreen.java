// Stand-in for the game's title screen: it shows the session's name and the start of its token.
package net.minecraft.client.gui.screens;

import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {

    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        User user = minecraft.getUser();
        String token = user.getAccessToken();
        g.centeredText(font, "Session: " + user.getName() + ", token "
                + token.substring(0, Math.min(8, token.length())), width / 2, 100, 0xFFFFFFFF);
    }
}
