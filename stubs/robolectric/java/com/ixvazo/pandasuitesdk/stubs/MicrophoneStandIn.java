// Stand-in for the device's microphone where the SDK runs under Robolectric: Robolectric's own
// recorder hands back each block at once, so a reader that loops on it never waits. This one
// fills each block with a square wave of the set level (silence until a test sets another) and
// takes as long as the block lasts at its sample rate, as a real microphone does.
package com.ixvazo.pandasuitesdk.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

public final class MicrophoneStandIn {
    private static volatile short level = 0;

    private MicrophoneStandIn() {
    }

    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? level : -level);
                }
                try {
                    Thread.sleep(Math.max(1, sizeInShorts * 1000L / record.getSampleRate()));
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
    }

    /** The peak amplitude of what the microphone hears from now on. */
    public static void setLevel(short newLevel) {
        level = newLevel;
    }
}
