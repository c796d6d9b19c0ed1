/*
 * Drives a breath carbon-monoxide sensor over Bluetooth LE as an app-wide singleton that turns
 * scan, connect, zeroing, recovery and breath-test steps into chains of asynchronous callbacks.
 * Every sensor action goes through the wrapped SmokerlyzerBle object: writes to the on/off
 * characteristic, single reads of the PPM and zeroing characteristics, and a one-second timer
 * between reads. A breath test first runs the recovery check (enable, wait, read, disable, and a
 * 30 second wait with a re-check if the level is above 5 ppm), then re-enables the sensor and
 * polls PPM until readings steady or time runs out. The inConnectProcess flag is set by the
 * connecting tracker and by the zeroing step, and the public sensor operations refuse to run while
 * it is set. The read counter, baseline, stability count and timer are shared by the breath-test
 * loop and the recovery-check loop.
 */
package com.dorrezo.icosdk.ble.v2;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleClient;

import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Smokerlyzer Bluetooth Manager.
 */
public class SmokerlyzerBluetoothLeManager {
    private static final String TAG = SmokerlyzerBluetoothLeManager.class.getSimpleName();
    /**
     * Created lazily by build and kept for the life of the process.
     */
    private static SmokerlyzerBluetoothLeManager bluetoothLeManagerInstance = null;

    public static int CONNECTION_STATE = 0;

    /**
     * In seconds. readPPMLoop reads once a second and counts one per read, so this is also the
     * number of reads before a reading that never steadies ends.
     */
    private final int MAX_READING_TIME = 30;

    private static long lastConnectionTime = 0;

    public interface ReadingComplete {
        void OnComplete(Boolean successfullySound, int ppm, StatusCodeConstants statusCode);
    }

    public interface OperationCallback<T> {
        void onComplete(T object);
    }

    public enum StatusCodeConstants {
        SUCCESS,
        SUCCESS_FAILED_TO_STABILISE,
        ERROR_FAILED_TO_DISABLE_SENSOR,
        ERROR_FAILED_TO_ENABLE_SENSOR,
        ERROR_FAILED_TO_RECOVER_TO_LESS_THAN_5PPM,
        ERROR_ZEROING_REQUIRED,
        ERROR_DEVICE_NOT_READY
    }

    public enum ConnectCodeConstants {
        ZEROING,
        ERROR_SCAN_FAILED,
        ERROR_FAILED_TO_CONNECT,
        ERROR_FAILED_TO_FINALIZE,
        SUCCESS,
        SUCCESS_NEEDS_RECOVERY
    }

    /**
     * Single-byte values written to the on/off characteristic to switch the sensor on or off.
     */
    private final byte[] ENABLE = {1};
    private final byte[] DISABLE = {0};
    private final int BASELINE_READ_RATE = 1;
    /**
     * Half-width of the window around the baseline that counts as steady: with a baseline of 10,
     * readings from 8 to 12 qualify.
     */
    private final int BASELINE_ACCURACY = 2;
    /**
     * Number of in-window reads in a row needed before a breath reading is accepted.
     */
    private final int STABILITY_COUNT = 7;
    /**
     * Reads before this count never add to stability, so the earliest accepted result comes on
     * read 14 (reads 8 through 14).
     */
    private final int MIN_READ_DURATION = 8; //in seconds

    /**
     * Counts reads in both readPPMLoop and recoveryCheckReadLoop; each loop resets it before it
     * starts.
     */
    private int CurrentReadingTime = 0;
    private AtomicInteger stability = new AtomicInteger();
    /**
     * Reference value for the steadiness window; the first read sets it, and any read outside the
     * window replaces it.
     */
    private int baseline;

    private SecondsTimer timer = new SecondsTimer();

    /**
     * Kept in fields so cancelTimers can stop a pending recovery check or recovery wait.
     */
    private CountDownTimer sensorCountdown;
    private CountDownTimer recoveryTimer;

    private Context context;
    private SmokerlyzerBle smokerlyzerBleInstance;
    private Disposable connectionSubscription;
    private Disposable scanningSubscription;
    private Disposable connectingSubscription;
    private Disposable recoveryListenerSubscription;

    private BLECommand smokerlyzerBle;
    private RecoveryListener recoveryListener = new RecoveryListener();

