/*
 * Wraps a hardware H.264 VideoDecoder. decode first asks ExynosH264Compatibility about the frame
 * buffer, and on a match it logs a warning and returns FALLBACK_SOFTWARE instead of decoding.
 * Otherwise the frame goes to the hardware decoder, as do the name, init and release calls.
 */
package org.webrtc.video;

import org.webrtc.EncodedImage;
import org.webrtc.Logging;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoDecoder;

final class ExynosH264Decoder implements VideoDecoder {
  private final VideoDecoder hardware;
  private final ExynosH264Compatibility compatibility = new ExynosH264Compatibility();

  public ExynosH264Decoder(VideoDecoder hardware) {
    this.hardware = hardware;
  }

  @Override
  public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
    if (compatibility.needsSoftware(frame.buffer)) {
      Logging.w(
          "ExynosH264Decoder",
          "Smart stream compatibility fallback; use Normal video mode and reconnect for hardware decoding");
      return VideoCodecStatus.FALLBACK_SOFTWARE;
    }
    return hardware.decode(frame, info);
  }

  @Override
  public String getImplementationName() {
    return hardware.getImplementationName();
  }

  @Override
  public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
    // Clearing the tables here and in release keeps parameter sets from an earlier session out of
    // the next session's checks.
    compatibility.reset();
    return hardware.initDecode(settings, decodeCallback);
  }

  @Override
  public VideoCodecStatus release() {
    compatibility.reset();
    return hardware.release();
  }
}
