package com.fentavik.xboxlivefriends.database;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a gamertag's games, as one row of the games grid shows them.
 */
public class GamertagGameList {
    /**
     * Starts empty and is handed out as is, so callers fill it through getGames.
     */
    private List<GamertagGame> games = new ArrayList<GamertagGame>();

    public List<GamertagGame> getGames() {
        return games;
    }
}
