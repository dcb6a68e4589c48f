package com.zalrizo.util.data.replication;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.data.SQLdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class provides simple methods for configuration of replication on
 * MS SQL databases.
 */
public class MssqlDBReplicationFacade implements IDbReplicationFacade {

  // replication adapter for database server
  private MssqlReplicationAdapter adapter;

  // for publisher
  private String publication; // the name of publication
  private String databaseName; // the name of database

  // for publisher agents
  private String publisherLogin;
  private String publisherPassword;

  // for subscriber
  private String subscriber; // name of subscriber, in general network name of remote machine
  private String subscriberDb; // name of database on Subscriber side
  private String subscriberLogin;
  private String subscriberPassword;


  /**
   * Creates a facility for setting up replication for specified SQLdb instance.
   *
   * @param db instance of SQLdb
   * @throws SQLException
   */
  public MssqlDBReplicationFacade(SQLdb db) throws SQLException {

    // The adapter opens its own connection through createConnection, so replication commands do
    // not run on the connection used for the DB_NAME query below.
    this.adapter = new MssqlReplicationAdapter(db);
    // query name of database
    ResultSet resultSet = db.executeQuery(db.getConnection().createStatement(), "SELECT DB_NAME()");
    // Assumes DB_NAME() always returns exactly one row; the result of next() is not checked.
    resultSet.next();
    this.databaseName = resultSet.getString(1);
    resultSet.close();
    // The publication and the database share one name, so each database has at most one
    // publication managed by this facade.
    this.publication = this.databaseName; // the name of publication is the same as the name of database
  }

  /**
   * Creates a facility for setting up replication for specified SQLdb instance,
   * using push mode for replication agents.
   *
   * @param db instance of SQLdb
   * @param publisherLogin login on Publisher
   * @param publisherPassword password on Publisher
   * @param address remote address
   * @param subscriberLogin login on remote Subscriber
   * @param subscriberPassword password on remote Subscriber
   * @throws SQLException
   */
  public MssqlDBReplicationFacade(SQLdb db,
                                  String publisherLogin, String publisherPassword,
                                  String address, String subscriberLogin, String subscriberPassword) throws SQLException {
    this(db);
    this.publisherLogin = publisherLogin;
    this.publisherPassword = publisherPassword;
    this.subscriber = address;
    // Without an explicit subscriber database, the remote database is given the same name as the
    // local one.
    this.subscriberDb = this.databaseName;
    this.subscriberLogin = subscriberLogin;
    this.subscriberPassword = subscriberPassword;
  }

  /**
   * Creates a facility for setting up replication for specified SQLdb instance,
   * using push mode for replication agents.
   *
   * @param db instance of SQLdb
   * @param publisherLogin login on Publisher
   * @param publisherPassword password on Publisher
   * @param address remote address
   * @param subscriberDb name of database on Subscriber side
   * @param subscriberLogin login on remote Subscriber
   * @param subscriberPassword password on remote Subscriber
   * @throws SQLException
   */
  public MssqlDBReplicationFacade(SQLdb db,
                                  String publisherLogin, String publisherPassword,
                                  String address, String subscriberDb, String subscriberLogin, String subscriberPassword) throws SQLException {
    this(db);
    this.publisherLogin = publisherLogin;
    this.publisherPassword = publisherPassword;
    this.subscriber = address;
    this.subscriberDb = subscriberDb;
    this.subscriberLogin = subscriberLogin;
    this.subscriberPassword = subscriberPassword;
  }


  /** @copydoc IDbReplicationFacade#getReplicatedTables(String) */
  @Override
  public List<String> getReplicatedTables(String tableNamePattern) throws SQLException {
    // When publishing is off on the database there can be no articles, so an empty list is
    // returned without querying them.
    if (!isPublishEnabled()) {
      return Collections.emptyList();
    }
    List<String> allArticles = adapter.helpArticle(publication);
    List<String> result = new ArrayList<String>();
    for (String tableName: allArticles) {
      // Filters article names by the SQL-like pattern; a null pattern is passed through unchanged
      // to isStringLike.
      if (UtilityFunctions.isStringLike(tableName, tableNamePattern, true, true)) {
        result.add(tableName);
      }
    }
    return result;
  }

