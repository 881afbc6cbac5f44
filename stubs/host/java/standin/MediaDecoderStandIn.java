// Stand-in for the phone's media decoder behind MediaPlayer (the platform's MPEG audio decoder).
// Robolectric's ShadowMediaPlayer plays a data source only when it is told how long it lasts: this
// reads what the app gives the player (a file descriptor at an offset, as an asset opens, or a
// content URI opened through the app's ContentResolver), walks its MPEG audio layer III frames and
// tells the shadow the duration they add up to. A source it can't open or that holds no frame fails
// with an IOException, as the platform player does. A looping sound plays round and round until
// stopped. A file descriptor's source is named by what it holds, so the same sound opened twice is
// the same source. Host side only: runs and tests use it.
package standin;

import android.net.Uri;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MediaDecoderStandIn {

    private static final String FD_SOURCE = "mpeg-audio ";

    /** kbit/s by [MPEG-1 ? 0 : 1][bitrate index], layer III. */
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1},
    };
    /** Hz by [version bits][sample rate index]: MPEG-2.5, reserved, MPEG-2, MPEG-1. */
    private static final int[][] SAMPLE_RATES = {
            {11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000},
    };

    private MediaDecoderStandIn() {
    }

    /** Puts the decoder behind every MediaPlayer of this run (Robolectric resets it between tests). */
    public static void install() {
        DataSource.setFileDescriptorTransform(MediaDecoderStandIn::describe);
        ShadowMediaPlayer.setMediaInfoProvider(MediaDecoderStandIn::decode);
    }

    /** The source of a file descriptor: its frames' digest and duration, or what failed. */
    private static String describe(FileDescriptor aFd, long aOffset) {
        try {
            // Not closed: the descriptor stays the app's.
            FileChannel channel = new FileInputStream(aFd).getChannel();
            // Only the first 16 MiB from the offset are read, so a longer sound is timed short
            // here. The platform player plays all of it.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.max(0, Math.min(channel.size() - aOffset, 16 << 20)));
            channel.read(buffer, aOffset);
            return FD_SOURCE + frames(buffer.array());
        } catch (IOException e) {
            return FD_SOURCE + "unreadable: " + e.getMessage();
        }
    }

    private static ShadowMediaPlayer.MediaInfo decode(DataSource aSource) {
        String source = ReflectionHelpers.getField(aSource, "dataSource");
        String frames;
        if (source.startsWith(FD_SOURCE)) {
            frames = source.substring(FD_SOURCE.length());
        } else {
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(source))) {
                if (in == null) {
                    throw new IOException("no content");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                }
                frames = frames(out.toByteArray());
            } catch (IOException | RuntimeException e) {
                frames = "unreadable: " + e;
            }
        }
        int ms = frames.startsWith("ms=") ? Integer.parseInt(frames.substring(3, frames.indexOf(' '))) : 0;
        if (ms <= 0) {
            // As the platform player: setDataSource/prepare of something it can't play throws IOException.
            throw MediaDecoderStandIn.<RuntimeException>sneaky(new IOException("setDataSource failed: " + source + " " + frames));
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
        // The end of the sound. The shadow's own end event, when looping, starts the sound again
        // and then schedules its next end a second time (twice as many each round): looping here
        // starts again from 0 without scheduling, and the shadow schedules the next end once.
        info.events.clear();
        info.scheduleEventAtOffset(ms, (aPlayer, aShadow) -> {
            if (aPlayer.isLooping()) {
                aShadow.setCurrentPosition(0);
                ReflectionHelpers.setField(aShadow, "startTime", SystemClock.uptimeMillis());
            } else {
                aShadow.doStop();
                aShadow.invokeCompletionListener();
            }
        });
        return info;
    }

    /**
     * Walks consecutive layer III frames from the start (an ID3v2 tag skipped) up to the first
     * byte that starts none.
     * @return "ms=DURATION sha1=DIGEST" of the frames, or "no frames"
     */
    static String frames(byte[] aData) {
        int pos = 0;
        if (aData.length >= 10 && aData[0] == 'I' && aData[1] == 'D' && aData[2] == '3') {
            pos = 10 + ((aData[6] & 0x7f) << 21 | (aData[7] & 0x7f) << 14 | (aData[8] & 0x7f) << 7 | (aData[9] & 0x7f));
        }
        int start = pos;
        double seconds = 0;
        while (pos + 4 <= aData.length) {
            int h = (aData[pos] & 0xff) << 24 | (aData[pos + 1] & 0xff) << 16 | (aData[pos + 2] & 0xff) << 8 | (aData[pos + 3] & 0xff);
            int version = (h >>> 19) & 3;
            int layer = (h >>> 17) & 3;
            int bitrateIndex = (h >>> 12) & 15;
            int rateIndex = (h >>> 10) & 3;
            // Only MPEG audio layer III frames count. A source in another format, which the
            // platform player can play, fails in this stub.
            if ((h >>> 21) != 0x7ff || version == 1 || layer != 1 || rateIndex == 3
                    || BITRATES[version == 3 ? 0 : 1][bitrateIndex] <= 0) {
                break;
            }
            int rate = SAMPLE_RATES[version][rateIndex];
            int samples = (version == 3) ? 1152 : 576;
            int size = samples / 8 * BITRATES[version == 3 ? 0 : 1][bitrateIndex] * 1000 / rate + ((h >>> 9) & 1);
            if (pos + size > aData.length) {
                break;
            }
            seconds += (double) samples / rate;
            pos += size;
        }
        if (pos == start) {
            return "no frames";
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(aData, start, pos - start);
            StringBuilder sb = new StringBuilder("ms=").append(Math.round(seconds * 1000)).append(" sha1=");
            for (byte b : sha1.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable aThrowable) throws T {
        throw (T) aThrowable;
    }
}
