package com.apps.ips.teacheraidepro4;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.amazon.AmazonConfiguration;

import java.util.ArrayList;
import java.util.List;

import models.AbsenceRecord;
import models.Brand;
import models.Category;
import models.Contact;
import models.CustomerRecord;
import models.Discount;
import models.Order;
import models.OrderDetails;
import models.ProductInfo;
import models.QuickNote;
import models.Rating;
import models.Subscription;
import models.TagGroup;
import models.UserSettings;

public class GlobalVar extends Application {
    public static GlobalVar instance;
    public static String STORE_NAME = "Google";
    public static boolean purchased = false;
    public static boolean subscribed = false;
    /**
     * The one settings and selection object of the process. ClassNotes dereferences it on creation.
     */
    public static UserSettings currentClass = new UserSettings("");
    public static int selectedClass;
    public static List<Rating> studentList = new ArrayList<>();
    public static List<ProductInfo> classList = new ArrayList<>();
    public static List<CustomerRecord> gradeList = new ArrayList<>();
    public static List<OrderDetails> termList = new ArrayList<>();
    public static List<Category> attendanceList = new ArrayList<>();
    public static List<Order> seatingList = new ArrayList<>();
    public static List<AbsenceRecord> noteList = new ArrayList<>();
    public static List<Discount> reportList = new ArrayList<>();
    public static List<QuickNote> pdfList = new ArrayList<>();
    public static List<QuickNote> pendingList = new ArrayList<>();
    public static List<Brand> syncList = new ArrayList<>();
    public static List<Contact> eventList = new ArrayList<>();
    public static TagGroup billing;

    public static List<Subscription> tagList = new ArrayList<>();
    public static long lastSync = 0L;


    // Getter for the singleton instance of the class
    public static GlobalVar getInstance() {
        // instance is assigned only here, so this returns an object made with new, not the running
        // Application. The purchase and subscription flags are static, so they read the same from
        // any instance.
        if (instance == null) {
            instance = new GlobalVar();
        }
        return instance;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public String getStoreName() {
        return STORE_NAME;
    }

    public boolean isSubscribed() {
        return subscribed;

    }
    /**
     * A null argument throws NullPointerException on unboxing.
     */
    public void setPurchased(Boolean value) {
        purchased = value;

    }
    public void setSubscribed(Boolean value) {
        subscribed = value;

    }

    @Override
    public void onCreate() {
        super.onCreate();


        FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
        // Persistence must be enabled before any other use of the database instance, which is why
        // it happens at application start. Writes are queued locally while offline.
        mFirebaseDatabase.setPersistenceEnabled(true);

        com.revenuecat.purchases.Purchases.setLogLevel(LogLevel.DEBUG);

// Pick the appropriate RevenueCat SDK key based on the store value
        if (STORE_NAME.equals("Google")) {
// Use the Google Play SDK key
            Purchases.configure(
                    new PurchasesConfiguration.Builder(this, "goog_REPLACE_WITH_API_KEY")
                            .build()
            );
        } else if (STORE_NAME.equals("Amazon")) {
// Use the Amazon SDK key
            Purchases.configure(
                    new AmazonConfiguration.Builder(this, "amzn_REPLACE_WITH_API_KEY")
                            .build()
            );
        }
    }

    /**
     * The root URL for the Google REST clients (Classroom, Drive, Gmail) that the screens build:
     * the setting googleApiRootUrl (preferences UserDB) where it is set, else the client's own
     * default. Unset on a device, so Google's servers stay.
     */
    public static String googleRootUrl(android.content.Context context, String defaultRootUrl) {
        return context.getSharedPreferences("UserDB", MODE_PRIVATE).getString("googleApiRootUrl", defaultRootUrl);
    }
}
