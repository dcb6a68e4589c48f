package com.zalrizo.util.data.replication;

import com.zalrizo.util.data.SQLdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides interface for basic operation for db replication on
 * MS SQL databases.
 */
class MssqlReplicationAdapter {

  /**
   * A single statement is reused for every call, so at most one result set from it is open at a
   * time; each query method closes its set before returning.
   */
  private Statement statement;

  /**
   * Creates a replication adapter for specified SQLdb instance.
   *
   * @param db instance of SQLdb
   * @throws SQLException
   */
  public MssqlReplicationAdapter(SQLdb db) throws SQLException {
    // Opens a separate connection that this adapter holds for its whole lifetime; it is never
    // closed here.
    statement = db.createConnection().createStatement();
  }

  /** Doubles single quotes so the value can be placed inside an N'...' literal. */
  private static String escape(String value) {
    // Each quote is doubled, for example O'Brien becomes O''Brien. Null passes through and is then
    // concatenated as the text null inside the literal.
    return value == null ? null : value.replace("'", "''");
  }

  //-----------------------------------------
  // ---------- DATABASE OPERATIONS --------
  //-----------------------------------------
  /**
   * Turns publication on specified database on or off.
   * <p/> EXEC sp_replicationdboption @dbname = N'testdb', @optname = N'publish', @value = N'true'
   *
   * @param dbName a SQL server database name
   * @param publish 'publish' option value
   * @throws SQLException if any error.
   */
  public void replicationDbOption(String dbName, boolean publish) throws SQLException {
    // The boolean becomes the literal text true or false in the call.
    statement.execute("sp_replicationdboption @dbname = N'" + escape(dbName) + "', @optname = N'publish', @value = N'" + publish + "'");

  }

  /**
   * Checks if publication on specified database is enabled
   * <p/> EXEC sp_helpreplicationdboption @dbname = N'testdb'
   * <p/> The value of the 'transpublish' column is checked.
   *
   * @return <code>true</code> if publication is enabled.
   *
   * @throws SQLException if error executing query
   */
  public boolean helpReplicationDbOption(String dbName) throws SQLException {
    ResultSet set = statement.executeQuery("sp_helpreplicationdboption @dbname = N'" + escape(dbName) + "'");
    // Assumes one row is returned for the database; the result of next() is not checked before
    // reading.
    set.next();
    // Only the transpublish column is read, so publishing is counted as enabled only for
    // transactional publishing, where it equals 1.
    boolean mode = set.getInt("transpublish") == 1;
    set.close();
    return mode;
  }

  //-----------------------------------------
  // ---- Replication preparation operations-
  //-----------------------------------------
  /**
   * EXEC sp_addlogreader_agent
   *
   * @throws SQLException if any error.
   */
  public void addLogReaderAgent() throws SQLException {
    statement.execute("sp_addlogreader_agent");
  }

  /**
   * EXEC sp_addqreader_agent
   *
   * @throws SQLException if any error.
   */
  public void addQReaderAgent() throws SQLException {
    statement.execute("sp_addqreader_agent");
  }


  //-----------------------------------------
  // ---------- PUBLICATION OPERATIONS -----
  //-----------------------------------------

  /**
   * EXEC sp_addpublication @publication = N'testdb', @retention = 0, @sync_method = N'concurrent',
   * @status = N'active', @immediate_sync = N'true', @independent_agent = N'true', @allow_pull = N'true',
   * @allow_anonymous = N'true'
   *
   * @param publication the name of publication on database
   * @throws SQLException if any error.
   */
  public void addPublication(String publication) throws SQLException {
    // Retention 0 and immediate_sync are set in the publication itself; the fixed options here
    // cannot be changed by callers.
    statement.execute("sp_addpublication @publication = N'" + escape(publication) + "', @retention = 0, @sync_method = N'concurrent', " +
        "@status = N'active', @immediate_sync = N'true', @independent_agent = N'true', @allow_pull = N'true', @allow_anonymous = N'true'");
  }

