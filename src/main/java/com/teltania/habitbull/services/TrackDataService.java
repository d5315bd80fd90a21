package com.teltania.habitbull.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.utils.ConnectionUtils;
import com.teltania.habitbull.utils.ConnectionUtils.APICall;
import com.teltania.habitbull.utils.ConnectionUtils.ApiResult;
import com.teltania.habitbull.utils.ConnectionUtils.Parameter;
import com.teltania.habitbull.utils.LoginUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDateTime;

public class TrackDataService extends IntentService {

	public enum State {
		SERVICE_READY, WRITE_IN_PROGRESS, SERVICE_NOT_INITALIZED
	};

	/**
	 * The action strings built from PREFIX are the keys of actionHandlers, so senders must use
	 * them unchanged.
	 */
	public static final String PREFIX = "com.teltania.lifr.TrackDataService";

	public static final String INTENT_ACTION_INIT = PREFIX
			+ ".intent.action.init";
	public static final String INTENT_ACTION_WRITE = PREFIX
			+ ".intent.action.write";
	public static final String INTENT_ACTION_KILL = PREFIX
			+ ".intent.action.kill";
	public static final String INTENT_ACTION_NOSTATECHANGE = PREFIX
			+ ".intent.action.nostatechange";

	public static final String INTENT_ACTION_TO_NOT_INIT = PREFIX + ".intent.action.tonotinit";
	public static final String INTENT_ACTION_TO_READY = PREFIX + ".intent.action.toready";
	public static final String INTENT_ACTION_TO_RUNNING = PREFIX + ".intent.action.torunning";

	/**
	 * There are diferent state changing commands, but it appears that there are
	 * certain intermediate states that can't be paused any more. Statechanging
	 * commands change the state as voluntary as possible, trying only to
	 * guarantee that not initializing and running are mutually exclusive.
	 * Intermediate states are concatenated. This handler will migrate the
	 * service to no initialized
	 */
	private class ActionToNotInit implements ActionHandler {
		@Override
		public void handleAction(Service service, Intent intent) {
			// if the service was operating, close it
			if (state == State.SERVICE_READY) {
				// Only a ready service is stopped. The state is held per instance, so the next
				// instance starts again as SERVICE_NOT_INITALIZED from the constructor.
				actionHandlers.get(INTENT_ACTION_KILL).handleAction(service,
						intent);
			}
		}
	}

	/**
	 * There are diferent state changing commands, but it appears that there are
	 * certain intermediate states that can't be paused any more. Statechanging
	 * commands change the state as voluntary as possible, trying only to
	 * guarantee that not initializing and running are mutually exclusive.
	 * Intermediate states are concatenated. This handler will migrate the
	 * service to ready
	 */
	private class ActionToReady implements ActionHandler {
		@Override
		public void handleAction(Service service, Intent intent) {
			// if the service is not initialized, initialize it
			if (state == State.SERVICE_NOT_INITALIZED) {
				actionHandlers.get(INTENT_ACTION_INIT).handleAction(service,
						intent);
			}
		}
	}

	/**
	 * There are diferent state changing commands, but it appears that there are
	 * certain intermediate states that can't be paused any more. Statechanging
	 * commands change the state as voluntary as possible, trying only to
	 * guarantee that not initializing and running are mutually exclusive.
	 * Intermediate states are concatenated. This handler will migrate the
	 * service to Started
	 */
	private class ActionToRunning implements ActionHandler {
		/**
		 * From SERVICE_NOT_INITALIZED both steps run in this order, since ActionWrite does nothing
		 * unless the state is SERVICE_READY. During WRITE_IN_PROGRESS the request is ignored.
		 */
		@Override
		public void handleAction(Service service, Intent intent) {

			// if the service is not initialized, initialize it first
			if (state == State.SERVICE_NOT_INITALIZED) {
				// initialize it
				actionHandlers.get(INTENT_ACTION_INIT).handleAction(service,
						intent);
				// run the write action
				actionHandlers.get(INTENT_ACTION_WRITE).handleAction(service, intent);
			} else if (state == State.SERVICE_READY) {
				// run the write action, no initialization needed
				actionHandlers.get(INTENT_ACTION_WRITE).handleAction(service, intent);
			}
		}
	}

