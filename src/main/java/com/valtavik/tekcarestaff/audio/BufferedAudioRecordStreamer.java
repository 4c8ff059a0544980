package com.valtavik.tekcarestaff.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.tekcarestaff.circulararray.CircularArray;
import com.valtavik.tekcarestaff.circulararray.CircularByteArray;
import com.valtavik.tekcarestaff.circulararray.CircularShortArray;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.UUID;

public class BufferedAudioRecordStreamer implements Streamer {

	private static final String TAG = BufferedAudioRecordStreamer.class.getSimpleName();

	private static final boolean DEBUG_PRINT_STEPS = false;

	private static final int SAMPLE_RATE = 8000; // 8kHz
	private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	// Stream start/stop is quick, so we don't need much buffer
	// One frame every 20 ms means 160 samples of 16 bits, i.e. 320 bytes
	private static final int BUFFER_SIZE_BYTES = 320;
	// Number of bytes in a single sample
	private static final int BYTES_IN_SAMPLE = 2;

	// 500 ms equivalent in actual samples
	private static final int JITTER_BUFFER_SAMPLES = 4000;
	private static final int JITTER_BUFFER_DELAY_MS = 500;   

	/**
	 * Convert from an audio effect type UUID to an audio effect name string.
	 */
	private static String effectTypeName(UUID type)
	{
		String result;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			result = type.toString();
		else if (type.equals(AudioEffect.EFFECT_TYPE_AEC))
			result = "AEC";
		else if (type.equals(AudioEffect.EFFECT_TYPE_AGC))
			result = "Automatic Gain Control";
		else if (type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST))
			result = "Bass Boost";
		else if (type.equals(AudioEffect.EFFECT_TYPE_ENV_REVERB))
			result = "Env Reverb";
		else if (type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER))
			result = "EQ";
		else if (type.equals(AudioEffect.EFFECT_TYPE_NS))
			result = "NS";
		else if (type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB))
			result = "Preset Reverb";
		else if (type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER))
			result = "Virtualizer";
		else
			result = type.toString();

		return result;
	}

	// None of these should be static, so if
	// the user rotates etc it can deal.
	private Context context;

	private final int audioSource;

	private static final int PIPELINE_SAMPLES_EXPONENT = 13; // queue size is 2^exponent
	private static final int PIPELINE_SAMPLES = 8192; // must be 2^k
	
	private static final int FRAME_SAMPLES = 160;
	
	private final int listeningPort = 9000;
	private final CircularShortArray processingQueue = new CircularShortArray(PIPELINE_SAMPLES_EXPONENT, "processing");
	private final CircularByteArray transmittingQueue = new CircularByteArray(PIPELINE_SAMPLES_EXPONENT, "transmitting");
	private final CircularByteArray unpackingQueue = new CircularByteArray(PIPELINE_SAMPLES_EXPONENT, JITTER_BUFFER_SAMPLES, "unpacking");
	private final CircularByteArray decodingQueue = new CircularByteArray(PIPELINE_SAMPLES_EXPONENT - 4, "decoding");
	private final CircularShortArray playingQueue = new CircularShortArray(PIPELINE_SAMPLES_EXPONENT - 4, "playing");

	private JitterBufferEmptyCallback silenceJitterBufferEmptyCallback = new JitterBufferEmptyCallback() {
		public void onJitterBufferEmpty() {
			Log.w(TAG, "Jitter buffer empty");
		}
	};

	private JitterBufferEmptyCallback exceptionJitterBufferEmptyCallback = new JitterBufferEmptyCallback() {
		public void onJitterBufferEmpty() {
			throw new JitterBufferEmptyException();
		}
	};

	private JitterBufferEmptyCallback jitterBufferEmptyCallback = silenceJitterBufferEmptyCallback;

	private volatile FirstDataReceivedCallback firstDataReceivedCallback = new FirstDataReceivedCallback() {
		public void onFirstDataReceived() {
			Log.v(TAG, "Default callback");
		}
	};

	private volatile DatagramChannel networkChannel = null;

	// UI
	// Something to listen for messages etc with
	Handler handler;

	private long samplesRecorded;

	private boolean isStreaming;
	private boolean isEndingStreaming;

	// TODO Must the audioManager-related stuff be in a different thread?

	// Receiver must be member variable so it stays allocated, not local.
	// TODO: Is this best place to have this?
	private static class BluetoothBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			Log.v(TAG, "Received broadcast action: " + action);
			if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				Log.v(TAG, "State is: " + state);
				if (state == BluetoothProfile.STATE_CONNECTED) {
					Log.v(TAG, "Connected");

					/* Not sure this helps - perhaps avoids costly early attempt to start sco... */
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Log.e(TAG, "Caught " + e.getMessage(), e);
					}

					AudioManager audioManager =
						(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.startBluetoothSco();
					audioManager.setBluetoothScoOn(true);
				}
				if (state == BluetoothProfile.STATE_DISCONNECTED) {
					AudioManager audioManager =
						(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					audioManager.stopBluetoothSco();
					audioManager.setBluetoothScoOn(false);
				}
				if (state == BluetoothProfile.STATE_CONNECTING) {
					Log.v(TAG, "Connecting");

					// Try using profile proxy instead to wait for connect
					final AudioManager am =
						(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
					final BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					ba.getProfileProxy(context,
							new BluetoothProfile.ServiceListener() {
								public void onServiceConnected(int profile, BluetoothProfile proxy) {

									/* Not sure this helps */
									try {
										int state = proxy.getConnectionState(bluetoothDevice);
										Log.v(TAG, "State" + state);
										if (state == BluetoothProfile.STATE_CONNECTED)
											Thread.sleep(10);

										am.startBluetoothSco();
										am.setBluetoothScoOn(true);
										ba.closeProfileProxy(profile, proxy);
									} catch (InterruptedException e) {
										Log.e(TAG, "Caught " + e.getMessage(), e);
									}
								}

								public void onServiceDisconnected(int profile) {
								}
							},
							BluetoothProfile.HEADSET);
				}
			}
		}
	}

	private PowerManager.WakeLock proximityScreenOffWakeLock;
	private boolean originalSpeakerphoneSetting;
	private final BroadcastReceiver bluetoothReceiver = new BluetoothBroadcastReceiver();
	private final String listeningIp;

	private BufferedAudioRecordStreamer(int audioSource, final Context context) {
		this.audioSource = audioSource;
		this.context = context;

		this.handler = new Handler(Looper.getMainLooper());
		
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		listeningIp = Formatter.formatIpAddress(ip);

		setupProximityScreenOffWakeLock();
	}

	/**
	 * @param context
	 *            The parent
	 */
	public BufferedAudioRecordStreamer(final Context context) {
		this(MediaRecorder.AudioSource.VOICE_RECOGNITION, context);
	}

	private Thread networkThread;
	private Thread unpackingThread;
	private Thread decodingThread;
	private Thread playingThread;
	private Thread recordingThread;
	private Thread processingAndEncodingThread;
	
	private void startNetwork(final String ip, final int port) {
		networkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
				
				try {
					InetAddress listenHost = InetAddress.getByName(listeningIp);
					networkChannel = DatagramChannel.open();
					Log.e(TAG, "Open channel");
					networkChannel.socket().bind(new InetSocketAddress(listenHost, listeningPort));
					Log.e(TAG, String.format("Bind to %s %d", listenHost.toString(), listeningPort));

					// One frame of samples plus the 12 byte RTP header
					byte[] receivedRtpBytes = new byte[FRAME_SAMPLES + RTPPacket.HEADER_SIZE];
					ByteBuffer receivedRtpBuffer = ByteBuffer.wrap(receivedRtpBytes);

					byte[] samplesToSendBytes = new byte[FRAME_SAMPLES];
					RTPPacket rtpPacket = new RTPPacket();

					SocketAddress remote = new InetSocketAddress(InetAddress.getByName(ip), port);

					networkChannel.configureBlocking(false);
					Log.e(TAG, "nonblocking");
					
					boolean first = true;
					while (!Thread.interrupted()) {
						boolean doneAnything = false;
						
						// First attempt to receive a packet
						SocketAddress peer = networkChannel.receive(receivedRtpBuffer);
						if (peer != null) {
							final int minLength = FRAME_SAMPLES + RTPPacket.HEADER_SIZE;
							unpackingQueue.put(receivedRtpBytes, minLength);
							receivedRtpBuffer.clear();
							doneAnything = true;
							
							if (first) {
								firstDataReceivedCallback.onFirstDataReceived();
								first = false;
							}
						}

						// Then immediately send a packet if there is enough data ready
						if (transmittingQueue.hasReady(FRAME_SAMPLES)) {
							rtpPacket.incrementSequence();
							rtpPacket.incrementTimestamp();

							transmittingQueue.get(samplesToSendBytes, FRAME_SAMPLES);

							rtpPacket.setData(samplesToSendBytes, 0);
							networkChannel.send(rtpPacket.getByteBuffer(), remote);
							rtpPacket.getByteBuffer().clear();
							doneAnything = true;
						}
						
						// Sleep if nothing was done
						if (!doneAnything)
							Thread.sleep(5);
					}
				} catch (IOException e) {
					Log.e(TAG, "Audio network stopped: " + e.getMessage(), e);
				} catch (InterruptedException e) {
					// Handle?
				} finally {
					if (networkChannel != null) {
						try {
							networkChannel.close();
						} catch (IOException e) {
							// Handle?
						}
						networkChannel = null;
					}
				}
			}
		});
		networkThread.setName("AudioReceivingThread");
		networkThread.start();
	}
	
	private void startUnpacking() {
		unpackingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] samplesSilence = new byte[FRAME_SAMPLES];
				Arrays.fill(samplesSilence, (byte)-1);
				
				// One frame of samples plus the 12 byte RTP header
				byte[] receivedRtpBytes = new byte[FRAME_SAMPLES + RTPPacket.HEADER_SIZE];
				
				RTPPacket rtpPacket = new RTPPacket();
				
				int firstReceivedSequenceNumber = 0;
				int nextExpectedSequenceNumber = -1;
				int wrapAroundCount = 0;
				int skippedSequenceNumbers = 0;
				
				try {
					unpackingQueue.get(receivedRtpBytes, receivedRtpBytes.length);
					rtpPacket.setHeaderAndData(receivedRtpBytes);
					int sequenceNumber = rtpPacket.getSequenceNumberFromPacket();
					
					firstReceivedSequenceNumber = sequenceNumber;
					nextExpectedSequenceNumber = sequenceNumber + 1;
					
					while (!Thread.interrupted()) {
						final int minLength = receivedRtpBytes.length;
						int retrievedFromUnpackingQueue = unpackingQueue.getImmediateAfterDelay(receivedRtpBytes, 0, minLength);
						
						if (retrievedFromUnpackingQueue < minLength) {
							Log.w(TAG, "Jitter buffer empty");
							jitterBufferEmptyCallback.onJitterBufferEmpty();
							decodingQueue.put(samplesSilence, FRAME_SAMPLES);
							nextExpectedSequenceNumber++;
							nextExpectedSequenceNumber &= 0xFFFF;
							Log.w(TAG, "one frame of silence put for decoding");
						} else {
							rtpPacket.setHeaderAndData(receivedRtpBytes);
							sequenceNumber = rtpPacket.getSequenceNumberFromPacket();

							// A lower sequence number is a wrap-around if it lies within 10 of the
							// wrapped expected number, otherwise it is an out of order packet
							if (sequenceNumber < nextExpectedSequenceNumber) {
								if ((sequenceNumber - (nextExpectedSequenceNumber - 0xFFFF)) >= 10) {
									Log.w(TAG, "Out of order RTP packet received: "
											+ nextExpectedSequenceNumber + " -> " + sequenceNumber);
									continue;
								} else {
									Log.w(TAG, "Sequence number wraparound received: "
											+ sequenceNumber);
									wrapAroundCount++;
									nextExpectedSequenceNumber -= 0xFFFF;
								}
							}

							if (sequenceNumber > nextExpectedSequenceNumber) {
								Log.w(TAG, "Skipped RTP packet received: expected "
										+ nextExpectedSequenceNumber
										+ " / received " + sequenceNumber);
								
								int numSkipped = (sequenceNumber - nextExpectedSequenceNumber);
								skippedSequenceNumbers += numSkipped;
								
								int samplesMissed = numSkipped * FRAME_SAMPLES;

								if (samplesMissed > JITTER_BUFFER_SAMPLES) {
									// We skipped more sequence numbers than could be in our jitter buffer
									Log.w(TAG, "Skipped more RTP packets than the equivalent of our allowable jitter buffer");
									jitterBufferEmptyCallback.onJitterBufferEmpty();
								}

								// Just in case we skipped more than one packet, fill in silence for the skipped packets,
								// at most as much as our jitter buffer can hold
								int silenceFrames = Math.min(numSkipped, JITTER_BUFFER_SAMPLES / FRAME_SAMPLES);
								Log.w(TAG, "Putting silence frames on decoding queue - " + silenceFrames);
								for (int i = 0; i < silenceFrames; i++) {
									decodingQueue.put(samplesSilence, FRAME_SAMPLES);
								}
								Log.w(TAG, "Finished putting silence");
							}

							decodingQueue.put(receivedRtpBytes, RTPPacket.HEADER_SIZE, FRAME_SAMPLES);
							nextExpectedSequenceNumber = sequenceNumber + 1;
							
							if (DEBUG_PRINT_STEPS)
								Log.v(TAG, "Got packet sequence #: " + sequenceNumber);
						}
					}
				} catch (InterruptedException e) {
					// Interruption is the normal way to stop this thread
				} finally {
					Log.i(TAG, "First sequence number = " + firstReceivedSequenceNumber);
					Log.i(TAG, "Next expected sequence number = " + nextExpectedSequenceNumber);
					
					nextExpectedSequenceNumber--;
					
					int expectedSequenceNumbers = wrapAroundCount * 0xFFFF + (nextExpectedSequenceNumber - firstReceivedSequenceNumber);
					
					Log.i(TAG, "Expected sequence numbers = " + expectedSequenceNumbers);
					Log.i(TAG, "Missed sequence numbers = " + skippedSequenceNumbers);
					Log.i(TAG, "Percent lost = " + ((double)skippedSequenceNumbers / expectedSequenceNumbers * 100));
				}
			}
		});
		unpackingThread.setName("AudioUnpackingThread");
		unpackingThread.start();
	}

	private void startDecoding() {
		decodingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final G711USun uCodec = new G711USun();

				try {
					while (!Thread.interrupted()) {
						// Decode blocks of one frame from the decoding queue into the playing queue
						CircularArray.BlockWiseTransfer f = new CircularArray.BlockWiseTransfer() {
							@Override
							public void transfer(Object src, int srcStart, int len, Object dst, int dstStart) {
								final byte[] srcB = (byte[]) src;
								final short[] dstB = (short[]) dst;
								uCodec.decode(dstB, dstStart, srcB, srcStart, len);
							}
						};

						decodingQueue.blockwiseTransfer(playingQueue, FRAME_SAMPLES, f);

						if (DEBUG_PRINT_STEPS)
							Log.v(TAG, "Transferred " + FRAME_SAMPLES
									  + " samples from decoding queue to playing queue.");
					}
				} catch (InterruptedException e) {
					// Do nothing
				}
			}
		});
		decodingThread.setName("AudioDecodingThread");
		decodingThread.start();
	}
	
	private void startPlaying() {
		playingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Create an audio track to play all received data
				// Try mode stream as we are doing everything realtime

				AudioTrack at;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					final AudioAttributes attrs =
						new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
						.build();

					final AudioFormat format =
						new AudioFormat.Builder()
						.setEncoding(ENCODING)
						.setSampleRate(SAMPLE_RATE)
						.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
						.build();

					at = new AudioTrack(attrs,
							    format,
							    512,
							    AudioTrack.MODE_STREAM,
							    AudioManager.AUDIO_SESSION_ID_GENERATE);
				} else {
					// Stream type based constructor for older API levels
					at = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
							    SAMPLE_RATE,
							    AudioFormat.CHANNEL_OUT_MONO,
							    ENCODING,
							    512,
							    AudioTrack.MODE_STREAM);
				}

				if (at.getState() != AudioTrack.STATE_INITIALIZED) {
					Log.e(TAG, "Unable to create audio track");
					// The toast has to be shown from the main thread
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, "Unable to create audio track", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}

				at.play();

				try {
					short[] samplesToPlay = new short[FRAME_SAMPLES];
					while (!Thread.interrupted()) {
						playingQueue.get(samplesToPlay, samplesToPlay.length);

						if (DEBUG_PRINT_STEPS)
							Log.v(TAG, "Got samples for playing");
						
						// Write should be blocking loop until done
						at.write(samplesToPlay, 0, samplesToPlay.length);

						if (DEBUG_PRINT_STEPS)
							Log.v(TAG, "Wrote samples for playing");
					}
				} catch (InterruptedException e) {
					// Do nothing - this is base way to kill app
				}
				
				at.stop();
				at.release();
			}
		});
		playingThread.setName("AudioPlayingThread");
		playingThread.start();
	}
	
	private void startRecording() {
		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// create an audiorecorder (advanced but allows to remove hardware
				// acoustic noise & echo canceling or automatic gain control)
				// CAMCORDER or VOICE_COMMUNICATION or MIC if no autocancellation
				// is needed.

				// use a buffer size no smaller than the hardware minimum
				int buf = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
						CHANNEL_MASK, ENCODING), BUFFER_SIZE_BYTES);

				// record is initialized for mono recording, PCM 16 bit
				// 8000Hz sampling.
				AudioRecord record = new AudioRecord(audioSource,
						SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING,
						4 * buf);

				if (record.getState() != AudioRecord.STATE_INITIALIZED) {
					Log.e(TAG, "Unable to create audio recorder");
					// The toast has to be shown from the main thread
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, "Unable to create audio recorder", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}

				if (DEBUG_PRINT_STEPS)
					Log.i(TAG, "Start recording");

				record.startRecording();

				// Print out a list of available audio effects
				final boolean enableAudioEffects = true;

				Log.i(TAG, "Available Audio Effects");
				for (AudioEffect.Descriptor d : AudioEffect.queryEffects()) {
					Log.i(TAG, String.format("%s by %s - %s : %s", d.name, d.implementor, d.connectMode, effectTypeName(d.type)));
				}

				Log.i(TAG, "Current Audio Effects");
				int sessId = record.getAudioSessionId();

				AcousticEchoCanceler echoCanceler = null;
				try {
					echoCanceler = AcousticEchoCanceler.create(sessId);
					Log.i(TAG, "Acoustic Echo Canceler: " + echoCanceler.getEnabled());
					if (enableAudioEffects)
						echoCanceler.setEnabled(true);
					Log.i(TAG, "Acoustic Echo Canceler: " + echoCanceler.getEnabled());
				} catch(Exception ex) {
					Log.i(TAG, "Unable to enable Acoustic Echo Canceler.");
				}

				NoiseSuppressor noiseSuppressor = null;
				try {
					noiseSuppressor = NoiseSuppressor.create(sessId);
					Log.i(TAG, "Noise Suppressor: " + noiseSuppressor.getEnabled());
					if (enableAudioEffects)
						noiseSuppressor.setEnabled(true);
					Log.i(TAG, "Noise Suppressor: " + noiseSuppressor.getEnabled());
				} catch(Exception ex) {
					Log.i(TAG, "Unable to enable Noise Suppressor.");
				}

				// Buffer size is in terms of samples
				final short[] samples = new short[FRAME_SAMPLES];
				try {
					while (!Thread.interrupted()) {
						int read = record.read(samples, 0, FRAME_SAMPLES);
						if (read >= 0) {
							if (DEBUG_PRINT_STEPS)
								Log.i(TAG, "AudioRecord read: " + read);

							processingQueue.put(samples, read);

							samplesRecorded += read;
						}
					}
				} catch (InterruptedException e) {
					Log.i(TAG, "Finished recording");  
					Log.i(TAG, "Samples recorded = " + samplesRecorded);  
				}

				if(record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING){
					try{
						record.stop();
					} catch(IllegalStateException e){
						// getRecordingState() == RECORDSTATE_RECORDING should have ensured we are recording.
					}
				}

				if(record.getState() == AudioRecord.STATE_INITIALIZED){
					record.release();  
				}

				// The effects belong to the record's session and end with it.
				if (echoCanceler != null)
					echoCanceler.release();
				if (noiseSuppressor != null)
					noiseSuppressor.release();

				if (DEBUG_PRINT_STEPS)
					Log.i(TAG, "Stopping rtp streamer -- need to make audiorecord stop");
			}
		});
		recordingThread.setName("AudioRecordingThread");
		recordingThread.start();
	}
	
	private void startProcessingAndEncoding() {
		processingAndEncodingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Volume for best digital resolution when compressing, out of 32767
				// 240 is a good value, maybe 300 is better, or even 320ish
				final short desiredPeakAmplitude = 240;

				// What level of audio to "leave alone".
				// Auto-gain will only apply to audio which exceeds this.
				// TODO: Choose good value for this, TBD experimentally
				final short ignoreVolumeBelowThis = 0;

				// Number of samples over decay over which to normalize audio
				// TODO: Choose good value for this, TBD experimentally
				final int normalizeWindowSamples = 8;

				// Silenced after amplitude falls below ignoreVolumeBelowThis, this is the 'tail' which is kept.
				// TODO: Choose good value for this, TBD experimentally
				final int silenceHangtimeSamples = 24; // 3 ms

				final VolumeNormalizerAndGate volumeGate =
					new VolumeNormalizerAndGate(desiredPeakAmplitude, ignoreVolumeBelowThis, normalizeWindowSamples, silenceHangtimeSamples);

				final G711USun uCodec = new G711USun();

				// Process all data until interrupted
				try {
					while (!Thread.interrupted()) {
						// Gate and encode blocks of one frame from the processing queue
						// into the transmitting queue
						CircularArray.BlockWiseTransfer f = new CircularArray.BlockWiseTransfer() {	
							@Override
							public void transfer(Object s, int srcStart, int len, Object d, int dstStart) {
								final short[] srcS = (short[]) s;
								final byte[] dstB = (byte[]) d;
								volumeGate.gateBuffer(srcS, srcStart, len);
								uCodec.encode(srcS, srcStart, len, dstB, dstStart);
							}
						};

						processingQueue.blockwiseTransfer(transmittingQueue, FRAME_SAMPLES, f);

						if (DEBUG_PRINT_STEPS) {
							Log.v(TAG, "Transferred " + FRAME_SAMPLES + " vocoded to transmitting queue.");
						}
					}
				} catch (InterruptedException e) {
					Log.i(TAG, "Finished processing.");
					Log.i(TAG, "Clipped samples = " + volumeGate.clippedSamples);
					Log.i(TAG, "Percent of non-silence clipped = "
							+ ((double)volumeGate.clippedSamples / (samplesRecorded - volumeGate.silenceSamples) * 100));
				}
			}
		});
		processingAndEncodingThread.setName("AudioProcessingAndEncodingThread");
		processingAndEncodingThread.start();
	}

	public void setJitterBufferEmptyCallback(JitterBufferEmptyCallback jitterBufferEmptyCallback)
	{
		this.jitterBufferEmptyCallback = jitterBufferEmptyCallback;
	}

	public void setJitterBufferEmptyCallbackToPlaySilence()
	{
		this.jitterBufferEmptyCallback = silenceJitterBufferEmptyCallback;
	}

	public void setJitterBufferEmptyCallbackToException()
	{
		this.jitterBufferEmptyCallback = exceptionJitterBufferEmptyCallback;		
	}

	public void setFirstDataReceivedCallback(FirstDataReceivedCallback firstDataReceivedCallback)
	{
		this.firstDataReceivedCallback = firstDataReceivedCallback;
	}

	private void setupProximityScreenOffWakeLock() {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		proximityScreenOffWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
	}

	// Focus is abandoned with the same listener that requested it.
	private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
		}
	};

	private void setupAudioManager() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		/* Also request audio focus so tone or anything else playing is stopped/paused */
		audioManager.requestAudioFocus(audioFocusChangeListener,
		                                    AudioManager.STREAM_VOICE_CALL,
		                                    AudioManager.AUDIOFOCUS_GAIN);

		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);

		IntentFilter i = new IntentFilter();
		i.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		context.registerReceiver(bluetoothReceiver, i);
	}

	private void resetAudioManager() {
		context.unregisterReceiver(bluetoothReceiver);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(audioFocusChangeListener);
		audioManager.stopBluetoothSco();
		audioManager.setBluetoothScoOn(false);
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}

	/*
	 * START
	 */
	public void startStreaming(String ipAddress, int port) {
		if (isStreaming) {
			endStreaming();
			// The old threads must be gone before new ones share the queues and the channel field.
			try {
				for (Thread thread : new Thread[] {networkThread, unpackingThread, decodingThread,
						playingThread, recordingThread, processingAndEncodingThread}) {
					thread.join();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		setupAudioManager();
		proximityScreenOffWakeLock.acquire();

		startNetwork(ipAddress, port);
		startUnpacking();
		startDecoding();
		startPlaying();
		startRecording();
		startProcessingAndEncoding();
		isStreaming = true;
	}

	/*
	 * STOP
	 */
	public void endStreaming() {
		recordingThread.interrupt();
		processingAndEncodingThread.interrupt();
		
		networkThread.interrupt();
		try {
			if (networkChannel != null)
				networkChannel.close();
		} catch (IOException e) {
			// Do nothing
		}
		
		unpackingThread.interrupt();
		decodingThread.interrupt();
		playingThread.interrupt();
			
		proximityScreenOffWakeLock.release();
		resetAudioManager();
		isStreaming = false;
	}

	/*
	 * CLEAN UP
	 */		
	public void release() {
	}

	public String getListeningIp() {
		return listeningIp;
	}
	
	public int getListeningPort() {
		return listeningPort;
	}

	public interface FirstDataReceivedCallback
	{
		void onFirstDataReceived();
	}

	interface JitterBufferEmptyCallback
	{
		void onJitterBufferEmpty();
	}
}
