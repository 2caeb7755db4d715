/*
 * Reads local SQLite tables into BillingManager's static fields and collections, each method
 * querying one table, walking every row, converting it, and logging and skipping any row whose
 * conversion throws. Name days and moon days fall back to a SOAP request returning JSON when their
 * in-memory list is still empty after the read, then clear their table and rewrite it from that
 * list. The name-day, moon-day and delete-later loaders append to static lists, so calling them
 * again adds the same entries again.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.billing.BillingManager;
import app.billing.BillingManager.CelebrationDates;
import app.billing.BillingManager.KeyValue;
import app.billing.CalendarEvent;
import app.billing.CalendarEvent.EventType;

import app.sync.SoapSync;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataLoader
{

	/**
	 * Writable handle opened in the constructor and used by every query, delete and insert below.
	 */
	public SQLiteDatabase db;
    public LocalDatabaseHelper helper;
	 
	/**
	 * getWritableDatabase runs during construction, so creating a DataLoader does disk work on the
	 * calling thread.
	 */
	public DataLoader(Context context)
	{
		helper = new LocalDatabaseHelper(context);
		db = helper.getWritableDatabase();
	}

    /**
     * Walks every row of update_info_table and keeps the value of the last row read; the result is
     * "" when the table has no rows, and a row whose read throws is logged and leaves the earlier
     * value.
     */
    public String getLastPagesDate()
    {
        Cursor cursor = null;

        cursor = db.query("update_info_table", new String[] {
                "last_pages_data_download"
        }, null, null, null, null, null);

        String lastUpdateDate = "";

        while (cursor.moveToNext())
        {
            try
            {
                lastUpdateDate = cursor.getString(cursor.getColumnIndexOrThrow("last_pages_data_download"));
            }
            catch (Exception e)
            {
                Log.e("APPLOG", "GET_LAST_DATE:" + e);
            }
        }

        cursor.close();

        return lastUpdateDate;
    }

	/**
	 * Turns every pages_table row into a CalendarEvent and passes it to
	 * BillingManager.upsertEvent, so reloading goes through insert-or-update rather than a plain
	 * append.
	 */
	public void loadAllPages()
	{
		Log.i("APPLOG", "DB: all pages data loading started...");//лог

		Cursor cursor = null;

		cursor = db.query("pages_table", new String[] {
														"id",
														"title",
														"bookmark",
														"date",
														"unique_date",
														"image_url",
														"text",
														"type",
														"short_text",
														"unix_moontime",
														"before_christ",
														"user_event_id",
                                                        "death_date",
                                                        "link_url"
													  }, null, null, null, null, null);

		while (cursor.moveToNext())
		{
			try
			{
				//читаем данные
				String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
				String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				String bookmark = cursor.getString(cursor.getColumnIndexOrThrow("bookmark"));
				String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
				String unique_date = cursor.getString(cursor.getColumnIndexOrThrow("unique_date"));
				String image_url = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
				String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
				String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
				String short_text = cursor.getString(cursor.getColumnIndexOrThrow("short_text"));
				String unix_moontime = cursor.getString(cursor.getColumnIndexOrThrow("unix_moontime"));
				String before_christ = cursor.getString(cursor.getColumnIndexOrThrow("before_christ"));
				String user_event_id = cursor.getString(cursor.getColumnIndexOrThrow("user_event_id"));
                String death_date = cursor.getString(cursor.getColumnIndexOrThrow("death_date"));
                String link_url = cursor.getString(cursor.getColumnIndexOrThrow("link_url"));

				//...и формируем итоговые значения

				//уникальная дата
				boolean isUniqueDate = unique_date.equals("true");

				//тип события
				EventType eventType = CalendarEvent.parseType(type);

				//формирование текущей страницы
				CalendarEvent element = new CalendarEvent(title, date, isUniqueDate, image_url, text, eventType);

				//дополняем запись
				element.id = Integer.parseInt(id);
				// unix_moontime must parse as an int, as id must above; a null or non-numeric
				// value throws and the catch below drops the whole row.
				element.moonTime = Integer.parseInt(unix_moontime);
                element.pageUrl = link_url;
                element.deathDate = death_date;

				// An empty short_text keeps whatever shortText the constructor set; a null one
				// throws and drops the row.
				if (short_text.length() > 0)
				{
					element.shortText = short_text;
				}

				// Flags are stored as the text "true"; any other value, such as "false" or "1",
				// leaves the field as the constructor set it.
				if (bookmark.equals("true"))
				{
					element.isBookmarked = true;
				}

				if (before_christ.equals("true"))
				{
					element.beforeChrist = true;
				}

				// Only positive ids are copied, so 0 or a negative value keeps the constructor's
				// userEventId.
				if (Integer.parseInt(user_event_id) > 0)
				{
					element.userEventId = Integer.parseInt(user_event_id);
				}

				//добавляем/изменяем запись в списке событий
                BillingManager.upsertEvent(element);
			}
			catch (Exception e)
			{
				// Any failure, such as a missing column from getColumnIndexOrThrow or a bad
				// number, skips just this row and loading goes on with the next.
				Log.e("APPLOG", "LOAD_CURSORMAIN_EXCEPTION:" + e);
			}
		}
		Log.i("APPLOG", "DB: all pages data loaded");
		cursor.close();
	}
	
	/**
	 * Copies user_info_table into BillingManager's static userId, userLogin and passwordHash; each
	 * row overwrites them, so the last row wins, and an empty table leaves them unchanged.
	 */
	public void loadUserData()
	{
		Log.i("APPLOG", "DB: user data loading started...");
		
		String id = "";
		String email = "";
		String password = "";
		
		Cursor cursor = null;
		
		cursor = db.query("user_info_table", new String[] {
														   "id",
														   "email",
														   "password"
														  }, null, null, null, null, null);
		
		while (cursor.moveToNext())
		{
			try
			{
				id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
				email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
				password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
				// id goes to userId, email to userLogin and password to
				// passwordHash.
				BillingManager.userId = id;
				BillingManager.userLogin = email;
				BillingManager.passwordHash = password;
			}
			catch (Exception e)
			{
				Log.e("APPLOG", "LOAD_USERDATA_EXCEPTION:" + e);
			}
		}
		cursor.close();
		
		Log.i("APPLOG", "DB: user data loaded");
	}

    /**
     * Fills BillingManager.nameDayDates first from namedays_info_table, where each row's
     * name_dates column is a comma-joined list, and only if the list is still empty from the SOAP
     * service, after which the table is rebuilt from the list.
     */
    public void loadNameDays()
    {
        Log.i("APPLOG", "DB: name days data loading started...");

        String nameday = "";
        String namedates = "";

        Cursor cursor = null;

        cursor = db.query("namedays_info_table", new String[]
                {
                        "nameday",
                        "name_dates"
                }, null, null, null, null, null);

        while (cursor.moveToNext())
        {
            try
            {
                nameday = cursor.getString(cursor.getColumnIndexOrThrow("nameday"));
                namedates = cursor.getString(cursor.getColumnIndexOrThrow("name_dates"));

                // split drops trailing empty strings, so "a,b," gives [a, b], while an empty
                // column gives one empty entry.
                String[] namedatesArray = namedates.split(",");
                ArrayList<String> namedatesList = new ArrayList<String>(Arrays.asList(namedatesArray));

                CelebrationDates element = new CelebrationDates(nameday, namedatesList);

                BillingManager.nameDayDates.add(element);
            }
            catch (Exception e)
            {
                Log.e("APPLOG", "LOAD_CURSORNAMEDAY_EXCEPTION:" + e);
                continue;
            }
        }
        cursor.close();

        // The check covers the whole static list, so entries left from an earlier call also skip
        // the download.
        if (BillingManager.nameDayDates.size() == 0)
        {
            try
            {
                String soapRequest0 = "<soapenv:Envelope xmlns:xsi=" +
                        "\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:soap=\"https://www.service.example/soapv2/\">" +
                        "\n   <soapenv:Header/>\n" +
                        "   <soapenv:Body>\n      " +
                        "<soap:getNamesData soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/>\n" +
                        "   </soapenv:Body>\n</soapenv:Envelope>";

                String response0 = SoapSync.postSoap("https://www.service.example/soapv2/#getMoonData", soapRequest0);

                // An empty response adds nothing, yet the table below is still cleared and
                // rewritten from the list.
                if (response0.length() != 0)
                {
                    //parse JSON
                    final JSONArray namedaysJSON = new JSONArray(response0);

                    // Expects a JSON array of objects, each with a "name" string and a "dates"
                    // value that is read as text and parsed again as its own JSONArray of strings.
                    for (int i = 0 ; i < namedaysJSON.length(); i++)
                    {
                        nameday = namedaysJSON.getJSONObject(i).getString("name");
                        namedates = namedaysJSON.getJSONObject(i).getString("dates");

                        JSONArray datesJSON = new JSONArray(namedates);

                        ArrayList<String> namedatesList = new ArrayList<String>();
                        for (int j = 0; j < datesJSON.length(); j++)
                        {
                            namedatesList.add(datesJSON.getString(j));
                        }

                        CelebrationDates nameDays = new CelebrationDates(nameday, namedatesList);

                        //adding to list
                        BillingManager.nameDayDates.add(nameDays);
                    }

                    Log.i("APPLOG", "SOAP: name days data loaded");
                }
            }
            catch (Exception e)
            {
                // A network or JSON error stops parsing partway; entries added before it stay in
                // the list and are saved below.
                Log.e("APPLOG", "LOAD_NAMEDAYS_ERROR:" + e);
            }

            //save data
            //clear table
            String sql2 = String.format("DELETE FROM %s;", "namedays_info_table");
            // Deleting first makes the inserts below the table's entire content, so it mirrors
            // nameDayDates with no leftover rows.
            db.execSQL(sql2);

            try
            {
                for (CelebrationDates dates : BillingManager.nameDayDates)
                {
                    nameday = dates.name;

                    //concatenate dates
                    namedates = "";
                    // Joins dates with commas and no trailing comma, the form split(",") reads
                    // back: [a, b, c] becomes "a,b,c".
                    boolean skipFirst0 = false;
                    for (String date : dates.dates)
                    {
                        if (!skipFirst0)
                            skipFirst0 = true;
                        else
                            namedates += ",";

                        namedates += date;
                    }

                    String sql3 = String.format("INSERT INTO %s (%s, %s) VALUES (?, ?)",
                            "namedays_info_table",
                            "nameday",
                            "name_dates"
                    );

                    // The values go in as bound arguments, so commas or quotes in a name need no
                    // escaping; only table and column names pass through String.format.
                    db.execSQL(sql3, new Object[] { nameday, namedates });
                }
            }
            catch (Exception e)
            {
                // An insert failure ends the loop; rows inserted before it remain, so the table
                // can hold fewer entries than the list.
                Log.e("APPLOG", "SAVE_DBNAMEDAYS_EXCEPTION:" + e);
            }
        }

        Log.i("APPLOG", "DB: name days data loaded");
    }

    /**
     * Same pattern as loadNameDays for moondays_table and BillingManager.moonDays, holding each
     * day as a KeyValue of its number and description.
     */
    public void loadMoonDays()
    {
        Log.i("APPLOG", "DB: moon days data loading started...");

        String moondayNumber = "";
        String moondayDescription = "";

        Cursor cursor = null;

        cursor = db.query("moondays_table", new String[]
                {
                        "moonday_number",
                        "moonday_description"
                }, null, null, null, null, null);

        while (cursor.moveToNext())
        {
            try
            {
                moondayNumber = cursor.getString(cursor.getColumnIndexOrThrow("moonday_number"));
                moondayDescription = cursor.getString(cursor.getColumnIndexOrThrow("moonday_description"));

                BillingManager.moonDays.add(new KeyValue(moondayNumber, moondayDescription));
            }
            catch (Exception e)
            {
                Log.e("APPLOG", "LOAD_CURSORMOON_EXCEPTION:" + e);
                continue;
            }
        }
        cursor.close();

        if (BillingManager.moonDays.size() == 0)
        {
            try
            {
                String soapRequest0 = "<soapenv:Envelope xmlns:xsi=" +
                        "\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:soap=\"https://www.service.example/soapv2/\">" +
                        "\n   <soapenv:Header/>\n" +
                        "   <soapenv:Body>\n      " +
                        "<soap:getMoonData soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"/>\n" +
                        "   </soapenv:Body>\n</soapenv:Envelope>";

                String response0 = SoapSync.postSoap("https://www.service.example/soapv2/#getMoonData", soapRequest0);

                if (response0.length() != 0)
                {
                    //parse JSON
                    final JSONObject moonDaysJSON = new JSONObject(response0);
                    final JSONArray moonDaysArray = moonDaysJSON.getJSONArray("days");

                    for (int i = 0 ; i < moonDaysArray.length(); i++)
                    {
                        moondayNumber = moonDaysArray.getJSONObject(i).getString("title");
                        moondayDescription = moonDaysArray.getJSONObject(i).getString("body");

                        //adding data to list
                        BillingManager.moonDays.add(new KeyValue(moondayNumber, moondayDescription));
                    }

                    Log.i("APPLOG", "SOAP: moon data loaded");
                }
            }
            catch (Exception e)
            {
                Log.e("APPLOG", "LOAD_NAMEDAYS_ERROR:" + e);
            }

            //save data
            //clear table
            String sql2 = String.format("DELETE FROM %s;", "moondays_table");
            // As with name days, the table is emptied and refilled from the whole in-memory list,
            // which happens even when the download added nothing.
            db.execSQL(sql2);

            try
            {
                for (KeyValue day : BillingManager.moonDays)
                {
                    moondayNumber = day.key;
                    moondayDescription = day.value;

                    String sql3 = String.format("INSERT INTO %s (%s, %s) VALUES (?, ?)",
                            "moondays_table",
                            "moonday_number",
                            "moonday_description"
                    );

                    db.execSQL(sql3, new Object[] { moondayNumber, moondayDescription });
                }
            }
            catch (Exception e)
            {
                Log.e("APPLOG", "SAVE_DBMOON_EXCEPTION:" + e);
            }
        }

        Log.i("APPLOG", "DB: moon days data loaded");
    }

	/**
	 * Appends one PERSONAL_CALENDAR stub event to BillingManager.eventsToDelete for each id stored
	 * in late_delete.
	 */
	public void loadDeletedLaterPages()
	{
		Log.i("APPLOG", "DB: 'delete later' pages loading started...");

		ArrayList<Integer> deletedLaterPageIDs = new ArrayList<>();

		//get data from sqlite-db
		Cursor cursor = null;
		//find 'delete later' pages id
		cursor = db.query("late_delete", new String[] {
                "late_delete_id",
                "late_delete_type"
        }, null, null, null, null, null);

		while (cursor.moveToNext())
		{
			try
			{
				// Ids are stored as text; a null or non-numeric id throws and is skipped, so one
				// bad row does not stop the rest.
				int pageId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("late_delete_id")));
				deletedLaterPageIDs.add(pageId);
			}
			catch (Exception e)
			{
				Log.e("APPLOG", "LOAD_DELETELATER_EXCEPTION:" + e);
			}
		}
		cursor.close();

		//add it into list of user events
        for (int pageId : deletedLaterPageIDs)
        {
            // Every field except the id is a placeholder. Each id becomes a PERSONAL_CALENDAR
            // event in eventsToDelete.
            CalendarEvent calendarEvent = new CalendarEvent("", "00000000", false, "", "", EventType.PERSONAL_CALENDAR);
            calendarEvent.id = pageId;

            // Appends without checking for duplicates, so running this twice lists each id twice.
            BillingManager.eventsToDelete.add(calendarEvent);
        }

		Log.i("APPLOG", "DB: 'delete later' pages loaded");
	}
}
