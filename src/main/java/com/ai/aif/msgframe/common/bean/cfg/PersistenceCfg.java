/*
 * Groups the three persistence settings, built once by the parser. When an element or attribute is
 * missing, the flags read false and the strings read null, but the three objects themselves are
 * still created. DataSource keeps only the JDBC details and opens a new connection on each
 * request.
 */
package com.ai.aif.msgframe.common.bean.cfg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The &lt;persistence&gt; section: the send log, the store of failed messages and their database.
 */
public class PersistenceCfg {
	private final LogPersistence logPersistence;
	private final ExceptionPersistence exceptionPersistence;
	private final DataSource dataSource;

	public PersistenceCfg(LogPersistence logPersistence, ExceptionPersistence exceptionPersistence, DataSource dataSource) {
		this.logPersistence = logPersistence;
		this.exceptionPersistence = exceptionPersistence;
		this.dataSource = dataSource;
	}

	public LogPersistence getLogPersistence() {
		return logPersistence;
	}

	public ExceptionPersistence getExceptionPersistence() {
		return exceptionPersistence;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public static class LogPersistence {
		/**
		 * False when <logPersistence> or its enable attribute is absent.
		 */
		private final boolean logPersistence;

		public LogPersistence(boolean logPersistence) {
			this.logPersistence = logPersistence;
		}

		public boolean isLogPersistence() {
			return logPersistence;
		}
	}

	/**
	 * Type "db" stores failed messages in the database, type "class" hands them to the configured
	 * IExceptionPersitence class.
	 */
	public static class ExceptionPersistence {
		/**
		 * Read from the enable attribute, so it is false when that attribute is missing.
		 */
		private final boolean exceptionPersitence;
		private final String exceptionType;
		private final String producerExceptionClass;

		public ExceptionPersistence(boolean exceptionPersitence, String exceptionType, String producerExceptionClass) {
			this.exceptionPersitence = exceptionPersitence;
			this.exceptionType = exceptionType;
			this.producerExceptionClass = producerExceptionClass;
		}

		public boolean isExceptionPersitence() {
			return exceptionPersitence;
		}

		public String getExceptionType() {
			return exceptionType;
		}

		public String getProducerExceptionClass() {
			return producerExceptionClass;
		}
	}

	public static class DataSource {
		private final String driver;
		private final String url;
		private final String username;
		private final String password;

		public DataSource(String driver, String url, String username, String password) {
			this.driver = driver;
			this.url = url;
			this.username = username;
			this.password = password;
		}

		/**
		 * Class.forName loads the driver class before DriverManager looks it up. Each call returns
		 * a fresh Connection that the caller owns and must close, and a null driver name makes
		 * Class.forName throw NullPointerException.
		 */
		public Connection getConnection() throws ClassNotFoundException, SQLException {
			Class.forName(driver);
			return DriverManager.getConnection(url, username, password);
		}
	}
}
