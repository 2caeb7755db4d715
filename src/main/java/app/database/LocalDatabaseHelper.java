/*
 * Opens the SQLite database "local_db" at schema version 86 and defines its eight tables, whose
 * columns are all TEXT. createTables issues CREATE TABLE IF NOT EXISTS for every table, so it can
 * run on a new or an existing file; onCreate, onUpgrade and onDowngrade all call it. The protected
 * name constants let subclasses and same-package code build queries with the same table and column
 * names.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, with the stored
	 * version as oldVersion.
	 */
	private static final int DATABASE_VERSION = 86;
	private static final String DATABASE_NAME = "local_db";

	protected static final String TABLE_PAGES = "pages_table";
	protected static final String TABLE_UPDATE_INFO = "update_info_table";
	protected static final String TABLE_NOTIFICATIONS = "notifications_table";
	protected static final String TABLE_MOONDAYS = "moondays_table";
	protected static final String TABLE_HOLIDAYS = "holidays_rubrics_table";
	protected static final String ROW_PAGE_ID = "id";
	protected static final String ROW_PAGE_TITLE = "title";
	protected static final String ROW_PAGE_DATE_FULL = "date";
	protected static final String ROW_PAGE_DATE_UNIQUE = "unique_date";
	protected static final String ROW_PAGE_IMAGE_URL = "image_url";
	protected static final String ROW_PAGE_TEXT = "text";
	protected static final String ROW_PAGE_SHORT_TEXT = "short_text";
	protected static final String ROW_PAGE_UNIX_MOONTIME = "unix_moontime";
	protected static final String ROW_PAGE_BEFORE_CHRIST = "before_christ";
	protected static final String ROW_PAGE_USER_EVENT_ID = "user_event_id";
	protected static final String ROW_PAGE_BOOKMARK = "bookmark";
	protected static final String ROW_PAGE_TYPE = "type";
	protected static final String ROW_PAGE_DEATH_DATE = "death_date";
	protected static final String ROW_PAGE_LINK_URL = "link_url";
	protected static final String ROW_PAGE_HOLIDAY_TYPE = "holiday_type";
	protected static final String ROW_LAST_PAGES_DOWNLOAD = "last_pages_data_download";
	protected static final String ROW_SHOW_NOTIFICATION = "notifications_show";
	protected static final String ROW_NOTIFICATION_SOUND = "notifications_sound";
	protected static final String ROW_NOTIFICATION_TIME = "notifications_time";
	protected static final String ROW_MOONDAY_NUMBER = "moonday_number";
	protected static final String ROW_MOONDAY_DESCRIPTION = "moonday_description";
	protected static final String ROW_HOLIDAY_RUBRIC_URL = "rubric_url";
	protected static final String ROW_HOLIDAY_RUBRIC_ID = "rubric_id";
	protected static final String ROW_HOLIDAY_RUBRIC_NAME = "rubric_name";
	protected static final String ROW_HOLIDAY_RUBRIC_TYPE = "rubric_type";

	protected static final String TABLE_USER_INFO = "user_info_table";
	/**
	 * Same text as ROW_PAGE_ID; this is allowed because the two columns belong to different
	 * tables.
	 */
	protected static final String ROW_USER_ID = "id";
	protected static final String ROW_USER_EMAIL = "email";
	protected static final String ROW_USER_PASSWORD = "password";

	protected static final String TABLE_NAMEDAYS_INFO = "namedays_info_table";
	protected static final String ROW_NAMEDAYS_INFO_NAME = "nameday";
	protected static final String ROW_NAMEDAYS_INFO_DATES = "name_dates";

	protected static final String TABLE_LATE_DELETE = "late_delete";
	protected static final String ROW_LATE_DELETE_ID = "late_delete_id";
	protected static final String ROW_LATE_DELETE_TYPE = "late_delete_type";


	/**
	 * A null CursorFactory means the default cursors are used. The file is opened or created on
	 * the first getReadableDatabase or getWritableDatabase call, not here.
	 */
	public LocalDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}


	/**
	 * Every column is TEXT, so numeric and boolean values are stored as text.
	 */
	public final void createTables(SQLiteDatabase sqLiteDatabase)
	{
		// The fifteen %s after the table name must line up one-to-one with the fifteen column
		// arguments; adding a column needs both a placeholder and an argument.
		String createPagesTableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",
				TABLE_PAGES, ROW_PAGE_ID, ROW_PAGE_TITLE, ROW_PAGE_BOOKMARK, ROW_PAGE_DATE_FULL, ROW_PAGE_DATE_UNIQUE,
				ROW_PAGE_IMAGE_URL, ROW_PAGE_TEXT, ROW_PAGE_TYPE, ROW_PAGE_SHORT_TEXT, ROW_PAGE_UNIX_MOONTIME,
				ROW_PAGE_BEFORE_CHRIST, ROW_PAGE_USER_EVENT_ID, ROW_PAGE_DEATH_DATE, ROW_PAGE_LINK_URL, ROW_PAGE_HOLIDAY_TYPE);
		sqLiteDatabase.execSQL(createPagesTableQuery);

		String createUpdateTableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT)",
				TABLE_UPDATE_INFO, ROW_LAST_PAGES_DOWNLOAD);
		sqLiteDatabase.execSQL(createUpdateTableQuery);

		String createNotificationsTableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s TEXT, %s TEXT)",
				TABLE_NOTIFICATIONS, ROW_SHOW_NOTIFICATION, ROW_NOTIFICATION_SOUND, ROW_NOTIFICATION_TIME);
		sqLiteDatabase.execSQL(createNotificationsTableQuery);

		String createMoonDaysTableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s TEXT)",
				TABLE_MOONDAYS, ROW_MOONDAY_NUMBER, ROW_MOONDAY_DESCRIPTION);
		sqLiteDatabase.execSQL(createMoonDaysTableQuery);

		String createUserInfoTableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s TEXT, %s TEXT)",
				TABLE_USER_INFO, ROW_USER_ID, ROW_USER_EMAIL, ROW_USER_PASSWORD);
		sqLiteDatabase.execSQL(createUserInfoTableQuery);

		String createNamedaysInfoTableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s TEXT)",
				TABLE_NAMEDAYS_INFO, ROW_NAMEDAYS_INFO_NAME, ROW_NAMEDAYS_INFO_DATES);
		sqLiteDatabase.execSQL(createNamedaysInfoTableQuery);

		String createLateDeleteTableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s TEXT)",
				TABLE_LATE_DELETE, ROW_LATE_DELETE_ID, ROW_LATE_DELETE_TYPE);
		sqLiteDatabase.execSQL(createLateDeleteTableQuery);

		String createHolidaysRubricsTableQuery = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT, %s TEXT, %s TEXT, %s TEXT)",
				TABLE_HOLIDAYS, ROW_HOLIDAY_RUBRIC_URL, ROW_HOLIDAY_RUBRIC_ID, ROW_HOLIDAY_RUBRIC_NAME, ROW_HOLIDAY_RUBRIC_TYPE);
		sqLiteDatabase.execSQL(createHolidaysRubricsTableQuery);
	}


	/**
	 * Runs only when the database file does not exist yet, and builds the full current schema in
	 * one step.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		createTables(sqLiteDatabase);
	}


	/**
	 * Only a database at version 79 (78 < oldVersion < 80) gets death_date, link_url and
	 * holiday_type added to pages_table. Every upgrade then runs createTables, which adds absent
	 * tables but leaves existing ones as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{
		if (oldVersion > 78 && oldVersion < 80)
		{
			// SQLite's ALTER TABLE adds one column per statement, hence three separate statements.
			String alterDeathDateQuery = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_PAGES, ROW_PAGE_DEATH_DATE);
			sqLiteDatabase.execSQL(alterDeathDateQuery);
			String alterLinkUrlQuery = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_PAGES, ROW_PAGE_LINK_URL);
			sqLiteDatabase.execSQL(alterLinkUrlQuery);
			String alterHolidayTypeQuery = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_PAGES, ROW_PAGE_HOLIDAY_TYPE);
			sqLiteDatabase.execSQL(alterHolidayTypeQuery);
		}

		createTables(sqLiteDatabase);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		super.onDowngrade(db, oldVersion, newVersion);
		createTables(db);
	}
}
