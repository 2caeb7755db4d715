/*
 * Turns a menu item id into navigation away from MainMenu, or into a purchase attempt, when run.
 * Four items (bookmarks, personal calendar, settings, sync) start their own activity and return at
 * once. Six items share MenuPageTemplate and fall through to a common tail that adds the chosen
 * event type's title as the "type" extra before starting it. The buy_pro item looks up the cached
 * "pro_version" SkuDetails in BillingManager and launches the billing flow on BillingManager's
 * shared client. Ids with no case do nothing.
 */
package app.actions;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;

import app.billing.BillingManager;
import app.billing.CalendarEvent;
import app.billing.CalendarEvent.EventType;

import com.android.billingclient.api.BillingFlowParams;

import java.util.ArrayList;

import pro.medio.calend_common.Activities.FavoritesPage;
import pro.medio.calend_common.Activities.MainMenu;
import pro.medio.calend_common.Activities.MenuPageTemplate;
import pro.medio.calend_common.Activities.PersonalCalendar;
import pro.medio.calend_common.Activities.SettingsPage;
import pro.medio.calend_common.Activities.SyncPage;
import pro.medio.calend_common.R;

/**
 * Holds its inputs in final fields so run() takes no arguments; menu serves both as the Context
 * for each Intent and as the activity that starts it.
 */
public final class MenuNavigation implements Runnable
{
	public final MainMenu menu;
	/**
	 * Compared against R.id menu ids; a value matching no case makes run() a no-op.
	 */
	public final int itemId;
	
	@Override
	public final void run()
	{
		Activity activity = menu;
		Intent intent;
		EventType eventType;
		// Every case that ends in break assigns both intent and eventType, which the tail after
		// the switch reads; cases that return never reach the tail.
		switch (itemId)
		{
			case R.id.bookmarks:
			{
				Log.i("APPLOG", "MainMenu: moving up to bookmarks page");
				intent = new Intent(activity, FavoritesPage.class);
				// FLAG_ACTIVITY_REORDER_TO_FRONT means that an open FavoritesPage is
				// brought forward instead of stacking a second copy. Every case uses the same
				// flag.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
				return;
			}
			// Needs the billing setup to have put a "pro_version" entry into skuDetailsMap
			// beforehand; without it only a toast is shown.
			case R.id.buy_pro:
			{
				Log.i("APPLOG", "MainMenu: trying to buy PRO-version...");
				if (BillingManager.skuDetailsMap.get("pro_version") == null)
				{
					// Duration 1 is Toast.LENGTH_LONG; after the toast the method returns without
					// launching billing.
					Toast.makeText(activity,
							"\u041f\u043e\u0445\u043e\u0436\u0435, \u0447\u0442\u043e \u0432\u044b \u043d\u0435 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u043e\u0432\u0430\u043d\u044b \u0432 Google. \u0410\u0432\u0442\u043e\u0440\u0438\u0437\u0443\u0439\u0442\u0435\u0441\u044c \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430!",
							1).show();
					return;
				}
				SkuDetails skuDetails = BillingManager.skuDetailsMap.get("pro_version");
				ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
				skuDetailsList.add(skuDetails);
				
				//same checks as when building billing flow params
				if (skuDetailsList.isEmpty())
				{
					throw new IllegalArgumentException("SkuDetails must be provided.");
				}
				int size = skuDetailsList.size();
				for (int i = 0; i < size; i++)
				{
					if (skuDetailsList.get(i) == null)
					{
						throw new IllegalArgumentException("SKU cannot be null.");
					}
				}
				if (skuDetailsList.size() > 1)
				{
					SkuDetails first = skuDetailsList.get(0);
					String skuType = first.getType();
					int typeCount = skuDetailsList.size();
					for (int i = 0; i < typeCount; i++)
					{
						if (!skuType.equals(skuDetailsList.get(i).getType()))
						{
							throw new IllegalArgumentException("SKUs should have the same type.");
						}
					}
				}
				
				// Only the one SKU gets a value; the remaining fields keep their defaults.
				BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
				Log.i("APPLOG", "BILLING: trying to get billing flow...");
				// launchBillingFlow returns a BillingResult that is ignored here, and the purchase
				// outcome arrives at the client's purchases listener, so the next log only means
				// the call returned.
				BillingManager.billingClient.launchBillingFlow(activity, flowParams);
				Log.i("APPLOG", "BILLING: billing flow connected!");
				return;
			}
			// The six MenuPageTemplate cases differ only in the EventType they hand to the shared
			// tail.
			case R.id.holidays:
			{
				Log.i("APPLOG", "MainMenu: moving up to holidays page");
				intent = new Intent(activity, MenuPageTemplate.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				eventType = EventType.HOLIDAY;
				break;
			}
			case R.id.moon_calendar:
			{
				Log.i("APPLOG", "MainMenu: moving up to moon calendar page");
				intent = new Intent(activity, MenuPageTemplate.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				eventType = EventType.MOON_CALENDAR;
				break;
			}
			case R.id.name_day:
			{
				Log.i("APPLOG", "MainMenu: moving up to name day page");
				intent = new Intent(activity, MenuPageTemplate.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				eventType = EventType.NAME_DAY;
				break;
			}
			case R.id.national_calendar:
			{
				Log.i("APPLOG", "MainMenu: moving up to national calendar page");
				intent = new Intent(activity, MenuPageTemplate.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				eventType = EventType.NATIONAL_CALENDAR;
				break;
			}
			case R.id.personal_calendar:
			{
				Log.i("APPLOG", "MainMenu: moving up to personal calendar page");
				intent = new Intent(activity, PersonalCalendar.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
				return;
			}
			case R.id.settings:
			{
				Log.i("APPLOG", "MainMenu: moving up to settings page");
				intent = new Intent(activity, SettingsPage.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
				return;
			}
			case R.id.sync_page:
			{
				Log.i("APPLOG", "MainMenu: moving up to sync page");
				intent = new Intent(activity, SyncPage.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
				return;
			}
			case R.id.today_born:
			{
				Log.i("APPLOG", "MainMenu: moving up to today born page");
				intent = new Intent(activity, MenuPageTemplate.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				eventType = EventType.PERSON;
				break;
			}
			case R.id.today_happened:
			{
				Log.i("APPLOG", "MainMenu: moving up to today happened page");
				intent = new Intent(activity, MenuPageTemplate.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				eventType = EventType.SAME_DAY_EVENT;
				break;
			}
			// Unknown ids return with no navigation and no log.
			default:
				return;
		}
		// The extra holds the title string from getTypeTitle, not the enum itself, under the key
		// "type"; the opened page has to read that same key.
		intent.putExtra("type", CalendarEvent.getTypeTitle(eventType));
		activity.startActivity(intent);
	}
	
	/**
	 * Stores the arguments unchecked; a null menu fails only when run() uses it.
	 */
	public MenuNavigation(MainMenu menu, int itemId)
	{
		this.menu = menu;
		this.itemId = itemId;
	}
}
