/*
 * Runs one WebRTC call on Android. The constructor points both renderers at one shared EGL context
 * and builds the peer connection factory. initPeerConnectionAndStartCapturer then builds the
 * connection from the ICE servers, creates and adds the camera and microphone tracks, and routes
 * audio to the speakerphone on the main thread. Connection callbacks pass ICE candidates and
 * connection state to CKWebRTCObserver and log the other events to CKLogReport, and a handler
 * polls stats every second. Calls must go constructor, then initPeerConnectionAndStartCapturer,
 * then the toggle and switch methods, and clean last.
 */
package com.veltania.irtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.veltania.irtc.model.CaptureConfig;
import com.veltania.irtc.model.IceServer;
import com.veltania.irtc.util.CKRTCAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class CKWebRTCClient {
    private static final String TAG = "CKWebRTCClient";
    // |context| is an android context.
    private Context context;
    // |rootEglBase| is a root EglBase instance.
    private EglBase rootEglBase;
    // |factory| is Peerconnection Factory.
    private PeerConnectionFactory factory;
    // |peerConnection| is connected to another peer.
    public PeerConnection peerConnection;
    // |ckAudioManager| is an audio manager instance.
    private CKRTCAudioManager ckAudioManager;
    // |localVideoTrack| is our local video track.
    private VideoTrack localVideoTrack;
    // |localAudioTrack| is our local audio track.
    private AudioTrack localAudioTrack;
    // |remoteVideoTrack| is the latest video track received from the remote peer.
    private VideoTrack remoteVideoTrack;
    // |localSurfaceView| is our local surfaceview.
    private SurfaceViewRenderer localSurfaceView;
    // |remoteSurfaceView| is the remote surfaceview.
    private SurfaceViewRenderer remoteSurfaceView;

    // |localvideoCapturer| is our Video capturer to add it in localVideoTrack.
    private VideoCapturer localvideoCapturer;
    // |surfaceTextureHelper| holds the capture thread and texture of localvideoCapturer.
    private SurfaceTextureHelper surfaceTextureHelper;
    // |isVideoCapturerFormFront| is a help for front and back camera switch.
    private boolean isVideoCapturerFormFront;
    // |cameraEnumerator| is Camera Enumerator. It helps to switch the camera.
    private CameraEnumerator cameraEnumerator;


    // |localSdp| Set this value to 1 when local createOffer or createAnswer was called.
    public int localSdp = 0;
    // |remoteSdp| Set this value to 1 when remoted setRemoteDescription was called.
    public int remoteSdp = 0;
    // |localIce| Set this value to 1 when local called addIceCandidate.
    public int localIce = 0;
    // |remoteIce| Set this value to 1 when remoted called addIceCandidate.
    public int remoteIce = 0;
    // ckWebRTCObserver to get callback
    private CKWebRTCObserver ckWebRTCObserver;
    // peerConnectionId is peerConnection id.
    public String peerConnectionId = "PC_0";
    // logReport is upload client
    public CKLogReport logReport;
    // resolution of the local capture
    private CKManager.Resolution resolution;
    // frame rate of the local capture
    private CKManager.Rate rate;
    /**
     * Sets up the surface views and the peer connection factory.
     */
    public CKWebRTCClient(
            CKManager.Resolution resolution,
            CKManager.Rate rate,
            SurfaceViewRenderer localSurfaceView,
            SurfaceViewRenderer remoteSurfaceView,
            Context context,
            CKWebRTCObserver ckWebRTCObserver) {
        // Field initializers run before this body, so the report is created for "PC_0". It must
        // exist before initPeerConnectionAndStartCapturer, because createPeerConnection and the
        // observer callbacks send to it at once.
        logReport = new CKLogReport(peerConnectionId);
        this.resolution = resolution;
        this.rate = rate;
        this.localSurfaceView = localSurfaceView;
        this.remoteSurfaceView = remoteSurfaceView;
        this.context = context;
        this.ckWebRTCObserver = ckWebRTCObserver;
        // The surface views must come first, because initializePeerConnectionFactory reads
        // rootEglBase to build its codec factories and would hit a null EglBase otherwise.
        this.initializeSurfaceViews();
        this.initializePeerConnectionFactory();
    }


    /**
     * init PeerConnection And start Capturer
     * @param iceServers
     */
    public void initPeerConnectionAndStartCapturer(List<IceServer> iceServers){
        // With an empty list nothing is created and no onError is raised, so localAudioTrack stays
        // null and setMicrophoneEnable must not be called afterwards. A null list throws here.
        if (iceServers.isEmpty()){
            Log.e(TAG, "iceServers isEmpty");
            return;
        }
        // The peer connection is created before the tracks because startStreamingMedia adds them
        // to it, and the tracks must exist before they can be added.
        this.initializePeerConnections( iceServers);
        this.createVideoTrackFromCameraAndShowIt(this.resolution, this.rate);
        this.startStreamingMedia();
        // The audio manager is set up on the main looper, so it may run after this method has
        // returned, whatever thread called it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ckAudioManager = CKRTCAudioManager.create(context);
                    // The default device and the selected device are both the speakerphone, so the
                    // call starts on the loudspeaker.
                    ckAudioManager.setDefaultAudioDevice(CKRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                    ckAudioManager.selectAudioDevice(CKRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                    ckAudioManager.start(new CKRTCAudioManager.AudioManagerEvents() {
                        @Override
                        public void onAudioDeviceChanged(CKRTCAudioManager.AudioDevice audioDevice, Set<CKRTCAudioManager.AudioDevice> set) {
                            onAudioManagerDevicesChanged(audioDevice, set);
                        }
                    });
                }catch (Exception e) {
                    // Any failure in create, setup or start is reported as ERR_AUDIO_SESSION.
                    // ckAudioManager may already be assigned, so clean will still call stop on it.
                    Log.e(TAG, "ckAudioManager init error");
                    ckWebRTCObserver.onError(CKErrorType.ERR_AUDIO_SESSION);
                }
            }
        });

    }


    /**
     * Only logs the change; it does not change the routing the manager picked.
     */
    private void onAudioManagerDevicesChanged(
            final CKRTCAudioManager.AudioDevice device, final Set<CKRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * Sets local audio enabled. You should call this method on your microphone button click.
     * @param enable
     */
    public void setMicrophoneEnable(boolean enable){
        // Throws if called before initPeerConnectionAndStartCapturer, or after audio track
        // creation failed, because localAudioTrack is then null. For example,
        // setMicrophoneEnable(false) mutes the track and logs metaUpdate {"audio":false}.
        this.localAudioTrack.setEnabled(enable);
        JsonObject logObj = new JsonObject();
        logObj.addProperty("audio", enable);
        this.logReport.send("metaUpdate", logObj);
    }

    /**
     * Sets local video enabled. You should call this method on your camera button click.
     * @param enable
     */
    public void setCameraEnable(boolean enable){
        // localVideoTrack is set only during initPeerConnectionAndStartCapturer, so call this
        // after it. Disabling the track does not stop the camera, and each change is logged as
        // metaUpdate. Without a camera there is no track, and only the log entry is sent.
        if (this.localVideoTrack != null) {
            this.localVideoTrack.setEnabled(enable);
        }
        JsonObject logObj = new JsonObject();
        logObj.addProperty("video", enable);
        this.logReport.send("metaUpdate", logObj);
    }

    /**
     * switch front and back camera. You should call this method on your switch camera button click.
     */
    public void switchCamera(){
        // localvideoCapturer only ever comes from a camera enumerator, so the cast holds; a null
        // capturer casts to null.
        CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) this.localvideoCapturer;
        // Without a camera there is nothing to switch.
        if (cameraVideoCapturer == null) {
            return;
        }
        // This call already flips isVideoCapturerFormFront when it finds an opposite-facing
        // camera, before the switch is carried out.
        String newDeviceName = getCameraNameWhenSwitch();
        if (newDeviceName != null) {
            cameraVideoCapturer.switchCamera(null, newDeviceName);
        } else {
            // With no opposite-facing camera the name is null, and the capturer is left to pick
            // the next camera by itself, with the facing flag unchanged.
            cameraVideoCapturer.switchCamera(null);
        }
        this.logReport.send("switchCamera", "switchCamera");
    }

    /**
     * clean this webRTCClient. You should call this method on your hangup button click.
     */
    public void clean() throws InterruptedException {
        // Stops the self-reposting stats loop, so no getStats call reaches the peer connection
        // after it is disposed below.
        mHandler.removeCallbacks(getStatsRunnable);
        // The audio mode and speaker routing go back to what they were before the call.
        if (this.ckAudioManager != null) {
            this.ckAudioManager.stop();
        }
        if (this.localvideoCapturer != null) {
            // stopCapture can throw InterruptedException, which is why clean declares it. The
            // capturer is stopped before the texture helper that carries its frames is disposed.
            this.localvideoCapturer.stopCapture();
            this.localvideoCapturer.dispose();

        }
        if (this.surfaceTextureHelper != null) {
            this.surfaceTextureHelper.dispose();
        }
        this.localVideoTrack = null;
        this.localAudioTrack = null;
        this.remoteVideoTrack = null;
        // Both renderers are released before rootEglBase, because they render with its EGL
        // context.
        this.remoteSurfaceView.clearImage();
        this.localSurfaceView.release();
        this.remoteSurfaceView.release();
        this.rootEglBase.release();
        // The peer connection is disposed before the factory that created it.
        if (peerConnection != null){
            this.peerConnection.dispose();
        }
        if (factory != null){
            this.factory.dispose();
        }
        if (this.logReport != null){
            this.logReport.close();
        }
    }

    /**
     * The local tracks are created under these IDs and added under this stream label, so the
     * remote peer receives both tracks in one stream named STREAM_ID.
     */
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    public static final String STREAM_ID = "android-stream";

    /**
     * One EglBase serves both renderers and the codec factories, so decoded and captured textures
     * can be drawn without copying between contexts. The local view is mirrored, and the remote
     * view is aspect-fit, keeping the whole frame with letterboxing.
     */
    private void initializeSurfaceViews() {
        this.rootEglBase = EglBase.create();
        this.localSurfaceView.init(this.rootEglBase.getEglBaseContext(), null);
        this.localSurfaceView.setEnableHardwareScaler(true);
        this.localSurfaceView.setMirror(true);
        this.remoteSurfaceView.init(this.rootEglBase.getEglBaseContext(), null);
        this.remoteSurfaceView.setEnableHardwareScaler(true);
        this.remoteSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }


    private void initializePeerConnectionFactory() {
        // The injected logger has an empty body and LS_NONE severity, so native WebRTC logging is
        // dropped. initialize must run before the factory builder is used.
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(this.context)
                        .setInjectableLogger(new Loggable() {
                            @Override
                            public void onLogMessage(String s, Logging.Severity severity, String s1) {
                            }
                        }, Logging.Severity.LS_NONE)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        // The encoder factory enables the Intel VP8 hardware encoder and H.264 High Profile; both
        // factories use the shared EGL context for hardware texture frames.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(
                this.rootEglBase.getEglBaseContext(), /* enableIntelVp8Encoder */true, /* enableH264HighProfile */true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(this.rootEglBase.getEglBaseContext());

        this.factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();
    }

    private void initializePeerConnections(List<IceServer> iceServers) {
        this.peerConnection = createPeerConnection(this.factory, iceServers);
        // Stats polling starts GET_STATS_RATE ms after the peer connection exists and then repeats
        // at that rate until clean removes it.
        mHandler.postDelayed(getStatsRunnable, GET_STATS_RATE);
    }

    private void startStreamingMedia() {
        // Both tracks get the same single label, so they land in one MediaStream on the remote
        // side; there, onAddTrack reads mediaStreams[0].
        List<String> mediaStreamLabels = Arrays.asList(STREAM_ID);
        // A track that could not be created, already reported through onError, is left out.
        if (this.localAudioTrack != null) {
            this.peerConnection.addTrack(this.localAudioTrack, mediaStreamLabels);
            // For example, this logs "audio:ARDAMSa0 stream:android-stream".
            this.logReport.send("addTrack", "audio:" + localAudioTrack.id() + " stream:" + STREAM_ID);
        }
        if (this.localVideoTrack != null) {
            this.peerConnection.addTrack(this.localVideoTrack, mediaStreamLabels);
            this.logReport.send("addTrack", "video:" + localVideoTrack.id() + " stream:" + STREAM_ID);
        }
    }

    private void createVideoTrackFromCameraAndShowIt(CKManager.Resolution resolution, CKManager.Rate rate) {
        // Camera and microphone are set up in separate try blocks, so a camera failure still lets
        // the audio track be created, and the reverse.
        try {
            CaptureConfig captureConfig = new CaptureConfig(resolution, rate);
            // With no usable camera this returns null, the isScreencast call below throws, and the
            // catch reports ERR_CAMERA_CAPTURE with localVideoTrack left null.
            this.localvideoCapturer = createVideoCapturer();
            this.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", this.rootEglBase.getEglBaseContext());
            VideoSource localVideoSource = this.factory.createVideoSource(this.localvideoCapturer.isScreencast());
            // The source limits output to captureConfig.pixelCount pixels at captureConfig.fps and
            // picks the ratio by frame orientation; the two ratios use the config dimensions in
            // swapped order.
            VideoSource.AspectRatio landscapeVideo = new VideoSource.AspectRatio(captureConfig.height, captureConfig.width);
            VideoSource.AspectRatio portraitVideo = new VideoSource.AspectRatio(captureConfig.width, captureConfig.height);
            localVideoSource.adaptOutputFormat(landscapeVideo, captureConfig.pixelCount, portraitVideo, captureConfig.pixelCount, captureConfig.fps);
            // initialize must come before startCapture: it binds the capturer to the helper's
            // capture thread and to the source's observer, which receives each frame.
            this.localvideoCapturer.initialize(surfaceTextureHelper, this.context, localVideoSource.getCapturerObserver());
            this.localvideoCapturer.startCapture(captureConfig.width, captureConfig.height, captureConfig.fps);

            this.localVideoTrack = this.factory.createVideoTrack(VIDEO_TRACK_ID, localVideoSource);
            this.localVideoTrack.setEnabled(true);
            // Adding the local renderer as a sink gives the self-preview; these frames do not
            // depend on the peer connection.
            this.localVideoTrack.addSink(localSurfaceView);
        }catch (Exception e){
            this.ckWebRTCObserver.onError(CKErrorType.ERR_CAMERA_CAPTURE);
            Log.e(TAG, "ERR_CAMERA_CAPTURE");
        }


        try {
            // First put the MediaConstraints
            MediaConstraints mediaConstraints = createAudioMediaConstraints();
            AudioSource audioSource = this.factory.createAudioSource(mediaConstraints);
            this.localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
            this.localAudioTrack.setEnabled(true);
        }catch (Exception e){
            this.ckWebRTCObserver.onError(CKErrorType.ERR_AUDIO_SESSION);
            Log.e(TAG, "ERR_AUDIO_SESSION");
        }
    }

    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";

    private MediaConstraints createAudioMediaConstraints() {
        MediaConstraints audioConstraints = new MediaConstraints();
        // All four processing options are mandatory and set to "true": echo cancellation,
        // automatic gain, high-pass filtering and noise suppression.
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
        return audioConstraints;
    }

    private static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";

    private PeerConnection createPeerConnection(PeerConnectionFactory factory, List<IceServer> ices) {
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        for (IceServer iceServer: ices){
            PeerConnection.IceServer.Builder iceServerBuilder = PeerConnection.IceServer.builder(iceServer.urls);
                // Credentials are attached only when both username and credential are present;
                // otherwise the server is used without authentication.
                if (iceServer.username != null && iceServer.credential != null){
                iceServerBuilder.setUsername(iceServer.username);
                iceServerBuilder.setPassword(iceServer.credential);
            }
            iceServers.add(iceServerBuilder.createIceServer());
        }

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // Unified Plan lets tracks be added one at a time with addTrack. GATHER_CONTINUALLY keeps
        // gathering ICE candidates after the first round, for example after a network change, so
        // onIceCandidate can fire during the call.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        rtcConfig.continualGatheringPolicy  = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        this.logReport.send("create", rtcConfig);
        PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d(TAG, "onSignalingChange: " + signalingState);
                logReport.send("onsignalingstatechange", signalingState);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(TAG, "onIceConnectionChange: " + iceConnectionState);
                logReport.send("oniceconnectionstatechange", iceConnectionState);
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
                // Connection state is the only state forwarded to the app; signaling, ICE
                // connection and gathering changes are only logged.
                ckWebRTCObserver.onConnectionChange(newState);
                Log.d(TAG, "onConnectionChange: " + newState);
                logReport.send("onconnectionstatechange", newState);
            }
            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                Log.d(TAG, "onIceConnectionReceivingChange: " + b);
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d(TAG, "onIceGatheringChange: " + iceGatheringState);
                logReport.send("onicegatheringstatechange", iceGatheringState);
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.d(TAG, "onIceCandidate: ");
                // Each locally gathered candidate goes to the observer, which must deliver it to
                // the remote peer over its own signaling.
                ckWebRTCObserver.onIceCandidate(iceCandidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.d(TAG, "onIceCandidatesRemoved: ");
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                Log.d(TAG, "onAddTrack: " + (mediaStreams.length > 0 ? mediaStreams[0].videoTracks.size() : 0));
                if (mediaStreams.length > 0){
                    MediaStream mediaStream = mediaStreams[0];
                    if ( mediaStream.videoTracks.size() > 0){
                        // Detaching the previous track first means the remote view shows only the
                        // newest video track, never two tracks drawing into it.
                        if (remoteVideoTrack != null){
                            remoteVideoTrack.removeSink(remoteSurfaceView);
                        }
                        // The last video track in the first stream is used; for a stream with two
                        // video tracks that is index 1.
                        remoteVideoTrack = mediaStream.videoTracks.get(mediaStream.videoTracks.size()-1);
                        remoteVideoTrack.setEnabled(true);
                        remoteVideoTrack.addSink(remoteSurfaceView);
                        logReport.send("ontrack", "video:" + remoteVideoTrack.id() +" stream:" + mediaStream.getId());
                    }
                    if ( mediaStream.audioTracks.size() > 0){
                        // Remote audio gets no sink here: it only has its id logged.
                        AudioTrack audioTrack = mediaStream.audioTracks.get(mediaStream.audioTracks.size()-1);
                        logReport.send("ontrack", "audio:" + audioTrack.id() +" stream:" + mediaStream.getId());
                    }

                }
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                Log.d(TAG, "onAddStream: ");


            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                Log.d(TAG, "onRemoveStream: ");
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                Log.d(TAG, "onDataChannel: ");
            }

            @Override
            public void onRenegotiationNeeded() {
                Log.d(TAG, "onRenegotiationNeeded: ");
            }
        };
        return this.factory.createPeerConnection(rtcConfig, pcObserver);
    }


    /**
     * Creates a camera {@link VideoCapturer}, using the Camera2 API when the device supports it
     * and the Camera1 API otherwise.
     *
     * @return The newly created VideoCapturer.
     */
    private VideoCapturer createVideoCapturer() {
        final VideoCapturer videoCapturer;
        // Camera2 is preferred where supported; Camera1Enumerator(false) captures to byte buffers
        // rather than textures.
        if (useCamera2()) {
            videoCapturer = createCameraCapturer(new Camera2Enumerator(this.context));
        } else {
            videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
        }
        return videoCapturer;
    }

    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {

        // The enumerator is kept so getCameraNameWhenSwitch can query the same camera list later.
        this.cameraEnumerator = enumerator;

        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    this.isVideoCapturerFormFront = true;
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                final VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    this.isVideoCapturerFormFront = false;
                    return videoCapturer;
                }
            }
        }

        // Returned when no device name yields a capturer, including an empty device list.
        return null;
    }


    /**
     * @return True if the device supports Camera2 API.
     */
    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(this.context);
    }

    /**
     * Picks the first camera facing opposite to the current one and updates the flag to match. For
     * example, starting on the front camera with devices [front0, back0], it returns back0 and
     * sets the flag to false. It depends on cameraEnumerator, which only createCameraCapturer
     * sets.
     */
    private String getCameraNameWhenSwitch() {
        final String[] deviceNames = this.cameraEnumerator.getDeviceNames();

        // Find a camera facing the other way from the current one
        for (String deviceName : deviceNames) {
            if (this.isVideoCapturerFormFront) {
                if (this.cameraEnumerator.isBackFacing(deviceName)) {
                    this.isVideoCapturerFormFront = false;
                    return deviceName;
                }
            }
            else {
                if (this.cameraEnumerator.isFrontFacing(deviceName)) {
                    this.isVideoCapturerFormFront = true;
                    return deviceName;
                }
            }
        }
        // No opposite-facing camera was found; the flag keeps its value.
        return null;
    }

    /**
     * webRTC callBack interface
     */
    public interface CKWebRTCObserver {
        /**
         * onIceCandidate
         * @param ice
         */
        void onIceCandidate(IceCandidate ice);
        /**
         * onConnectionChange
         * @param newState
         */
        void onConnectionChange(PeerConnection.PeerConnectionState newState);
        /**
         * onError
         */
        void onError(CKErrorType error);


    }


    private long sendTime = 0;
    /**
     * A plain Handler() binds to the Looper of the thread running the constructor, so the client
     * must be built on a Looper thread, and the stats loop runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * 1 * 1000 gives 1000 ms, both the first delay and the polling period.
     */
    private static final long GET_STATS_RATE = 1 * 1000;
    private CKRTCStatsCollectorCallback rtcStatsCollectorCallback = new CKRTCStatsCollectorCallback() {
        @Override
        public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
            rtcStatsReport.getStatsMap();
        }
    };
    /**
     * Each run requests two reports: the standard RTCStatsReport through
     * rtcStatsCollectorCallback, and the legacy StatsReport array, which goes to
     * logReport.statsListReport.
     */
    private Runnable getStatsRunnable = new Runnable() {
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Stats are requested only when at least GET_STATS_RATE ms have passed since
            // sendTime.
            if((currentTime - sendTime) >= GET_STATS_RATE){
                peerConnection.getStats(rtcStatsCollectorCallback);
                // A null track selector asks the legacy API for stats on the whole connection, not
                // one track.
                peerConnection.getStats(new StatsObserver() {
                    @Override
                    public void onComplete(StatsReport[] statsReports) {
                        logReport.statsListReport(statsReports);
                    }
                }, null);
            }
            // The repost is unconditional, so the loop keeps running until clean removes it.
            mHandler.postDelayed(this, GET_STATS_RATE);
        }
    };

}
