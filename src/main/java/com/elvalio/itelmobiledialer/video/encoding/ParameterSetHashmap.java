/*
 * Maps RecordingParameters to their H264ParameterSets inside a serializable wrapper around a
 * HashMap. Lookups rely on the equals and hashCode of RecordingParameters; put replaces an
 * existing entry, and get returns null for an unknown key.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import com.elvalio.itelmobiledialer.video.stream.RecordingParameters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class ParameterSetHashmap implements Serializable {
    private static final long serialVersionUID = 1L;
    private HashMap<RecordingParameters, H264ParameterSets> hashMap = new HashMap<RecordingParameters, H264ParameterSets>();

    public void put(RecordingParameters h, H264ParameterSets fragment) {
        hashMap.put(h, fragment);
    }

    public H264ParameterSets get(RecordingParameters h) {
        return hashMap.get(h);
    }

    /**
     * This is the map's live key view, so removing a key from it removes that entry.
     */
    public Set<RecordingParameters> keySet() {
        return hashMap.keySet();
    }

}
