/*
 * Shows a non-cancelable progress dialog while a new messaging thread is created on the server.
 * getInstance stores the thread data in the arguments, and onCreate reads it back and starts a
 * background task. The task builds the thread from that data and all locally stored contacts, then
 * posts it with the saved access token. It reports success or the network error to the hosting
 * activity through OnAsyncTaskFragmentProgressListener, which onAttach requires the activity to
 * implement, and then dismisses the dialog.
 */
package com.drabelia.android.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drabelia.android.App;
import com.drabelia.android.R;
import com.drabelia.android.db.Daos;
import com.drabelia.android.exception.CrashlyticsNetworkException;
import com.drabelia.android.model.MessagingContact;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.drabelia.android.ui.dialog.VworkDialogFragment;
import com.drabelia.android.ui.messaging.model.CreateThreadData;

import java.sql.SQLException;
import java.util.List;

import retrofit.RetrofitError;

public class CreateThreadAsyncTaskDialogFragment extends VworkDialogFragment
{
  private OnAsyncTaskFragmentProgressListener listener;
  private CreateThreadData data;

  @BindView(R.id.fragment_progress_progress_bar)
  ProgressBar progressBar;
  @BindView(R.id.fragment_progress_text)
  TextView description;

  private static final String KEY_DATA = "data";

  /**
   * data is kept in the fragment arguments, so a fragment restored after process death has it.
   */
  public static CreateThreadAsyncTaskDialogFragment getInstance(CreateThreadData threadData)
  {
    CreateThreadAsyncTaskDialogFragment createThreadAsyncTaskFragment = new CreateThreadAsyncTaskDialogFragment();
    Bundle args = new Bundle();
    args.putParcelable(KEY_DATA, threadData);
    createThreadAsyncTaskFragment.setArguments(args);
    return createThreadAsyncTaskFragment;
  }

  private void setData(CreateThreadData data)
  {
    this.data = data;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A retained fragment is not recreated on configuration change, so onCreate, and with it the
    // task, runs once per fragment. The task reports to whatever activity onAttach most recently
    // set as listener.
    setRetainInstance(true);
    // The user cannot dismiss the dialog; only onPostExecute does.
    setCancelable(false);

    setStyle(STYLE_NO_TITLE, R.style.DialogTheme);

    setData((CreateThreadData) getArguments().getParcelable(KEY_DATA));
    new CreateThreadAsyncTask(data).execute();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_progress, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    ButterKnife.bind(this, view);
    description.setText(getActivity().getString(R.string.messaging_creating_thread));
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try
    {
      listener = (OnAsyncTaskFragmentProgressListener) activity;
    }
    catch (ClassCastException e)
    {
      // An activity that does not implement the listener fails on attach, not when the task
      // finishes.
      throw new IllegalArgumentException(e);
    }
  }

  private class CreateThreadAsyncTask extends AsyncTask<Void, Void, Exception>
  {

    private final CreateThreadData data;
    private MessagingThread messagingThread;

    public CreateThreadAsyncTask(CreateThreadData data)
    {
      this.data = data;
    }

    @Override
    protected Exception doInBackground(Void... params)
    {
      List<MessagingContact> messagingContacts = null;
      try
      {
        messagingContacts = Daos.get(MessagingContact.class).queryForAll();
      }
      catch (SQLException e)
      {
        e.printStackTrace();
      }
      // If the contact query fails, messagingContacts stays null and is still passed to createNew.
      messagingThread = MessagingThread.createNew(data, messagingContacts);

      PrefsHelper prefs = App.prefs();

      try
      {
        VworkServiceInstance.get().postCreateMessagingThread(messagingThread.getUpdateEntity(), prefs.getAccessToken());
      }
      catch (RetrofitError e)
      {
        // Only a RetrofitError is caught. It is recorded in Crashlytics and returned so
        // onPostExecute takes the error branch.
        FirebaseCrashlytics.getInstance().recordException(new CrashlyticsNetworkException(e));
        return e;
      }

      // A null result tells onPostExecute the post succeeded.
      return null;
    }

    @Override
    protected void onPostExecute(Exception e)
    {
      if (e == null)
      {
        if (listener != null)
        {
          listener.onCreateMessageThreadSuccess(messagingThread);
        }
      }
      else
      {
        if (listener != null)
        {
          listener.onCreateMessageThreadError(e);
        }
      }

      // dismiss is skipped when the dialog is not showing or the fragment has no fragment manager,
      // for example after it has been detached.
      if (getDialog() != null && getDialog().isShowing() && getFragmentManager() != null)
      {
        dismiss();
      }
    }
  }

  /**
   * Implemented by the host activity. Each task calls exactly one of the two methods.
   */
  public interface OnAsyncTaskFragmentProgressListener
  {

    void onCreateMessageThreadSuccess(MessagingThread messagingThread);

    void onCreateMessageThreadError(Exception e);
  }
}
