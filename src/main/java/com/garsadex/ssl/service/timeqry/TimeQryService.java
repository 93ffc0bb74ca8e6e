/*
 * Keeps a VPN session marked as alive by running a background thread that holds a TCP connection
 * to the gateway and repeatedly sends time-query packets built by ClientMessage and TQProtocol.
 * startThread reads the gateway host and port, then starts a TimeQryTask; its run loop connects
 * and handshakes in connectToServer, then hands the socket to mainWork, which queries, handles
 * each reply in handleServerMsg and waits between rounds on mLock. Screen broadcasts, VPN status
 * callbacks and session changes adjust the wait through mQueryInterval, mQueryTimes and
 * mTurboTimes, and calling setTurboTimes with a positive count wakes a waiting thread early.
 * Results such as shutdown, a failed start or session switching reach the main thread as MyHandler
 * messages, which update the login status.
 */
package com.garsadex.ssl.service.timeqry;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.ReasonCode;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.IVpnStatusChangedListener;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.LoginState;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This service run as an independent thread, commit and parse time query protocol packet,
 * to prove that client is still alive, if recv shutdown command from server, it will
 * report the shutdown to the L3vpnController
 */
public class TimeQryService extends Service implements IVpnStatusChangedListener {
    private static final String TAG = "TimeQryService";
    /**
     * tag used for all log output of this service
     */
    private static final String LOG_TAG = "TimeQry";
    /**
     * action to restart TimeQry thread
     */
    public static final String ACTION_RESTART_TIMEQRY = "com.garsadex.action.ACTION_RESTART_TIMEQRY";
    /**
     * action to parm SSL port
     */
    private int mSslPort = 443;
    /**
     * gateway ip address
     */
    private String mIpAddr = "";
    /**
     * action to parm time query timeout
     */
    private static final long TIME_QUERY_TIME = 300000L;
    /**
     * interval for query IP change, time unit is millisecond
     */
    private static final long QUERY_INTERVAL_DEFAULT = 1000L;
    /**
     * interval for query when screen turns off, time unit is millisecond
     */
    private static final long QUERY_INTERVAL_SCREEN_OFF = 10000L;
    /**
     * interval for query in turbo mode
     */
    private static final long QUERY_INTERVAL_TURBO_MODE = 4000L;
    /**
     * normal interval for reconnect to server
     */
    private static final long RECONNECT_INTERVAL_DEFAULT = 8000L;

    /**
     * Path of the logout request for the old session; logoutOldSession appends the old id and a
     * fixed query parameter after it.
     */
    private static final String URL_SESSION_CHANGE = "/por/timequery.csp?msg=logout&oldsessid=";

    /**
     * number of query intervals to wait before sending the next query
     */
    private static final int QUERY_TIMES_DEFAULT = 10;
    /**
     * With the screen off, mainWork waits at most 3 rounds of QUERY_INTERVAL_SCREEN_OFF, about 30
     * seconds, between queries, against 10 rounds of one second with the screen on.
     */
    private static final int QUERY_TIMES_SCREEN_OFF = 3;

    /**
     * Turbo count set while the VPN is reconnecting, so the next five successful queries each wait
     * only one QUERY_INTERVAL_TURBO_MODE.
     */
    private static final int VPN_DISCONNECTED_TURBO_TIMES = 5;
    /**
     * Message codes handled by MyHandler on the main looper; MSG_RDB_TIME_CHANGED is accepted
     * there without any action.
     */
    private static final int MSG_RESTART_TIMEQRY_THREAD = 1;
    private static final int MSG_RDB_TIME_CHANGED = 2;
    private static final int MSG_UPDATE_LOGIN_ONLINE = 3;
    private static final int MSG_UPDATE_LOGIN_OFFLINE = 4;
    public static final int MSG_TIMEQRY_START_FAILED = 6;
    public static final int MSG_TIMEQRY_SHUTDOWN = 7;

    /**
     * pointer of TimeQryTask.
     */
    private TimeQryTask mTimeQryTask;
    /**
     * a Binder object
     */
    private final IBinder mBinder = new TimeQryBinder();
    

    /**
     * session timeout time
     */
    private final AtomicLong mTimeoutTime = new AtomicLong();
    
    /**
     * interrupt count
     */
    private int mInterruptedTimes = 0;
    
    /**
     * total online milliSecond
     */
    private long mTotalTime = 0L;
    
    /**
     * current start online time
     */
    private long mStartTime = 0L;
    
    /**
     * query times
     */
    private long mTimes = 0L;

    /**
     * error count
     */
    private long mErrCount = 0L;
    
    /**
     * true means time query is stopped
     */
    private volatile boolean mIsLogedOut = true;