    /**
     * Set while a connection is being made or zeroing is running; enableSensor, disableSensor and
     * the breath-test entry points report ERROR_DEVICE_NOT_READY while it is set.
     */
    private AtomicBoolean inConnectProcess = new AtomicBoolean(false);

    /**
     * Stored so the zeroing chain, which finishes long after scanAndConnect returns, can still
     * report through safeConnectCallback.
     */
    private OperationCallback<ConnectCodeConstants> connectCallback;


    private Handler handler;

    /**
     * Subscribes to the three trackers and the recovery listener once; only the connecting
     * subscription changes state, the other handlers just log.
     */
    private SmokerlyzerBluetoothLeManager(Context context) {
        this.context = context;
        RxBleClient client = RxBleClient.create(context);
        smokerlyzerBleInstance = new SmokerlyzerBle(client);
        smokerlyzerBle = smokerlyzerBleInstance;
        connectionSubscription = smokerlyzerBleInstance.getConnectionTracker().getSubscription().subscribe(this::connectionStateChange);
        scanningSubscription = smokerlyzerBleInstance.getScanTracker().getSubscription().subscribe(this::scanStateChange);
        connectingSubscription = smokerlyzerBleInstance.getConnectingTracker().getSubscription().subscribe(this::connectingStateChange);
        recoveryListenerSubscription = getRecoveryListener().getSubscription().subscribe(this::recoveryStateChange);
    }

    /**
     * Synchronized so concurrent first calls create one instance; the application context is used,
     * and on later calls the context argument is ignored.
     */
    public static synchronized SmokerlyzerBluetoothLeManager build(Context context) {
        if (bluetoothLeManagerInstance == null) {
            bluetoothLeManagerInstance = new SmokerlyzerBluetoothLeManager(context.getApplicationContext());
        }
        return bluetoothLeManagerInstance;
    }

    private void setRecoveryListener(boolean value) {
        recoveryListener.setRecovery(value);
    }

    public BluetoothConnectionTracker getConnectionTracker() {
        return smokerlyzerBleInstance.getConnectionTracker();
    }

    public BluetoothScanTracker getScanTracker() {
        return smokerlyzerBleInstance.getScanTracker();
    }

    public BluetoothConnectingTracker getConnectingTracker() {
        return smokerlyzerBleInstance.getConnectingTracker();
    }

    public RecoveryListener getRecoveryListener() {
        return recoveryListener;
    }

    /**
     * Mirrors the connecting tracker into inConnectProcess so sensor commands are refused while a
     * link is being set up.
     */
    private void connectingStateChange(Boolean connecting) {
        Log.d(TAG, "Connecting state change to " + connecting);
        if (connecting) {
            inConnectProcess.set(true);
        } else {
            inConnectProcess.set(false);
        }
    }

    private void connectionStateChange(Boolean connected) {
        Log.d(TAG, "Connection state change to " + connected);

    }

    private void scanStateChange(Boolean scanning) {
        Log.d(TAG, "Scan state change to " + scanning);
    }

    private void recoveryStateChange(Boolean recovering) {
        Log.d(TAG, "Recovery state changed to " + recovering);
    }

    /**
     * Scan result 0 means connected and moves on to the zeroing check, 1 is a failed scan, and any
     * other value is a failed connect. On the zeroing path the callback can fire twice: ZEROING
     * first, then the final result.
     */
    public void scanAndConnect(String[] filter, OperationCallback<ConnectCodeConstants> callback) {
        connectCallback = callback;
        smokerlyzerBle.scanThenConnect(filter, result -> {
            if (result == 0) {
                handleZeroing();
            } else if (result == 1) {
                callback.onComplete(ConnectCodeConstants.ERROR_SCAN_FAILED);
            } else {
                callback.onComplete(ConnectCodeConstants.ERROR_FAILED_TO_CONNECT);
            }
        });
    }

    public void getFirmwareVersion(OperationCallback<Integer> callback) {
        smokerlyzerBle.read(UUIDConstants.FIRMWARE_VERSION_CHARACTERISTIC, result -> callback.onComplete(ByteUtils.uInt(result)));
    }

    public void getDeviceName(OperationCallback<String> callback) {
        callback.onComplete(smokerlyzerBle.getConnectedDeviceName());
    }