  /**
   * EXEC sp_droppublication  @publication = N'testdb'
   *
   * @param publication the name of publication on database
   * @throws SQLException if any error.
   */
  public void dropPublication(String publication) throws SQLException {
    statement.execute("sp_droppublication  @publication = N'" + escape(publication) + "'");
  }

  /**
   * Adds the snapshot agent for the specified publication.
   * <p/> EXEC sp_addpublication_snapshot @publication = N'testdb', @publisher_login = N'login',
   * @publisher_password = N'', @frequency_type = 1, @publisher_security_mode = 0
   *
   * @param publication the name of publication on database
   * @throws SQLException if any error.
   */
  public void addPublicationSnapshot(String publication, String publisherLogin, String publisherPassword) throws SQLException {
    // Security mode 0 means the agent connects with the given SQL login and password. Frequency
    // type 1 runs the snapshot once.
    statement.execute("sp_addpublication_snapshot @publication = N'" + escape(publication) + "', @publisher_login = N'" + escape(publisherLogin) + "', " +
        "@publisher_password = N'" + escape(publisherPassword) + "', @frequency_type = 1, @publisher_security_mode = 0");

  }

  /**
   * EXEC sp_startpublication_snapshot @publication = N'testdb'
   *
   * @param publication the name of publication on database
   * @throws SQLException if any error.
   */
  public void startPublicationSnapshot(String publication) throws SQLException {
    statement.execute("sp_startpublication_snapshot @publication = N'" + escape(publication) + "'");
  }

  /**
   * EXEC sp_helppublication_snapshot @publication = N'testdb'
   *
   * @param publication the name of publication on database
   * @throws SQLException if any error.
   */
  public void helpPublicationSnapshot(String publication) throws SQLException {
    // Writes every column of every row to standard output, tab separated, for diagnostics only;
    // nothing is returned.
    ResultSet set = statement.executeQuery("sp_helppublication_snapshot @publication = N'" + escape(publication) + "'");
    while (set.next()) {
      // JDBC columns are 1-based, so the loop index is shifted by one when reading.
      for (int i = 0; i < set.getMetaData().getColumnCount(); i++) {
        System.out.print(set.getString(i + 1) + "\t");
      }
      System.out.println();
    }
    set.close();
  }


  /**
   * EXEC sp_addarticle @publication = N'testdb', @article = N'address', @source_object = N'address', @force_invalidate_snapshot = 1
   *
   * @param publication the name of publication on database
   * @param article
   * @param sourceObject
   * @throws SQLException if any error.
   */
  public void addArticle(String publication, String article, String sourceObject) throws SQLException {
    // force_invalidate_snapshot = 1 lets the article be added even when an existing snapshot would
    // become invalid.
    statement.execute("sp_addarticle @publication = N'" + escape(publication) + "', @article = N'" + escape(article) + "', @source_object = N'" + escape(sourceObject) + "', @force_invalidate_snapshot = 1");
  }

  /**
   * EXEC sp_helparticle @publication = N'testdb'
   *
   * @param publication the name of publication on database
   * @return list with names of articles
   * @throws SQLException if any error.
   */
  public List<String> helpArticle(String publication) throws SQLException {
    ResultSet set = statement.executeQuery("sp_helparticle @publication = N'" + escape(publication) + "'");
    // The fetch size is only a sizing hint for the list and may be 0.
    List<String> articles = new ArrayList<String>(set.getFetchSize());
    while (set.next()) {
      // The column label contains a space and must match the procedure's result column name
      // exactly.
      articles.add(set.getString("article name"));
    }
    set.close();
    return articles;
  }

  /**
   * EXEC sp_droparticle @publication = N'testdb', @article = N'table', @force_invalidate_snapshot = 1
   *
   * @param publication the name of publication on database
   * @param article
   * @throws SQLException if any error.
   */
  public void dropArticle(String publication, String article) throws SQLException {
    // force_invalidate_snapshot = 1 lets the drop go ahead when it invalidates an existing
    // snapshot.
    statement.execute("sp_droparticle @publication = N'" + escape(publication) + "', @article = N'" + escape(article) + "', @force_invalidate_snapshot = 1");
  }


