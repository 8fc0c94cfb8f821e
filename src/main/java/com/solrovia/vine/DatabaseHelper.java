/*
 * Stores favourite vines in a local SQLite database through ORMLite, with VineEntry as the only
 * table. The table is created on first open, and a version change drops and recreates it, losing
 * saved favourites. A single DAO is made on first use and reused by each query method.
 */
package com.solrovia.vine;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.solrovia.vine.model.VineEntry;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Keeps the favourite vines.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "vineflow.db";
	/**
	 * Raising this runs onUpgrade, which deletes every stored favourite.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<VineEntry, Long> vineDao = null;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, VineEntry.class);
		} catch (SQLException e) {
			// Wrapped because the override cannot throw the checked SQLException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors, such as the table being absent.
			TableUtils.dropTable(connectionSource, VineEntry.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(db, connectionSource);
	}

	private Dao<VineEntry, Long> getVineDao() throws SQLException {
		if (vineDao == null) {
			vineDao = getDao(VineEntry.class);
		}
		return vineDao;
	}

	public boolean exists(Long id) throws SQLException {
		// A null id answers false without a query.
		if (id == null) {
			return false;
		}
		return getVineDao().idExists(id);
	}

	public void addToFav(VineEntry entry) throws SQLException {
		// Keyed on id, so adding the same vine twice keeps the first stored copy.
		getVineDao().createIfNotExists(entry);
	}

	public List<VineEntry> loadFav() throws SQLException {
		return getVineDao().queryForAll();
	}

	public void remove(VineEntry entry) {
		try {
			getVineDao().delete(entry);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
