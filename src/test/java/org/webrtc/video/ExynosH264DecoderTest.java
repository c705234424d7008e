/*
 * Checks a wrapper decoder that reads the H.264 units of each frame before passing the frame to a
 * recording VideoDecoder, which logs its init, release and decode calls. The wrapper remembers
 * parameter sets across frames. A long-term IDR picture answers FALLBACK_SOFTWARE without reaching
 * the hardware when the stream uses profile 100, two reference frames and CABAC. Profile 77, one
 * reference frame or CAVLC each keep it on hardware. A malformed sequence parameter set, release
 * and initDecode each clear the remembered sets.
 */
package org.webrtc.video;

import org.junit.Test;
import org.webrtc.EncodedImage;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoDecoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** H.264 units are written bit by bit from the syntax of their headers. */
public class ExynosH264DecoderTest {
    /**
     * Records the order of calls that reach the inner decoder, so tests can prove which frames
     * bypassed it.
     */
    private final List<String> hardwareCalls = new ArrayList<>();
    private final ExynosH264Decoder decoder = new ExynosH264Decoder(new VideoDecoder() {
        public VideoCodecStatus initDecode(Settings settings, Callback callback) {
            hardwareCalls.add("init");
            return VideoCodecStatus.OK;
        }

        public VideoCodecStatus release() {
            hardwareCalls.add("release");
            return VideoCodecStatus.OK;
        }

        public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
            hardwareCalls.add("decode");
            return VideoCodecStatus.OK;
        }

        public String getImplementationName() {
            return "hardware";
        }
    });

    /** Writes bits most significant first, then the RBSP stop bit and emulation prevention bytes. */
    private static final class Unit {
        /**
         * Bits are held as '0' and '1' characters until bytes() packs them.
         */
        private final StringBuilder bits = new StringBuilder();
        private final int header;

        Unit(int header) {
            this.header = header;
        }

        /**
         * Writes the low count bits of value, highest first; for example, u(4, 5) appends 0101.
         */
        Unit u(int count, int value) {
            for (int i = count - 1; i >= 0; i--) {
                bits.append((value >> i) & 1);
            }
            return this;
        }

        Unit ue(int value) {
            // Unsigned Exp-Golomb coding. For ue(3), value+1 is 4 with a length of 3, so two zero
            // bits are followed by 100, giving 00100. ue(0) is the single bit 1.
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(length - 1, 0).u(length, value + 1);
        }

        byte[] bytes() {
            // The RBSP stop bit 1 follows the syntax, then zeros pad the bits to a whole byte.
            bits.append('1');
            while (bits.length() % 8 != 0) {
                bits.append('0');
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each unit starts with a four-byte start code and its header byte; the zero count
            // below does not include these.
            out.writeBytes(new byte[]{0, 0, 0, 1, (byte) header});
            int zeros = 0;
            for (int i = 0; i < bits.length(); i += 8) {
                int value = Integer.parseInt(bits.substring(i, i + 8), 2);
                // After two zero bytes, a byte of 0 to 3 would imitate a start code, so a 3 is
                // inserted first. For example, 00 00 01 becomes 00 00 03 01, and the count
                // restarts.
                if (zeros == 2 && value <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(value);
                zeros = value == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }
    }

    private static byte[] sps(int profile, int references) {
        // Fields follow SPS order: profile_idc, the constraint flags, level_idc 40, then the ids,
        // chroma format 1, the bit depths, the frame_num and picture order sizes, and
        // max_num_ref_frames from references. The picture is 80 by 45 macroblocks, which is 1280
        // by 720, with frame_mbs_only set.
        return new Unit(0x67).u(8, profile).u(8, 0).u(8, 40).ue(0).ue(1).ue(0).ue(0).u(1, 0).u(1, 0)
                .ue(0).ue(0).ue(0).ue(references).u(1, 0).ue(79).ue(44).u(1, 1).u(1, 1).u(1, 0).u(1, 0).bytes();
    }

    private static byte[] pps(boolean cabac) {
        // Fields follow PPS order. The third field is entropy_coding_mode_flag, which is 1 for
        // CABAC, and the flag after the QP offsets sets deblocking filter control as present.
        return new Unit(0x68).ue(0).ue(0).u(1, cabac ? 1 : 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0).bytes();
    }

    /** An IDR I slice whose reference marking sets long_term_reference_flag when longTerm. */
    private static byte[] idr(boolean longTerm) {
        return new Unit(0x65).ue(0).ue(7).ue(0).u(4, 0).ue(0).u(4, 0).u(1, 0).u(1, longTerm ? 1 : 0).bytes();
    }

    private VideoCodecStatus decode(byte[]... units) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (byte[] unit : units) {
            frame.writeBytes(unit);
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame.toByteArray());
        // Every frame is sent as a key frame wrapped in a single buffer.
        VideoCodecStatus status = decoder.decode(EncodedImage.builder().setBuffer(buffer, () -> { })
                .setFrameType(EncodedImage.FrameType.VideoFrameKey).createEncodedImage(), new VideoDecoder.DecodeInfo(false, 0));
        // Checks that reading the units leaves the buffer position at 0, so the frame passed on
        // still starts at its first byte.
        assertEquals(0, buffer.position());
        return status;
    }

    @Test
    public void longTermIdrOfAQualifyingStreamFallsBackToSoftware() {
        assertEquals(VideoCodecStatus.FALLBACK_SOFTWARE, decode(sps(100, 2), pps(true), idr(true)));
        // The parameter sets from the previous frame are remembered, so a long-term IDR on its own
        // still falls back.
        assertEquals(VideoCodecStatus.FALLBACK_SOFTWARE, decode(idr(true)));
        assertEquals(List.of(), hardwareCalls);
        assertEquals(VideoCodecStatus.OK, decode(idr(false)));
        // A non-IDR slice of type 5 (P) goes to hardware, as does an IDR without the long-term
        // flag.
        assertEquals(VideoCodecStatus.OK, decode(new Unit(0x41).ue(0).ue(5).ue(0).bytes()));
        assertEquals(List.of("decode", "decode"), hardwareCalls);
    }

    @Test
    public void streamsWhoseParameterSetsDoNotQualifyStayOnHardware() {
        // Profile 77, a single reference frame or CAVLC each keep the long-term IDR on hardware.
        assertEquals(VideoCodecStatus.OK, decode(sps(77, 2), pps(true), idr(true)));
        assertEquals(VideoCodecStatus.OK, decode(sps(100, 1), pps(true), idr(true)));
        assertEquals(VideoCodecStatus.OK, decode(sps(100, 2), pps(false), idr(true)));
    }

    @Test
    public void badParameterSetInitAndReleaseClearTheTables() {
        decode(sps(100, 2), pps(true));
        // An SPS cut off after its first byte clears the stored sets, so the next long-term IDR
        // decodes in hardware.
        assertEquals(VideoCodecStatus.OK, decode(new byte[]{0, 0, 0, 1, 0x67, 100}, idr(true)));
        decode(sps(100, 2), pps(true));
        // release is forwarded to the hardware decoder and forgets the sets, as initDecode does
        // below.
        decoder.release();
        assertEquals(VideoCodecStatus.OK, decode(idr(true)));
        decode(sps(100, 2), pps(true));
        decoder.initDecode(new VideoDecoder.Settings(1, 1280, 720), null);
        assertEquals(VideoCodecStatus.OK, decode(idr(true)));
        assertEquals("hardware", decoder.getImplementationName());
        // Frames that hold only parameter sets are passed to hardware too, which accounts for the
        // three decode entries before release.
        assertEquals(List.of("decode", "decode", "decode", "release", "decode", "decode", "init", "decode"), hardwareCalls);
    }
}