  /** @copydoc IDbReplicationFacade#addTablesToReplication(Collection) */
  @Override
  public void addTablesToReplication(Collection<String> tableNames) throws SQLException {
    // The state is read before enabling, because the subscription below must be created only on
    // the first enable and not on later calls.
    boolean isPublicationEnabled = isPublishEnabled();
    if (!isPublicationEnabled) {
      enableReplication();
    }
    for (String tableName: tableNames) {
      try {
        // The article name is the same as the table name, so later drops and lookups can use the
        // table name as the article name.
        adapter.addArticle(publication, tableName, tableName);
      } catch (SQLException ex) {
        // Error code 14088 is logged with its message only and no stack trace. Every failure on a
        // single table is logged and skipped, so one bad table does not stop the rest.
        if (ex.getErrorCode() == 14088) {
          GlobalSystem.getLogFacility().error().write(
              "Error during adding of '" + tableName + "' table to replication: \n" + ex.getMessage());
        } else {
          GlobalSystem.getLogFacility().error().write(
              "Error during adding of '" + tableName + "' table to replication", ex);
        }
      }
    }
    // The subscription and push agent are added only when this call turned publishing on and a
    // subscriber was configured through one of the longer constructors.
    if (!isPublicationEnabled && (subscriber != null)) {
      adapter.addSubscription(publication, subscriber, subscriberDb);
      if (subscriberLogin != null) {
        adapter.addPushSubscriptionAgent(publication, subscriber, subscriberDb, subscriberLogin, subscriberPassword);
      }
    }
    // Runs after the articles are added so existing subscriptions pick up the new articles; a new
    // snapshot is then started for them.
    adapter.refreshSubscriptions(publication);
    try {
      adapter.startPublicationSnapshot(publication);
    } catch (SQLException ex) {
      GlobalSystem.getLogFacility().error().write(
          "Error during starting of snapshot for '" + publication + "' publication", ex);
    }
  }

  /** @copydoc IDbReplicationFacade#removeTablesFromReplication(Collection) */
  @Override
  public void removeTablesFromReplication(Collection<String> tableNames) throws SQLException {
    for (String tableName: tableNames) {
      try {
        // The table name is passed as the article name. The subscription for that article is
        // dropped before the article itself, and failures are logged per table.
        if (subscriber != null) {
          adapter.dropSubscription(publication, tableName);
        }
        adapter.dropArticle(publication, tableName);
      } catch (SQLException ex) {
        GlobalSystem.getLogFacility().error().write(
            "Error during dropping of '" + tableName + "' table from replication", ex);
      }
    }
    // Subscriptions are refreshed once, after all tables are processed, even if some drops failed.
    adapter.refreshSubscriptions(publication);
  }

  /**
   * Checks if publication on specified database is enabled
   *
   * @return <code>true</code> if publication is enabled.
   *
   * @throws SQLException if error executing query
   */
  private boolean isPublishEnabled() throws SQLException {
    return adapter.helpReplicationDbOption(databaseName);
  }

  /**
   * Set up the replication on specified database.
   * <p/>Enables publishing on the database;
   * Creates the log reader and queue reader agents;
   * Creates the publication with given name.
   *
   * @throws SQLException if any error.
   */
  private void enableReplication() throws SQLException {
    // The order matters: publishing must be enabled on the database before the agents and the
    // publication can be created.
    adapter.replicationDbOption(this.databaseName, true); // publish = true
    adapter.addLogReaderAgent(); // for transactional replications
    try {
      // Failure here does not stop setup, so transactional replication can go on without a queue
      // reader agent.
      adapter.addQReaderAgent(); // for queued replications
    } catch (SQLException ex) {
      /* failure to add the queue reader agent is ignored */
    }
    adapter.addPublication(publication);
    // A snapshot agent is created only when publisher credentials were supplied.
    if (publisherLogin != null) {
      adapter.addPublicationSnapshot(publication, publisherLogin, publisherPassword);
    }
  }

}