    /**
     * true means update mode, we need to send update time message
     * false means query mode, we need to send query messsage
     */
    private volatile boolean mIsUpdate = false;
    
    /**
     * time query thread
     */
    private volatile Thread mTimeQryThread = null;
    /**
     * means how many times client will query server in turbo mode. the value will set to make sure
     * UI can know offline quickly
     */
    private volatile int mTurboTimes = 1;

    /**
     * Monitor used for every wait between queries and reconnects, so that setTurboTimes and
     * TimeQryTask.stop can wake the query thread early; it also guards updates to mTurboTimes.
     */
    private final Object mLock = new Object();

    /**
     * previous ip address, use for get address change
     */
    private String mPreIp = "";

    /**
     * Length of one wait and the maximum number of waits between two queries; written by the
     * screen receiver on the main thread and read by the query thread at the start of each pause.
     */
    private long mQueryInterval = QUERY_INTERVAL_DEFAULT;
    private int mQueryTimes = QUERY_TIMES_DEFAULT;

    /**
     * handler that runs status updates on the main thread
     */
    private MyHandler mHandler = new MyHandler(Looper.getMainLooper(), this);

    /**
     * Binder for local binding: clients get the service instance itself and call startThread,
     * stopThread, setUpdatePattern or getDuration on it directly.
     */
    public class TimeQryBinder extends Binder {
        public TimeQryService getService() {
            return TimeQryService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Log.info(LOG_TAG, "onBind TimeQuery service.");
        return mBinder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        Log.info(LOG_TAG, "onUnbind TimeQuery service");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(final Intent intent) {
        super.onRebind(intent);
        Log.info(LOG_TAG, "onRebind TimeQuery service");
    }

    /**
     * Changes only the values mainWork reads at the start of its next pause; a wait already in
     * progress keeps its old length.
     */
    private void updateQueryFrequency(final long interval, final int times) {
        mQueryInterval = interval;
        mQueryTimes = times;
    }

    /**
     * Clears the logged-out flag so that a later startThread can run its loops, then hooks up the
     * screen, VPN status and restart listeners; no query thread is started here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mIsLogedOut = false;
        Log.info(LOG_TAG, "onCreate TimeQuery service");

        registerTurboReceiver();
        registerVpnStatusChanged();
        registerRestartTimeQry();
    }

    /**
     * The logged-out flag is set before stopThread so that both the outer reconnect loop and
     * mainWork's query loop see it and exit.
     */
    @Override
    public void onDestroy() {
        Log.info(LOG_TAG, "onDestroy TimeQuery service");

        mIsLogedOut = true;

        unRegisterTurboReceiver();
        unRegisterVpnStatusChanged();
        unRegisterRestartTimeQry();

        stopThread();
        super.onDestroy();
    }

    private void registerTurboReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mTurboReceiver, filter);
    }

    private void unRegisterTurboReceiver() {
        unregisterReceiver(mTurboReceiver);
    }

    private void registerVpnStatusChanged() {
        VpnServiceManager manager = VpnServiceManager.getInstance();
        manager.registerListener(this);
    }

    private void unRegisterVpnStatusChanged() {
        VpnServiceManager manager = VpnServiceManager.getInstance();
        manager.unregisterListener(this);
    }

    /**
     * A connected VPN turns turbo off (count 0); a reconnecting VPN asks for five fast queries so
     * that a lost session is noticed sooner. Other states leave the count as it is.
     */
    @Override
    public void onVpnStatusChanged(final VpnStatus status, final int reasonCode) {
        switch (status) {
            case VPN_STATUS_CONNECTED:
                setTurboMode(false);
                break;
            case VPN_STATUS_RECONNECTING:
                setTurboTimes(VPN_DISCONNECTED_TURBO_TIMES);
                break;
            default:
                break;
        }
    }

    /**
     * Revoked permission is not handled by this listener.
     */
    @Override
    public void onPermissionRevoke() {
    }

    /**
     * set whether time query will run on update pattern.
     *
     * @param isUpdate
     */
    public void setUpdatePattern(final boolean isUpdate) {
        this.mIsUpdate = isUpdate;
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
        this.mIsLogedOut = false;
    }
    
