package com.dorrezo.icosdk.ble.v2;

import android.content.Context;
import android.util.Log;

import com.jakewharton.rx.ReplayingShare;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  Represents a single iCOScope via BLE endpoint.
 */
class SmokerlyzerBle implements BLECommand {

    /**
     * Log tag.
     */
    private static final String TAG = SmokerlyzerBle.class.getSimpleName();

    private RxBleDevice bleDevice;

    private RxBleClient rxBleClient;

    private Disposable scanDisposable;

    // Keeps track of the connection. If triggered, disconnects.
    private PublishSubject<Boolean> disconnectTriggerSubject = PublishSubject.create();

    /**
     * Emitted when a scan ends or a connection result arrives; nothing in this class subscribes to
     * it.
     */
    private PublishSubject<Boolean> stopTriggerSubject = PublishSubject.create();

    private PublishSubject<Boolean> connectingTriggerSubject = PublishSubject.create();

    /**
     * Shared through ReplayingShare, so later subscribers reuse the open connection instead of
     * opening another one. Null means no connection is prepared.
     */
    private Observable<RxBleConnection> connectionObservable;

    // Disposes of commands issued to the endpoint (read/write)
    private CompositeDisposable disposables = new CompositeDisposable();

    // Signals connection changes
    private BluetoothConnectionTracker connectionTracker = new BluetoothConnectionTracker();

    // Signals scan state changes
    private BluetoothScanTracker scanTracker = new BluetoothScanTracker();

    // Signals connecting state changes
    private BluetoothConnectingTracker connectingTracker = new BluetoothConnectingTracker();

    // The shared application context
    private Context context;

    public SmokerlyzerBle(RxBleClient rxBleClient) {
        this.rxBleClient = rxBleClient;
    }

    /**
     * Returns the {@code Observable} connection tracker, which signals whether an iCOScope has either
     * 1) connected or 2) disconnected.
     */
    public BluetoothConnectionTracker getConnectionTracker() {
        return connectionTracker;
    }

    /**
     *  Returns the {@code Observable} scan tracker, which signals whether an iCOScope is either
     *  1) scanning or 2) no longer scanning.
     */
    public BluetoothScanTracker getScanTracker() {
        return scanTracker;
    }

    /**
     * Returns the {@code Observable} connecting tracker, which signals whether an iCOScope is
     * 1) trying to connect or 2) no longer trying to connect.
     */
    public BluetoothConnectingTracker getConnectingTracker() {
        return connectingTracker;
    }