	/**
	 * An interface used to respond to intent handling messages.
	 */
	private interface ActionHandler {
		void handleAction(Service service, Intent intent);
	}

	/**
	 * This class handles the Action INIT command. It will try to initialize the
	 * service.
	 */
	private class ActionInit implements ActionHandler {
		@Override
		public void handleAction(Service service, Intent intent) {
			// only change if the current service state is appropriate
			if (state == State.SERVICE_NOT_INITALIZED) {
				state = State.SERVICE_READY;
			}
		}
	}

	/**
	 * This class handles the Action KILL command. It will try to kill the
	 * service.
	 */
	private class ActionKill implements ActionHandler {
		@Override
		public void handleAction(Service service, Intent intent) {
			service.stopSelf();
		}
	}

	/**
	 * This class handles the Action WRITE command. It syncs the data with the
	 * server and then imports the Google Fit data.
	 */
	private class ActionWrite implements ActionHandler {

		@Override
		public void handleAction(Service service, Intent intent) {
			// only initiate if the current service state is appropriate
			if (state == State.SERVICE_READY) {
				// set the service state to write in progress
				state = State.WRITE_IN_PROGRESS;
				// Without access no sync and no Google Fit import happen, but the state still
				// returns to ready below.
				if(!LoginUtils.checkIfUserHasAccess(getApplicationContext())){

				}else {
					// retrieve the sync on demand value
					boolean sync_up = intent.getBooleanExtra(SYNC_UP, true);
					boolean sync_down = intent.getBooleanExtra(SYNC_DOWN, true);
					Context context = getApplicationContext();
					final String guid = DBAccess.getInstance(context).
							getUser().getGUID().toString();
					// set once a sync completed broadcast has been sent
					boolean syncCompleted = false;
					// Receivers are told the sync is blocking whenever either direction was
					// requested.
					sendPreSyncBroadcast(sync_up || sync_down);
					if (ConnectionUtils.isInternetAvailable(context)) {
						String syncDownCompleted = ApiResult.ERROR.toString();
						// There are at most RETRY_ATTEMPTS (3) tries, with a one-second pause
						// after each try that does not break out. When both directions are
						// requested, a sync down that has succeeded is not repeated. Only the sync
						// up is retried, and it never runs before sync down has succeeded.
						for (int i = 0; i < RETRY_ATTEMPTS; ++i) {
							try {
								if (sync_up && sync_down) {
									if (!syncDownCompleted.equals(ApiResult.SUCCESS.toString())) {
										syncDownCompleted = syncDown(context, guid);
									}
									if(syncDownCompleted.equals(ApiResult.SUCCESS.toString())){
										String syncUpCompleted = syncUp(context, guid);
										if(syncUpCompleted.equals(ApiResult.SUCCESS.toString())){
											// syncCompleted keeps the completion broadcast from
											// being sent again by later tries or by the checks
											// after the loop.
											if (!syncCompleted) {
												syncCompleted = true;
												sendSyncCompletedBroadcast(true);
											}
											break;
										}
									}
								} else {
									if (sync_up) {
										String syncUpCompleted = syncUp(context, guid);
										if (syncUpCompleted.equals(ApiResult.SUCCESS.toString())) {
											if (!syncCompleted) {
												syncCompleted = true;
												sendSyncCompletedBroadcast(true);
											}
											break;
										}
									} else if (sync_down) {
										String syncDownResult = syncDown(context, guid);
										if (syncDownResult.equals(ApiResult.SUCCESS.toString())) {
											if (!syncCompleted) {
												syncCompleted = true;
												// Only the down-only path records the collection
												// time here; when sync up runs, syncUp records it
												// itself.
												Timestamp cal = new Timestamp(DateTime.now(DateTimeZone.UTC).getMillis());
												DBAccess.getInstance(context).
														setLastDataCollectionDateTime(cal);
												sendSyncCompletedBroadcast(true);
											}
											break;
										}
									}
								}
							} catch (IOException e) {
								// a later attempt may still succeed: only the last one reports the failure
								if (i == RETRY_ATTEMPTS - 1) {
									sendSyncCompletedBroadcast(false);
									syncCompleted = true;
								}
								e.printStackTrace();
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								sendSyncCompletedBroadcast(false);
								e.printStackTrace();
								syncCompleted = true;
							}
						}
						try {
							// The category list is refreshed on every online write regardless of
							// the sync flags or results. Its failure is only logged and does not
							// change the broadcast.
							syncCategories(context);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// This is reached when no broadcast was sent inside the loop, and the
						// outcome follows the sync down result alone. With both directions, a
						// completed sync down followed by a failed sync up is reported as success.
						// In up-only mode syncDownCompleted stays ERROR, so failure is reported.
						if (!syncCompleted && syncDownCompleted.equals(ApiResult.SUCCESS.toString())) {
							sendSyncCompletedBroadcast(true);
						} else if(!syncCompleted) {
							sendSyncCompletedBroadcast(false);
						}
					} else {
						sendSyncCompletedBroadcast(false);
					}
					// The Google Fit import runs even when offline or when the sync failed.
					buildFitnessClientAndProcessData();
				}
				//set the state to writing done
				state = State.SERVICE_READY;
			}
		}

		private String syncDown(Context context, String guid) throws IOException {
			// Without either premium flag nothing is downloaded and SUCCESS is returned, so
			// callers carry on as if sync down had worked.
			if(SharedPrefsUtils.getBoolSharedPrefsPermissions(context
					, "premium_enabled", false)
					||SharedPrefsUtils.getBoolSharedPrefsPermissions(context
					, "premium_extras_enabled", false)) {
				String result = ApiResult.ERROR.toString();
				ArrayList<Parameter> params = new ArrayList<>();
				// The server receives the last collection time as syncDate.
				params.add(new Parameter("syncDate", new ByteArrayInputStream(
						DBAccess.getInstance(context).getLastDataCollectionDateTime().getBytes())));
				params.add(new Parameter("guid", new ByteArrayInputStream(
						guid.getBytes()
				)));
				APICall apiCall = new APICall(
						URL_SYNC_DOWN, params
				);
				// run the API call
				InputStream input = ConnectionUtils.callApi(apiCall);
				result = DBAccess.getInstance(context).
						updateDatabase(context, input);
				return result;
			}
			return ApiResult.SUCCESS.toString();
		}

		private String syncUp(final Context context, final String guid) {
			// Index 0 holds the database writer's result and index 1 the server reply, each set by
			// its own thread. The array lets the anonymous Runnables store them, and the joins
			// below make the values visible here.
			final String[] result = {"",""};
			PipedInputStream pIn;
			// This time is taken before any data is gathered, so the stored collection time is
			// never later than the start of the upload it marks.
			final Timestamp cal = new Timestamp(new DateTime(DateTimeZone.UTC).getMillis());
			Thread readUrl;
			Thread writeAllData;
			try {
				pIn = new PipedInputStream();
				final PipedOutputStream pOut = new PipedOutputStream(pIn);
				ArrayList<Parameter> params = new ArrayList<>();
				// A 32 KiB (0x8000) buffer sits between the pipe and the upload body.
				params.add(new Parameter(
						"data", new BufferedInputStream(pIn, 0x8000)
				));
				params.add(new Parameter("guid", new DataInputStream(
						new ByteArrayInputStream(guid.getBytes())))
				);
				final APICall apiCallUp = new APICall(
						URL_SYNC_UP, params
				);
				// The pipe only works with both ends running at once: the writer thread fills pOut
				// from the database while the reader thread's API call drains pIn as the upload
				// body, so once the pipe's buffer is full neither side can finish alone.
				writeAllData = new Thread(new Runnable() {

					@Override
					public void run() {
						result[0] = DBAccess.getInstance(context).
								getSyncData(pOut);
					}
				});
				readUrl = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// run the API call
							InputStream input = ConnectionUtils.callApi(apiCallUp);
							DataInputStream data = new DataInputStream(
									input);
							Integer buffer = null;
							do {
								buffer = Integer.valueOf(data.read());
								if (buffer == -1)
									break;
								// Each response byte becomes one char, so the reply must be
								// single-byte text to compare equal to the success string.
								result[1] += (char) buffer.intValue();
							} while (true);
							data.close();
						} catch (IOException e) {
							result[1] = ApiResult.ERROR.toString();
							// A failed call stores ERROR, which never matches the writer's result.
							e.printStackTrace();
						}
					}
				});
				writeAllData.start();
				readUrl.start();
				writeAllData.join();
				readUrl.join();
				pOut.flush();
				pOut.close();
				pIn.close();
			} catch (IOException e) {
				e.printStackTrace();
				return ApiResult.ERROR.toString();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return ApiResult.ERROR.toString();
			}

			Log.v(TAG, "DBAccess.getSyncData(): " + result[0] + " ; " +
					"ConnectionUtils.callApi(): " + result[1]);
			// Success needs both sides to report exactly the SUCCESS string. Any other reply,
			// including an empty one, counts as an error and leaves the last collection time
			// unchanged.
			if (!result[0].equals(result[1]) ||
					!result[0].equals(ApiResult.SUCCESS.toString())) {
				return ApiResult.ERROR.toString();
			} else {
				DBAccess.getInstance(context).
						setLastDataCollectionDateTime(cal);
				return ApiResult.SUCCESS.toString();
			}
		}

		private void sendSyncCompletedBroadcast(boolean successfull) {
			Intent intent = new Intent();
			intent.setAction(SYNC_COMPLETED);
			intent.putExtra(SYNC_SUCCESS, successfull);
			sendBroadcast(intent);
		}

		private void sendPreSyncBroadcast(boolean blocking) {
			Intent intent = new Intent();
			intent.setAction(PRE_SYNC);
			intent.putExtra(BLOCKING, blocking);
			sendBroadcast(intent);
		}
	}

	/**
	 * This class handles the Action NOSTATECHANGE command. It will do nothing to
	 * change the service state.
	 */
	private class ActionNoStateChange implements ActionHandler {
		@Override
		public void handleAction(Service service, Intent intent) {
			// nothing needed
		}
	}

	private State state;

	private final HashMap<String, ActionHandler> actionHandlers = new HashMap<>();

	/**
	 * Creates the service and registers the action handlers.
	 */
	public TrackDataService() {
		super("TrackDataService");
		// those are the handlers that talks to the intent sent for each
		// TrackDataService intent action type.
		actionHandlers.put(INTENT_ACTION_INIT, new ActionInit());
		actionHandlers.put(INTENT_ACTION_WRITE, new ActionWrite());
		actionHandlers.put(INTENT_ACTION_KILL, new ActionKill());
		actionHandlers.put(INTENT_ACTION_NOSTATECHANGE,
				new ActionNoStateChange());
		actionHandlers.put(INTENT_ACTION_TO_NOT_INIT, new ActionToNotInit());
		actionHandlers.put(INTENT_ACTION_TO_READY, new ActionToReady());
		actionHandlers.put(INTENT_ACTION_TO_RUNNING, new ActionToRunning());
		// init the state
		state = State.SERVICE_NOT_INITALIZED;
	}

	/**
	 * This registers the same handlers as the default constructor, and both must change together
	 * when a handler is added.
	 */
	public TrackDataService(String name) {
		super(name);
		// those are the handlers that talks to the intent sent for each
		// TrackDataService intent action type.
		actionHandlers.put(INTENT_ACTION_INIT, new ActionInit());
		actionHandlers.put(INTENT_ACTION_WRITE, new ActionWrite());
		actionHandlers.put(INTENT_ACTION_KILL, new ActionKill());
		actionHandlers.put(INTENT_ACTION_NOSTATECHANGE,
				new ActionNoStateChange());
		actionHandlers.put(INTENT_ACTION_TO_NOT_INIT, new ActionToNotInit());
		actionHandlers.put(INTENT_ACTION_TO_READY, new ActionToReady());
		actionHandlers.put(INTENT_ACTION_TO_RUNNING, new ActionToRunning());
		// init the state
		state = State.SERVICE_NOT_INITALIZED;
	}

	@Override
	public void onCreate() {
	    super.onCreate();
		// From Android O the service is started with startForegroundService, which requires
		// startForeground soon after start, and the notification used there needs a channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = "my_channel_01";
			String channelName = "Habitbull";
			NotificationChannel channel = new NotificationChannel(channelId,
					channelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);

			Notification notification = new Notification.Builder(this,
					channelId).setContentTitle("")
					.setContentText("").build();
			// The notification id passed to startForeground must not be 0.
			startForeground(1, notification);
		}else{
			startForeground(1, new Notification());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// If the intent is null there is nothing to do
		if (intent == null) {
			Log.v("onHandleIntent", "null intent");
		} else {
			Log.v("onHandleIntent", intent.toString());
		}
		// A null intent is logged above and otherwise ignored.
		if (intent == null) {
			return;
		}
		// dispatch the intent based on the action
		String action = intent.getAction();
		// The keys are the INTENT_ACTION_* strings registered in the constructor; any other action
		// is only logged.
		if (actionHandlers.containsKey(action)) {
			actionHandlers.get(action).handleAction(this, intent);
		} else {
			Log.e("onHandleIntent", "unknown intent");
		}
	}

    private String syncCategories(Context context) throws IOException {
		String result = ApiResult.ERROR.toString();
		ArrayList params = new ArrayList<>();
		params.add(new BasicNameValuePair("apiKey", "YOUR_API_KEY"));
		String returnString = ConnectionUtils.callApi(new ConnectionUtils.StringAPICall(URL_SYNC_DOWN_CATEGORY_LIST, params));
		if (returnString.equals(ApiResult.ERROR.toString())) {
			Log.d(TAG, "category list sync down result error");
		} else {
			DBAccess.getInstance(context).updateHabitCategoryList(returnString);
			result = ApiResult.SUCCESS.toString();
		}
		return result;
    }

    private final int RETRY_ATTEMPTS = 3;
	private final String URL_SYNC_UP = 
			"https://api.service.example/sync/syncInsert/syncInsert.php";
	private final String URL_SYNC_DOWN = 
			"https://api.service.example/sync/syncSelect/syncSelect.php";
	private final String URL_SYNC_DOWN_CATEGORY_LIST = 
			"https://api.service.example:8000/categoryListGet";
    /**
     * The Z gives a numeric zone offset such as +0000.
     */
    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final int MAX_NR_OF_FILES_ON_SYSTEM = 200;
	private static final String TAG = "TrackDataService";

	/**
	 * SEPARATOR_REGEX is the same three pipes escaped, since | means alternation in a regex;
	 * change both together.
	 */
	public static final String SEPARATOR = "|||";
	public static final String SEPARATOR_REGEX = "\\|\\|\\|";

	public static final String EXTRA_INFO_TABLE_NAME = "DataCollectExtractInfo";
	public static final String DELETED_ROWS_TABLE_NAME = "DataCollectDeletedRows";
    public static final String DELTA_COLUMN_NAME = "DateModified";
    public static final String SYNC_UP = "com.teltania.habitbull.TrackDataService.sync_up";
	public static final String SYNC_DOWN = "com.teltania.habitbull.TrackDataService.sync_down";
	public static final String SYNC_COMPLETED = "com.teltania.habitbull.TrackDataService.sync_completed";
    public static final String SYNC_SUCCESS = "com.teltania.habitbull.TrackDataService.sync_success";
	public static final String PRE_SYNC = "com.teltania.habitbull.TrackDataService.pre_sync";
	public static final String BLOCKING = "com.teltania.habitbull.TrackDataService.blocking";
	
	public static void trackDataAction(Context context, String intent_action, boolean sync_up, boolean sync_down) {
		Intent trackDatabaseIntent = new Intent(context, TrackDataService.class);
		trackDatabaseIntent.setAction(intent_action);
		trackDatabaseIntent.putExtra(SYNC_UP, sync_up);
		trackDatabaseIntent.putExtra(SYNC_DOWN, sync_down);
		// send the intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This pairs with the startForeground call in onCreate.
            context.startForegroundService(trackDatabaseIntent);
        }else {
            context.startService(trackDatabaseIntent);
        }
    }

	public static boolean isTrackDataServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Services are matched by fully qualified class name.
			if (TrackDataService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private GoogleApiClient mClient = null;


	public static final String DATASET_CALORIES_CONSUMED = "com.google.calories.consumed";
	public static final String DATASET_CALORIES_EXPENDED = "com.google.calories.expended";
	public static final String DATASET_STEP_COUNT = "com.google.step_count.delta";
	public static final String DATASET_ADIDAS_JUMP_HEIGHT = "com.adidas.jump.height";
	public static final String DATASET_NIKEFUEL = "com.nike.NIKEFUEL";
	public static final String DATASET_WEIGHT = "com.google.weight";
	public enum AggregationType{
		SUM(0),LAST(1),MAX(2);
		private final int value;

		AggregationType(int value){
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	private void buildFitnessClientAndProcessData() {
		Log.i(TAG, "buildFitnessClientAndProcessData called");
		// A new client is built on every write and replaces mClient. connect() is asynchronous, so
		// the data is read only once onConnected fires.
		mClient = new GoogleApiClient.Builder(this)
				.addApi(Fitness.HISTORY_API).addApi(Fitness.SENSORS_API)
				.addApi(Fitness.CONFIG_API)
				.addScope(new Scope(Scopes.FITNESS_ACTIVITY_READ))
				.addScope(new Scope(Scopes.FITNESS_BODY_READ))
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

					@Override
					public void onConnectionSuspended(int i) {
						// log the reason the connection was lost
						if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
							Log.i(TAG,
									"Connection lost.  Cause: Network Lost.");
						} else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
							Log.i(TAG,
									"Connection lost.  Reason: Service Disconnected");
						}
					}

					@Override
					public void onConnected(Bundle bundle) {
						Log.i(TAG, "Connected!!!");
						new Thread() {
							@Override
							public void run() {
								// Processing gets its own thread because the Fitness calls below
								// block with await, and connection callbacks arrive on the main
								// thread.
								processGoogleFitData();
							}
						}.start();
					}
				}).build();

		if (!mClient.isConnected()) {
			mClient.connect();
		}
	}

	private void processGoogleFitData() {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT,Locale.US);
		//go through all the habits syncing with google fit
		for(Habit habit : DBAccess.getInstance(this).getAllHabits()) {
			String googleFitDataSet = DBAccess.getInstance(this).getGoogleFitDataType(habit);
			if(googleFitDataSet!=null) {
				DataType dataType = getDataType(googleFitDataSet);
				String[] minMaxDataDates = DBAccess.getInstance(this).getMinMaxDataDates(habit, true);
				String startDate = minMaxDataDates[1];
				// without any data on the habit, read the last 30 days
				DateTime startDateTime;
				// This date means the habit has no data yet, and the import then covers the last
				// 30 days.
				if (startDate.equals("1900-01-01")) {
					startDateTime = DateTime.now().minusDays(30);
				} else {
					startDateTime = new DateTime(startDate);
				}
				DateTime endDateTime = DateTime.now();
				// This is an inclusive day count: a start three calendar days before now gives 4
				// slots. It must not exceed the length of the array from getDataSet.
				int days = Days.daysBetween(startDateTime, endDateTime).getDays() + 1;
				DataReadRequest readRequest = new DataReadRequest.Builder()
						.setTimeRange(startDateTime.toDate().getTime(), endDateTime.toDate().getTime(), TimeUnit.MILLISECONDS).read(dataType).build();
				// Invoke the History API to fetch the data with the query and await the result of
				// the read request.
				PendingResult<DataReadResult> pendingResult
						= Fitness.HistoryApi.readData(mClient, readRequest);
				// The read waits at most one minute.
				DataReadResult dataReadResult = pendingResult.await(1, TimeUnit.MINUTES);
				double[] dataArray = getDataArray(dataReadResult, sdf.format(startDateTime.toDate()), sdf.format(endDateTime.toDate()), getAggregationTypeForDataset(googleFitDataSet));
				// null means the read failed or returned no data points, and the habit is then
				// skipped.
				if (dataArray == null) {
					continue;
				}
				for (int i = 0; i < days; i++) {
					// Days that aggregate to exactly 0 leave the stored value unchanged.
					if (Double.compare(dataArray[i], 0.0) != 0) {
						DBAccess.getInstance(this).updateValueInDay(habit, sdf.format(startDateTime.plusDays(i).toDate()), dataArray[i]);
					}
				}
			}
		}
		if (mClient.isConnected()) {
			mClient.disconnect();
		}
	}

	private double[] getDataArray(DataReadResult dataReadResult, String startDate, String endDate, AggregationType aggregationType) {
		// If the DataReadRequest object specified aggregated data, dataReadResult will be returned
		// as buckets containing DataSets, instead of just DataSets.
		double[] dataArray = null;
		if (dataReadResult.getStatus().isSuccess()) {
			// When there are several data sets, only the last one's array is returned.
			for (DataSet dataSet : dataReadResult.getDataSets()) {
				dataArray = getDataSet(dataSet, startDate, endDate, aggregationType);
			}
		}
		return dataArray;
	}

	private double[] getDataSet(DataSet dataSet, String startDate, String endDate,AggregationType aggregationType){
		Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT,Locale.US);
		Log.i(TAG, "DataPoint count: " + dataSet.getDataPoints().size());
		LocalDateTime startDateTime = LocalDateTime.now();
		LocalDateTime endDateTime = LocalDateTime.now();
		try {
			// Both dates are parsed back to midnight, so the day count depends only on calendar
			// dates. On a parse error both stay at now, which gives a single slot.
			startDateTime = new LocalDateTime(sdf.parse	(startDate));
			endDateTime = new LocalDateTime(sdf.parse(endDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// number of days in the requested range
		int days = Days.daysBetween(startDateTime, endDateTime).getDays() + 1;
		double[] dataArray = new double[days];
		boolean isFloat = false;
		// without data points there is nothing to store
		if(dataSet.getDataPoints().size()==0){
			return null;
		}
		try {
			// asFloat throws IllegalStateException when the field holds integers. The probe looks
			// only at the first field of the first point, and its answer is applied to every
			// value.
			dataSet.getDataPoints().get(0).getValue(dataSet.getDataType().getFields().get(0)).asFloat();
			isFloat = true;
		}catch( IllegalStateException e){
			// the values are not floats
		}
		long lastReadDataPoint = 0;
		double maxValue = 0;
		for(int i=0;i<days;i++) {
			Date currentDay = startDateTime.plusDays(i).toDate();
			for (DataPoint dp : dataSet.getDataPoints()) {
				// if this datapoint in global date format is for the currentDay
				if(sdf.format(new Date(dp.getEndTime(TimeUnit.MILLISECONDS))).equals(sdf.format(currentDay))) {
					// loop through the datapoint values
					for (Field field : dp.getDataType().getFields()) {
						// update the new value
						if (aggregationType.equals(AggregationType.SUM)) {
							if (isFloat) {
								dataArray[i] += dp.getValue(field).asFloat();
							}else{
								dataArray[i] += dp.getValue(field).asInt();
							}
						} else if (aggregationType.equals(AggregationType.MAX)) {
							if (isFloat) {
								if (maxValue < dp.getValue(field).asFloat()) {
									maxValue = dp.getValue(field).asFloat();
								}
							} else{
								if (maxValue < dp.getValue(field).asInt()) {
									maxValue = dp.getValue(field).asInt();
								}
							}

						} else if (aggregationType.equals(AggregationType.LAST)) {
							if (dp.getEndTime(TimeUnit.MILLISECONDS) > lastReadDataPoint) {
								lastReadDataPoint = dp.getEndTime(TimeUnit.MILLISECONDS);
								if (isFloat) {
									dataArray[i] = dp.getValue(field).asFloat();
								}else{
									dataArray[i] = dp.getValue(field).asInt();
								}
							}
						}
					}

				}
			}
			if (aggregationType.equals(AggregationType.MAX)) {
				dataArray[i] = maxValue;
				maxValue = 0;
			}
			Log.i(TAG, "Date: " + sdf.format(startDateTime.plusDays(i).toDate()) + " Value: "+ dataArray[i]);

		}
		return dataArray;
	}

	/**
	 * Weight keeps the last reading, jump height keeps the daily maximum, and the other known sets
	 * keep a daily sum. Other names give null.
	 */
	private AggregationType getAggregationTypeForDataset(String dataSet){
		if(dataSet.equals(DATASET_ADIDAS_JUMP_HEIGHT)){
			return AggregationType.MAX;
		}else if(dataSet.equals(DATASET_CALORIES_CONSUMED)){
			return AggregationType.SUM;
		}else if(dataSet.equals(DATASET_CALORIES_EXPENDED)){
			return AggregationType.SUM;
		}else if(dataSet.equals(DATASET_NIKEFUEL)){
			return AggregationType.SUM;
		}else if(dataSet.equals(DATASET_STEP_COUNT)){
			return AggregationType.SUM;
		}else if(dataSet.equals(DATASET_WEIGHT)){
			return AggregationType.LAST;
		}
		return null;
	}


	/**
	 * The two custom types are looked up through ConfigApi with a blocking await, so this must run
	 * off the main thread on a connected client. Unknown names give null.
	 */
	private DataType getDataType(String dataType){
		DataType dataTypeReturn;
		//look for the datatype
		if(dataType.equals(TrackDataService.DATASET_ADIDAS_JUMP_HEIGHT)||
				dataType.equals(TrackDataService.DATASET_NIKEFUEL)){
			dataTypeReturn = Fitness.ConfigApi.readDataType(mClient, dataType).await().getDataType();
		}else if(dataType.equals(TrackDataService.DATASET_CALORIES_CONSUMED)){
			dataTypeReturn = DataType.TYPE_CALORIES_CONSUMED;
		}else if(dataType.equals(TrackDataService.DATASET_CALORIES_EXPENDED)){
			dataTypeReturn = DataType.TYPE_CALORIES_EXPENDED;
		}else if(dataType.equals(TrackDataService.DATASET_STEP_COUNT)){
			dataTypeReturn = DataType.TYPE_STEP_COUNT_DELTA;
		}else if(dataType.equals(TrackDataService.DATASET_WEIGHT)){
			dataTypeReturn = DataType.TYPE_WEIGHT;
		}else{
			dataTypeReturn = null;
		}
		return dataTypeReturn;
	}
}
