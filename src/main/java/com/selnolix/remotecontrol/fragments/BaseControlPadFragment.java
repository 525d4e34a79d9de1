/*
 * Binds a remote-control pad's on-screen buttons to key codes and launch actions, and can turn
 * device motion into relative pointer moves. onCreate picks the motion sensors only if
 * mFlymouseEnabled is already true when it runs, and onViewCreated then wires the buttons. The
 * fly-mouse button toggles FlyMouseListener.start/stop, which registers the sensors, turns the
 * select button into a press/release button and sends enable/disable key codes. Sensor events
 * become relative moves through sendPoint. connectionChanged stops sensing on the UI thread once
 * the state is anything but CONNECTED.
 */
package com.selnolix.remotecontrol.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnolix.aremote.R;
import com.selnolix.remotecontrol.RcConsts;
import com.selnolix.remotecontrol.connection.ConnectionHandler;
import com.selnolix.remotecontrol.listeners.ButtonTouchListener;
import com.selnolix.remotecontrol.listeners.HapticListener;

public abstract class BaseControlPadFragment extends BaseControlFragment {
    private static final String TAG = "JoyStickActivity";
    /**
     * Written on the caller's thread and read later by the runnable posted to the UI thread, so
     * that runnable sees the latest state, not the one passed with its own call.
     */
    private ConnectionHandler.ConnectionState mConnectionStatus;
    /**
     * Null unless fly mouse was enabled at onCreate; the fly-mouse button only gets a touch
     * listener when mRotationSensor is non-null, which onCreate allows only on the path that also
     * creates this listener.
     */
    protected FlyMouseListener mFlyMouseListener;
    /**
     * Non-null also selects the accelerometer's role: it only gates rotation moves instead of
     * driving the pointer.
     */
    private Sensor mRotationSensor = null;
    protected boolean mFlymouseEnabled = false;
    private Sensor mAccelerometerSensor = null;
    /**
     * Per-axis dead zone on angle change per event; 0.0009 is zeroed, 0.001 passes.
     */
    private static final float MIN_ROTATION_MOTION_THREASHOLD = 0.001f;
    /**
     * Per-axis dead zone on accelerometer readings after the Y offset; 0.7 is zeroed, 0.8 passes.
     */
    private static final float MIN_ACCELEROMETER_MOTION_THREASHOLD  = 0.8f;
    /**
     * Scale from angle change to move units: 0.01 × 1100 × speed 1.0 gives 11.
     */
    private static final float NORMELIZE_GYRO_SPEED = 1100;
    /**
     * Negative, so tilt direction is inverted: a reading of 2 gives a move of -10 at speed 1.0.
     */
    private static final float NORMELIZE_EXELOMETER_SPEED = -5.0f;

