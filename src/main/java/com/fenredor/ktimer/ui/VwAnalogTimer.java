/*
 * Draws a round timer dial and lets the user set the time by dragging a finger around its ring. A
 * touch becomes a fraction of a turn, which is scaled by the current dial's threshold, rounded to
 * its snap and passed to the timer controller. Crossing twelve o'clock asks the host to switch to
 * the next or previous dial. State events from the controller's event bus update the shown time,
 * the theme and the looping animations, while setScale plays fades and a spin when the dial
 * changes. bind must come before events or touches have any effect, since controller and host are
 * null until then.
 */
package com.fenredor.ktimer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.fenredor.ktimer.AppSettings;
import com.fenredor.ktimer.BitmapLoader;
import com.fenredor.ktimer.EventBus;
import com.fenredor.ktimer.R;
import com.fenredor.ktimer.TimeRounder;
import com.fenredor.ktimer.TimerController;
import com.fenredor.ktimer.TimerDial;
import com.fenredor.ktimer.animation.AnimationBase;
import com.fenredor.ktimer.animation.AnimationSet;
import com.fenredor.ktimer.animation.ListenerAdapter;
import com.fenredor.ktimer.animation.ValueAnimator2;
import com.fenredor.ktimer.EventBus.TimerEvent;
import com.fenredor.ktimer.EventBus.TimerEventListener;

public final class VwAnalogTimer extends View implements TimerEventListener {

    /**
     * Upper bounds on a dial's thresholdMillis, in ascending order and paired by index with
     * SCALE_STEPS. setMillis takes the step of the first limit the threshold is below, and
     * Long.MAX_VALUE as the last entry catches the largest thresholds.
     */
    private static final long SCALE_LIMITS[] = { 240000L, 1320000L, 3300000L, 7200000L, Long.MAX_VALUE };

    /**
     * Rounding step in milliseconds for the major value, one per SCALE_LIMITS entry; both arrays
     * must keep the same length.
     */
    private static final long SCALE_STEPS[] = { 500L, 1000L, 5000L, 15000L, 60000L };

    /**
     * The three event kinds this view registers for and unregisters from; onEvent returns at once
     * for any other kind.
     */
    private static final TimerEvent STATE_KEYS[] = {
            TimerEvent.STATE_MILLIS,
            TimerEvent.STATE_RUNS,
            TimerEvent.STATE_THEMING
    };

    /**
     * Each constructor builds the renderer before initFace, which uses it, and starts hidden and
     * unpaused, so nothing draws until setVisible(true).
     */
    public VwAnalogTimer(Context context)
    {
        super(context);
        drawer = new TimerRenderer(this);
        visible = false;
        paused = false;
        initFace(null, 0);
    }

