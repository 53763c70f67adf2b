/*
 * Builds a subscription screen entirely in code. It shows a monthly and an annual card priced from
 * the current RevenueCat offering, and offers buttons to buy, restore past purchases, or open the
 * store's subscription management page. The market extra chooses between the "Google" and "Amazon"
 * flows. The subscribed flag kept in GlobalVar is read in onCreate and onStart, and is written
 * after a successful purchase or restore. onCreate must run first: it builds every view the
 * callbacks and onStart touch, and starts the asynchronous offerings fetch that fills in the two
 * StoreProduct fields.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.Callback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.BillingFeature;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.Locale;

public class SettingsSubscription extends AppCompatActivity  {
	
	/**
	 * Hidden while the user is not subscribed; it becomes visible once an active "Premium"
	 * entitlement is seen or GlobalVar reports a subscription.
	 */
	public TextView premiumLabel;
	/**
	 * The tappable monthly card; a tap starts the monthly purchase. It is hidden together with
	 * annualCard once the user is premium.
	 */
	public LinearLayout monthlyCard;
	public TextView monthlyPrice;
	public TextView monthlyPriceDetail;
	public LinearLayout annualCard;
	public TextView annualPrice;
	public TextView annualPriceDetail;
	public ScrollView scrollView;
	/**
	 * Made INVISIBLE rather than GONE when premium, so it keeps its space in the options row next
	 * to the manage button.
	 */
	public TextView restoreButton;

	/**
	 * Taken from the intent; every pixel size here is a dp value multiplied by it.
	 */
	public float scale;
	/**
	 * Only "ltablet" and "mtablet" are allowed to rotate; any other value locks the screen to
	 * portrait.
	 */
	public String deviceType;

	/**
	 * Base size in dp for the intro label; the premium label uses two more.
	 */
	public int baseTextSize;
	public int unitPadding;
	/**
	 * Chooses the store flow. "Google" and "Amazon" get purchase, restore and manage actions; "SS"
	 * only changes the intro text.
	 */
	public String market;

	/**
	 * Mirrors GlobalVar's subscribed flag. It is refreshed in onCreate and onStart and set to true
	 * after a purchase or restore finds an active entitlement.
	 */
	public boolean isPremium = false;

	public int screenWidth;
	public int screenHeight;
	/**
	 * Screen width in dp, used to decide whether the content column is capped at 600dp.
	 */
	public int screenWidthDp;

	/**
	 * Both products stay null until the offerings callback fills them, so a card tapped before
	 * then goes through the null checks in its click handler.
	 */
	public StoreProduct monthlyProduct;
	public StoreProduct annualProduct;

	/**
	 * Pushes the toolbar below the status bar by setting its top margin to the system-bar top
	 * inset, instead of padding it.
	 */
	private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
		Insets padding = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		Log.e("TAP4","" + padding.top);
		Log.e("TAP4","" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
		// The cast holds because the toolbar sits in a LinearLayout, whose LayoutParams extend
		// MarginLayoutParams.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		mlp.topMargin = padding.top;
		v.setLayoutParams(mlp);
		// Returning CONSUMED stops these insets from being sent on to the toolbar's children.
		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * True only when an active network exists and reports itself connected; it is false with no
	 * network or a connecting one.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Shows a one-button dialog. Every error, restore and no-network message on this screen goes
	 * through here.
	 */
	public void showAlert(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsSubscription.this);
		builder.setTitle(title);
		builder.setMessage(message);
		// The empty listener is enough, because AlertDialog dismisses itself when a button is
		// pressed.
		builder.setPositiveButton(getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		builder.show();
	}

	/**
	 * Reads the launch extras, sizes the layout for the screen, builds the view tree, wires the
	 * purchase, restore and manage handlers, and starts the offerings request. Nothing is shown
	 * until setContentView at the end.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object is cast to GlobalVar, which holds the shared subscribed flag that
		// the callbacks below update.
		GlobalVar globalVar = (GlobalVar) getApplicationContext();

		isPremium = globalVar.isSubscribed();

		// Resolves the theme's borderless ripple; its resourceId later becomes the background of
		// the manage and restore text buttons.
		TypedValue outValue = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,
				outValue, true);

		// The intent must carry these extras. With no extras, or a missing deviceType or market,
		// the calls below throw.
		Bundle extras = getIntent().getExtras();
		scale = extras.getFloat("scale");
		deviceType = extras.getString("deviceType");
		market = extras.getString("market");

		// Base spacing unit in pixels; for example, scale 3.0 gives 15 px, and most paddings are
		// multiples of it.
		unitPadding = (int) (5 * scale);
		baseTextSize = 16;

		// Phones are locked to portrait, while the two tablet types may rotate.
		if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Point size = new Point();

		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		// For example, 1440 px at scale 3.5 gives 411 dp, which takes the padded full-width
		// branch; 1600 px at scale 2.0 gives 800 dp, which caps the column.
		screenWidthDp = (int) (screenWidth / scale);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.commonBackground));

		scrollView = new ScrollView(this);
		scrollView.setFillViewport(true);

		LinearLayout scrollLayout = new LinearLayout(this);
		scrollLayout.setOrientation(LinearLayout.VERTICAL);
		scrollLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout subScrollLayout = new LinearLayout(this);
		subScrollLayout.setOrientation(LinearLayout.VERTICAL);
		subScrollLayout.setGravity(Gravity.CENTER);
		subScrollLayout.setClipToPadding(false);

		scrollLayout.addView(subScrollLayout);

		// On wide screens the column is fixed at 600 dp (1200 px at scale 2.0) and centred by
		// scrollLayout's gravity; narrower screens get 20 dp side padding instead.
		if (screenWidthDp > 600) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (600 * scale), LinearLayout.LayoutParams.MATCH_PARENT);
			subScrollLayout.setLayoutParams(layoutParams);
		} else {
			subScrollLayout.setPadding(unitPadding * 4, 0 , unitPadding * 4, 0);
		}

		Toolbar toolbar = new Toolbar(this);
		Toolbar toolbarView = toolbar;
		setSupportActionBar(toolbarView);
		toolbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.commonBackground));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.settings_menu_premium));
		// Applied only to the toolbar, so only it moves below the status bar.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
			return applyTopInset(v, insets);
		});

		mainLayout.addView(toolbar);

		// In light mode the status bar is set to draw dark icons, because it is painted with
		// commonBackground just below.
		int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
			int flags = getWindow().getDecorView().getSystemUiVisibility();
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			getWindow().getDecorView().setSystemUiVisibility(flags);
		}

		Window window = this.getWindow();
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.commonBackground));

		TextView premiumIntroLabel = new TextView(this);
		premiumIntroLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
		premiumIntroLabel.setTextColor(ContextCompat.getColor(this, R.color.commonTextGray));
		premiumIntroLabel.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		// "SS" shares the Google intro text; any other market leaves the label empty.
		if (market.equals("Google") || market.equals("SS")) {
			premiumIntroLabel.setText(getString(R.string.settings_premium_intro_action_toast_google));
		} else if (market.equals("Amazon")) {
			premiumIntroLabel.setText(getString(R.string.settings_premium_intro_action_toast_amazon));
		}
		premiumIntroLabel.setPadding(unitPadding * 3, unitPadding * 2, unitPadding * 3, unitPadding * 4);

		LinearLayout premiumView = new LinearLayout(this);
		premiumView.setOrientation(LinearLayout.HORIZONTAL);
		premiumView.setGravity(Gravity.CENTER);
		premiumView.setPadding(0, unitPadding, 0, unitPadding * 2);
		premiumView.setClipToPadding(false);

		LinearLayout premiumLabelLayout = new LinearLayout(this);
		premiumLabelLayout.setOrientation(LinearLayout.VERTICAL);
		premiumLabelLayout.setGravity(Gravity.CENTER_VERTICAL);
		premiumLabelLayout.setPadding(unitPadding * 3, unitPadding * 2, unitPadding, unitPadding);

		premiumLabel = new TextView(this);
		premiumLabel.setText(getString(R.string.general_premium_title));
		premiumLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize + 2);
		premiumLabel.setPadding(unitPadding * 4, 0, 0, 0);
		premiumLabel.setTextColor(ContextCompat.getColor(this, R.color.premiumColour));
		// Starts GONE here; onStart then sets it to VISIBLE or INVISIBLE from the GlobalVar flag.
		premiumLabel.setVisibility(View.GONE);
		premiumLabelLayout.addView(premiumLabel);

		monthlyCard = new LinearLayout(this);
		monthlyCard.setOrientation(LinearLayout.VERTICAL);
		monthlyCard.setBackgroundResource(R.drawable.background_rectangle_rounded_corners_five);
		monthlyCard.setGravity(Gravity.CENTER);
		monthlyCard.setPadding(unitPadding * 5, unitPadding * 1, unitPadding * 5, unitPadding * 1);
		monthlyCard.setElevation(5.0f);
		// Monthly purchase handler. It needs a network, then branches on market; a market other
		// than "Google" or "Amazon" does nothing.
		monthlyCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check comes first, so an offline tap shows the no-network alert and
				// never reaches the billing library.
				if (isNetworkAvailable()) {
					if (market.equals("Google")) {
						// On the Google market, the device is first asked whether it supports
						// subscriptions. The purchase flow starts only when the answer is true and
						// the store has given the product; otherwise an alert is shown.
						Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback() {
							@Override
							public void onReceived(Object o) {
								onPaymentsChecked((Boolean) o);
							}

							public void onPaymentsChecked(Boolean canMakePayments) {
								// The purchase starts only when the device supports subscriptions
								// and the offerings callback has already set monthlyProduct.
								if (canMakePayments && monthlyProduct != null) {
									PurchaseParams.Builder buildPurchase = new PurchaseParams.Builder(SettingsSubscription.this,monthlyProduct);
									PurchaseParams request = buildPurchase.build();

									// Runs the store purchase flow for the chosen product; the
									// result arrives in the callback with fresh customer info.
									Purchases.getSharedInstance().purchase(request, new PurchaseCallback() {
										@Override
										public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
											// access latest customerInfo
											if (customerInfo.getEntitlements().get("Premium") != null) {
												// Premium requires the "Premium" entitlement to
												// exist and be active. Then the cards are hidden and
												// the shared flag is set, so other screens reading
												// GlobalVar see the subscription.
												if (customerInfo.getEntitlements().get("Premium").isActive()) {
													premiumLabel.setVisibility(View.VISIBLE);
													monthlyCard.setVisibility(View.GONE);
													annualCard.setVisibility(View.GONE);
													restoreButton.setVisibility(View.INVISIBLE);
													globalVar.setSubscribed(true);
													isPremium = true;
												}
											}
										}

										// A failed or cancelled purchase leaves the screen and the
										// flag unchanged.
										@Override
										public void onError(PurchasesError purchasesError, boolean b) {
										}
									});
								} else {
									showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_restore_alert_restore_both));
								}
							}
						});
					} else if (market.equals("Amazon") && monthlyProduct != null) {
						// The Amazon path skips the billing-feature check and goes straight to the
						// purchase once the store has given the product.
						PurchaseParams.Builder buildPurchase = new PurchaseParams.Builder(SettingsSubscription.this,monthlyProduct);
						PurchaseParams request = buildPurchase.build();

						Purchases.getSharedInstance().purchase(request, new PurchaseCallback() {
							@Override
							public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
								// access latest customerInfo
								if (customerInfo.getEntitlements().get("Premium") != null) {
									if (customerInfo.getEntitlements().get("Premium").isActive()) {
										premiumLabel.setVisibility(View.VISIBLE);
										monthlyCard.setVisibility(View.GONE);
										annualCard.setVisibility(View.GONE);
										restoreButton.setVisibility(View.INVISIBLE);
										globalVar.setSubscribed(true);
										isPremium = true;
									}
								}
							}

							@Override
							public void onError(PurchasesError purchasesError, boolean b) {
							}
						});
					}
				} else {
					showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_no_network_alert));
				}
			}
		});

		TextView premiumIntroTitleMonthly = new TextView(this);
		// Without a unit, setTextSize uses sp, so the card texts follow the user's font scale,
		// unlike the dip-sized labels.
		premiumIntroTitleMonthly.setTextSize(20);
		premiumIntroTitleMonthly.setTextColor(ContextCompat.getColor(this, R.color.accentColour));
		premiumIntroTitleMonthly.setTextColor(ContextCompat.getColor(this, R.color.commonText));
		premiumIntroTitleMonthly.setText(getString(R.string.settings_premium_intro_monthly_title));
		premiumIntroTitleMonthly.setGravity(Gravity.CENTER);

		// Left empty here; the offerings callback later sets it to the formatted monthly price.
		monthlyPrice = new TextView(this);
		monthlyPrice.setTextSize(24);
		monthlyPrice.setTextColor(Color.BLACK);
		monthlyPrice.setGravity(Gravity.CENTER);

		monthlyPriceDetail = new TextView(this);
		monthlyPriceDetail.setTextSize(16);
		monthlyPriceDetail.setTextColor(Color.BLACK);
		monthlyPriceDetail.setGravity(Gravity.CENTER);

		TextView perMonth = new TextView(this);
		perMonth.setTextSize(12);
		perMonth.setTextColor(Color.BLACK);
		perMonth.setText(getString(R.string.general_per_month).toUpperCase());
		perMonth.setGravity(Gravity.CENTER);

		TextView monthlyDash = new TextView(this);
		monthlyDash.setTextSize(14);
		monthlyDash.setTextColor(Color.BLACK);
		monthlyDash.setText("__________");
		monthlyDash.setGravity(Gravity.CENTER);

		TextView monthlyText = new TextView(this);
		monthlyText.setTextSize(12);
		monthlyText.setTextColor(Color.BLACK);
		monthlyText.setText(getString(R.string.settings_premium_intro_monthly_text));
		monthlyText.setGravity(Gravity.CENTER);

		monthlyCard.addView(premiumIntroTitleMonthly);
		monthlyCard.addView(monthlyPrice);
		monthlyCard.addView(perMonth);
		monthlyCard.addView(monthlyDash);
		monthlyCard.addView(monthlyText);
		monthlyCard.addView(monthlyPriceDetail);
		premiumView.addView(monthlyCard);

		annualCard = new LinearLayout(this);
		annualCard.setOrientation(LinearLayout.VERTICAL);
		annualCard.setBackgroundResource(R.drawable.background_rectangle_rounded_corners_five);
		annualCard.setGravity(Gravity.CENTER);
		annualCard.setPadding(unitPadding * 5, unitPadding, unitPadding * 5, unitPadding);
		annualCard.setElevation(5.0f);
		// Annual purchase handler. It follows the same path as the monthly card, but uses
		// annualProduct.
		annualCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNetworkAvailable()) {
					// The two market tests are separate ifs, but only one can hold for a given
					// market string, so at most one flow runs per tap.
					if (market.equals("Google")) {
						Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback() {
							@Override
							public void onReceived(Object o) {
								onPaymentsChecked((Boolean) o);
							}
							public void onPaymentsChecked(Boolean canMakePayments) {
								if (canMakePayments && annualProduct != null) {
									PurchaseParams.Builder buildPurchase = new PurchaseParams.Builder(SettingsSubscription.this,annualProduct);
									PurchaseParams request = buildPurchase.build();

									Purchases.getSharedInstance().purchase(request, new PurchaseCallback() {
										@Override
										public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
											// access latest customerInfo
											if (customerInfo.getEntitlements().get("Premium") != null) {
												if (customerInfo.getEntitlements().get("Premium").isActive()) {
													premiumLabel.setVisibility(View.VISIBLE);
													monthlyCard.setVisibility(View.GONE);
													annualCard.setVisibility(View.GONE);
													restoreButton.setVisibility(View.INVISIBLE);
													globalVar.setSubscribed(true);
													isPremium = true;
												}
											}
										}

										@Override
										public void onError(PurchasesError purchasesError, boolean b) {
										}
									});
								} else {
									showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_restore_alert_restore_both));
								}
							}
						});
					}
					// On Amazon, a null annualProduct means the tap does nothing and shows no
					// alert.
					if (market.equals("Amazon") && annualProduct != null) {
						PurchaseParams.Builder buildPurchase = new PurchaseParams.Builder(SettingsSubscription.this,annualProduct);
						PurchaseParams request = buildPurchase.build();

						Purchases.getSharedInstance().purchase(request, new PurchaseCallback() {
							@Override
							public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
								// access latest customerInfo
								if (customerInfo.getEntitlements().get("Premium") != null) {
									if (customerInfo.getEntitlements().get("Premium").isActive()) {
										premiumLabel.setVisibility(View.VISIBLE);
										monthlyCard.setVisibility(View.GONE);
										annualCard.setVisibility(View.GONE);
										restoreButton.setVisibility(View.INVISIBLE);
										globalVar.setSubscribed(true);
										isPremium = true;
									}
								}
							}

							@Override
							public void onError(PurchasesError purchasesError, boolean b) {
							}
						});
					}
				} else {
					showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_no_network_alert));
				}
			}
		});

		// The annual card lists its children in the same order as the monthly card, so the two
		// line up side by side.
		TextView premiumIntroTitleAnnual = new TextView(this);
		premiumIntroTitleAnnual.setTextSize(20);
		premiumIntroTitleAnnual.setTextColor(ContextCompat.getColor(this, R.color.commonText));
		premiumIntroTitleAnnual.setText(getString(R.string.settings_premium_intro_annual_title));
		premiumIntroTitleAnnual.setGravity(Gravity.CENTER);

		annualPrice = new TextView(this);
		annualPrice.setTextSize(24);
		annualPrice.setTextColor(Color.BLACK);
		annualPrice.setGravity(Gravity.CENTER);

		annualPriceDetail = new TextView(this);
		annualPriceDetail.setTextSize(16);
		annualPriceDetail.setTextColor(Color.BLACK);
		annualPriceDetail.setGravity(Gravity.CENTER);

		TextView perMonth2 = new TextView(this);
		perMonth2.setTextSize(12);
		perMonth2.setTextColor(Color.BLACK);
		perMonth2.setText(getString(R.string.general_per_month).toUpperCase());
		perMonth2.setGravity(Gravity.CENTER);

		TextView annualDash = new TextView(this);
		annualDash.setTextSize(14);
		annualDash.setTextColor(Color.BLACK);
		annualDash.setText("__________");
		annualDash.setGravity(Gravity.CENTER);

		TextView annualText = new TextView(this);
		annualText.setTextSize(12);
		annualText.setTextColor(Color.BLACK);
		annualText.setText(getString(R.string.settings_premium_intro_annual_text));
		annualText.setGravity(Gravity.CENTER);

		annualCard.addView(premiumIntroTitleAnnual);
		annualCard.addView(annualPrice);
		annualCard.addView(perMonth2);
		annualCard.addView(annualDash);
		annualCard.addView(annualText);
		annualCard.addView(annualPriceDetail);

		// A text of six spaces acts as a horizontal gap between the two cards in premiumView.
		TextView dummyEditText = new TextView(this);
		dummyEditText.setText("      ");
		premiumView.addView(dummyEditText);
		premiumView.addView(annualCard);

		// Asynchronous request for offerings. Until it returns, both price views are empty and
		// both product fields are null.
		Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
			@Override
			public void onError(PurchasesError e) {
				// On error, the products stay null and the prices stay blank; the card handlers
				// then show their alert (Google) or do nothing (Amazon).
				Log.e("TAPRO33",e.toString());
			}

			@Override
			public void onReceived(Offerings offerings) {
				// With no current offering, or a package missing from it, the matching product
				// stays null and its card cannot purchase.
				if (offerings.getCurrent() != null) {
					if (offerings.getCurrent().getMonthly() != null) {
						// Stores the product for the click handler and shows its store-formatted
						// price in both monthly text views.
						monthlyProduct = offerings.getCurrent().getMonthly().getProduct();
						monthlyPrice.setText(monthlyProduct.getPrice().getFormatted());
						monthlyPriceDetail.setText(monthlyProduct.getPrice().getFormatted());
					}
					if (offerings.getCurrent().getAnnual() != null) {
						annualProduct = offerings.getCurrent().getAnnual().getProduct();
						// The full annual price goes in the detail line, while the large price
						// line gets a per-month figure computed below.
						annualPriceDetail.setText(annualProduct.getPrice().getFormatted());
						try {
							// Show the annual price as a per-month amount
							DecimalFormat decimalFormat = new DecimalFormat("#,###.00");
							decimalFormat.setMinimumIntegerDigits(1);
							decimalFormat.setMaximumFractionDigits(2);
							// The currency symbol comes from the product's currency code, so the
							// derived amount matches the store's currency.
							String cSymbol = Currency.getInstance(offerings.getCurrent().getAnnual().getProduct().getPrice().getCurrencyCode()).getSymbol();
							// The store reports prices in micros, meaning millionths of the
							// currency unit.
							double priceMicros = offerings.getCurrent().getAnnual().getProduct().getPrice().getAmountMicros();
							// Worked example: 23,990,000 micros becomes 23.99, and 23.99 / 12 =
							// 1.9991…, which formats to "2.00". Likewise 10,000,000 micros gives
							// 0.8333…, which shows as "0.83"; the minimum of one integer digit
							// keeps the leading zero. Any exception leaves annualPrice empty,
							// while annualPriceDetail already shows the full price.
							annualPrice.setText(cSymbol + decimalFormat.format((priceMicros/1000000)/12));
						} catch (Exception e) {

						}
					}
				}
			}
		});

		// Opens the store's own subscription management page, because cancelling or changing a
		// plan happens in the store and not in this screen.
		TextView manageSubButton = new TextView(this);
		manageSubButton.setText(getString(R.string.settings_premium_intro_manage).toUpperCase(Locale.getDefault()));
		manageSubButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		manageSubButton.setTypeface(null, Typeface.BOLD);
		manageSubButton.setTextColor(ContextCompat.getColor(this, R.color.commonText));
		manageSubButton.setPadding(unitPadding * 3, unitPadding * 2, unitPadding * 3, unitPadding * 2);
		manageSubButton.setBackgroundResource(outValue.resourceId);
		manageSubButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each market opens its own store page through ACTION_VIEW; any other market makes
				// the button do nothing.
				if (market.equals("Google")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=com.apps.ips.teacheraidpro3"));
					startActivity(intent);
				}
				if (market.equals("Amazon")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/library/subscriptions"));
					startActivity(intent);
				}
			}
		});

		LinearLayout termsView = new LinearLayout(this);
		termsView.setOrientation(LinearLayout.VERTICAL);
		termsView.setPadding(unitPadding, unitPadding * 2, unitPadding, unitPadding * 2);

		TextView premiumTerms = new TextView(this);
		premiumTerms.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
		premiumTerms.setText(getString(R.string.settings_premium_intro_terms_paragraph));
		premiumTerms.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		premiumTerms.setTextColor(ContextCompat.getColor(this, R.color.commonTextBlack));
		premiumTerms.setPadding(unitPadding * 3, unitPadding * 2, unitPadding * 3, unitPadding * 4);

		// Restore button. It is made INVISIBLE whenever premium is detected, so it only acts for
		// users not yet marked as subscribed.
		restoreButton = new TextView(this);
		restoreButton.setText(getString(R.string.settings_premium_intro_restore));
		restoreButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		restoreButton.setTypeface(null, Typeface.BOLD);
		restoreButton.setTextColor(ContextCompat.getColor(this, R.color.commonText));
		restoreButton.setPadding(unitPadding * 3, unitPadding * 2, unitPadding * 3, unitPadding * 2);
		restoreButton.setBackgroundResource(outValue.resourceId);
		// Restore handler. It needs a network, and on Google it first checks that the device
		// supports subscriptions.
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isNetworkAvailable()) {
					if (market.equals("Google")) {
						Purchases.canMakePayments(SettingsSubscription.this, Collections.singletonList(BillingFeature.SUBSCRIPTIONS), new Callback() {
							@Override
							public void onReceived(Object o) {
								onPaymentsChecked((Boolean) o);
							}
							public void onPaymentsChecked(Boolean canMakePayments) {
								// If subscriptions are unsupported, the "unavailable" alert is
								// shown and no restore is attempted.
								if (canMakePayments) {
									Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
										@Override
										public void onError(PurchasesError error) {
										}

										@Override
										public void onReceived(CustomerInfo customerInfo) {
											// On the Google path, when no "Premium" entitlement
											// exists at all, no alert is shown and the flag is
											// left as it was.
											if (customerInfo.getEntitlements().get("Premium") != null) {
												if (customerInfo.getEntitlements().get("Premium").isActive()) {
													premiumLabel.setVisibility(View.VISIBLE);
													monthlyCard.setVisibility(View.GONE);
													annualCard.setVisibility(View.GONE);
													restoreButton.setVisibility(View.INVISIBLE);
													globalVar.setSubscribed(true);
													isPremium = true;
													// An active entitlement updates the screen and the
													// shared flag in the same way as a purchase, then
													// tells the user the purchase was restored.
													showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_restore_alert_restored));
												} else {
													showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_restore_alert_none));
												}
											}
										}
									});
								} else {
									showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_restore_alert_unavailable));
								}
							}
						});
					} else if (market.equals("Amazon")) {
						// Amazon restores straight away, with no billing-feature check.
						Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
							@Override
							public void onError(PurchasesError error) {
							}

							@Override
							public void onReceived(CustomerInfo customerInfo) {
								if (customerInfo.getEntitlements().get("Premium") != null) {
									if (customerInfo.getEntitlements().get("Premium").isActive()) {
										premiumLabel.setVisibility(View.VISIBLE);
										monthlyCard.setVisibility(View.GONE);
										annualCard.setVisibility(View.GONE);
										restoreButton.setVisibility(View.INVISIBLE);
										globalVar.setSubscribed(true);
										isPremium = true;
										showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_restore_alert_restored));
									} else {
										showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_restore_alert_none));
									}
								} else {
									// Unlike the Google branch, a missing entitlement here also
									// clears the shared subscribed flag.
									showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_restore_alert_none));
									globalVar.setSubscribed(false);
								}
							}
						});
					}
				} else {
					showAlert(getString(R.string.alert_error), getString(R.string.settings_premium_intro_no_network_alert));
				}
			}
		});

		termsView.addView(premiumTerms);

		// The cards row is wrapped in a centred container that fills the available space.
		LinearLayout podLayout = new LinearLayout(this);
		podLayout.setGravity(Gravity.CENTER);
		podLayout.setOrientation(LinearLayout.VERTICAL);
		podLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
		podLayout.addView(premiumView);

		LinearLayout optionsLayout = new LinearLayout(this);
		optionsLayout.setOrientation(LinearLayout.HORIZONTAL);
		optionsLayout.setGravity(Gravity.CENTER);
		optionsLayout.addView(manageSubButton);
		optionsLayout.addView(restoreButton);

		// Top-to-bottom order inside the scroll area: the cards, the premium label, the manage and
		// restore row, then the terms text.
		LinearLayout mainSubScrollLayout = new LinearLayout(this);
		mainSubScrollLayout.setOrientation(LinearLayout.VERTICAL);
		mainSubScrollLayout.setPadding(0, unitPadding * 4, 0, 0);
		mainSubScrollLayout.addView(podLayout);
		mainSubScrollLayout.addView(premiumLabelLayout);
		mainSubScrollLayout.addView(optionsLayout);
		mainSubScrollLayout.addView(termsView);

		subScrollLayout.addView(premiumIntroLabel);
		subScrollLayout.addView(mainSubScrollLayout);

		scrollView.addView(scrollLayout);
		mainLayout.addView(scrollView);

		// The whole screen is built in code; no layout file is inflated.
		setContentView(mainLayout);
	}


	/**
	 * Inflates the shared action-bar menu and returns true so it is displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_single_no_settings, menu);
		return true;
	}

	/**
	 * Only the toolbar's up arrow is handled; it closes the screen. All other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after onCreate and each time the screen comes back into view, such as after returning
	 * from the store's management page. It re-syncs the views with the flag in GlobalVar.
	 */
	@Override
	public void onStart() {
		super.onStart();

		GlobalVar globalVar = (GlobalVar) getApplicationContext();

		isPremium = globalVar.isSubscribed();
		// When premium, the cards are hidden and restore is made invisible, the same layout a
		// successful purchase produces.
		if (isPremium) {
			premiumLabel.setVisibility(View.VISIBLE);
			monthlyCard.setVisibility(View.GONE);
			annualCard.setVisibility(View.GONE);
			restoreButton.setVisibility(View.INVISIBLE);
		} else {
			// INVISIBLE keeps the label's space reserved, whereas onCreate started it as GONE.
			premiumLabel.setVisibility(View.INVISIBLE);
		}
	}
}