  //-----------------------------------------
  // ---------- SUBSCRIPTION OPERATIONS ----
  //-----------------------------------------

  /**
   * EXEC sp_addsubscription @publication = N'sample', @subscriber = N'SUBSCRIBER', @destination_db = N'sample'
   *
   * @param publication the name of publication on database
   * @param database    the name of remote database machine
   * @param subscriberDb
   * @throws SQLException if any error.
   */
  public void addSubscription(String publication, String database, String subscriberDb) throws SQLException {
    // The parameter named database holds the subscriber server name, not a database.
    statement.execute("sp_addsubscription @publication = N'" + escape(publication) + "', @subscriber = N'" + escape(database) + "', @destination_db = N'" + escape(subscriberDb) + "'");
  }

  /**
   * EXEC sp_dropsubscription    @publication = N'sample', @subscriber = N'all', @article = N'all'
   *
   * @param publication the name of publication on database
   * @throws SQLException if any error.
   */
  public void dropSubscription(String publication) throws SQLException {
    // Passing the text all as the article drops subscriptions to every article of the publication.
    dropSubscription(publication, "all");
  }

  /**
   * EXEC sp_dropsubscription    @publication = N'sample', @subscriber = N'all', @article = N'article'
   *
   * @param publication the name of publication on database
   * @throws SQLException if any error.
   */
  public void dropSubscription(String publication, String article) throws SQLException {
    // Drops the article's subscriptions for all subscribers, not only the configured one.
    statement.execute("sp_dropsubscription @publication = N'" + escape(publication) + "', @subscriber = N'all', @article = N'" + escape(article) + "'");
  }

  /**
   * EXEC sp_droppullsubscription    @publication = N'sample', @publisher = N'publisher', @publisher_db = N'sample'
   *
   * @param publication the name of publication on database*
   * @param publisherDb
   * @throws SQLException if any error.
   */
  public void dropPullSubscription(String publication, String publisher, String publisherDb) throws SQLException {
    statement.execute("sp_droppullsubscription @publication = N'" + escape(publication) + "', @publisher = N'" + escape(publisher) + "', @publisher_db = N'" + escape(publisherDb) + "'");
  }

  /**
   * EXEC sp_addpushsubscription_agent @publication = N'sample', @subscriber = N'SUBSCRIBER', @subscriber_db = N'sample',
   * @subscriber_security_mode = 0, @subscriber_login = N'login', @subscriber_password = N'password'
   *
   * @param publication the name of publication on database*
   * @param subscriber  the name of remote database machine
   * @param subscriberDb the name of subscriber database
   * @param subscriberLogin the login on remote subscriber
   * @param subscriberPassword the password on remote subscriber
   * @throws SQLException if any error.
   */

  public void addPushSubscriptionAgent(String publication, String subscriber, String subscriberDb,
                                       String subscriberLogin, String subscriberPassword) throws SQLException {
    // Security mode 0 makes the push agent log in to the subscriber with the given SQL
    // credentials.
    statement.execute("sp_addpushsubscription_agent @publication = N'" + escape(publication) + "', @subscriber = N'" + escape(subscriber) + "', @subscriber_db = N'" + escape(subscriberDb) + "', @subscriber_security_mode = 0, @subscriber_login = N'" + escape(subscriberLogin) + "',  @subscriber_password = N'" + escape(subscriberPassword) + "'");
  }

  /**
   * EXEC sp_refreshsubscriptions @publication = N'sample'
   *
   * @param publication the name of publication on database*
   * @throws SQLException if any error.
   */
  public void refreshSubscriptions(String publication) throws SQLException {
    statement.execute("sp_refreshsubscriptions @publication = N'" + escape(publication) + "'");
  }
}
