package org.webrtc.video;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class ExynosH264Compatibility {
  private final Sps[] sequences = new Sps[32];
  private final Pps[] pictures = new Pps[256];

  public ExynosH264Compatibility() {}

  private static int nalStart(ByteBuffer buffer, int from) {
    // Returns the index just after a 00 00 01 start code, or -1 if none is found; for example, 00
    // 00 00 01 65 scanned from 0 matches at i=1 and returns 4.
    for (int i = from; i + 3 < buffer.limit(); i++) {
      if (buffer.get(i) == 0 && buffer.get(i + 1) == 0 && buffer.get(i + 2) == 1) return i + 3;
    }
    return -1;
  }

  private boolean readIdr(Bits bits) {
    bits.ue(Integer.MAX_VALUE);
    int sliceType = bits.ue(9) % 5;
    Pps pps = pictures[bits.ue(255)];
    if (sliceType != 2 || pps == null || !pps.cabac) return false;
    Sps sps = sequences[pps.sequence];
    if (sps == null || sps.references != 2 || !sps.frameOnly || sps.pocType != 0) return false;
    // The widths of frame_num and pic_order_cnt_lsb come from the SPS; there is no field_pic_flag
    // because frameOnly was required.
    bits.read(sps.frameBits);
    bits.ue(65_535);
    bits.read(sps.pocBits);
    if (pps.bottomPoc) bits.se();
    if (pps.redundant) bits.ue(127);
    // Skips no_output_of_prior_pics_flag, and long_term_reference_flag then decides the result.
    bits.read(1);
    return bits.read(1) != 0;
  }

  private void readPicture(Bits bits) {
    int id = bits.ue(255);
    // The slot is cleared first, so a PPS that is rejected or fails to parse leaves no stale entry
    // under its id.
    pictures[id] = null;
    Pps pps = new Pps();
    pps.sequence = bits.ue(31);
    pps.cabac = bits.read(1) != 0;
    pps.bottomPoc = bits.read(1) != 0;
    if (bits.ue(7) != 0) return;
    bits.ue(31);
    bits.ue(31);
    bits.read(1);
    bits.read(2);
    bits.se();
    bits.se();
    bits.se();
    bits.read(1);
    bits.read(1);
    pps.redundant = bits.read(1) != 0;
    pictures[id] = pps;
  }

  private void readSequence(Bits bits) {
    int profile = bits.read(8);
    bits.read(8);
    bits.read(8);
    int id = bits.ue(31);
    sequences[id] = null;
    // Keeps only profile 100 with chroma_format_idc 1 and zero bit-depth offsets; a set
    // scaling-matrix flag after that also rejects the SPS.
    if (profile != 100
        || bits.ue(3) != 1
        || bits.ue(6) != 0
        || bits.ue(6) != 0) {
      return;
    }
    bits.read(1);
    if (bits.read(1) != 0) return;
    Sps sps = new Sps();
    // A coded 0 gives a 4-bit frame_num field.
    sps.frameBits = bits.ue(12) + 4;
    sps.pocType = bits.ue(2);
    if (sps.pocType == 0) sps.pocBits = bits.ue(12) + 4;
    else if (sps.pocType == 1) {
      bits.read(1);
      bits.se();
      bits.se();
      int size = bits.ue(255);
      for (int i = 0; i < size; i++) bits.se();
    }
    sps.references = bits.ue(16);
    bits.read(1);
    bits.ue(65_535);
    bits.ue(65_535);
    sps.frameOnly = bits.read(1) != 0;
    if (!sps.frameOnly) bits.read(1);
    sequences[id] = sps;
  }

  public boolean needsSoftware(ByteBuffer buffer) {
    for (int nal = nalStart(buffer, buffer.position()); nal >= 0; ) {
      int next = nalStart(buffer, nal + 1);
      int end = next < 0 ? buffer.limit() : next - 3;
      // The low five header bits give nal_unit_type: 0x67 & 31 = 7 for an SPS, and 0x65 & 31 = 5
      // for an IDR slice.
      int type = buffer.get(nal) & 31;
      if (type == 7 || type == 8 || type == 5) {
        try {
          Bits bits = new Bits(buffer, nal + 1, end);
          if (type == 7) readSequence(bits);
          else if (type == 8) readPicture(bits);
          else if (readIdr(bits)) return true;
        } catch (IllegalArgumentException e) {
          // A bad SPS or PPS clears both tables, while a bad IDR slice only skips that NAL unit.
          if (type == 7 || type == 8) reset();
        }
      }
      nal = next;
    }
    return false;
  }

  public void reset() {
    Arrays.fill(sequences, null);
    Arrays.fill(pictures, null);
  }

  public static final class Sps {
    int frameBits;
    boolean frameOnly;
    int pocBits;
    int pocType;
    int references;

    private Sps() {}
  }

  public static final class Pps {
    boolean bottomPoc;
    boolean cabac;
    boolean redundant;
    int sequence;

    private Pps() {}
  }

  public static final class Bits {
    private final byte[] bytes;
    private final int length;
    private int bit;

    public Bits(ByteBuffer buffer, int from, int to) {
      // At most 1,024 unescaped bytes are kept; reading past them throws IllegalArgumentException,
      // which needsSoftware catches.
      bytes = new byte[Math.min(Math.max(0, to - from), 1_024)];
      int written = 0;
      int zeros = 0;
      for (int i = from; i < to && written < bytes.length; i++) {
        int value = buffer.get(i) & 255;
        // Drop emulation prevention bytes (00 00 03).
        if (zeros == 2 && value == 3) {
          zeros = 0;
        } else {
          bytes[written++] = (byte) value;
          zeros = value == 0 ? zeros + 1 : 0;
        }
      }
      length = written * 8;
    }

    public int read(int count) {
      if (count < 0 || count > 31 || bit + count > length) throw new IllegalArgumentException();
      int value = 0;
      while (count-- > 0) {
        int current = bytes[bit / 8] >> 7 - bit % 8 & 1;
        bit++;
        value = value << 1 | current;
      }
      return value;
    }

    public void se() {
      ue(Integer.MAX_VALUE);
    }

    public int ue(int limit) {
      int zeros = 0;
      while (read(1) == 0) {
        if (++zeros > 30) throw new IllegalArgumentException();
      }
      // For example, the bits 00111 give zeros=2 and a suffix of 3, so the value is (1<<2)-1+3 =
      // 6; any value above limit throws.
      long value = (1L << zeros) - 1 + read(zeros);
      if (value > limit) throw new IllegalArgumentException();
      return (int) value;
    }
  }
}