    private static final float DEFAULT_MOUSE_SPEED = 1.0f;
    private SensorManager mSensorManager;
    private Activity mActivity = null;
    /**
     * Set by a sent press and cleared by a sent release; sendPress uses it to drop duplicate
     * presses and unmatched releases.
     */
    private boolean mFlyMouseButtonPressed;
    /**
     * True only after a start that actually registered a sensor; cleared on every stop.
     */
    protected boolean mFlymouseStarted = false;
    // add user feedback when a button is pressed
    private HapticListener mHapticListener = new HapticListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mFlyMouseButtonPressed = false;
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        // Sensors are chosen only here, so changing mFlymouseEnabled after onCreate adds no
        // sensors or listener.
        if (mFlymouseEnabled) {
            // Gyroscope presence is the test, but the rotation vector sensor is what gets stored;
            // getDefaultSensor returns null when a type is absent, so mRotationSensor can still be
            // null.
            if (mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            } else {
                Log.d(TAG, "onCreate this device does not support a Gyro");
                mRotationSensor = null;
                mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
            mFlyMouseListener = new FlyMouseListener(DEFAULT_MOUSE_SPEED);
        }
        else {
            mRotationSensor = null;
            mAccelerometerSensor = null;
            mFlyMouseListener = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setButtons(view);
    }

    /**
     * Common, D-pad and launch buttons are set in that order; the D-pad step reads the sensor
     * state chosen in onCreate to decide the fly-mouse button's visibility.
     */
    public void setButtons(View view) {
        setupCommonButtons(view);
        setupDpadButtons(view);
        setupComigoButtons(view);
    }

    /*
     * Sets up the info button and the launch buttons
     */
    private void setupComigoButtons(final View view) {
        safeOnTouchSetter(view, R.id.launch_info_button, new ButtonTouchListener(KeyEvent.KEYCODE_F1, this, true));
        safeOnClickSetter(view, R.id.launch_menu_button);
        safeOnClickSetter(view, R.id.launch_login_button);
        safeOnClickSetter(view, R.id.launch_bar_button);
        safeOnClickSetter(view, R.id.launch_social_button);
    }

    /**
     * Returns whether a listener was attached; a null root or an id missing from the layout is
     * skipped, so a layout may omit any of these buttons. Callers ignore the result.
     */
    private boolean safeOnTouchSetter(final View view, final int id, final ButtonTouchListener listener) {
        if (view != null) {
            final View child = view.findViewById(id);
            if (child != null) {
                child.setOnTouchListener(listener);
                return true;
            }
        }
        return false;
    }

    /**
     * Attaches the shared click listener, which maps the id to an action, plus the haptic touch
     * listener on the same view.
     */
    private boolean safeOnClickSetter(final View view, final int id) {
        if (view != null) {
            final View child = view.findViewById(id);
            if (child != null) {
                child.setOnClickListener(listener);
                child.setOnTouchListener(mHapticListener);
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up the back and home buttons
     *
     * @param view
     */
    private void setupCommonButtons(View view) {
        safeOnTouchSetter(view, R.id.back, new ButtonTouchListener(KeyEvent.KEYCODE_BACK, this, true));
        safeOnTouchSetter(view, R.id.home, new ButtonTouchListener(KeyEvent.KEYCODE_HOME, this, true));
    }

    private void setupDpadButtons(View view) {
        safeOnTouchSetter(view, R.id.select, new ButtonTouchListener(KeyEvent.KEYCODE_ENTER, this, true));
        safeOnTouchSetter(view, R.id.up, new ButtonTouchListener(KeyEvent.KEYCODE_DPAD_UP,this));
        safeOnTouchSetter(view, R.id.down, new ButtonTouchListener(KeyEvent.KEYCODE_DPAD_DOWN, this));
        safeOnTouchSetter(view, R.id.left, new ButtonTouchListener(KeyEvent.KEYCODE_DPAD_LEFT, this));
        safeOnTouchSetter(view, R.id.right, new ButtonTouchListener(KeyEvent.KEYCODE_DPAD_RIGHT, this));
        // INVISIBLE keeps the button's layout space; it stays hidden unless a rotation sensor was
        // found and fly mouse is enabled.
        TextView button = (TextView) view.findViewById(R.id.fly_mouse_button);
        if (button != null) {
            if (mRotationSensor != null && mFlymouseEnabled) { 
                button.setOnTouchListener(new ButtonFlyMouseTouchListener());
               }else
                button.setVisibility(View.INVISIBLE);
        }
        
    }

    /**
     * The int cast truncates toward zero, so 1.1 becomes 1 and -0.9 becomes 0.
     */
    private void sendRelativeMove(float x, float y) {
        Point point = new Point((int) x, (int) y);
        // 2 = relative move
        sendPoint(point, 2);
    }

    // 0 = button down, 1 = button up
    private void sendPress(int isDown) {
        // A second press while one is held, or a release with none held, returns without sending,
        // so a release from stop() reaches the connection only after a real press.
        if (isDown == 0 && mFlyMouseButtonPressed) {
            return;
        }
        if (isDown == 1 && !mFlyMouseButtonPressed) {
            return;
        }

        if(isDown == 0) {
            mFlyMouseButtonPressed = true;
        }
        else{
            mFlyMouseButtonPressed = false;
        }            
        // Press and release carry no position; only the flags value 0 or 1 differs.
        Point point = new Point(0, 0);
        sendPoint(point, isDown);
    }

    private void sendMouseEnableMsg(boolean enable) {
        // Enable and disable go out as key codes 2 and 1 through the normal key path.
        sendKeyCode(enable ? 2 : 1);
    }

    /**
     * One listener serves both sensors; onSensorChanged branches on the event's sensor type, so
     * each registered sensor drives a different path.
     */
    protected class FlyMouseListener implements SensorEventListener {
        private float[] mPrevAttitude = new float[4];
        final float alpha = 0.8f;
        private boolean mSensing;
        private float mMouseSpeed;
        private float[] mPrevRotation;
        /**
         * Events still to skip after start(); start sets both counters to 1, so the first rotation
         * event only seeds mPrevRotation and the first accelerometer event sends nothing.
         */
        private int mFirstMoves;
        private int mFirstMovesA;
        /**
         * Set by the accelerometer path while the device is nearly still; it mutes rotation sends,
         * but mPrevRotation still updates.
         */
        private boolean mFilterRotation;
        private float mPrevAccX;
        private float mPrevAccY;
        private float mPrevAccZ;

        public FlyMouseListener(float mouseSpeed) {
            this.mMouseSpeed = mouseSpeed;
            mSensing = false;

            // Identity 4x4 matrix as a starting reference; since start() skips the first rotation
            // event, neither this nor a matrix left from an earlier session produces a move.
            mPrevRotation = new float[16];
            mPrevRotation[0] = 1.0f;
            mPrevRotation[5] = 1.0f;
            mPrevRotation[10] = 1.0f;
            mPrevRotation[15] = 1.0f;
        }

        public boolean isSensing() {
            return mSensing;
        }

        public void setMouseSpeed(float value) {
            this.mMouseSpeed = value;
        }

        @Override
        public void onAccuracyChanged(Sensor arg0, int arg1) {
        }
               
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

                float[] currRotation = new float[16];
                float[] angleChange = new float[3];

                // The 16-element array holds a 4x4 matrix; getAngleChange gives index 0 as
                // rotation about z (sent as x) and index 1 as rotation about x (sent as y).
                SensorManager.getRotationMatrixFromVector(currRotation, event.values);

                if (mFirstMoves > 0) {
                    mFirstMoves--;
                } else {

                        SensorManager.getAngleChange(angleChange, currRotation, mPrevRotation);
                        if (Math.abs(angleChange[0]) < MIN_ROTATION_MOTION_THREASHOLD){
                            angleChange[0] = 0;
                        }
                        if (Math.abs(angleChange[1]) < MIN_ROTATION_MOTION_THREASHOLD){
                            angleChange[1] = 0;
                        }
                        
                        // Example at speed 1.0: angle changes 0.005 and 0.0004 become 0.005 and 0,
                        // giving a move of (5.5, 0), sent as (5, 0).
                        if(!mFilterRotation && (angleChange[0] != 0 || angleChange[1] != 0))
                            sendRelativeMove(angleChange[0] * NORMELIZE_GYRO_SPEED * mMouseSpeed, angleChange[1] * NORMELIZE_GYRO_SPEED * mMouseSpeed);
                }
                // Updated on every rotation event, including skipped and muted ones, so motion
                // during a muted stretch is dropped rather than sent later in a burst.
                mPrevRotation = currRotation;
            } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Accelerometer-only mode: tilt itself sets the move size each event. Example:
                // accX 2.0 gives -10; accX 0.5 falls in the dead zone.
                if (mRotationSensor == null) {
                    float accX = event.values[0];
                    float accY = event.values[1];
                    // The -4 offset applies before the dead zone, so a reading near 4 sends
                    // nothing and a reading of 0 sends y = 20 px per event.
                    accY = accY - 4;
                    if (Math.abs(accX) < MIN_ACCELEROMETER_MOTION_THREASHOLD) accX = 0;
                    if (Math.abs(accY) < MIN_ACCELEROMETER_MOTION_THREASHOLD) accY = 0;
                    // The skipped first event stores nothing in this mode; each reading is used on
                    // its own.
                    if (mFirstMovesA > 0) {
                        mFirstMovesA--;
                    } else {
                        if (accX != 0 || accY != 0) {
                            sendRelativeMove(accX * NORMELIZE_EXELOMETER_SPEED * mMouseSpeed, accY * NORMELIZE_EXELOMETER_SPEED * mMouseSpeed);
                        }
                    }
                }
                else{
                    // Rotation-sensor mode: the accelerometer only decides whether rotation moves
                    // are muted.
                    float accX = event.values[0];
                    float accY = event.values[1];
                    float accZ = event.values[2];

                    // The first event after start is not compared, but its values are stored
                    // below, so the first difference is taken against a fresh reading rather than
                    // one from a previous session.
                    if (mFirstMovesA > 0) {
                        mFirstMovesA--;
                    } else {
                        // ignore rotation while the device is nearly still
                        float diffX  = Math.abs(mPrevAccX - accX);
                        float diffY = Math.abs(mPrevAccY - accY);
                        float diffZ = Math.abs(mPrevAccZ - accZ);
                        // Magnitude of change between consecutive accelerometer readings. Below
                        // 0.11 m/s² the rotation path is muted.
                        float sqrtDiff = (float)Math.sqrt(diffX*diffX+diffY*diffY+diffZ*diffZ);
                        // Example: diffs of 0.05 on each axis give sqrt(0.0075) ≈ 0.087, below
                        // 0.11, so rotation is muted.
                        if(sqrtDiff  < .11)
                        {
                            mFilterRotation = true;
                        }
                        else
                            mFilterRotation = false;
                        
                    }

                    mPrevAccX = accX;
                    mPrevAccY = accY;
                    mPrevAccZ = accZ;
           
                }
            }
        }

        /**
         * Skip counters are reset before registering so the first events of either sensor are
         * skipped; if no sensor exists mSensing ends false.
         */
        public void start() {
            mSensing = true;
            mFirstMoves = 1;
            mFirstMovesA = 1;
            
            if (mRotationSensor != null) {
                mSensorManager.registerListener(this, mRotationSensor, SensorManager.SENSOR_DELAY_GAME);
                if (mAccelerometerSensor != null) {
                    mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
                }
                mSensing = true;
            } else if (mAccelerometerSensor != null) {
                mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
            } else {
                mSensing = false;
            }
            // Sent whether or not a sensor was registered.
            sendMouseEnableMsg(true);
            if (mSensing) {
                // Select is found through the activity and the fly-mouse button through the
                // fragment view, with no null checks, so both must exist whenever start() reaches
                // here.
                Button buttonSel = (Button) mActivity.findViewById(R.id.select);
                buttonSel.setBackgroundResource(getjoystickLeftClickResourceId());
                buttonSel.setOnTouchListener(new ButtonFlymouseSelectorListner());
                TextView button = (TextView) getView().findViewById(R.id.fly_mouse_button);
                button.setPressed(true);
            }
        }

        /**
         * Unregisters this listener from every sensor, sends a release only if a press is held,
         * clears the skip counters, sends the disable code and puts the select button back to its
         * ENTER key listener and OK drawable.
         */
        public void stop() {
            mSensing = false;
            mSensorManager.unregisterListener(this);
            sendPress(1);
            mFirstMovesA = 0;
            mFirstMoves = 0;
            sendMouseEnableMsg(false);
            Button buttonSel = (Button) mActivity.findViewById(R.id.select);
            buttonSel.setBackgroundResource(getjoystickOkClickResourceId());
            buttonSel.setOnTouchListener(new ButtonTouchListener(KeyEvent.KEYCODE_ENTER,
                    BaseControlPadFragment.this));
            TextView button = (TextView) getView().findViewById(R.id.fly_mouse_button);
            button.setPressed(false);
        }
    }

    /**
     * Drawable resource for the select button in normal D-pad mode, applied by stop().
     */
    public abstract int getjoystickOkClickResourceId();

    /**
     * Drawable resource for the select button while it acts as a press button, applied by start().
     */
    public abstract int getjoystickLeftClickResourceId();

    public void connectionChanged(boolean success, ConnectionHandler.ConnectionState cs) {
        mConnectionStatus = cs;
        // stop() touches views, so the check runs on the UI thread; it stops only a listener that
        // is actually sensing.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConnectionStatus != ConnectionHandler.ConnectionState.CONNECTED) {
                    if(mFlyMouseListener != null && mFlyMouseListener.isSensing())
                    {
                        mFlyMouseListener.stop();
                        mFlymouseStarted = false;
                    }
                }
            }
        });
    }

    /**
     * While fly mouse runs, the select button sends press on down and release on up or cancel;
     * returning false lets the button's own touch handling still run.
     */
    private class ButtonFlymouseSelectorListner implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                sendPress(0);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                sendPress(1);
            }
            return false;
        }

    }

    /**
     * Toggles on ACTION_DOWN only and consumes every event; mFlymouseStarted becomes true only
     * when start() really began sensing.
     */
    private class ButtonFlyMouseTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Button button = (Button) mActivity.findViewById(R.id.select);
                if (mFlyMouseListener.isSensing()) {
                    mFlyMouseListener.stop();
                    mFlymouseStarted = false;
                } else {                    
                    mFlyMouseListener.start();                             
                    if(mFlyMouseListener.isSensing())
                        mFlymouseStarted = true;
                }
            }
            return true;
        }
    }

    /**
     * OnClickListener for all the contols to launch remote ui
     */
    private View.OnClickListener listener = new View.OnClickListener(){
        // Any id other than the four launch buttons falls through and sends nothing.
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if ( id == R.id.launch_menu_button) {
                sendAction(RcConsts.CTL_START_MENU);
            } else if (id == R.id.launch_login_button) {
                sendAction(RcConsts.CTL_START_USERS);
            } else if ( id == R.id.launch_bar_button) {
                sendAction(RcConsts.CTL_START_NOTIF);
            } else if (id == R.id.launch_social_button) {
                sendAction(RcConsts.CTL_START_SOCIAL);
            }

        }
    };

}
