/*
 * Base for mail transactions that picks a network, runs a subclass's doTransaction, and records
 * progress and final status in a content-provider row. execute runs doTransaction, sorts its
 * exceptions into a result code, and then either retries once over mobile data or calls
 * endTransaction. startConnectivity tries Wi-Fi first and falls back to the mobile feature.
 * Connectivity broadcasts, phone service changes and a DNS timer either call cancel or wake a
 * thread blocked in waitNetworkChange through networkWaitLock. endTransaction, guarded by
 * stateLock, keeps only the first finished status.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;

import mail.library.core.api.ConnectionException;
import mailstore.core.mime.store.Folder;
import mailstore.core.mime.store.MessageException;
import mail.library.core.api.OpenMode;
import mail.library.core.api.ServerException;
import mail.library.core.api.internal.TempFiles;
import mail.library.core.api.provider.StoreProvider;
import mail.library.core.api.store.Store;
import jp.ne.talsalin.mail.AppException;
import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.model.StorageUsage;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.provider.ServerStorageContract;
import jp.ne.talsalin.mail.settings.DebugSettings;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.Logger;
import jp.ne.talsalin.mail.util.MailPrefs;
import jp.ne.talsalin.mail.util.MessageUtil;

public abstract class MailTransaction
  extends Transaction
{
  protected String serverUrl;
  /**
   * Shared by closeStore and closeFolder, so only the first of them closes anything; execute
   * resets it to false on each run.
   */
  protected boolean finished;
  protected Timer timeoutTimer;
  ConnectivityManager connectivityManager;
  ConnectivityHandler connectivityHandler;
  /**
   * Network in use: -1 for none, 1 once Wi-Fi is chosen, 2 once the mobile feature is active.
   */
  int activeNetworkType = -1;
  private WifiManager.WifiLock wifiLock;
  private final Object stateLock = new Object();
  protected int type;
  private long startTime;
  /**
   * Set by retryWithMobileData so that startConnectivity skips the Wi-Fi wait on the rerun.
   */
  private boolean retryWithMobile;
  private TelephonyManager telephonyManager;
  /**
   * Non-null only while waitNetworkChange is blocked on it; callbacks that see it notify it
   * instead of cancelling.
   */
  Object networkWaitLock;
  private BroadcastReceiver dataConnectionReceiver = 
		  new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String connectivityString = intent.getAction();

      if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(connectivityString)) {
        return;
      }

      MailTransaction.this.onConnectivityChanged();
    }
  };
  private PhoneStateListener phoneStateListener = new PhoneStateMonitor(this);
  /**
   * Row for this run; null until insertRecord, and null again after a finished status is written,
   * which turns cancel and updateRecord into no-ops.
   */
  private Uri transactionUri;
  private ContentResolver contentResolver;

  public MailTransaction(Context context, int id)
  {
    super(context, id);
    this.key = null;
    this.transactionUri = null;
    this.contentResolver = context.getContentResolver();
    this.connectivityManager = ((ConnectivityManager)context.getSystemService("connectivity"));

    this.telephonyManager = 
    		((TelephonyManager)context.getSystemService("phone"));
  }

  /**
   * A positive contentId narrows the delete to that content; 0 or a negative id deletes every row
   * of the type, e.g. type 3 with id 0 removes all type-3 rows.
   */
  public static void deleteRecords(Context context, int type, long contentId)
  {
    if (contentId > 0L)
      context.getContentResolver().delete(MailUris.CONTENT_URI, "type=? AND content_id=?", new String[] { 
        String.valueOf(type), 
        String.valueOf(contentId) });
    else
      context.getContentResolver().delete(MailUris.CONTENT_URI, 
        "type=?", new String[] { String.valueOf(type) });
  }

  protected static void logError(Throwable throwable)
  {
    Logger.logException("Mail.transaction", throwable.getMessage(), 
      throwable);
  }

  /**
   * All existing rows are deleted first, so only the new time-stamped snapshot remains.
   */
  protected void saveServerStorage(StorageStatus status)
  {
    while (true)
    {
      this.context.getContentResolver().delete(
        ServerStorageContract.serverStorageUri, 
        null, null);

      StorageUsage storageUsage = new StorageUsage();

      storageUsage.usedSize = status.getUsedSize();
      storageUsage.totalSize = status.getTotalSize();
      storageUsage.usedCount = status.getUsedCount();
      storageUsage.totalCount = status.getTotalCount();
      storageUsage.updateTime = System.currentTimeMillis();

      storageUsage.save(this.context);

      return;
    }
  }

  /**
   * Makes up to three attempts (i = 0, 1, 2), sleeping 0, 1 and 2 seconds before each one, and
   * returns the packed address, or -1 when every attempt throws UnknownHostException.
   */
  private int resolveHost(String host)
  {
    InetAddress inetAddress;
    int i = 0;
    Timer timer = null;
    for (int address = -1; i <= 2; ++i)
    	try {
    		try
    		{
    			Thread.sleep(i * 1000);
    		}
    		catch (InterruptedException interrupted)
    		{
    		}
    	try
    	{
	    	// On Wi-Fi, a timer for each attempt cancels the whole transaction with type 2 if the
	    	// lookup outlasts the configured Wi-Fi DNS timeout.
	    	if (isUsingWifi()) {
	    		timer = new Timer("Wifi TCP/DNS timer");
	    		timer.schedule(new CancelTimerTask(this), new MailSettings(this.context).getWifiDnsTimeout());
	    	}
	        inetAddress = InetAddress.getByName(host);
	  
	        // IPv4 address packed into an int in network byte order
	        address = 
			        (inetAddress.getAddress()[3] & 0xFF) << 24 | 
			        (inetAddress.getAddress()[2] & 0xFF) << 16 | 
			        (inetAddress.getAddress()[1] & 0xFF) << 8 | 
			        inetAddress.getAddress()[0] & 0xFF;
	
	        return address;
    	}
        catch (UnknownHostException unknownHostException)
        {
          Logger.logException("Mail.transaction", 
            "lookupHost for " + host + " failed", 
            unknownHostException);
          if (timer != null) {
              timer.cancel();
              timer = null;
            }
        }
      } finally {
    	  // Cancelled after every attempt, including a successful one, so a finished lookup cannot
    	  // trigger a cancel.
    	  if (timer != null) timer.cancel(); 
      }
    return -1;
  }

  private void reportStatus(int status)
  {
    updateRecord(status);
  }

  private void setStatus(int status)
  {
    // Only finished statuses may be stored; anything else throws.
    if (!MessageUtil.isFinishedStatus(status))
      throw new IllegalArgumentException("Bad state: " + status);
    this.state.setStatus(status);
  }

  private void acquireWifiLock()
  {
    // Not reference-counted, so the one release in releaseWifiLock frees the lock however many
    // times it was acquired.
    if (this.wifiLock == null) {
      this.wifiLock = ((WifiManager)this.context
        .getSystemService("wifi"))
        .createWifiLock(1, "MailTransaction");

      this.wifiLock.setReferenceCounted(false);
    }

    Logger.log("Mail.transaction", "acquireWifiLock");
    this.wifiLock.acquire();
  }

  private void releaseWifiLock()
  {
    if ((this.wifiLock != null) && (this.wifiLock.isHeld())) {
      Logger.log("Mail.transaction", "releaseWifiLock");
      this.wifiLock.release();
    }
  }
  
  /**
   * Polls for up to 10 seconds. Returns true once Wi-Fi is connected, and false at once if it is
   * absent, unavailable or in any state other than CONNECTING. While it is CONNECTING, blocks in
   * waitNetworkChange and then checks again.
   */
  private boolean waitForWifiConnected(){
	  
	  long start = SystemClock.elapsedRealtime();

	  while(true){
	      if (SystemClock.elapsedRealtime() - start < 10000L){
	    	  NetworkInfo networkInfo = 
	    			  this.connectivityManager.getNetworkInfo(1);
	
		      boolean bConnected = 
		          (null != networkInfo) && 
		          (networkInfo.isAvailable()) && 
		          (networkInfo.isConnected());
		
		      if (bConnected) {
		          Logger.log("Mail.transaction", "WiFi is connected");
		          return true;
		       }
		      else if ((null == networkInfo) || (!networkInfo.isAvailable())
		          || (NetworkInfo.State.CONNECTING != networkInfo
		          .getState())) {
		          Logger.log("Mail.transaction", "WiFi is disconnected");
		          return false;
		        }
	      	else {
		          Logger.log("Mail.transaction", "wait for WiFi connecting");
		          waitNetworkChange();
		      }
	      } else break; //the while
	  }
	  Logger.log("Mail.transaction", "WiFi connecting failed");
	  return false;
  }
  
  /**
   * Skipped when the debug Wi-Fi test account is on; code 13 means no Wi-Fi account is stored, and
   * code 14 means the subscriber id no longer matches the stored user.
   */
  private void checkAccountInfo() throws MessageException
  {
	  if (!DebugSettings.getInstance(this.context).isUseWifiTestAccount()) {
	    if (!MailPrefs.hasWifiAccount(this.context)) {
	    	throw new MessageException(13, "Wifi account info not acquired!");
	    }
	    if (!MailPrefs.isCurrentUser(this.context, MessageUtil.getSubscriberId(this.context))) {
	    	throw new MessageException(14, "IMSI changed!");
	    }
	  }
  }
  
  final void onConnectivityChanged()
  {
    // A thread is blocked in waitNetworkChange, so the change only wakes it and leaves the
    // re-check to that thread.
    if (this.networkWaitLock != null) {
      synchronized (this.networkWaitLock) {
        Logger.log("Mail.transaction", 
          "onConnectivityStateChanged, notify waiting Network changed!");

        this.networkWaitLock.notifyAll();
      }
    }
    else if (this.activeNetworkType != -1) {
      NetworkInfo networkInfo = 
        this.connectivityManager.getNetworkInfo(this.activeNetworkType);

      if ((null == networkInfo) || (!networkInfo.isAvailable()) || 
        (!networkInfo.isConnected())) {
        Logger.log("Mail.transaction", 
          "onConnectivityStateChanged, notify active Network" + this.activeNetworkType + " disconnected");

        stopListenDataState();
        cancel(2);
      }
    }
  }

  /**
   * Waits up to 10 seconds on a fresh lock that connectivity, service-state and cancel callbacks
   * notify; the field is cleared afterwards so those callbacks return to their other branches.
   */
  private void waitNetworkChange() { 
	  try { 
		  this.networkWaitLock = new Object(); 
		  synchronized (this.networkWaitLock) {
			  this.networkWaitLock.wait(10000L); 
		  }
	  } catch (InterruptedException interrupted){
		  Logger.log("Mail.transaction", "waitNetworkChange timeout"); 
	  } finally {  
		  this.networkWaitLock = null; 
	  } Logger.log("Mail.transaction", "waitNetworkChange done");
	  checkState();
  }
  
  protected abstract void doTransaction() throws MessageException;

  /**
   * checkState runs before the store is touched, and temp files go to the app cache directory.
   */
  protected Folder openInbox(String host) {
    checkState();

    Folder folder = StoreProvider.getStore(this, host, this.context).getFolder("INBOX");
    folder.open(OpenMode.READ_WRITE, null);

    TempFiles.setDirectory(this.context.getCacheDir());

    return folder;
  }

  protected String getErrorMessage(MessageException exp) {
    return exp.getMessage(); }

  protected abstract void cleanup();

  /**
   * Runs cleanup for every accepted cancel, but ends the transaction with status 4 only when the
   * user cancelled; for other cancel types, ending is left to execute.
   */
  @Override
  protected void onCancelRequested()
  {
    Logger.log("Mail.transaction", "onCancelRequested");
    cleanup();
    if (isCancelledByUser())
      endTransaction(4, null);
  }

  /**
   * Type 0 inserts nothing, which leaves transactionUri null; otherwise a row with status 0 (plus
   * content_id when there is content) is inserted, and its URI string becomes key.
   */
  protected void insertRecord(int type)
  {
    if (0 != type) {
      ContentValues values = new ContentValues(3);

      values.put("type", Integer.valueOf(type));
      values.put("status", Integer.valueOf(0));

      if (null != this.state.getContent()) {
        values.put("content_id", Long.valueOf(this.state.getContentId()));
      }
      this.transactionUri = this.contentResolver.insert(MailUris.CONTENT_URI, 
        values);
      this.key = this.transactionUri.toString();
    }
  }

  protected void onResult(int status, String totalMsg) {
  }

  /**
   * Close errors are logged, not thrown.
   */
  protected void closeStore(Store store) {
    if (!this.finished) {
      this.finished = true;
      if (this.timeoutTimer != null) {
        this.timeoutTimer.cancel();
      }
      if (null != store)
        try {
          store.close();
        }
        catch (Exception exp) {
          logError(exp);
        }
    }
  }
  protected void closeFolder(Folder folder) {
    if (!this.finished) {
      this.finished = true;

      if (this.timeoutTimer != null) {
        this.timeoutTimer.cancel();
      }
      if (folder != null)
        try {
          folder.close(false);
        }
        catch (Exception exp) {
          logError(exp);
        }
    }
  }

  @Override
  public boolean matchesRequest(int type, long contentId) {
    return (type == getType()) && ((null == this.state.getContent()) || (this.state.getContentId() == contentId));
  }

  @Override
  public void cancel(int cancelType)
  {
    // Acts only while a row exists, and then only on the first cancel or on type 1, which may
    // replace an earlier cancel type; a waiting thread is woken before cleanup.
    if ((this.transactionUri != null) && ((this.mode == 0) || (cancelType == 1))) {
      Logger.log("Mail.transaction", "doCancel, cancle type " + cancelType);
      this.mode = cancelType;
      if (this.networkWaitLock != null) {
        synchronized (this.networkWaitLock) {
          Logger.log("Mail.transaction", 
            "onConnectivityStateChanged, notify waiting Network changed!");
          this.networkWaitLock.notifyAll();
        }
      }
      onCancelRequested();
    }
  }

  protected void closeInbox(Folder folder)
  {
    closeFolder(folder.getFolder("INBOX"));
  }

  /**
   * A failed lookup throws AppException, which execute treats as a reason to retry over mobile
   * when Wi-Fi was in use; the route request is made only when not on Wi-Fi.
   */
  protected void ensureRouteToHost(String baseUrl) {
    String host = Uri.parse(baseUrl).getHost();

    int addr = resolveHost(host);

    Logger.log("Mail.transaction", 
      "ensureRouteToHost " + baseUrl + ", the IP address int in network byte order " + addr);

    if (addr == -1) {
      throw new AppException("Cannot establish route for " + baseUrl + ": Unknown host");
    }
    if ((!isUsingWifi()) && 
      (!this.connectivityManager.requestRouteToHost(2, addr)))
      throw new AppException("Cannot establish route to " + addr + " for " + baseUrl);
  }

  /**
   * A finished status also clears transactionUri, so it is the last write for the run.
   */
  protected final void updateRecord(int status)
  {
    if (this.transactionUri != null) {
      ContentValues values = new ContentValues();
      values.put("status", Integer.valueOf(status));
      values.put("max_progress", Integer.valueOf(this.state.getMaxProgress()));
      values.put("progress", Integer.valueOf(this.state.getProgress()));

      if (this.state.getContent() != null) {
        values.put("content_id", Long.valueOf(this.state.getContentId()));
      }
      this.contentResolver.update(this.transactionUri, values, null, null);

      if (MessageUtil.isFinishedStatus(status))
        this.transactionUri = null;
    }
  }

  /**
   * The check and the set happen under stateLock, so when execute and a cancel both try to end,
   * only the first is recorded; a user cancel is stored as 4, while onResult and the row receive
   * the status passed in.
   */
  protected void endTransaction(int status, String totalMsg) {
    synchronized (this.stateLock) {
      if (MessageUtil.isFinishedStatus(this.state.getStatus()))
      {
        return;
      }
      setStatus(isCancelledByUser() ? 4 : status);
    }

    onResult(status, totalMsg);

    reportStatus(status);
  }

  protected void closeQuietly(Folder folder)
  {
    try {
      folder.disconnect(); } catch (Exception ignored) {  
      }
  }

  /**
   * Wi-Fi uses the secure URL; any other network, including none yet, uses the plain one.
   */
  public String getIncomingUrl() { 
	  MailConfig mailConfig = ((WcmMailApp)this.context.getApplicationContext())
	    .getAccountConfig();

	  return isUsingWifi() ? mailConfig.getSecureIncomingUrl() : 
		  mailConfig.getIncomingUrl();
  }

  public String getOutgoingUrl() {
    MailConfig mailConfig = ((WcmMailApp)this.context.getApplicationContext())
      .getAccountConfig();

    return isUsingWifi() ? mailConfig.getSecureOutgoingUrl() : 
    	mailConfig.getOutgoingUrl();
  }

  @Override
  public int getType()
  {
    return this.type;
  }

  @Override
  public void execute()
  {
    boolean started = false;
    String msg = null;
    this.resultCode = 3;
    this.finished = false;
    try {
      doTransaction();
    }
    catch (ServerException exp) {
      logError(exp);
      msg = exp.getMessage();
    }
    catch (ConnectionException exp) {
      started = true;
      logError(exp);
    }
    catch (MessageException exp) {
      logError(exp);
      int code = exp.getCode();

      // Code 10 keeps the error text, 12 (from startMobileData) gives 5, 14 gives 6, and 13
      // requests a mobile retry for type 1 and gives 6 otherwise; any other code keeps the current
      // value.
      if (10 == code){
        msg = getErrorMessage(exp);
      }else if (12 == code){
        this.resultCode = 5;
      }else if (14 == code){
        this.resultCode = 6;
      }else if (13 == code)
        if (1 == this.type)
          started = true;
        else
          this.resultCode = 6;
    }
    catch (AppException exp) {
      started = true;
      logError(exp);
    } 
    catch (Exception exp) {
      logError(exp);
      onFinished();
    } finally {
      cleanup();
    }
    // A user cancel has already ended with status 4 in onCancelRequested.
    if (isCancelledByUser()) {
      return;
    }

    // After a retry, the nested execute reports the result, so this run stops here.
    if (((started) || (isAborted())) && 
      (retryWithMobileData())) {
      return;
    }

    endTransaction(this.resultCode, msg);
  }

  protected void onFinished()
  {
  }

  /**
   * Runs only when Wi-Fi was active. Resetting mode to 0 lets cancel act again, and
   * activeNetworkType -1 makes isUsingWifi false; with retryWithMobile set, the nested run never
   * selects Wi-Fi, so it cannot retry again.
   */
  protected boolean retryWithMobileData() {
    boolean done = false;

    if (isUsingWifi()) {
      Logger.log("Mail.transaction", "retryWithMobileData");

      this.retryWithMobile = true;
      this.mode = 0;
      this.activeNetworkType = -1;

      execute();

      done = true;
    }
    return done;
  }
	  
  protected boolean isUsingWifi() {
    return this.activeNetworkType == 1;
  }

  /**
   * Listeners are registered first so that the waits below can be woken. activeNetworkType is
   * already 1 when checkAccountInfo runs, so a code 13 failure leads to a mobile retry.
   */
  protected void startConnectivity() throws MessageException {
    Logger.log("Mail.transaction", "startMailConnectivity");

    startListenDataState();
    if (this.retryWithMobile || !waitForWifiConnected()) {
      startMobileData();
    }
    else {
      this.activeNetworkType = 1;

      checkAccountInfo();
      acquireWifiLock();
    }
  }

  /**
   * Each step tolerates never having been started: a missing receiver is caught, the lock is
   * released only if held, and the keep-alive stops only if a handler exists.
   */
  protected void stopConnectivity() {
    Logger.log("Mail.transaction", "stopMailConnectivity");

    stopListenDataState();
    releaseWifiLock();
    stopMobileData();
  }

  protected void startListenDataState() {
    Logger.log("Mail.transaction", "startListenDataStateChange");

    IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    this.context.registerReceiver(this.dataConnectionReceiver, filter);
    // Flag 1 subscribes to service-state changes, which PhoneStateMonitor handles.
    this.telephonyManager.listen(
      this.phoneStateListener, 1);
  }

  protected void stopListenDataState() {
    Logger.log("Mail.transaction", "stopListenDataStateChange");

    this.telephonyManager.listen(
      this.phoneStateListener, 0);
    try {
      this.context.unregisterReceiver(this.dataConnectionReceiver);
    } catch (IllegalArgumentException alreadyUnregistered) {
      Logger.log("Mail.transaction", "mDataConnectionChangeListener already unregistered.");
    }
  }

  /**
   * Tries only while under 10 seconds have passed since the first call, the service is idle and
   * mobile is available; startTime is set once, so the window spans the recursive retries.
   */
  protected int startMobileData()
    throws MessageException
  {
    if (this.startTime == 0L) {
      this.startTime = SystemClock.elapsedRealtime();
    }
    long elapsed = SystemClock.elapsedRealtime() - this.startTime;

    if ((elapsed < 10000L) && (MessageUtil.isServiceIdle()) && (MessageUtil.isMobileNetworkAvailable(this.context))) {
      int result = this.connectivityManager.startUsingNetworkFeature(0, "enableMMS");

      switch (result) {
      // The feature is already active, so record type 2 and start a 30-second keep-alive on a new
      // handler thread, which stopMobileData later quits.
      case 0:
        Logger.log("Mail.transaction", 
          "Start using network MMS feature result is APN_ALREADY_ACTIVE.");
        this.activeNetworkType = 2;

        HandlerThread handlerThread = new HandlerThread("ConnectivityThread");
        handlerThread.start();
        this.connectivityHandler = new ConnectivityHandler(this, handlerThread.getLooper());
        this.connectivityHandler.startKeepAlive();
        return result;
      // The recursion ends when the feature becomes active, another result comes back, or the
      // 10-second window has passed.
      case 1:
        Logger.log("Mail.transaction", 
          "Start using network MMS feature result is APN_REQUEST_STARTED,wait for network change, try to start MMS feature again.");
        waitNetworkChange();
        result = startMobileData();
        return result;
      default:
        break;
      }
    }
    Logger.log("Mail.transaction", 
      "Cannot establish Mail and WiFi connectivity");
    // execute turns code 12 into result code 5.
    throw new MessageException(12, "Cannot establish Mail and WiFi connectivity");
  }

  protected void stopMobileData()
  {
    Logger.log("Mail.transaction", "stopMobileDataConnectivity");
    if (this.connectivityHandler != null)
      this.connectivityHandler.stopKeepAlive();
  }
}
