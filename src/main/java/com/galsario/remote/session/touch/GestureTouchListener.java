/*
 * Turns Android touch events on a view into remote touch messages through TouchSender. One path
 * forwards touches directly for single touch; the other buffers taps and detects a two-finger
 * pinch zoom. Both share static state: the pointerIndices map from Android pointer ids to remote
 * slots 0–31, plus a static session per handler class that each constructor overwrites. Only
 * onPointerDown, onPointerMove, onPointerUp and onCancel send, with code 16 for down and move and
 * 17 for up and cancel. A pointer must be mapped by onPointerDown before any move or up for it is
 * sent.
 */
package com.galsario.remote.session.touch;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.galsario.remote.session.input.TouchSender;
import com.galsario.touch.gesture.GestureType;
import com.galsario.touch.gesture.ZoomListener;
import com.galsario.viewer.SessionConfig;
import com.galsario.viewer.ViewState;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GestureTouchListener implements View.OnTouchListener {

    private static final Logger logger = LoggerFactory.getLogger("ST-MetroOnGestureListener");
    /**
     * Static, so slot assignments are shared by every listener instance and last until a pointer's
     * up or cancel removes its entry.
     */
    private static final Hashtable<Integer, Integer> pointerIndices = new Hashtable<>();
    private final SessionConfig session;
    /**
     * Chosen once in the constructor; the single-touch choice cannot change afterward.
     */
    private final GestureHandler detector;

    public GestureTouchListener(final Context context, SessionConfig session, boolean isSingleTouch) {
        this.session = session;
        if (isSingleTouch) {
            detector = new SingleTouchHandler(context, session);
        } else {
            detector = new TouchGestureDetector(context, session);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // The chosen handler does all routing; both implementations return true, so the view
        // always consumes the event.
        return detector.handle(motionEvent);
    }

    private static void onPointerDown(MotionEvent motionEvent) {
        int actionIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(actionIndex);
        // A repeated down for an already mapped pointer id is ignored; it keeps its slot and
        // nothing is sent.
        if (pointerIndices.containsKey(pointerId)) {
            return;
        }
        // Hashtable.contains() checks the values: find the first free slot id
        for (int i = 0; i < 32; i++) {
            if (!pointerIndices.contains(i)) {
                pointerIndices.put(pointerId, i);
                TouchSender.getInstance().sendTouch(16, new PointF(motionEvent.getX(actionIndex), motionEvent.getY(actionIndex)), i);
                return;
            }
        }
    }

    private static void onPointerUp(MotionEvent motionEvent) {
        int actionIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(actionIndex);
        // Ups for pointers that were never mapped are dropped, such as a down swallowed by
        // consumesTouch.
        if (!pointerIndices.containsKey(pointerId)) {
            return;
        }
        int pointerIndex = pointerIndices.get(pointerId);
        TouchSender.getInstance().sendTouch(17, new PointF(motionEvent.getX(actionIndex), motionEvent.getY(actionIndex)), pointerIndex);
        // The entry is removed only after the release is sent, which frees the slot for the next
        // down.
        pointerIndices.remove(pointerId);
    }

    private static void onCancel(MotionEvent motionEvent) {
        // Covers every pointer in the event, not only the action pointer; each is removed from the
        // map, and only those that were mapped send a release.
        for (int i = 0, size = motionEvent.getPointerCount(); i < size; i++) {
            Integer pointerIndex = pointerIndices.remove(motionEvent.getPointerId(i));
            if (pointerIndex != null) {
                TouchSender.getInstance().sendTouch(17, new PointF(motionEvent.getX(i), motionEvent.getY(i)), pointerIndex);
            }
        }
    }

    private static void onPointerMove(MotionEvent motionEvent) {
        // Only mapped pointers produce moves, each with the slot it got on its down.
        for (int i = 0, size = motionEvent.getPointerCount(); i < size; i++) {
            int pointerId = motionEvent.getPointerId(i);
            if (pointerIndices.containsKey(pointerId)) {
                int pointerIndex = pointerIndices.get(pointerId);
                TouchSender.getInstance().sendTouch(16, new PointF(motionEvent.getX(i), motionEvent.getY(i)), pointerIndex);
            }
        }
    }

    public SessionConfig getSession() {
        return session;
    }

    private interface GestureHandler {
        boolean handle(MotionEvent event);
    }

    static class SingleTouchHandler implements GestureHandler {
        /**
         * Static and shared by all SingleTouchHandler instances; each constructor replaces it, and
         * the context argument is not used.
         */
        private static SessionConfig session;

        public SingleTouchHandler(final Context context, SessionConfig session) {
            SingleTouchHandler.session = session;
        }

        @Override
        public boolean handle(MotionEvent motionEvent) {
            // If consumesTouch is true for the first pointer, the whole event stays local and
            // nothing is sent or mapped, except that an up or cancel still releases its pointers.
            int maskedAction = motionEvent.getActionMasked();
            if (maskedAction != MotionEvent.ACTION_UP && maskedAction != MotionEvent.ACTION_POINTER_UP
                    && maskedAction != MotionEvent.ACTION_CANCEL
                    && session.getViewState().consumesTouch(motionEvent.getX(), motionEvent.getY())) {
                return true;
            }
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    onPointerDown(motionEvent);
                    break;
                case MotionEvent.ACTION_MOVE:
                    onPointerMove(motionEvent);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    onPointerUp(motionEvent);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel logs and releases the slots of mapped pointers.
                    logger.error("CANCEL actionIndex:{}, pointerId:{}, pointerIndex:{}", motionEvent.getActionIndex(), motionEvent.getPointerId(motionEvent.getActionIndex()), motionEvent.findPointerIndex(motionEvent.getPointerId(motionEvent.getActionIndex())));
                    onCancel(motionEvent);
                    break;
            }
            return true;
        }
    }

    static class TouchGestureDetector implements GestureHandler {
        /**
         * Static like the single-touch one; ZoomHandler also reads it to get and set the zoom.
         */
        private static SessionConfig session;
        private final int touchSlop;
        /**
         * Squared once so the per-move slop check can compare squared distances without a square
         * root.
         */
        private final int touchSlopSquared;
        private final ZoomHandler zoomHandler;
        private final MessageHandler messageHandler;
        private PointerState state = PointerState.DEFAULT;
        private GestureType gestureType;
        /**
         * Finger span when zoom began; the zoom scale is the current span divided by this. The
         * initial 100 matters only before the first zoom start.
         */
        private float baseDistance = 100;
        /**
         * Static and shared: set once a buffered single-finger down has been sent, so two-finger
         * events stop forming a gesture until an up or cancel clears it.
         */
        private static boolean suppressed = false;
        /**
         * Snapshot taken when the second finger lands, used as the reference for slop and gesture
         * detection; the old one is recycled when replaced.
         */
        private MotionEvent previousDownEvent;


        public TouchGestureDetector(final Context context, SessionConfig session) {
            final ViewConfiguration viewConfig = ViewConfiguration.get(context);
            touchSlop = viewConfig.getScaledTouchSlop();
            touchSlopSquared = touchSlop * touchSlop;
            zoomHandler = new ZoomHandler();
            messageHandler = new MessageHandler();
            TouchGestureDetector.session = session;
        }

        @Override
        public boolean handle(MotionEvent event) {
            // Works on a copy because the delayed messages below hold the event after this call
            // returns, and the framework may reuse the original.
            MotionEvent motionEvent = MotionEvent.obtain(event);
            int pointerCount = motionEvent.getPointerCount();
            int action = motionEvent.getActionMasked();
            // Position of pointer 0, used for consumesTouch checks and as one end of the zoom
            // span.
            PointF pointF = new PointF(motionEvent.getX(0), motionEvent.getY(0));

            ViewState sessionMenu = session.getViewState();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    if (sessionMenu.consumesTouch(pointF.x, pointF.y)) return true;

                    // A first down is held for 200 ms instead of being sent. If a second finger
                    // lands in that time the down is dropped and a gesture starts; otherwise
                    // message 0 sends it.
                    messageHandler.sendMessageDelayed(messageHandler.obtainMessage(0, motionEvent), 200);
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (pointerCount == 2 && !isSuppressed()) { //two finger
                        // Clears the pending down and any queued moves or ups, so a two-finger
                        // gesture never sends the first finger's touch.
                        messageHandler.removeCallbacksAndMessages(null);
                        setState(PointerState.TWO_POINTERS_DOWN);
                        if (previousDownEvent != null) {
                            previousDownEvent.recycle();
                        }
                        previousDownEvent = MotionEvent.obtain(motionEvent);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    if (pointerCount == 2 && !isSuppressed()) { //two finger
                        if (previousDownEvent != null) {
                            float xMove0 = motionEvent.getX(0) - previousDownEvent.getX(0);
                            float yMove0 = motionEvent.getY(0) - previousDownEvent.getY(0);
                            float xMove1 = motionEvent.getX(1) - previousDownEvent.getX(1);
                            float yMove1 = motionEvent.getY(1) - previousDownEvent.getY(1);
                            float distanceSquared0 = xMove0 * xMove0 + yMove0 * yMove0;
                            float distanceSquared1 = xMove1 * xMove1 + yMove1 * yMove1;
                            // Only the first move past the slop leaves TWO_POINTERS_DOWN. Example
                            // with slop 8 (squared 64): a finger shifted by (6, 6) gives 72 > 64,
                            // so the state becomes TWO_POINTERS_MOVE.
                            if (getState() == PointerState.TWO_POINTERS_DOWN
                                    && (distanceSquared0 > touchSlopSquared || distanceSquared1 > touchSlopSquared)
                                    ) {
                                setState(PointerState.TWO_POINTERS_MOVE);
                            }

                            double span = Math.sqrt((motionEvent.getX(1) - pointF.x) * (motionEvent.getX(1) - pointF.x) + (motionEvent.getY(1) - pointF.y) * (motionEvent.getY(1) - pointF.y));

                            // While in TWO_POINTERS_MOVE, the gesture is detected again on each
                            // move against the snapshot; only ZOOM changes state, so a direction
                            // result keeps detection running.
                            switch (getState()) {
                                case TWO_POINTERS_MOVE: //step 1: gesture
                                    gestureType = detectGesture(previousDownEvent, motionEvent);
                                    switch (gestureType) {
                                        case ZOOM:
                                            if (zoomHandler != null) {
                                                setState(PointerState.TWO_POINTERS_ZOOM_MOVE);
                                                zoomHandler.onZoomStart(motionEvent);
                                                // The span at zoom start becomes the base, so the
                                                // first onZoom gets a scale of 1.
                                                baseDistance = (float) span;
                                            }
                                            break;
                                    }
                            }

                            switch (getState()) {
                                //step 2: doing the processing of gesture or continue to process gesture
                                case TWO_POINTERS_ZOOM_MOVE:
                                    if (zoomHandler != null) {
                                        zoomHandler.onZoom(motionEvent, (float) span / baseDistance);
                                    }
                                    break;
                            }

                        }
                    } else {
                        if (sessionMenu.consumesTouch(pointF.x, pointF.y)) return true;
                        // While the first down is still pending, moves are queued behind it with
                        // the same 200 ms delay, so the remote sees the down before the move.
                        if (messageHandler.hasMessages(0)) {
                            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(2, motionEvent), 200);
                        } else {
                            onPointerMove(motionEvent);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // getPointerCount still counts the finger being lifted, so this branch runs
                    // when two fingers become one; the gesture ends and the state resets.
                    if (pointerCount == 2 && !isSuppressed()) { //two finger
                        switch (getState()) {
                            case TWO_POINTERS_SCROLL_MOVE://two finger scrolling is ended
                                break;
                            case TWO_POINTERS_ZOOM_MOVE: //two finger gesture is ended
                                if (zoomHandler != null) {
                                    zoomHandler.onZoomEnd(motionEvent);
                                }
                                break;
                        }
                        setState(PointerState.DEFAULT);
                    } else {
                        // With three or more fingers, or while suppressed, the lifted pointer is
                        // released normally.
                        onPointerUp(motionEvent);
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    // The up is kept local only when nothing was sent for this touch: no down is
                    // pending and pointer 0 is not mapped.
                    if (sessionMenu.consumesTouch(pointF.x, pointF.y) && !messageHandler.hasMessages(0)
                            && !pointerIndices.containsKey(motionEvent.getPointerId(0))) return true;

                    if (messageHandler.hasMessages(0)) {
                        // The down is still pending, so the up is queued after it; a quick tap
                        // thus sends both about 200 ms late.
                        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(1, motionEvent), 200);
                    } else {
                        onPointerUp(motionEvent);
                        // Clearing suppression here lets the next two-finger touch become a
                        // gesture again.
                        setSuppressed(false);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    logger.error("CANCEL actionIndex:{}, pointerId:{}, pointerIndex:{}", motionEvent.getActionIndex(), motionEvent.getPointerId(motionEvent.getActionIndex()), motionEvent.findPointerIndex(motionEvent.getPointerId(motionEvent.getActionIndex())));
                    // Pending down, move and up messages are discarded before mapped pointers are
                    // released.
                    messageHandler.removeCallbacksAndMessages(null);
                    onCancel(motionEvent);
                    setSuppressed(false);
                    setState(PointerState.DEFAULT);
                    break;
            }
            return true;
        }

        private PointerState getState() {
            return state;
        }

        private void setState(PointerState state) {
            logger.trace("state:{}", state);
            this.state = state;
        }

        public static void setSuppressed(boolean set) {
            suppressed = set;
        }

        public static boolean isSuppressed() {
            return suppressed;
        }

        private enum PointerState {
            DEFAULT,
            TWO_POINTERS_DOWN,
            TWO_POINTERS_MOVE,
            TWO_POINTERS_ZOOM_MOVE,
            TWO_POINTERS_SCROLL_MOVE,

            THREE_POINTERS_DOWN,
            THREE_POINTERS_MOVE,
        }

        /**
         * Example: down at (0,0) and (100,0), move to (-20,0) and (120,0). Both fingers moved,
         * downSpan is 100 and moveSpan 140, a change of 40 exceeds a slop of 8, and the dot
         * product is -400, so the result is ZOOM.
         */
        private GestureType detectGesture(MotionEvent down, MotionEvent move) {
            float x0d = down.getX(0);
            float y0d = down.getY(0);
            float x1d = down.getX(1);
            float y1d = down.getY(1);

            float downSpan = (float) Math.sqrt((x1d - x0d) * (x1d - x0d) + (y1d - y0d) * (y1d - y0d));

            float x0m = move.getX(0);
            float y0m = move.getY(0);
            float x1m = move.getX(1);
            float y1m = move.getY(1);

            float xMove0 = x0m - x0d;
            float yMove0 = y0m - y0d;
            float xMove1 = x1m - x1d;
            float yMove1 = y1m - y1d;

            if (!hasMovement(xMove0, yMove0) || !hasMovement(xMove1, yMove1)) {
                return GestureType.UNKNOWN;
            }

            float moveSpan = (float) Math.sqrt((x1m - x0m) * (x1m - x0m) + (y1m - y0m) * (y1m - y0m));

            //Step 1: detect zoom
            if (Math.abs(moveSpan - downSpan) > touchSlop) {
                // The dot product of the two movements is zero or negative when the fingers move
                // apart or in opposite directions, as in a pinch.
                if ((xMove0 * xMove1 + yMove0 * yMove1) <= 0) {
                    return GestureType.ZOOM;
                }
            }

            GestureType dir = GestureType.UNKNOWN;
            //Step 2: detect two-finger direction
            if ((xMove0 * xMove1 + yMove0 * yMove1) >= 0) {
                if (Math.abs(yMove1) >= Math.abs(xMove1)) {
                    // UP when pointer 1's y did not decrease, DOWN when it decreased; equal axis
                    // movement is tested on the vertical axis.
                    dir = (y1m >= y1d) ? GestureType.UP : GestureType.DOWN;
                } else {
                    dir = (x1m >= x1d) ? GestureType.RIGHT : GestureType.LEFT;
                }
            }

            return dir;
        }

        private boolean hasMovement(float xMove, float yMove) {
            return xMove != 0 || yMove != 0;
        }

        private static class ZoomHandler implements ZoomListener {
            /**
             * Natural log of 2, so dividing by it turns a natural log into log base 2.
             */
            private final double logScale = Math.log(2.0);
            private final PointF center = new PointF();
            private float startZoom;

            @Override
            public void onZoomStart(MotionEvent event) {

                // Zoom is anchored at the fingers' midpoint at start, and the starting zoom is
                // captured so each onZoom sets an absolute level instead of adding up changes.
                center.x = (event.getX(0) + event.getX(1)) / 2.0f;
                center.y = (event.getY(0) + event.getY(1)) / 2.0f;
                startZoom = session.getViewState().getZoom();
            }

            @Override
            public void onZoom(MotionEvent event, float scaleFactor) {
                try {
                    // Zoom changes by 1.5 for each doubling of the span: a scale of 2 gives +1.5,
                    // 0.5 gives -1.5, and 1 gives 0, which the threshold skips.
                    float deltaZoom = (float) (Math.log(scaleFactor) / logScale * 1.5);
                    if (Math.abs(deltaZoom) > 0.001) {
                        session.setZoom(startZoom + deltaZoom, center.x, center.y);
                    }
                } catch (Exception e) {
                    logger.error("onZooming exception:\n", e);
                }
            }

            @Override
            public void onZoomEnd(MotionEvent event) {

            }
        }

        private static class MessageHandler extends Handler {
            /**
             * The no-argument Handler binds to the looper of the constructing thread, so buffered
             * touches are handled on the thread that built the detector.
             */
            MessageHandler() {
            }

            @Override
            public void handleMessage(Message msg) {
                MotionEvent motionEvent = null;
                if (msg.obj != null && msg.obj instanceof MotionEvent) {
                    motionEvent = (MotionEvent) msg.obj;
                }
                if (motionEvent == null) {
                    return;
                }
                // Message 0 sends the buffered down and sets suppressed, 1 sends the buffered up
                // and clears it, and 2 sends a buffered move.
                switch (msg.what) {
                    case 0:
                        TouchGestureDetector.setSuppressed(true);
                        onPointerDown(motionEvent);
                        break;
                    case 1:
                        TouchGestureDetector.setSuppressed(false);
                        onPointerUp(motionEvent);
                        break;
                    case 2:
                        onPointerMove(motionEvent);
                        break;

                    default:
                        throw new RuntimeException("Unknown message " + msg);
                }
            }
        }

    }
}