    /**
     * start TimeQry thread
     */
    public synchronized void startThread() {
        // Without a host there is nothing to connect to, so the start failure is posted to the
        // main thread, which marks the login offline and reports a VPN info error.
        SystemConfiguration.VpnInfo vpnInfo = SystemConfiguration.getInstance().getVpnInfo();
        if (vpnInfo == null || TextUtils.isEmpty(vpnInfo.getHost())) {
            Log.warn(LOG_TAG, "can out find service VpnInfo or ip address is empty, logout");
            mHandler.sendEmptyMessage(MSG_TIMEQRY_START_FAILED);
            return;
        }
        mIpAddr = vpnInfo.getHost();
        mSslPort = vpnInfo.getPort();
        String strTwfID = (String) SettingManager.getInstance().get("twfid.twfid");
        Log.info(LOG_TAG, String.format(Locale.getDefault(), "onStart TimeQuery service,ip:%s,port:%d", mIpAddr, mSslPort));

        // Any running thread is stopped first, so at most one query thread is current; the old
        // thread leaves its loops once mTimeQryThread no longer refers to it.
        stopThread();
        Log.info(LOG_TAG, "TimeQuery start");
        // init global variable
        SettingManager.getInstance().setGlobalValue("timeqry_update", 1);

        mErrCount = 0L;
        mIsLogedOut = false;
        mTimeQryTask = new TimeQryTask();
        mTimeQryThread = new Thread(mTimeQryTask, String.format("TimeQry [%s]", strTwfID));
        mTimeQryThread.start();
        Log.info(LOG_TAG, "TimeQryThread Started :" + mTimeQryThread.getId());
    }

    /**
     * Stop TimeQryThread
     */
    public synchronized void stopThread() {
        // The field is cleared before the interrupt so that the old thread's loop checks, which
        // compare themselves with mTimeQryThread, fail at once; stop() also sets the task's own
        // flag and wakes any wait on mLock.
        if (null != mTimeQryThread && mTimeQryThread.isAlive()) {
            Log.info(LOG_TAG, "interrupt TimeQuery thread");
            Thread temp = mTimeQryThread;
            mTimeQryThread = null;
            if (null != temp) {
                temp.interrupt();
            }
            mTimeQryTask.stop();
            mTimeQryTask = null;
        }
    }

    /**
     * Returns the online time in milliseconds: the total of finished connected stretches, plus the
     * current stretch only while no failures are pending. Example: mTotalTime 60000 and mStartTime
     * 10 seconds ago gives 70000; after a failed round trip it gives just the stored total.
     */
    public long getDuration() {
        if (mInterruptedTimes >= 1) {
            return mTotalTime;
        } else if (mStartTime > 0) {
            return mTotalTime + (System.currentTimeMillis() - mStartTime);
        } else {
            return mTotalTime;
        }
    }

    public void setTurboMode(final boolean enable) {
        setTurboTimes(enable ? 1 : 0);
    }

    /**
     * Any count above zero makes shouldTurbo true and wakes any thread waiting on mLock so a query
     * goes out without finishing the current pause; zero or below leaves waits as they are.
     */
    private void setTurboTimes(final int times) {
        synchronized (mLock) {
            mTurboTimes = times;
            if (mTurboTimes > 0) {
                mLock.notifyAll();
            }
        }
    }

    /**
     * try to connect to server
     * if failed, null is returned, else, it means connect and hand shake is over
     * @return Socket object if successfully connect to server
     */
    private Socket connectToServer() {
        // Gives up on the TCP connect after 8 seconds; on failure or a refused handshake the
        // socket is closed and null is returned, and runTimeQry retries after
        // RECONNECT_INTERVAL_DEFAULT.
        Log.info(LOG_TAG, "try to connect %s:%d", mIpAddr, mSslPort);
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(mIpAddr, mSslPort), 8000);

