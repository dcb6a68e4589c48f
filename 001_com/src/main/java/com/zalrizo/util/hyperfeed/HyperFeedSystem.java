/*
 * Keeps one process-wide HyperFeed controller wrapper, created by initialize and returned by
 * getInstance, which returns null until then. connect walks the provider's login entries in index
 * order, retrying each up to its configured attempt count and stopping at the first success, and
 * reports progress to an optional IHyperFeedSystemCallback. The price and security profile
 * databases are started lazily on first request and cached. connect, disconnect and those two
 * getters synchronize on the instance. Controller log messages reach the global log only when they
 * start with "ERROR:".
 */
package com.zalrizo.util.hyperfeed;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;

import hfjsdk.HFController;
import hfjsdk.HFControllerInterface;
import hfjsdk.HFOrderMsgHandler;
import hfjsdk.HFSymbol;
import hfjsdk.LogInterface;
import hfjsdk.db.HFDBPrice;
import hfjsdk.db.HFDBSecurityProfile;
import hfjsdk.exception.HFDuplicateLoginException;
import hfjsdk.exception.HFException;
import hfjsdk.exception.HFPasswordException;
import hfjsdk.exception.HFServerException;
import hfjsdk.exception.HFSetPasswordException;

public class HyperFeedSystem {

    private static HyperFeedSystem instance;
    /**
     * Cached database handles, null until a start succeeds; disconnect releases only
     * securityProfileDb.
     */
    private HFDBSecurityProfile securityProfileDb;
    private HFDBPrice priceDb;

    protected HyperFeedConfigProvider config_;
     
    protected HFControllerInterface controller_;
    /**
     * Set true only after controller_.connect succeeds; errorConnecting and disconnect reset it.
     */
    protected boolean isConnected_ = false;
    /**
     * Log level and timeout last applied to the controller, taken from the entry tried most
     * recently.
     */
    protected int hfLogLevel_, hfTimeOut_;

    protected IHyperFeedSystemCallback callback_;

    private HyperFeedSystem(HyperFeedConfigProvider config,
            IHyperFeedSystemCallback callback) {
        config_ = config;
        callback_ = callback;
        // Created once per instance, so a reconnect after disconnect reuses the same controller.
        controller_ = createHFController();
        // Only messages starting with "ERROR:" are forwarded, as warnings; everything else is
        // dropped, and the char[] overload converts and delegates to the String one.
        controller_.addLogListener(new LogInterface() {
            public void logEntry(int level, String str) {
                if (str!=null&& str.startsWith("ERROR:")) {
                    GlobalSystem.getLogFacility().warning().write(str);
                }
            }
            public void logEntry(int level, char[] acc) {
                logEntry(level, String.valueOf(acc));
            }
        });
    }

