/*
 * Lets the user pick a ".pfd" file in the app's Dropbox folder and download it into the app's
 * private files directory, then closes once the download succeeds. onCreate builds the Dropbox
 * session and a retained DataHolder fragment. That fragment keeps the file list and any running
 * list or download task across recreation. onPostCreate then starts OAuth, starts a listing, or
 * shows the cached list. Tasks report back through the listener callbacks, which clear their task
 * field in DataHolder; the activity unlinks itself from the tasks when saving state or being
 * destroyed, and links itself again in onCreate or onResume.
 */
package com.sydeza.finance;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.utils.DropboxHelper;
import com.sydeza.finance.utils.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;

public class ActivityDropboxBrowser  extends AppCompatActivity
		implements DropboxHelper.DropboxListFilesListener, DropboxHelper.DropboxDownloadFileListener, AdapterView.OnItemClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		// The single API object used for every link check, OAuth start and task in this activity.
		mDBApi = new DropboxAPI<AndroidAuthSession>(DropboxHelper.buildSession(this));
		
        setContentView(R.layout.activity_listview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setSubtitle("Apps\\Sydeza Finance\\");
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.textColorSecondaryInverse));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The empty view serves as the loading indicator; onDropboxListFiles hides it with a
		// fade-out once a list arrives.
		mLoadingView = findViewById(android.R.id.empty);
		mListView = findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(new FilesArrayAdapter());

        // On first launch the retained fragment is created; on recreation the same instance comes
        // back from the saved state with its tasks and list intact.
        if (savedInstanceState == null){
			FragmentTransaction fTrans = getFragmentManager().beginTransaction();
			mDataHolder = new DataHolder();
			fTrans.add(mDataHolder, "DataHolder");
			fTrans.commit();
		}else{
			mDataHolder = (DataHolder)getFragmentManager().getFragment(savedInstanceState, "DataHolder");
			// A listing still running is linked to this new instance so its result lands here;
			// with none running, the indicator is hidden at once and onPostCreate shows the cached
			// list.
			if (mDataHolder.mListFilesTask != null){
				mDataHolder.mListFilesTask.linkListener(this);
			}else{
				mLoadingView.setVisibility(View.GONE);
			}
			// The dialog of the previous instance was dismissed in onDestroy, so a download still
			// in progress needs a fresh one here.
			if (mDataHolder.mDownloadFileTask != null){
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.loc_1207));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
				
				mDataHolder.mDownloadFileTask.linkListener(this);
			}
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context with the language and country stored in preferences, passing
		// empty strings when they are unset.
		super.attachBaseContext(Utils.SetLanguage(base, SydezaFinanceApplication.Preferences.getString("ApplicationLanguage", ""),
				SydezaFinanceApplication.Preferences.getString("ApplicationLanguageCountry", "")));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// A null list means nothing has been loaded into this DataHolder yet; when the session is
		// not linked, OAuth starts and onResume continues the flow on return.
		if (mDataHolder.mFiles == null){
			if (!mDBApi.getSession().isLinked()){
				mDBApi.getSession().startOAuth2Authentication(this);
			}else{
				startListFilesTask();
			}
		}else{
			// Reuses the cached list without a new network call.
			onDropboxListFiles(mDataHolder.mFiles);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Unlinks the tasks so they do not call back into an activity being torn down; onCreate
		// links them again to a new instance, onResume to this one when it comes back.
		getFragmentManager().putFragment(outState, "DataHolder", mDataHolder);
		if (mDataHolder.mListFilesTask != null)
			mDataHolder.mListFilesTask.linkListener(null);
		if (mDataHolder.mDownloadFileTask != null)
			mDataHolder.mDownloadFileTask.linkListener(null);
	}

	@Override
	protected void onDestroy()
	{
		if (mDataHolder != null){
			if (mDataHolder.mListFilesTask != null)
				mDataHolder.mListFilesTask.linkListener(null);
			if (mDataHolder.mDownloadFileTask != null)
				mDataHolder.mDownloadFileTask.linkListener(null);
		}
		// Dismissing here keeps the dialog window from outliving the activity.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Links the tasks again after onSaveInstanceState unlinked them; one that finished
		// meanwhile reports its outcome now.
		if (mDataHolder.mListFilesTask != null)
			mDataHolder.mListFilesTask.linkListener(this);
		if (mDataHolder.mDownloadFileTask != null)
			mDataHolder.mDownloadFileTask.linkListener(this);
		AndroidAuthSession session = mDBApi.getSession();
		// True after returning from the OAuth flow; finishAuthentication completes the session and
		// storeAuth keeps it for later sessions, and a failure shows a toast and skips the
		// listing.
		if (session.authenticationSuccessful())
		{
			try
			{
				session.finishAuthentication();
				DropboxHelper.storeAuth(this, session);
			}
			catch (IllegalStateException e)
			{
				Toast.makeText(this, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				Log.i("Dropbox", "Error authenticating", e);
				return;
			}
			startListFilesTask();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_dropbox_browser, menu);
		return true;
	}
	
	private void startListFilesTask(){
		// Ignores a refresh while a listing is still running, so only one list task exists at a
		// time.
		if (mDataHolder.mListFilesTask == null){
			if (mDBApi.getSession().isLinked()){
				mLoadingView.setVisibility(View.VISIBLE);
				// Passes an empty path and ".pfd" to the list task.
				mDataHolder.mListFilesTask = new DropboxHelper.ListFilesTask(mDBApi, "", ".pfd");
				mDataHolder.mListFilesTask.linkListener(this);
				mDataHolder.mListFilesTask.execute();
			}else{
				mDBApi.getSession().startOAuth2Authentication(this);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items report true; anything else is left to the superclass.
		boolean res = true;
		switch (item.getItemId()) {
			case R.id.action_refresh:
				startListFilesTask();
				break;
				
			case android.R.id.home:
				finish();
				break;
				
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Taps are ignored while a download is running.
		if (mDataHolder.mDownloadFileTask == null){
			final String remoteFileName = ((DropboxAPI.Entry)parent.getItemAtPosition(position)).fileName();
			// getFilesDir and getFileStreamPath point to the same directory, so for a remote
			// "a.pfd" the check below tells whether "<files dir>/a.pfd" would be overwritten.
			final String localFileName = getFilesDir().getAbsolutePath() + "/" + remoteFileName;
			File file = getFileStreamPath(remoteFileName);
			
			if (file.exists()){
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDropboxBrowser.this);
				// Asks before overwriting; the positive button downloads, the negative one does
				// nothing, and the dialog can't be cancelled, so one of them must be chosen.
				builder.setTitle("\"" + remoteFileName + "\" " + getResources().getString(R.string.loc_11004));
				builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DownloadFile(remoteFileName, localFileName);
						}
					});
				builder.setNegativeButton(R.string.loc_2, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					});
				builder.setCancelable(false);
				builder.create().show();
			}else{
				DownloadFile(remoteFileName, localFileName);
			}
		}
	}
	
	private void DownloadFile(String _remoteFileName, String _localFileName){
		// Checked again because the confirmation dialog's click can arrive after another download
		// has begun.
		if (mDataHolder.mDownloadFileTask == null){
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.loc_1207));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			mDataHolder.mDownloadFileTask = new DropboxHelper.DownloadFileTask(mDBApi, _remoteFileName, _localFileName);
			mDataHolder.mDownloadFileTask.linkListener(this);
			mDataHolder.mDownloadFileTask.execute();
		}
	}

	@Override
	public void onDropboxFileDownloaded(String _fileName)
	{
		// Clears the dialog and task reference, then closes the browser; the downloaded name
		// passed in is not used here.
		if (progressDialog != null){
			progressDialog.dismiss();
		}
		progressDialog = null;
		mDataHolder.mDownloadFileTask = null;
		finish();
	}

	@Override
	public void onDropboxFileDownloadFailed(String _error)
	{
		// Shows the error and clears the task, leaving the browser open so another file can be
		// tried.
		Toast.makeText(this, getResources().getString(R.string.loc_1203) + ". " + _error, Toast.LENGTH_LONG).show();
		if (progressDialog != null) progressDialog.dismiss();
		progressDialog = null;
		mDataHolder.mDownloadFileTask = null;
	}

	@Override
	public void onDropboxListFiles(ArrayList<DropboxAPI.Entry> _files)
	{
		// Clearing the task first lets a refresh start a new listing, and caching the list lets a
		// recreated activity show it without fetching again.
		mDataHolder.mListFilesTask = null;
		mDataHolder.mFiles = _files;
		FilesArrayAdapter adapter = (FilesArrayAdapter)mListView.getAdapter();
		adapter.setData(_files);
		// The loading view is set to GONE only when the fade-out ends.
		Animation animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.abc_fade_out);
		animationFadeOut.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation){ mLoadingView.setVisibility(View.GONE); }
			});
		mLoadingView.startAnimation(animationFadeOut);
	}
	
	@Override
	public void onDropboxListFilesFailed(String _error)
	{
		// When the session is no longer linked, OAuth is started again before the error is shown.
		if (!mDBApi.getSession().isLinked()){
			mDBApi.getSession().startOAuth2Authentication(this);
		}
		// Goes through the success path with an empty list, which also replaces the cached list
		// with that empty one.
		onDropboxListFiles(new ArrayList<DropboxAPI.Entry>()); // hide progress bar
		Toast.makeText(this, getResources().getString(R.string.loc_1204) + ". " + _error, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Adapter over the list shown; setData takes the caller's list reference, the same object held
	 * in DataHolder.mFiles.
	 */
	private class FilesArrayAdapter extends BaseAdapter{
		private ArrayList<DropboxAPI.Entry> mFiles;
		
		public FilesArrayAdapter(){
			mFiles = new ArrayList<DropboxAPI.Entry>();
		}

		public void setData(ArrayList<DropboxAPI.Entry> _values) {
			mFiles = _values;
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position)
		{
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Row position doubles as the item id.
			return position;
		}

		@Override
		public int getCount()
		{
			return mFiles.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates a row only when no recycled view is given, storing its child views in a
			// ViewHolder tag so reused rows skip findViewById.
			if (convertView == null){
				LayoutInflater inflater = (LayoutInflater) ActivityDropboxBrowser.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_image_and_comment, parent, false);
				ViewHolder holder = new ViewHolder();

				holder.iconView = convertView.findViewById(R.id.icon);
				holder.nameTextView = convertView.findViewById(R.id.name);
				holder.commentTextView = convertView.findViewById(R.id.comment);
				
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			DropboxAPI.Entry file = mFiles.get(position);
			
			// The entry's size text goes in the comment line and the file name in the name line.
			holder.commentTextView.setText(file.size);
			holder.nameTextView.setText(file.fileName());

		    // Hidden on every row, since no icon is shown in this list.
		    holder.iconView.setVisibility(View.GONE);
			holder.commentTextView.setVisibility(View.VISIBLE);

			return convertView;
		} 

		private class ViewHolder {
			public ImageView iconView;
			public TextView nameTextView;
			public TextView commentTextView;
		}
	}

	/**
	 * Fragment with no UI used only to hold state; it is public and static so the framework can
	 * recreate it.
	 */
	public static class DataHolder extends Fragment{
		public ArrayList<DropboxAPI.Entry> mFiles;
		public DropboxHelper.ListFilesTask mListFilesTask;
		public DropboxHelper.DownloadFileTask mDownloadFileTask;
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Keeps this same object across configuration changes, so running tasks and the loaded
			// list survive a rotation.
			setRetainInstance(true);
		}
	}
	
	private ListView mListView;
	private LinearLayout mLoadingView;
	/**
	 * Set only while this instance shows a download dialog, and reset to null when the download
	 * ends.
	 */
	private ProgressDialog progressDialog;

	
	
	private DataHolder mDataHolder;
	private DropboxAPI<AndroidAuthSession> mDBApi;
}
