/*
 * Builds a video pipeline of a decoder and a renderer drawing into a newly made TextureView or
 * SurfaceView, which is handed to a ViewContainer. Flags from the Builder or setters pick either
 * FFmpeg with a canvas renderer or the hardware decoder with a surface renderer, and are read only
 * when start makes a decoder or attach makes a renderer. start and attach can run in either order:
 * whichever comes second links decoder and renderer under the shared lock. A size listener keeps
 * zoom scale and focus per screen orientation, saving on stop and size events and restoring when
 * sizes still match.
 */
package com.galsario.remote.session.video;

import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.galsario.remote.JNILib2;
import com.galsario.remote.session.builder.DecoderSessionInfo;
import com.galsario.remote.utils.display.DisplayUtils;
import com.galsario.viewer.SessionConfig;
import com.galsario.streaming.ZoomState;
import com.galsario.video.CanvasRenderer;
import com.galsario.video.Decoder;
import com.galsario.video.DecoderImplFFmpeg;
import com.galsario.video.FrameListener;
import com.galsario.video.HardwareDecoder;
import com.galsario.video.SurfaceRenderer;
import com.galsario.video.SurfaceViewHolder;
import com.galsario.video.TextureViewHolder;
import com.galsario.video.VideoRenderer;
import com.galsario.video.VideoViewHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decoder to Renderer
 */
public class VideoEngine implements VideoSink {

	private final static Logger LOG = LoggerFactory.getLogger("ST-VideoEngin");

	public enum ViewType
	{
		UNKNOWN,
		TextureView,
		SurfaceView,
	}
	
	public enum ViewMode
	{
		UNKNOWN,
		CANVAS,
		SURFACE,
		NATIVE
	}

	public enum DecoderType
	{
		UNKNOWN,
		FFMPEG,
		HW
	}
	
	/**
	 * Records which decoder the last createDecoder built; stays UNKNOWN until the first start.
	 */
	private DecoderType decoderType = DecoderType.UNKNOWN;

	/**
	 * Set by createRenderer: CANVAS when FFmpeg is forced or compatible mode is on, SURFACE
	 * otherwise.
	 */
	private ViewMode viewMode = ViewMode.UNKNOWN;
	private ViewType viewType = ViewType.UNKNOWN;

    /**
     * Taken from the container on each attach; the zoom persister and stop skip their orientation
     * work while it is null.
     */
    private Context         context;
	/**
	 * Source of the live ZoomState the persister reads and writes; it must be set before size
	 * callbacks arrive or before stop runs with a context.
	 */
	private SessionConfig sessionInfo;		  // for zoom restore

	/**
	 * Every write happens inside the lock, and start and stop each hold it across their whole
	 * transition, so another thread taking the lock sees INIT or STOPPING only if an exception
	 * interrupted start or stop.
	 */
	private enum VideoStatus 
	{
		VIDEO_ST_NONE,
		VIDEO_ST_DECODER_INIT,
		VIDEO_ST_DECODER_STARTED,
		VIDEO_ST_DECODER_STOPPING,
		VIDEO_ST_DECODER_STOPPED
	}
	/**
	 * Guarded by lock; null until start and again after stop.
	 */
	private Decoder 		    decoder;
	/**
	 * Kept across detach so a later start wires its new decoder to it.
	 */
	private VideoRenderer videoRenderer;
	/**
	 * Replaced on every attach; setSession configures only the holder that exists when it is
	 * called.
	 */
	private VideoViewHolder              viewHolder;
	private View                view;
	/**
	 * Guards status, decoder and the decoder-renderer linking shared by start, stop and attach.
	 */
	private Object 				lock 							 = new Object();
	private final ZoomStatePersister zoomPersister          = new ZoomStatePersister();
	
	private VideoStatus 		status 							 = VideoStatus.VIDEO_ST_NONE;
	/**
	 * These three flags are read only when a decoder or renderer is created, so changing them
	 * affects the next start or attach.
	 */
	private boolean 			compatibleMode;
    private boolean             textureViewEnabled;
	private boolean             forceFFmpeg;
	private final long 			sessionId;
    private final JNILib2         jniLib;
    /**
     * Only a hardware decoder is given this listener.
     */
    private FrameListener frameListener;
	
