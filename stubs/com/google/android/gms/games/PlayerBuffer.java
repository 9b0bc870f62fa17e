package com.google.android.gms.games;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/** Stand-in for the Play Games PlayerBuffer: a page of players. */
public final class PlayerBuffer extends DataBuffer<Player> {
    PlayerBuffer(List<Player> players, boolean nextPage) { super(players, nextPage); }
}
