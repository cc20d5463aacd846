/*
 * Wraps one WebRTC peer connection that receives remote audio and video, sends input packets and
 * strings over an unordered data channel, carries file bytes over a pre-negotiated channel wired
 * to UsbManager, and can publish local camera and microphone tracks. The constructor reads the
 * application and EGL base from JyConfig, builds the factory and peer connection, then the data
 * channels, offer constraints and local stream, and stops early if the application is missing.
 * Signaling runs through createOffer, the shared SdpObserverImpl, setRemoteDescription and
 * addRemoteIceCandidate, and local SDP and ICE candidates go back out through RtcEvents. SDP set
 * callbacks, remote candidates and local-stream toggling run in turn on one single-thread
 * executor, and remote candidates are buffered until the remote description is set. Input packets
 * with a recognized device byte and a type other than 1 go to a bounded queue that a timer
 * resends, and close tears everything down once.
 */
package com.briteto.jyengine.rtc;

import android.app.Application;
import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import com.briteto.common.util.JyPermission;
import com.miretix.util.LogUtil;
import com.miretix.util.TimerUtil;
import com.briteto.jyengine.JyConfig;
import com.briteto.jyengine.JyGameStatusListener;
import com.briteto.jyengine.bs.httpEntity.TurnEntity;
import com.briteto.jyengine.input.InputBase;
import com.briteto.jyengine.storage.UsbManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class RtcClient {
	public static final String TAG = "RTCClient";

	public PeerConnectionFactory mFactory;//WebRTC的主要类
	public PeerConnection mPeerConnection;
	public Application mApplication;

	/**
	 * These track ids are used for the local tracks made in createVideoTrack and createAudioTrack
	 * and for the tracks added to the local stream.
	 */
	public static final String VIDEO_TRACK_ID = "ARDAMSv0";
	public static final String AUDIO_TRACK_ID = "ARDAMSa0";
	public RtcEvents m_events;
	public JyGameStatusListener mListener;
	/**
	 * Set by the first successful offer creation. Once it is non-null, later onCreateSuccess calls
	 * are ignored, and onSetSuccess hands this value to RtcEvents.
	 */
	public SessionDescription localSdp = null;
	/**
	 * One observer instance serves createOffer and both set-description calls, so onSetSuccess
	 * must tell a local set from a remote one by checking getRemoteDescription.
	 */
	public final SdpObserverImpl sdpObserver = new SdpObserverImpl();

	/**
	 * local_dc carries input packets and strings, and file_dc carries file bytes. close disposes
	 * and nulls both, and the observers and send methods check for null.
	 */
	public DataChannel local_dc = null;
	public DataChannel file_dc = null;

	public EglBase mEglBase;
	public VideoTrack mVideoTrack;
	public AudioTrack remoteAudioTrack;

	public MediaStream mLocalMediaStream;
	public VideoCapturer videoCapturer;
	public VideoSource videoSource;
	public AudioSource audioSource;
	public SurfaceTextureHelper surfaceTextureHelper;
	public VideoTrack localVideoTrack;
	public AudioTrack localAudioTrack;
	public AudioDeviceModule adm;

	public MediaConstraints audioConstraints;
	public MediaConstraints sdpMediaConstraints;
	/**
	 * Set by every sendDataChannel(byte[], int) call that gets past the open check, and cleared by
	 * the repeat timer. While it is set, a queue head that has already gone out at least once has
	 * its count raised, which cuts its remaining repeats short.
	 */
	public boolean isTimer = false;
	/**
	 * Makes sure repeatTimer.start is called only on the first byte send. Nothing here resets it.
	 */
	public boolean repeatTimerStart = false;
	/**
	 * Bounded FIFO of input packets waiting to be resent. Each timer tick works only on the head.
	 * add throws IllegalStateException once 1000 items are held.
	 */
	public BlockingQueue<InputData> queueData = new ArrayBlockingQueue<InputData>(1000);

	/**
	 * Each tick either removes the head once its limit is reached, or counts one more send,
	 * patches the packet and sends it again. When control_version is not "2.0", an item with count
	 * 0 goes out on three ticks (count 1, 2, 3) and is removed on the fourth. If a new send set
	 * isTimer after the head already went out, count jumps to 3. The head is then removed at once,
	 * or in "2.0" mode goes out twice more before removal.
	 */
	public TimerUtil repeatTimer = new TimerUtil() {
		@Override
		public void runnable() {
			InputData inputData = queueData.peek();
			if(inputData!=null) {
				// A head that has not gone out yet clears isTimer, so the send that queued it does
				// not shorten its own repeats.
				if(inputData.count==0){
					isTimer = false;
				}
				if(isTimer && inputData.count>0){
					inputData.count = 3;
					isTimer = false;
				}

				if(inputData.array != null && inputData.array.length>0) {
					// In "2.0" mode the head stays queued while isInputDataRelease reports keys
					// still held. A held keyboard packet keeps repeating on every tick until a
					// send with a type other than 1 clears the queue.
					if(JyConfig.getInstance().control_version.equals("2.0")) {
						boolean isRelease = false;
						isRelease = isInputDataRelease(inputData.array);
						if (inputData.count >= 5 && isRelease) {
							queueData.poll();
							return;
						}
					}else{
						if (inputData.count >= 3) {
							queueData.poll();
							return;
						}
					}
					// count is raised before the open check, so ticks while the channel is closed
					// still use up repeats.
					inputData.count++;
					try {
						if (local_dc != null && local_dc.state().equals(DataChannel.State.OPEN)) {
							if(JyConfig.getInstance().control_version.equals("2.0")) {
								// Every "2.0" send, repeats included, stamps byte 0 with the next
								// shared InputBase.frame_num. Only its low 8 bits are kept, so the
								// stamp wraps every 256 frames.
								inputData.array[0] = (byte)(++InputBase.frame_num);
							}
							// Only the first send of a mouse packet (either device code) carries a
							// nonzero byte 11. Every repeat sends it as 0.
							if(inputData.count>1 && (inputData.array[2] == InputBase.INPUT_DEVICE_MOUSE
									||  inputData.array[2] == InputBase.INPUT_DEVICE_MOUSE_NEW)
									&& inputData.array[11] != 0 ){
								inputData.array[11] = 0;
							}
							ByteBuffer bb = ByteBuffer.wrap(inputData.array);
							// Exceptions from the send are swallowed, and the item keeps its
							// raised count.
							DataChannel.Buffer b = new DataChannel.Buffer(bb, true);
							local_dc.send(b);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	};

	/**
	 * Treats a packet as a release unless it is a keyboard button event with a nonzero byte at
	 * offsets 6, 9, 12 and so on, up to the length held in byte 1. For example, byte 1 = 9 checks
	 * bytes 6 and 9. A negative byte 1 skips the loop, and reading past the array end is caught,
	 * so both cases return true. Every packet that is not a keyboard button event also returns
	 * true.
	 */
	private boolean isInputDataRelease(byte[] array){
		byte deviceData = array[1];
		byte deviceIndex = array[2];
		byte eventType = array[3];
		try {
			if ((deviceIndex == InputBase.INPUT_DEVICE_KEYBOARD
					|| deviceIndex == InputBase.INPUT_DEVICE_KEYBOARD_NEW)
					&& eventType == InputBase.INPUT_TYPE_BUTTON) {
				for (int i = 6; i < deviceData + 1; i += 3) {
					if(array[i]!=0){
						return false;
					}
				}
			}
		}catch (Exception e){
		}
		return true;
	}

	/**
	 * Set once by close and never cleared. SDP callbacks, queued executor tasks,
	 * addRemoteIceCandidate and shareLocalStream check it so they do nothing after teardown.
	 */
	public boolean isClosed = false;

	/**
	 * Capture size and rate for the local camera, used both for the first startCapture and for
	 * restarts in shareLocalStream.
	 */
	public int videoWidth = 640;
	public int videoHeight = 480;
	public int videoFps = 30;

	/**
	 * A single worker runs tasks one at a time in the order they were submitted, so the
	 * buffered-candidate switch in drainCandidates and addRemoteIceCandidate cannot interleave.
	 * After close shuts it down, execute throws RejectedExecutionException, which is why callers
	 * check isClosed first.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public static final PeerConnection.IceServer FALLBACK_STUN_SERVER = PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer();



	/**
	 * The order matters. initPara loads the application and EGL base that initPeerConnection
	 * needs, and the data channels are created here, before any createOffer call, so the offer
	 * includes them. If the application is missing, no channels or local stream are set up and
	 * mPeerConnection stays null.
	 */
	public RtcClient(RtcEvents events,JyGameStatusListener listener) {
		m_events = events;
		mListener = listener;
		initPara();
		boolean isInited = initPeerConnection();
		if(isInited) {

			initDataChannel();

			createMediaConstraintsInternal();
			initCameraCapturStream(JyConfig.getInstance().mApplication);
		}
	}
	/**
	 * Drops the event sink. Every callback that reports through m_events checks for null, so later
	 * events are quietly ignored.
	 */
	public void removeCallback() {
		m_events = null;
	}

	/**
	 * A null application is handled in initPeerConnection. mEglBase is used directly on the
	 * hardware codec path, and close releases it only if it is non-null.
	 */
	public void initPara() {
		mEglBase = JyConfig.getInstance().mEglBase;
		mApplication = JyConfig.getInstance().mApplication;
		LogUtil.d("mApplication: "+mApplication);
	}

	/**
	 * Initializes the WebRTC library, picks hardware or software codec factories, builds the
	 * factory and creates the peer connection with the TURN servers listed in JyConfig. Returns
	 * false only when the application is null, after reporting to the listener. When the init
	 * options are null it reports the same way but still returns true, with no factory built.
	 */
	public boolean initPeerConnection() {
		if(mApplication == null) {
			LogUtil.d("java.lang.IllegalArgumentException sss  initPeerConnection===mApplication is null");

			if(mListener!=null){
				mListener.onError(49000,"java.lang.IllegalArgumentException sss  initPeerConnection===mApplication is null");
			}
			return false;
		}
		PeerConnectionFactory.InitializationOptions initOptions = PeerConnectionFactory.InitializationOptions.builder
				(mApplication).createInitializationOptions();
		if(initOptions == null) {
			LogUtil.d("java.lang.IllegalArgumentException sss  initPeerConnection===initOptions is null");
			if(mListener!=null){
				mListener.onError(49000,"java.lang.IllegalArgumentException sss  initPeerConnection===initOptions is null");
			}
		}else {
			PeerConnectionFactory.initialize(initOptions,mListener);
			// Native WebRTC logging is at info level when JyConfig.RtcDebug is set and off
			// otherwise.
			if (JyConfig.getInstance().RtcDebug) {
				Logging.enableLogToDebugOutput(Logging.Severity.LS_INFO);
			}else {
				Logging.enableLogToDebugOutput(Logging.Severity.LS_NONE);
			}
			VideoEncoderFactory encoderFactory;
			VideoDecoderFactory decoderFactory;

			// On the hardware path, the encoder factory's two flags leave one VP8 encoder option
			// off and turn H.264 High Profile on. The decoder decodes into the shared EGL context,
			// except in legacy render mode and on two listed model and manufacturer pairs, where
			// it gets no context.
			if (JyConfig.getInstance().isDecoderHwAcc()) {
				encoderFactory = new DefaultVideoEncoderFactory(mEglBase.getEglBaseContext(), false, true);
				VideoCodecInfo[] codecInfos = encoderFactory.getSupportedCodecs();
				for(VideoCodecInfo videoCodecInfo : codecInfos){
					LogUtil.d("name = "+videoCodecInfo.name);
				}
				if (JyConfig.getInstance().isRenderLegacy()) {
					decoderFactory = new DefaultVideoDecoderFactory((EglBase.Context) null);
				} else {
					if ("OPPO R7s".equalsIgnoreCase(JyConfig.getInstance().model) && "OPPO".equalsIgnoreCase(JyConfig.getInstance().manufacturer)) {
						decoderFactory = new DefaultVideoDecoderFactory((EglBase.Context) null);
					}else if ("m2 note".equalsIgnoreCase(JyConfig.getInstance().model) && "Meizu".equalsIgnoreCase(JyConfig.getInstance().manufacturer)) {
						decoderFactory = new DefaultVideoDecoderFactory((EglBase.Context) null);
					} else {
						decoderFactory = new DefaultVideoDecoderFactory(mEglBase.getEglBaseContext());
					}
				}

			} else {
				encoderFactory = new SoftwareVideoEncoderFactory();

				decoderFactory = new SoftwareVideoDecoderFactory();
			}
			// The audio device module is always built, but it is attached to the factory only when
			// local audio is configured and microphone permission is granted. shareLocalStream
			// uses it only when a local audio track exists, and that track needs the same
			// condition.
			adm = createJavaAudioDevice(mApplication);
			if (JyConfig.getInstance().localStream.getAudio()>0  && JyPermission.isMicPermissionGranted(JyConfig.getInstance().mApplication)) {
				mFactory = PeerConnectionFactory.builder()
						.setVideoDecoderFactory(decoderFactory)
						.setVideoEncoderFactory(encoderFactory)
						.setAudioDeviceModule(adm)
						.createPeerConnectionFactory();
			}else{
				mFactory = PeerConnectionFactory.builder()
						.setVideoDecoderFactory(decoderFactory)
						.setVideoEncoderFactory(encoderFactory)
						.createPeerConnectionFactory();
			}

			// Each configured TURN entry becomes an ICE server with its URL, user and password.
			// With an empty list, only local host candidates are gathered.
			List<PeerConnection.IceServer> iceServers = new ArrayList<>();

			for(int i = 0; i < JyConfig.getInstance().turns.size(); i++) {
				TurnEntity temp = JyConfig.getInstance().turns.get(i);
				iceServers.add(PeerConnection.IceServer.builder(temp.getTurn_url())
						.setUsername(temp.getTurn_user())
						.setPassword(temp.getTurn_password())
						.createIceServer());
			}

			PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
			// TCP candidates are allowed, all media share one transport (max bundle), RTCP must
			// share the RTP port, and gathering continues after the first pass so network changes
			// produce new candidates.
			rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
			rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
			rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
			rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
			MediaConstraints pcConstraints = new MediaConstraints();
			mPeerConnection = mFactory.createPeerConnection(rtcConfig, new PeerConnectionObserverImpl());
		}
		return true;
	}

	/**
	 * local_dc is unordered with zero retransmits, so the transport never resends a lost packet,
	 * and the repeat timer's resends are the only cover for losses. It is negotiated in-band, so
	 * the stack picks its id. file_dc is pre-negotiated on id 100, so the remote side must open a
	 * channel with that same id. Its -1 limits leave both retransmit limits unset.
	 */
	public void initDataChannel(){
		DataChannel.Init init = new DataChannel.Init();
		init.ordered = false;
		init.negotiated = false;
		init.maxRetransmits = 0;
		init.maxRetransmitTimeMs = -1;
		init.id = -1;
		if (mPeerConnection != null) {
			local_dc = mPeerConnection.createDataChannel("GeekPlayXop",init);
			LocalDataChannelObserver dco = new LocalDataChannelObserver();
			local_dc.registerObserver(dco);
		}

		DataChannel.Init init_file = new DataChannel.Init();
		init_file.id = 100;
		init_file.maxRetransmits = -1;
		init_file.maxRetransmitTimeMs = -1;
		init_file.ordered = false;
		init_file.negotiated = true;
		file_dc = mPeerConnection.createDataChannel("file",init_file);
		FileDataChannelObserver f_dco = new FileDataChannelObserver();
		file_dc.registerObserver(f_dco);
	}

	/**
	 * Offers ask to receive both audio and video even when no local tracks are sent, so the remote
	 * side can stream both.
	 */
	public void createMediaConstraintsInternal() {
		// Create SDP constraints.
		sdpMediaConstraints = new MediaConstraints();
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
	}

	/**
	 * Sends one input packet and rewrites its device byte: 3, 2 and 1 become 8, 7 and 6. Type 1
	 * packets, and packets with any other device byte, go out at once. Any other type first
	 * empties the repeat queue and then queues this packet for the timer. Returns false only when
	 * local_dc is missing or not open. Exceptions are printed and the method still returns true.
	 */
	public boolean sendDataChannel(byte[] byteData, int sendType) {
		if (local_dc == null || !local_dc.state().equals(DataChannel.State.OPEN)) {
			return false;
		}

		try {
			if(sendType!=1){
				queueData.clear();
			}
			// The array is changed in place, so callers see the remapped byte afterwards. For
			// example, device byte 2 with type 0 becomes 7 and is queued, while device byte 5 with
			// type 0 empties the queue and is sent at once.
			if(byteData[2] == 3){
				byteData[2] = 8;
			}else if(byteData[2] == 2){
				byteData[2] = 7;
			}else if(byteData[2] == 1){
				byteData[2] = 6;
			}else{
				sendType = 1;
			}

			if(sendType == 1) {
				ByteBuffer bb = ByteBuffer.wrap(byteData);
				DataChannel.Buffer b = new DataChannel.Buffer(bb, true);
				local_dc.send(b);
			}else{
				InputData inputData = new InputData(byteData,System.currentTimeMillis());
				queueData.add(inputData);
			}
			// Set on both paths, so the timer can shorten the repeats of a head that has already
			// been sent.
			isTimer = true;

			// TimerUtil is started with (5, 5) on the first send only.
			if(!repeatTimerStart){
				repeatTimer.start(5, 5);
				repeatTimerStart = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Returns at once after the first call. Teardown runs in dependency order: the timer stops
	 * resends and the executor stops taking new tasks, though tasks already queued still run and
	 * check isClosed. The data channels go before the peer connection, then the audio source,
	 * capturer, texture helper and video source, then the factory after the objects it created,
	 * and finally the EGL base and the library tracer.
	 */
	public void close() {
		if (isClosed) {
			LogUtil.d("already close!");
			return;
		}
		if(repeatTimer!=null) {
			repeatTimer.stop();
		}
		isClosed = true;
		executor.shutdown();
		if (local_dc != null) {
			local_dc.dispose();
			local_dc = null;
		}
		if (file_dc != null) {
			file_dc.unregisterObserver();
			file_dc.dispose();
			file_dc = null;
		}
		if (mPeerConnection != null) {
			mPeerConnection.dispose();
			mPeerConnection = null;
		}
		LogUtil.d("Closing audio source.");
		if (audioSource != null) {
			audioSource.dispose();
			audioSource = null;
		}

		Log.d(TAG, "Stopping capture.");
		if (videoCapturer != null) {
			try {
				videoCapturer.stopCapture();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			videoCapturer.dispose();
			videoCapturer = null;
		}
		if (surfaceTextureHelper != null) {
			surfaceTextureHelper.dispose();
			surfaceTextureHelper = null;
		}
		LogUtil.d("Closing video source.");
		// The remote track is only detached from the shared renderer, not disposed, and only
		// outside legacy render mode.
		if (mVideoTrack != null) {
			if(!JyConfig.getInstance().isRenderLegacy()) {
				mVideoTrack.removeSink(JyConfig.getInstance().mRemoteRenderer);
			}
		}
		Log.d(TAG, "Closing video source.");
		if (videoSource != null) {
			videoSource.dispose();
			videoSource = null;
		}
		LogUtil.d("Closing peer connection mFactory.");
		if (mFactory != null) {
			mFactory.dispose();
			mFactory = null;
		}
		try {
			// Release failures are caught and logged so the tracer shutdown below still runs.
			if (mEglBase != null) {
				mEglBase.release();
			}
		} catch (Exception e) {
			LogUtil.w("mEglBase release crash catch");
		}

		PeerConnectionFactory.stopInternalTracingCapture();
		PeerConnectionFactory.shutdownInternalTracer();
	}

	//用与发送数据通道的方法
	public void sendDataChannel(String jsonString) {
		// Sends the string as a text message using the platform default charset. It does nothing
		// if the channel is missing or not open, and the caller is not told whether anything was
		// sent.
		if (local_dc==null) {
			return;
		}

		if (local_dc.state().equals(DataChannel.State.OPEN)) {
			LogUtil.d("sendToPeer_dc string: ");
			ByteBuffer bb = ByteBuffer.wrap(jsonString.getBytes());
			DataChannel.Buffer b = new DataChannel.Buffer(bb, false);
			local_dc.send(b);
		}

	}

	/**
	 * Starts the offer flow: sdpObserver sets the created offer as the local description and then
	 * hands it to RtcEvents.onLocalDescription. Needs a non-null mPeerConnection, which exists
	 * only if construction got that far.
	 */
	public void createOffer() {
		mPeerConnection.createOffer(sdpObserver, sdpMediaConstraints);
	}

	public PeerConnection getPeerConnection() {
		return mPeerConnection;
	}

	/**
	 * Setting the remote answer leads to onSetSuccess, which then sees a remote description and
	 * drains the queued ICE candidates.
	 */
	public void setRemoteDescription(SessionDescription sdp) {
		if (mPeerConnection != null) {
			mPeerConnection.setRemoteDescription(sdpObserver, sdp);
		}
	}

	/**
	 * Returns the line number containing "m=audio|video", or -1 if no such line exists.
	 */
	public static int findMediaDescriptionLine(boolean isAudio, String[] sdpLines) {
		// Only the first matching line is returned. The trailing space makes the prefix match the
		// media type as a whole word.
		String mediaDescription = isAudio ? "m=audio " : "m=video ";
		for (int i = 0; i < sdpLines.length; ++i) {
			if (sdpLines[i].startsWith(mediaDescription)) {
				return i;
			}
		}
		return -1;
	}

	
	/**
	 * Returns a new m= line with the specified codec as the first one.
	 */
	public static String movePayloadTypesToFront(List<String> preferredPayloadTypes, String mLine) {
		// The format of the media description line should be: m=<media> <port> <proto> <fmt> ...
		final List<String> origLineParts = Arrays.asList(mLine.split(" "));
		// Worked example: preferred [98] and "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" give "m=video
		// 9 UDP/TLS/RTP/SAVPF 98 96 97". A line with three parts or fewer has no payload types and
		// yields null. Preferred types that are missing from the line are still inserted.
		if (origLineParts.size() <= 3) {
			LogUtil.e("Wrong SDP media description format: " + mLine);
			return null;
		}
		List<String> header = origLineParts.subList(0, 3);
		List<String> unpreferredPayloadTypes = new ArrayList<String>(origLineParts.subList(3, origLineParts.size()));
		unpreferredPayloadTypes.removeAll(preferredPayloadTypes);
		// Reconstruct the line with |preferredPayloadTypes| moved to the beginning of the payload
		// types.
		List<String> newLineParts = new ArrayList<String>();
		newLineParts.addAll(header);
		newLineParts.addAll(preferredPayloadTypes);
		newLineParts.addAll(unpreferredPayloadTypes);
		return joinString(newLineParts, " ", false /* delimiterAtEnd */);
	}

	/**
	 * Puts the delimiter between items and, if asked, after the last one: ["a", "b"] with "\r\n"
	 * and true gives "a\r\nb\r\n". An empty iterable returns "" with no delimiter, even when a
	 * trailing one is requested.
	 */
	public static String joinString(
			Iterable<? extends CharSequence> s, String delimiter, boolean delimiterAtEnd) {
		Iterator<? extends CharSequence> iter = s.iterator();
		if (!iter.hasNext()) {
			return "";
		}
		StringBuilder buffer = new StringBuilder(iter.next());
		while (iter.hasNext()) {
			buffer.append(delimiter).append(iter.next());
		}
		if (delimiterAtEnd) {
			buffer.append(delimiter);
		}
		return buffer.toString();
	}

	/**
	 * Moves every payload type whose rtpmap line names the codec to the front of the first audio
	 * or video m= line, then rebuilds the SDP with CRLF after every line. rtpmap lines anywhere in
	 * the SDP are matched. Returns the input unchanged when there is no such m= line, no matching
	 * rtpmap line, or the m= line is malformed. For example, "a=rtpmap:98 H264/90000" with codec
	 * "H264" moves 98 to the front.
	 */
	public static String preferCodec(String sdp, String codec, boolean isAudio) {
		final String[] lines = sdp.split("\r\n");
		final int mLineIndex = findMediaDescriptionLine(isAudio, lines);
		if (mLineIndex == -1) {
			LogUtil.w("No mediaDescription line, so can't prefer " + codec);
			return sdp;
		}
		// A list with all the payload types with name |codec|, stored as strings.
		final List<String> codecPayloadTypes = new ArrayList<String>();
		// a=rtpmap:<payload type> <encoding name>/<clock rate>
		// [/<encoding parameters>]
		final Pattern codecPattern = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
		for (String line : lines) {
			Matcher codecMatcher = codecPattern.matcher(line);
			if (codecMatcher.matches()) {
				codecPayloadTypes.add(codecMatcher.group(1));
			}
		}
		if (codecPayloadTypes.isEmpty()) {
			LogUtil.w("No payload types with name " + codec);
			return sdp;
		}
		final String newMLine = movePayloadTypesToFront(codecPayloadTypes, lines[mLineIndex]);
		if (newMLine == null) {
			return sdp;
		}
		LogUtil.w("Change media description from: " + lines[mLineIndex] + " to " + newMLine);
		lines[mLineIndex] = newMLine;
		return joinString(Arrays.asList(lines), "\r\n", true /* delimiterAtEnd */);
	}

	public class SdpObserverImpl implements SdpObserver {
		@Override
		public void onCreateSuccess(final SessionDescription origSdp) {
			if (isClosed) {
				LogUtil.w("onCreateSuccess already closed.");
				return;
			}

			if (localSdp != null) {
				LogUtil.w("Multiple SDP create.");
				return;
			}

			localSdp = origSdp;
			mPeerConnection.setLocalDescription(sdpObserver, localSdp);
		}

		@Override
		public void onSetSuccess() {
			if (isClosed) {
				LogUtil.w("onSetSuccess already closed.");
				return;
			}
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if (isClosed) {
						LogUtil.w("onSetSuccess already closed.");
						return;
					}
					LogUtil.d("[SdpObserver]onSetSuccess: ");
					// A null remote description means this callback followed setLocalDescription,
					// which relies on the offer being set locally before any remote answer.
					if (mPeerConnection.getRemoteDescription() == null) {
						// We've just set our local SDP so time to send it.
						LogUtil.d("Local SDP set succesfully");
						if (m_events != null) {
							m_events.onLocalDescription(localSdp);
						}
					} else {
						// We've just set the remote SDP - do stuff.
						LogUtil.d("Remote SDP set succesfully");
						drainCandidates();
					}
				}
			});
		}

		@Override
		public void onCreateFailure(String error) {
			LogUtil.w("[SdpObserver]onCreateFailure: ");
		}

		@Override
		public void onSetFailure(String error) {
			LogUtil.w("[SdpObserver]onSetFailure: " + error);
		}

	}

	/**
	 * Holds remote candidates until the remote description is set. drainCandidates then sets it to
	 * null, which from then on tells addRemoteIceCandidate to add candidates directly. Nothing in
	 * this class recreates it.
	 */
	public LinkedList<IceCandidate> queuedRemoteCandidates = new LinkedList<IceCandidate>();

	/**
	 * Called on the executor from onSetSuccess. Each queued candidate is added unless the client
	 * has closed in the meantime. A failure is logged and skipped so one bad candidate does not
	 * block the rest. A second call finds the list null and does nothing.
	 */
	private void drainCandidates() {
		LogUtil.d("drainCandidates: ");
		if ( queuedRemoteCandidates != null && mPeerConnection != null) {
			LogUtil.d("Add " + queuedRemoteCandidates.size() + " remote candidates");
			for (IceCandidate candidate : queuedRemoteCandidates) {
				LogUtil.d("drainCandidates candidate " + candidate.toString());
				try {
					if (mPeerConnection != null && !isClosed) {
						mPeerConnection.addIceCandidate(candidate);
					}
				}catch (Exception e){
					LogUtil.w("drainCandidates exception:" +isClosed);
				}
			}

			queuedRemoteCandidates = null;

		}
	}

	public class PeerConnectionObserverImpl implements PeerConnection.Observer {
		@Override
		public void onSignalingChange(PeerConnection.SignalingState signalingState) {
			LogUtil.d("onSignalingChange: " + signalingState);
		}

		@Override
		public void onIceConnectionChange(final PeerConnection.IceConnectionState iceConnectionState) {
			LogUtil.d("onIceConnectionChange: " + iceConnectionState);
			if (m_events != null) {
				m_events.onIceConnectionChange(iceConnectionState);
			}

		}

		@Override
		public void onIceConnectionReceivingChange(boolean b) {
			LogUtil.d("onIceConnectionReceivingChange: " + b);
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
			LogUtil.d("onIceGatheringChange: " + iceGatheringState);
		}

		@Override
		public void onIceCandidate(final IceCandidate iceCandidate) {
			LogUtil.d("onIceCandidate: " + iceCandidate);
			if (m_events != null) {
				m_events.onIceCandidate(iceCandidate);
			}
		}

		@Override
		public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
			if (m_events != null) {
				m_events.onIceCandidatesRemoved(iceCandidates);
			}
		}

		@Override
		public void onAddStream(MediaStream mediaStream) {
			LogUtil.d("onAddStream: " + mediaStream);
			for(AudioTrack audioTrack : mediaStream.audioTracks){
				audioTrack.setEnabled(true);
			}

			if (mediaStream.videoTracks!=null && mediaStream.videoTracks.size() == 1) {
				mVideoTrack = mediaStream.videoTracks.get(0);
				mVideoTrack.setEnabled(true);
				if (m_events != null) {
					m_events.onAddStream(mVideoTrack);
				}
			}

			if (mediaStream.audioTracks.size() == 1) {
				LogUtil.d("onAddStream: AudioTrack");
				remoteAudioTrack = mediaStream.audioTracks.get(0);
				remoteAudioTrack.setEnabled(true);
			}

		}

		@Override
		public void onRemoveStream(MediaStream mediaStream) {
			LogUtil.d("onRemoveStream: " + mediaStream);
		}

		@Override
		public void onDataChannel(DataChannel dataChannel) {
			LogUtil.d("onDataChannel: " + dataChannel);
		}

		@Override
		public void onRenegotiationNeeded() {
			LogUtil.d("onRenegotiationNeeded");
		}

		@Override
		public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
			LogUtil.d("onAddTrack");
		}

	}

	public class LocalDataChannelObserver implements org.webrtc.DataChannel.Observer {

		@Override
		public void onMessage(DataChannel.Buffer buffer) {
			// The whole buffer capacity is copied. Text messages are also passed on as raw bytes,
			// so RtcEvents.onDataChannelMsg receives every message, binary or not.
			ByteBuffer data = buffer.data;
			byte[] bytes = new byte[data.capacity()];
			data.get(bytes);
			if (!buffer.binary) {
				String jsonString = new String(bytes);
				//数据通道回复的字符串消息，等待被处理

			}
			if (m_events != null) {
				m_events.onDataChannelMsg(bytes);
			}
		}

		@Override
		public void onStateChange() {
			// Only logs. The label and state are read from local_dc, which close may already have
			// nulled.
			if (local_dc==null) {
				return;
			}
			LogUtil.d("[localDC]onStateChange: " + local_dc.label() + ": " + local_dc.state());
			if (local_dc.state().equals(DataChannel.State.OPEN)) {
			}else if (local_dc.state().equals(DataChannel.State.CONNECTING)) {
			}
		}

		@Override
		public void onBufferedAmountChange(long l) {
			LogUtil.d("[localDC]onBufferedAmountChange:"+l);
		}
	}


	/**
	 * Builds a QoS snapshot asynchronously and delivers it through RtcEvents.onRtcQos as string
	 * values. Pass one finds the selected candidate pair id in the audio transport entry. Pass two
	 * reads that pair's local and remote candidate ids. Pass three copies the fields of interest
	 * from matching entries, and a later match overwrites an earlier one. Any exception, such as
	 * an entry without isRemote or kind, logs and drops the whole report.
	 */
	public void getStats() {
		if (mPeerConnection==null) {
			return ;
		}
		mPeerConnection.getStats(new RTCStatsCollectorCallback() {
			@Override
			public void onStatsDelivered(RTCStatsReport report) {
				if (report == null) {
					return;
				}
				try {
					Map<String, RTCStats> map = report.getStatsMap();
					if (map == null) {
						return;
					}
					Map<String, String> data = new HashMap<>();
					String selectedCandidatePairId = null;
					for (Map.Entry<String, RTCStats> entry : map.entrySet()) {
						if (entry.getKey().contains("RTCTransport_audio")) {
							Map<String, Object> member = entry.getValue().getMembers();
							if (member == null) {
								continue;
							}
							Map<String, String> items = new HashMap<>();
							for (Map.Entry<String, Object> entry_ : member.entrySet()) {
								items.put(entry_.getKey(), entry_.getValue() + "");
							}
							selectedCandidatePairId = items.get("selectedCandidatePairId");
							if (selectedCandidatePairId != null) {
								break;
							}
						}
					}

					// Without a selected pair, this generic prefix matches whichever
					// candidate-pair key the loops meet first.
					if (selectedCandidatePairId == null) {
						LogUtil.w("not found selectedCandidatePairId");
						selectedCandidatePairId = "RTCIceCandidatePair";
					}

					String currRTCIceCandidate_local = null;
					String currRTCIceCandidate_remote = null;
					for (Map.Entry<String, RTCStats> entry : map.entrySet()) {
						Map<String, Object> member = entry.getValue().getMembers();
						if (member != null && entry.getKey().contains(selectedCandidatePairId)) {
							Object localId = member.get("localCandidateId");
							Object remoteId = member.get("remoteCandidateId");
							// A missing id falls back to the generic candidate prefix, which
							// matches any candidate entry, local or remote. The isRemote checks
							// below then decide which fields are taken.
							currRTCIceCandidate_local = localId == null ? "RTCIceCandidate_" : localId + "";
							currRTCIceCandidate_remote = remoteId == null ? "RTCIceCandidate_" : remoteId + "";
							break;
						}
					}
					for (Map.Entry<String, RTCStats> entry : map.entrySet()) {
						Map<String, Object> member = entry.getValue().getMembers();
						if (member == null) {
							continue;
						}
						Map<String, String> items = new HashMap<>();
						for (Map.Entry<String, Object> entry_ : member.entrySet()) {
							items.put(entry_.getKey(), entry_.getValue() + "");
						}

						if (entry.getKey().contains("RTCDataChannel")) {
							data.put("DcState", items.get("state"));
							data.put("DcMsgSent", items.get("messagesSent"));
							data.put("DcByteSent", items.get("bytesSent"));
						}
						if (entry.getKey().contains(selectedCandidatePairId)) {
							String currentRoundTripTimeStr = items.get("currentRoundTripTime");
							int currentRoundTripTime = 0;
							if (currentRoundTripTimeStr!=null) {
								try {
									// RTT arrives in seconds, so "0.045" becomes 45 ms. A missing
									// or unparsable value is reported as 0.
									currentRoundTripTime = (int)(Float.parseFloat(currentRoundTripTimeStr)*1000);
								} catch (NumberFormatException e) {
								}
							}
							data.put("Rtt", currentRoundTripTime+"");

							if (currRTCIceCandidate_local==null) {
								String tmp = items.get("localCandidateId");
								if (tmp==null) {
									tmp = "RTCIceCandidate_";
								}
								currRTCIceCandidate_local = tmp;
							}

							if (currRTCIceCandidate_remote==null) {
								String tmp = items.get("remoteCandidateId");
								if (tmp==null) {
									tmp = "RTCIceCandidate_";
								}
								currRTCIceCandidate_remote = tmp;
							}
						}
						if (currRTCIceCandidate_local!=null) {
							if (entry.getKey().contains(currRTCIceCandidate_local)) {
								if (items.get("isRemote").contains("false")){
									// A missing ip or port shows up as "null" inside the ip:port
									// string.
									data.put("LocalAddress", items.get("ip")+":"+items.get("port"));
									data.put("LocalCandidateType",  items.get("candidateType"));
									data.put("networkType",  items.get("networkType"));
								}
							}
						}
						if (currRTCIceCandidate_remote!=null) {
							if (entry.getKey().contains(currRTCIceCandidate_remote)) {
								if (items.get("isRemote").contains("true")) {
									data.put("RemoteAddress", items.get("ip")+":"+items.get("port"));
									data.put("RemoteCandidateType",  items.get("candidateType"));
								}
							}
						}

						if (entry.getKey().contains("RTCCodec_video_Inbound")) {
							data.put("CodecName", items.get("mimeType"));
						}

						// Inbound video RTP fields are copied as raw strings, and absent keys are
						// stored as null. A codecId containing the fixed inbound id checked below
						// is reported as H265, any other codecId as H264, and a missing codecId
						// adds no codec key.
						if (entry.getKey().contains("RTCInboundRTPVideoStream")) {
							if (items.get("isRemote").contains("false")) {
								data.put("packetsLost", items.get("packetsLost"));
								data.put("packetsReceived", items.get("packetsReceived"));
								data.put("fractionLost", items.get("fractionLost"));
								data.put("pliCount", items.get("pliCount"));
								data.put("nackCount", items.get("nackCount"));
								data.put("bytesReceived", items.get("bytesReceived"));
								data.put("codecImplementationName",items.get("codecImplementationName"));
								data.put("DecodeMs", items.get("DecodeMs"));
								data.put("CurrentDelayMs", items.get("CurrentDelayMs"));
								data.put("TargetDelayMs", items.get("TargetDelayMs"));
								data.put("JitterBufferMs", items.get("JitterBufferMs"));
								data.put("RenderDelayMs", items.get("RenderDelayMs"));
								data.put("first_frame_received_to_decoded_ms", items.get("first_frame_received_to_decoded_ms"));

								String codecId = items.get("codecId");
								if (codecId!=null) {
									if (codecId.contains("RTCCodec_video_Inbound_125")) {
										data.put("codec","H265");
									}else {
										data.put("codec","H264");
									}
								}

							}
						}

						// Receiver track entries add frame size and frame counts, but only for the
						// video kind.
						if (entry.getKey().contains("RTCMediaStreamTrack_receiver")) {
							if (items.get("kind").contains("video")) {
								data.put("FrameWidthReceived", items.get("frameWidth"));
								data.put("FrameHeightReceived", items.get("frameHeight"));
								data.put("framesReceived", items.get("framesReceived"));
								data.put("framesDropped", items.get("framesDropped"));
								data.put("framesDecoded", items.get("framesDecoded"));
								data.put("totalFramesDuration", items.get("totalFramesDuration"));
							}
						}

					}
					if (m_events != null) {
						m_events.onRtcQos(data);
					}
				}catch (Exception e){
					LogUtil.w("qos exception :"+e.getMessage());
				}
			}
		});
	}

	/**
	 * Posted to the executor so it runs in turn with drainCandidates. Before the remote
	 * description is set the candidate is buffered; afterwards it goes straight to the peer
	 * connection. Ignored after close or when no peer connection exists.
	 */
	public void addRemoteIceCandidate(final IceCandidate candidate) {
		if (isClosed) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (mPeerConnection != null ) {
					if (queuedRemoteCandidates != null) {
						queuedRemoteCandidates.add(candidate);
					} else {
						mPeerConnection.addIceCandidate(candidate);
					}
				}
			}
		});
	}

	/**
	 * Passing true enables the remote audio track and false silences it. With no remote audio yet,
	 * the call does nothing and the choice is not kept for a later track.
	 */
	public void mute(boolean enable) {
		try {
			if (remoteAudioTrack != null) {
				remoteAudioTrack.setEnabled(enable);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Applies only once a remote audio track has arrived. Exceptions are printed, not thrown.
	 */
	public void setVolume(double volume) {
		try {
			if (remoteAudioTrack != null) {
				remoteAudioTrack.setVolume(volume);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the result of send when the channel is open. Returns false when
	 * the channel is closed or the send throws.
	 */
	public boolean sendFileDataChannel(byte[] byteData) {
		try {
			if (file_dc != null && file_dc.state().equals(DataChannel.State.OPEN)) {
				ByteBuffer bb = ByteBuffer.wrap(byteData);
				DataChannel.Buffer b = new DataChannel.Buffer(bb, true);
				// The logged bufferedAmount shows how much data is still waiting in the channel
				// after this send.
				boolean ret = file_dc.send(b);
				LogUtil.d("file_dc ret:" + ret+" file_dc.bufferedAmount():"+file_dc.bufferedAmount());
				return ret;
			}

		}catch (Exception e){
		}
		return false;
	}

	public class FileDataChannelObserver implements org.webrtc.DataChannel.Observer {

		@Override
		public void onMessage(DataChannel.Buffer buffer) {
			// Every message, text or binary, goes to RtcEvents.onFileDataChannelMsg as bytes.
			ByteBuffer data = buffer.data;
			byte[] bytes = new byte[data.capacity()];
			data.get(bytes);
			if (!buffer.binary) {
				String jsonString = new String(bytes);
				//数据通道回复的字符串消息，等待被处理

			}
			if (m_events != null) {
				m_events.onFileDataChannelMsg(bytes);
			}
		}

		@Override
		public void onStateChange() {
			if (file_dc==null) {
				return;
			}
			LogUtil.d("[file_dc]onStateChange: " + file_dc.label() + ": " + file_dc.state());
			// Each change to OPEN installs a new UsbManager sender that routes through
			// sendFileDataChannel, so UsbManager output goes over this channel only once it is
			// open.
			if (file_dc.state().equals(DataChannel.State.OPEN)) {
				LogUtil.d("[file_dc]onStateChange: open" );
				UsbManager.get().setSender(new UsbManager.Sender() {
					@Override
					public boolean send(byte[] data) {
						return sendFileDataChannel(data);
					}
				});
			}else if (file_dc.state().equals(DataChannel.State.CONNECTING)) {
			}
		}

		@Override
		public void onBufferedAmountChange(long l) {
			LogUtil.d("[file_dc]onBufferedAmountChange:"+l);
		}
	}

	/**
	 * Uses the first Camera2 device, whichever way it faces. Returns null when there are no
	 * cameras, and initCameraCapturStream then skips video.
	 */
	public VideoCapturer createVideoCapturer(Context context) {
		CameraEnumerator cameraEnumerator = new Camera2Enumerator(context);
		final String[] deviceNames = cameraEnumerator.getDeviceNames();
		if (deviceNames.length == 0) {
			return null;
		}
		LogUtil.d("createVideoCapturer:"+deviceNames[0]);
		// Devices with a single camera have no second name to log.
		if (deviceNames.length > 1) {
			LogUtil.d("createVideoCapturer:"+deviceNames[1]);
		}
		LogUtil.d("createVideoCapturer:"+deviceNames.toString());
		VideoCapturer videoCapturer = null;
		videoCapturer = cameraEnumerator.createCapturer(deviceNames[0], null);

		return videoCapturer;
	}

	private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
		final String[] deviceNames = enumerator.getDeviceNames();

		// First, try to find front facing camera
		Logging.d(TAG, "Looking for front facing cameras.");
		for (String deviceName : deviceNames) {
			if (enumerator.isFrontFacing(deviceName)) {
				Logging.d(TAG, "Creating front facing camera capturer.");
				CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

				if (videoCapturer != null) {
					return videoCapturer;
				}
			}
		}

		// Front facing camera not found, try something else
		Logging.d(TAG, "Looking for other cameras.");
		for (String deviceName : deviceNames) {
			if (!enumerator.isFrontFacing(deviceName)) {
				Logging.d(TAG, "Creating other camera capturer.");
				CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

				if (videoCapturer != null) {
					return videoCapturer;
				}
			}
		}

		return null;
	}

	/**
	 * Frames are produced on a helper thread named CaptureThread that shares JyConfig's EGL
	 * context. The capturer must be initialized with the source's observer before startCapture.
	 * Capture starts at videoWidth x videoHeight and videoFps (640x480 at 30 by default). This
	 * track object starts disabled until shareLocalStream enables it.
	 */
	private VideoTrack createVideoTrack(VideoCapturer capturer) {
		surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", JyConfig.getInstance().mEglBase.getEglBaseContext());
		videoSource = mFactory.createVideoSource(capturer.isScreencast());
		capturer.initialize(surfaceTextureHelper, JyConfig.getInstance().mApplication, videoSource.getCapturerObserver());
		capturer.startCapture(videoWidth, videoHeight, videoFps);

		localVideoTrack = mFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
		localVideoTrack.setEnabled(false);
		return localVideoTrack;
	}

	/**
	 * The microphone source is built with no constraints set, and the track stays enabled.
	 */
	private AudioTrack createAudioTrack() {
		audioConstraints = new MediaConstraints();
		audioSource = mFactory.createAudioSource(audioConstraints);
		localAudioTrack = mFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
		localAudioTrack.setEnabled(true);
		return localAudioTrack;
	}

	/**
	 * Creates the local stream. A video track is added when video is configured, camera permission
	 * is granted and a source exists. An audio track is added when audio is configured and the
	 * microphone is permitted. The stream is added to the peer connection even when it is empty.
	 * Only the constructor calls this, and only after initPeerConnection returned true.
	 */
	private void initCameraCapturStream(Context context) {
		mLocalMediaStream = mFactory.createLocalMediaStream("ARDAMS");
		MediaConstraints videoConstraints = new MediaConstraints();
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(videoHeight)));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(videoWidth)));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(videoFps)));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(videoFps)));

		LogUtil.d("initCameraCapturStream getAudio():"+JyConfig.getInstance().localStream.getAudio());
		LogUtil.d("initCameraCapturStream getVideo():"+JyConfig.getInstance().localStream.getVideo());
		LogUtil.d("initCameraCapturStream isCameraPermissionGranted():"+JyPermission.isCameraPermissionGranted(JyConfig.getInstance().mApplication));
		LogUtil.d("initCameraCapturStream isMicPermissionGranted():"+JyPermission.isMicPermissionGranted(JyConfig.getInstance().mApplication));

		if (JyConfig.getInstance().localStream.getVideo()>0 && JyPermission.isCameraPermissionGranted(JyConfig.getInstance().mApplication)) {
			videoCapturer = createVideoCapturer(context);
			if (videoCapturer != null) {
				createVideoTrack(videoCapturer);
			}
		}
		if (JyConfig.getInstance().localStream.getAudio()>0 && JyPermission.isMicPermissionGranted(JyConfig.getInstance().mApplication)) {
			createAudioTrack();
		}

		// videoSource is null when no camera was found, so this check keeps a track without a
		// source out of the stream.
		if (JyConfig.getInstance().localStream.getVideo()>0 && JyPermission.isCameraPermissionGranted(JyConfig.getInstance().mApplication) && videoSource != null) {
			mLocalMediaStream.addTrack(mFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource));
		}
		if (JyConfig.getInstance().localStream.getAudio()>0 && JyPermission.isMicPermissionGranted(JyConfig.getInstance().mApplication)) {
			mLocalMediaStream.addTrack(mFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource));
		}
		mPeerConnection.addStream(mLocalMediaStream);
	}

	/**
	 * Records from the MIC source. The error callbacks only write to the log, so record or
	 * playback failures never reach RtcEvents or the listener.
	 */
	public AudioDeviceModule createJavaAudioDevice(Context context) {
		// Set audio record error callbacks.
		JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
			@Override
			public void onWebRtcAudioRecordInitError(String errorMessage) {
				Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
			}

			@Override
			public void onWebRtcAudioRecordStartError(
					JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
				Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
			}

			@Override
			public void onWebRtcAudioRecordError(String errorMessage) {
				Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
			}
		};

		JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback =new JavaAudioDeviceModule.AudioTrackErrorCallback() {
			@Override
			public void onWebRtcAudioTrackInitError(String errorMessage) {
				Log.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
			}

			@Override
			public void onWebRtcAudioTrackStartError(
					JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
				Log.e(TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
			}

			@Override
			public void onWebRtcAudioTrackError(String errorMessage) {
				Log.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);

			}
		};

		return JavaAudioDeviceModule.builder(context)
				.setAudioSource(MediaRecorder.AudioSource.MIC)
				.setAudioRecordErrorCallback(audioRecordErrorCallback)
				.setAudioTrackErrorCallback(audioTrackErrorCallback)
				.createAudioDeviceModule();
	}

	/**
	 * Switches the local camera and microphone on the executor. For video it enables the track and
	 * starts capture, or disables the track and stops capture. For audio it enables the track and
	 * unmutes the device microphone, or the reverse. Tracks that were never created are skipped,
	 * and calls after close are ignored.
	 */
	public void shareLocalStream(boolean isOpenAudio,boolean isOpenVideo){
		LogUtil.d("shareLocalStream localVideoTrack:"+ localVideoTrack);
		LogUtil.d("shareLocalStream localAudioTrack:"+  localAudioTrack);
		if (isClosed) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {

				// localVideoTrack exists only when a capturer was created, so videoCapturer is
				// non-null inside this block.
				if (localVideoTrack!=null) {
					LogUtil.d("shareLocalStream localVideoTrack.setEnabled:"+ isOpenVideo);
					localVideoTrack.setEnabled(isOpenVideo);
					if (isOpenVideo) {
						try {
							videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
						}catch (Exception e){
							e.printStackTrace();
						}
					}else {
						try {
							videoCapturer.stopCapture();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if (localAudioTrack!=null) {
					LogUtil.d("shareLocalStream localAudioTrack.setEnabled:"+ isOpenAudio);
					localAudioTrack.setEnabled(isOpenAudio);
					// adm is always set by initPeerConnection, and a local audio track exists only
					// when the module was attached to the factory.
					adm.setMicrophoneMute(!isOpenAudio);
				}
			}
		});
	}
}