    /**
     * Searches for available iCOScopes by the {@code names} provided. This
     * method IMMEDIATELY connects to the first iCOScope discovered.
     * @param names a list of iCOScope serial numbers and/or iCOScope aliases
     * @param callback a relayed callback
     */
    @Override
    public void scanThenConnect(String[] names, OperationCallback<Integer> callback) {

        Log.v(TAG, "onConnectionChange? " + (isConnected() ? "true" : "false"));
        Log.v(TAG, "isConnecting? " + (isConnecting() ? "true" : "false"));
        Log.v(TAG, "Scanning: " + (isScanning() ? "true" : "false"));

        // Returns without calling the callback, so a caller waiting on a result gets nothing when
        // busy.
        if (isScanning() || isConnected() || isConnecting()) {
            return;
        }

        // One filter per name; the scan matches a device advertising any of them. An empty names
        // array gives no name filtering.
        ScanFilter[] filters = new ScanFilter[names.length];
        for (int i = 0; i < names.length; i++) {
            ScanFilter filter = new ScanFilter.Builder()
                    .setDeviceName(names[i])
                    .build();
            filters[i] = filter;
        }

        Log.d(TAG, "Begin scan");

        // Reported before the scan subscribes, so listeners see scanning even if scan setup fails
        // at once.
        scanTracker.setScanState(true);

        AtomicBoolean found = new AtomicBoolean(false);

        // Ends by itself after seven seconds even when nothing is found.
        scanDisposable = rxBleClient.scanBleDevices(new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build(), filters)
                .take(7, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Runs on completion, error or dispose, including the dispose done by stopScan
                    // after a device is found.
                    stopTriggerSubject.onNext(true);
                    scanTracker.setScanState(false);
                    stopScan();
                    // Must be cleared so isScanning reports false and a new scan can start.
                    scanDisposable = null;
                    // Result 1 means not found; suppressed when a device was found, because
                    // connect then reports 0 or 2.
                    if (!found.get()) {
                        callback.operation(1);
                    }
                })
                .subscribe(result -> {
                    Log.d(TAG, result.getBleDevice().getName());
                    bleDevice = result.getBleDevice();
                    found.set(true);
                    // Stops after the first match so only one device is connected, even with
                    // CALLBACK_TYPE_ALL_MATCHES.
                    stopScan();
                    connect(bleDevice, callback);
            }, throwable -> {
                // doFinally reports 1, since found is still false.
                Log.e(TAG, "scan", throwable);
            });
    }


    /**
     * Starts listening for notifications
     * @param characteristicUuid the UUID of the characteristic
     * @param callback called with every notification value
     */
    @Override
    public void startNotify(UUID characteristicUuid, OperationCallback<byte[]> callback) {

        // Does nothing when not connected; the callback is never called in that case.
        if (isConnected()) {
            try {
                // Each call sets up a fresh notification subscription on the shared connection,
                // and repeated calls stack.
                Disposable disposable = connectionObservable
                        .flatMap(rxBleConnection -> rxBleConnection.setupNotification(characteristicUuid))
                        .flatMap(notificationObservable -> notificationObservable)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                bytes -> {
                                    callback.operation(bytes);
                                },
                                throwable -> {
                                    Log.e(TAG, "notify", throwable);
                                });

                disposables.add(disposable);

            } catch (Exception ex) {
                Log.e(TAG, "Notify", ex);
            }
        } else {
            Log.d(TAG, "Not connected, so not opening notification channel.");
        }
    }

    /**
     * Starts listening for a single notification
     * @param characteristicUuid the UUID of the characteristic
     * @param callback called with the notification value
     */
    @Override
    public void takeSingleNotification(UUID characteristicUuid, OperationCallback<byte[]> callback) {

        if (isConnected()) {
            try {
                Disposable disposable = connectionObservable
                        .flatMap(rxBleConnection -> rxBleConnection.setupNotification(characteristicUuid))
                        .flatMap(notificationObservable -> notificationObservable)
                        .observeOn(AndroidSchedulers.mainThread())
                        .take(1)
                        .subscribe(
                                bytes -> {
                                    callback.operation(bytes);
                                },
                                throwable -> {
                                    Log.e(TAG, "notify", throwable);
                                },
                                () -> {
                                    Log.e(TAG, "single notification completed");
                                });

                disposables.add(disposable);

            } catch (Exception ex) {
                Log.e(TAG, "Notify", ex);
            }
        } else {
            Log.d(TAG, "Not connected, so not opening notification channel.");
        }
    }

    /**
     * Writes a byte value to the characteristic associated with {@code UUID serviceCharacteristicUuid}
     * @param serviceCharacteristicUuid the UUID of the characteristic
     * @param bytes the data to write
     */
    @Override
    public void write(UUID serviceCharacteristicUuid, byte[] bytes, OperationCallback<Boolean> callback) {

        if (isConnected()) {
            try {
                // Taking one connection makes this a single write instead of one per connection
                // emission.
                Disposable disposable = connectionObservable
                        // Uses only the first emitted connection.
                        .firstOrError()
                        // Writes the value to the characteristic.
                        .flatMap(conn -> conn.writeCharacteristic(serviceCharacteristicUuid, bytes))
                        // Observe on main thread
                        .observeOn(AndroidSchedulers.mainThread())
                        // Subscribe to the characteristic
                        .subscribe(
                                writeBytes -> callback.operation(true),
                                throwable -> callback.operation(false));

                disposables.add(disposable);
            } catch (Exception ex) {
                Log.e(TAG, "Write", ex);
            }
        } else {
            Log.d(TAG, "Not connected, so not writing.");
        }
    }
    /**
     * Writes a byte value to the characteristic associated with {@code UUID serviceCharacteristicUuid} without response.
     * @param serviceCharacteristicUuid the UUID of the characteristic
     * @param bytes the data to write
     */
    @Override
    public void writeWithoutResponse(UUID serviceCharacteristicUuid, byte[] bytes, OperationCallback<Boolean> callback) {
        if (isConnected()) {
            // One batch sized to the whole payload makes the long write send everything in a
            // single batch. The subscription is not added to disposables, so dispose() leaves it
            // running.
            connectionObservable.flatMap(connection -> connection.createNewLongWriteBuilder()
                    .setCharacteristicUuid(serviceCharacteristicUuid)
                    .setMaxBatchSize(bytes.length)
                    .setBytes(bytes)
                    .build())
                    // Observe on main thread
                    .observeOn(AndroidSchedulers.mainThread())
                    // Subscribe to the characteristic
                    .subscribe(
                            bytes1 -> callback.operation(true),
                            throwable -> callback.operation(false));
        }
    }


    /**
     * Reads a byte value from the {@code Characteristic} associated with {@code UUID serviceCharacteristicUuid}
     * @param serviceCharacteristicUuid the UUID of the characteristic
     */
    @Override
    public void read(UUID serviceCharacteristicUuid, OperationCallback<byte[]> callback) {

        if (isConnected()) {
            try {
                Disposable disposable = connectionObservable
                        // Prevents reading from the characteristic more than a single value.
                        .firstOrError()
                        // Creates a single byte[] from the value.
                        .flatMap(conn -> conn.readCharacteristic(serviceCharacteristicUuid))
                        // Observer on main thread
                        .observeOn(AndroidSchedulers.mainThread())
                        // Subscribe to the value
                        .subscribe(
                                callback::operation,
                                throwable -> {
                                    Log.e(TAG, "read", throwable);
                                });

                disposables.add(disposable);
            } catch (Exception ex) {
                Log.e(TAG, "Read", ex);
            }

        } else
        {
            Log.d(TAG, "Not connected, so not reading.");
        }
    }

    /**
     * Reads Multiple Characteristics at a time.
     * @param uuids A List of characteristics to read.
     */
    @Override
    public void readMany(List<UUID> uuids, OperationCallback<List<byte[]>> callback) {

        if (isConnected()) {
            // Reads run on one connection and zip waits for all; the first failing read fails the
            // whole call.
            Disposable readMany = connectionObservable
                    .firstOrError()
                    .flatMap(conn -> {
                        // Create a list of read operations
                        List<Single<byte[]>> readObservables = new ArrayList<>();

                        for (UUID uuid : uuids) {
                            readObservables.add(conn.readCharacteristic(uuid));
                        }

                        // Combine all read results into a single list
                        return Single.zip(readObservables,
                                observables -> {
                                    List<byte[]> bytesList = new ArrayList<>();
                                    for (Object object : observables) {
                                        Log.d(TAG, object.toString());
                                        byte[] bytes = (byte[]) object;
                                        bytesList.add(bytes);
                                    }
                                    return bytesList;
                                });
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            objects -> {
                                for (byte[] bytes : objects) {
                                    Log.d(TAG, ByteUtils.hex(bytes));
                                }
                            },
                            throwable -> Log.e(TAG, "readDeviceSettings", throwable));
            disposables.add(readMany);
        }
    }

    /**
     * Stops the scan
     */
    @Override
    public void stopScan() {
        // Calls dispose, which runs the scan's doFinally and resets scanDisposable.
        if (isScanning()) {
            scanDisposable.dispose();
        }
    }

    /**
     * Stops the current connection with the iCOScope.
     */
    @Override
    public void disconnect() {
        // Makes the takeUntil on the connection complete, which closes the link and runs the
        // completion branch in connect.
        disconnectTriggerSubject.onNext(true);
        // Clearing lets the next connect build a fresh connection observable instead of reusing
        // the closed one.
        connectionObservable = null;
    }

    @Override
    public void characteristicExists(UUID uuid, OperationCallback<Boolean> callback) {
        if (isConnected()) {
            try {
                // Exceptions are caught and ignored, and nothing happens when not connected, so
                // the callback can be skipped.
                Disposable disposable = connectionObservable.flatMapSingle(RxBleConnection::discoverServices)
                        .firstOrError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(services ->
                                services.getCharacteristic(uuid)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError(throwable -> {
                                    Log.e(TAG, "characteristicExists", throwable);
                                })
                                .subscribe(
                                        bytes -> {
                                            callback.operation(true);
                                        },
                                        throwable -> {
                                            callback.operation(false);
                                        }),
                                // Discovery failing or the link dropping leaves the characteristic
                                // unconfirmed, as a failed lookup does.
                                throwable -> {
                                    Log.e(TAG, "characteristicExists", throwable);
                                    callback.operation(false);
                                });
                disposables.add(disposable);
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public boolean isConnected() {
        // Reads the live device state, not the tracker signals, so it holds even if no tracker
        // event was seen.
        return bleDevice != null && bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnecting() {
        return bleDevice != null && bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTING;
    }

    @Override
    public boolean isDisconnecting() {
        return bleDevice != null && bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTING;
    }

    @Override
    public String getConnectedDeviceName() {
        if (bleDevice != null) {
            return bleDevice.getName();
        }
        return null;
    }

    @Override
    public void updateMtu(int mtu, OperationCallback<Boolean> callback) {
        if (isConnected()) {
            Disposable disposable = connectionObservable
                    .firstOrError()
                    .flatMap(rxBleConnection -> rxBleConnection.requestMtu(mtu)
                            .timeout(1, TimeUnit.SECONDS)
                            .retry(5))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            integer -> callback.operation(true),
                            throwable -> callback.operation(false));

            disposables.add(disposable);
        } else {
            Log.d(TAG, "Not connected, so not writing.");
        }
    }


    /**
     * When the scan disposable is non-null, a scan is in progress.
     */
    @Override
    public boolean isScanning() {
        // Holds only if every end of a scan resets scanDisposable to null, which doFinally does.
        return scanDisposable != null;
    }

    /**
     * Connects the {@code bleDevice}, saving a {@code Disposable} and performs the given actions if it is successful.
     * @param callback The callback.
     */
    private void connect(RxBleDevice bleDevice, OperationCallback<Integer> callback) {
        Log.d(TAG, "Connecting to device.");
        connectingTracker.setConnectingState(true);

        // Reuses a pending observable; because disconnect nulls it, a reconnect after disconnect
        // builds a new one.
        if (connectionObservable == null){
            Log.d(TAG, "Preparing connection");
            // false turns off auto-connect, so this is a direct connection attempt that fails if
            // the device is out of range.
            connectionObservable = bleDevice
                    .establishConnection(false)
                    .takeUntil(disconnectTriggerSubject)
                    .compose(ReplayingShare.instance());
        }

        // Every connect adds another subscriber; ReplayingShare makes them share one physical
        // connection.
        Disposable disposable = connectionObservable
                .flatMapSingle(RxBleConnection::discoverServices)
                .observeOn(AndroidSchedulers.mainThread())
               .subscribe(
                        finalServices -> {
                            Log.d(TAG, "Characteristics queried");
                            // Request a larger MTU than the 23-byte default.
                            updateMtu(244, result -> { });
                            connectingTracker.setConnectingState(false);
                            connectionTracker.setConnection(true);
                            stopTriggerSubject.onNext(true);
                            scanTracker.setScanState(false);
                            // Result 0 means connected; errors report 2 and no device found
                            // reports 1.
                            callback.operation(0);
                        },
                        throwable -> {
                            Log.e(TAG, "finalizeDeviceConnection", throwable);
                            // On error the shared observable is not cleared, so later connects
                            // reuse the failed one.
                            connectingTracker.setConnectingState(false);
                            connectionTracker.setConnection(false);
                            stopTriggerSubject.onNext(true);
                            scanTracker.setScanState(false);
                            callback.operation(2);
                        },
                        () -> {
                            Log.d(TAG, "FINISHED.");
                            // Runs when disconnect triggers takeUntil, reporting that the
                            // connection has ended.
                            connectingTracker.setConnectingState(false);
                            connectionTracker.setConnection(false);
                        });

        disposables.add(disposable);
    }

}
