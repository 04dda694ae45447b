/*
 * Shows a form for one User and writes it back to DataBase. onCreate picks the User: one fetched
 * by the userID extra, a new one without that extra, or the copy serialized in the bundle after a
 * recreation. It then fills the text fields. The picture and the two dates live only in the User
 * object, so displayData must run again after each change to them. The icon picker answers through
 * onActivityResult and the date dialog through its listener, and both set User fields directly.
 * saveAndClose copies the text fields into User and then adds or edits it, using the same extra
 * test as onCreate.
 */
package com.sydeza.finance;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;
import com.sydeza.finance.utils.BaseActivity;
import com.sydeza.finance.utils.Utils;

/**
 * Adds a user, or edits the one passed as "com.sydeza.finance.userID": name, comment, password and
 * hint, picture, and the dates the user is active between. Answers RESULT_OK once saved.
 */
public class ActivityEditUser extends BaseActivity implements Toolbar.OnMenuItemClickListener, View.OnClickListener
{
    /**
     * Request code that onActivityResult matches to tell the icon picker's answer apart from
     * others.
     */
    static final int SELECT_ICON_DIALOG = 0;

    private EditText Name;
    private EditText Comment;
    private EditText Password;
    private EditText PasswordHint;
    private EditText BeginDate;
    private EditText EndDate;
    private ImageButton Icon;
    /**
     * The user being edited, shared by every handler; it is put in the bundle whole, so the
     * picture and dates it holds survive a recreation.
     */
    private User User;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.edit_user_title);
        toolbar.inflateMenu(R.menu.activity_edit_user);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        // The subtitle marks a read-only database, where saving writes nothing.
        toolbar.setSubtitle(DataBase.IsReadOnly() ? getResources().getString(R.string.loc_28) : null);

        Name = findViewById(R.id.name);
        Comment = findViewById(R.id.comment);
        Password = findViewById(R.id.password);
        PasswordHint = findViewById(R.id.hint);
        BeginDate = findViewById(R.id.begin_date);
        EndDate = findViewById(R.id.end_date);
        Icon = findViewById(R.id.icon);

        // Field text comes from the user only on first creation; afterwards the EditTexts keep
        // their own saved state and the bundle holds the picture and dates.
        if (savedInstanceState == null)
        {
            // Without the extra a new user is made; with it (0 included, the admin) that user is
            // edited.
            if (getIntent().hasExtra("com.sydeza.finance.userID"))
                User = DataBase.GetUser(getIntent().getLongExtra("com.sydeza.finance.userID", 0));
            else
                User = new User();
            Name.setText(User.Name);
            Comment.setText(User.Comment);
            Password.setText(User.Password);
            PasswordHint.setText(User.PasswordHint);
        } else
            User = (User) savedInstanceState.getSerializable("User");

        // Runs on both paths because the picture and the dates are not kept by any EditText's own
        // saved state.
        displayData();

        Icon.setOnClickListener(this);
        BeginDate.setOnClickListener(this);
        EndDate.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Text fields restore themselves, but the picture index and dates exist only here, so
        // without this a rotation would lose them.
        savedInstanceState.putSerializable("User", User);
    }

    private void displayData()
    {
        // Image index 0 means no picture was chosen, so a placeholder is shown.
        if (User.ImageIndex == 0)
            Icon.setImageResource(R.drawable.ic_account_grey600_36dp);
        else
            Icon.setImageBitmap(Utils.getImageBitmap(getAssets(), User.ImageIndex));
        BeginDate.setText(DataBase.FormatDate(User.BeginDate));
        EndDate.setText(DataBase.FormatDate(User.EndDate));
    }

    /**
     * A read-only database is not written; the screen then closes with RESULT_CANCELED.
     */
    private void saveAndClose()
    {
        if (DataBase.IsReadOnly())
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The text fields are read only at this point, so a typed edit reaches User only when
        // saved.
        User.Name = Name.getText().toString();
        User.Comment = Comment.getText().toString();
        User.Password = Password.getText().toString();
        User.PasswordHint = PasswordHint.getText().toString();
        // Same test as in onCreate: with the extra, the User came from DataBase and is edited,
        // otherwise it is added; InitUndo is called before the change is made.
        if (getIntent().hasExtra("com.sydeza.finance.userID"))
        {
            DataBase.InitUndo(DataBase.UNDO_EDIT);
            DataBase.EditUser(User);
        } else
        {
            DataBase.InitUndo(DataBase.UNDO_ADD);
            DataBase.AddUser(User);
        }
        // Reached only after a real write, so the read-only path never triggers a sync upload.
        SydezaFinanceApplication.UploadAutoSyncData();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        if (item.getItemId() == R.id.action_save)
        {
            saveAndClose();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.icon:
                startActivityForResult(new Intent(this, ActivityChooseIconGroup.class), SELECT_ICON_DIALOG);
                break;

            case R.id.begin_date:
            case R.id.end_date:
                // Both date fields share one dialog; begin decides which User field takes the
                // date, e.g. a tap on end_date opens at User.EndDate and writes the picked date
                // back there.
                final boolean begin = v.getId() == R.id.begin_date;
                DialogDatePicker dialog = DialogDatePicker.newInstance(begin ? User.BeginDate : User.EndDate);
                dialog.setOnDateSetListener(date -> {
                    if (begin) User.BeginDate = date;
                    else User.EndDate = date;
                    displayData();
                });
                dialog.show(getSupportFragmentManager(), "datePicker");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_ICON_DIALOG && resultCode == RESULT_OK)
        {
            // A reply without the extra gives 0, which displayData shows as the placeholder
            // picture.
            User.ImageIndex = data.getIntExtra("com.sydeza.finance.imageIndex", 0);
            displayData();
        }
    }
}
