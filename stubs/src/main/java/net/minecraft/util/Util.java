// Stand-in for the game's Util: the browser only prints the address and remembers it, so that the
// console's signin and deny can finish the sign-in there.
package net.minecraft.util;

import java.net.URI;

public final class Util {

    private static final OS PLATFORM = new OS();

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {

        private volatile URI lastOpened;

        public void openUri(URI uri) {
            lastOpened = uri;
            System.out.println("[browser] opened " + uri);
        }

        public URI lastOpened() {
            return lastOpened;
        }
    }
}
