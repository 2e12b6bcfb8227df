package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

/**
 * This class detects shake events.
 */
public final class ShakeDetector implements SensorEventListener {

    /** The event listener for this shake detector. */
    private ShakeCallback listener;

    /** This is how the shake sensitive this device is. */
    private int threshold = 6;

    /** This is the target count. If we reach this during shaking we notify the listener. */
    private int shakeCountTarget = 5;

    /** This interval helps to filter out temporary events */
    private int intervalMillis = 100;

    /** The last update. */
    private long lastUpdate;

    /** The number of counted shakes. */
    private int shakeCount;

    /**
     * The gravity estimate starts at zero. Its first samples read most of gravity as acceleration,
     * e.g. 7.84 of 9.8.
     */
    private float[] gravity = { 0.0f, 0.0f, 0.0f };
    private float[] linearAcceleration = { 0.0f, 0.0f, 0.0f };

    /** The android context */
    private Context context;

    /** The application sensor manager */
    private SensorManager sensorManager;

    /**
     * Constructor.
     *
     * @param ctx The context to use.
     * @param listener The listener for shake events.
     */
    public ShakeDetector(Context ctx, ShakeCallback listener) {
        this.context = ctx;
        this.listener = listener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor , int)
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no op
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();

        // Readings less than intervalMillis apart are dropped entirely, so at most about ten per
        // second count, whatever the sensor rate.
        if ((curTime - lastUpdate) >= intervalMillis) {
            lastUpdate = curTime;

            // remove impact of gravity
            final float alpha = (float) 0.8;

            // Each kept sample moves the estimate 20% toward the reading.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            linearAcceleration[0] = event.values[0] - gravity[0];
            linearAcceleration[1] = event.values[1] - gravity[1];
            linearAcceleration[2] = event.values[2] - gravity[2];

            float maxAcceleration = linearAcceleration[0];
            if (linearAcceleration[1] > maxAcceleration) {
                maxAcceleration = linearAcceleration[1];
            }
            // Only the largest component counts. The int cast truncates toward zero, so 5.9
            // becomes 5, which is below a threshold of 6.
            int shake = (int) (linearAcceleration[2] > maxAcceleration ? linearAcceleration[2] : maxAcceleration);

            // below the threshold: let the shake count decay.
            if ((shake >= 0 && shake < this.threshold)) {
                if (shakeCount > 0) {
                    shakeCount--;
                }
            } else {
                // at or above the threshold: count the shake.
                if (shake >= this.threshold) {
                    shakeCount++;
                    // if we have shaken this device enough,
                    // fire an event to the listener.
                    if (shakeCount == shakeCountTarget) {
                        listener.onShake();
                        // reset the shakeCount.
                        this.shakeCount = 0;
                    }
                }
            }
        }
    }

    /**
     * Start the listener to listen for shake events.
     * Be 100% sure to stop the listener at the right time.
     */
    public final void startListening() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // get the correct sensor.
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                // this sensor on this model uses a lower shake count target
                if (sensor.getName().equals("LSM330DLC 3-axis Accelerometer") && Build.MODEL.equals("GT-I9300")) {
                    this.threshold = 5;
                    this.shakeCountTarget = 5;
                } else {
                    this.threshold = 6;
                    this.shakeCountTarget = 6;
                }
                // Must be paired with stopListening, or the listener stays registered.
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    /**
     * Stop the listener.
     */
    public final void stopListening() {
        // Does nothing if startListening never ran.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }
}