            // mStartTime is set only after a successful handshake, so online time counts only for
            // connected sessions.
            if (handShakeWithService(socket)) {
                mStartTime = System.currentTimeMillis();
                Log.info(LOG_TAG, "connect vpn success, %s:%d", mIpAddr, mSslPort);
                return socket;
            }
            closeSocketQuietly(socket);
        } catch (Exception e) {
            closeSocketQuietly(socket);
            Log.warn(LOG_TAG, "fail to connect [%s:%d], connect again later.", mIpAddr, mSslPort, e);
        }

        return null;
    }

    /**
     * main work for TimeQry Thread
     *
     * @param socket
     * @throws TimeQryException
     */
    private void mainWork(final Socket socket) throws TimeQryException {
        // Loops once per query: packs and sends a request, reads one reply, handles it, then
        // waits. It returns normally on any send, receive or handling failure so the caller can
        // reconnect, and throws TimeQryException only when the loop condition fails.
        ClientMessage cliMsg = new ClientMessage(); /* Client send message */
        ServerMessage servMsg = new ServerMessage(); /* Server recv message */
        Thread thisThread = Thread.currentThread();

        // Stops when the service is logged out, the thread is interrupted, or startThread or
        // stopThread has replaced this thread.
        while (!mIsLogedOut && !thisThread.isInterrupted() && thisThread == mTimeQryThread) {
            mTimes++;

            SettingManager setting = SettingManager.getInstance();
            String twfID = (String) setting.get("twfid.twfid");
            
            // With update mode on, every third query (mTimes 3, 6, 9, ...) is an update message of
            // type 1; the others are queries of type 3.
            final int type;
            Integer updateFlag = (Integer) setting.getGlobalValue("timeqry_update");
            // 1 is the update message, 3 the query message
            if (mIsUpdate && mTimes % 3 == 0) {
                type = 1;
            } else {
                type = 3;
            }

            int type2use = type;
            // A global flag of 0 forces this one message to be an update and sets the flag back to
            // 1, so the forced update happens once per reset.
            if (updateFlag != null && updateFlag == 0) {
                type2use = 1;
                setting.setGlobalValue("timeqry_update", 1);
            }

            // Without a session id no packet can be built, so mainWork returns and runTimeQry
            // reconnects.
            if (TextUtils.isEmpty(twfID)) {
                return;
            }
            
            // The timestamp is the current time in whole seconds, cast to int.
            byte[] qryReq = cliMsg.pack(type2use, (int) (System.currentTimeMillis() / 1000), twfID.getBytes());
            boolean lostBefore = false;
            try {
                send(socket, qryReq);
                recv(socket, servMsg);

                // After a recovered failure the current stretch of online time starts again from
                // now.
                if (mInterruptedTimes > 0) { //re-record the start time when recovered from disconnection
                    mStartTime = System.currentTimeMillis();
                }
                // Each successful round trip uses up one turbo query; values at or below zero are
                // treated as turbo off.
                synchronized (mLock) {
                    mTurboTimes--;
                }
                mInterruptedTimes = 0;
            } catch (final TimeQryException tqe) {
                // A protocol error or an I/O failure both end the current stretch: its length is
                // added to mTotalTime and mStartTime is reset, so getDuration stops counting until
                // a new connection.
                mInterruptedTimes++;
                if (mStartTime > 0) {
                    mTotalTime += System.currentTimeMillis() - mStartTime;
                }
                mStartTime = 0;

                Log.warn(LOG_TAG, " data package Exception, reconnect.", tqe);
                return;
            } catch (final Exception e) {
                Log.debug(LOG_TAG, "fail to send or recv", e);
                mInterruptedTimes++;
                Log.info(LOG_TAG, "connect interrupt, timer:" + mInterruptedTimes);

                if (mStartTime > 0) {
                    mTotalTime += System.currentTimeMillis() - mStartTime;
                }
                mStartTime = 0;

                Log.warn(LOG_TAG, " interrupt time over max time, reconnect.");
                return;
            }

            try {
                // A false result from handleServerMsg (shutdown or a bad timeout) ends mainWork; a
                // new-session or connect ack goes straight to the next query without any pause.
                if (mInterruptedTimes == 0) {
                    if (!handleServerMsg(socket, servMsg)) {
                        return;
                    } else {
                        // keep query should not have the sleep interval
                        if (TQProtocol.AckMessageType.ACK_NEWSESSION.intValue() == servMsg.getType()
                                || TQProtocol.AckMessageType.ACK_CONNEC.intValue() == servMsg.getType()) {
                            continue;
                        }
                    }
                }

                try {
                    // Turbo mode means one 4-second wait. Otherwise up to mQueryTimes waits of
                    // mQueryInterval, for example 10 x 1000 ms with the screen on, re-checking
                    // shouldTurbo after each wait so an IP change or a turbo request cuts the
                    // pause short.
                    long sleepTime = shouldTurbo() ? QUERY_INTERVAL_TURBO_MODE : mQueryInterval;
                    // when query interval is not the 1 second, we need to check
                    // whether Turbo mode need to be set each time
                    int times = mQueryTimes;
                    while (times-- > 0) {
                        synchronized (mLock) {
                            mLock.wait(sleepTime);
                        }

                        if (lostBefore || shouldTurbo()) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.warn(LOG_TAG, "Thread InterruptedException.");
                    return;
                }
            } catch (TimeQryException e) {
                Log.warn(LOG_TAG, "Check msg head failed,reconnect.", e);
                return;
            }
        }

        // Reached only when the loop condition fails; runTimeQry catches this and either exits or
        // re-checks its own loop condition.
        throw new TimeQryException("Time out exception!");
    }

    /**
     * True while turbo queries remain, or when the first usable local address differs from the one
     * seen last time. Interfaces named tun0 or lo, interfaces that are down, and loopback or
     * link-local addresses are skipped.
     */
    private boolean shouldTurbo() {
        boolean bRet = false;

        if (mTurboTimes > 0) {
            bRet = true;
        }

        if (!bRet) {
            // Note:  Assume the pattern of ipAddr is x.x.x.x
            String nowIp = "";
            try {
                Enumeration<NetworkInterface> enumIntf = NetworkInterface.getNetworkInterfaces();
                // The scan stops at the first usable address, so only that address is compared
                // with mPreIp.
                while ("".equals(nowIp) && enumIntf.hasMoreElements()) {
                    NetworkInterface netIntf = enumIntf.nextElement();
                    if ("tun0".equals(netIntf.getName()) || "lo".equals(netIntf.getName()) || !netIntf.isUp()) {
                        continue;
                    }

                    Enumeration<InetAddress> enumIpAddr = netIntf.getInetAddresses();
                    while ("".equals(nowIp) && enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()) {
                            continue;
                        }
                        nowIp = inetAddress.getHostAddress();
                        // No change is reported while mPreIp is still empty, so the first scan, or
                        // one after a scan that found no address, only records the address.
                        if (!"".equals(nowIp) && !"".equals(mPreIp) && !mPreIp.equals(nowIp)) {
                            Log.debug(LOG_TAG, "preIp=" + mPreIp + " nowIp=" + nowIp);
                            bRet = true;
                        }
                    }
                }
                // The address found, or an empty string if none was found, becomes the reference
                // for the next check; if the scan throws, mPreIp keeps its old value.
                mPreIp = nowIp;
            } catch (Exception e) {
                // IGNORE exception
            }
        }
        return bRet;
    }

    /**
     * client and server make simple handShake with server
     * hand shake include:
     * 1. send connect command with session id.
     * 2.1 recv new session
     * * needed to switch to new session if necessary
     * 2.2 recv connect success message
     * * do nothing here
     * Note:switch to new session might take some time
     *
     * @return true means time query of this thread
     */
    private boolean handShakeWithService(final Socket socket) {
        // Returns true only when every step succeeds and the reply to the connect message is
        // accepted by handleServerMsg; any exception, including a missing session id, closes the
        // socket and returns false.
        boolean bRet = false;
        try {
            String twfID = (String) SettingManager.getInstance().get("twfid.twfid");

            
            // Sends the version-3 handshake, reads exactly the length of the fixed server header
            // buffer, and answers with the client ack before the connect message.
            byte[] handShakeReqV3 = TQProtocol.fetchHandshakeReqV3(twfID.getBytes());
            send(socket, handShakeReqV3);

            byte[] ackV3 = TQProtocol.fetchServerFixHeaderV3();
            recv(socket, ackV3);
            byte[] clientAckV3= TQProtocol.fetchClientAckV3();
            send(socket, clientAckV3);
                        
            ServerMessage servMsg = new ServerMessage();
            ClientMessage cliMsg = new ClientMessage();

            // 4 is the connect message
            byte[] connReq = cliMsg.pack(4,
                (int) (System.currentTimeMillis() / 1000), twfID.getBytes());
            // Message type 4 is the connect message; its reply goes through the same handling as
            // query replies, so a new-session reply switches the session here.
            send(socket, connReq);
            recv(socket, servMsg);
            bRet = handleServerMsg(socket, servMsg);
        } catch (Exception e) {
            try {
                socket.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            Log.warn(LOG_TAG, "failed to exception.", e);
        }

        return bRet;
    }

    /**
     * send data in arr
     *
     * @param arr
     * @throws IOException
     */
    private static void send(final Socket socket, final byte[] arr) throws IOException {
        // Writes the whole array and flushes it at once, so each packet is sent before the
        // following receive.
        socket.getOutputStream().write(arr);
        socket.getOutputStream().flush();
    }

    /**
     * fill data into buff
     *
     * @param buff
     * @return int value of data filled into buff
     * @throws IOException
     */
    private static int recv(final Socket socket, final byte[] buff) throws IOException, TimeQryException {
        // Reads until the buffer is full; fewer bytes are never returned.
        if (buff == null) {
            throw new TimeQryException("Parameter invalid!");
        }

        // Each read blocks for at most 8 seconds, after which the socket timeout exception, an
        // IOException, reaches the caller.
        socket.setSoTimeout(8 * 1000);
        
        int total = 0;
        int ret = 0;
        final int length  = buff.length;
        while (total < length) {
            ret = socket.getInputStream().read(buff, total, length - total);

            // The end of the stream before the buffer is full is reported as an IOException, which
            // mainWork treats as a broken connection.
            if (-1 == ret) {
                throw new IOException("Socket is closed!");
            }
            total += ret;
        }
        return total;
    }

    /**
     * receive a mesage from socket and fill into an instance of ServerMessage
     *
     * @param msg
     * @return length of the header plus the message body
     * @throws IOException
     * @throws TimeQryException
     */
    private static int recv(final Socket socket, final ServerMessage msg) throws IOException, TimeQryException {
        int total = 0;
        int ret = 0;

        socket.setSoTimeout(8 * 1000);
        // Reads the fixed header first into the array returned by msg.toArray(), then the body
        // that the header's length field announces, placed right after the header.
        int length = TQProtocol.HEADER_LENGTH;
        byte[] arr = msg.toArray();
        while (total < length) {
            ret = socket.getInputStream().read(arr, total, length - total);
            if (-1 == ret) {
                throw new IOException("Socket is closed!");
            }
            total += ret;
        }

        // A bad header is a protocol error, which makes mainWork or the handshake give up this
        // connection.
        if (!msg.checkHead()) {
            throw new TimeQryException("Time query invalid packet!");
        }

        total = 0;
        // The body length is read from 4 bytes at TQProtocol.OFFSET_LENGTH by
        // FormatTransfer.hBytesToInt.
        int msgLen = FormatTransfer.hBytesToInt(arr, TQProtocol.OFFSET_LENGTH, 4);
        // A negative length or one larger than the space left after the header is rejected before
        // any body bytes are read, so the reads always stay inside the array.
        if (msgLen < 0 || msgLen > arr.length - length) {
            throw new TimeQryException("Time query invalid packet!");
        }
        if (msgLen != 0) {
            socket.setSoTimeout(8 * 1000);
            while (total < msgLen) {
                ret = socket.getInputStream().read(arr, total + TQProtocol.HEADER_LENGTH, msgLen - total);
                if (-1 == ret) {
                    throw new IOException("Socket is closed!");
                }
                total += ret;
            }
        }

        // Returns header plus body length; a reply with a 0-length field returns just the header
        // length.
        return msgLen + TQProtocol.HEADER_LENGTH;
    }

    /**
     * handle server msg and refresh mTimeoutTime time especially when receiving update time success confirmation.
     *
     * @param servMsg
     * @throws TimeQryException
     */
    private boolean handleServerMsg(final Socket socket, final ServerMessage servMsg)
        throws TimeQryException {
        boolean bRet = false;

        // Returns false only for a non-positive query timeout or a shutdown command; a bad header
        // throws instead. Every other type, even one it does not know, is logged and gives true.
        if (servMsg.checkHead()) {
            TQProtocol.AckMessageType type = TQProtocol.AckMessageType.valueOf(servMsg.getType());

            Log.info(LOG_TAG, "Get ack message type:" + type.name());

            switch (type) {
                case ACK_UPDATE:
                    Log.debug(LOG_TAG, " update time ok.");
                    break;
                case ACK_CONNEC:
                    Log.info(LOG_TAG, "connect server success, serv = %s:%d", mIpAddr, mSslPort);
                    break;
                case ACK_QUERY_EXT:
                case ACK_QUERY: /* time query ack */
                    // The ack carries a timeout in seconds; mTimeoutTime becomes now plus that
                    // many milliseconds, e.g. 600 at time T gives T + 600000.
                    final int time = servMsg.getAckTimeout();
                    if (time <= 0) {
                        Log.warn(LOG_TAG, "time not right, time is %d.", time);
                        return false;
                    }
                    final long curTime = System.currentTimeMillis();
                    mTimeoutTime.set(time * 1000L + curTime);
                    Log.info(LOG_TAG, "update time to %d, now is %d, ack timeout is %d.", mTimeoutTime.get(), curTime, time);
                    break;
                case ACK_NEWSESSION: /* recv new session */
                    Log.info(LOG_TAG, " update session.");
                    updateSession(servMsg);
                    break;
                case ACK_SHUTDOWN: /* recv shutdown command */
                    Log.info(LOG_TAG, "recv a shutdown command.");
                    mHandler.sendEmptyMessage(MSG_TIMEQRY_SHUTDOWN);
                    // Returning false ends mainWork after the shutdown has been posted to the main
                    // thread.
                    return false;
                default:
                    // ACK_DISCONNEC etc..
                    Log.warn(LOG_TAG, "unkown type = %d.", type);
                    break;
            }

            bRet = true;
        } else {
            throw new TimeQryException("Check msg head failed!");
        }

        return bRet;
    }

    /**
     * Switches to the session id carried in the reply: marks the login offline, logs the old
     * session out over HTTP, then commits the new id only if the stored id was not changed
     * meanwhile. When the logout fails, turbo mode is turned on and the method returns without
     * posting the online status.
     */
    private void updateSession(final ServerMessage servMsg) {
        SettingManager setting = SettingManager.getInstance();
        String oldTwfId = (String) setting.get("twfid.twfid");
        String newTwfId = servMsg.getSession();

        Log.info(LOG_TAG, "try update session from %s -> %s", getShortTwfId(oldTwfId), getShortTwfId(newTwfId));
        mHandler.sendEmptyMessage(MSG_UPDATE_LOGIN_OFFLINE);

        String host = (String) setting.getGlobalValue("global_host");
        // The stored id is read again after the logout request; if it changed meanwhile, the new
        // id from the server is not stored, but online is posted either way.
        if (!logoutOldSession(host, oldTwfId, newTwfId)) {
            Log.warn(LOG_TAG, "logout old session failed, try query again");
            setTurboMode(true);
            return;
        }

        // any chance session changed by main thread?
        if (TextUtils.equals(oldTwfId, (String) setting.get("twfid.twfid"))) {
            Log.info(LOG_TAG, "logout out session finished, commit new session");
            // commit new session
            HttpConnect conn = new HttpConnect();
            conn.setCookie(host, "TWFID", newTwfId);
            conn.setCookie(host, "MOBILETWFID", newTwfId);
            setting.set("twfid.twfid", newTwfId);
            GarsadexAuthForward.getInstance().nSetTwfid(newTwfId);
        } else {
            Log.warn(LOG_TAG, "session updated by other people during logging out old session");
        }
        mHandler.sendEmptyMessage(MSG_UPDATE_LOGIN_ONLINE);
    }

    /**
     * Posts a logout for oldTwfId while sending newTwfId in both cookies. Only a body equal to
     * "logout=done" gives true; any other body resets HttpConnect's cookies, and an SFException is
     * logged; both return false.
     */
    private boolean logoutOldSession(final String host, final String oldTwfId, final String newTwfId) {
        String url = host + URL_SESSION_CHANGE + oldTwfId + "&allocateVip=1";
        SystemConfiguration conf = SystemConfiguration.getInstance();
        String cipherSuite = conf.getAuthCipher();

        long gmVersion = conf.getGMMode();
        HttpConnect conn = new HttpConnect();
        conn.setCookie(host, "TWFID", newTwfId);
        conn.setCookie(host, "MOBILETWFID", newTwfId);

        try {
            String result = conn.requestStringWithURL(url, null, "POST", cipherSuite, gmVersion);
            if (TextUtils.equals(result, "logout=done")) {
                return true;
            } else {
                HttpConnect.initializeCookies();
                Log.warn(LOG_TAG, "logout old session get unexpected response: " + result);
            }
        } catch (final SFException e) {
            Log.error(LOG_TAG, "logout old session failed", e);
        }
        return false;
    }

    /**
     * register restart receiver
     */
    private void registerRestartTimeQry() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_RESTART_TIMEQRY);
        registerReceiver(mReStartTimeQryReceiver, intentFilter);
    }

    /**
     * unregister restart receiver
     */
    private void unRegisterRestartTimeQry() {
        unregisterReceiver(mReStartTimeQryReceiver);
    }

    /**
     * Screen on restores one-second, ten-round pauses and requests one fast query; screen off
     * stretches pauses to three rounds of ten seconds. Both take effect from the next pause.
     */
    private BroadcastReceiver mTurboReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            /*
             * screen turns on
             */
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                updateQueryFrequency(QUERY_INTERVAL_DEFAULT, QUERY_TIMES_DEFAULT);
                setTurboMode(true);
            }
            /*
             * screen turns off
             */
            else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                updateQueryFrequency(QUERY_INTERVAL_SCREEN_OFF, QUERY_TIMES_SCREEN_OFF);
            }
        }
    };

    /**
     * restarts the time query thread on ACTION_RESTART_TIMEQRY
     */
    private BroadcastReceiver mReStartTimeQryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Stops the current thread at once and restarts it 500 ms later through MyHandler,
            // which calls startThread on the main thread and reads the gateway info again.
            if (intent != null && ACTION_RESTART_TIMEQRY.equals(intent.getAction())) {
                Log.info(LOG_TAG, "prepare restart Timeqry.");
                stopThread();
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_TIMEQRY_THREAD, 500);
            }
        }
    };

    private static void closeSocketQuietly(final Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // ignore the exception
            }
        }
    }

    /**
     * Shortens an id for logs to at most its first 8 characters, or "null" or "empty".
     */
    private static String getShortTwfId(final String twfId) {
        return twfId == null ? "null" : twfId.length() == 0 ? "empty" : twfId.substring(0, Math.min(8, twfId.length()));
    }

    /**
     * Runs on the main looper and keeps only a weak reference to the service, so pending messages
     * do not hold the service alive; only the restart case needs the service and skips it when the
     * service has been collected.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TimeQryService> mRef;

        public MyHandler(final Looper looper, final TimeQryService service) {
            super(looper);
            mRef = new WeakReference<TimeQryService>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            TimeQryService service = mRef.get();
            switch (msg.what) {
                case MSG_RESTART_TIMEQRY_THREAD:
                    if (null != service) {
                        service.startThread();
                    }
                    break;
                case MSG_RDB_TIME_CHANGED:
                    break;
                case MSG_UPDATE_LOGIN_ONLINE:
                    GarsadexAuthForward.getInstance().setL3vpnLocalStatus(GarsadexAuthForward.STATUS_ONLINE);
                    L3vpnController.getInstance().updateVpnServiceState(LoginState.LOGIN_STATE_ONLINE);
                    break;
                case MSG_UPDATE_LOGIN_OFFLINE:
                    GarsadexAuthForward.getInstance().setL3vpnLocalStatus(GarsadexAuthForward.STATUS_OFFLINE);
                    L3vpnController.getInstance().updateVpnServiceState(LoginState.LOGIN_STATE_OFFLINE);
                    break;
                case MSG_TIMEQRY_START_FAILED:
                    GarsadexAuthForward.getInstance().setL3vpnLocalStatus(GarsadexAuthForward.STATUS_OFFLINE);
                    L3vpnController.getInstance().sendStatusChangedMessage(ReasonCode.STATUS_VPNINFO_ERROR.value());
                    break;
                case MSG_TIMEQRY_SHUTDOWN:
                    Log.info(LOG_TAG, "receive shutdown command");
                    GarsadexAuthForward.getInstance().setL3vpnLocalStatus(GarsadexAuthForward.STATUS_OFFLINE);
                    L3vpnController.getInstance().sendStatusChangedMessage(ReasonCode.STATUS_SERVICE_SHUTDOWN.value());
                    L3vpnController.getInstance().respondShutdown();
                    break;
            }
        }
    }

    /**
     * Body of the query thread: reconnects until stopped. mIsInterrupt is its own stop flag, set
     * by stop() from stopThread.
     */
    private class TimeQryTask implements Runnable {
        private volatile boolean mIsInterrupt = false;

        @Override
        public void run() {
            runTimeQry();
        }

        /**
         * Sets the flag before waking the thread so that, once woken, the thread sees it; notify
         * wakes one thread waiting on mLock.
         */
        public void stop() {
            mIsInterrupt = true;
            synchronized (mLock) {
                mLock.notify();
            }
        }

        private void runTimeQry() {
            Log.debug(LOG_TAG, " time query thread started.");
            Thread thisThread = Thread.currentThread();
            // Before any ack arrives, the session timeout starts at five minutes from now.
            mTimeoutTime.set(System.currentTimeMillis()
                + TIME_QUERY_TIME);
            // Each pass makes one connection; a socket is closed after mainWork returns, and the
            // loop connects again unless the service is logged out, the thread was replaced or
            // interrupted, or stop() was called.
            while (!mIsLogedOut && thisThread == mTimeQryThread &&
                    !thisThread.isInterrupted() && !mIsInterrupt) {
                Socket socket = connectToServer();
                if (socket == null) {
                    Log.info(LOG_TAG, "connectToServer failed.");
                    // On a failed connect, mErrCount counts consecutive failures and the thread
                    // waits 8 seconds on mLock; a turbo request or stop() wakes it early.
                    if (!mIsInterrupt) {
                        // fail to connect to vpn gateway, wait for connect again
                        mErrCount++;
                        try {
                            synchronized (mLock) {
                                mLock.wait(RECONNECT_INTERVAL_DEFAULT);
                            }
                        } catch (InterruptedException e) {
                            /* should not reach here, ignore */
                        }
                    } else {
                        // thread is interrupt, exit
                        Log.warn(LOG_TAG, "Thread is interrupt, will exit.");
                        return;
                    }
                } else {
                    // Counters start again for each connection, so the every-third-query update
                    // cycle restarts with the first query.
                    mErrCount = 0L;
                    mTimes = 0L;
                    try {
                        mainWork(socket);
                    } catch (final TimeQryException e) {
                        // When stop() was called the thread returns without calling stopSelf,
                        // since stopThread is already handling the stop.
                        if (mIsInterrupt) {
                            Log.warn(LOG_TAG, "Thread is interrupt");
                            return;
                        }
                        Log.info(LOG_TAG, " time query main work return, time out or logout!", e);
                    } finally {
                        closeSocketQuietly(socket);
                    }
                }
            }

            Log.debug(LOG_TAG, " time query thread stopped.");
            // Reached when the loop condition fails without stop() having been called, e.g. after
            // logout or after another thread took over, and asks the system to stop the service.
            TimeQryService.this.stopSelf();
        }

    }

}
