/*
 * Fragment with a press-and-hold record button that captures microphone audio into a timestamped
 * m4a file in an external Recordings folder. RecordTouchListener calls startRecording on touch
 * down and stopRecording on touch up, and the two share recorder, outputFile and startTime.
 * Recordings under one second are deleted, and longer ones are handed to the host activity, which
 * must implement OnRecordingListener. Leaving the fragment mid-recording stops and releases the
 * recorder and shows a cancellation toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvalio.mobiledialer.alfa_talk_1494504825451_91976.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SoundRecorderFragment extends Fragment {

    /**
     * Non-null only between a successful start and the matching stop or pause, which is how
     * onPause tells that a recording is running.
     */
    MediaRecorder recorder = null;
    File outputFile = null;
    ImageView recordButton;
    /**
     * Holds the start time while recording, then the elapsed duration inside stopRecording, and is
     * reset to 0 afterwards.
     */
    long startTime = 0;
    /**
     * Taken from the host activity in onAttach and cleared in onDetach.
     */
    OnRecordingListener listener;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sound_recorder, container, false);
        recordButton = (ImageView) v.findViewById(R.id.recordSound);
        recordButton.setOnTouchListener(new RecordTouchListener(this));
        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        Log.d("Mkhan", "Audio recorder dialog on Pause");
        if (recorder != null) {
            Toast.makeText(getActivity(), R.string.recording_cancelled, Toast.LENGTH_SHORT).show();
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // A failed stop leaves an unusable file, so it is deleted. After a successful stop
                // the file stays on disk and no listener is called.
                if (outputFile != null && outputFile.exists()) {
                    outputFile.delete();
                }
                e.printStackTrace();
            }
            // Release and nulling run whether or not stop succeeded, so a later onPause does
            // nothing.
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host activity does not implement
            // OnRecordingListener.
            listener = (OnRecordingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // stopRecording checks for a null listener, so recordings finished after detach are not
        // reported.
        listener = null;
    }

    /**
     * Creates a new recorder and configures it in the order MediaRecorder requires: source,
     * format, output file and encoder, then prepare and start.
     */
    void startRecording() {
        Log.d("Mkhan", "start recording");
        recordButton.setImageResource(R.drawable.ic_audiorecord_stop);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The timestamp has one-second resolution, so two recordings started within the same
        // second get the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "RECORDING_"+timeStamp +".m4a";
        File storageDir = new File(Environment.getExternalStorageDirectory()+"/Recordings");
        if(!storageDir.exists()) {
            // mkdir creates only the Recordings folder itself, not any missing parent folders.
            storageDir.mkdir();
        }
        outputFile = new File(storageDir,fileName);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        // AAC is used above Gingerbread (API 9), and API 9 and below fall back to AMR narrowband.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        else
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            // On prepare failure the recorder is released and nulled while startTime is left
            // alone. The following stopRecording then finds no recorder, and its catches absorb
            // the exceptions that result.
            Log.e("Mkhan", "prepare() failed");
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
        // The timestamp is taken after start, so the measured length excludes setup time.
        startTime = System.currentTimeMillis();
    }

    void stopRecording() {
        Log.d("Mkhan", "stop recording");
        try {
            // Turns the start timestamp into the elapsed time: a start at 10 000 ms and a stop at
            // 12 500 ms gives 2 500 ms, which is kept.
            startTime = System.currentTimeMillis() - startTime;
            recordButton.setImageResource(R.drawable.ic_audiorecord_start);
            try {
                // When there is no recorder at all, the NullPointerException is caught here too,
                // and the release below then throws into the outer catch.
                recorder.stop();
            } catch (RuntimeException e) {
                // stop fails when nothing was recorded yet; the file is then dropped as too short.
                startTime = 0;
            }
            // Release frees the microphone and native resources, and nulling the field tells
            // onPause that nothing is running.
            recorder.release();
            recorder = null;
            // recordings shorter than one second are discarded
            if (startTime < 1000) {
                if (outputFile != null && outputFile.exists()) {
                    outputFile.delete();
                }
            } else {
                if (listener != null) {
                    // Without an attached listener, a kept recording stays on disk unreported.
                    listener.onRecordingSaved(outputFile.getAbsolutePath());
                }
            }
            // Cleared after each stop; startRecording sets it afresh.
            startTime = 0;
        } catch (Exception ignore) {
            //do nothing.
        }
    }

    /**
     * Callback the host activity implements to receive the absolute path of each recording one
     * second or longer.
     */
    public interface OnRecordingListener {
        void onRecordingSaved(String path);
    }
}
