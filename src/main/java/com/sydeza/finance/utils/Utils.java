/*
 * Static helpers and shared constants for a personal finance app: locale switching, category icon
 * and colour selection, loan repayment totals, file and URI handling, review prompts, biometric
 * checks and server address rewriting. Several helpers share state held on
 * SydezaFinanceApplication: its Preferences store the sync credentials, the review date and the
 * server override, and its storeManager answers licence questions. SetLanguage replaces the JVM
 * default locale, and getSiteUrl, getSupportURL and getReferralProgramURL read that default, so
 * their answers follow the last language applied. The image helpers depend on densityDpi being
 * assigned before they run.
 */
package com.sydeza.finance.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;

import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * Screen density read by getImageBitmap and getImageBitmapSmall; it must be assigned before
     * they are called, since its default of 0 falls into the lowest-density branch of each.
     */
    public static int densityDpi;
    /**
     * On API 24 and above the legacy mode is passed explicitly; older systems only offer the
     * one-argument form, which parses HTML the same way.
     */
    public static Spanned fromHtml(String Str){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(Str, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(Str);
    }

    public static String EscSequence(String utf8) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0, len = utf8.length(); i < len; i++) {
            buf.append(String.format("\\u%04x", (int) utf8.charAt(i)));
        }
        return buf.toString();
    }

    /**
     * Both values go into a single editor so they are applied together; apply updates the
     * in-memory preferences at once, so updateSubscription already sees the new account and token.
     */
    public static void setSyncAccount(String account, String token){
        SharedPreferences.Editor ed=SydezaFinanceApplication.Preferences.edit();
        ed.putString(Utils.SYNC_ACCOUNT, account);
        ed.putString(Utils.SYNC_TOKEN, token);
        ed.apply();
        SydezaFinanceApplication.storeManager.updateSubscription();
    }

    /**
     * Removes both sync keys in one edit. Unlike setSyncAccount, it does not call
     * updateSubscription afterwards.
     */
    public static void unlinkSyncAccount(){
        SharedPreferences.Editor ed=SydezaFinanceApplication.Preferences.edit();
        ed.remove(Utils.SYNC_ACCOUNT);
        ed.remove(Utils.SYNC_TOKEN);
        ed.apply();
    }

    /**
     * Delegates the whole decision to the store manager; nothing is cached here.
     */
    public static boolean isProVersion() {
        return SydezaFinanceApplication.storeManager.isProVersion();
    }

    /**
     * Nine circle drawables; setCategoryImage chooses one from the seed as |rnd % 9|.
     */
    private static final int[] CategoryBackgrounds = {
            R.drawable.circle1,
            R.drawable.circle2,
            R.drawable.circle3,
            R.drawable.circle4,
            R.drawable.circle5,
            R.drawable.circle6,
            R.drawable.circle7,
            R.drawable.circle8,
            R.drawable.circle9};

    /**
     * Nine opaque ARGB colours that generateColor picks from by the same seed rule before
     * replacing the alpha.
     */
    public static final int[] CategoryBackgroundColors = {
            0xFFB71C1C,
            0xFF880E4F,
            0xFF4A148C,
            0xFF0D47A1,
            0xFF004D40,
            0xFF1B5E20,
            0xFF827717,
            0xFF3E2723,
            0xFFBF360C
    };
    /**
     * Ten opaque ARGB colours.
     */
    public static final int[] ChartColors = {
            0xFF058DC7,
            0xFF50B432,
            0xFFF05800,
            0xFFEDEF00,
            0xFF24CBE5,
            0xFF64E572,
            0xFFFF9655,
            0xFFFFF263,
            0xFF6AF9C4,
            0xFFB2DEFF
    };
    /**
     * Rates at or below this threshold count as zero in CalculateAmountToPay.
     */
    public static final double MinAmount = 1.0E-13;
    /**
     * 86,400,000 ms, which still fits in an int, so the int multiplication does not overflow
     * before widening to long. requestReview divides by it to count whole days.
     */
    public static final long MILSEC_PER_DAY = 24 * 60 * 60 * 1000;
    // Application language
    public final static String APP_LANGUAGE="ApplicationLanguage";
    public final static String APP_LANGUAGE_COUNTRY="ApplicationLanguageCountry";
    public final static String DATABASE_INITIAL_SCREEN = "DataBaseInitialScreen";
    // Last date synced
    public final static String LAST_SYNC_DATE = "LastSyncDate";
    public final static String LAST_USER_ID = "LastUserID";
    // Database file, which should be opened on application start
    public final static String LAST_FILE_NAME = "com.sydeza.finance.LastDataBaseFile";
    public final static String APP_PRESENTED = "AppPresented";
    // Possibility to show none option in several options dialogs
    public final static String NONE_OPTION_VISIBLE = "com.sydeza.finance.NoneOptionVisible";
    public final static String FREE_LICENSE_REDEEMED = "com.sydeza.finance.FreeLicenseRedeemed";
    public final static String TRANSACTIONS_ADDED = "TransactionsAdded";
    public final static String INACTIVE_TIME_STAMP = "com.sydeza.finance.InactiveTimeStamp";
    // Date of initial application use
    public final static String FIRST_LAUNCH_DATE = "FirstLaunchDate";
    public final static String HARDWARE_ID = "com.sydeza.finance.HadrwareID";
    // Last SMS date processed
    public final static String SMS_LAST_DATE = "SMSLastDate";
    // SMS account code
    public final static String SMS_ACCOUNT_CODE = "SMSAccountNumber";
    // SMS providers list
    public final static String SMS_PROVIDERS_LIST = "SMSProvidersList";
    public final static String LAST_SMS_PROVIDERS_UPDATE = "com.sydeza.finance.LastSMSProvidersUpdate";
    // SMS templates list
    public final static String SMS_TEMPLATES_LIST = "SMSTemplatesList";
    // Enable import from SMS flag
    public final static String SMS_IMPORT_ENABLED = "SMSImportEnabled";
    // Trying of automatic exrate update flag
    public final static String AUTOMATIC_EXRATE_UPDATE = "AutomaticExrateUpdate";
    // Date of last successful exrate update
    public final static String LAST_EXRATE_UPDATE = "LastExrateUpdate";
    // Show hidden accounts
    public final static String SHOW_HIDDEN_ACCOUNTS = "ShowHiddenAccounts";
    public final static String DARK_MODE = "com.sydeza.finance.DarkMode";
    // Date of last review request
    public final static String REVIEW_REQUEST_DATE = "com.sydeza.finance.ReviewRequestDate";
    // List of file names of recent databases
    public final static String RECENT_FILES = "com.sydeza.finance.RecentFiles";

    // Transactions view mode
    public final static String TRANSACTIONS_VIEW_MODE = "TransactionsViewMode";
    // Transactions group mode
    public final static String TRANSACTIONS_GROUP_MODE = "TransactionsGroupMode";
    // Enable biometric check
    public final static String BIOMETRIC_AUTHENTIFICATION = "com.sydeza.finance.BiometricAuthentication";
    public final static String OVERVIEW_MODE_MESSAGE = "com.sydeza.finance.OverviewMode";
    // Lock timeout
    public final static String LOCK_TIMEOUT = "com.sydeza.finance.LockTimeout";
    // Server message
    public final static String SERVER_MESSAGE = "com.sydeza.finance.server_message";
    // Server message id
    public final static String SERVER_MESSAGE_ID = "com.sydeza.finance.server_message_id";
    // Reports settings
    public final static String REPORT_TYPE = "com.sydeza.finance.ReportType";
    public final static String REPORTS_GROUPBY = "com.sydeza.finance.ReportsGroupBy";
    public final static String REPORTS_SHOW_UNCLEARED = "com.sydeza.finance.ReportsShowUncleared";
    public final static String REPORTS_SHOW_TRANSFERS = "com.sydeza.finance.ReportsShowTransfers";
    public final static String REPORTS_SHOW_EXPENSES = "com.sydeza.finance.ReportsShowExpenses";
    public final static String REPORTS_SHOW_LOANS = "com.sydeza.finance.ReportsShowLoans";
    public static final String REPORT_OVERVIEW_CHART = "com.sydeza.finance.ReportOverviewChart";
    public static final String REPORT_BALANCE = "com.sydeza.finance.ReportBalance";
    public static final String REPORT_CASHFLOW = "com.sydeza.finance.ReportCashflow";
    public static final String REPORT_TREND_CHART = "com.sydeza.finance.ReportTrendChart";
    public final static String REPORT_TRANSACTIONS_GROUP_MODE = "ReportTransactionsGroupMode";

    public final static String COPY_ENTRY_MESSAGE = "com.sydeza.finance.copyEntry";
    public final static String ONCE_MESSAGE = "com.sydeza.finance.Once";
    public final static String OWNER_ID_MESSAGE = "com.sydeza.finance.ownerID";
    public final static String CATEGORY_ID_MESSAGE = "com.sydeza.finance.categoryID";
    public final static String FAMILY_ID_MESSAGE = "com.sydeza.finance.familyID";
    public final static String HIDDEN_CATEGORY_ID_MESSAGE = "com.sydeza.finance.hiddenCategoryID";
    public final static String HIDDEN_MESSAGE = "com.sydeza.finance.hidden";
    public final static String STATUS_MESSAGE = "com.sydeza.finance.status";
    public final static String TRANSACTION_ID_MESSAGE = "com.sydeza.finance.transactionID";
    public final static String SPLIT_ID_MESSAGE = "com.sydeza.finance.splitID";
    public final static String SCHEDULE_TRANSACTION_ID_MESSAGE = "com.sydeza.finance.scheduleTransactionID";
    public final static String LOAN_ID_MESSAGE = "com.sydeza.finance.loanID";
    public final static String CURRENCY_ID_MESSAGE = "com.sydeza.finance.currencyID";
    public final static String AMOUNT_MESSAGE = "com.sydeza.finance.Amount";
    public final static String BASE_AMOUNT_MESSAGE = "com.sydeza.finance.BaseAmount";
    public final static String CURRENCY_AMOUNT_MESSAGE = "com.sydeza.finance.CurrencyAmount";
    public final static String ANNUITY_MESSAGE = "com.sydeza.finance.Annuity";
    public final static String PERIOD_MESSAGE = "com.sydeza.finance.Period";
    public final static String PERCENT_MESSAGE = "com.sydeza.finance.Percent";
    public final static String QUANTITY_MESSAGE = "com.sydeza.finance.Quantity";
    public final static String DATE_MESSAGE = "com.sydeza.finance.DateMessage";
    public final static String PROJECT_ID_MESSAGE = "com.sydeza.finance.projectID";
    public final static String TEMPLATE_ID_MESSAGE = "com.sydeza.finance.templateID";
    public final static String USER_ID_MESSAGE = "com.sydeza.finance.userID";
    public final static String ACCOUNT_GROUP_ID_MESSAGE = "com.sydeza.finance.accountGroupID";
    public final static String ACCOUNT_ID_MESSAGE = "com.sydeza.finance.accountID";
    public final static String WITHDRAW_ACCOUNT_MESSAGE = "com.sydeza.finance.WithdrawAccount";
    public final static String TARGET_ACCOUNT_MESSAGE = "com.sydeza.finance.TargetAccount";
    public final static String FIELD_ID_MESSAGE = "com.sydeza.finance.fieldID";
    public final static String PROVIDER_ID_MESSAGE = "com.sydeza.finance.providerID";
    public final static String PAYEE_ID_MESSAGE = "com.sydeza.finance.payeeID";
    public final static String TEMPLATE_MESSAGE = "com.sydeza.finance.template";
    public final static String FILE_NAME_MESSAGE = "com.sydeza.finance.FileNameMessage";
    public final static String IMAGE_INDEX_MESSAGE = "com.sydeza.finance.imageIndex";
    public final static String NO_EDITING_MESSAGE = "com.sydeza.finance.noEditing";
    public final static String READONLY_MESSAGE = "com.sydeza.finance.readonly";
    public final static String ROOT_CATEGORY_ID_MESSAGE = "com.sydeza.finance.rootCategoryID";
    public final static String BUDGET_TITLE_MESSAGE = "com.sydeza.finance.budgetTitle";
    public final static String ACCOUNT_NAME_MESSAGE = "com.sydeza.finance.accountName";
    public final static String ACCOUNT_IDS_MESSAGE="com.sydeza.finance.accountIDs";
    public final static String TEMPLATES_GROUP_MODE = "TemplatesGroupMode";
    public final static String TAX_MESSAGE = "com.sydeza.finance.Tax";
    public final static String PAY_AMOUNT_MESSAGE = "com.sydeza.finance.PayAmount";
    public final static String TIME_SHIFT_MESSAGE = "com.sydeza.finance.timeShift";
    public final static String SCHEDULE_MESSAGE = "com.sydeza.finance.schedule";
    public final static String LOAN_TYPE_MESSAGE = "com.sydeza.finance.LoanTypeMessage";
    public final static String OVERVIEW_GROUP_MODE = "OverviewGroupMode";
    public final static String ACCOUNT_CURRENCY_MESSAGE = "com.sydeza.finance.AccountCurrency";
    public final static String CHOOSING_MODE_MESSAGE = "com.sydeza.finance.ChoosingModeMessage";
    public final static String BUDGET_CURRENT_INDEX = "BudgetCurrentIndex";
    public final static String BUDGET_VIEW_MODE = "BudgetViewMode";
    public final static String BUDGET_SHOW_ALL = "BudgetShowAll";
    public final static String BUDGET_TRANSACTIONS_GROUP_MODE = "BudgetTransactionsGroupMode";
    public final static String BUDGET_GROUP_MODE = "BudgetGroupMode";
    public final static String BUDGET_TRANSACTIONS_VIEW_MODE = "BudgetTransactionsViewMode";
    public final static String LOANS_VIEW_MODE = "LoansViewMode";
    public final static String LOANS_GROUP_MODE = "LoansGroupMode";
    public final static String LOAN_TRANSACTIONS_GROUP_MODE = "LoanTransactionsGroupMode";

    public final static String SHOW_ALL_LOANS = "com.sydeza.finance.ShowAllLoans";
    public final static String DEFAULT_TEMPLATE_ID = "com.sydeza.finance.DefaultTemplateID";
    public final static String BUDGET_HISTORY_TITLE_MESSAGE = "com.sydeza.finance.budgetHistoryTitle";
    public final static String BUDGET_HISTORY_FORECAST_MESSAGE = "com.sydeza.finance.budgetHistoryForecast";
    public final static String BUDGET_HISTORY_INDEX_MESSAGE = "com.sydeza.finance.budgetHistoryIndex";
    public final static String BUDGET_ID_MESSAGE = "com.sydeza.finance.budgetID";
    public final static String BUDGET_TYPE_MESSAGE = "com.sydeza.finance.budgetType";

    public final static String UPDATE_DATA_BROADCAST = "com.sydeza.finance.UpdateDataBroadcast";
    public final static String PURCHASE_COMPLETED_BROADCAST = "com.sydeza.finance.PurchaseCompletedBroadcast";
    public static final String OFFER_LAST_CHECK = "com.sydeza.finance.OfferLastCheck";
    public static final String CARD_ACCOUNT_ID = "CardAccountID";
    public static final String CASH_ACCOUNT_ID = "CashAccountID";
    public static final String LICENSE_EXPIRE_DATE = "com.sydeza.finance.LicenseExpireDate";
    public static final String CURRENT_OFFER = "com.sydeza.finance.current_offer";
    public static final String LICENSE = "com.sydeza.finance.License";
    public static final String ACTIVATION_KEY = "com.sydeza.finance.ActivationKey";
    public static final String PREMIUM_VERSION_SKU = "full_version";
    public static final String SYNC_MONTHLY_SUBSCRIPTION_SKU ="premium_subscription_month";
    public static final String SYNC_YEARLY_SUBSCRIPTION_SKU ="premium_subscription_year";
    public static final String PREMIUM_MONTHLY_SUBSCRIPTION_SKU ="premium_subscription_month2";
    public static final String PREMIUM_YEARLY_SUBSCRIPTION_SKU ="premium_subscription_year2";
    /**
     * setSyncAccount writes and unlinkSyncAccount removes these two keys together, so they are
     * present or absent as a pair through those helpers.
     */
    public final static String SYNC_ACCOUNT =  "com.sydeza.finance.sync.account";
    public final static String SYNC_TOKEN =  "com.sydeza.finance.sync.token";
    public final static String SYNC_TIMESTAMP =  "com.sydeza.finance.sync.timestamp";
    public static final String SHOW_YEARLY_SUBSCRIPTION = "com.sydeza.finance.show_yearly_subscription";

    /**
     * Returns the locale's first weekday as an offset from Monday: Monday falls to the default
     * branch and gives 0, Tuesday 1, and so on up to Sunday at 6. In a locale whose weeks begin on
     * Sunday the result is 6. The char holds a small number, not a letter.
     */
    public static char getDefaultFirstWeekDay() {
        char res;
        switch (Calendar.getInstance().getFirstDayOfWeek()) {
            case Calendar.TUESDAY:
                res = 1;
                break;
            case Calendar.WEDNESDAY:
                res = 2;
                break;
            case Calendar.THURSDAY:
                res = 3;
                break;
            case Calendar.FRIDAY:
                res = 4;
                break;
            case Calendar.SATURDAY:
                res = 5;
                break;
            case Calendar.SUNDAY:
                res = 6;
                break;
            default:
                res = 0;
                break;
        }
        return res;
    }

    /**
     * Clamps num into the closed range, swapping the bounds first if they arrive reversed. For
     * example, inrange(15, 10, 0) treats the range as 0..10 and returns 10.
     */
    public static int inrange(int num, int min, int max) {
        int lower = min;
        int higher = max;

        if (lower > higher) {
            int temp = higher;
            higher = lower;
            lower = temp;
        }
        if (num < lower)
            return lower;
        if (num > higher)
            return higher;
        return num;
    }

    /**
     * An empty language means use the system setting and returns the context untouched. A null
     * language throws at isEmpty, so callers must pass at least an empty string. Callers should
     * use the returned context, because on API 24 and above it is a new object.
     */
    public static Context SetLanguage(Context context, String language, String country) {
        if (language.isEmpty()) {
            return context;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return updateResources(context, language, country);
            } else {
                return updateResourcesLegacy(context, language, country);
            }
        }
    }

    /**
     * Builds a fresh context from the changed configuration and leaves the resources of the passed
     * context alone. Setting the JVM default locale also changes the default-locale formatting and
     * the URL helpers below.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language, String country) {
        Locale locale = new Locale(language, country);
        java.util.Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }

    /**
     * Before API 24 the locale is written into the existing Resources object in place, so the same
     * context is returned and everything sharing those resources switches language.
     */
    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language, String country) {
        Locale locale = new Locale(language, country);
        java.util.Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }

    /**
     * Colours both the selector wheel, through its private paint field, and the EditText that
     * shows the current value, so both text parts of the picker match.
     */
    public static void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // getDeclaredField looks only at the runtime class, so on a NumberPicker
                    // subclass the field is not found; the exception is logged and neither colour
                    // changes, because the text colour is set inside the same try.
                    final Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                    Log.w("NumberPickerTextColor", e);
                }
            }
        }
    }

    /**
     * Each row is a language code followed by an optional country code, matching the two arguments
     * of SetLanguage; a row of length one has no country.
     */
    public final static String[][] Languages = {
            {"en"},
            {"af"},
            {"ar"},
            {"az"},
            {"bg"},
            {"ca"},
            {"cs"},
            {"da"},
            {"de"},
            {"el"},
            {"es"},
            {"es", "AR"},
            {"es", "CO"},
            {"es", "EC"},
            {"es", "MX"},
            {"es", "VE"},
            {"fa"},
            {"fi"},
            {"fr"},
            {"hr"},
            {"hu"},
            {"hy"},
            {"in"},
            {"it"},
            {"iw"},
            {"ja"},
            {"lt"},
            {"nl"},
            {"no"},
            {"pl"},
            {"pt"},
            {"ro"},
            {"ru"},
            {"sk"},
            {"sl"},
            {"sq"},
            {"sv"},
            {"th"},
            {"tr"},
            {"uk"},
            {"zh"},
            {"zh", "TW"}};

    /**
     * AnnualInterestRate is a percentage, and aRate is the monthly fraction (12 gives 0.01).
     * Returns the principal unchanged when the rate is negligible, or when compound interest is
     * chosen with periods <= 0. Simple interest always adds one year of interest, whatever periods is.
     */
    public static double CalculateAmountToPay(double Principal, double AnnualInterestRate, boolean useSimpleInterest, int periods, boolean isAnnuity) {
        double aRate = AnnualInterestRate / 12 * 0.01;
        double res = Principal;
        // Rates at or below MinAmount leave the principal unchanged. This also keeps the annuity
        // formula away from a zero denominator, since (1+0)^periods - 1 = 0.
        if (aRate > Utils.MinAmount) {
            if (useSimpleInterest) {
                // One year of simple interest whatever periods is: 1200 at 12% gives 1200 + 1200 *
                // 0.01 * 12 = 1344.
                res = res + res * aRate * 12;
            } else {
                if (periods > 0) {
                    if (isAnnuity) {
                        // Monthly annuity payment times periods payments. For example, 1200 at 12% over
                        // 12 gives 0.01*1.1268/0.1268*1200, about 106.62, and a total of about
                        // 1279.42.
                        res = aRate * Math.pow(1 + aRate, periods) / (Math.pow(1 + aRate, periods) - 1) * res * periods;
                    } else {
                        // Equal principal parts with interest charged on the balance still owed.
                        // For example, 1200 at 12% over 12 gives parts of 100 and interest of 0.01
                        // * (1200 + 1100 + ... + 100) = 78, for a total of 1278.
                        double mainPart = Principal / periods;
                        double TotalContribution = 0;
                        double Remainer = Principal;
                        for (int i = 0; i < periods; i++) {
                            TotalContribution = TotalContribution + mainPart + aRate * Remainer;
                            Remainer = Remainer - mainPart;
                        }
                        res = TotalContribution;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Picks the asset size from densityDpi: medium or lower uses 32x32 with Bitmap.DENSITY_NONE,
     * which means no scaling. Up to high uses 48x48, up to xhigh uses 64x64, and anything above
     * uses 96x96 at DENSITY_XXHIGH. Returns null when the asset cannot be opened.
     */
    public static Bitmap getImageBitmap(AssetManager assetManager, int ImageIndex) {
        Bitmap bitmap;
        // These defaults cover densities above xhigh. With the usual 160-dpi baseline, 96 px at
        // 480 dpi, 48 px at 240 and 64 px at 320 all come to 32 dp, so the icon keeps the same
        // logical size on every screen.
        int density = DisplayMetrics.DENSITY_XXHIGH;
        String path = "Categories/96x96/category_" + ImageIndex + "@3x.png";
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            density = Bitmap.DENSITY_NONE;
            path = "Categories/32x32/category_" + ImageIndex + ".png";
        } else if (densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            density = DisplayMetrics.DENSITY_HIGH;
            path = "Categories/48x48/category_" + ImageIndex + "@2x.png";
        } else if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            density = DisplayMetrics.DENSITY_XHIGH;
            path = "Categories/64x64/category_" + ImageIndex + "@2x.png";
        }
        // try-with-resources closes the asset stream whether decoding succeeds or not; only an
        // IOException from opening or reading turns into a null result.
        try (InputStream cIcon = assetManager.open(path)) {
            bitmap = BitmapFactory.decodeStream(cIcon);
            bitmap.setDensity(density);
        } catch (IOException e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Uses one asset size smaller than getImageBitmap at each density step: up to high it uses
     * 32x32 marked HIGH, up to xhigh 48x48 marked XHIGH, and above that 64x64 marked XXHIGH. At
     * 320 dpi the icon therefore spans 48 * 160 / 320 = 24 dp. Returns null when the asset cannot
     * be opened.
     */
    public static Bitmap getImageBitmapSmall(AssetManager assetManager, int ImageIndex) {
        Bitmap bitmap;
        int density =0;
        String path="Categories/64x64/category_" + ImageIndex + "@2x.png";
        if (densityDpi<=DisplayMetrics.DENSITY_HIGH){
            density = DisplayMetrics.DENSITY_HIGH;
            path="Categories/32x32/category_" + ImageIndex + ".png";
        } else if (densityDpi<=DisplayMetrics.DENSITY_XHIGH){
            density = DisplayMetrics.DENSITY_XHIGH;
            path="Categories/48x48/category_" + ImageIndex + "@2x.png";
        } else {
            density = DisplayMetrics.DENSITY_XXHIGH;
        }
        try (InputStream cIcon = assetManager.open(path)) {
            bitmap = BitmapFactory.decodeStream(cIcon);
            bitmap.setDensity(density);
        } catch (IOException e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Same as the eight-argument form with small set to false, so the full-size bitmap is used.
     */
    public static void setCategoryImage(AssetManager assetManager, ImageView ic, TextView letter, View background, int imgIndex, String Name, long rnd){
        Utils.setCategoryImage(assetManager, ic, letter, background, imgIndex, Name, rnd, false);
    }

    /**
     * A positive imgIndex shows the asset icon on the neutral circle0 background at full opacity.
     * Zero or a negative index shows initials from Name instead, on a seed-chosen background. The
     * letter view is made INVISIBLE rather than GONE, so the layout does not shift between the two
     * modes.
     */
    public static void setCategoryImage(AssetManager assetManager, ImageView ic, TextView letter, View background, int imgIndex, String Name, long rnd, boolean small){
        if (imgIndex > 0) {
            ic.setImageBitmap(small ? Utils.getImageBitmapSmall(assetManager, imgIndex) : Utils.getImageBitmap(assetManager, imgIndex));
            ic.setVisibility(View.VISIBLE);
            letter.setVisibility(View.INVISIBLE);
            background.setVisibility(View.VISIBLE);
            background.setBackgroundResource(R.drawable.circle0);
            background.getBackground().setAlpha(255);
        }else {
            if (Name!=null){
                // Initials from the words of the name, preferring longer words
                String[] ar = Name.trim().split("\\W+");
                String lt="";
                // Tries word-length thresholds from 3 down to 0 and stops as soon as two initials
                // are found; lt is reset on each pass. For "New car fund", pass k=3 yields only
                // "F", then k=2 yields "NC" and stops. A single word such as "Food" ends with one
                // letter from the last pass. The empty token that a leading symbol leaves after
                // the split never passes the length test.
                out: for (int k=3;k>=0;k--){
                    lt = "";
                    for (String s:ar){
                        if (s.length()>k) lt = lt + s.substring(0, 1).toUpperCase();
                        if (lt.length()>1) break out;
                    }
                }
                letter.setText(lt);
            } else {
                letter.setText(null);
            }
            ic.setVisibility(View.INVISIBLE);
            letter.setVisibility(View.VISIBLE);
            // A seed of 0 means no background at all; only the initials are shown.
            if (rnd==0) {
                background.setVisibility(View.INVISIBLE);
            } else {
                background.setVisibility(View.VISIBLE);
                // Java's % keeps the sign of rnd, so Math.abs keeps the index in 0..8 for negative
                // seeds. For example, rnd=1000 gives 1000 % 9 = 1 and picks circle2.
                background.setBackgroundResource(CategoryBackgrounds[Math.abs(Long.valueOf(rnd % CategoryBackgrounds.length).intValue())]);
                // For a positive seed, rnd % 135 + 120 lies in 120..254, and the integer /15*15
                // rounds it down to a multiple of 15 in 120..240; rnd=1000 gives 55 + 120 = 175,
                // so alpha 165. A negative seed gives values in -14..120, which come out as 0..120
                // after rounding toward zero.
                background.getBackground().setAlpha(Long.valueOf(rnd % 135 + 120).intValue() / 15 * 15);
            }
        }
    }

    /**
     * Uses the same seed rules as setCategoryImage: the colour index is |rnd % 9| and the alpha is
     * a multiple of 15. For example, rnd=1000 gives 0xFF880E4F with alpha 165, so 0xA5880E4F.
     */
    public static int generateColor(long rnd){
        int col = CategoryBackgroundColors[Math.abs(Long.valueOf(rnd % CategoryBackgroundColors.length).intValue())];
        col = ColorUtils.setAlphaComponent(col, Long.valueOf(rnd % 135 + 120).intValue() / 15 * 15);
        return col;
    }

    /**
     * Checks the upper-cased default locale string, which holds language and country such as
     * "DE_CH", for each code in turn, and the first match wins. The answer therefore depends on
     * the locale that SetLanguage last applied, and a country part can match as well as a language
     * part.
     */
    public static String getSiteUrl() {
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("RU")) {
            return "https://www.vendor-local.example/";
        } else
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("FR")) {
            return "https://www.vendor.example/fr/";
        } else
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("DE")) {
            return "https://www.vendor.example/de/";
        } else
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("IT")) {
            return "https://www.vendor.example/it/";
        } else
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("PT")) {
            return "https://www.vendor.example/pt/";
        } else
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("PL")) {
            return "https://www.vendor.example/pl/";
        } else
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("ES")) {
            return "https://www.vendor.example/es/";
        } else
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("TR")) {
            return "https://www.vendor.example/tr/";
        } else {
            return "https://www.vendor.example/";
        }
    }

    // Base address of a server that stands in for the app's servers (runs and tests)
    public final static String SERVER_URL = "com.sydeza.finance.ServerURL";

    /** The address of one of the app's servers, moved onto the SERVER_URL setting when it is set. */
    public static String serverURL(String url) {
        // Without loaded preferences or without a stored override, the address is returned as
        // given.
        String base = SydezaFinanceApplication.Preferences == null ? null
                : SydezaFinanceApplication.Preferences.getString(SERVER_URL, null);
        return base == null ? url : url.replaceFirst("^https?://[^/]+/", base.endsWith("/") ? base : base + "/");
    }

    /**
     * A RU or UA substring anywhere in the default locale string selects the localized community
     * site; every other locale gets the default one.
     */
    public static String getSupportURL () {
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("RU") ||
                java.util.Locale.getDefault().toString().toUpperCase().contains("UA")) {
            return "https://community.vendor-local.example/";
        } else {
            return "https://community.vendor.example/";
        }
    }

    /**
     * Uses the same RU or UA substring test as getSupportURL to choose between the two referral
     * pages.
     */
    public static String getReferralProgramURL() {
        if (java.util.Locale.getDefault().toString().toUpperCase().contains("RU") ||
                java.util.Locale.getDefault().toString().toUpperCase().contains("UA")) {
            return "https://www.vendor-local.example/referral.html";
        } else {
            return "https://www.vendor.example/referral.html";
        }
    }

    /**
     * Only BIOMETRIC_SUCCESS for the weak class counts. Every other status, such as no hardware,
     * nothing enrolled or a required update, returns false.
     */
    public static boolean hasBiometry(Context context) {
        BiometricManager biometricManager = BiometricManager.from(context);
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Copies in 1 KB chunks and returns true only after the whole source has been written and
     * flushed. An existing target is overwritten. Any exception, including a missing source, is
     * printed and gives false; both streams are closed either way.
     */
    public static boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks the content resolver for the display name of the first row. If there is no cursor, no
     * row or an exception, it falls back to the last path segment of the URI, which may be null. A
     * null URI returns an empty string, and the finally block closes the cursor on every path.
     */
    public static String getFileName(Uri uri, Context context) {
        if (uri == null) return "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return uri.getLastPathSegment();
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries;
     * children go first, then the directory itself. Only successful deletions are logged, and
     * failures are otherwise silent.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
        for (File child : fileOrDirectory.listFiles())
        deleteRecursive(child);

        if (fileOrDirectory.delete())
            Log.d("File deleted", fileOrDirectory.getAbsolutePath());
    }

    /**
     * Shows the in-app review flow at most about once a month, and only while premium is enabled.
     * Nothing happens when either check fails.
     */
    public static void requestReview(Activity activity) {
        SharedPreferences prefs = SydezaFinanceApplication.Preferences;
        Date CurrentDate = new Date();
        long lastDate = prefs.getLong(REVIEW_REQUEST_DATE, 0);
        long diff = CurrentDate.getTime() - lastDate;
        // Integer division counts only whole days, so the check nDays > 30 needs at least 31 full
        // days. With no stored date the start of the epoch is used, so the first call passes the
        // age check.
        long nDays = diff / MILSEC_PER_DAY;
        if (SydezaFinanceApplication.storeManager.isPremiumEnabled() && (nDays > 30)){
            ReviewManager manager = ReviewManagerFactory.create(activity);
            com.google.android.gms.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(@NonNull com.google.android.gms.tasks.Task<ReviewInfo> task) {
                    // The date is saved only after a launched flow completes. If requesting review
                    // info fails, nothing is stored, and the next call tries again.
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        com.google.android.gms.tasks.Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        flow.addOnCompleteListener(flowTask -> {
                                    // The flow has finished. The API does not indicate whether the user
                                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                                    // matter the result, we continue our app flow.
                                    prefs.edit().putLong(REVIEW_REQUEST_DATE, new Date().getTime()).apply();
                                    Log.d("requestReview", "complete");
                                }
                        );
                    }
                }
            }
            );
        }
    }

    /**
     * A null URI does nothing. The chooser title comes from the string resource loc_85.
     */
    public static void shareUri(Context context, Uri uri) {
        if (uri == null) return;
        // Anything that does not start with "content" is treated as a file path and wrapped
        // through FileProvider. The authority must be the package name plus ".fileprovider",
        // matching a provider declared for the app; otherwise getUriForFile throws.
        if (!uri.toString().startsWith("content")) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(uri.getPath()));
        }
        // The MIME type comes from the resolver for the final content URI and is used as the
        // intent type.
        String MIME = context.getContentResolver().getType(uri);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(MIME);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.loc_85)));
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes of text, or an empty string if
     * the algorithm or the charset is unavailable.
     */
    public static String MD5(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] array = md5.digest(text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // ORing with 0x100 always gives three hex digits, and substring(1,3) keeps the
                // last two, so leading zeros survive. For example, byte 0x0A gives "10a" and then
                // "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (UnsupportedEncodingException e){
            return "";
        }
    }
}
