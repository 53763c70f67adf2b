package com.apps.ips.teacheraidepro4;

import android.app.Application;

import com.google.firebase.database.FirebaseDatabase;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.amazon.AmazonConfiguration;

import java.util.ArrayList;
import java.util.List;

import models.TagGroup;
import models.UserSettings;

public class GlobalVar extends Application {
    public static GlobalVar instance;
    public static String STORE_NAME = "Google";
    public static boolean purchased = false;
    public static boolean subscribed = false;
    /**
     * Stays null until a class is chosen. ClassNotes dereferences it on creation.
     */
    public static UserSettings currentClass = null;
    public static int selectedClass;
    public static List studentList = new ArrayList();
    public static List classList = new ArrayList();
    public static List gradeList = new ArrayList();
    public static List termList = new ArrayList();
    public static List attendanceList = new ArrayList();
    public static List seatingList = new ArrayList();
    public static List noteList = new ArrayList();
    public static List reportList = new ArrayList();
    public static List pdfList = new ArrayList();
    public static List pendingList = new ArrayList();
    public static List syncList = new ArrayList();
    public static List eventList = new ArrayList();
    public static TagGroup billing;

    public static List tagList = new ArrayList();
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


}
