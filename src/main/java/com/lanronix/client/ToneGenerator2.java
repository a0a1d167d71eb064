/*
 * Synthesises a sine tone into a reused sample buffer and streams it through an AudioTrack. The
 * track is recreated only when the sample rate changes. playTone picks a rate and a chunk length
 * from the frequency and fills one chunk. It then writes that chunk repeatedly, plus a remainder,
 * to cover the duration.
 */
package com.lanronix.client;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/* Plays sine tones of a given frequency and duration through an AudioTrack,
 * writing the samples in chunks until the requested duration is reached.
 */

class ToneGenerator2 {

	/**
	 * Holds one chunk. 8000 samples covers 1000 ms at 8000 Hz or 100 ms (4410 samples) at 44100
	 * Hz.
	 */
	private short[] samples = new short[8000];
	private AudioTrack track = null;

	private void prepareTrack(int rate) {

		int buffSize;

		// The old track is released before a new one is built for a different rate.
		if ((track == null) || (track.getSampleRate() != rate)) {

			if (track != null) {
				track.release();
			}

			buffSize = AudioTrack.getMinBufferSize(
					rate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			track = new AudioTrack(
					AudioManager.STREAM_NOTIFICATION,
					rate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					buffSize,
					AudioTrack.MODE_STREAM);
		}
	}

	public synchronized void playTone(int freq, int dura) {

		int rate, smp, ampl, chunk, full;
		double k;

		if (freq >= 200) {
			rate = 44100;
			chunk = 100;
		} else {
			rate = 8000;
			chunk = 1000;
		}
		prepareTrack(rate);

		if (dura <= chunk) {
			smp = rate * dura / 1000;
		} else {
			smp = rate * chunk / 1000;
		}
		k = 2 * Math.PI * freq / rate;

		for (int x = 0; x < smp; x += 1) {
			ampl = (int) (Short.MAX_VALUE * Math.sin(k * x));
			samples[x] = (short) ampl;
		}

		track.play();
		if (dura <= chunk) {
			track.write(samples, 0, smp);
		} else {
			// Example: 250 ms at 44100 Hz gives two full 4410-sample chunks, then 50 ms, or 2205
			// samples.
			full = dura / chunk;
			for (int x = 0; x < full; x += 1) {
				track.write(samples, 0, smp);
			}
			// The remaining milliseconds, converted to samples
			smp = rate * (dura % chunk) / 1000;
			if (smp > 0) {
				track.write(samples, 0, smp);
			}
		}
		track.stop();
	}

}
