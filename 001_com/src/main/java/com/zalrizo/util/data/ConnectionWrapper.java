/*
 * Decorates a java.sql.Connection by forwarding every interface call to a nested connection held
 * in connection_. A subclass can override only the calls it needs to change and inherit plain
 * delegation for the rest. Wrappers can be stacked: when the nested connection is itself a
 * ConnectionWrapper, setConnection links it back to the outer one through its parent field. A
 * chain can then be walked downward with getConnection and upward with getParent. The constructor
 * sets the target, a subclass may replace it through setConnection, and each delegating method
 * uses the field's value at the time of the call.
 */
package com.zalrizo.util.data;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

/**
 *
 * A wrapper/decorator for connection object. This wrapper passes the calls
 * to the methods specified by java.sql.Connection interface to the nested
 * connection object
 *
 *
 */
public class ConnectionWrapper implements Connection {
	/**
	 * The underlying/nested connection object
	 */
	protected volatile Connection connection_;
	/**
	 * Outer wrapper that holds this one as its nested connection; it stays null for an outermost
	 * wrapper and is set only from setConnection of another ConnectionWrapper, since the setter is
	 * private.
	 */
	private ConnectionWrapper parent;
    /**
	 * Constructs connection wrapper with the specified nested connection object which later
	 * will be used as a delegation target for all the java.sql.Connection interface methods.
	 * 
	 * @param connection nested connection object to delegate to
	 */
	public ConnectionWrapper(@Nonnull Connection connection) {
		// Rejected at once because every delegating method dereferences connection_ without a
		// check, so a null here would otherwise surface later as a NullPointerException on the
		// first call.
		if(connection == null) {
			throw new IllegalArgumentException("Connection cannot be null");
		}
		setConnection(connection);
	}
	
	/**
	 * Replaces the delegation target; being volatile, the new value is seen by threads calling the
	 * delegating methods afterwards. A previously nested wrapper keeps its parent link to this
	 * object, since nothing here clears it.
	 */
	protected void setConnection(Connection connection) {
		connection_ = connection;
		// a nested wrapper keeps a reference to the wrapper around it
		if(connection_ instanceof ConnectionWrapper)
			((ConnectionWrapper)connection_).setParent(this);
	}
	
	/**
	 * Returns the immediate nested connection, which may itself be a ConnectionWrapper; each
	 * further call on the result steps one more level down the chain.
	 */
	public Connection getConnection() {
		return connection_;
	}
	
	private void setParent(final ConnectionWrapper _parent) {
		parent = _parent;
	}
	
	/**
	 * Null unless this wrapper is nested inside another ConnectionWrapper: for an outer wrapper
	 * around an inner one, inner.getParent() returns the outer while outer.getParent() stays null.
	 */
	public ConnectionWrapper getParent() {
		return parent;
	}

	/**
	 * Like every method here that returns a JDBC object, this hands back the nested connection's
	 * object unchanged; statements, savepoints and LOBs are not wrapped.
	 */
	public Statement createStatement() throws SQLException {
		return connection_.createStatement();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection_.prepareStatement(sql);
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		return connection_.prepareCall(sql);
	}

	public String nativeSQL(String sql) throws SQLException {
		return connection_.nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection_.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException {
		return connection_.getAutoCommit();
	}

	public void commit() throws SQLException {
		connection_.commit();
	}

	public void rollback() throws SQLException {
		connection_.rollback();
	}

	/**
	 * Closing is delegated like everything else, so closing the outermost wrapper closes each
	 * level down to the innermost connection unless a subclass overrides close.
	 */
	public void close() throws SQLException {
		connection_.close();
	}

	public boolean isClosed() throws SQLException {
		return connection_.isClosed();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return connection_.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		connection_.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException {
		return connection_.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException {
		connection_.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException {
		return connection_.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		connection_.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException {
		return connection_.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		return connection_.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		connection_.clearWarnings();
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection_.createStatement(resultSetType, resultSetConcurrency);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection_.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return connection_.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection_.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		connection_.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException {
		connection_.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException {
		return connection_.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException {
		return connection_.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return connection_.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		connection_.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		connection_.releaseSavepoint(savepoint);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection_.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection_.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return connection_.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return connection_.prepareStatement(sql, autoGeneratedKeys);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return connection_.prepareStatement(sql, columnIndexes);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return connection_.prepareStatement(sql, columnNames);
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return connection_.createArrayOf(typeName, elements);
	}

	public Blob createBlob() throws SQLException {
		return connection_.createBlob();
	}

	public Clob createClob() throws SQLException {
		return connection_.createClob();
	}

	public NClob createNClob() throws SQLException {
		return connection_.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return connection_.createSQLXML();
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return connection_.createStruct(typeName, attributes);
	}

	public Properties getClientInfo() throws SQLException {
		return connection_.getClientInfo();
	}

	public String getClientInfo(String name) throws SQLException {
		return connection_.getClientInfo(name);
	}

	/**
	 * The timeout is in seconds under the Connection contract and is passed through unchanged.
	 */
	public boolean isValid(int timeout) throws SQLException {
		return connection_.isValid(timeout);
	}

	/**
	 * Declared to throw only SQLClientInfoException, matching the interface, so failures of the
	 * nested call reach the caller as that subtype.
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		connection_.setClientInfo(properties);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		connection_.setClientInfo(name, value);
	}

	/**
	 * True when iface is this wrapper's own class. Every other interface
	 * or class, including Connection itself, is answered by the nested connection.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		if(getClass() == iface)
			return true;
		return connection_.isWrapperFor(iface);
	}

	/**
	 * Uses the same exact-class test as isWrapperFor, so only unwrap(getClass()) returns this; for
	 * example, if a subclass instance wraps a plain ConnectionWrapper,
	 * unwrap(ConnectionWrapper.class) returns the inner wrapper, not the outer one.
	 */
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if(getClass() == iface)
			return (T)this;
		return connection_.unwrap(iface);
	}
	
	/**
	 * Prints the nested connection's text rather than this wrapper's identity, so a wrapped and an
	 * unwrapped connection look alike in logs.
	 */
	public String toString() {
		return connection_.toString();
	}

	@Override
	public void setSchema(final String schemaName) throws SQLException {
		connection_.setSchema(schemaName);
	}

	@Override
	public String getSchema() throws SQLException {
		return connection_.getSchema();
	}

	/**
	 * abort runs on the nested connection with the caller's executor; nothing in this wrapper
	 * changes, so connection_ still points at the aborted connection afterwards.
	 */
	@Override
	public void abort(final Executor executor) throws SQLException {
		connection_.abort(executor);
	}

	@Override
	public void setNetworkTimeout(final Executor executor, final int milliseconds) throws SQLException {
		connection_.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return connection_.getNetworkTimeout();
	}
}
