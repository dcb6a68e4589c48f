/*
 * Builds an ordered list of login entries for a HyperFeed connection from two sources. The entries
 * of a LoginInfoList come first, and one entry built from the Properties is appended last when the
 * properties name both a host and a port. Each getter takes an index into that list. Host and
 * exchange config come from the entry and fall back to the property-level value. Numeric settings
 * start from the property-level value and are replaced by the entry's own value when that parses.
 */
package com.zalrizo.util.hyperfeed;

import com.zalrizo.util.login.LoginInfo;
import com.zalrizo.util.login.LoginInfoList;

import java.util.Properties;

public class HyperFeedConfigProvider {
    /**
     * Defaults are kept as strings because they are passed to Properties.getProperty and only
     * parsed later, by the getters.
     */
    public static final String DEFAULT_LOG_LEVEL = "0";
    public static final String DEFAULT_TIMEOUT = "15000";
    public static final String DEFAULT_CONNECT_ATTEMPTS = "1";

    public static final String CFG_HOST = "host";
    public static final String CFG_PORT = "port";
    public static final String CFG_LOGIN = "login";
    public static final String CFG_PASSWORD = "password";
    public static final String CFG_LOG_LEVEL = "logLevel";
    public static final String CFG_TIMEOUT = "timeout";
    public static final String CFG_CONNECT_ATTEMPTS = "connectAttempts";
    public static final String CFG_EXCHANGE_CONFIG = "exchangeConfig";

    /**
     * Property-level settings: host_, port_ and exchangeConfig_ stay null when absent, while
     * timeout_, logLevel_ and connectAttempts_ fall back to the defaults above; the getters use
     * them when a login entry lacks its own value.
     */
    protected String timeout_;
    protected String logLevel_;
    protected String connectAttempts_;
    protected String port_;
    protected String host_;
    protected String exchangeConfig_;
    /**
     * Indexed by loginId from 0 to getLoginCount() - 1; list entries keep their order and the
     * properties entry, if built, occupies the last slot.
     */
    protected LoginInfo[] loginInfos_;

    public HyperFeedConfigProvider(Properties props, LoginInfoList loginList) {
        host_ = props.getProperty(CFG_HOST, null);
        port_ = props.getProperty(CFG_PORT, null);
        // Login and password default to empty strings and are never null, so only a missing host
        // or port leaves correctProps false.
        String loginName = props.getProperty(CFG_LOGIN, "");
        String password = props.getProperty(CFG_PASSWORD, "");
        timeout_ = props.getProperty(CFG_TIMEOUT, DEFAULT_TIMEOUT);
        logLevel_ = props.getProperty(CFG_LOG_LEVEL, DEFAULT_LOG_LEVEL);
        connectAttempts_ = props.getProperty(CFG_CONNECT_ATTEMPTS, DEFAULT_CONNECT_ATTEMPTS);
        exchangeConfig_ = props.getProperty(CFG_EXCHANGE_CONFIG, null);

        boolean correctProps = true;
        if (host_ == null || port_ == null || loginName == null || password == null) {
            correctProps = false;
        }

        // The array is sized before filling so the properties entry can take a spare final slot;
        // for example two list entries plus complete properties give length 3, with the properties
        // entry at index 2. With no list and no host or port the array is empty.
        if (loginList == null) {
            loginInfos_ = new LoginInfo[correctProps ? 1 : 0];
        } else {
            int count = loginList.getLoginInfoCount();
            loginInfos_ = new LoginInfo[correctProps ? count + 1 : count];
            for (int i = 0; i < count; i++) {
                loginInfos_[i] = loginList.getLoginInfoAt(i);
            }
        }

        if (correctProps) {
            // the login from the properties goes last in the list
            String paramNames[] = {
                    CFG_HOST,
                    CFG_PORT,
                    CFG_LOGIN,
                    CFG_PASSWORD,
                    CFG_TIMEOUT,
                    CFG_LOG_LEVEL,
                    CFG_CONNECT_ATTEMPTS,
                    CFG_EXCHANGE_CONFIG};
            // Values line up by position with paramNames; exchangeConfig_ is null here when the
            // property is absent.
            String paramValues[] = {
                    host_,
                    port_,
                    loginName,
                    password,
                    timeout_,
                    logLevel_,
                    connectAttempts_,
                    exchangeConfig_};
            LoginInfo loginInfo = new LoginInfo(paramNames, paramValues);
            loginInfos_[loginInfos_.length - 1] = loginInfo;
        }
    }

    public int getTimeout(int loginId) {
        // The property value is parsed outside the try, so a non-numeric timeout property throws
        // NumberFormatException, while a non-numeric entry value is ignored; with property 15000,
        // entry "abc" gives 15000 and entry "20000" gives 20000.
        int timeout = Integer.parseInt(timeout_);
        String s = loginInfos_[loginId].getParameterValue(CFG_TIMEOUT);
        try {
            if (s != null) {
                timeout = Integer.parseInt(s);
            }
        } catch (Exception e) {
        }
        return timeout;
    }

    public int getLogLevel(int loginId) {
        // Resolved like getTimeout: the property value first, replaced by the entry's value only
        // when that parses.
        int logLevel = Integer.parseInt(logLevel_);
        String s = loginInfos_[loginId].getParameterValue(CFG_LOG_LEVEL);
        try {
            if (s != null) {
                logLevel = Integer.parseInt(s);
            }
        } catch (Exception e) {
        }
        return logLevel;
    }

    /**
     * If the properties lacked a port, port_ is null and the login's own port is used; when the
     * login supplies none either, Integer.parseInt throws NumberFormatException here.
     */
    public int getPort(int loginId) {
        String s = loginInfos_[loginId].getParameterValue(CFG_PORT);
        // When port_ is set it is parsed first even if the entry has its own port, so a
        // non-numeric port_ throws before the entry's value can replace it.
        int port = Integer.parseInt(port_ == null ? s : port_);
        try {
            if (s != null) {
                port = Integer.parseInt(s);
            }
        } catch (Exception e) {
        }
        return port;
    }

    public int getConnectAttempts(int loginId) {
        // Resolved like getTimeout; connect() uses the result as the number of attempts for this
        // entry.
        int attempts = Integer.parseInt(connectAttempts_);
        String s = loginInfos_[loginId].getParameterValue(CFG_CONNECT_ATTEMPTS);
        try {
            if (s != null) {
                attempts = Integer.parseInt(s);
            }
        } catch (Exception e) {
        }
        return attempts;
    }

    public String getHost(int loginId) {
        // The entry's host takes precedence; the property host only fills in for entries that omit
        // it.
        String host = loginInfos_[loginId].getParameterValue(CFG_HOST);
        if (host == null) {
            host = host_;
        }
        return host;
    }

    public String getLogin(int loginId) {
        // No fallback to the properties here: login and password come only from the entry, and, as
        // with every getter, an index outside 0 to getLoginCount() - 1 throws
        // ArrayIndexOutOfBoundsException.
        return loginInfos_[loginId].getParameterValue(CFG_LOGIN);
    }

    public String getPassword(int loginId) {
        return loginInfos_[loginId].getParameterValue(CFG_PASSWORD);
    }

    public String getExchangeConfig(int loginId) {
        // The entry's value first, then exchangeConfig_, which may itself be null.
        String exchangeConfig = loginInfos_[loginId].getParameterValue(CFG_EXCHANGE_CONFIG);
        if (exchangeConfig == null) {
            exchangeConfig = exchangeConfig_;
        }
        return exchangeConfig;
    }

    public int getLoginCount() {
        return loginInfos_.length;
    }
}
