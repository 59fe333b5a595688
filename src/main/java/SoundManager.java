/*
 * Loads one realized Player per id from 0 to GameCanvas.soundLimit at init, leaving null for any
 * that fail. play restarts a sound from its start, loops only the last id, and remembers it as
 * player. stopMusic stops whichever sound last started, while stopLoop stops only the looping one.
 * release closes every sound, after which play does nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through MMAPI: /s0.wav to /s13.wav once each, /s14.wav (the menu music)
 * looping. Any failure leaves the game silent.
 */
public final class SoundManager {
    static Player player;
    static Player[] sounds;

    static void init(Object context) {
        // Sized soundLimit + 1 so the ids 0 to soundLimit inclusive each have a slot.
        sounds = new Player[GameCanvas.soundLimit + 1];
        for (int id = 0; id <= GameCanvas.soundLimit; ++id) {
            try {
                InputStream in = context.getClass().getResourceAsStream(new StringBuffer().append("/s").append(id).append(".wav").toString());
                sounds[id] = Manager.createPlayer(in, "audio/x-wav");
                sounds[id].realize();
                player = sounds[id];
            } catch (Throwable e) {
                sounds[id] = null;
            }
        }
    }

    static void play(int id) {
        Player sound;
        // Ignores ids out of range, sounds that failed to load, and calls before init or after
        // release.
        if (sounds == null || id < 0 || id >= sounds.length || (sound = sounds[id]) == null) {
            return;
        }
        try {
            // Stopping and rewinding first lets a sound that is already playing restart from its
            // beginning.
            sound.stop();
            sound.setMediaTime(0L);
            sound.setLoopCount(id == GameCanvas.soundLimit ? -1 : 1);
            sound.start();
            player = sound;
        } catch (Throwable e) {
        }
    }

    static void stopLoop() {
        if (sounds != null) {
            stop(sounds[GameCanvas.soundLimit]);
        }
    }

    static void stopMusic() {
        stop(player);
    }

    static void release() {
        if (sounds != null) {
            for (int id = 0; id < sounds.length; ++id) {
                if (sounds[id] != null) {
                    sounds[id].close();
                }
            }
        }
        sounds = null;
        player = null;
    }

    private static void stop(Player sound) {
        if (sound != null) {
            try {
                sound.stop();
            } catch (Throwable e) {
            }
        }
    }
}
