/*
 * Common lifecycle of a file-based DB table: set or get its config, check whether it exists,
 * create it, initialize and uninitialize it with a config, and open and close it in one of the two
 * modes declared here.
 */
package com.zalrizo.eltrader.engine.filedb;

/**
 * Represents a file based DB table
 */
public interface IELTFdbTable {

	/**
	 * Mode values passed to open(int).
	 */
	public static final int FDB_READ_ONLY_MODE = 0;

	public static final int FDB_WRITE_MODE = 1;

	public abstract void setConfig(IELTFdbTableConfig config) throws ELTFdbException;

	public abstract IELTFdbTableConfig getConfig() throws ELTFdbException;

	public abstract boolean doesExist() throws ELTFdbException;

	public abstract void create() throws ELTFdbException;

	public abstract void initialize(IELTFdbTableConfig dbConfig) throws ELTFdbException;

	public abstract void uninitialize() throws ELTFdbException;

	public abstract void open(int mode) throws ELTFdbException;

	public abstract void close() throws ELTFdbException;
}