    public VwAnalogTimer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        drawer = new TimerRenderer(this);
        visible = false;
        paused = false;
        initFace(attrs, 0);
    }

    public VwAnalogTimer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        drawer = new TimerRenderer(this);
        visible = false;
        paused = false;
        initFace(attrs, defStyle);
    }

    /**
     * Ends a drag by forgetting the tracked pointer and setting lastStep to -1, so the next drag
     * always applies its first step. It also hides the handle and sets zone 0, so the first touch
     * of the next drag cannot trigger a scale switch.
     */
    private void resetTouch()
    {
        activePointer = -1;
        lastStep = -1L;
        drawer.setShowHandle(false);
        zone = 0;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Turns a touch point, given relative to the view centre with y pointing down, into a timer
     * value and, when the controller allows starting, configures the current tab with it.
     */
    private void handleTouch(float x, float y)
    {
        // fraction of a full turn, clockwise from twelve o'clock
        double turn = (3.141592653589793D - Math.atan2(x, y)) / 6.283185307179586D;
        // Zone 1 is the first quarter turn (twelve to three), zone 2 the last (nine to twelve) and
        // zone 0 the rest. For example, straight right gives atan2(1, 0) = π/2, so turn is 0.25
        // and the zone is 0. Passing from zone 2 to zone 1 is a clockwise pass over twelve.
        int newZone;
        if(turn < 0.25D)
            newZone = 1;
        else
        if(turn > 0.75D)
            newZone = 2;
        else
            newZone = 0;
        // crossing twelve o'clock switches to the next or previous scale
        if(zone == 2 && newZone == 1)
        {
            // -1 means there is no dial in that direction, and then nothing is selected.
            int next = scale.nextIndex();
            if(next != -1)
                host.selectScale(next);
            Log.v("", (new StringBuilder()).append("handleTouch: next scale - if any - next=").append(next).toString());
        } else
        if(zone == 1 && newZone == 2)
        {
            int prev = scale.previousIndex();
            if(prev != -1)
                host.selectScale(prev);
            Log.v("", (new StringBuilder()).append("handleTouch: previous scale - if any - prev=").append(prev).toString());
        }
        zone = newZone;
        // Example: with thresholdMillis 600000 and a touch at six o'clock (turn 0.5), raw is
        // 300000 before it is rounded to the dial's snap.
        long raw = (long)((double)scale.thresholdMillis * turn);
        long step = TimeRounder.INSTANCE.roundToStep(raw, scale.snap);
        // Only a change of the rounded value reconfigures the controller and redraws, so small
        // moves within one step do no work.
        if(step != lastStep)
        {
            lastStep = step;
            if(runs != null && runs.getState(tabIndex).canStart())
                runs.configure(tabIndex, step, false, null);
            drawer.setShowHandle(true);
            drawer.invalidateAll();
        }
    }

    /**
     * Stores both values and invalidates only the renderer parts whose value actually changed: the
     * gap for the major step, the label for the minor one.
     */
    private void setSteps(long major, long minor)
    {
        long oldMajor = majorStep;
        majorStep = major;
        long oldMinor = minorStep;
        minorStep = minor;
        if(oldMajor != major)
            drawer.invalidateGap();
        if(oldMinor != minor)
            drawer.invalidateLabel();
    }

    /**
     * Takes the first character of the character_hours string resource as the renderer's hour
     * separator, so that string must not be empty.
     */
    private void initFace(AttributeSet attrs, int defStyle)
    {
        drawer.setHourSeparator(getResources().getText(R.string.character_hours).charAt(0));
    }

    /**
     * Built lazily on first need. Alpha swings between 255 and 95 every 400 ms, reversing each
     * cycle without end, and each frame sets the main alpha and redraws only the label.
     */
    private void initPulse()
    {
        pulse = ValueAnimator2.createInt(new int[] {
            255, 95
        }).setDuration(400L);
        pulse.setRepeatCount(ValueAnimator2.REPEAT_INFINITE);
        pulse.setRepeatMode(ValueAnimator2.REPEAT_REVERSE);
        ValueAnimator2.UpdateListener updatelistener = new ValueAnimator2.UpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator2 animator)
            {
                Integer integer = (Integer)animator.getAnimatedValue();
                drawer.setMainAlpha(integer.intValue());
                drawer.invalidateLabel();
            }
        };
        pulse.addUpdateListener(updatelistener);
    }

    /**
     * Both fades run from 255 to 0 in 450 ms. The track fade starts 900 ms after start() and the
     * text fade 225 ms later, so they finish at 1350 ms and 1575 ms.
     */
    private void initFades()
    {
        hourFade = ValueAnimator2.createInt(new int[] {
            255, 0
        }).setDuration(450L);
        minuteFade = ValueAnimator2.createInt(new int[] {
            255, 0
        }).setDuration(450L);
        hourFade.setStartDelay(900L);
        minuteFade.setStartDelay(1125L);
        ValueAnimator2.UpdateListener updatelistener = new ValueAnimator2.UpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator2 animator)
            {
                int value = ((Integer)animator.getAnimatedValue()).intValue();
                // lastValue starts at -1, outside 0..255, so the first frame always applies; later
                // frames with an unchanged integer skip the redraw.
                if(value != lastValue)
                {
                    drawer.setTrackAlpha(value);
                    lastValue = value;
                    drawer.invalidateDisc();
                }
            }

            private int lastValue;

            
            {
                lastValue = -1;
            }
        };
        hourFade.addUpdateListener(updatelistener);
        ValueAnimator2.UpdateListener updatelistener1 = new ValueAnimator2.UpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator2 animator)
            {
                int value = ((Integer)animator.getAnimatedValue()).intValue();
                if(value != lastValue)
                {
                    drawer.setTextAlpha(value);
                    lastValue = value;
                    drawer.invalidateDisc();
                }
            }

            private int lastValue;

            
            {
                lastValue = -1;
            }
        };
        minuteFade.addUpdateListener(updatelistener1);
        ListenerAdapter animationlistener = new ListenerAdapter() {

            // stops the spin once the fade has finished, unless it was cancelled
            @Override
            public void onAnimationEnd(AnimationBase animationbase)
            {
                // onAnimationCancel sets the flag and this method clears it. An end that follows a
                // cancel therefore leaves the spin running, and the next normal end is handled
                // normally again.
                if(!cancelled)
                {
                    if(animations != null)
                        animations.cancel();
                    return;
                } else
                {
                    cancelled = false;
                    return;
                }
            }

            @Override
            public void onAnimationCancel(AnimationBase animationbase)
            {
                cancelled = true;
            }

            boolean cancelled = false;

        };
        minuteFade.addListener(animationlistener);
    }

    private void initSpin()
    {
        // spin is both spinIn's end value and spinOut's start value. It is derived from spinIn's
        // 500 ms duration and a ratio of -360 over 1500 ms, the same turn and duration spinOut
        // uses.
        long spin = SquareInterpolator.distanceFor(500L, SquareInterpolator.safeRatio(-360F, 1500L));
        spinIn = ValueAnimator2.createFloat(0.0F, spin).setDuration(500L);
        spinIn.setInterpolator(new SquareInterpolator());
        // Each spinOut pass lowers the angle by a full 360 from spin and restarts from spin, a
        // whole turn away from its end value; the repeat count adds 3 passes.
        spinOut = ValueAnimator2.createFloat(spin, spin - 360L).setDuration(1500L);
        spinOut.setInterpolator(new LinearInterpolator());
        spinOut.setRepeatCount(3);
        spinOut.setRepeatMode(ValueAnimator2.REPEAT_RESTART);
        ValueAnimator2.UpdateListener updatelistener = new ValueAnimator2.UpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator2 animator)
            {
                Float float1 = (Float)animator.getAnimatedValue();
                drawer.setAngle(float1.floatValue());
                drawer.invalidateDisc();
            }

        };
        // One listener serves both spins, writing the renderer angle and redrawing the disc.
        spinIn.addUpdateListener(updatelistener);
        spinOut.addUpdateListener(updatelistener);
        animations = AnimationSet.create();
        animations.play(spinIn).link(spinOut);
    }

    /**
     * The orbit angle runs from 2π down to 0 radians every 1800 ms at constant speed and restarts
     * without end; each frame invalidates only the orbit.
     */
    private void initSweep()
    {
        sweepLoop = ValueAnimator2.createFloat(6.2831855F, 0.0F);
        sweepLoop.setDuration(1800L);
        sweepLoop.setInterpolator(new LinearInterpolator());
        sweepLoop.setRepeatCount(ValueAnimator2.REPEAT_INFINITE);
        sweepLoop.setRepeatMode(ValueAnimator2.REPEAT_RESTART);
        ValueAnimator2.UpdateListener updatelistener = new ValueAnimator2.UpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator2 animator)
            {
                Float float1 = (Float)animator.getAnimatedValue();
                drawer.setOrbitAngle(float1.floatValue());
                drawer.invalidateOrbit();
            }

        };
        sweepLoop.addUpdateListener(updatelistener);
    }

    /**
     * Stops the looping animators; each is created lazily, so any of them may still be null.
     */
    private void cancelAnimations()
    {
        if(sweepLoop != null)
            sweepLoop.cancel();
        if(spinOut != null)
            spinOut.cancel();
        if(pulse != null)
            pulse.cancel();
    }

    /**
     * Restarts what the current tab's state calls for: the pulse when the timer has finished,
     * otherwise the sweep when it is active. It creates them first if needed and does nothing
     * before bind.
     */
    private void resumeAnimations()
    {
        if(runs != null)
        {
            if(runs.getState(tabIndex).isFinished())
            {
                if(pulse == null)
                    initPulse();
                if(!pulse.isStarted())
                    pulse.start();
            } else
            if(runs.getState(tabIndex).isActive())
            {
                if(sweepLoop == null)
                    initSweep();
                if(!sweepLoop.isStarted())
                    sweepLoop.start();
            }
        }
    }

    /**
     * index must be valid for the array from TimerDial.getAll. With animate, any running fade is
     * cancelled, alphas are reset to 255, and both fades and the spin set start, so track and text
     * fade out while the disc spins. Without animate the alphas go straight to 0.
     */
    void setScale(int index, boolean animate)
    {
        scale = TimerDial.getAll(getContext())[index];
        drawer.setModel(scale);
        if(animate)
        {
            if(hourFade == null)
                initFades();
            else
            {
                hourFade.cancel();
                minuteFade.cancel();
            }
            if(animations == null)
                initSpin();
            drawer.setTrackAlpha(255);
            drawer.setTextAlpha(255);
            if(!hourFade.isStarted())
                hourFade.start();
            if(!minuteFade.isStarted())
                minuteFade.start();
            if(!animations.isRunning())
                animations.start();
        } else
        {
            drawer.setTrackAlpha(0);
            drawer.setTextAlpha(0);
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * For STATE_MILLIS, obj must be a Long; the Integer argument is not read.
     */
    @Override
    public void onEvent(TimerEvent timerevent, Integer integer, Object obj)
    {
        switch(timerevent)
        {
        default:
            return;

        // A value beyond the current dial's threshold asks the host to show the dial that
        // TimerDial.indexFor picks, and then the steps are recomputed. scale must already be set
        // here.
        case STATE_MILLIS:
            long millisValue = ((Long)obj).longValue();
            if(millisValue > scale.thresholdMillis && host != null)
                host.showScale(TimerDial.indexFor(millisValue));
            setMillis(millisValue);
            return;

        // Reattaches the renderer to the theme settings read at this moment.
        case STATE_THEMING:
            BaseMetrics basethemeDescriptor = timerState.getThemeSettings();
            drawer.detach(basethemeDescriptor);
            drawer.attach(basethemeDescriptor);
            return;

        // Pulse and sweep are handled independently. A finished timer pulses, and full alpha is
        // restored when it leaves that state. An active timer sweeps, and the orbit is redrawn
        // once after the sweep stops.
        case STATE_RUNS:
            if(runs != null)
            {
                if(runs.getState(tabIndex).isFinished())
                {
                    if(pulse == null)
                        initPulse();
                    if(!pulse.isStarted())
                        pulse.start();
                } else
                if(pulse != null)
                {
                    pulse.cancel();
                    drawer.setMainAlpha(255);
                }
                if(runs.getState(tabIndex).isActive())
                {
                    if(sweepLoop == null)
                        initSweep();
                    if(!sweepLoop.isStarted())
                        sweepLoop.start();
                } else
                if(sweepLoop != null)
                {
                    sweepLoop.cancel();
                    drawer.invalidateOrbit();
                }
            }
            return;
        }
    }

    /**
     * Needs a host whose controller exists. It stores the tab, controller and theme source, and
     * registers for STATE_KEYS with a null third argument. It then applies the theme and starts
     * the sweep if the timer is already active.
     */
    void bind(AppSettings ctlrtheme, TimerHost timerhost)
    {
        host = timerhost;
        tabIndex = timerhost.getTabIndex();
        runs = timerhost.getController();
        timerState = ctlrtheme;
        stateDispatcher = runs.getEventBus();
        stateDispatcher.addListeners(this, STATE_KEYS, null);
        BaseMetrics basethemeDescriptor = ctlrtheme.getThemeSettings();
        drawer.detach(basethemeDescriptor);
        drawer.attach(basethemeDescriptor);
        if(runs.getState(tabIndex).isActive())
        {
            if(sweepLoop == null)
                initSweep();
            if(!sweepLoop.isStarted())
                sweepLoop.start();
        }
    }

    TimerRenderer getTvDrawer()
    {
        return drawer;
    }

    /**
     * Reported opaque, so the framework may skip drawing what lies behind the view.
     */
    @Override
    public boolean isOpaque()
    {
        return true;
    }

    /**
     * Registration here, and removal in onDetachedFromWindow, pass the tab index as the third
     * argument and only happen once bind has set stateDispatcher.
     */
    @Override
    protected void onAttachedToWindow()
    {
        if(stateDispatcher != null)
            stateDispatcher.addListeners(this, STATE_KEYS, Integer.valueOf(tabIndex));
        super.onAttachedToWindow();
    }

    /**
     * The looping animators are cancelled before the listeners are removed.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        cancelAnimations();
        if(stateDispatcher != null)
            stateDispatcher.removeListeners(this, STATE_KEYS, Integer.valueOf(tabIndex));
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Nothing is drawn until both setVisible(true) and bind. The last argument is true only
        // while the timer is active and the view is not paused.
        if(visible && runs != null)
            drawer.draw(canvas, majorStep, minorStep, scale, runs.getState(tabIndex).isActive() && !paused);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        super.onMeasure(widthSpec, heightSpec);
        // Takes the smaller measured side, caps it at timer_max_size and clears the lowest bit, so
        // the view is square with an even side. For example, 601 by 800 with a larger cap becomes
        // 600 by 600, whose centre falls on a whole pixel.
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int side;
        if(measuredWidth < measuredHeight)
            side = measuredWidth;
        else
            side = measuredHeight;
        float maxSize = getResources().getDimension(R.dimen.timer_max_size);
        int size;
        if((float)side < maxSize)
            size = side;
        else
            size = (int)maxSize;
        // square and of even size
        int evenSize = size & -2;
        setMeasuredDimension(evenSize, evenSize);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Saved so touch handling can measure positions from the centre, width / 2 and height / 2.
        width = w;
        height = h;
        drawer.setSize(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent)
    {
// break label0 is taken only on a cancel during a drag. It skips to the reset below and consumes
// the event.
label0:
        {
            boolean handled = false;
            // Touches are ignored and not consumed unless the view is bound, the tab can start and
            // a dial is set.
            if(runs != null && runs.getState(tabIndex).canStart() && scale != null && motionevent != null)
            {
                int action = motionevent.getAction();
                // As in MotionEvent, the low byte is the action (0 down, 1 up, 2 move, 3 cancel, 5
                // and 6 a further pointer going down or up) and the next byte is the pointer
                // index.
                switch(action & 0xff)
                {
                default:
                    break;

                case 3: // '\003'
                    if(activePointer != -1)
                        break label0;
                    break;

                case 0: // '\0'
                case 5: // '\005'
                    if(activePointer == -1)
                    {
                        // Only one pointer is tracked at a time. A press outside the ring still
                        // returns true, which keeps the gesture's later events coming, so a move
                        // into the ring can be picked up.
                        int index = (0xff00 & action) >> 8;
                        int pointerId = motionevent.getPointerId(index);
                        float x = motionevent.getX(index) - (float)(width / 2);
                        float y = motionevent.getY(index) - (float)(height / 2);
                        if(drawer.isInRing(x, y))
                        {
                            activePointer = pointerId;
                            handleTouch(x, y);
                        }
                        handled = true;
                    }
                    break;

                case 1: // '\001'
                case 6: // '\006'
                    if(activePointer != -1)
                    {
                        int index = (action & 0xff00) >> 8;
                        // A lift of any other pointer is ignored; for the tracked pointer the
                        // final position is applied before the reset.
                        if(motionevent.getPointerId(index) == activePointer)
                        {
                            handleTouch(motionevent.getX(index) - (float)(width / 2), motionevent.getY(index) - (float)(height / 2));
                            resetTouch();
                            handled = true;
                        }
                    }
                    break;

                case 2: // '\002'
                    if(activePointer == -1)
                    {
                        // With no tracked pointer, the first pointer found inside the ring is
                        // adopted, so a drag that began outside starts when it enters the ring.
                        int i = 0;
                        while(i < motionevent.getPointerCount()) 
                        {
                            float x = motionevent.getX(i) - (float)(width / 2);
                            float y = motionevent.getY(i) - (float)(height / 2);
                            if(drawer.isInRing(x, y))
                            {
                                activePointer = motionevent.getPointerId(i);
                                handleTouch(x, y);
                                handled = true;
                                break;
                            }
                            i++;
                        }
                    } else
                    {
                        // findPointerIndex gives -1 once the tracked pointer is gone, and the
                        // range check rejects that.
                        int index = motionevent.findPointerIndex(activePointer);
                        if(index >= 0 && index < motionevent.getPointerCount())
                        {
                            handleTouch(motionevent.getX(index) - (float)(width / 2), motionevent.getY(index) - (float)(height / 2));
                            handled = true;
                        }
                    }
                    break;
                }
            }
            return handled;
        }
        resetTouch();
        return true;
    }

    void setFragmentPaused(boolean isPaused)
    {
        paused = isPaused;
        // On pause the pulse is cancelled and the main alpha restored to 255, so the label is not
        // left dimmed. On resume the looping animation that matches the tab's state is restarted.
        if(isPaused)
        {
            cancelAnimations();
            drawer.pause();
            if(pulse != null)
            {
                pulse.cancel();
                drawer.setMainAlpha(255);
            }
            return;
        } else
        {
            resumeAnimations();
            drawer.resume();
            return;
        }
    }

    void setLoader(BitmapLoader bitmaploader)
    {
        loader = bitmaploader;
    }

    void setMillis(long value)
    {
        millis = value;
        // millis keeps the raw value, while the steps are computed from it clamped to
        // 0..359940000.
        long clamped = value;
        if(value < 0L)
            clamped = 0L;
        if(clamped > 359940000L)
            clamped = 359940000L;
        // the step of the dial grows with the range of the scale
        long step = 1000L;
        // The step is the one paired with the first limit above the dial's threshold. For example,
        // a thresholdMillis of 1000000 is below 1320000, so the step is 1000. Without a dial the
        // step stays 1000.
        if(scale != null)
        {
            for(int i = 0; i < SCALE_LIMITS.length; i++)
            {
                if(scale.thresholdMillis < SCALE_LIMITS[i])
                {
                    step = SCALE_STEPS[i];
                    break;
                }
            }
        }
        // Rounds up to a whole step: 61500 with step 1000 gives 1000 * 62 = 62000, and 0 stays 0.
        long major = step * ((clamped + step - 1L) / step);
        // Example: 3600500 is past the hour limit and becomes 61 whole minutes, 3660000, while
        // 61500 becomes 62000.
        long minor;
        // past an hour round up to whole minutes, else to whole seconds
        if((1000L + clamped) - 1L > 3600000L)
            minor = ((clamped + 60000L) - 1L) / 60000L * 60000L;
        else
            minor = ((clamped + 1000L) - 1L) / 1000L * 1000L;
        setSteps(major, minor);
    }

    /**
     * Hiding cancels the looping animators; showing only requests a redraw, since onDraw checks
     * visible.
     */
    void setVisible(boolean isVisible)
    {
        visible = isVisible;
        if(visible)
            ViewCompat.postInvalidateOnAnimation(this);
        else
            cancelAnimations();
    }

    private EventBus stateDispatcher;
    private long millis = 1L;
    private TimerDial scale;
    /**
     * Rounded values passed to the renderer on each draw, changed only through setSteps.
     */
    private long majorStep = 1000L;
    private long minorStep = 1000L;
    private int height;
    private int width;
    /**
     * Id of the pointer being dragged, or -1 when there is none.
     */
    private int activePointer = -1;
    /**
     * Last rounded value applied by handleTouch; -1 forces the next one through.
     */
    private long lastStep = -1L;
    private int zone;
    private TimerRenderer drawer;
    private AppSettings timerState;
    BitmapLoader loader;
    private int tabIndex;
    private boolean visible;
    private TimerController runs;
    private boolean paused;
    private ValueAnimator2 pulse;
    private ValueAnimator2 spinIn;
    private ValueAnimator2 spinOut;
    private ValueAnimator2 hourFade;
    private ValueAnimator2 minuteFade;
    private ValueAnimator2 sweepLoop;
    private AnimationSet animations;
    private TimerHost host;
}
