// Stand-in for the host's format store manager: the content store of a format in an in-memory H2 data store,
// reached through JDBC, and MyBatis sessions on the same database for the format's own DAOs.
package org.sonatype.nexus.repository.content.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.transaction.Transaction;

/**
 * The components and assets of a format's repositories, one row each with its attributes as JSON text, in a
 * database of its own.
 */
public class FormatStoreManager
{
  private static final String[] SCHEMA = {
      "CREATE TABLE component (id BIGINT AUTO_INCREMENT PRIMARY KEY, repository VARCHAR NOT NULL,"
          + " namespace VARCHAR NOT NULL, name VARCHAR NOT NULL, version VARCHAR NOT NULL,"
          + " attributes VARCHAR NOT NULL, last_updated TIMESTAMP WITH TIME ZONE NOT NULL)",
      "CREATE TABLE asset (id BIGINT AUTO_INCREMENT PRIMARY KEY, repository VARCHAR NOT NULL,"
          + " path VARCHAR NOT NULL, kind VARCHAR NOT NULL, component_id BIGINT, blob_id VARCHAR,"
          + " attributes VARCHAR NOT NULL, last_updated TIMESTAMP WITH TIME ZONE NOT NULL,"
          + " last_downloaded TIMESTAMP WITH TIME ZONE)"};

  private static final Pattern PLACEHOLDER = Pattern.compile("#\\{filterParams\\.(\\w+)}");

  private final Connection connection;

  private final SqlSessionFactory sessions;

  public FormatStoreManager(final String format) {
    String url = "jdbc:h2:mem:" + format + "-" + UUID.randomUUID();
    try {
      connection = DriverManager.getConnection(url);
      try (Statement statement = connection.createStatement()) {
        for (String table : SCHEMA) {
          statement.execute(table);
        }
      }
    }
    catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    sessions = new SqlSessionFactoryBuilder().build(new Configuration(new Environment(format,
        new JdbcTransactionFactory(), new UnpooledDataSource("org.h2.Driver", url, null, null))));
  }

  /**
   * A session whose transaction is open until it is committed or the session closed.
   */
  public DataSession<?> openSession() {
    return new Session();
  }

  /**
   * One page of the repository's rows of the table that match the filter, a SQL condition whose
   * {@code #{filterParams.NAME}} placeholders are bound to the values of the parameters: at most the limit, in id
   * order, after the id that the token holds.
   */
  public List<Map<String, Object>> browse(final String table,
                                          final String repository,
                                          @Nullable final String filter,
                                          final Map<String, Object> filterParams,
                                          final int limit,
                                          @Nullable final String token)
  {
    List<Object> params = new ArrayList<>();
    params.add(repository);
    Matcher placeholder = PLACEHOLDER.matcher(filter == null ? "TRUE" : filter);
    StringBuffer where = new StringBuffer();
    while (placeholder.find()) {
      if (!filterParams.containsKey(placeholder.group(1))) {
        throw new IllegalArgumentException("No value for " + placeholder.group());
      }
      params.add(filterParams.get(placeholder.group(1)));
      placeholder.appendReplacement(where, "?");
    }
    placeholder.appendTail(where);
    params.add(token == null ? 0L : Long.parseLong(token));
    params.add(limit);
    return select("SELECT * FROM " + table + " WHERE repository = ? AND (" + where + ") AND id > ? ORDER BY id LIMIT ?",
        params.toArray());
  }

  /**
   * The rows, each keyed by lower-case column name.
   */
  public synchronized List<Map<String, Object>> select(final String sql, final Object... params) {
    try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
      ResultSetMetaData columns = result.getMetaData();
      List<Map<String, Object>> rows = new ArrayList<>();
      while (result.next()) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 1; i <= columns.getColumnCount(); i++) {
          row.put(columns.getColumnLabel(i).toLowerCase(Locale.ENGLISH), result.getObject(i));
        }
        rows.add(row);
      }
      return rows;
    }
    catch (SQLException e) {
      throw new IllegalStateException(sql, e);
    }
  }

  /**
   * Runs an insert, update or delete.
   *
   * @return the generated id of an insert, else the count of rows changed
   */
  public synchronized long update(final String sql, final Object... params) {
    try (PreparedStatement statement = prepare(sql, params)) {
      int count = statement.executeUpdate();
      try (ResultSet keys = statement.getGeneratedKeys()) {
        return sql.startsWith("INSERT") && keys.next() ? keys.getLong(1) : count;
      }
    }
    catch (SQLException e) {
      throw new IllegalStateException(sql, e);
    }
  }

  private PreparedStatement prepare(final String sql, final Object... params) throws SQLException {
    PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
    for (int i = 0; i < params.length; i++) {
      statement.setObject(i + 1, params[i]);
    }
    return statement;
  }

  /**
   * The mapper's statements are loaded, and its schema created, the first time it is asked for.
   */
  private synchronized void register(final Class<? extends DataAccess> type) {
    if (!sessions.getConfiguration().hasMapper(type)) {
      sessions.getConfiguration().addMapper(type);
      try (SqlSession session = sessions.openSession(true)) {
        session.getMapper(type).createSchema();
      }
    }
  }

  private class Session
      implements DataSession<Session>, Transaction
  {
    private final SqlSession session = sessions.openSession(false);

    @Override
    public <D extends DataAccess> D access(final Class<D> type) {
      register(type);
      return session.getMapper(type);
    }

    @Override
    public Session getTransaction() {
      return this;
    }

    @Override
    public void begin() {
    }

    @Override
    public void commit() {
      session.commit();
    }

    @Override
    public void rollback() {
      session.rollback();
    }

    @Override
    public boolean isActive() {
      return true;
    }

    @Override
    public void close() {
      session.close();
    }
  }
}
