/*
 * Runs GATT reads, writes and RSSI requests on a BluetoothGatt one at a time, in call order. Each
 * public request queues a task on a single-thread queuing executor. That task closes a shared
 * ConditionVariable and records what it waits for, then hands the real BluetoothGatt call to a
 * second single-thread executor and blocks until the condition reopens or a timeout passes. The
 * package-private callback methods reopen it only when the pending type, and for reads and writes
 * the service, characteristic and descriptor UUIDs, match. The waiting fields are the state shared
 * between the queuing thread and the callback thread, and close() wakes any waiting task before
 * shutting both executors down.
 */
package com.dradania.gshockplus.ble.client;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.ConditionVariable;

import com.dradania.gshockplus.ble.common.BleConstants;
import com.dradania.gshockplus.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class BluetoothGattWrapper {

	/**
	 * Default wait per queued operation, in milliseconds; once it passes, the queue moves on even
	 * though no callback came.
	 */
	private static final long WAITING_TIMEOUT = 10 * 1000; // 10sec

	/**
	 * Longer wait, used only for writes queued with WaitingType.WRITE_APP_CONTROL.
	 */
	private static final long WAITING_TIMEOUT_APP_CONTROL = 20 * 1000; // 20sec
	
	private final BluetoothGatt mBluetoothGatt;
	
	/**
	 * The queuing executor holds one operation at a time and blocks inside it; the API executor
	 * issues the BluetoothGatt call on another thread, so the queuing thread is already waiting.
	 */
	private final ExecutorService mQueuingExecutor, mCallBluetoothApiExecutor;

	// 現在待っている処理のタイプ(APIと一対一に対応させる)
	private volatile WaitingType mWaitingType = null;

	// onCharacteristicRead, onCharacteristicWriteに飛んでくるcharacteristicが同一か否かに使う。
	private volatile BluetoothGattCharacteristic mWaitingCharacteristic = null;

	// onDescriptorWriteに飛んでくるdescriptorが同一か否かに使う。
	private volatile BluetoothGattDescriptor mWaitingDescriptor = null;
	
	/**
	 * Closed when an operation starts, opened by a matching callback, by an immediate API failure
	 * or by close(); while it is open, block() returns at once.
	 */
	private final ConditionVariable mConditionVariable =
			new ConditionVariable(true);  // default: open

	private BluetoothGattWrapper(final BluetoothGatt aBluetoothGatt) {
		mBluetoothGatt = aBluetoothGatt;
		mQueuingExecutor = Executors.newSingleThreadExecutor();
		mCallBluetoothApiExecutor = Executors.newSingleThreadExecutor();
	}


	/**
	 * Returns null for a null gatt, so callers must check the result before use.
	 */
	static BluetoothGattWrapper newInstance(final BluetoothGatt aBluetoothGatt) {
		return aBluetoothGatt == null ? null : new BluetoothGattWrapper(aBluetoothGatt);
	}
	
	
	public void close() {
		mBluetoothGatt.close();
		// Opening the condition lets a task blocked in block() return instead of waiting out its
		// timeout; shutdownNow then drops operations still queued.
		mConditionVariable.open();
		mQueuingExecutor.shutdownNow();
		mCallBluetoothApiExecutor.shutdownNow();
	}
	
	public boolean connect() {
		return mBluetoothGatt.connect();
	}

	public void disconnect() {
		mBluetoothGatt.disconnect();
	}
	
	public BluetoothDevice getDevice() {
		return mBluetoothGatt.getDevice();
	}
	
	public BluetoothGattService getService(final UUID aUuid) {
		return mBluetoothGatt.getService(aUuid);
	}

	public boolean discoverServices() {
		return mBluetoothGatt.discoverServices();
	}
	
	public void refresh() {
		Log.d(Log.Tag.BLUETOOTH, "call refresh() API.");
		try {
			// refresh() is looked up by reflection; any exception, including a missing method, is
			// only logged, so the caller gets no result either way.
			final Method method = BluetoothGatt.class.getMethod("refresh");
			method.invoke(mBluetoothGatt);
		} catch (final Exception e) {
			Log.w(Log.Tag.BLUETOOTH, "not found BluetoothGatt#refresh() method.");
		}
	}


	/**
	 * API Level 21未満の場合は何もせずに{@literal false} を返す。
	 */
	@SuppressLint("NewApi")
	public boolean requestConnectionPriority(final int aConnectionPriority) {
		if (Build.VERSION.SDK_INT >= 21) {
			Log.d(Log.Tag.BLUETOOTH, "call requestConnectionPriority() API.");
			return mBluetoothGatt.requestConnectionPriority(aConnectionPriority);
		}
		Log.w(Log.Tag.BLUETOOTH, "cannot call requestConnectionPriority() API. sdk-int=" + Build.VERSION.SDK_INT);
		return false;
	}

	
	/*
	 * BluetoothGatt API
	 */
	
	public void readCharacteristic(final BluetoothGattCharacteristic aCharacteristic) {
		// Returns at once; the read runs later in queue order, and its value arrives only through
		// the callback path.
		try {
			// This check skips submitting after close(); if shutdown happens just after it,
			// execute throws RejectedExecutionException, which the catch below logs and swallows.
			if (mQueuingExecutor.isShutdown()) {
				Log.d(Log.Tag.BLUETOOTH, "readCharacteristic() executor is shutdown. characteristic=" + aCharacteristic.getUuid());
				return;
			}
			mQueuingExecutor.execute(new Runnable() {
				@Override
				public void run() {
					// The condition and waiting fields are set before the API call is issued, so a
					// callback that arrives quickly already finds the matching type instead of
					// being ignored until the timeout.
					mConditionVariable.close();
					mWaitingType = WaitingType.READ_CHARACTERISTIC;
					mWaitingCharacteristic = aCharacteristic;

					if (mCallBluetoothApiExecutor.isShutdown()) {
						Log.d(Log.Tag.BLUETOOTH, "readCharacteristic() executor is shutdown. characteristic=" + aCharacteristic.getUuid());
						return;
					}
					mCallBluetoothApiExecutor.execute(new Runnable() {
						@Override
						public void run() {
							final boolean isSuccess = mBluetoothGatt.readCharacteristic(aCharacteristic);
							if (!isSuccess) {
								Log.w(Log.Tag.BLUETOOTH, "failed to readCharacteristic. UUID=" + aCharacteristic.getUuid());
								// A refused request produces no callback, so the condition opens
								// here to let the next queued operation start.
								mConditionVariable.open();
							}
						}
					});

					// block returns false only on timeout; in both cases the queue continues with
					// the next operation.
					final boolean isOpened = mConditionVariable.block(WAITING_TIMEOUT);
					if (!isOpened) {
						Log.w(Log.Tag.BLUETOOTH, "timeout readCharacteristic. UUID=" + aCharacteristic.getUuid());
					}
					// Clearing the type makes any late callback for this operation fall through
					// without effect.
					mWaitingType = null;
				}
			});
		} catch (final RejectedExecutionException e) {
			// accept: executorがシャットダウン済みの場合にスローされる
			Log.w(Log.Tag.BLUETOOTH, "catch:", e);
		}
	}


	public void writeCharacteristic(final BluetoothGattCharacteristic aCharacteristic) {
		writeCharacteristic(aCharacteristic, WaitingType.WRITE_CHARACTERISTIC);
	}

	public void writeCharacteristic(final BluetoothGattCharacteristic aCharacteristic,
									final WaitingType aType) {

		// The value is copied now, on the caller's thread, because the same characteristic object
		// can be given new values by later calls before this queued write runs; a null value
		// throws NullPointerException here.
		final byte[] origin = aCharacteristic.getValue();
		final byte[] value = Arrays.copyOf(origin, origin.length);
		try {
			if (mQueuingExecutor.isShutdown()) {
				Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic() executor is shutdown. characteristic=" + aCharacteristic.getUuid());
				return;
			}
			mQueuingExecutor.execute(new Runnable() {
				@Override
				public void run() {
					mConditionVariable.close();
					// The type picks the callback that releases the wait: WRITE_CHARACTERISTIC is
					// opened by onCharacteristicWrite, WRITE_APP_CONTROL only by openWaitingOfType
					// with that type or by the timeout.
					mWaitingType = aType;
					mWaitingCharacteristic = aCharacteristic;

					if (mCallBluetoothApiExecutor.isShutdown()) {
						Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic() executor is shutdown. characteristic=" + aCharacteristic.getUuid());
						return;
					}
					mCallBluetoothApiExecutor.execute(new Runnable() {
						@Override
						public void run() {
							// Restores the snapshot taken at call time just before writing, so
							// this write sends the bytes it was queued with.
							aCharacteristic.setValue(value);
							Log.d(Log.Tag.BLUETOOTH, "writeCharacteristic. value=" + Arrays.toString(value));
							final boolean isSuccess = mBluetoothGatt.writeCharacteristic(aCharacteristic);
							if (!isSuccess) {
								Log.w(Log.Tag.BLUETOOTH, "failed to writeCharacteristic. UUID=" + aCharacteristic.getUuid());
								mConditionVariable.open();
							}
						}
					});

					// For example, a WRITE_APP_CONTROL write waits up to 20000 ms, and every other
					// type waits 10000 ms.
					long waitingTimeout = WAITING_TIMEOUT;
					if (aType == WaitingType.WRITE_APP_CONTROL) {
						waitingTimeout = WAITING_TIMEOUT_APP_CONTROL;
					}
					final boolean isOpened = mConditionVariable.block(waitingTimeout);
					if (!isOpened) {
						Log.w(Log.Tag.BLUETOOTH, "timeout writeCharacteristic. UUID=" + aCharacteristic.getUuid());
					}
					mWaitingType = null;
				}
			});
		} catch (final RejectedExecutionException e) {
			// accept: executorがシャットダウン済みの場合にスローされる
			Log.w(Log.Tag.BLUETOOTH, "catch:", e);
		}
	}

	
	public void writeDescriptor(final BluetoothGattDescriptor aDescriptor) {

		// Same snapshot as for characteristic writes, so this write sends the value that was set
		// when it was called.
		final byte[] origin = aDescriptor.getValue();
		final byte[] value = Arrays.copyOf(origin, origin.length);
		try {
			if (mQueuingExecutor.isShutdown()) {
				Log.d(Log.Tag.BLUETOOTH, "writeDescriptor() executor is shutdown. descriptor=" + aDescriptor.getUuid());
				return;
			}
			mQueuingExecutor.execute(new Runnable() {
				@Override
				public void run() {
					mConditionVariable.close();
					mWaitingType = WaitingType.WRITE_DESCRIPTOR;
					mWaitingDescriptor = aDescriptor;

					if (mCallBluetoothApiExecutor.isShutdown()) {
						Log.d(Log.Tag.BLUETOOTH, "writeDescriptor() executor is shutdown. descriptor=" + aDescriptor.getUuid());
						return;
					}
					mCallBluetoothApiExecutor.execute(new Runnable() {
						@Override
						public void run() {
							// For the Client Characteristic Configuration descriptor, local
							// notification delivery is switched too: a value equal to
							// DISABLE_NOTIFICATION_VALUE turns it off, and any other value turns
							// it on. The result is only logged, and the descriptor write goes
							// ahead regardless.
							if (BleConstants.GattUuid.CCC.getUuid().equals(aDescriptor.getUuid())) {
								boolean enable = true;
								if (Arrays.equals(BleConstants.DISABLE_NOTIFICATION_VALUE, value)) {
									enable = false;
								}
								final boolean success = mBluetoothGatt.setCharacteristicNotification(
										aDescriptor.getCharacteristic(), enable);
								Log.d(Log.Tag.BLUETOOTH, "setCharacteristicNotification. success="
										+ success + ", enable=" + enable);
							}

							aDescriptor.setValue(value);
							Log.d(Log.Tag.BLUETOOTH, "writeDescriptor. value=" + Arrays.toString(value));
							final boolean isSuccess = mBluetoothGatt.writeDescriptor(aDescriptor);
							if (!isSuccess) {
								Log.w(Log.Tag.BLUETOOTH, "failed to writeDescriptor. UUID=" + aDescriptor.getUuid());
								mConditionVariable.open();
							}
						}
					});

					final boolean isOpened = mConditionVariable.block(WAITING_TIMEOUT);
					if (!isOpened) {
						Log.w(Log.Tag.BLUETOOTH, "timeout writeDescriptor. UUID=" + aDescriptor.getUuid());
					}
					mWaitingType = null;
				}
			});
		} catch (final RejectedExecutionException e) {
			// accept: executorがシャットダウン済みの場合にスローされる
			Log.w(Log.Tag.BLUETOOTH, "catch:", e);
		}
	}


	public void readRemoteRssi() {
		try {
			if (mQueuingExecutor.isShutdown()) {
				Log.d(Log.Tag.BLUETOOTH, "readRemoteRssi() executor is shutdown.");
				return;
			}
			mQueuingExecutor.execute(new Runnable() {
				@Override
				public void run() {
					mConditionVariable.close();
					// No target object is recorded, so any RSSI callback that arrives while this
					// type is pending releases the wait.
					mWaitingType = WaitingType.READ_REMOTE_RSSI;

					if (mCallBluetoothApiExecutor.isShutdown()) {
						Log.d(Log.Tag.BLUETOOTH, "readRemoteRssi() executor is shutdown.");
						return;
					}
					mCallBluetoothApiExecutor.execute(new Runnable() {
						@Override
						public void run() {
							final boolean isSuccess = mBluetoothGatt.readRemoteRssi();
							if (!isSuccess) {
								Log.w(Log.Tag.BLUETOOTH, "failed to readRemoteRssi.");
								mConditionVariable.open();
							}
						}
					});

					final boolean isOpened = mConditionVariable.block(WAITING_TIMEOUT);
					if (!isOpened) {
						Log.w(Log.Tag.BLUETOOTH, "timeout readRemoteRssi.");
					}
					mWaitingType = null;
				}
			});
		} catch (final RejectedExecutionException e) {
			// accept: executorがシャットダウン済みの場合にスローされる
			Log.w(Log.Tag.BLUETOOTH, "catch:", e);
		}
	}


	
	/*
	 * for BluetoothGattCallback
	 */
	
	void onCharacteristicRead(final BluetoothGattCharacteristic aCharacteristic) {
		// The match uses service and characteristic UUIDs rather than object identity, so a
		// different instance for the same characteristic still releases the wait; other types or
		// UUIDs are ignored.
		if (mWaitingType == WaitingType.READ_CHARACTERISTIC) {
			final UUID srcServiceUuid = mWaitingCharacteristic.getService().getUuid();
			final UUID srcCharacteristicUuid = mWaitingCharacteristic.getUuid();
			final UUID dstServiceUuid = aCharacteristic.getService().getUuid();
			final UUID dstCharacteristicUuid = aCharacteristic.getUuid();

			if (srcServiceUuid.equals(dstServiceUuid)
					&& srcCharacteristicUuid.equals(dstCharacteristicUuid)) {
				mConditionVariable.open();
			}
		}
	}

	
	void onCharacteristicWrite(final BluetoothGattCharacteristic aCharacteristic) {

		// Only WRITE_CHARACTERISTIC is matched here, so a write queued as WRITE_APP_CONTROL is not
		// released by this callback.
		if (mWaitingType == WaitingType.WRITE_CHARACTERISTIC) {
			final UUID srcServiceUuid = mWaitingCharacteristic.getService().getUuid();
			final UUID srcCharacteristicUuid = mWaitingCharacteristic.getUuid();
			final UUID dstServiceUuid = aCharacteristic.getService().getUuid();
			final UUID dstCharacteristicUuid = aCharacteristic.getUuid();

			if (srcServiceUuid.equals(dstServiceUuid)
					&& srcCharacteristicUuid.equals(dstCharacteristicUuid)) {
				mConditionVariable.open();
			}
		}
	}


	void onDescriptorWrite(final BluetoothGattDescriptor aDescriptor) {

		if (mWaitingType == WaitingType.WRITE_DESCRIPTOR) {
			final UUID srcServiceUuid = mWaitingDescriptor.getCharacteristic().getService().getUuid();
			final UUID srcCharacteristicUuid = mWaitingDescriptor.getCharacteristic().getUuid();
			final UUID srcDescriptorUuid = mWaitingDescriptor.getUuid();
			final UUID dstServiceUuid = aDescriptor.getCharacteristic().getService().getUuid();
			final UUID dstCharacteristicUuid = aDescriptor.getCharacteristic().getUuid();
			final UUID dstDescriptorUuid = aDescriptor.getUuid();

			// All three levels are compared because the same descriptor UUID, such as the
			// configuration descriptor, appears under many characteristics.
			if (srcServiceUuid.equals(dstServiceUuid)
					&& srcCharacteristicUuid.equals(dstCharacteristicUuid)
					&& srcDescriptorUuid.equals(dstDescriptorUuid)) {
				mConditionVariable.open();
			}
		}
	}

	
	void onReadRemoteRssi() {
		openWaitingOfType(WaitingType.READ_REMOTE_RSSI);
	}

	/**
	 * Releases a wait by type alone, with no UUID check, for operations such as READ_REMOTE_RSSI
	 * or WRITE_APP_CONTROL.
	 */
	void openWaitingOfType(final WaitingType aType) {
		if (mWaitingType == aType) {
			mConditionVariable.open();
		}
	}
	
	/**
	 * One value per kind of pending wait; WRITE_APP_CONTROL is a characteristic write with the
	 * longer timeout, released only through openWaitingOfType.
	 */
	public static enum WaitingType {
		READ_CHARACTERISTIC,
		WRITE_CHARACTERISTIC,
		WRITE_DESCRIPTOR,
		READ_REMOTE_RSSI,
		WRITE_APP_CONTROL;
	}
	
}
