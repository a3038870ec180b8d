package com.elvalio.itelmobiledialer.video.encoding;

import java.io.Serializable;

/**
 * The sequence and picture parameter sets an H.264 stream is decoded with.
 */
public final class H264ParameterSets implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Kept together: the decoders are configured from both at once.
     */
    public final NalUnit sps;
    public final NalUnit pps;

    public H264ParameterSets(NalUnit sps, NalUnit pps) {
        this.sps = sps;
        this.pps = pps;
    }
}