    public synchronized void connect() throws CannotConnectException {
        // A call while connected returns at once, so the login loop runs only from a disconnected
        // state.
        if (isConnected()) {
            return;
        }
        String host = null;
        int port = 0, logId = 0;
        String loginName = null;
        String password = null;
        HFException lastErr = null;
        int tries = 0;
        int totalNumberOfLogins = config_.getLoginCount();
        // With no entries connect throws; when entries exist but all fail it returns normally with
        // isConnected() false.
        if (totalNumberOfLogins < 1) {
            GlobalSystem.getLogFacility().info().write(
                    new Object[]{"HyperFeedSystem: no login info was found..."});
            throw new CannotConnectException(
                    "No login info was found for connecting to HyperFeed server");
        }
        for (; logId < totalNumberOfLogins; logId++) {
            if (callback_ != null) {
                callback_.connecting(logId);
            }
            // The do-while makes at least one attempt even for a count of 0 or less; with 3,
            // --tries yields 2 and 1 for two retries and 0 to stop, three attempts in all.
            tries = config_.getConnectAttempts(logId);
            do {
                host = config_.getHost(logId);
                port = config_.getPort(logId);
                loginName = config_.getLogin(logId);
                password = config_.getPassword(logId);
                // Settings are reread on every pass.
                hfLogLevel_ = config_.getLogLevel(logId);
                hfTimeOut_ = config_.getTimeout(logId);
                try {
                    GlobalSystem
                            .getLogFacility()
                            .info()
                            .write(new Object[]{"HyperFeedSystem: trying to connect to HyperFeed server ",
                                    host, " on port ", port + " as ",
                                    loginName, "..."});
                    // Applied before each connect call so the controller uses the settings of the
                    // entry being tried.
                    controller_.setLogLevel(hfLogLevel_);
                    controller_.setTimeOut(hfTimeOut_);
                    controller_.connect(host, port, loginName, password);
                    GlobalSystem
                            .getLogFacility()
                            .info()
                            .write(new Object[]{"HyperFeedSystem: connected to HyperFeed server ",
                                    host, " on port ", port + " as ", loginName});
                    if (callback_ != null) {
                        callback_.connected();
                    }
                    // Set after callback_.connected(), so the callback still sees isConnected()
                    // false.
                    isConnected_ = true;
                    return;
                } catch (HFPasswordException e) {
                    // The specific HyperFeed exceptions are assignable to HFException, so they
                    // must be caught before it for their own handling to run.
                    lastErr = e;
                    errorConnecting(e, host, port, loginName);
                    // rejected credentials: switch to the next login
                    tries = 0;
                } catch (HFSetPasswordException e) {
                    lastErr = e;
                    errorConnecting(e, host, port, loginName);
                    // With tries at 0, --tries gives -1 and the retry loop for this entry ends at
                    // once.
                    tries = 0;
                } catch (HFServerException e) {
                    // Server errors leave tries unchanged, so the same entry is retried after the
                    // pause.
                    lastErr = e;
                    errorConnecting(e, host, port, loginName);
                } catch (HFDuplicateLoginException e) {
                    lastErr = e;
                    errorConnecting(e, host, port, loginName);
                    try {
                        // The earlier session is logged out and the same entry retried; a failure
                        // of that logout is ignored.
                        controller_.logoutPrevConnection();
                    } catch (HFException e1) {
                    }
                } catch (HFException e) {
                    lastErr = e;
                    errorConnecting(e, host, port, loginName);
                }
                try {
                    // The half-second pause follows every failed attempt, including the last one
                    // before the next entry.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

            } while (--tries > 0);
            if (isConnected()) {
                return;
            }
        }
    }

    public synchronized void disconnect() {
        if (!isConnected()) {
            return;
        }
        try {
            // The flag is cleared and the callback told before logout, so disconnected() runs even
            // if logout throws; a logout error is only logged.
            isConnected_ = false;
            if (callback_ != null) {
                callback_.disconnected();
            }
            if (securityProfileDb != null) {
                // Stopped and dropped so the next getSecurityProfileDB call starts a fresh
                // database.
                securityProfileDb.done();
                securityProfileDb = null;
            }
            controller_.logout();
        } catch (HFException e) {
            GlobalSystem.getLogFacility().error().write(
                    new Object[]{"HyperFeedSystem: error when disconnecting: ", e});
        }
    }

    public boolean isConnected() {
        return isConnected_;
    }

    public HFControllerInterface getController() {
        return controller_;
    }

    public void setOrderMsgHandler(HFOrderMsgHandler msgHandler_)
            throws HFException {
        controller_.setOrderMsgHandler(msgHandler_);
    }

    public HFSymbol getSymbol(String symbol, int locale) {
        // Only the symbol text and locale are passed; the other three lookup arguments are null.
        return controller_.getSymbol(symbol, null, null, null, locale);
    }

    public void addToInterestList(HFSymbol symbol) throws HFException {
        controller_.listenSymbol(symbol);
    }

    public void removeFromInterestList(HFSymbol symbol) throws HFException {
        controller_.stopListenSymbol(symbol);
    }

    public synchronized HFDBPrice getPriceDB() {
        // A failed start leaves priceDb null and returns null, so the next call tries again.
        if (priceDb == null) {
            try {
                GlobalSystem.getLogFacility().info().write(
                        new Object[]{"HyperFeedSystem: trying to start Price Database..."});
                priceDb = (HFDBPrice) controller_
                        .getHFDBInstance(3);
                priceDb.start();
                GlobalSystem.getLogFacility().info().write(
                        new Object[]{"HyperFeedSystem: Price Database started."});
            } catch (HFException e) {
                priceDb = null;
                GlobalSystem.getLogFacility().error().write(
                        new Object[]{"HyperFeedSystem: error starting Price Database. ",
                        e.getMessage()});
            }
        }
        return priceDb;
    }

    public synchronized HFDBSecurityProfile getSecurityProfileDB() {
        // Lazily started like getPriceDB, and disconnect clears this cache.
        if (securityProfileDb == null) {
            try {
                GlobalSystem.getLogFacility().info().write(
                        new Object[]{"HyperFeedSystem: trying to start Security Profile Database..."});
                securityProfileDb = (HFDBSecurityProfile) controller_
                        .getHFDBInstance(52);
                securityProfileDb.start();
                GlobalSystem.getLogFacility().info().write(
                        new Object[]{"HyperFeedSystem: Security Profile Database started."});
            } catch (HFException e) {
                securityProfileDb = null;
                GlobalSystem.getLogFacility().error().write(
                        new Object[]{"HyperFeedSystem: error starting Security Profile Database. ",
                        e.getMessage()});
            }
        }
        return securityProfileDb;
    }

    protected HFControllerInterface createHFController() {
        return new HFController();
    }

    public static HyperFeedSystem getInstance() {
        return instance;
    }

    public static void initialize(HyperFeedConfigProvider config) {
        initialize(config, null);
    }

    public static synchronized void initialize(HyperFeedConfigProvider config,
            IHyperFeedSystemCallback callback) {
        // A second initialize is ignored, keeping the first config and callback; uninitialize must
        // run before new settings can take effect.
        if (!isInitialized()) {
            instance = new HyperFeedSystem(config, callback);
        }
    }

    public static void uninitialize() {
        // The instance disconnects before it is dropped, so a later initialize builds a new
        // controller.
        if (isInitialized()) {
            instance.disconnect();
            instance = null;
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    protected void errorConnecting(Exception e, String host, int port,
            String loginName) {
        // Clears the connected flag and logs host, port, login and the exception message without
        // throwing.
        isConnected_ = false;
        GlobalSystem.getLogFacility().error().write(
                new Object[]{"HyperFeedSystem: error connecting to ", host, " on port ",
                port + " as ", loginName, ", ", e.getMessage()});
    }
}