    public void getIsConnected(OperationCallback<Boolean> callback) {
        callback.onComplete(smokerlyzerBle.isConnected());
    }

    public void getSerialNumber(OperationCallback<String> callback) {
        // Decodes the bytes with the platform default charset.
        smokerlyzerBle.read(UUIDConstants.SERIAL_CHARACTERISTIC, result -> callback.onComplete(new String(result)));
    }

    public void getUsage(OperationCallback<Integer> callback) {
        smokerlyzerBle.read(UUIDConstants.USAGES_COUNT_CHARACTERISTIC, result -> callback.onComplete(ByteUtils.uInt(result)));
    }

    public void getBatteryReading(OperationCallback<Integer> callback) {
        smokerlyzerBle.read(UUIDConstants.BATTERY_CHARACTERISTIC, result -> callback.onComplete(ByteUtils.uInt(result)));
    }

    /**
     * Clears the connect flag as well, so sensor commands are not left blocked after a connect
     * that ends early.
     */
    public void disconnect() {
        smokerlyzerBle.disconnect();
        inConnectProcess.set(false);
    }

    /**
     * Performs Cleanup for (connecting)Subscription & Timers
     */
    public void dispose() {
        if (connectingSubscription != null) {
            connectingSubscription.dispose();
        }
        if (scanningSubscription != null) {
            scanningSubscription.dispose();
        }
        if (connectionSubscription != null) {
            connectionSubscription.dispose();
        }

        if (recoveryListenerSubscription != null) {
            recoveryListenerSubscription.dispose();
        }

        cancelTimers();
    }

    /**
     * Runs the recovery check first and starts the reading only if that check reports SUCCESS.
     */
    public void startBreathTest(ReadingComplete callback) {
        evaluateDeviceState(MAX_READING_TIME, callback);
    }

    public void startBreathTestNoRecovery(ReadingComplete callback) {
        if (inConnectProcess.get()) {
            callback.OnComplete(false, 0, StatusCodeConstants.ERROR_DEVICE_NOT_READY);
            return;
        }

        startReading(MAX_READING_TIME, callback);
    }

    /**
     * Chain: enable, wait and read (checkDeviceRecoveryState), then disable. If the last check
     * reading is above 5 ppm, it flags recovery, waits 30 s, then enables, checks and disables
     * again. If the level is still above 5 it reports ERROR_FAILED_TO_RECOVER_TO_LESS_THAN_5PPM
     * and disconnects; otherwise it reports SUCCESS with the latest ppm. Example: first check 9
     * ppm, second 3 ppm gives SUCCESS with 3.
     */
    public void handleRecovery(ReadingComplete callback) {
        if (inConnectProcess.get()) {
            callback.OnComplete(false, 0, StatusCodeConstants.ERROR_DEVICE_NOT_READY);
            return;
        }

        enableSensor((statusCode) -> {
            if (statusCode == StatusCodeConstants.SUCCESS) {
                checkDeviceRecoveryState((result, checkPPM, statusCheck) -> {
                    // A true result here means the reading was above 5 ppm, so recovery is needed.
                    if (result) {
                        disableSensor((disableStatusCode) -> {
                            if (disableStatusCode == StatusCodeConstants.SUCCESS) {
                                setRecoveryListener(true);
                                recovery((recoveryComplete) -> {
                                    Log.d(TAG, "Recovery Complete");
                                    enableSensor((statusCode2) -> {
                                        if (statusCode2 == StatusCodeConstants.SUCCESS) {
                                            checkDeviceRecoveryState((recoveryResult, recoveryPPM, statusCheck2) -> {
                                                Log.d(TAG, "Final recovery ppm result = " + recoveryPPM);
                                                disableSensor((disableStatusCode2) -> {
                                                    if (disableStatusCode2 == StatusCodeConstants.SUCCESS) {
                                                        if (recoveryResult) {
                                                            callback.OnComplete(false, recoveryPPM, StatusCodeConstants.ERROR_FAILED_TO_RECOVER_TO_LESS_THAN_5PPM);
                                                            disconnect();
                                                        } else {
                                                            callback.OnComplete(true, recoveryPPM, StatusCodeConstants.SUCCESS);
                                                        }
                                                    } else {
                                                        callback.OnComplete(false, checkPPM, disableStatusCode2);
                                                    }
                                                    // Cleared after the final disable whatever the
                                                    // outcome, so listeners see recovery end on every
                                                    // path.
                                                    setRecoveryListener(false);
                                                });
                                            });
                                        } else {
                                            callback.OnComplete(false, 0, statusCode2);
                                            setRecoveryListener(false);
                                        }
                                    });
                                });
                            } else {
                                callback.OnComplete(false, 0, disableStatusCode);
                                setRecoveryListener(false);
                            }
                        });
                    } else {
                        disableSensor((disableStatusCode) -> {
                            if (disableStatusCode == StatusCodeConstants.SUCCESS) {
                                callback.OnComplete(true, checkPPM, StatusCodeConstants.SUCCESS);
                            } else {
                                callback.OnComplete(false, checkPPM, disableStatusCode);
                            }
                            setRecoveryListener(false);
                        });
                    }
                });
            } else {
                callback.OnComplete(false, 0, statusCode);
                setRecoveryListener(false);
            }
        });
    }

