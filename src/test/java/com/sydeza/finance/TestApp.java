package com.sydeza.finance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import localserver.LocalServer;

/** Shared setup of the screens' tests: a database opened as the launcher opens one, a purchase, the local server. */
public final class TestApp {

    private TestApp() {
    }

    /** A new database from the app's template, saved as name.pfd and opened for the admin, as ActivityFileBrowser does. */
    public static File openNewDataBase(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".pfd");
        try (InputStream template = RuntimeEnvironment.getApplication().getAssets().open("NewDataBase.json")) {
            DataBase.New(template);
        }
        DataBase.SaveAs(file.getPath());
        DataBase.Close();
        DataBase.Open(Uri.fromFile(file));
        DataBase.ActivateUser(0);
        return file;
    }

    /** Hands the store a completed purchase of sku, as the billing library would after a payment. */
    public static void purchase(String sku) {
        String json = "{\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku
                + "\",\"acknowledged\":true,\"purchaseTime\":" + System.currentTimeMillis() + "}";
        try {
            SydezaFinanceApplication.storeManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                    Collections.singletonList(new Purchase(json, "")));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the local server on a free port in a new folder and points the app's servers at it. */
    public static LocalServer startServer() throws IOException {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "server");
        LocalServer server = LocalServer.start(folder, 0);
        SydezaFinanceApplication.Preferences.edit().putString(Utils.SERVER_URL, "http://127.0.0.1:" + server.port() + "/").commit();
        return server;
    }

    /** The row of list that shows text, scrolled into view as a user would scroll to it; null if none. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                holder = list.findViewHolderForAdapterPosition(i);
            }
            if (holder != null && (";" + texts(holder.itemView)).contains(";" + text + ";"))
                return holder.itemView;
        }
        return null;
    }

    /** The texts a view shows (its visible text views), each followed by ";", in the order of its view tree. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + ";";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** The list row (its view with the id clickable) whose name is name, or null. */
    public static View row(Activity screen, String name) {
        View view = find(screen.getWindow().getDecorView(), name);
        while (view != null && view.getId() != R.id.clickable)
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A shown TextView with the id name whose text is name. */
    private static TextView find(View view, String name) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && view.getId() == R.id.name && ((TextView) view).getText().toString().equals(name))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null)
                    return found;
            }
        return null;
    }
}
