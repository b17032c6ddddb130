// Stand-in for the game client's start. It does the host's part: starts the sign-in services
// stand-in, loads the client entrypoints named in fabric.mod.json and opens the title screen. A
// console takes the window's place: it prints each screen and reads commands.
package net.minecraft.client.main;

import com.example.accountswitcher.auth.MicrosoftAuth;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import standin.SignInServices;

public final class Main {

    private static final String HELP =
            "Commands: click LABEL, type TEXT, row N, rclick N, esc, signin NAME, deny, clipboard, quit";

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        SignInServices services = start(Long.getLong("standin.tokenLifetime", 86400));
        System.out.println("Sign-in services stand-in at " + services.baseUrl() + "\n" + HELP);
        Minecraft mc = Minecraft.getInstance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        print(mc.screen);
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                command(mc, line.trim());
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
            Thread.sleep(300); // lets background work queue its results
            // Queued tasks run only here, once per console command after the pause, while the game
            // drains its queue every frame.
            mc.runTasks();
            print(mc.screen);
        }
        System.exit(0);
    }

    /** Starts the sign-in services stand-in, the game with an offline session, the mods and the title screen. */
    public static SignInServices start(long minecraftTokenSeconds) throws Exception {
        SignInServices services = SignInServices.start(minecraftTokenSeconds);
        System.setProperty(MicrosoftAuth.SERVICES_PROPERTY, services.baseUrl());
        UUID offline = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        // The session is offline with a fixed name and the token "0", while the game reads its
        // session from its launch arguments.
        Minecraft mc = new Minecraft(new User("Player", offline, "0", Optional.empty()));
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            // Only client entrypoints run, each named by a class with a no-argument constructor,
            // while Fabric Loader also runs main entrypoints first and accepts method or field
            // references.
            for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString())
                        .getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        mc.setScreen(null);
        return services;
    }

    private static void command(Minecraft mc, String line) throws Exception {
        Screen screen = mc.screen;
        int space = line.indexOf(' ');
        String verb = space < 0 ? line : line.substring(0, space);
        String arg = space < 0 ? "" : line.substring(space + 1).trim();
        switch (verb) {
            case "" -> { }
            case "click" -> {
                Button button = find(screen, Button.class, b -> plain(b.getMessage().getString()).equalsIgnoreCase(plain(arg)));
                if (!button.active) System.out.println("! [" + button.getMessage().getString() + "] is inactive");
                button.onPress();
            }
            case "type" -> find(screen, EditBox.class, b -> true).setValue(arg);
            case "row", "rclick" -> ((ObjectSelectionList.Entry<?>) find(screen, ObjectSelectionList.class, l -> true)
                    .children().get(Integer.parseInt(arg))).mouseClicked(new MouseButtonEvent(0, 0, verb.equals("row") ? 0 : 1), false);
            case "esc" -> screen.onClose();
            case "signin" -> System.out.println("[browser] " + SignInServices.browse(arg));
            case "deny" -> System.out.println("[browser] " + SignInServices.browse(null));
            case "clipboard" -> System.out.println("[clipboard]\n" + mc.keyboardHandler.getClipboard());
            default -> System.out.println(HELP);
        }
    }

    /** A label without its trailing ellipsis, so that it can be typed without one. */
    private static String plain(String label) {
        return label.replace("…", "").replace("...", "").trim();
    }

    private static <T> T find(Screen screen, Class<T> type, Predicate<T> test) {
        for (AbstractWidget widget : screen.children()) {
            if (widget.visible && type.isInstance(widget) && test.test(type.cast(widget))) return type.cast(widget);
        }
        throw new IllegalArgumentException("No such " + type.getSimpleName() + " on this screen");
    }

    private static void print(Screen screen) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        screen.extractRenderState(g, 0, 0, 0);
        System.out.println("==== " + screen.getTitle().getString() + " ====");
        g.texts.forEach(text -> System.out.println("  " + text));
        StringBuilder buttons = new StringBuilder();
        for (AbstractWidget widget : screen.children()) {
            if (!widget.visible) continue;
            if (widget instanceof Button b) {
                buttons.append(" [").append(b.getMessage().getString()).append(b.active ? "]" : "](inactive)");
            } else if (widget instanceof EditBox box) {
                System.out.println("  edit: " + (box.getValue().isEmpty() ? "(" + box.getHint().getString() + ")" : box.getValue()));
            } else if (widget instanceof ObjectSelectionList<?> list) {
                List<?> rows = list.children();
                for (int i = 0; i < rows.size(); i++) {
                    GuiGraphicsExtractor row = new GuiGraphicsExtractor();
                    ((ObjectSelectionList.Entry<?>) rows.get(i)).extractContent(row, 0, 0, false, 0);
                    System.out.println("  " + i + ": " + String.join("  ", row.texts));
                }
            }
        }
        System.out.println(" " + buttons + "\n> ");
    }
}
