/*
 * Test harness that starts the client once per JVM and then drives its screens directly: buttons
 * are found by label and pressed, the first edit box gets its text set, list rows get synthetic
 * mouse clicks, and drawn text is collected by rendering into a GuiGraphicsExtractor. The static
 * mc and services fields are shared by all tests, so fresh() resets the config files and storage
 * before each one.
 */
package com.example.accountswitcher;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.main.Main;
import standin.SignInServices;

/** The program, started once as its start does, driven the way the console drives it. */
final class Game {

    static SignInServices services;
    static Minecraft mc;

    /** Starts the program on first use; each test then gets an empty config folder and the title screen. */
    static void fresh() throws Exception {
        // Only the first call starts the program; later tests reuse the same client and services.
        if (mc == null) {
            services = Main.start(86400);
            mc = Minecraft.getInstance();
        }
        Files.deleteIfExists(Path.of("config", "account-switcher.json"));
        Files.deleteIfExists(Path.of("config", "account-switcher-client-id.txt"));
        // Reloads after deleting the files so accounts from a previous test don't carry over.
        AccountSwitcherMod.storage().load();
        // Work queued by the previous test runs now, before setScreen(null) puts the title screen
        // back.
        mc.runTasks();
        mc.setScreen(null);
    }

    static Button button(String label) {
        // Only the first matching button is used; no match fails with the label in the message.
        return mc.screen.children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no [" + label + "]"));
    }

    static void click(String label) {
        button(label).onPress();
    }

    static void type(String text) {
        mc.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().orElseThrow().setValue(text);
    }

    /** Clicks list row i: button 0 left, 1 right. */
    static void row(int i, int mouseButton) {
        // The screen must hold a selection list; the click goes straight to row i's entry at (0,
        // 0), bypassing the list's own hit testing.
        ObjectSelectionList<?> list = (ObjectSelectionList<?>) mc.screen.children().stream()
                .filter(ObjectSelectionList.class::isInstance).findFirst().orElseThrow();
        ((ObjectSelectionList.Entry<?>) list.children().get(i)).mouseClicked(new MouseButtonEvent(0, 0, mouseButton), false);
    }

    static List<String> texts() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        mc.screen.extractRenderState(g, 0, 0, 0);
        return g.texts;
    }

    static void addOffline(String name) {
        click("Add Offline");
        type(name);
        click("Add and use");
    }

    /** Runs the client's queued work until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, running queued client tasks each time so work
        // posted from background threads is applied before the check.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            mc.runTasks();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }
}