	/**
	 * Returns false without logging when the status already equals newStatus; the lock is
	 * reentrant, so calls from inside start and stop do not block.
	 */
	private boolean updateStatus(VideoStatus newStatus) {
		synchronized (lock) {
			if (status == newStatus) {
				return false;
			}
			status = newStatus;
            LOG.info("set VideoEngin status --> <{}>", newStatus);
			return true; 
		}
	}
	
	private void setDecoderType(DecoderType type) {
		decoderType = type;
	}
	
	private void setViewMode(ViewMode mode) {
		viewMode = mode;
	}
	
	private void setViewType(ViewType type) {
		viewType = type;
	}
	
	public DecoderType getDecoderType() {
		return decoderType;
	}
	
	public ViewMode getViewMode() {
		return viewMode;
	}
	
	public ViewType getViewType() {
		return viewType;
	}
	
	// Factory
	private Decoder createDecoder() {

        // forceFFmpeg is tested first, but it and compatibleMode both lead to FFmpeg; only with
        // both false is a HardwareDecoder built. Example: forceFFmpeg false and compatibleMode
        // true gives FFMPEG.
        LOG.trace("mForceUseFFmpeg:{}, mEnableCompatibleMode:{}, mEnableTextureView:{}",
                forceFFmpeg, compatibleMode, textureViewEnabled);

        HardwareDecoder hardDec;      // hardware decoder
        Decoder decoderImpl;

        // Decoder type selection
        if (forceFFmpeg) {
            // software decoding - forced
            decoderImpl = new DecoderImplFFmpeg();
            setDecoderType(DecoderType.FFMPEG);
        }
        else if (compatibleMode) {
            // software decoding - compatible mode
            decoderImpl = new DecoderImplFFmpeg();
            setDecoderType(DecoderType.FFMPEG);
        }
        else {
            // hardware decoding
            hardDec= new HardwareDecoder();
            setDecoderType(DecoderType.HW);
            decoderImpl = hardDec;
        }

		// session information for the decoder
		decoderImpl.setSessionInfo(new DecoderSessionInfo(sessionId, jniLib));
        // The listener held at this moment is captured; a later setFrameListener reaches only the
        // next decoder.
        if (decoderImpl instanceof HardwareDecoder) {
            ((HardwareDecoder) decoderImpl).setFrameListener(frameListener);
        }

        LOG.trace("decoder:{}", decoderImpl);
		return decoderImpl;
	}
		
	// Factory
	private VideoRenderer createRenderer(Context context) {

        // Each call builds a new view and holder and overwrites view, viewHolder and viewType,
        // dropping the previous ones, so the old view has to be detached first.
        LOG.trace("");

        VideoRenderer decRenderer;

		if (textureViewEnabled) {
            TextureView textureView = new TextureView(context);
            setView(textureView);
            viewHolder= new TextureViewHolder(textureView);
            setViewType(ViewType.TextureView);
        } else {
            SurfaceView surfaceView = new SurfaceView(context);
            setView(surfaceView);
            viewHolder= new SurfaceViewHolder(surfaceView);
            setViewType(ViewType.SurfaceView);
        }

        // Render & View selection
        if (forceFFmpeg) {
            decRenderer = new CanvasRenderer(viewHolder);
            setViewMode(ViewMode.CANVAS);
        } else {
            decRenderer = compatibleMode
                    ? new CanvasRenderer(viewHolder)
                    : new SurfaceRenderer(viewHolder);
            setViewMode(compatibleMode
                    ? ViewMode.CANVAS
                    : ViewMode.SURFACE);
        }

        return decRenderer;
	}
	