    /**
     * Cancelling the recovery timer means its onFinish never runs, so a handleRecovery chain
     * waiting on it never calls back.
     */
    private void cancelTimers() {
        if (recoveryTimer != null) {
            recoveryTimer.cancel();
        }

        if (sensorCountdown != null) {
            sensorCountdown.cancel();
        }

        timer.clear();
    }

    /**
     * Each tick reads PPM once and adds one to CurrentReadingTime. A read counts toward stability
     * only if it lies within plus or minus 2 of the baseline and at least 8 reads have passed; any
     * other read becomes the new baseline and resets stability. Example: baseline 10, then 11, 12,
     * 9 count, but 13 resets the baseline to 13.
     */
    private void readPPMLoop(int duration, ReadingComplete callback) {
        timer.setTime(BASELINE_READ_RATE, () -> {
            smokerlyzerBle.read(UUIDConstants.PPM_CHARACTERISTIC, result -> {
                int reading = ByteUtils.uInt(result);
                Log.d(TAG, "reading = " + reading);
                CurrentReadingTime = CurrentReadingTime + 1;
                Log.d(TAG, "Current Read Timer: " + CurrentReadingTime);
                if (reading <= baseline + BASELINE_ACCURACY && reading >= baseline - BASELINE_ACCURACY && CurrentReadingTime >= MIN_READ_DURATION) {
                    stability.addAndGet(1);
                    Log.d(TAG, "Stability: " + stability.get());
                    if (stability.get() >= STABILITY_COUNT) {
                        Log.d(TAG, "Stable ");
                        disableSensor((statusCode) -> {
                            timer.clear();
                            callback.OnComplete(true, reading, StatusCodeConstants.SUCCESS);
                        });
                    }
                } else {
                    baseline = reading;
                    Log.d(TAG, "Baseline: " + baseline);
                    stability.set(0);
                    Log.d(TAG, "Reset Stability");
                }

                // After duration reads without 7 steady ones, the sensor is switched off and ppm 0
                // is reported with SUCCESS_FAILED_TO_STABILISE.
                if (CurrentReadingTime >= duration && stability.get() < STABILITY_COUNT) {
                    disableSensor((statusCode) -> {
                        timer.clear();
                        callback.OnComplete(false, 0, StatusCodeConstants.SUCCESS_FAILED_TO_STABILISE);
                    });
                } else {
                    readPPMLoop(duration, callback);
                }
            });
        });
    }

