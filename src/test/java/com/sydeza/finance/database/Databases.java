/*
 * Helpers for the database tests. Files are made from the app's template asset in the app's files
 * directory and opened through file URIs by the same Open call that content URIs use. create
 * leaves no database open, so the caller must open the file itself, while content and userNames
 * read whichever database is currently open.
 */
package com.sydeza.finance.database;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/** Database files for the engine's tests: a new one from the app's template, opened as the app opens one. */
final class Databases {

    static File create(String name) throws IOException {
        DataBase.New(RuntimeEnvironment.getApplication().getAssets().open("NewDataBase.json"));
        File file = file(name);
        // SaveAs followed by Close writes the new database to disk and releases it.
        DataBase.SaveAs(file.getPath());
        DataBase.Close();
        return file;
    }

    static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static int open(File file) {
        return DataBase.Open(Uri.fromFile(file));
    }

    /** A new database, open. */
    static void openNew() throws IOException {
        // Each call rewrites test.pfd from the template, so a test starts from a fresh database.
        open(create("test.pfd"));
    }

    static String content() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The open database serialized as text, so two states can be compared as strings.
        DataBase.SaveToStream(out);
        return out.toString();
    }

    static User user(String name) {
        User user = new User();
        user.Name = name;
        return user;
    }

    static String userNames() {
        StringBuilder names = new StringBuilder();
        for (User user : DataBase.GetUsers(false))
            names.append(user.Name).append(';');
        return names.toString();
    }
}