	/**
	 * Returns true only when the value actually changed; takes effect at the next start and
	 * attach.
	 */
	public boolean setForceFFmpeg(boolean flag) {
        LOG.trace("flag:{}", flag);
		boolean changed = false;
		if (forceFFmpeg != flag) {
			forceFFmpeg = flag;
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Same change-reporting pattern; affects both decoder and renderer choice only while
	 * forceFFmpeg is false.
	 */
	public boolean setCompatibleMode(boolean flag) {
		
		LOG.trace("flag:{}", flag);

        boolean changed = false;
		if(compatibleMode != flag) {
			compatibleMode = flag;
			changed = true;
		}
		return changed;
	}

    /**
     * Same pattern; read only by createRenderer, so the view kind changes at the next attach.
     */
    public boolean setTextureViewEnabled(boolean flag) {

        LOG.trace("flag:{}", flag);

        boolean changed = false;
        if(textureViewEnabled != flag) {
            textureViewEnabled = flag;
            changed = true;
        }

        return changed;
    }

    /**
     * A running decoder keeps its old listener; only the next start's hardware decoder receives
     * this one.
     */
    public void setFrameListener(final FrameListener listener) {
		frameListener = listener;
	}

    @Override
    public View getView() {
        return view;
    }

    private void setView(View v) {
        view = v;
    }

    @Override
    public void setSession(SessionConfig sessionInfo) {
        // Call after attach: the holder gets the config and the zoom listener only if it already
        // exists, and each attach makes a new holder that this call did not reach.
        LOG.trace("");
        this.sessionInfo = sessionInfo;
        if (viewHolder!= null) {
            viewHolder.setSessionConfig(sessionInfo);
            viewHolder.setSizeListener(zoomPersister);
        }
    }


	/**
	 * If already attached to container, removes it before attaching to the new one
	 * Re-attaching renderer if the decoder exists
	 * @param container
	 */
	public void attach(ViewContainer container) {
		
        LOG.trace("");

        // When a view already exists, the container is asked to drop this sink before
        // createRenderer replaces the view and holder.
        final View view = getView();
        if (view != null) {
            // to remove from its own parent as quick as possible
            container.detachView(this);
        }

        // create renderer and its view
        videoRenderer = createRenderer(context = container.getContext());

        synchronized (lock) {
			// If start ran earlier, its decoder switches to the new renderer; otherwise start
			// links it later.
			if (decoder != null) {
				// set up renderer
				decoder.setRenderer(videoRenderer);
				if (decoder instanceof HardwareDecoder && videoRenderer instanceof SurfaceRenderer) {
					((SurfaceRenderer) videoRenderer).setDecoder(decoder);
				}
			}
		}

        // attach to the parent container
        container.attachView(this);
	}

	/**
	 * Removes the view from its parent container and drops it
	 * @param container
	 */
	public void detach(ViewContainer container) {
		
        LOG.trace("");

        // remove only, do not clear other info
        container.detachView(this);
        // videoRenderer stays set and linked to the decoder; only the view reference is cleared.
        setView(null);

		// Do no detach renderer to decoder
	}

	public void stop() {

        LOG.trace("");

        // Runs before the decoder is released so the current zoom scale and focus are stored for
        // the present orientation; needs sessionInfo once attach has set a context.
        zoomPersister.saveZoom();

		synchronized (lock) {
			// Both status changes happen in one lock hold, so a concurrent start waits and then
			// sees STOPPED. With no decoder, as before start or on a second stop, only the status
			// changes.
			updateStatus(VideoStatus.VIDEO_ST_DECODER_STOPPING);
			if (decoder != null) {
				decoder.release();
				decoder = null;
			}
			updateStatus(VideoStatus.VIDEO_ST_DECODER_STOPPED);
		}
	}
	
	public void start() {

		LOG.trace("");

        synchronized (lock) {
			// NONE, INIT and STOPPED all build a fresh decoder; STARTED and STOPPING only log, so
			// a repeated start does not create a second decoder.
			switch (status) {
				
				case VIDEO_ST_NONE:
				case VIDEO_ST_DECODER_INIT:
				case VIDEO_ST_DECODER_STOPPED:

					decoder = createDecoder();
					updateStatus(VideoStatus.VIDEO_ST_DECODER_INIT);
					// A view attached before the start gets the new decoder's frames.
					if (videoRenderer != null) {
						decoder.setRenderer(videoRenderer);
						if (decoder instanceof HardwareDecoder && videoRenderer instanceof SurfaceRenderer) {
							((SurfaceRenderer) videoRenderer).setDecoder(decoder);
						}
					}

                    // select the output mode by decoder type
					if (decoder instanceof DecoderImplFFmpeg) {
						decoder.start(Decoder.OutputMode.BUFFER);
					}
					else
					if (decoder instanceof HardwareDecoder) {
						decoder.start(Decoder.OutputMode.SURFACE);
					}
					updateStatus(VideoStatus.VIDEO_ST_DECODER_STARTED);
					
					break;
					
				case VIDEO_ST_DECODER_STARTED:
                    LOG.warn("VideoEngin already Started");
					break;
					
				case VIDEO_ST_DECODER_STOPPING:
                    LOG.error("VideoEngin still in Stopping");
					break;
					
				default:
                    LOG.warn("VideoEngin unknown status:<{}>", status);
					break;
			}
		}
	}
	/**
	 * Defaults are compatible mode off, TextureView on and FFmpeg not forced; those flags and the
	 * frame listener have no Builder setters and are changed through the engine's setters after
	 * build.
	 */
	public static class Builder {
		private boolean			compatibleMode				= false;
        private boolean         textureViewEnabled          = true;
		private boolean			forceFFmpeg 				= false;
		private long			sessionId;
		private JNILib2         jniLib;
        private FrameListener frameListener;
		
		public Builder setSessionId(long sessionId) {
			this.sessionId = sessionId;
			return this;
		}
		
		public Builder setJniLib(JNILib2 jniLib) {
			this.jniLib = jniLib;
			return this;
		}
		public VideoEngine build() {
			return new VideoEngine(compatibleMode, textureViewEnabled, forceFFmpeg, sessionId, jniLib, frameListener);
		}
	}
	
	/**
	 * Context, session config, views and decoder stay null until attach, setSession and start
	 * supply them.
	 */
	private VideoEngine(boolean enableCompatibleMode, boolean enableTextureView, boolean forceUseFFmpeg, long session, JNILib2 jni, FrameListener listener) {
		this.compatibleMode 		= enableCompatibleMode;
        this.textureViewEnabled     = enableTextureView;
		this.forceFFmpeg 			= forceUseFFmpeg;
		this.sessionId 				= session;
		this.jniLib 				= jni;
		this.frameListener			= listener;
	}

	/**
	 * Keeps one ZoomInfo per orientation value in zoomInfos, plus the latest valid view and video
	 * sizes for saveZoom. zoomInfos is locked on each access; the other fields are not.
	 */
	private class ZoomStatePersister implements VideoViewHolder.SizeListener {
		private SparseArray<ZoomInfo> zoomInfos         = new SparseArray<>();
		/**
		 * Null until the first callback that has valid sizes and a context; the first view-size
		 * event only records it and saves nothing.
		 */
		private Integer                lastOrientation   = null;
        private int viewWidth;
		private int viewHeight;
		private int videoWidth;
		private int videoHeight;

		@Override
		public void onViewSizeChanged(int viewOldWidth,
        		 int viewOldHeight,
        		 int viewNewWidth,
        		 int viewNewHeight,
        		 float oldZoom,
        		 int oldFocusX,
        		 int oldFocusY,
        		 int videoSizeWidth,
        		 int videoSizeHeight) {

            LOG.trace("old viewSize:{} x {}, new viewSize:{} x {}, videoSize:{} x {}, oldZoom:{}, {}, {}",
                    viewOldWidth, viewOldHeight, viewNewWidth, viewNewHeight,
                    videoSizeWidth, videoSizeHeight, oldZoom, oldFocusX, oldFocusY);
        	// wait until the video size is known
        	if (videoSizeWidth == 0 || videoSizeHeight == 0) {
                LOG.trace("Delay to persist until get a valid video size");
        		return;
        	}

			if (context == null) {
                LOG.warn("mContext NullException");
			} else {
				int orientation = DisplayUtils.getOrientation(context);
				Integer lastOrientation = this.lastOrientation;
				if (lastOrientation == null) {
                    LOG.warn("Skip to save the zoomInfo before screen rotate due to missing the orientation info");
				} else {
					// Compares with the orientation of the previous event to tell a rotation from
					// a plain resize.
					boolean isOrientationChanged = lastOrientation != orientation;
					// A change of more than 10% of the new area counts as a real resize, so
					// nothing is saved or restored. A rotation from 1080x1920 to 1920x1080 keeps
					// the area equal and passes.
					if (isAreaChanged(viewOldWidth, viewOldHeight, viewNewWidth, viewNewHeight, 0.1f)) {
                        LOG.trace("Don't do save and restore once view area size change");
					} else {
						// The zoom in effect before the change is filed under the orientation it
						// belonged to, the previous one after a rotation and the current one
						// otherwise, together with the old view size.
						ZoomInfo zoomInfo = new ZoomInfo()
								.setOrientation(isOrientationChanged ? this.lastOrientation : orientation)
								.setViewSize(viewOldWidth, viewOldHeight)
								.setVideoSize(videoSizeWidth, videoSizeHeight)
								.setScale(oldZoom, oldFocusX, oldFocusY);

						synchronized (zoomInfos) {
							zoomInfos.put(isOrientationChanged ? this.lastOrientation : orientation, zoomInfo);
						}

						// Then applies the record stored for the new orientation if its sizes
						// still match; after a rotation this brings back the zoom last used in
						// that orientation.
						restoreZoom(orientation, viewNewWidth, viewNewHeight, videoSizeWidth, videoSizeHeight, sessionInfo.getZoomState());
					}
				}
				// Updated even when saving was skipped, so the next event compares with this
				// orientation.
				this.lastOrientation = orientation;
			}

        	// Remembered for saveZoom, which has no sizes of its own.
        	this.viewWidth   = viewNewWidth;
        	this.viewHeight = viewNewHeight;
        	this.videoWidth  = videoSizeWidth;
        	this.videoHeight = videoSizeHeight;
        }
        
        @Override
		public void onVideoSizeChanged(int videoOldWidth,
                int videoOldHeight,
        		int videoNewWidth,
        		int videoNewHeight,
        		int viewWidth,
        		int viewHeight) {

            LOG.trace("old video Size:{} x {}, new video size:{} x {}, viewSize:{} x {}",
                    videoOldWidth, videoOldHeight, videoNewWidth, videoNewHeight, viewWidth, viewHeight);

        	// wait until the view size is known
        	if (viewWidth == 0 || viewHeight == 0) {
                LOG.trace("Delay to persist until get a valid view size");
        		return;
        	}

            // Read before the context check, so sessionInfo must be set even when context is null.
            ZoomState info = sessionInfo.getZoomState();
            if (context == null) {
                LOG.warn("mContext NullException");
            } else {
                int orientation = DisplayUtils.getOrientation(context);
                ZoomInfo zoomInfo;

				synchronized (zoomInfos) {
					zoomInfo = zoomInfos.get(orientation);
				}

				// The first video size seen in an orientation records the current zoom; an
				// existing record is never overwritten here, only applied through restoreZoom.
				if (zoomInfo == null) {
                    // Save view size, video size and zoom info
					zoomInfo = new ZoomInfo()
							.setOrientation(orientation)
							.setViewSize(viewWidth, viewHeight)
							.setVideoSize(videoNewWidth, videoNewHeight)
							.setScale(info.getScale(), info.getFocusX(), info.getFocusY());
                    synchronized (zoomInfos) {
                    	zoomInfos.put(orientation, zoomInfo);			// replace, or save once
              		}
                } else {
                    restoreZoom(orientation, viewWidth, viewHeight, videoNewWidth, videoNewHeight, sessionInfo.getZoomState());
                }
                lastOrientation = orientation;
            }

            this.viewWidth   = viewWidth;
            this.viewHeight = viewHeight;
            this.videoWidth  = videoNewWidth;
            this.videoHeight = videoNewHeight;
        }

        /**
         * Applies scale, then focus, from the orientation's record only if its video size equals
         * the current one exactly and its view area is within 10%. Example: a 1280x720 record
         * against 1920x1080 video is skipped; a 1080x1920 view against 1080x1800 differs by
         * 129600, under 194400, and restores. Callers ignore the result.
         */
        private boolean restoreZoom(int orientation, int viewWidth, int viewHeight, int videoWidth, int videoHeight, ZoomState videoSessionInfo) {
            boolean doRestore;
            ZoomInfo zoomInfo;
			synchronized (zoomInfos) {
				zoomInfo = zoomInfos.get(orientation);
            }
            if (zoomInfo == null) {
                LOG.info("ZoomStatePersister restore skip --> due to no record");
                doRestore = false;
            } else {
                // Restore only when neither the video size nor the view area changed
                boolean isVideoSizeChanged = isSizeChanged(zoomInfo.videoWidth, zoomInfo.videoHeight, videoWidth, videoHeight);
                boolean isViewAreaChanged = isAreaChanged(zoomInfo.viewWidth, zoomInfo.viewHeight, viewWidth, viewHeight, 0.1f);
                doRestore = !isVideoSizeChanged && !isViewAreaChanged;
                if (doRestore) {
                	// To restore the zoom state which saved for current orientation
					videoSessionInfo.setScale(zoomInfo.scale, true);
					videoSessionInfo.setFocus(zoomInfo.focusX, zoomInfo.focusY, true);
                } else {
                    LOG.info("ZoomStatePersister restore skip --> due to View/Video size changed, viewSize:{} x {} -> {} x {}, videoSize:{} x {} -> {} x {}",
                            zoomInfo.viewWidth, zoomInfo.viewHeight, viewWidth, viewHeight, zoomInfo.videoWidth, zoomInfo.videoHeight, videoWidth, videoHeight);
                }
            }
            LOG.trace("ZoomStatePersister orientation:{}, info:{}, restore:{}", orientation, zoomInfo, doRestore);
            return doRestore;
		}
        
		/**
		 * Saves the last known view size, video size and zoom info for the current orientation
		 */
		private void saveZoom() {
        	// Uses the sizes remembered from the last valid callback, which stay 0 if none
        	// arrived; such a record has video size 0x0, so a later restore against a real video
        	// size is skipped.
        	LOG.trace("");
        	if (context == null) {
                LOG.warn("mContext NullException");
        		return;
        	}
        	
        	int orientation = DisplayUtils.getOrientation(context);
			ZoomState info = sessionInfo.getZoomState();
			synchronized (zoomInfos) {
				ZoomInfo zoomInfo = new ZoomInfo()
						.setOrientation(orientation)
						.setViewSize(viewWidth, viewHeight)
						.setVideoSize(videoWidth, videoHeight)
						.setScale(info.getScale(), info.getFocusX(), info.getFocusY());
				// Overwrites any record already held for this orientation.
				zoomInfos.put(orientation, zoomInfo);
			}
			lastOrientation = orientation;
        }
        
		/**
		 * Measured against the new area: old 1000x1000 against new 900x1000 differs by 100000,
		 * above 90000, so it counts as changed; 950x1000 differs by 50000, under 95000, and does
		 * not. A new area of 0 counts as changed whenever the old area is non-zero.
		 */
		private boolean isAreaChanged(int oldWidth, int oldHeight, int nowWidth, int nowHeight, float changeLimitRate) {
			int nowArea = nowWidth * nowHeight;
			int oldSubNow = oldWidth * oldHeight - nowArea;
			return Math.abs(oldSubNow) > nowArea * changeLimitRate;
		}
		/**
		 * Exact comparison, so a one-pixel difference in either dimension counts as a change.
		 */
		private boolean isSizeChanged(int oldWidth, int oldHeight, int nowWidth, int nowHeight) {
			return !(oldWidth == nowWidth && oldHeight == nowHeight);
		}
	}

	/**
	 * Mutable snapshot with chaining setters; the persister reads its fields directly.
	 */
	private class ZoomInfo {
		int orientation = 0;
		float    scale       = 0;
		int     focusX      = 0;
		int     focusY      = 0;
		int     viewWidth   = 0;
		int     viewHeight  = 0;
		int     videoWidth  = 0;
		int     videoHeight = 0;
		public ZoomInfo setOrientation(int orientation) {
			this.orientation = orientation;
			return this;
		}
		public ZoomInfo setScale(float scale, int focusX, int focusY) {
			this.scale  = scale;
			this.focusX = focusX;
			this.focusY = focusY;
			return this;
		}
		public ZoomInfo setViewSize(int viewW, int viewH) {
			viewWidth  = viewW;
			viewHeight = viewH;
			return this;
		}		
		public ZoomInfo setVideoSize(int videoW, int videoH) {
			videoWidth  = videoW;
			videoHeight = videoH;
			return this;
		}
    }
}
