// Stand-in for the game's session user.
package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

public class User {

    private final String name;
    /**
     * Neither this nor xuid has a getter here, unlike the game's User.
     */
    private final UUID uuid;
    private final String accessToken;
    private final Optional<String> xuid;

    public User(String name, UUID uuid, String accessToken, Optional<String> xuid) {
        this.name = name;
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.xuid = xuid;
    }

    public String getName() {
        return name;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
