// Stand-in for the device's media decoder where the SDK runs under Robolectric, whose media player
// plays only sources it was told the length of: a sound file the JDK can read (WAV, AIFF, AU) plays
// for the length its header gives; any other source stays unknown, as before.
package com.ixvazo.pandasuitesdk.stubs;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public final class MediaPlayerStandIn {
    private MediaPlayerStandIn() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field path = DataSource.class.getDeclaredField("dataSource");
                path.setAccessible(true);
                AudioFileFormat format = AudioSystem.getAudioFileFormat(new File((String) path.get(source)));
                return new ShadowMediaPlayer.MediaInfo((int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate()), 0);
            } catch (Exception e) {
                return null;
            }
        });
    }
}