    /**
     * A nonzero first byte from the zeroing characteristic sends the flow into the zeroing branch,
     * which waits for one PPM notification before switching the sensor off. The non-zeroing path
     * instead decides between SUCCESS and SUCCESS_NEEDS_RECOVERY. The direct disable is used
     * because disableSensor would refuse while inConnectProcess is set.
     */
    private void handleZeroing() {
        // The connecting tracker reports false once the link is up, and the connect process
        // lasts until zeroing is done.
        inConnectProcess.set(true);
        smokerlyzerBleInstance.write(UUIDConstants.ON_OFF_CHARACTERISTIC, ENABLE, callback -> {
            if (callback) {
                smokerlyzerBleInstance.read(UUIDConstants.ZEROING_CHARACTERISTIC, readResult -> {
                    if (readResult.length > 0 && readResult[0] != 0x00) {
                        safeConnectCallback(ConnectCodeConstants.ZEROING);
                        smokerlyzerBleInstance.takeSingleNotification(UUIDConstants.PPM_CHARACTERISTIC, result -> {
                            Log.d(TAG, "Finished zeroing");
                            disableSensorDirect((statusCode) -> {
                                if (statusCode == StatusCodeConstants.ERROR_FAILED_TO_DISABLE_SENSOR) {
                                    safeConnectCallback(ConnectCodeConstants.ERROR_FAILED_TO_FINALIZE);
                                    disconnect();
                                } else {
                                    safeConnectCallback(ConnectCodeConstants.SUCCESS);
                                }
                                inConnectProcess.set(false);
                            });
                        });
                    } else {
                        disableSensorDirect((statusCode) -> {
                            if (statusCode == StatusCodeConstants.ERROR_FAILED_TO_DISABLE_SENSOR) {
                                safeConnectCallback(ConnectCodeConstants.ERROR_FAILED_TO_FINALIZE);
                                disconnect();
                            } else {
                                // lastConnectionTime is static and starts at 0, so the first
                                // connection in a process measures a huge gap and gets SUCCESS.
                                // toMinutes truncates: 9 min 59 s gives 9, which is under 10 and
                                // so needs recovery. Only this branch updates the time.
                                long timeNow = System.currentTimeMillis();
                                long duration = timeNow - lastConnectionTime;
                                lastConnectionTime = timeNow;
                                final long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
                                if (minutes < 10) {
                                    safeConnectCallback(ConnectCodeConstants.SUCCESS_NEEDS_RECOVERY);
                                } else {
                                    safeConnectCallback(ConnectCodeConstants.SUCCESS);
                                }
                            }
                            inConnectProcess.set(false);
                        });
                    }
                });
            } else {
                safeConnectCallback(ConnectCodeConstants.ERROR_FAILED_TO_FINALIZE);
                disconnect();
                inConnectProcess.set(false);
            }
        });
    }

    /**
     * The third callback argument from handleRecovery decides the outcome; any code other than
     * SUCCESS is passed straight to the caller with the check ppm.
     */
    private void evaluateDeviceState(int duration, ReadingComplete callback) {
        handleRecovery((statusCode, checkPPM, statusCodeCheck) -> {
            switch (statusCodeCheck) {
                case SUCCESS:
                    startReading(duration, callback);
                    break;
                default:
                    callback.OnComplete(false, checkPPM, statusCodeCheck);
            }
        });
    }

    /**
     * The first read after enabling only sets the baseline and is not counted; the loop's reads
     * start the count from 0.
     */
    private void startReading(int duration, ReadingComplete callback) {
        enableSensor(enableStatusCode -> {
            if (enableStatusCode == StatusCodeConstants.SUCCESS) {
                Log.d(TAG, "startReading() - enabled sensor");
                CurrentReadingTime = 0;
                smokerlyzerBle.read(UUIDConstants.PPM_CHARACTERISTIC, baseLineResult -> {
                    baseline = ByteUtils.uInt(baseLineResult);
                    stability.set(0);
                    readPPMLoop(duration, callback);
                });
            } else {
                callback.OnComplete(false, 0, enableStatusCode);
            }
        });
    }

    /**
     * Reads once per timer tick until targetTime reads have been taken, and reports only the last
     * reading, always with success true.
     */
    private void recoveryCheckReadLoop(int targetTime, ReadingComplete callback) {
        Log.d(TAG, "In recovery check read loop, currentTime = " + CurrentReadingTime);
        timer.setTime(1, () -> {
            Log.d(TAG, "recoveryCheckReadLoop thread: " + Thread.currentThread().getName());
            smokerlyzerBle.read(UUIDConstants.PPM_CHARACTERISTIC, result -> {
                int reading = ByteUtils.uInt(result);
                Log.d(TAG, "recoveryCheckReadLoop ppm: " + reading);
                CurrentReadingTime = CurrentReadingTime + 1;
                if (CurrentReadingTime >= targetTime) {
                    callback.OnComplete(true, reading, StatusCodeConstants.SUCCESS);
                } else {
                    recoveryCheckReadLoop(targetTime, callback);
                }
            });
        });
    }

