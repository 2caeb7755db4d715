/*
 * Keeps the app's shared state in static fields and runs Google Play in-app billing for the single
 * product "pro_version". initBilling must be called first: it builds billingClient and connects.
 * Once setup succeeds it requests SKU details, which SkuDetailsResponseHandler stores in
 * skuDetailsMap, passes owned purchases to handlePurchase and sets isBillingReady. The event
 * helpers search the events and lateDeleteIds lists and set isDirty when an entry is added or
 * removed. The nested classes look up name-day dates and moon-day texts in nameDayDates and
 * moonDays.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.ui.util.ViewUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pro.medio.calend_common.Activities.MainMenu;

public class BillingManager {
    public static int textSizeTitle = 0;
    public static int textSizeGroupTitle = 0;
    public static int marginHorizontal = 0;
    public static int textSizeHint = 0;
    public static int dividerHeight = 0;
    public static int iconSizeLayer = 0;
    public static int marginTop = 0;
    public static int textSizeMain = 0;
    public static ArrayList<CalendarEvent> events = new ArrayList();
    public static ArrayList<BillingManager.KeyValue> moonDays = new ArrayList();
    public static ArrayList<BillingManager.CelebrationDates> nameDayDates = new ArrayList();
    public static String shownDate = "";
    public static boolean notificationsOn = false;
    public static boolean notificationSound = false;
    public static String notificationTime = "12:00";
    public static String userId = "-1";
    public static String userLogin = "";
    public static String passwordHash = "";
    public static BillingClient billingClient;
    /**
     * Filled by SkuDetailsResponseHandler and keyed by SKU id; it stays empty until a details
     * query succeeds.
     */
    public static Map<String, SkuDetails> skuDetailsMap = new HashMap();
    /**
     * Set only at the end of a successful setup callback in initBilling; it stays false if setup
     * fails.
     */
    public static boolean isBillingReady = false;
    /**
     * Cleared by handlePurchase; nothing in this class sets it back to true.
     */
    public static boolean showAds = true;
    public static ArrayList<CalendarEvent> eventsToDelete = new ArrayList();
    public static ArrayList<Integer> lateDeleteIds = new ArrayList();
    /**
     * Set when events or lateDeleteIds gain or lose an entry; nothing in this class resets it.
     */
    public static boolean isDirty = false;

    /**
     * Copies the content fields onto the first event with the same type, id and first four date
     * characters, or appends the event when none match. Only the append sets isDirty. The existing
     * entry keeps its own date and isBookmarked. Both dates need at least four characters or
     * substring throws.
     */
    public static void upsertEvent(CalendarEvent event) {
        Iterator iterator = events.iterator();

        while (true) {
            while (iterator.hasNext()) {
                CalendarEvent existing = (CalendarEvent) iterator.next();
                if (existing.type == event.type && existing.id == event.id && existing.date.substring(0, 4).equals(event.date.substring(0, 4))) {
                    existing.title = event.title;
                    existing.description = event.description;
                    existing.shortText = event.shortText;
                    existing.isFloating = event.isFloating;
                    existing.imageUrl = event.imageUrl;
                    existing.beforeChrist = event.beforeChrist;
                    existing.userEventId = event.userEventId;
                    existing.pageUrl = event.pageUrl;
                    existing.deathDate = event.deathDate;
                    existing.moonTime = event.moonTime;
                    return;
                }
            }

            events.add(event);
            isDirty = true;
            return;
        }
    }

    /**
     * Adds the event's userEventId to lateDeleteIds once. A zero id is ignored and an id already
     * present leaves the list unchanged. The append, with isDirty, happens only after the iterator
     * runs out without a match.
     */
    public static void addLateDelete(CalendarEvent event) {
        int userEventId = event.userEventId;
        if (userEventId != 0) {
            Iterator iterator = lateDeleteIds.iterator();

            Integer storedId;
            do {
                if (!iterator.hasNext()) {
                    lateDeleteIds.add(userEventId);
                    isDirty = true;
                    return;
                }

                storedId = (Integer) iterator.next();
            } while (storedId != userEventId);

        }
    }

    /**
     * Removes the event's userEventId from lateDeleteIds if present; a zero or absent id changes
     * nothing. For ids [5, 9] and id 9 the loop ends with index 1.
     */
    public static void removeLateDelete(CalendarEvent event) {
        int userEventId = event.userEventId;
        if (userEventId != 0) {
            Iterator iterator = lateDeleteIds.iterator();
            int index = -1;

            Integer storedId;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                storedId = (Integer) iterator.next();
                ++index;
            } while (storedId != userEventId);

            // index is an int, so this removes by position; passing an Integer would select remove
            // by value instead.
            lateDeleteIds.remove(index);
            isDirty = true;
        }
    }

    /**
     * Returns the zero-based position of the first event with equal id and type. For NAME_DAY the
     * first four date characters must match too, so name days that share an id but fall on other
     * dates are passed over.
     */
    public static int indexOfEvent(CalendarEvent event) {
        int i = -1;

        Iterator iterator = events.iterator();

        while (true) {
            CalendarEvent candidate;
            do {
                if (!iterator.hasNext()) {
                    return 0;
                }

                candidate = (CalendarEvent) iterator.next();
                ++i;
            } while (event.id != candidate.id
                    || candidate.type != event.type
                    || event.type == CalendarEvent.EventType.NAME_DAY && !event.date.substring(0, 4).equals(candidate.date.substring(0, 4)));

            return i;
        }
    }

    /**
     * Requests in-app details for "pro_version"; the answer arrives asynchronously in
     * SkuDetailsResponseHandler. billingClient must already exist, so initBilling has to run
     * first.
     */
    public static void querySkuDetails() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("pro_version");
        ArrayList<String> skuListCopy = new ArrayList<>(skuList);
        Log.i("APPLOG", "Billing: SKU details set.");
        BillingClient client = billingClient;
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType("inapp")
                .setSkusList(skuListCopy).build();
        client.querySkuDetailsAsync(params, SkuDetailsResponseHandler.INSTANCE);
    }

    /**
     * startConnection returns at once, so the final log runs before setup ends and all follow-up
     * work happens in onBillingSetupFinished. A null activity throws IllegalArgumentException
     * before any client is built.
     */
    public static void initBilling(Activity activity) {
        Log.i("APPLOG", "Billing: billing service initialization started...");
        Log.i("APPLOG", "Billing: billing client build started...");
        PurchasesResponseListener purchasesListener = PurchasesResponseListener.INSTANCE;
        if (activity == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        } else {
            billingClient = BillingClient.newBuilder(activity).setListener(purchasesListener).enablePendingPurchases().build();
            Log.i("APPLOG", "Billing: billing client build finished.");
            Log.i("APPLOG", "Billing: billing connection has started...");
            BillingClientStateListener stateListener = new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    int responseCode = result.getResponseCode();
                    // Any code other than 0 or 3 only logs, skips the queries and leaves
                    // isBillingReady false.
                    if (responseCode != 0 && responseCode != 3) {
                        Log.i("APPLOG", "Billing: billing setup error:" + result.getResponseCode());
                    } else {
                        Log.i("APPLOG", "Billing: billing connection finished.");
                        BillingManager.querySkuDetails();
                        // Each successful setup sends owned "pro_version" purchases through
                        // handlePurchase, so an earlier purchase is acknowledged if needed and ads
                        // are turned off.
                        List<Purchase> purchases = BillingManager.billingClient.queryPurchases("inapp").getPurchasesList();
                        if (purchases != null) {
                            int index = 0;

                            for (int count = purchases.size(); index < count; ++index) {
                                Purchase purchase = purchases.get(index);
                                if (purchase.getSkus().contains("pro_version")) {
                                    BillingManager.handlePurchase(purchase);
                                }
                            }
                        }

                        BillingManager.isBillingReady = true;
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only logs; no reconnect is attempted here.
                    Log.i("APPLOG", "Billing: billing service disconnected.");
                }
            };
            billingClient.startConnection(stateListener);

            Log.i("APPLOG", "Billing: billing service initialization finished.");
        }
    }

    /**
     * Acknowledges the purchase unless it already is, then turns ads off and hides
     * MainMenu.menuView. The ad and view changes also run for a null or already acknowledged
     * purchase. A null token throws before them.
     */
    public static void handlePurchase(Purchase purchase) {
        Log.i("APPLOG", "Billing: payment successfully processed!");
        if (purchase != null) {
            if (purchase.isAcknowledged()) {
                Log.i("APPLOG", "Billing: purchase is already acknowledged");
            } else {
                String token = purchase.getPurchaseToken();
                if (token == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }

                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(token).build();
                billingClient.acknowledgePurchase(acknowledgeParams, PurchaseAcknowledgedListener.INSTANCE);
            }
        }

        showAds = false;
        View menuView = MainMenu.menuView;
        if (menuView != null) {
            // 4 is View.INVISIBLE: the view stays in the layout but is hidden, and disabling it
            // stops input.
            menuView.setVisibility(4);
            MainMenu.menuView.setEnabled(false);
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public static class CelebrationDates {
        public String name;
        public ArrayList<String> dates;

        public CelebrationDates(String name, ArrayList<String> dates) {
            this.name = name;
            this.dates = dates;
        }

        /**
         * Joins with ", " the dates of the first nameDayDates entry whose name equals the
         * argument, or returns "" if none does. Each raw date splits on "-" into month then day,
         * both padded to two digits and passed day first, so "3-8" becomes "0803". The last
         * character of each formatted result is cut. A date without "-" or with non-numeric parts
         * throws.
         */
        public static String formatDates(String name) {
            String result = "";
            Iterator iterator = nameDayDates.iterator();

            while (iterator.hasNext()) {
                BillingManager.CelebrationDates entry = (BillingManager.CelebrationDates) iterator.next();
                if (entry.name.equals(name)) {
                    boolean hasPrevious = false;

                    String formatted;
                    // The update clause appends each formatted date after the body has run, so it
                    // follows any separator the body added.
                    for (Iterator dateIterator = entry.dates.iterator(); dateIterator.hasNext(); result = result + formatted.substring(0, formatted.length() - 1)) {
                        String rawDate = (String) dateIterator.next();
                        if (!hasPrevious) {
                            hasPrevious = true;
                        } else {
                            result = result + ", ";
                        }

                        String day = rawDate.split("-")[1];
                        String month = rawDate.split("-")[0];
                        if (Integer.parseInt(day) < 10) {
                            day = "0" + day;
                        }

                        if (Integer.parseInt(month) < 10) {
                            month = "0" + month;
                        }

                        formatted = ViewUtils.formatRussianDateFull(day + month, false, false);
                    }

                    // only the first entry with this name is used
                    return result;
                }
            }

            return result;
        }
    }

    public static class KeyValue {
        public String key;
        public String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns the value of the first moonDays entry with an equal key, or "" when none
         * matches.
         */
        public static String findValue(String key) {
            Iterator iterator = moonDays.iterator();

            BillingManager.KeyValue entry;
            do {
                if (!iterator.hasNext()) {
                    return "";
                }

                entry = (BillingManager.KeyValue) iterator.next();
            } while (!entry.key.equals(key));

            return entry.value;
        }
    }
}