    /**
     * Waits 5 s (the ticks do nothing), then takes 3 one-second reads. Only the third reading is
     * compared with 5 ppm: readings 8, 6, 4 give false with ppm 4. The status argument passed on
     * is null, so callers must use the boolean and ppm.
     */
    private void checkDeviceRecoveryState(ReadingComplete callback) {
        Log.d(TAG, "Performing recovery check");
        final int targetTime = 3;
        sensorCountdown = new CountDownTimer(5000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d(TAG, "checkDeviceRecoveryState thread " + Thread.currentThread().getName());
                CurrentReadingTime = 0;
                recoveryCheckReadLoop(targetTime, (successfullySound, ppm, statusCode) -> {
                    if (successfullySound) {
                        if (ppm > 5) {
                            callback.OnComplete(true, ppm, null);
                        } else {
                            callback.OnComplete(false, ppm, null);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The 10 s tick interval has no effect; the callback fires once when the 30 s countdown ends.
     */
    private void recovery(OperationCallback<Boolean> callback) {
        Log.d(TAG, "In Recovery Mode");
        final int targetTime = 30;
        recoveryTimer = new CountDownTimer(targetTime * 1000, 10000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                callback.onComplete(true);
            }
        }.start();
    }

    /**
     * Writes DISABLE directly, so it works even during the connect process, unlike disableSensor.
     * It also ends a running read loop: the timer is cleared now, and again once the write is
     * answered, in case a read answered before it had scheduled the next one.
     */
    public void stopBreathTest(OperationCallback<Boolean> callback) {
        timer.clear();
        smokerlyzerBle.write(UUIDConstants.ON_OFF_CHARACTERISTIC, DISABLE, result -> {
            timer.clear();
            callback.onComplete(result);
        });
    }

    /**
     * After a successful enable write, the zeroing characteristic is read. A nonzero first byte
     * means the device must be reconnected to zero, so it reports ERROR_ZEROING_REQUIRED and
     * disconnects; an empty read counts as SUCCESS.
     */
    public void enableSensor(OperationCallback<StatusCodeConstants> callback) {
        if (inConnectProcess.get()) {
            callback.onComplete(StatusCodeConstants.ERROR_DEVICE_NOT_READY);
            return;
        }

        smokerlyzerBle.write(UUIDConstants.ON_OFF_CHARACTERISTIC, ENABLE, result -> {
            if (result) {
                Log.d(TAG, "enabled sensor");
                smokerlyzerBleInstance.read(UUIDConstants.ZEROING_CHARACTERISTIC, readResult -> {
                    if (readResult.length > 0 && readResult[0] != 0x00) {
                        callback.onComplete(StatusCodeConstants.ERROR_ZEROING_REQUIRED);
                        disconnect();
                    } else {
                        callback.onComplete(StatusCodeConstants.SUCCESS);
                    }
                });
            } else {
                callback.onComplete(StatusCodeConstants.ERROR_FAILED_TO_ENABLE_SENSOR);
            }
        });
    }

    /**
     * Same write as disableSensorDirect, but guarded by the connect flag.
     */
    public void disableSensor(OperationCallback<StatusCodeConstants> callback) {
        if (inConnectProcess.get()) {
            callback.onComplete(StatusCodeConstants.ERROR_DEVICE_NOT_READY);
            return;
        }

        disableSensorDirect(callback);
    }

    private void disableSensorDirect(OperationCallback<StatusCodeConstants> callback) {
        smokerlyzerBle.write(UUIDConstants.ON_OFF_CHARACTERISTIC, DISABLE, result -> {
            if (result) {
                Log.d(TAG, "disabled sensor");
                callback.onComplete(StatusCodeConstants.SUCCESS);
            } else {
                callback.onComplete(StatusCodeConstants.ERROR_FAILED_TO_DISABLE_SENSOR);
            }
        });
    }

    /**
     * Skips reporting when scanAndConnect has not yet supplied a callback.
     */
    private void safeConnectCallback(ConnectCodeConstants statusCode) {
        if (connectCallback != null) {
            connectCallback.onComplete(statusCode);
        }
    }
}
